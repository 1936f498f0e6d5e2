package com.belverix.lns.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

/** A bitfield within an octet. The length of the bitfield is max. 8bit, its offset characterizes its location within that octet. 
 * <p/>
 * Values have to be interpreted by its range (min/max) as well as its scaling.
 *
 */
public class Bitfield implements HolderInterface {
	boolean signed;
	int width;
	int offset;
	double min,max;
	Scaling scaling;
	double value;
	
	/**
	 * min and max are passed through the scaling and stored in scaled units.
	 */
	public Bitfield(boolean signed, int width, int offset, double min, double max, Scaling scaling) {
		this.signed = signed;
		this.width = width;
		this.offset = offset;
		this.min = scaling.scale(min);
		this.max = scaling.scale(max);
		this.scaling = scaling;
	}
	
	/**
	 * Unsigned with identity scaling; the maximum is all bits set, e.g. width 3 gives 7.
	 */
	public Bitfield(int width,int offset) {
		this(false,width,offset,0,(1<<width)-1,new Scaling());
	}
	
	public double doubleValue() {
		return value;
	}

	public int intValue() {
		return (int)value;
	}
	
	public void setValue(double newVal) {
		this.value = newVal;
	}
	
	public void setValue(int newVal) {
		setValue((double)newVal);		
	}
	
	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
	
	public Scaling getScaling() {
		return scaling;		
	}
	
	public String toString() {
		return value + "";
	}
	
	public void readFrom(int b) {
		readFrom(scanByte(b));
	}
	
	/**
	 * Bit 0 is the most significant bit of the octet. The field spans offset..offset+width-1, with
	 * its first bit most significant. Example: 0xB0, width 3, offset 0 gives 101 = 5, or 5-8 = -3
	 * when signed.
	 */
	public void readFrom(BitSet bitSet) {
		int temp = 0;
		for(int i=0;i<width;i++) {
			temp <<= 1;
			temp |= bitSet.get(i+offset)?1:0;
		}
		// Signed bits are two's complement, the first one giving the sign
		if (signed && bitSet.get(offset)) temp -= 1<<width;
		value = scaling.scale(temp);
	}

	/**
	 * Merges this field into b and leaves the other bits as they were.
	 */
	public int writeTo(int b) {
		BitSet fields = scanByte(b);
		writeTo(fields);
		return assembleByte(fields);
	}
	
	public void writeTo(BitSet bitSet) {
		// The cast truncates toward zero, and only the low width bits are kept. Example: width 3
		// and a raw value of 9 store 1.
		int temp = (int)scaling.reverseScale(value);
		// the low bits of a signed value are its two's complement
		for(int i=width-1;i>=0;i--) {
			bitSet.set(i+offset, ((temp&1)>0));
			temp >>= 1;
		}
	}
	
	/**
	 * Only the low 8 bits of b are looked at.
	 */
	public static BitSet scanByte(int b) {
		BitSet bitSet = new BitSet(8);
		bitSet.set(0,(0x80&b)>0);
		bitSet.set(1,(0x40&b)>0);
		bitSet.set(2,(0x20&b)>0);
		bitSet.set(3,(0x10&b)>0);
		bitSet.set(4,(0x08&b)>0);
		bitSet.set(5,(0x04&b)>0);
		bitSet.set(6,(0x02&b)>0);
		bitSet.set(7,(0x01&b)>0);
		return bitSet;
	}

	public static int assembleByte(BitSet bs) {
		int b = 0;
		if (bs.get(0))  b |= 0x80;
		if (bs.get(1))  b |= 0x40;
		if (bs.get(2))  b |= 0x20;
		if (bs.get(3))  b |= 0x10;
		if (bs.get(4))  b |= 0x08;
		if (bs.get(5))  b |= 0x04;
		if (bs.get(6))  b |= 0x02;
		if (bs.get(7))  b |= 0x01;
		return b;
	}

	public void readFrom(InputStream is) throws IOException {
		readFrom(new NeuronInputStream(is));
	}

	public void writeTo(OutputStream os) throws IOException {
		writeTo(new NeuronOutputStream(os));		
	}

	public void readFrom(NeuronInputStream nis) throws IOException {
		readFrom(nis.read());
	}

	/**
	 * Stand-alone, the field occupies an otherwise zero octet.
	 */
	public void writeTo(NeuronOutputStream nos) throws IOException {
		nos.write(writeTo(0));
	}
	
	public int sizeof() {
		return 1;
	}
}
