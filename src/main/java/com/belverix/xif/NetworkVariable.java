/*
 * Models one variable entry of a XIF document: either a network variable built from a block of
 * text lines, or a configuration property built from a self-doc string. The public constructor
 * reads the name, index and array size from the first line, collects the quoted self-doc lines,
 * parses them for reference type, function blocks and type indexes, then turns the remaining lines
 * into structure Fields. Size comes from those fields for NVs, or from the self-doc length for
 * CPs, and falls back to the type catalog entry when that is zero. duplicate builds the next array
 * element by advancing the index.
 */
package com.belverix.xif;

import com.belverix.lns.Cps;
import com.belverix.lns.Ldrf;
import com.belverix.lns.Nvs;
import com.belverix.lns.ScptTypes;
import com.belverix.lns.SnvtTypes;
import com.belverix.lns.TypeCatalog;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StrictTokenizer;
import com.belverix.util.StringUtils;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/** A Network Variable database entry. Used for NVs, CPs, CFG.
*/
public class NetworkVariable implements Cloneable
{
	XifDocument xif;
	Vector lines;
	String name;
    String selfdoc="";
	String description;
	int index;
	int arraySize=1;
	byte direction;
	int varType=VARTYPE_NV;
    int refType; // also stores object reference
	String fbString;
	Vector fnBlockList=new Vector();
	String member;                          // object
	int memberArraySize=1;                  // object
	int structBegin=3;
	int snvtIndex;
	/**
	 * Negative means no type; isScpt and isUcpt need a positive index, so 0 is treated as none as
	 * well.
	 */
	int scptIndex=-1;
	int ucptIndex=-1;
	int scope=0;
	char flags=0;
    int cpLength; /*default=0!*/
    
	int elementCount;
	Vector fieldList=new Vector();

	public static final int NODE_REF=0;
	public static final int LM_OBJECT_REF=1;
	public static final int VAR_REF=2;
	public static final int VARTYPE_NV=0x00000010;
	public static final int VARTYPE_CP=0x00000020;
	public static final int VARTYPE_NC=0x00000030;

	public NetworkVariable(XifDocument xif, Vector lines)
	{
		this.xif=xif;
		// init reads lines.elementAt(0) straight away, so null is rejected before it runs.
		if (lines==null) {
			throw new IllegalArgumentException("lines vector must not be null");
		}
		this.lines=lines;
		init();
	}

    /** Allow file CP.
     */
    private NetworkVariable(XifDocument xif)
    {
        // Skips init because there are no lines; every field keeps its default until
        // parseCpSelfdoc fills it.
        this.xif=xif;
    }

    /** Duplicate this NV in array case.
     */
    public NetworkVariable duplicate()
    {
        NetworkVariable var=null;
        try {
            // Object.clone is shallow, so the copy shares lines, fieldList and fnBlockList with
            // the original.
            var=(NetworkVariable)clone();
            // CP elements lie cpLength bytes apart in the value data, so index 10 with cpLength 4
            // gives 14; an NV, or a CP without a length, advances by one.
            if (isCp() && cpLength>0) {
                var.index+=cpLength;
            } else {
                var.index++;
            }
        } catch (CloneNotSupportedException ex) {
            // never here...
        }
        return var;
    }
    
    /** Create NetworkVariable from file CP entry.
     */
    public static NetworkVariable createFileCp(XifDocument xif, String selfdoc, int offset)
    {
		NetworkVariable var=new NetworkVariable(xif);
        var.parseCpSelfdoc(selfdoc);
        // Set after parsing, because the index is the byte offset into the value data that
        // getDefaultRawValue reads from.
        var.index = offset;
        return var;
    }

