package com.belverix.xif;

import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/** This class represents any file contained in the lm-files section of an XIF
*/
public class LmFile {

	/** XifDocument containing this LmFile */
	XifDocument xif;

	String name;
	
	int type;
	
	int index;
	
	String version;
	
	int size;
	
	/** the exact lines of this file */
	Vector lines;
	
	/** analyzed from file context by network variable extractor */
	Vector cpList;
	
	/** decoded byte data if this is a value file */
	byte[] valueData;
	
	
	/** constructor to generate a proprietary object instance */
	public LmFile (XifDocument xif, Vector lines) {
		this.xif = xif;
		// The first element must be the header line that init() parses.
		if (lines == null) throw new IllegalArgumentException("lines vector must not be null");
		this.lines = lines;
		// init() sets type, which isTemplate() and isValue() depend on, so it must run first.
		init();
		if (isTemplate()) analyzeTemplate();
		else if (isValue()) analyzeValue();
	}


	public String getName() { 
		return name; 
	}


	public int getType() {
		return type;
	}


	public int getSize() {
		return size;
	}
	
	
	public byte[] getValueData() { 
		return valueData; 
	}
	
	
	public boolean isTemplate() {
		return type == 2;
	}


	public boolean isValue() {
		return type == 1;
	}
	
	
	public String toString() 
	{
		StringBuffer buf = new StringBuffer();
		buf.append(name);
		buf.append(" type:");
		buf.append(type);
		if (isTemplate()) {
			buf.append(" version ");
			buf.append(version);
		}
		if (cpList != null && cpList.size() > 0) {
			buf.append("\n");
			buf.append(StringUtils.vectorToString(cpList, "  ", "\n"));
		}
		return buf.toString();
	}
	
	
	protected void init ()
	{
		// sample [ Object 	placement.i 	15 	2 ]
		String[] tokens = StringUtils.split(""+lines.elementAt(0));
		// Header tokens are split on whitespace: token 1 is the name, token 2 the index, token 3
		// the type. Fewer than four tokens, or a non-numeric index or type, throws.
		name = tokens[1];
		index = Integer.parseInt(tokens[2]);
		type = Integer.parseInt(tokens[3]);
	}


	/** This method read the template (for an ucpt) and generates a list
	of NetworkVariable objects.
	*/
	protected void analyzeTemplate () {
		if (lines.size() > 1) {
			version = lines.elementAt(1).toString();
			if (version.startsWith("\"")) {
				// Only a leading quote is removed from the version line.
				version = version.substring(1);
			}
			cpList = new Vector();
			int offset = 0;
			// cp declaration looks like:
			// "nciPlacement +2 4 1 ucpt 2_07_00 n 0"
			for (int i=1; i<lines.size(); i++) { // skip the title line
				String line = lines.elementAt(i).toString();
				StringTokenizer lex = new StringTokenizer(line, ",");
				// Only quoted lines that contain a comma are treated as CP declarations.
				if (line.startsWith("\"") && (lex.countTokens() > 1)) {
					NetworkVariable cp = NetworkVariable.createFileCp(xif, line, offset);
					cpList.add(cp);
					// Each CP starts where the previous one ends. A CP of size 2 with array size 4
					// moves the next offset by 8.
					offset += cp.getSize() * cp.getArraySize();
				}
			}
			// Size is the total byte span of all CPs. It stays 0 if the template has only its
			// header line.
			size = offset;
		}
	}
	
	
	/** This method build the binary representation and stores it in 
	valueData. 
	*/
	protected void analyzeValue () {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int i=1; i<lines.size(); i++) { // skip the title line
			String line = lines.elementAt(i).toString();
			// parse bytes in line
			StringTokenizer lex = new StringTokenizer(line, ", \\");
			while (lex.hasMoreTokens()) {
				try {
					buf.write(parseBytes(lex.nextToken()));
				} catch (IOException e) {}
			}
		}
		// Size equals the number of decoded bytes.
		valueData = buf.toByteArray();
		size = valueData.length;
	}
	
	
	/** This util parses hexadecimal byte notation into an byte array 
	@param token the token could look like abc 12ab aabb \\ aa 45
	@return array of bytes
	*/
	protected byte[] parseBytes (String token) {
		// sample 24 04 a8 24
		token = token.trim().toLowerCase();
		int hex = token.indexOf('x');
		// Everything up to and including an 'x' is dropped, so "0x24" is parsed as "24".
		if (hex >= 0) token = token.substring(hex+1);
		return NumberUtils.parseHexBytes(token);
	}
}
