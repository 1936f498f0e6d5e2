package com.belverix.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** General purpose String utility methods
 */
public class StringUtils {
	
	/** replace an character by a string sequence */
	public static String replace (String str, char c, String seq) {
		// Returns null for null input. A non-null string with no occurrence of c comes back as an
		// equal copy.
		if (str == null) return null;
		String result = "";
		int start = 0;
		int end = str.indexOf(c);
		while (end >= 0) {
			if (end > start) result = result + str.substring(start,end);
			start = end+1;
			result = result + seq;
			end = str.indexOf(c,start);
		}
		// Appends the tail after the last match. A match at the very end leaves start == length,
		// so nothing is added.
		if (start < str.length()) result = result + str.substring(start);
		return result;
	}
	
	
	/** replace a string sequence by a character */
	public static String replace (String str, String seq, char c) {
		// An empty seq would match at every position and never advance, so the input is returned
		// unchanged.
		if (str == null || seq.length() == 0) return str;
		String result = "";
		int start = 0;
		int end = str.indexOf(seq);
		while (end >= 0) {
			if (end > start) result = result + str.substring(start,end);
			// Resumes after the whole match, so matches never overlap: "aaa" with seq "aa"
			// replaces only the first pair.
			start = end+seq.length();
			result = result + c;
			end = str.indexOf(seq,start);
		}
		if (start < str.length()) result = result + str.substring(start);
		return result;
	}

	/** replace a string sequence by another string sequence */
	public static String replace (String str, String seq1, String seq2) {
		// An empty seq1 is rejected for the same reason as above: it would never advance.
		if (str == null || seq1.length() == 0) return str;
		String result = "";
		int start = 0;
		int end = str.indexOf(seq1);
		while (end >= 0) {
			if (end > start) result = result + str.substring(start,end);
			start = end+seq1.length();
			result = result + seq2;
			end = str.indexOf(seq1,start);
		}
		if (start < str.length()) result = result + str.substring(start);
		return result;
	}

	/** replace all properties of the pattern ${property-name} with 
	the corresponding system property values
	*/
	public static String expand (String exp) {
		return expand(exp, System.getProperties());
	}


	/** replace all properties of the pattern ${property-name} with 
	the corresponding values of the given dictionary.
	@param exp expression containing patterns of the form ${property-name}
	@param dict Properties instance
	*/
	public static String expand (String exp, Properties dict) {
		if (exp == null) return null;
		int index = 0;
		// find the pattern: ${..}
		while ((index = exp.indexOf("${",index)) >= 0) { 
			int end = exp.indexOf("}",index); // should give position of }
			if (end < 0) break;
			String key = exp.substring(index+2, end);
			String value = dict.getProperty(key);
			// Unknown keys are left as the literal ${key} text.
			if (value == null) value = "${" + key + "}";
			exp = exp.substring(0, index) + value + exp.substring(end+1);
			// Scanning resumes after the inserted value, so a value containing ${...} is not
			// expanded again. With x=12, "a${x}b" becomes "a12b" and the scan continues at "b".
			index += value.length();
		}
		return exp;
	}


	/** This method fills a string with no more than a specified number
	of white spaces (or other characters, if specified)
	@param str the string to be filled
	@param length the length to which str is to be extended
	@param space the character used to fill the str
	*/
	public static String fill (String str, int length, char space){
		// Pads on the left, for example fill("ab", 4, '0') gives "00ab". str must not be null, and
		// a longer str is returned untruncated.
		int diff = length - str.length();
		if (diff <= 0) { return str; }
		char[] buf = new char[diff];
		for (int i=0; i<buf.length; i++) {
			buf[i] = space;
		}
		return new String(buf) + str;
	}


	/** quote a string */
	public static String quote (String str, char qchar) {
		return qchar + str + qchar;
	}

	
	/** quote a string with double quotation marks */
	public static String quote (String str) {
		return quote(str, '"');
	}

	
	/** remove enclosing quotes */
	public static String unquote (String str, char qchar) {
		// A string of one character is never stripped, even if it is a lone quote.
		if ((str == null) || (str.length()<2)) return str;
		if ((str.charAt(0) == qchar) &&
			(str.charAt(str.length()-1) == qchar))
		{
			return str.substring(1, str.length()-1);
		}
		return str;
	}

	
	/** remove enclosing double quotes */
	public static String unquote (String str) {
		return unquote(str, '"');
	}


	/** escape a string by \\, \f, \t, \n, or a hex representation of a 
	non-printable character. Other printable characters are unchanged */
	public static String escape (String line) {
		int len = line.length();
		StringBuffer buffer = new StringBuffer(len*2);
		for(int i = 0; i < len; i++) {
			char c = line.charAt(i);
			// The two lookup strings must stay position-aligned: backslash, tab, newline and form
			// feed map to the letters \, t, n and f.
			int idx = "\\\t\n\f".indexOf(c);
			if (idx >= 0) {
				buffer.append('\\');
				buffer.append("\\tnf".charAt(idx));
			} else if ((c>=' ') && (c<='~')) {
				buffer.append(c);
			} else {
				buffer.append("\\u");
				buffer.append(StringUtils.fill(Integer.toHexString(c),4,'0'));
			}
		}
		return buffer.toString();
	}