	public String toString()
	{
		StringBuffer buf=new StringBuffer();
		buf.append(getName());
		buf.append(" (");
		buf.append(getSize()+"B");
		buf.append(" " + SnvtTypes.dirToString(direction) + " ");
		buf.append(getTypeString());
		if (arraySize>1) {
			buf.append("["+arraySize+"]");
		}
		buf.append(")");
		if (fnBlockList!=null) {
			buf.append(" fb:");
			buf.append(fnBlockList);
		}
		if (member!=null) {
			buf.append(member);
			if (memberArraySize>1) {
				buf.append("["+memberArraySize+"]");
			}
		}
		return buf.toString();
	}

	public String getName()
	{
        // Unnamed CPs, such as those from createFileCp, report "CP"; other unnamed entries report
        // the empty string.
        if (name!=null) {
            return name;
        }
        if (isCp()) {
            return "CP";
        }
        return "";
	}

	public String getDescription()
	{
		return description;
	}

	/** Get name without the given suffix.
	 */
	public String getName(String removeSuffix)
	{
		String name=getName();
		// For example, "nviTemp_1" with the suffix "_1" gives "nviTemp"; a name without the suffix
		// is returned unchanged.
		if (name.endsWith(removeSuffix)) {
			return name.substring(0,name.length()-removeSuffix.length());
		}
		return name;
	}

	public int getIndex()
	{
		return index;
	}

	public String getMember() // object
	{
		return member;
	}

	public int getFnBlock() // first
	{
		// Returns -1 when no function block was parsed.
		if (fnBlockList!=null && fnBlockList.size()>0) {
			return ((Number)fnBlockList.elementAt(0)).intValue();
		}
		return -1;
	}

	public int[] getFnBlocks() // all
	{
		if (fnBlockList!=null) {
			int[] buf=new int[fnBlockList.size()];
			for (int i=0; i<buf.length; i++) {
				buf[i] = ((Number)fnBlockList.elementAt(i)).intValue();
			}
			return buf;
		}
		return null;
	}

	public boolean isNodeRef() // object
	{
		return refType == NODE_REF;
	}

	public boolean isLmObjectRef() // object
	{
		return refType == LM_OBJECT_REF;
	}

	public boolean isVarRef() // object
	{
		return refType == VAR_REF;
	}

    public ProgramID getProgramID()
    {
        if (xif!=null) {
            return xif.getProgramID();
        }
        return null;
    }
    
	public int getSnvtIndex()
	{
		return snvtIndex;
	}

	public String getSnvtString()
	{
		return SnvtTypes.idToString(snvtIndex);
	}

	public String getScptString()
	{
		return ScptTypes.idToString(scptIndex);
	}

	public String getUcptString()
	{
		// The UCPT catalog is chosen by program ID and scope; if there is no catalog or no type at
		// ucptIndex, the result is "UCPT_" plus the index, for example "UCPT_5".
		Cps utp=TypeCatalog.getUcpt(getProgramID(), scope);
		if (utp!=null) {
			Cps.Type ucp=utp.getType(ucptIndex);
			if (ucp!=null) return ucp.getId();
		}
		return "UCPT_"+ucptIndex;
	}

	/** Get type reference of the UCPT, or an empty string if unknown.
	 */
	public String getUcptSnvtString()
	{
		Cps utp=TypeCatalog.getUcpt(getProgramID(), scope);
		if (utp!=null) {
			Cps.Type ucp=utp.getType(ucptIndex);
			if (ucp!=null) return ucp.getRef();
		}
		return "";
	}

	public boolean isInput()
	{
		return (direction==SnvtTypes.DIR_INPUT);
	}

	public boolean isOutput()
	{
		return (direction==SnvtTypes.DIR_OUTPUT);
	}

	public boolean isSnvt()
	{
		return (snvtIndex>0);
	}

	public boolean isScpt()
	{
		return (scptIndex>0);
	}

	public boolean isUcpt()
	{
		return (ucptIndex>0);
	}

	public boolean isCp()
	{
		return (varType==VARTYPE_CP);
	}

