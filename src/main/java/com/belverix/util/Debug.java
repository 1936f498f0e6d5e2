package com.belverix.util;

/** Diagnostic output to System.err; messages only with the system property "debug" set
 */
public class Debug {

	/** print a message of the source object if debugging is on */
	public static void message (Object source, String text) {
		message(source.getClass().getName() + ": " + text);
	}


	/** print a message if debugging is on */
	public static void message (String text) {
		if (System.getProperty("debug") != null) System.err.println(text);
	}


	/** print an error */
	public static void error (Throwable t) {
		System.err.println(t);
	}


	/** print an error with its stack trace */
	public static void errorTrace (Throwable t) {
		t.printStackTrace();
	}
}
