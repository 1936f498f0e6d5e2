/*
 * Represents a 64-bit LON program ID both as one raw long and as its separate fields. decode
 * splits the long into the fields and encode packs the fields back into it. Every setter and
 * incrementModelNumber calls encode, so the raw value and the fields stay in step. Two IDs can be
 * compared for exact equality, for a graded similarity or for a match that allows a range of model
 * numbers. A string form is parsed by stripping separators and reading the remaining hex digits.
 */
package com.belverix.lon;

/**
	A 64 bit LON program ID.
	The program ID is split into format (4 bits), a manufacturer ID (20 bits),
	a device class (16 bits), usage, channel type and a model
	number (each 8 bits).
*/

public class ProgramID {
	
	/**
	 * Raw packed value; equals compares only this field.
	 */
	protected long programID;

	private byte format;
	private int manufacturerID; // 0 - 0xFFFFF
	private int deviceClass;
	private short usage; // 0 - 0xFF
	private short channelType; // 0 - 0xFF
	
	private short modelNumber;
	
	/**
	 * Bounds used only by matches; the default of 0x00 to 0xFF accepts every model number that
	 * decode can produce.
	 */
	private short modelMin = 0x00;
	private short modelMax = 0xFF;
	
	public ProgramID( long programID ) {
		this.programID = programID;
		decode();
	} // ProgramID

	public ProgramID( String spid ) {
		this( parseLongHex( normalizePID( spid ) ) );
	} // ProgramID

	/**
	 * The bounds are cast to short, so they are meant for values in the 0 to 0xFF range of a model
	 * number.
	 */
	public ProgramID( long programID, int min, int max ) {
		this( programID );
		modelMin = (short)min;
		modelMax = (short)max;
	} // ProgramID
	
	public ProgramID( byte format, int manufacturerID, int deviceClass, short usage, short channelType, short modelNumber ) {
		
		this.format = format;
		this.manufacturerID = manufacturerID;
		this.deviceClass = deviceClass;
		this.usage = usage;
		this.channelType = channelType;
		this.modelNumber = modelNumber;
		
		encode();

	} // ProgramID
	
	/**
	 * Peels fields off the low end first, so the model number is bits 0-7 and the format is bits
	 * 60-63, which the final 0xF mask keeps free of sign extension.
	 */
	private void decode() {
		long buf = programID;
		
		modelNumber = (short)( buf & 0x0000FF );
		buf >>= 8;
		channelType = (short)( buf & 0x0000FF );
		buf >>= 8;
		usage = (short)( buf & 0x0000FF );
		buf >>= 8;
		deviceClass = (int)( buf & 0x00FFFF);
		buf >>= 16;
		manufacturerID = (int)( buf & 0x0FFFFF );
		buf >>= 20;
		format = (byte)( buf & 0x000000F );
		
	} // decode

	/**
	 * Builds from the top down: format is shifted left by 20+16+8+8+8 = 60 bits in total, so it
	 * ends in the top nibble. Each field is masked to its width, so out-of-range setter values are
	 * silently truncated.
	 */
	private void encode() {
		long buf = 0;

		buf |= ( format & 0x0000000F );
		buf <<= 20;
		buf |= ( manufacturerID & 0x000FFFFF );
		buf <<= 16;
		buf |= ( deviceClass & 0x0000FFFF );
		buf <<= 8;
		buf |= ( usage & 0x000000FF );
		buf <<= 8;
		buf |= ( channelType & 0x000000FF );
		buf <<= 8;
		buf |= ( modelNumber & 0x000000FF );
		
		programID = buf;
	} // encode
	
	public boolean equals( Object obj ) {
		return obj instanceof ProgramID && ((ProgramID)obj).programID == programID;
	} // equals
	
	public int hashCode() {
		return manufacturerID;
	} // hashcode
	
	/**
	 * Counts matching fields in a fixed order and stops at the first mismatch, giving 0 to 6; the
	 * same manufacturer and device class but a different usage gives 2.
	 */
	public int similarity( ProgramID pid ) {
		int sim = 0;
		if( manufacturerID == pid.manufacturerID ) {
			sim++;
			if( deviceClass == pid.deviceClass ) {
				sim++;
				if( usage == pid.usage ) {
					sim++;
					if( channelType == pid.channelType ) {
						sim++;
						if( modelNumber == pid.modelNumber ) {
							sim++;
							if( format == pid.format ) {
								sim++;
							} // if
						} // if
					} // if
				} // if
			} // if
		} // if
		return sim;
	} // similarity
	
