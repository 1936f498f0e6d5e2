/*
 * Holds an enumerated value that is clamped to [min, max] when set and travels as one signed byte.
 * The index, selector and reference are only stored; only the selector and reference have getters.
 */
package com.belverix.lns.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Enumeration value, encoded as one signed octet.<br/>
 * Therefore, enums effectively cover a range from -0x80 to 0x7f.  
 * 
 */
public class Enum implements HolderInterface {
	int min,max;
	int idx;
	int selector;
	String ref;
	int value;
	
	public Enum(int min,int max,int idx,int selector,String ref) {
		this.min = min;
		this.max = max;
		this.idx = idx;
		this.selector = selector;
		this.ref = ref;
	}

	public int intValue() {
		return value;
	}
	
	public double doubleValue() {
		return value;
	}

	/**
	 * Clamps to the bounds: with min 0 and max 5, setting 9 stores 5 and setting -2 stores 0.
	 */
	public void setValue(int newVal) {
		if (min>newVal) newVal = min;
		if (max<newVal) newVal = max;
		this.value = newVal;
	}
	
	/**
	 * Rounds to the nearest integer before clamping, so 2.5 becomes 3.
	 */
	public void setValue(double newVal) {
		setValue((int)Math.round(newVal));
	}
	
	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
	
	public String getRef() {
		return ref;
	}
	
	public int getSelector() {
		return selector;
	}
	
	public String toString() {
		return value + "";
	}
	
	public void readFrom(InputStream is) throws IOException {
		readFrom(new NeuronInputStream(is));
	}

	/**
	 * A single signed byte is read, so 0xFF gives -1; the value read is not clamped.
	 */
	public void readFrom(NeuronInputStream nis) throws IOException {
		value = nis.readInt().intValue();
	}

	public void writeTo(OutputStream os) throws IOException {
		writeTo(new NeuronOutputStream(os));
	}

	public void writeTo(NeuronOutputStream nos) throws IOException {
		nos.writeInt(new Integer(value));
	}
	
	public int sizeof() {
		return 1;
	}
}