	public boolean isCpShared()
	{
		// Shared when the function-block string holds a range or a list, for example "1-3" or
		// "1.2"; a '-' or '.' in the first position does not count.
		return fbString != null && (fbString.indexOf('-')>0 || fbString.indexOf('.')>0);
	}

	public boolean isCpDivided()
	{
		// Same rule as isCpShared, using '~' or '/' after the first character.
		return fbString != null && (fbString.indexOf('~')>0 || fbString.indexOf('/')>0);
	}

	public String getTypeString()
	{
		String snvt=null;
		String scpt=null;
		String ucpt=null;
		if (snvtIndex>0) {
			snvt=getSnvtString();
		}
		if (scptIndex>0) {
			scpt=getScptString();
		}
		if (ucptIndex>0) {
			ucpt=getUcptString();
		}
		// Priority is UCPT over SCPT over SNVT; when a CP type wins and an SNVT is also known, the
		// SNVT is appended in parentheses.
		String result=snvt;
		if (scpt!=null) result=scpt;
		if (ucpt!=null) result=ucpt;
		if (scpt!=null || ucpt!=null) {
			if (snvt!=null) result=result+" ("+snvt+")";
		}
		if (result==null) result="UNVT_???";
		return result;
	}

    /** Get type catalog entry for this variable.
	 */
	protected Ldrf.Item getBasicResourceItem()
	{
		// Returns null when nothing matches. For CPs, the SCPT catalog is used when scptIndex is
		// positive, otherwise the UCPT catalog for this program and scope; NVs use the SNVT
		// catalog.
		Ldrf.Item item=null;
		if (isCp()) {
			Cps cps=null;
			if (isScpt()) {
				cps=TypeCatalog.getScpt();
				item=cps.getType(scptIndex);
            } else {
                cps=TypeCatalog.getUcpt(getProgramID(), scope);
                if (cps!=null) {
                    item=cps.getType(ucptIndex);
                }
			}
		} else {
            Nvs nvs=TypeCatalog.getSnvt();
			item=nvs.getType(snvtIndex);
		}
		return item;
	}

    /** Get size of the variable type from the type resource description.
	 */
	public int getResourceSize()
	{
		int size=0;
		Ldrf.Item item=getBasicResourceItem();
		// A null item, or one of another kind, gives 0.
		if (item instanceof Nvs.Type) {
			Nvs.Type type = (Nvs.Type)item;
			size=type.getSize();
		} else if (item instanceof Cps.Type) {
			Cps.Type type = (Cps.Type)item;
			size=type.getSize();
		}
		return size;
	}

    /** Get structure size of this variable.
     * For CPs, the structure size corresponds to the self-doc length field value,
     * for NVs it is computed from the field descriptions.
     * @see #computeFieldSize()
     */
	public int getStructureSize()
	{
		int size=0;
		if (isCp()) {
            size=cpLength;
        } else {
            size=computeFieldSize();
        }
		return size;
	}

    /** Get size: structure size or resource size if no structure.
    */
	public int getSize()
	{
		int size=getStructureSize();
        // A zero structure size, meaning no fields or a cpLength of 0, falls back to the catalog
        // size.
        if (size==0) {
            size=getResourceSize();
        }
		return size;
	}

	public int getArraySize()
	{
		return arraySize;
	}

	/** Get basic type.
	 */
	public String getBasicType()
	{
		String bt="";
		Ldrf.Item item=getBasicResourceItem();
		if (item instanceof Nvs.Type) {
			Nvs.Type type=(Nvs.Type)item;
			bt=type.getBasicType();
		} else if (item instanceof Cps.Type) {
			// A CP's basic type comes from the NV type it references: names starting with "SNVT"
			// resolve in the standard catalog, any others in this program's UNVT catalog.
			String ref=((Cps.Type)item).getRef();
			Nvs.Type type=null;
			if (ref!=null) {
				if (ref.startsWith("SNVT")) {
                    type = TypeCatalog.getSnvt().getType(ref);
				} else {
					Nvs unvt=TypeCatalog.getUnvt(getProgramID(), scope);
					if (unvt!=null) {
						type = unvt.getType(ref);
					}
				}
			}
			if (type!=null) {
				bt = type.getBasicType();
			}
		}
		return bt;
	}