	/**
	 * Ignores format, and takes the model range from this object rather than from pid.
	 */
	public boolean matches( ProgramID pid ) {
		return manufacturerID == pid.manufacturerID
			&& deviceClass == pid.deviceClass
			&& usage == pid.usage
			&& channelType == pid.channelType
			&& modelMin <= pid.modelNumber
			&& modelMax >= pid.modelNumber;
	} // matches
	
	public boolean matches( long pid ) {
		return matches( new ProgramID( pid ) );
	} // matches

	
	public String toString() {
		return "ProgramID: "+toHexString()+" [Format:" + format
			+ " Manufacturer:" + manufacturerID
			+ " Device:" + deviceClass + "/" + usage + "-" + channelType
			+ " Model:" + modelNumber
			+ "]";
	} // toString

	public String toHexString() {
		String result = Long.toHexString( programID ).toUpperCase();
		// Left-pads to 16 digits, e.g. 0x1234 becomes "0000000000001234"; a value with the top bit
		// set already has 16 digits, so nothing is added.
		int miss = 16 -  result.length();
		StringBuffer buf = new StringBuffer( 16 );
		for( int i = 0; i < miss; i++ ) {
			buf.append( '0' );
		} // for
		buf.append( result );
		return buf.toString();
	} // toHexString
	
	/* -------------- Accessors ------------------ */
	
	public byte getFormat() {
		return format;
	} // getFormat

	public int getManufacturerID() {
		return manufacturerID;
	} // getManufacturerID

	public int getDeviceClass() {
		return deviceClass;
	} // getDeviceClass

	public short getUsage() {
		return usage;
	} // getUsage

	public short getChannelType() {
		return channelType;
	} // getChannelType

	public short getModelNumber() {
		return modelNumber;
	} // getModelNumber
	
	public long getRawData() {
		return programID;
	} // getRawData

	public void setFormat( byte format ) {
		this.format = format;
		encode();
	} // setFormat
	
	public void setManufacturerID( int manufacturerID ) {
		this.manufacturerID = manufacturerID;
		encode();
	} // setManufacturerID
	
	public void setDeviceClass( int deviceClass ) {
		this.deviceClass = deviceClass;
		encode();
	} // setDeviceClass
	
	public void setUsage( short usage ) {
		this.usage = usage;
		encode();
	} // setUsage
	
	public void setChannelType( short channelType ) {
		this.channelType = channelType;
		encode();
	} // setChannelType
	
	public void setModelNumber( short modelNumber ) {
		this.modelNumber = modelNumber;
		encode();
	} // setModelNumber
	
	public int incrementModelNumber() {
		// Wraps within one byte: 255 becomes 256 % 256 = 0.
		modelNumber = (short)( ( modelNumber+1 ) % 0x100 );
		encode();
		return modelNumber;
	} // incrementModelNumber
	
	/*------------------------------------------------------------*/

	public static long parseLongHex( String str ) {
		// Each character shifts in 4 more bits, so only the last 16 characters survive in the
		// 64-bit result; characters are not checked to be hex digits.
		long val = 0;
		char[] buf = str.toUpperCase().toCharArray();
		for( int i = 0; i < buf.length; i++ ) {
			val <<= 4;
			if( buf[ i ]  >= 'A' ) {
				val |= ( buf[ i ] - 'A' + 10 ) & 0xF;
			} else {
				val |= ( buf[ i ] - '0' ) & 0xF;
			} // else
		} // for
		
		return val;
	} // parseLongHex
	
	public static String normalizePID( String str ) {
		// Keeps only letters and digits, so "80:00:0C" becomes "80000C" before parseLongHex reads
		// it.
		StringBuffer buf = new StringBuffer( str.length() );
		char[] arr = str.toCharArray();
		for( int i = 0; i < arr.length; i++ ) {
			if( Character.isLetterOrDigit( arr[ i ] ) ) {
				buf.append( arr[ i ] );
			} // if
		} // for
		
		return buf.toString();
	} // normalizePID
		
} // ProgramID
