/*
 * Parses an XML file into a DOM once, at construction, and indexes it. The control element backs
 * the metadata getters; each child of items becomes an Item stored by its id attribute and by its
 * idx attribute; each child of strings fills a string table. Subclasses override loadItems to
 * build their own Item types. String-valued fields are resolved lazily through getStringRef, so
 * strings loaded after the items are still found.
 */
package com.belverix.lns;

import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Ldrf
{
	File							path;
	Document						document;
	ElementAdapter					control;
	Hashtable						idTable     = new Hashtable ();
	Vector							indexTable  = new Vector ();
	Properties						stringTable = new Properties ();

	public Ldrf (File path)
		throws IOException
	{
		super ();

		Loader		loader;
		Element		root;

		this.path = path;
		loader = new Loader ();
		try
		{
			document = loader.load (path);
		}
		catch (SAXException ex)
		{
			// Only the parser's message is kept; the SAXException is not chained as a cause.
			throw new IOException (ex.getMessage ());
		}
		root = document.getDocumentElement ();
		control = new ElementAdapter (Walker.getSubElement (root, "control"));
		// loadItems runs inside this constructor, so a subclass override executes before the
		// subclass constructor body and cannot rely on fields set there.
		loadItems (Walker.getSubElement (root, "items"));
		loadStrings (Walker.getSubElement (root, "strings"));
	}

	protected void loadItems (Element items)
	{
		Element	elem;

		if (items == null)
			return;

		for (elem = Walker.getSubElement (items, null)
		;	elem != null
		;	elem = Walker.getNextNamesake (elem)
		)
		{
			putToTables (new Item (elem));
		}
	}

	protected void putToTables (Item item)
	{
		int		index;

		// A repeated id replaces the earlier item, so getItemCount counts distinct ids.
		idTable.put (item.getId (), item);
		index = item.getIndex ();

		// Grows the vector with null slots so the item can sit at its own index: a size of 3 and
		// an idx of 7 give a size of 8, with slots 3 to 6 null. An idx of -1, the default when idx
		// is missing, is left out of this table, but the item stays reachable by id.
		if (index >= indexTable.size ())
			indexTable.setSize (index + 1);

		if (index >= 0)
			indexTable.set (index, item);
	}

	public Item getItem (String id)
	{
		return (Item) idTable.get (id);
	}

	public Item getItem (int index)
	{
		if ((index >= 0) && (index < indexTable.size ()))
			return (Item) indexTable.get (index);

		return null;
	}

	protected void loadStrings (Element strings)
	{
		Element	elem;

		if (strings == null)
			return;

		for (elem = Walker.getSubElement (strings, null)
		;	elem != null
		;	elem = Walker.getNextNamesake (elem)
		)
		{
			putToStringTable (elem);
		}
	}

	protected void putToStringTable (Element elem)
	{
		String		id;
		String		text;

		id = elem.getAttribute ("id");
		text = Walker.getText (elem);
		stringTable.setProperty (id, text);
	}

	public String getString (String id)
	{
		return stringTable.getProperty (id);
	}

	public String getStringRef (ElementAdapter adapter, String tag)
	{
		String		text;

		text = adapter.getText (tag);
		// Inline text wins. An empty tag falls back to the string table entry named by the tag's
		// id attribute, and the result is null when that id is not in the table.
		if (text.length() == 0)
			text = getString (adapter.getAttribute (tag, "id"));

		return text;
	}

	public String getSelf ()
	{
		return control.getText ("self");
	}

	public String getFolder ()
	{
		return control.getText ("folder");
	}

	public String getSet ()
	{
		return control.getText ("set");
	}

	public String getGenerator ()
	{
		return control.getText ("generator");
	}

	public String getGroup ()
	{
		return control.getText ("group");
	}

	public String getSelector ()
	{
		return control.getText ("selector");
	}

	public String getDataVersion ()
	{
		return control.getText ("data-version");
	}

	public String getFormatVersion ()
	{
		return control.getText ("format-version");
	}

	public String getTimestamp ()
	{
		return control.getText ("timestamp");
	}

	public String getDescription ()
	{
		return getStringRef (control, "description");
	}

	public String getCreator ()
	{
		return getStringRef (control, "creator");
	}

	public int getItemRange ()
	{
		// The highest index slot, or -1 when no item had an idx.
		return indexTable.size () - 1;
	}

	public int getItemCount ()
	{
		return idTable.size ();
	}

	public String toString ()
	{
		return new StringBuffer ()
			.append (getGroup ())
			.append (" [").append (getFolder ()).append ("]").append ("\n")
			.append (safeTrim (getDescription ())).append ("\n")
			.append (safeTrim (getCreator ())).append ("\n")
			.append ("ID count: ").append (getItemCount ())
			.append (" Max ID: ").append (getItemRange ())
			.toString ();
	}

	protected static String safeTrim (String str)
	{
		if (str == null)
			return null;

		return str.trim ();
	}

	public class Item extends ElementAdapter
	{
		public Item (Element element)
		{
			super (element);
		}

		public String getId ()
		{
			return getAttribute ("id");
		}

		public int getIndex ()
		{
			return NumberUtils.parseInt (getAttribute ("idx"), -1);
		}

		public String toString ()
		{
			return new StringBuffer ()
				.append ("[").append (getIndex ()).append ("] ")
				.append (getId ())
				.toString ();
		}
	}
}
