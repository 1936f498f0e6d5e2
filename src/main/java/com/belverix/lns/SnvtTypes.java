/*
 * Static lookups over the standard variable type catalog, which is loaded once when the class
 * initializes, so the catalog path must be set before first use. Indices map to names and names
 * back to indices, and directions 0 and 1 map to "input" and "output".
 */
package com.belverix.lns;

/**
 * LON standard network variable types.
 */
public class SnvtTypes
{
	public static String reservedName = "reserved";
	
	public static Nvs snvts = TypeCatalog.getSnvt();

	public static final String[] directions = { "input", "output" };
	public static final short DIR_INPUT = 0;
	public static final short DIR_OUTPUT = 1;
	
	
	public static Nvs.Type getType(int index)
	{
		if (snvts != null) return snvts.getType(index);
		return null;
	}

	public static Nvs.Type getType(String name)
	{
		if (snvts != null) return snvts.getType(name);
		return null;
	}
	
	public static String idToString(int i)
	{
		Nvs.Type type = getType(i);
		if (type != null)
			return type.getId();
		return reservedName;
	}
	/**
	 * Matches "reserved" in any case as 0; unknown names give -1, and a null name throws.
	 */
	public static int stringToId(String name)
	{
		if (name.equalsIgnoreCase(reservedName)) return 0;
		Nvs.Type type = getType(name);
		if (type != null)
			return type.getIndex();
		return -1;
	}
	public static String dirToString(int dir)
	{
		String str = null;
		if ((0 <= dir) && (dir < directions.length))
			str = directions[dir];
		return str;
	}
	
	public SnvtTypes()
	{

	}

	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		if (snvts != null)
		{
			int count = snvts.getItemRange() + 1;
			
			for (int i = 0; i < count; i++)
			{
				// Pads the index to three columns, so 7 becomes "  7: " and 42 becomes " 42: ";
				// the loop runs up to getItemRange() inclusive.
				if (i<10) buf.append(' ');
				if (i<100) buf.append(' ');						
				buf.append(i); buf.append(": "); buf.append(idToString(i));
				buf.append('\n');
			}
		}
		
		return buf.toString();
	}		
	
	
	public static void main(String[] args)
	{
		System.out.println(new SnvtTypes());
	}
}
