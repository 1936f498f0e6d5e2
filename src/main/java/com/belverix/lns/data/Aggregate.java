/*
 * Models a struct or union as an ordered list of named members, each wrapping a HolderInterface,
 * and serializes them through NeuronInputStream and NeuronOutputStream. Callers reach nested data
 * with dotted paths such as "a.b[2].c", which getMember resolves level by level through getChild.
 * The category string picks the layout: "union" members all overlay the same bytes, and any other
 * category is laid out as a struct in member order. In a struct, consecutive Bitfield members
 * share bytes. A union reads one block that every member decodes, but writes only one chosen
 * member's bytes, padded with zeros to the union's size.
 */
package com.belverix.lns.data;

import com.belverix.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * A struct or union holds several elements.
 * Each of them can be thought as member of the aggregate, e.g. as member of a struct, or as member of a union.
 *
 */
public class Aggregate implements HolderInterface {
	/**
	 * Compared with "union" in sizeof, readFrom and writeTo, so it must be non-null; it is also
	 * printed first by toString.
	 */
	String cat;	
	/**
	 * Declaration order is the byte order of a struct and the search order of getChild, so the
	 * first member with a given program name wins.
	 */
	Vector members = new Vector();
	/**
	 * Program name, optionally with "[index]", of the member whose bytes writeUnionTo emits; null
	 * means the largest member is picked instead.
	 */
	String unionMajor = null;
	
	public Aggregate(String cat) {
		this.cat = cat;
	}
	
	public void addMember(Member member) {
		members.add(member);
	}
	
	public void addMember(HolderInterface holder,String name,String unit,String pName, String comment) {
		addMember(new Member(holder,name,unit,pName,comment));
	}
	
	/**
	 *  Add a member to this Aggregate. A default value of "1" is used for the holder's "unit".
	 */
	public void addMember(HolderInterface holder, String pName) {
		// The program name doubles as the display name and no comment is stored.
		addMember(holder,pName,"1",pName,null);
	}
	
	/**
	 * Resolves each dot-separated token against the current parent and descends only when the
	 * result is an Aggregate. If an intermediate token yields an array item or a scalar, the next
	 * token is looked up in the same parent again. Returns the holder for the last token, or null
	 * when the path has no tokens or the last token matches nothing.
	 */
	public HolderInterface getMember(String path) {
		HolderInterface holder = null;
		Aggregate parent = this;
		StringTokenizer lex = new StringTokenizer(path,".");
		while(lex.hasMoreTokens()) {
			String pName = lex.nextToken();
			holder = parent.getChild(pName);
			if (holder instanceof Aggregate) {
				parent = (Aggregate)holder;
			}
		}
		return holder;
	}
	
	/**
	 * Splits "name[index]" when a bracket appears after the first character, so "b[2]" looks up
	 * member b and then item 2. The index is applied only to Array holders and is ignored for
	 * others. An out-of-range index yields null through Array.getItem. A null or unmatched name
	 * also returns null, because Member never stores a null program name.
	 */
	protected HolderInterface getChild(String pName) {
		HolderInterface child = null;
		String name = pName;
		int index = -1;
		// An index that cannot be parsed keeps -1, the fallback passed in, and then the whole
		// array is returned.
		if (pName != null && pName.indexOf('[')>0) {
			StringTokenizer lex = new StringTokenizer(pName,"[]");
			if (lex.hasMoreTokens()) {
				name = lex.nextToken();
			}
			if (lex.hasMoreTokens()) {
				index = NumberUtils.parseInt(lex.nextToken(),index);
			}
		}
		for (Iterator i=members.iterator();i.hasNext();) {
			Aggregate.Member member = (Aggregate.Member)i.next();
			if (!member.pName.equals(name)) continue;
			child = member.holder;
			if (child instanceof Array && index>=0) {
				child = ((Array)child).getItem(index);
			}
			break;
		}
		return child;
	}
	
	public int getChildCount() {
		return members.size();
	}
	
	/**
	 * Positional access by declaration order; returns null for an index outside 0..count-1.
	 */
	public HolderInterface getChild(int index) {
		if (0<=index && index<members.size()) {
			Member member = (Member)members.get(index);
			if (member!=null) {
				return member.holder;
			}
		}
		return null;
	}
	
	

	public Member getMember(int index) {
		if (0<=index && index<members.size()) {
			return (Member)members.get(index);
		}
		return null;
	}
	
	/**
	 * Return a vector containing the holders of all members, with the elements
	 * of array members listed one by one.
	 */
	protected Vector getLinearHolderList() {
		// Flattens only one level: array items are listed individually, but items that are
		// themselves arrays or aggregates are added as single entries.
		Vector list = new Vector();
		for (Iterator i=members.iterator();i.hasNext();) {
			Member member = (Member)i.next();
			HolderInterface holder = member.holder;
			if (holder instanceof Array) {
				Array arr = (Array)holder;
				for (int h=0;h<arr.getSize();h++) {
					list.add(arr.getItem(h));
				}
			} else {
				list.add(holder);
			}
		}
		return list;
	}
	