    public byte[] getDefaultRawValue()
    {
        // The new array is zero-filled, so NVs, and CPs without a value file, return all zeros of
        // the variable's size.
        byte[] data = new byte[getSize()];
		if (isCp() && xif.valueFile!=null) {
			// CP defaults are taken from the value file data at the CP index
            byte[] src = xif.valueFile.getValueData();
            int from = getIndex();
            // If the range runs past the value data, the buffer stays all zeros rather than partly
            // filled; for example, index 30 with size 4 against 32 bytes of data gives 34 > 32.
            if (from+data.length<=src.length) {
                System.arraycopy(src, from, data, 0, data.length);
            }
		}
        return data;
    }
    
	protected void init()
	{
		// First-line tokens give the name at [1], the index at [2] and the array size at [5]; the
		// direction comes from XifDocument.getInt(lines,2,4).
		String[] tokens=StringUtils.split(""+lines.elementAt(0));
		name=tokens[1];
		index=Integer.parseInt(tokens[2]);
		arraySize=Integer.parseInt(tokens[5]);
		direction = (byte)XifDocument.getInt(lines,2,4);
		// The self-doc must be gathered before it is parsed, and the line index where gathering
		// stopped tells parseStruct where the structure lines begin.
		structBegin=extractSelfdoc();
		parseNvSelfdoc(selfdoc);
		parseStruct(structBegin);
	}

	protected int extractSelfdoc()
	{
		int idx=0;
		for (idx = 2; idx<lines.size(); idx++) {
			String line = lines.elementAt(idx).toString();
			if (line.startsWith("\"")) {
				selfdoc += XifDocument.decodeString(line.substring(1));
			} else if (line.startsWith("*")) {
				// skip
			} else {
				break;
			}
		}
		return idx;
	}

    /** Split off the description after ';' and return the remaining spec.
     */
	protected String extractDescription(String spec)
	{
		// Text after the first ';' becomes the description, cut at its last double quote, and a
		// blank description becomes null. For example, "&3,0,0,5;temp\"" leaves the spec
		// "&3,0,0,5" and the description "temp".
		int idx=spec.indexOf(';');
			if (idx>=0) {
				description=spec.substring(idx+1);
				int q=description.lastIndexOf('\"');
				if (q>=0) description=description.substring(0,q);
				if (description.trim().length()==0) description=null;
				return spec.substring(0,idx);
			}
        return spec;
    }
    
	/** Parse NV self-doc: "@" for an object member reference,
	 * otherwise "&" followed by reference type, function blocks,
	 * scope with optional flags and type index.
	 */
	protected void parseNvSelfdoc(String spec)
	{
        spec = extractDescription(spec);
		String fnBuf;
		String scopeSpec;
		try {
			// '@' marks an object member reference: a function-block list, a member name and an
			// optional bracketed array size follow it.
			int idx=spec.indexOf('@');
			if (idx>=0) {
				// object
				StringTokenizer lex = new StringTokenizer(spec.substring(idx+1),"|#[");
				fnBuf=lex.nextToken();
				fnBlockList=parseBlockList(fnBuf);
				refType = LM_OBJECT_REF;
				member = lex.nextToken("|[");
				if (lex.hasMoreTokens()) {
					memberArraySize = Integer.parseInt(lex.nextToken("]"));
				}
			} else {
				// NV
				varType = VARTYPE_NC;
				idx=spec.indexOf('&');
				// When there is no '&', idx is -1 and tokenizing starts at position 0.
				StrictTokenizer lex = new StrictTokenizer(spec.substring(idx+1),",");
				refType = Integer.parseInt(lex.nextToken());
				fbString = lex.nextToken();
				if (fbString.length()>0) {
					fnBlockList=parseBlockList(fbString);
				}
				scopeSpec = lex.nextToken();
				// Only the first character of the scope token is parsed as the scope; a second
				// character is kept as flags.
				if (scopeSpec.length()>=2) flags=scopeSpec.charAt(1);
				scope=Integer.parseInt(scopeSpec.substring(0,1));
				// A positive scope means the next token is a UCPT index. Scope 0 means it is an
				// SCPT index, whose referenced SNVT fills snvtIndex; parseStruct later overwrites
				// that value when init runs.
				if (scope>0) {
					ucptIndex=Integer.parseInt(lex.nextToken());
				} else {
					scptIndex=Integer.parseInt(lex.nextToken());
					Cps.Type scpt=ScptTypes.getType(scptIndex);
					if (scpt != null) {
						Nvs.Type snvt = SnvtTypes.getType(scpt.getRef());
						snvtIndex=snvt.getIndex();
					}
				}
			}
		} catch (Exception ex) {
			Debug.message(this, spec + ": " + ex);
		}
	}

