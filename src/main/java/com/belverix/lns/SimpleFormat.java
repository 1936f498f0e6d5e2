/*
 * Converts data holders to and from one-line text. format flattens an aggregate depth-first into
 * tokens joined by the separator, and parse tokenizes the text and feeds the tokens back in the
 * same order, so both walks must visit members alike. Numbers print as integers when their scaling
 * is the identity and as doubles otherwise. Enums print their symbolic id when the enum directory
 * defines the value, and char arrays become strings. Enum directories are looked up by program id
 * and selector, with a fallback to the standard ones from TypeCatalog.
 */
package com.belverix.lns;

import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Array;
import com.belverix.lns.data.Bitfield;
import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.Scalar;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;

public class SimpleFormat
{
	/**
	 * The separator both joins output tokens and counts as whitespace when tokenizing, and quote
	 * both wraps nested strings and acts as the tokenizer's quote character.
	 */
	protected char		separator  = ' ';
	protected char		quote      = '"';
	protected char		escape     = '\\';
	protected ProgramID	programId  = TypeCatalog.standardProgramID;
	protected int		scope      = TypeCatalog.standardScope;

	public SimpleFormat ()
	{
	}

	/**
	 * pid is the first program id that findEnumType consults; the default constructor uses the
	 * standard one from TypeCatalog.
	 */
	public SimpleFormat (ProgramID pid, int scope)
	{
		programId = pid;
		this.scope = scope;
	}

	public String format (HolderInterface holder)
	{
		// "?" is returned for a holder of none of the handled kinds.
		String			result = "?";

		// Branches are tested in order, with Bitfield, Enum and Float before Scalar, so a holder
		// matching several kinds takes the earliest branch.
		if (holder instanceof Aggregate)
		{
			// A top-level single char array prints unquoted, while char arrays nested deeper are
			// quoted by formatAggregate; for example, a struct holding 3 and "ab" prints as 3
			// "ab".
			if (isAsciiString ((Aggregate) holder))
			{
				Array	string;

				string = (Array) ((Aggregate) holder).getChild (0);
				result = formatAsciiString (string);
			}
			else
			{
				Vector		buffer = new Vector ();
				StringBuffer	str;
				Iterator		i;

				formatAggregate (buffer, (Aggregate) holder);
				str = new StringBuffer ();
				i = buffer.iterator ();
				while (i.hasNext ())
				{
					str.append (i.next ());
					if (i.hasNext ())
						str.append (separator);
				}
				result = str.toString ();
			}
		}
		else if (holder instanceof Bitfield)
		{
			result = formatBitfield ((Bitfield) holder);
		}
		else if (holder instanceof com.belverix.lns.data.Enum)
		{
			result = formatEnum ((com.belverix.lns.data.Enum) holder);
		}
		else if (holder instanceof com.belverix.lns.data.Float)
		{
			result = formatDouble (holder);
		}
		else if (holder instanceof Scalar)
		{
			result = formatScalar ((Scalar) holder);
		}
		else
		{
			Debug.message (this, "Format: Unexpected data holder: " + holder);
		}

		return result;
	}

	public void parse (String text, HolderInterface holder)
	{
		if (holder instanceof Aggregate)
		{
			if (isAsciiString ((Aggregate) holder))
			{
				Array	string;

				string = (Array) ((Aggregate) holder).getChild (0);
				parseAsciiString (text, string);
			}
			else
			{
				Vector	buffer = tokenizeString (text);

				// Tokens are consumed in the order formatAggregate emits them; if they run out,
				// the remaining members keep their old values.
				parseAggregate (buffer.iterator (), (Aggregate) holder);
			}
		}
		else if (holder instanceof Bitfield)
		{
			parseBitfield (text, (Bitfield) holder);
		}
		else if (holder instanceof com.belverix.lns.data.Enum)
		{
			parseEnum (text, (com.belverix.lns.data.Enum) holder);
		}
		else if (holder instanceof com.belverix.lns.data.Float)
		{
			parseDouble (text, holder);
		}
		else if (holder instanceof Scalar)
		{
			parseScalar (text, (Scalar) holder);
		}
		else
		{
			Debug.message (this, "Unexpected data holder: " + holder);
		}
	}

