/*
 * Holds one numeric neuron variable together with its declared type name, its bounds and a linear
 * Scaling, and moves it to and from the neuron streams. Reading, writing and sizing go through
 * reflection: the type name is turned into a method-name suffix, the matching public read, write
 * or sizeof method is looked up on the runtime class, and that method converts between raw stream
 * values and scaled values. Values are kept in scaled units, so the bounds are scaled once at
 * construction and setValue clamps against them.
 */
package com.belverix.lns.data;

import com.belverix.util.Debug;
import com.belverix.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
	Holder class for numeric values that contains some extra information
	about the value in question, like the original type of the neuron variable,
	minimum and maximum values etc.
*/

public class Scalar implements HolderInterface {
	
	/**
	 * Selects which typed read, write and sizeof method the reflective dispatch calls, and makes
	 * toString show a character when it contains "char".
	 */
	String ncType;
	/**
	 * Stored already scaled, so the comparisons in setValue use the same units as value.
	 */
	double min;
	double max;
	
	Scaling scaling;
	/**
	 * Scaled value; reads apply scaling.scale to the raw stream value and writes apply
	 * reverseScale before output.
	 */
	double value;
	
	/**
	 * Each prefix is joined with the output of prepareMethodName to form the name of a typed
	 * method, e.g. "read" with "UnsignedLong" gives readUnsignedLong.
	 */
	public static final String READ_PREFIX = "read";
	public static final String WRITE_PREFIX = "write";
	public static final String SIZEOF_PREFIX = "sizeof";
	
	public Scalar( String ncType, double min, double max, Scaling scaling ) {
		this.ncType= ncType;
		this.min = scaling.scale( min );
		this.max = scaling.scale( max );
		this.scaling = scaling;
	} // Scalar
	
	public Scalar( String ncType ) {
		// The default Scaling has multiplier 1 and offset 0, so the infinite bounds stay infinite
		// and setValue never clamps.
		this( ncType, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, new Scaling() );
	} // Scalar
	
