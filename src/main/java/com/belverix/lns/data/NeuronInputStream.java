/*
 * Decodes Neuron types from a big-endian DataInputStream. The Neuron names map to smaller Java
 * reads: "long" reads 16 bits, "short", int and boolean read 8 bits, and s32 reads 32 bits.
 */
package com.belverix.lns.data;

import com.belverix.util.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Neuron data types from a byte stream.
 */
public class NeuronInputStream {
	DataInputStream dataInput;
	
	public NeuronInputStream(InputStream is) {
		this.dataInput = new DataInputStream(is);
	}
	
	public NeuronInputStream(byte[] data) {
		this(new ByteArrayInputStream(data));
	}
	
	public NeuronInputStream(String hexBytes) {
		this(NumberUtils.parseHexBytes(hexBytes));
	}

	/**
	 * Returns -1 at end of stream instead of throwing, unlike the typed reads, which throw
	 * EOFException.
	 */
	public int read() throws IOException {
		return dataInput.read();
	}
	

	/**
	 * Reads two bytes as a signed value, so 0xFF 0xFE gives -2.
	 */
	public Number readLong() throws IOException {
		return new Integer(dataInput.readShort());
	}

	/**
	 * Reads the same two bytes unsigned, so 0xFF 0xFE gives 65534.
	 */
	public Number readUnsignedLong() throws IOException {
		return new Integer(dataInput.readUnsignedShort());
	}

	public Number readShort() throws IOException {
		return new Integer(dataInput.readByte());
	}

	/**
	 * Reads one byte unsigned, so 0xFF gives 255 where readShort gives -1.
	 */
	public Number readUnsignedShort() throws IOException {
		return new Integer(dataInput.readUnsignedByte());
	}

	public Number readInt() throws IOException {
		//FIXME: Java datatype for integers!
		return new Integer(dataInput.readByte());
	}

	public Number readInteger() throws IOException {
		return readInt();
	}

	public Number readUnsignedInt() throws IOException {
		//FIXME: Java datatype for unsigned integers!
		return new Integer(dataInput.readUnsignedByte());
	}

	public Number readBoolean() throws IOException {
		//FIXME: Java datatype for boolean!
		return new Integer(dataInput.readByte());
	}

	public Number readS32_type() throws IOException {
		return new Integer(dataInput.readInt());
	}
	
	public Number readFloat_type() throws IOException {
		return new java.lang.Float(dataInput.readFloat());
	}
}
