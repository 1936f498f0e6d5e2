/*
 * Holds a 4-byte float that is clamped on set and read or written as a big-endian IEEE 754 value.
 */
package com.belverix.lns.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Float implements HolderInterface {	
	float min;
	float max;
	float value;

	public Float(float min,float max) {
		this.min = min;
		this.max = max;
		
	}

	/**
	 * Rounds half up, so 2.5f gives 3 and -2.5f gives -2.
	 */
	public int intValue() {
		return Math.round(value);
	}

	public double doubleValue() {
		return value;
	}
	
	/**
	 * Clamping compares against the bounds, and a NaN fails both comparisons, so it is stored
	 * unchanged.
	 */
	public void setValue(float newVal) {
		if (min>newVal) newVal = min;
		if (max<newVal) newVal = max;
		this.value = newVal;
	}
	
	public void setValue(double newVal) {
		setValue((float)newVal);
	}

	public void setValue(int newVal) {
		setValue((float)newVal);
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public String toString() {
		return value + "";
	}
	
	public void readFrom(InputStream is) throws IOException {
		readFrom(new NeuronInputStream(is));
	}

	public void readFrom(NeuronInputStream nis) throws IOException {
		value = nis.readFloat_type().floatValue();
	}

	public void writeTo(OutputStream os) throws IOException {
		writeTo(new NeuronOutputStream(os));
	}

	public void writeTo(NeuronOutputStream nos) throws IOException {
		nos.writeFloat_type(new java.lang.Float(value));
	}
	
	public int sizeof() {
		return 4;
	}
}
