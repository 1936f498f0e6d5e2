package com.belverix.lns.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A holder is any Neuron data instance that implements this interface.<br/>
 * The method sizeof() returns the length in bytes of this Holder's data.
 *
 */
public interface HolderInterface {
	/**
	 * Must equal the number of bytes writeTo emits. Aggregate relies on it to size unions and to
	 * lay out structs.
	 */
	public int sizeof();
	
	public int intValue();
	
	public double doubleValue();
	
	public double getMin();

	public double getMax();

	public void setValue(int newVal);

	public void setValue(double newVal);

	public void readFrom(InputStream is) throws IOException;

	public void readFrom(NeuronInputStream nis) throws IOException;

	public void writeTo(OutputStream os) throws IOException;

	public void writeTo(NeuronOutputStream nos) throws IOException;
}
