/*
 * Loads a type directory through Ldrf and wraps each item element as an Nvs.Type. It also provides
 * the static extractBasicType, which Cps uses too, to classify an element by its child elements.
 */
package com.belverix.lns;

import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

public class Nvs extends Ldrf
{
	public Nvs (File path)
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
			Type		type;

			type = new Type (elem);
			super.putToTables (type);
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

	/**
	 * Children are tested in a fixed order (scalar, enum, float, aggregate), and the first one
	 * present decides. A scalar yields its nc-type text, an aggregate yields its cat attribute,
	 * and an element with none of these yields "unknown".
	 */
	public static String extractBasicType (Element element)
	{
		Element	spec;

		spec = Walker.getSubElement (element, "scalar");
		if (spec != null)
		{
			return new ElementAdapter (spec).getText ("nc-type");
		}

		spec = Walker.getSubElement (element, "enum");
		if (spec != null)
			return "enum";

		spec = Walker.getSubElement (element, "float");
		if (spec != null)
			return "float";

		spec = Walker.getSubElement (element, "aggregate");
		if (spec != null)
			return spec.getAttribute ("cat");

		return "unknown";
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

		public String getBasicType ()
		{
			return extractBasicType (element);
		}
	}
}
