/*
 * Encodes Neuron types big-endian through a DataOutputStream, mirroring NeuronInputStream's sizes.
 * It can wrap a caller's stream, or, with the no-argument constructor, collect the bytes in memory
 * for toByteArray or toHexString.
 */
package com.belverix.lns.data;

import com.belverix.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Neuron data types to a byte stream.
 */
public class NeuronOutputStream {
	DataOutputStream output;
	ByteArrayOutputStream byteBuffer; // Only used for "byte" buffered streams.
	
	public NeuronOutputStream(OutputStream os) {
		output = new DataOutputStream(os);
	}
	
	/**
	 * In-memory mode; Aggregate.writeUnionTo uses it to measure and copy one member's encoding.
	 */
	public NeuronOutputStream() {
		byteBuffer = new ByteArrayOutputStream();
		output = new DataOutputStream(byteBuffer);
	}

	/**
	 * Works only after the no-argument constructor, because with a wrapped stream byteBuffer stays
	 * null.
	 */
	public byte[] toByteArray() {
		try {
			output.flush();
		} catch (IOException e) {
			// Flushing a BAOS can't throw exceptions?!
		}
		return byteBuffer.toByteArray();
	}
	
	public String toHexString() {
		return NumberUtils.byteArrayToHexString(toByteArray());
	}

	/**
	 * Writes the low 8 bits of data only.
	 */
	public void write(int data) throws IOException {
		output.write(data);
	}
	

	/**
	 * Writes the low 16 bits big-endian, so 65534 and -2 both produce 0xFF 0xFE.
	 */
	public void writeLong(Number num) throws IOException {
		output.writeShort(num.intValue());
	}

	public void writeUnsignedLong(Number num) throws IOException {
		output.writeShort(num.intValue());
	}

	/**
	 * Keeps the low 8 bits, so signed and unsigned variants write identical bytes for the same
	 * value.
	 */
	public void writeShort(Number num) throws IOException {
		output.writeByte(num.intValue());
	}

	public void writeUnsignedShort(Number num) throws IOException {
		output.writeByte(num.intValue());
	}

	public void writeInt(Number num) throws IOException {
		//FIXME: Java datatype for integers!
		output.writeByte(num.intValue());
	}

	public void writeInteger(Number num) throws IOException {
		writeInt(num);
	}

	public void writeUnsignedInt(Number num) throws IOException {
		//FIXME: Java datatype for unsigned integers!
		output.writeByte(num.intValue());
	}

	public void writeBoolean(Number num) throws IOException {
		//FIXME: Java datatype for boolean!
		output.writeByte(num.intValue());
	}

	public void writeEnum(Number num) throws IOException {
		output.writeByte(num.intValue());
	}

	/**
	 * Writes all 32 bits big-endian.
	 */
	public void writeS32_type(Number num) throws IOException {
		output.writeInt(num.intValue());
	}

	public void writeFloat_type(Number num) throws IOException {
		output.writeFloat(num.floatValue());
	}
		
}