	/** Parse CP self-doc: reference type, function blocks, scope with
	 * optional flags, type index, CP length and optional array size.
	 */
	protected void parseCpSelfdoc(String spec)
	{
		varType = VARTYPE_CP;
        spec = extractDescription(spec);
		String scopeSpec;
		try {
			// Parsing starts after the first double quote, or at the start when there is none;
			// tokens split on ',' or ';'.
			int idx=spec.indexOf('\"');
			StrictTokenizer lex = new StrictTokenizer(spec.substring(idx+1),",;");
			refType = Integer.parseInt(lex.nextToken());
			fbString = lex.nextToken();
			if (fbString.length()>0) {
				fnBlockList=parseBlockList(fbString);
			}
			scopeSpec = lex.nextToken();
			if (scopeSpec.length()>=2) flags=scopeSpec.charAt(1);    
			scope=Integer.parseInt(scopeSpec.substring(0,1));
			if (scope>0) {
				ucptIndex=Integer.parseInt(lex.nextToken());
			} else {
				scptIndex=Integer.parseInt(lex.nextToken());
				Cps.Type scpt=ScptTypes.getType(scptIndex);
				if (scpt != null) {
					Nvs.Type snvt = SnvtTypes.getType(scpt.getRef());
					if (snvt!=null) snvtIndex=snvt.getIndex();
				}
			}
			// The CP length is required; an array size may follow it.
			cpLength=Integer.parseInt(lex.nextToken());
			if (lex.hasMoreTokens()) {
				arraySize = Integer.parseInt(lex.nextToken());
			}
	    } catch (Exception ex) {
	        Debug.message(this, spec);
	        Debug.errorTrace(ex);
	    }
	}

	/** Parse list of function blocks.
	 */
	protected static Vector parseBlockList(String spec)
		throws NumberFormatException
	{
		Vector list = new Vector();
		StringTokenizer lex = new StringTokenizer(spec,".");
		while(lex.hasMoreTokens()) {
			String token = lex.nextToken();
			// A token is an interval only when '-' or '~' appears after its first character, so a
			// leading '-' is parsed as a negative scalar. For example, "1.3-5" gives 1, 3, 4, 5;
			// an interval with fewer than two numbers is dropped, and start > stop adds nothing.
			if (token.indexOf('-')<=0 && token.indexOf('~')<=0) {
				// scalar
				list.addElement(new Integer(token));
			} else {
				// interval
				StringTokenizer interval = new StringTokenizer(token,"-~");
				if (interval.countTokens()>=2) {
					int start = Integer.parseInt(interval.nextToken());
					int stop = Integer.parseInt(interval.nextToken());
					for (int i=start; i<=stop; i++) {
						list.addElement(new Integer(i));
					}
				}
			}
		}
		return list;
	}

