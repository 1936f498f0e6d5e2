/*
 * Loads enumeration types from an XML directory. While each Type is constructed, it builds two
 * lookup tables between member ids and integer values and records the declaration order; it then
 * answers conversions in both directions.
 */
package com.belverix.lns;

import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

public class Enums extends Ldrf
{
	public Enums (File path)
		throws IOException
	{
		super (path);
	}

	protected void loadItems (Element items)
	{
		Element	elem;

		for (elem = Walker.getSubElement (items, null)
		;	elem != null
		;	elem = Walker.getNextNamesake (elem)
		)
		{
			super.putToTables (new Type (elem));
		}
	}

	public Type getType (String id)
	{
		return (Type) super.getItem (id);
	}

	public Type getType (int index)
	{
		return (Type) super.getItem (index);
	}

	public class Type extends Item
	{
		/**
		 * Filled once in the constructor. A repeated id or value replaces the earlier entry in
		 * these tables, while order keeps both occurrences.
		 */
		Hashtable	idToValue = new Hashtable ();
		Hashtable	valueToId = new Hashtable ();
		Vector		order     = new Vector ();

		public Type (Element element)
		{
			super (element);

			Element			members;
			Element			mel;
			ElementAdapter	mad;
			String			id;
			Integer			value;

			members = Walker.getSubElement (element, "members");
			if (members != null)
			{
				mel = Walker.getSubElement (members, "e-member");
				while (mel != null)
				{
					mad = new ElementAdapter (mel);
					id = mad.getAttribute ("id");
					// A missing or unreadable value falls back to 0, the default passed to
					// parseInt.
					value = new Integer (NumberUtils.parseInt (mad.getText ("value"), 0));
					idToValue.put (id, value);
					valueToId.put (value, id);
					order.add (id);
					mel = Walker.getNextNamesake (mel);
				}
			}
		}

		public boolean hasId (String id)
		{
			return (idToValue.get (id) != null);
		}

		public boolean hasValue (int value)
		{
			return (valueToId.get (new Integer (value)) != null);
		}

		public int idToValue (String id)
		{
			Object	obj;

			obj = idToValue.get (id);
			if (obj instanceof Number)
				return ((Number) obj).intValue ();

			// An id that is not a member is read as a number, so "7" gives 7, and a non-numeric id
			// such as "off" with no such member gives 0.
			return NumberUtils.parseInt (id, 0);
		}

		public String valueToId (int value)
		{
			Object	obj;

			obj = valueToId.get (new Integer (value));
			if (obj instanceof String)
				return (String) obj;

			return "<not defined>";
		}

		/**
		 * Returns the internal vector itself, so changes made by a caller alter the stored order.
		 */
		public List getOrderedIds ()
		{
			return order;
		}
	}
}
