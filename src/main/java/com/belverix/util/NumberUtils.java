package com.belverix.util;

/** Number parsing and hex conversion utility methods
 */
public class NumberUtils {

	/** parse an integer, returns the default for null, empty or malformed text */
	public static int parseInt (String str, int def) {
		try {
			return Integer.parseInt(str.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}


	/** parse a double, returns the default for null, empty or malformed text */
	public static double parseDouble (String str, double def) {
		try {
			return Double.parseDouble(str.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}


	/** parse a byte, returns the default for null, empty or malformed text */
	public static byte parseByte (String str, byte def) {
		try {
			return Byte.parseByte(str.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}


	/** convert pairs of hex digits like "0a1B" into bytes */
	public static byte[] parseHexBytes (String str) {
		byte[] result = new byte[str.length()/2];
		for (int i=0; i<result.length; i++) {
			result[i] = (byte)Integer.parseInt(str.substring(2*i, 2*i+2), 16);
		}
		return result;
	}


	/** convert bytes into a string of two hex digits a byte */
	public static String byteArrayToHexString (byte[] data) {
		StringBuffer buf = new StringBuffer(data.length*2);
		for (int i=0; i<data.length; i++) {
			buf.append(Character.forDigit((data[i] >> 4) & 0x0F, 16));
			buf.append(Character.forDigit(data[i] & 0x0F, 16));
		}
		return buf.toString().toUpperCase();
	}


	/** convert 0..255 into a byte */
	public static byte intToUnsignedByte (int value) {
		return (byte)value;
	}


	/** convert a byte into 0..255 */
	public static int unsignedByteToInt (byte value) {
		return value & 0xFF;
	}
}