	public Enums.Type findEnumType (int selector, String ref)
	{
		Enums.Type		type = null;
		Enums			edir;

		edir = TypeCatalog.getEnums (programId, selector);
		if (edir != null)
			type = edir.getType (ref);

		// Falls back to the standard program id and scope when the directory is missing or lacks
		// ref, and returns null if neither directory has it.
		if ((edir == null) || (type == null))
		{
			edir = TypeCatalog.getEnums
				(TypeCatalog.standardProgramID, TypeCatalog.standardScope);
			if (edir != null)
				type = edir.getType (ref);
		}

		return type;
	}

	public boolean isAsciiString (HolderInterface holder)
	{
		return
			(holder instanceof Aggregate) && isAsciiString ((Aggregate) holder)
			||
			(holder instanceof Array) && isAsciiString ((Array) holder);
	}

	public boolean isPrimitiveNumber (HolderInterface holder)
	{
		return
			(holder instanceof Bitfield) ||
			(holder instanceof com.belverix.lns.data.Float) ||
			(holder instanceof Scalar);
	}

	protected void formatAggregate (Vector buffer, Aggregate aggregate)
	{
		HolderInterface	holder;
		int				i;

		for (i = 0; i < aggregate.getChildCount (); i++)
		{
			holder = aggregate.getChild (i);
			if (holder instanceof Aggregate)
			{
				formatAggregate (buffer, (Aggregate) holder);
			}
			else if (holder instanceof Bitfield)
			{
				buffer.add (formatBitfield ((Bitfield) holder));
			}
			else if (holder instanceof com.belverix.lns.data.Enum)
			{
				buffer.add (formatEnum ((com.belverix.lns.data.Enum) holder));
			}
			else if (holder instanceof com.belverix.lns.data.Float)
			{
				buffer.add (formatDouble (holder));
			}
			else if (holder instanceof Scalar)
			{
				buffer.add (formatScalar ((Scalar) holder));
			}
			else if (holder instanceof Array)
			{
				if (isAsciiString ((Array) holder))
					buffer.add (quoteString (formatAsciiString ((Array) holder)));
				else
					formatArray (buffer, (Array) holder);
			}
			else
			{
				Debug.message (this, "Unexpected data holder: " + holder);
			}
		}
	}

	protected void parseAggregate (Iterator buffer, Aggregate aggregate)
	{
		HolderInterface	holder;
		int				i;
		String			text;

		// Nested aggregates and arrays draw from the same iterator, taking one token per leaf
		// member, while a char array takes a single token.
		for (i = 0; (i < aggregate.getChildCount ()) && buffer.hasNext (); i++)
		{
			holder = aggregate.getChild (i);
			if (holder instanceof Aggregate)
			{
				parseAggregate (buffer, (Aggregate) holder);
			}
			else if (holder instanceof Bitfield)
			{
				parseBitfield (buffer.next ().toString (), (Bitfield) holder);
			}
			else if (holder instanceof com.belverix.lns.data.Enum)
			{
				parseEnum (buffer.next ().toString (), (com.belverix.lns.data.Enum) holder);
			}
			else if (holder instanceof com.belverix.lns.data.Float)
			{
				parseDouble (buffer.next ().toString (), holder);
			}
			else if (holder instanceof Scalar)
			{
				parseScalar (buffer.next ().toString (), (Scalar) holder);
			}
			else if (holder instanceof Array)
			{
				if (isAsciiString ((Array) holder))
				{
					text = buffer.next ().toString ();
					parseAsciiString (text, (Array) holder);
				}
				else
					parseArray (buffer, (Array) holder);
			}
			else
			{
				Debug.message (this, "Unexpected data holder: " + holder);
			}
		}
	}