	protected void parseStruct(int startIndex)
	{
		// The line after startIndex supplies snvtIndex and elementCount through getInt. Every line
		// from there on, that one included, becomes a Field, and a line with fewer than five
		// tokens throws out of the constructor.
		startIndex += 1;
		snvtIndex=XifDocument.getInt(lines,startIndex,1);
		elementCount=XifDocument.getInt(lines,startIndex,3);
		for (int i=startIndex; i<lines.size(); i++) {
			fieldList.addElement(new Field(lines.elementAt(i).toString()));
		}
	}

	/** Compute  bitfield and allow padding of bitfields to next byte.
	 * Bitfields generate no padding among them due to their variable
	 * size; they may be followed by non-bitfields which require padding
	 * before they start.
	 */
	public int computeFieldSize()
	{
		// Trailing bits are rounded up only by the final division. For example, a 3-bit bitfield
		// followed by a char pads 3 to 8 bits, adds 8 for 16 bits, and gives 2 bytes.
		int mode=0;
		int bitCount=0;
		for (Iterator i = fieldList.iterator(); i.hasNext(); ) {
			Field field = (Field)i.next();
			switch (mode) {
				case 0:
					if (field.isBitfield()) {
						// enter bitfield mode
						mode=1;
					}
					break;
				case 1:
					if (!field.isBitfield()) {
						// end bitfield mode
						bitCount += (8-bitCount%8)%8;
						mode=0;
					}
					break;
				default:
					break;
			}
			bitCount += field.getBitSize();
		}
		return (bitCount+7)/8;
	}

	/** Structure field.
	 */
	public class Field
	{
		byte type;
		byte offset;
		byte size;
		boolean signedFlag;
		byte arraySize;

		public Field(String spec)
		{
			// Tokens in order are type, offset, size, signed flag and array size; a number that
			// does not parse becomes 0.
			String[] arr = StringUtils.split(spec);
			if (arr.length>=5) {
				type = NumberUtils.parseByte(arr[0], (byte)0);
				offset = NumberUtils.parseByte(arr[1], (byte)0);
				size = NumberUtils.parseByte(arr[2], (byte)0);
				// Signed only when the token is exactly "1".
				signedFlag = (arr[3].equals("1"));
				arraySize = NumberUtils.parseByte(arr[4], (byte)0);
			} else {
				throw new IllegalArgumentException(NetworkVariable.this.getName()+" #"+NetworkVariable.this.getIndex()+": Field specification too short: \""+spec+"\" ("+arr.length+" fields)");
			}
		}

		public boolean isBitfield()
		{
			return (type==3);
		}

		public String getTypeString()
		{
			String result="";
			switch (type) {
				case 0:
					result="char";
					break;
				case 1:
					result="short";
					break;
				case 2:
					result="long";
					break;
				case 3:
					result="bitfield";
					break;
				case 4:
					result="union";
					break;
				default:
					result="typeless";
					break;
			}
			// Only short and long get a signedness prefix.
			if (type==1 || type==2) {
				result=(signedFlag?"signed":"unsigned")+" "+result;
			}
			return result;
		}

		public int getByteSize()
		{
			int result=0;
			switch (type) {
				// char and short both count as one byte and long as two; a union uses its size
				// field.
				case 0: // char
				case 1: // short
					result=1;
					break;
				case 2: // long
					result=2;
					break;
				case 3: // bitfield
					result=1;
					break;
				case 4:
					// union
					result=size;
					break;
				default:
					result=0;
					break;
			}
			// A positive array size multiplies the size; bitfield arrays are handled in
			// getBitSize.
			if (type!=3) {
				if (arraySize>0) result=result*arraySize;
			}
			return result;
		}

		public int getBitSize()
		{
			int result=getByteSize()*8;
			// For a bitfield, size is a bit count, so size 3 with arraySize 2 gives 6 bits; every
			// other type is its byte size times 8.
			if (type==3) {
				// bitfield
				result=size;
				if (arraySize>0) result *= arraySize;
			}
			return result;
		}
	}
}
