package com.belverix.lns.data;

/**
	Encapsulates an "a, b, c" triple for linear scaling.
*/
public class Scaling {
	
	/** Mnemonics for the scaling factors. */
	double gain = 1; // "a"

	double exponent = 0; // "b"
	
	double offset = 0; // "c"
	
	/** Scale by "(a * 10^b) * (x + c)" */
	double multiplier = gain * Math.pow( 10, exponent );
		
	public Scaling() {	
	} // Scaling
	
	public Scaling( double gain, double exponent, double offset ) {
		this.gain = gain;
		this.exponent = exponent;
		this.offset = offset;
		// The field initializer ran with the defaults, so the multiplier must be recomputed here.
		this.multiplier = gain * Math.pow( 10, exponent );
	} // Scaling

	public double scale( double x ) {
		// With a 2, b -1, c 5: multiplier is 0.2 and scale(10) gives 3; reverseScale(3) gives 10
		// back.
		return multiplier * ( x + offset );
	} // scale
	
	public double reverseScale( double y ) {
		return ( y / multiplier ) - offset;
	} // reverseScale

	public boolean isIdentity() {
		return gain == 1 && exponent == 0 && offset == 0;
	} // isIdentity
	
	public String toString() {
		return "[a:"+gain+" b:"+exponent+" c:"+offset+" q:"+multiplier+"]";
	} // toString
} // Scaling