	protected void formatArray (Vector buffer, Array array)
	{
		// Wraps the items as members named "0", "1" and so on of a temporary struct, so the
		// aggregate walk handles element types, nested arrays and char strings alike.
		Aggregate	temp = new Aggregate ("struct");
		int			i;

		for (i = 0; i < array.getSize (); i++)
		{
			temp.addMember (array.getItem (i), "" + i);
		}
		formatAggregate (buffer, temp);
	}

	protected void parseArray (Iterator buffer, Array array)
	{
		Aggregate	temp = new Aggregate ("struct");
		int			i;

		for (i = 0; i < array.getSize (); i++)
		{
			temp.addMember (array.getItem (i), "" + i);
		}
		parseAggregate (buffer, temp);
	}

	protected String formatBitfield (Bitfield bitfield)
	{
		// With identity scaling the raw integer is printed; any other scaling prints the double
		// value instead.
		if (bitfield.getScaling ().isIdentity ())
			return formatInt (bitfield);

		return formatDouble (bitfield);
	}

	protected void parseBitfield (String text, Bitfield bitfield)
	{
		if (bitfield.getScaling ().isIdentity ())
			parseInt (text, bitfield);
		else
			parseDouble (text, bitfield);
	}

	protected String formatEnum (com.belverix.lns.data.Enum en)
	{
		String		result;
		Enums.Type	type;

		// Starts with the numeric text, such as "2", and replaces it with the member id only when
		// the found type defines that value, so unknown values still print.
		result = formatInt (en);
		type = findEnumType (en.getSelector (), en.getRef ());
		if ((type != null) && type.hasValue (en.intValue ()))
		{
			result = type.valueToId (en.intValue ());
		}

		return result;
	}

	protected void parseEnum (String text, com.belverix.lns.data.Enum en)
	{
		Enums.Type	type;

		type = findEnumType (en.getSelector (), en.getRef ());
		if (type != null)
		{
			// idToValue accepts either a member id or a number, and text that is neither ends up
			// as 0. If no type is found, the holder is left unchanged.
			en.setValue (type.idToValue (text));
		}
		else
		{
			Debug.message (this, "Enum ID not found: " + text + " for " + en.getRef ());
		}
	}

	protected String formatScalar (Scalar scalar)
	{
		if (scalar.getScaling ().isIdentity ())
			return formatInt (scalar);

		return formatDouble (scalar);
	}

	protected void parseScalar (String text, Scalar scalar)
	{
		if (scalar.getScaling ().isIdentity ())
			parseInt (text, scalar);
		else
			parseDouble (text, scalar);
	}

	protected String formatInt (HolderInterface holder)
	{
		return "" + holder.intValue ();
	}

	protected void parseInt (String text, HolderInterface holder)
	{
		holder.setValue (NumberUtils.parseInt (text, 0));
	}

	protected String formatDouble (HolderInterface holder)
	{
		return "" + holder.doubleValue ();
	}

	protected void parseDouble (String text, HolderInterface holder)
	{
		holder.setValue (NumberUtils.parseDouble (text, 0.0));
	}

	protected String formatAsciiString (Array string)
	{
		StringBuffer			buf = new StringBuffer ();
		HolderInterface			holder;
		char					c;
		int						i;

		for (i = 0; i < string.getSize (); i++)
		{
			holder = string.getItem (i);
			c = (char) holder.intValue ();
			// char is unsigned, so this stops at the first zero item: the items h, i, 0, x give
			// "hi".
			if (c > 0)
				buf.append (c);
			else
				break;
		}

		return buf.toString ();
	}

	protected void parseAsciiString (String text, Array string)
	{
		char		data[];
		char		buf[];
		HolderInterface	holder;
		int			i;

		data = text.toCharArray ();
		// The holder array's size fixes the length: for a size of 4, "hi" stores h, i, 0, 0, and
		// "hello" stores h, e, l, l with no terminating zero.
		buf = new char [string.getSize ()];

		for (i = 0; (i < data.length) && (i < buf.length); i++)
			buf [i] = data [i];

		for (i = 0; i < buf.length; i++)
		{
			holder = string.getItem (i);
			holder.setValue (buf [i]);
		}
	}

