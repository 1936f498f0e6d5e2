/*
 * Loads an XML type directory through Ldrf and wraps each item element as a Cps.Type, whose
 * getters read the size, name, comment, unit and a reference text from that element.
 */
package com.belverix.lns;

import com.belverix.util.NumberUtils;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

public class Cps extends Ldrf
{
	public Cps (File path)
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
		public Type (Element element)
		{
			super (element);
		}

		public int getSize ()
		{
			return NumberUtils.parseInt (getText ("size"), 0);
		}

		public String getName ()
		{
			return getStringRef (this, "name");
		}

		public String getComment ()
		{
			return getStringRef (this, "comment");
		}

		public String getUnit ()
		{
			return getStringRef (this, "unit");
		}

		/**
		 * Returns the explicit ref text when it is present; otherwise falls back to
		 * Nvs.extractBasicType on the same element, which gives "enum", for example, when the
		 * element has an enum child.
		 */
		public String getRef ()
		{
			String	ref;

			ref = getText ("ref");
			if (ref.length() > 0)
				return ref;

			return Nvs.extractBasicType (element);
		}

		public boolean isInheriting ()
		{
			return "yes".equals (getText ("inheriting"));
		}
	}
}