	public void setUnionMajor(String pName) {
		unionMajor = pName;
	}
	
	public String getUnionMajor() {
		return unionMajor;
	}
	
	/**
	 * Recurses into nested aggregates and arrays with two more spaces per level, so their closing
	 * braces line up under their own members.
	 */
	public String toString(String indent) {
		StringBuffer buf = new StringBuffer();
		buf.append(cat);
		buf.append(" {\n");
		for (Iterator i=members.iterator();i.hasNext();) {
			Member member = (Member)i.next();
			buf.append(indent + "  ");
			buf.append(member.pName);
			buf.append(": ");
			if (member.holder instanceof Aggregate) {
				buf.append(((Aggregate)member.holder).toString(indent+"  "));
			} else if (member.holder instanceof Array) {
				buf.append(((Array)member.holder).toString(indent+"  "));
			} else {
				buf.append(member.holder);
			}
			buf.append("\n");
		}
		buf.append(indent);
		buf.append("}");
		return buf.toString();
	}
	
	public String toString() {
		return toString("");
	}

	public double doubleValue() {
		// NYI
		return 0;
	}

	public double getMin() {
		// NYI
		return Double.NEGATIVE_INFINITY;
	}

	public double getMax() {
		// NYI
		return Double.POSITIVE_INFINITY;
	}

	public int intValue() {
		// NYI
		return 0;
	}

	public void setValue(double newVal) {
		// NYI

	}

	public void setValue(int newVal) {
		// NYI
	}
	
	/** The data length of the whole aggregate.
	 * 
	 */
	public int sizeof() {
		if (cat.equals("union")) return sizeofUnion();
		return sizeofStruct();
	}
	
	/**
	 * bitfieldCache counts the bits used so far in the current shared byte. For example, a 3-bit
	 * field at offset 0 and a 5-bit field at offset 3 bring the count to 8, add one byte and reset
	 * it. A lone 4-bit field followed by a 2-byte member is flushed as one byte before the member,
	 * giving a total of 3.
	 */
	protected int sizeofStruct() {
		int size = 0;
		int bitfieldCache = 0;
		for (Iterator i=members.iterator();i.hasNext();) {
			Member member = (Member)i.next();
			if (member.holder instanceof Bitfield) {
				Bitfield bf = (Bitfield)member.holder;
				if (bf.offset==bitfieldCache) {
					bitfieldCache += bf.width;
					if (bitfieldCache==8) {
						size++;
						bitfieldCache = 0;
					}
				} else {
					size++;
					bitfieldCache = bf.width;
				}
			} else {
				// A partly filled bitfield byte still takes a whole byte before the next ordinary
				// member.
				if (bitfieldCache>0)  {
					size++;
					bitfieldCache = 0;
				}
				if (member.holder!=null) {
					size += member.holder.sizeof();
				}
			}
		}
		// Counts a trailing partial bitfield byte at the end of the struct.
		if (bitfieldCache>0) size++;
		return size;
	}
	
	/**
	 * The union is as large as its largest member; it is 0 when there are no members or every
	 * holder is null.
	 */
	protected int sizeofUnion() {
		int size = 0;
		for (Iterator i=members.iterator();i.hasNext();) {
			Member member = (Member)i.next();
			if (member.holder!=null) {
				int msize = member.holder.sizeof();
				if (msize>size) {
					size = msize;
				}
			}
		}
		return size;
	}
	
	/**
	 * Picks the first member with the strictly largest size, so ties keep the earlier member.
	 * Returns null if every size is 0 or every holder is null.
	 */
	protected Member guessUnionMajorMember() {
		int size = 0;
		Member result = null;
		for (Iterator i=members.iterator();i.hasNext();) {
			Member member = (Member)i.next();
			if (member.holder!=null) {
				int msize = member.holder.sizeof();
				if (msize>size) {
					size = msize;
					result = member;
				}
			}
		}
		return result;		
	}
	
	public void readFrom(InputStream is) throws IOException {
		readFrom(new NeuronInputStream(is));
	}

	public void writeTo(OutputStream os) throws IOException {
		writeTo(new NeuronOutputStream(os));
	}
	
	public void readFrom(NeuronInputStream nis) throws IOException {
		if (cat.equals("union")) {
			readUnionFrom(nis);
		} else {
			readStructFrom(nis);
		}
	}

	/**
	 * One byte is read per run of bitfields. dataBuf holds -1 while no byte is held, and each
	 * Bitfield decodes its own bits from the shared byte. The held byte is dropped when the run
	 * fills 8 bits or an ordinary member follows, so the next run reads a fresh byte.
	 */
	protected void readStructFrom(NeuronInputStream nis) throws IOException {
		int bitfieldCache = 0;
		int dataBuf = -1;
		for (Iterator i=members.iterator();i.hasNext();) {
			Member member = (Member)i.next();
			if (member.holder instanceof Bitfield) {
				if (dataBuf<0)  {
					dataBuf = nis.read();
				}
				Bitfield bf = (Bitfield)member.holder;
				bf.readFrom(dataBuf);
				if (bf.offset==bitfieldCache) {
					bitfieldCache += bf.width;
					if (bitfieldCache==8) {
						bitfieldCache = 0;
						dataBuf = -1;
					}
				} else {
					bitfieldCache = bf.width;
					dataBuf = nis.read();
					bf.readFrom(dataBuf);
				}
			} else {
				if (bitfieldCache>0)  {
					bitfieldCache = 0;
					dataBuf = -1;
				}
				if (member.holder!=null) {
					member.holder.readFrom(nis);
				}
			}
		}
	}
	