	/** unescape a string */
	public static String unescape (String line) { 
		int n = line.length();
		StringBuffer buffer = new StringBuffer(n);
		int i = 0;
		while (i < n) {
			char c = line.charAt(i++);
			// A trailing lone backslash is copied through unchanged.
			if (c == '\\' && i < n) {
				c = line.charAt(i++);
				if(c == 'u') {
					// Read the xxxx
					try {
						int start = i;
						// Four characters are consumed before parsing. Too few or non-hex digits
						// therefore yield '?', and a short tail ends the loop.
						i += 4;
						c = (char) Integer.parseInt (line.substring(start,i), 16);
					} catch (RuntimeException x) {
						c = '?';
					}
				} else {
					int idx = "\\tnf".indexOf(c);
					// Any other escaped letter is kept without its backslash, so "\x" becomes "x".
					if (idx >= 0) c = "\\\t\n\f".charAt(idx);
				}
			}
			buffer.append(c);
		}
		return buffer.toString();
	}


	/** convert the contents to a capitalized title */
	public static String toTitleCase (String str) {
		if ((str == null) || (str.length() <= 0)) return str;
		// Only the first character is changed, and the rest keeps its case.
		return Character.toUpperCase(str.charAt(0)) +
			str.substring(1);
	}


	/** split a string into tokens
	@param text the string to be splitted
	@param delims the delimiters used to split the tokens from the string
	@return tokens a string array with the tokens
	*/
	public static String[] split (String text, String delims) {
		// StringTokenizer drops empty tokens, so adjacent delimiters never produce "" entries.
		StringTokenizer lex = new StringTokenizer(text, delims);
		String[] result = new String[lex.countTokens()];
		for (int i=0; i<result.length; i++) { result[i] = lex.nextToken(); }
		return result;
	}


	/** split a string into whitespace-separated tokens
	@param text the string to be splitted
	@return tokens a string array with the tokens
	*/
	public static String[] split (String text) { // split a list
		StringTokenizer lex = new StringTokenizer(text);
		String[] result = new String[lex.countTokens()];
		for (int i=0; i<result.length; i++) { result[i] = lex.nextToken(); }
		return result;
	}


	/** concatenates a list of string tokens with a delimiter
	@param tokens String array to be concatenated
	@param delim the delimiter used to join the tokens
	@return the concatenated string
	*/
	public static String join (String[] tokens, String delim) { // concat a list
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<tokens.length; i++) {
			if (i > 0) buf.append(delim);
			buf.append(tokens[i]);
		}
		return buf.toString();
	}

	/** concatenates a list of string tokens with whitespace delimiter
	@param tokens String array to be concatenated
	@return the concatenated string
	*/
	public static String join (String[] tokens) { // concat a list
		return join(tokens, " ");
	}


	/** trim a string, returns null for null */
	public static String safeTrim (String str) {
		if (str == null) return null;
		return str.trim();
	}


	/** remove all occurances of certain chars as specified in the omit string */
	public static String omitChars (String str, String omit) {
		if (str == null) return null;
		StringBuffer buf = new StringBuffer(str.length());
		char[] arr = str.toCharArray();
		for (int i=0; i<arr.length; i++) {
			if (omit.indexOf(arr[i]) < 0) buf.append(arr[i]);
		}
		return buf.toString();
	}


	/** extract the file "extension" */
	public static String extractExtension (String str, char separator) {
		if (str == null) return null;
		int idx = str.lastIndexOf(separator);
		// With no separator, idx is -1 and the whole string is returned.
		return str.substring(idx+1);
	}


	/** counts the occurence of a particular character */
	public static int count (String str, char c) {
		if (str == null) return 0;
		int count = 0;
		char[] buf = str.toCharArray();
		for (int i=0; i<buf.length; i++) {
			if (buf[i] == c) count++;
		}
		return count;
	}


	/** returns the degree of similarity of two strings expressed as a relative
	fraction of common characters starting from the string begin. The result
	is a value between 0 and 1, where 1 means that both strings are equal and
	0 means that no two corresponding characters are equal and the strings to
	be compared have different lengths
	@param strA first String
	@param strB second String*/
	public static float similarity (String strA, String strB) {
		if ((strA == null) && (strB == null)) return 1;
		if ((strA == null) || (strB == null)) return 0;
		int maxLength = Math.max(strA.length(), strB.length());
		int minLength = Math.min(strA.length(), strB.length());
		// Both strings are empty here and count as equal.
		if (maxLength == 0) return 1; // as both are equal
		char[] bufA = strA.toCharArray();
		char[] bufB = strB.toCharArray();
		int ecount = 0;
		for (int i=0; i<minLength; i++) {
			if (bufA[i] != bufB[i]) break;
			ecount++;
		}
		// Only the common prefix counts: "abcd" vs "abxy" gives 2/4 = 0.5, and "ab" vs "abcd" also
		// gives 0.5.
		return (float)ecount/maxLength; // allways positive
	}

	
	/**
	 * Each element is wrapped in prefix and postfix via its toString(). An empty vector gives "".
	 */
	public static String vectorToString (Vector vec, String prefix, String postfix) 
	{
		StringBuffer buf = new StringBuffer();
		for (Enumeration enumeration=vec.elements(); enumeration.hasMoreElements(); ) {
			buf.append(prefix);
			buf.append(enumeration.nextElement());
			buf.append(postfix);
		}
		return buf.toString();
	}
}