	protected String quoteString (String src)
	{
		StringBuffer		buf = new StringBuffer ();
		char				asrc[] = src.toCharArray ();
		int					i;

		buf.append (quote);
		for (i = 0; i < asrc.length; i++)
		{
			// A quote or escape character gets an escape placed before it, so a"b becomes "a\"b"
			// including the outer quotes.
			if ((asrc [i] == quote) || (asrc [i] == escape))
				buf.append (escape);
			buf.append (asrc [i]);
		}
		buf.append (quote);

		return buf.toString ();
	}

	protected String unquoteString (String src)
	{
		StringBuffer		buf = new StringBuffer ();
		char				asrc[] = src.toCharArray ();
		int					i;

		for (i = 0; i < asrc.length; i++)
		{
			// An escape before a quote or escape yields that character, an escape before any other
			// character is dropped, and a trailing escape is kept. Unescaped quotes are removed,
			// so "a\"b" gives a"b.
			if (asrc [i] == escape)
			{
				if (i + 1 < asrc.length)
				{
					if ((asrc [i + 1] == quote) || (asrc [i + 1] == escape))
					{
						buf.append (asrc [i + 1]);
						i++;
					}
				}
				else
					buf.append (escape);
			}
			else if (asrc [i] != quote)
				buf.append (asrc [i]);
		}

		return buf.toString ();
	}

	protected static boolean isAsciiString (Aggregate ag)
	{
		HolderInterface child;

		// An aggregate counts as text only when it has exactly one child and that child is such a
		// char array.
		if (ag.getChildCount () == 1)
		{
			child = ag.getChild (0);
			return ((child instanceof Array) && isAsciiString ((Array) child));
		}

		return false;
	}

	protected static boolean isAsciiString (Array arr)
	{
		HolderInterface representative;

		// Only the first item is checked: the array counts as text when that item is a Scalar
		// whose NC type name contains "char". An empty array never counts as text.
		if (arr.getSize () > 0)
		{
			representative = arr.getItem (0);
			return
				(representative instanceof Scalar) &&
				(((Scalar) representative).getNcType ().indexOf ("char") >= 0);
		}

		return false;
	}

	protected Vector tokenizeString (String text)
	{
		StreamTokenizer		lex;
		Vector				tokens;

		lex = new StreamTokenizer (new StringReader (text));
		// resetSyntax leaves every character ordinary and turns off number parsing, so digits,
		// signs and dots are made word characters and numbers arrive as words. Ordinary characters
		// such as a comma are skipped by the loop below.
		lex.resetSyntax ();
		lex.wordChars ('0', '9');
		lex.wordChars ('-', '-');
		lex.wordChars ('.', '.');
		lex.wordChars ('a', 'z');
		lex.wordChars ('A', 'Z');
		lex.wordChars ('_', '_');
		lex.wordChars (0xA0, 0xFF);
		lex.whitespaceChars (0x00, 0x1F);
		lex.whitespaceChars (separator, separator);
        lex.quoteChar (quote);
        
        tokens = new Vector ();
        try
        {
        	// For example, the text 12 -3.5 "a b" yields the tokens 12, -3.5 and a b, with the
        	// quotes removed.
        	while (lex.nextToken () != StreamTokenizer.TT_EOF)
        	{
        		if (lex.ttype == StreamTokenizer.TT_WORD)
        		{
        			tokens.add (lex.sval);
        		}
        		if (lex.ttype == StreamTokenizer.TT_NUMBER)
        		{
        			tokens.add ("" + lex.nval);
        		}
        		else if (lex.ttype == quote)
        		{
        			tokens.add (lex.sval);
        		}
        	}
        }
        catch (IOException ioe)
        {
        	// A read error is only logged, and the tokens read before it are still returned.
        	Debug.message (this, "tokenize IOE: " + ioe.getMessage ());
        }

        return tokens;
	}
}