	/**
	 * Reads exactly sizeofUnion bytes from the outer stream, then lets every member decode from
	 * its own copy starting at byte 0. For example, a union of a 4-byte Float and a 1-byte Enum
	 * reads 4 bytes, and the Enum takes the first one.
	 */
	protected void readUnionFrom(NeuronInputStream nis) throws IOException {
		int size = sizeofUnion();
		byte[] template = new byte[size];
		for(int i=0;i<size;i++) {
			template[i] = NumberUtils.intToUnsignedByte(nis.read());
		}
		for (Iterator i=members.iterator();i.hasNext();) {
			// Each member gets a fresh copy and stream, so one member's reads never shift another
			// member's starting point.
			byte[] buf = new byte[size];
			System.arraycopy(template,0,buf,0,size);
			NeuronInputStream bufNis = new NeuronInputStream(buf);
			Member member = (Member)i.next();
			// All members start with first byte: Offset is thus always zero!
			if (member.holder!=null) {
				member.holder.readFrom(bufNis);
			}
		}
	}
	
	public void writeTo(NeuronOutputStream nos) throws IOException {
		if (cat.equals("union")) {
			writeUnionTo(nos);
		} else {
			writeStructTo(nos);
		}
	}
		
	/**
	 * Mirrors readStructFrom: dataBuf collects the bits of the current shared byte. The byte is
	 * written when the run reaches 8 bits, when an ordinary member follows, or at the end of the
	 * struct.
	 */
	protected void writeStructTo(NeuronOutputStream nos) throws IOException {
		int bitfieldCache = 0;
		int dataBuf = 0;
		for (Iterator i=members.iterator();i.hasNext();) {
			Member member = (Member)i.next();
			if (member.holder instanceof Bitfield) {
				Bitfield bf = (Bitfield)member.holder;
				if (bf.offset==bitfieldCache) {
					bitfieldCache += bf.width;
					if (bitfieldCache<8) {
						dataBuf = bf.writeTo(dataBuf);
					} else if (bitfieldCache==8) {
						dataBuf = bf.writeTo(dataBuf);
						nos.write(dataBuf);
						bitfieldCache = 0;
						dataBuf = 0;
					}
				} else {
					nos.write(dataBuf);
					bitfieldCache = bf.width;
					dataBuf = 0;
					dataBuf = bf.writeTo(dataBuf);
				}
			} else {
				if (bitfieldCache>0)  {
					nos.write(dataBuf);
					bitfieldCache = 0;
					dataBuf = 0;
				}
				if (member.holder!=null) {
					member.holder.writeTo(nos);
				}
			}
		}
		if (bitfieldCache>0) {
			nos.write(dataBuf);
		}
	}
	
	/**
	 * The output is always exactly sizeofUnion bytes. The major member's encoding fills the front
	 * of a zeroed buffer, and any remaining bytes stay zero. The major member is taken from
	 * unionMajor when it resolves through getChild; otherwise the largest member is used.
	 */
	protected void writeUnionTo(NeuronOutputStream nos) throws IOException {
		int size = sizeofUnion();
		byte[] buf = new byte[size];
		HolderInterface major = null;
		if (unionMajor != null) {
			major = getChild(unionMajor);
		}
		if (major == null) {
			Member m = guessUnionMajorMember();
			if (m != null) {
				major = m.holder;
			}
		}
		if (major!=null) {
			NeuronOutputStream out = new NeuronOutputStream();
			major.writeTo(out);
			byte[] data = out.toByteArray();
			System.arraycopy(data,0,buf,0,data.length);
		}
		for (int i=0;i<buf.length;i++) {
			nos.write(NumberUtils.unsignedByteToInt(buf[i]));
		}
	}
	
	/**
	 * Inner class pairing a holder with its display name, unit, comment and program name. The
	 * program name is the key used by getChild and the label printed by toString.
	 */
	public class Member {
		HolderInterface holder;
		String name;
		String comment;
		String unit;
		String pName;
		
		public Member(HolderInterface holder,String name,String unit,String pName,String comment) {
			this.holder = holder;
			this.name = name;
			this.comment = comment;
			this.unit = unit;
			this.pName = pName;
			// Replacing a null program name keeps the equals calls in getChild from failing.
			if (this.pName == null) {
				this.pName = "<null>";
			}
		}
		
		public HolderInterface getHolder() {
			return holder;
		}
		
		public String getName() {
			return name;
		}
		
		public String getComment() {
			return comment;
		}

		public String getUnit() {
			return unit;
		}
		
		public String getProgramName() {
			return pName;
		}
		
	}
}
