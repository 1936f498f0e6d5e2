/*
 * Holds a fixed number of holder slots and delegates reading, writing and sizing to each slot in
 * index order. Slots are filled after construction through setItem, which, like getItem, ignores
 * an out-of-range index.
 */
package com.belverix.lns.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Arrays can be of any type, as long as all elements shall have the same type.

 * 
 */
public class Array implements HolderInterface {
	/**
	 * Slots start as null, and readFrom, writeTo and sizeof call every slot, so all slots must be
	 * set before any of them is used.
	 */
	HolderInterface[] data;
	
	public Array(int size) {
		data = new HolderInterface[size];
	}

	public int getSize() {
		return data.length;
	}
	
	/**
	 * Returns null for an index outside the array; Aggregate.getChild passes that null on for a
	 * path like "b[9]".
	 */
	public HolderInterface getItem(int index) {
		if (0<=index && index<data.length) {
			return data[index];
		}
		return null;
	}
	
	public void setItem(int index,HolderInterface holder) {
		if (0<=index && index<data.length) {
			data[index] = holder;
		}		
	}

	public String toString()   {
		StringBuffer buf = new StringBuffer();
		buf.append('{');
		for (int i=0;i<data.length;i++) {
			buf.append(data[i]);
			if (i+1 < data.length) {
				buf.append(", ");
			}
		}
		buf.append('}');
		return buf.toString();
	}

	/**
	 * Prints each slot as "[i]: value" and recurses into nested aggregates and arrays with two
	 * more spaces of indent.
	 */
	public String toString(String indent) {
		StringBuffer buf = new StringBuffer();
		buf.append("{\n");
		for (int i=0;i<data.length;i++) {
			buf.append(indent + "  ");
			buf.append("[" + i + "]: ");
			if (data[i] instanceof Aggregate) {
				buf.append(((Aggregate)data[i]).toString(indent+"  "));
			} else if (data[i] instanceof Array) {
				buf.append(((Array)data[i]).toString(indent+"  "));
			} else {
				buf.append(data[i]);
			}
			buf.append("\n");
		}
		buf.append(indent);
		buf.append("}");
		return buf.toString();
	}

	public double doubleValue() {
		// NYI
		return 0;
	}

	public double getMin() {
		return Double.NEGATIVE_INFINITY;
	}

	public double getMax() {
		return Double.POSITIVE_INFINITY;
	}
	
	public int intValue() {
		return 0;
	}

	public void setValue(double newVal) {
		// NYI
	}

	public void setValue(int newVal) {
		// NYI
	}

	public void readFrom(InputStream is) throws IOException {
		readFrom(new NeuronInputStream(is));
	}

	public void writeTo(OutputStream os) throws IOException {
		writeTo(new NeuronOutputStream(os));
	}
	
	public void readFrom(NeuronInputStream nis) throws IOException {
		for (int i=0;i<data.length;i++) {
			data[i].readFrom(nis);
		}
	}

	public void writeTo(NeuronOutputStream nos) throws IOException {
		for (int i=0;i<data.length;i++) {
			data[i].writeTo(nos);
		}
	}

	/**
	 * Sums the item sizes, so three Float items give 12 bytes.
	 */
	public int sizeof() {
		int size = 0;
		for (int i=0;i<data.length;i++) {
			size += data[i].sizeof();
		}
		return size;
	}

}
