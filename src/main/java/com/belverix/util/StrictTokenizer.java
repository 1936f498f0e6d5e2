package com.belverix.util;

import java.util.NoSuchElementException;

/** Tokenizer like StringTokenizer, but an empty field between two
delimiters is returned as an empty token
 */
public class StrictTokenizer {
	String text;
	String delimiters;
	/** start of the next token, past the end when all are read */
	int position = 0;

	public StrictTokenizer (String text, String delimiters) {
		this.text = text;
		this.delimiters = delimiters;
	}


	public boolean hasMoreTokens () {
		return (text.length() > 0) && (position <= text.length());
	}


	public String nextToken () {
		if (!hasMoreTokens()) throw new NoSuchElementException();
		int end = position;
		while ((end < text.length()) && (delimiters.indexOf(text.charAt(end)) < 0)) end++;
		String token = text.substring(position, end);
		position = end+1;
		return token;
	}
}
