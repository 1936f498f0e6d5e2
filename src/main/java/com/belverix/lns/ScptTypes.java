/*
 * Offers static lookups between indices and ids in the Cps directory that TypeCatalog supplies
 * when the class is initialized; main prints the whole index table.
 */
package com.belverix.lns;

public class ScptTypes
{
	public static String reservedName = "reserved";
	public static Cps scpts = TypeCatalog.getScpt ();

	public static Cps.Type getType (int index)
	{
		if (scpts != null)
			return scpts.getType (index);

		return null;
	}

	public static Cps.Type getType (String name)
	{
		if (scpts != null)
			return scpts.getType (name);

		return null;
	}

	public static String idToString (int i)
	{
		Cps.Type	type;

		type = getType (i);
		if (type != null)
			return type.getId ();

		// Empty or unknown indices, and a missing directory, read as "reserved".
		return reservedName;
	}

	public static int stringToId (String name)
	{
		Cps.Type	type;

		// "reserved" in any letter case maps to 0 before any lookup, and an unknown name gives -1.
		// name must not be null.
		if (name.equalsIgnoreCase (reservedName))
			return 0;

		type = getType (name);
		if (type != null)
			return type.getIndex ();

		return -1;
	}

	public String toString ()
	{
		StringBuffer	buf = new StringBuffer ();
		int				i;
		int				count;

		if (scpts != null)
		{
			count = scpts.getItemRange () + 1;
			for (i = 0; i < count; i++)
			{
				// Pads each index to three columns: 5 prints as "  5" and 42 as " 42".
				if (i < 10)
					buf.append (' ');
				if (i < 100)
					buf.append (' ');
				buf.append (i);
				buf.append (": ");
				buf.append (idToString (i));
				buf.append ('\n');
			}
		}

		return buf.toString ();
	}

	public static void main (String [] args)
	{
		ScptTypes	types;

		types = new ScptTypes ();
		System.out.println (types);
	}
}