	public double doubleValue() {
		return value;
	} // doubleValue
	public int intValue() {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int) value;
	} // intValue
	
	/**
	 * Clamps rather than rejects; with min 0 and max 10, setValue(12) stores 10 and setValue(-3)
	 * stores 0.
	 */
	public void setValue( double newVal ) {
		if( min > newVal ) newVal = min;
		if( max < newVal ) newVal = max;			
		value = newVal;
	} // setValue
	public void setValue( int newVal ) {
		setValue( (double)newVal );
	} // setValue
	public double getMin() {
		return min;
	} // getMin
	public double getMax() {
		return max;
	} // getMax
	
	public String getNcType() {
		return ncType;
	} // getNcType
	
	public Scaling getScaling() {
		return scaling;
	} // getScaling
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append( value );
		if( ncType != null) {
			if( ncType.indexOf( "char" ) >= 0 ) {
				// Only values from 0x20 upward get a character appended, so 65.0 prints as "65.0
				// 'A'" while control codes print as the number alone.
				if( value >= 0x20 ) {
					buf.append( " '" );
					buf.append( (char)value );
					buf.append( '\'' );
				} // if
           } // if
		} // if
		return buf.toString();
	} // toString
	
	/** Turns a type like "unsigned long" into a method name suffix like "UnsignedLong". */
	protected String prepareMethodName( String type  ) {
		StringTokenizer lex = new StringTokenizer( type );
		String methodName = "";
		while( lex.hasMoreTokens() ) {
			methodName += StringUtils.toTitleCase( lex.nextToken() );
		} // while
		return methodName;
	} // prepareMethodName
	
	public void readFrom( InputStream is ) throws IOException {
		readFrom( new NeuronInputStream( is ) );
	} // readFrom( InputStream )

	public void readFrom( NeuronInputStream nis ) throws IOException {
		try {
			String methodName = READ_PREFIX + prepareMethodName( ncType );
			// Looks up on getClass() with getMethod, so only public methods are found and a
			// subclass can add typed methods for further types.
			Method method = getClass().getMethod( methodName, new Class[] { NeuronInputStream.class } );
			method.invoke( this, new Object[] { nis } );			
		} catch( NoSuchMethodException nm ) {
			throw new IOException( "Read method not implemented: "+ncType );
		} catch( InvocationTargetException inv ) {
			// Unwraps the exception thrown inside the typed method so an IOException reaches the
			// caller unchanged; anything else is wrapped.
			Throwable t = inv.getTargetException();
			if( t instanceof IOException ) throw (IOException)t;
			throw new IOException( t.toString() );
		} catch( Exception ex ) {
			throw new IOException( "Unexpected exception!\n"+ex );
		}
	} // readFrom( NeuronInputStream )
	
	public void writeTo( OutputStream os ) throws IOException {
		writeTo( new NeuronOutputStream( os ) );
	} // writeTo( OutputStream )

	public void writeTo( NeuronOutputStream nos ) throws IOException {
		try {
			String methodName = WRITE_PREFIX + prepareMethodName( ncType );
			Method method = getClass().getMethod( methodName, new Class[] { NeuronOutputStream.class } );
			method.invoke( this, new Object[] { nos } );			
		} catch( NoSuchMethodException nm ) {
			throw new IOException( "Write method not implemented: "+ncType );
		} catch( InvocationTargetException inv ) {
			Throwable t = inv.getTargetException();
			if( t instanceof IOException ) throw (IOException)t;
			throw new IOException( t.toString() );
		} catch( Exception ex ) {
			throw new IOException( "Unexpected exception!\n"+ex );
		}
	} // writeTo( NeuronOutputStream )

	public int sizeof() {
		try {
			String methodName = SIZEOF_PREFIX + prepareMethodName( ncType );
			// Calls the no-argument sizeof method for the type; a missing method, a failure or a
			// non-Number result all fall back to 1.
			Method method = getClass().getMethod( methodName, null );
			Object result = method.invoke( this, null );			
			if( result instanceof Number ) {
				return ((Number)result).intValue();
			} else {
				return 1;
			} // else
		} catch( NoSuchMethodException nm ) {
			Debug.message( this, "Write method not implemented: "+ncType );
			return 1;
		} catch( InvocationTargetException inv ) {
			Debug.error( inv );
			return 1;
		} catch( Exception ex ) {
			Debug.error( ex );
			return 1;
		}
	} // sizeof()
   
   /**
    * Worked example for every read method: with Scaling(2, -1, 5) the multiplier is 0.2, so a raw
    * 10 becomes 0.2 * (10 + 5) = 3.0, and the matching write sends 3.0 / 0.2 - 5 = 10.
    */
   public void readS32_type( NeuronInputStream is ) throws IOException {
   	value = scaling.scale( is.readS32_type().doubleValue() );
   } // readS32_type
   public void writeS32_type( NeuronOutputStream os ) throws IOException {
		os.writeS32_type( new Double( scaling.reverseScale( value ) ) );
   } // writeS32_type
   /**
    * The sizes here are what sizeof() reports: 4 for S32_type, 2 for the long types and 1 for the
    * char and short types.
    */
   public int sizeofS32_type() {
   	return 4;
   } // sizeofS32_type

   public void readSignedChar( NeuronInputStream is ) throws IOException {
   	value = scaling.scale( is.readInt().doubleValue() );
   } // readSignedChar
   public void writeSignedChar( NeuronOutputStream os ) throws IOException {
		os.writeInt( new Double( scaling.reverseScale( value ) ) );
   } // writeSignedChar
   public int sizeofSignedChar() {
   	return sizeofUnsignedChar();
   } // sizeofSignedChar

   public void readUnsignedChar( NeuronInputStream is ) throws IOException {
   	value = scaling.scale( is.readUnsignedInt().doubleValue() );
   } // readUnsignedChar
   public void writeUnsignedChar( NeuronOutputStream os ) throws IOException {
		os.writeUnsignedInt( new Double( scaling.reverseScale( value ) ) );
   } // writeUnsignedChar
   public int sizeofUnsignedChar() {
   	return 1; // kein bug, aber auch die defaultimplementation für sizeof()
   } // sizeofUnsignedChar

   public void readSignedLong( NeuronInputStream is ) throws IOException {
   	value = scaling.scale( is.readLong().doubleValue() );
   } // readSignedLong
   public void writeSignedLong( NeuronOutputStream os ) throws IOException {
		os.writeLong( new Double( scaling.reverseScale( value ) ) );
   } // writeSignedLong
   public int sizeofSignedLong() {
   	return sizeofUnsignedLong();
   } // sizeofSignedLong

   public void readUnsignedLong( NeuronInputStream is ) throws IOException {
   	value = scaling.scale( is.readUnsignedLong().doubleValue() );
   } // readUnsignedLong
   public void writeUnsignedLong( NeuronOutputStream os ) throws IOException {
		os.writeUnsignedLong( new Double( scaling.reverseScale( value ) ) );
   } // writeUnsignedLong
   public int sizeofUnsignedLong() {
   	return 2;
   } // sizeofUnsignedLong

   public void readSignedShort( NeuronInputStream is ) throws IOException {
   	value = scaling.scale( is.readInt().doubleValue() );
   } // readSignedShort
   public void writeSignedShort( NeuronOutputStream os ) throws IOException {
		os.writeShort( new Double( scaling.reverseScale( value ) ) );
   } // writeSignedShort
   public int sizeofSignedShort() {
   	return sizeofUnsignedShort();
   } // sizeofSignedShort

   public void readUnsignedShort( NeuronInputStream is ) throws IOException {
   	value = scaling.scale( is.readUnsignedInt().doubleValue() );
   } // readUnsignedShort
   public void writeUnsignedShort( NeuronOutputStream os ) throws IOException {
		os.writeUnsignedShort( new Double( scaling.reverseScale( value ) ) );
   } // writeUnsignedShort
   public int sizeofUnsignedShort() {
   	return 1;
   } // sizeofUnsignedShort

} // Scalar
