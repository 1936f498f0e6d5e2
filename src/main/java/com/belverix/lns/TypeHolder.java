/*
 * Builds value holder trees from catalog type descriptions. A type name's prefix selects either
 * the standard catalogs or the program-specific ones for a program id and scope. The named item's
 * element is then checked for one kind of spec and turned into an aggregate, bitfield, enum, float
 * or scalar holder. Aggregate members and ref elements recurse through the same methods, so a
 * nested type can come from another catalog. References inside standard types resolve with the
 * standard program id and scope.
 */
package com.belverix.lns;

import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Array;
import com.belverix.lns.data.Bitfield;
import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.Scalar;
import com.belverix.lns.data.Scaling;
import com.belverix.lon.ProgramID;
import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Factory for value holders of neuron data types
 * described in the type catalog.
 */
public class TypeHolder
{

	public static final String SNVT = "SNVT";
	public static final String SCPT = "SCPT";
	public static final String UNVT = "UNVT";
	public static final String UCPT = "UCPT";

	/**
	 * Return true for type names of standard type formats
	 * like starting with eg. "SNVT" or "SCPT" (+"_" or whatever).
	 */
	public static boolean isStandard(String typeName)
	{
		// Accepts null and returns false, unlike createValueHolder, which throws on a null name.
		return typeName != null && ( typeName.startsWith(SNVT) || typeName.startsWith(SCPT) );
	}
	
	
	public static HolderInterface createSnvtHolder(String stdTypeName)
	{
		// getItem may give null for an unknown name, which the element-based factory turns into a
		// null holder.
		Ldrf cat = TypeCatalog.getSnvt();
		if (cat == null) return null;
		return createValueHolder(cat, cat.getItem(stdTypeName));
	}
	
	public static HolderInterface createScptHolder(String stdTypeName)
	{
		Ldrf cat = TypeCatalog.getScpt();
		if (cat == null) return null;
		return createValueHolder(cat, cat.getItem(stdTypeName));
	}

	public static HolderInterface createUnvtHolder(String usrTypeName, ProgramID pid, int scope)
	{
		// The program id selects the catalog folder with the closest matching id; pid and scope
		// are also passed on, so refs inside user types resolve against the same device.
		Ldrf cat = TypeCatalog.getUnvt(pid, scope);
		if (cat == null) return null;
		return createValueHolder(cat, cat.getItem(usrTypeName), pid, scope);
	}
	public static HolderInterface createUcptHolder(String usrTypeName, ProgramID pid, int scope)
	{
		Ldrf cat = TypeCatalog.getUcpt(pid, scope);
		if (cat == null) return null;
		return createValueHolder(cat, cat.getItem(usrTypeName), pid, scope);
	}
	
	
	/**
	 * Return a value holder instance for a type name
	 * starting with SNVT, SCPT, UCPT or UNVT,
	 * or null for any other type name.
	 */
	public static HolderInterface createValueHolder(String typeName, ProgramID pid, int scope)
	{
		// Prefixes are checked in the order SNVT, SCPT, UCPT, UNVT and compared case-sensitively,
		// so "snvt_temp" returns null.
		if (typeName.startsWith(SNVT))
			return createSnvtHolder(typeName);
		else if (typeName.startsWith(SCPT))
			return createScptHolder(typeName);
		else if (typeName.startsWith(UCPT))
			return createUcptHolder(typeName, pid, scope);
		else if (typeName.startsWith(UNVT))
			return createUnvtHolder(typeName, pid, scope);
		else
			return null;
	}


	/**
	 * Return a corresponding value holder element
	 * for an ldrf element, which may be nested
	 * in corresponding parent catalogs,
	 * fitting according to the holder structure
	 * in a hierarchy.
	 */
	protected static HolderInterface createValueHolder(Ldrf parentCat, ElementAdapter item)
	{
		return createValueHolder(parentCat, item, TypeCatalog.standardProgramID, TypeCatalog.standardScope);
	}
	/**
	 * Variant resolving type references with the given program id and scope.
	 */
	protected static HolderInterface createValueHolder(Ldrf parentCat, ElementAdapter item, ProgramID pid, int scope)
	{
		// The first matching sub-element wins, in the order aggregate, bitfield, enum, float,
		// scalar, then ref. An item with none of them, or a ref without text, gives null.
		if (item == null) return null;
		
		Element spec = Walker.getSubElement(item.element, "aggregate");
		if (spec != null)
			return createAggregate(parentCat, spec, pid, scope);

		spec = Walker.getSubElement(item.element, "bitfield");
		if (spec != null)
			return createBitfield(spec);
		
		spec = Walker.getSubElement(item.element, "enum");
		if (spec != null)
			return createEnum(spec);

		spec = Walker.getSubElement(item.element, "float");
		if (spec != null)
			return createFloat(spec);

		spec = Walker.getSubElement(item.element, "scalar");
		if (spec != null)
			return createScalar(spec);

		spec = Walker.getSubElement(item.element, "ref");
		if (spec != null)
		{
			String typeName = Walker.getText(spec);
			// Resolves the referenced name from scratch, so a ref to a user type is looked up in
			// the catalog of the current program id.
			if (typeName != null)
				return createValueHolder(typeName, pid, scope);
		}
		
		return null;
	}
	
	/**
	 * Return an aggregate which may contain further aggregate members,
	 * referring to createValueHolder methods for creation
	 * with the given program id and scope.
	 */
	protected static HolderInterface createAggregate(Ldrf parentCat, Element spec, ProgramID pid, int scope)
	{
		Aggregate aggregate = new Aggregate(spec.getAttribute("cat"));
		Element members = Walker.getSubElement(spec, "members");
		if (members != null)
		{
			Element member = Walker.getSubElement(members, "member");
			while (member != null)
			{
				// The size comes from the member's child elements, not the member itself; 1 means
				// a plain member.
				int arraySize = extractArraySize(member);
				ElementAdapter mad = new ElementAdapter(member);
				String pName = mad.getText( "p-name" );
				// Name, comment and unit go through the parent catalog's string reference lookup,
				// while p-name is taken as literal text.
				String name = parentCat.getStringRef(mad, "name");
				String comment = parentCat.getStringRef(mad, "comment");	
				String unit = parentCat.getStringRef(mad, "unit");		
				if (arraySize == 1)
				{
					HolderInterface holder = createValueHolder(parentCat, mad, pid, scope);
					aggregate.addMember(holder, name, unit, pName, comment);
				}
				else
				{
					// Each slot gets its own holder from a separate factory call, so a size of 4
					// creates four independent holders of the member type.
					Array arr = new Array(arraySize);
					for (int i = 0; i < arraySize; i++)
					{
						HolderInterface holder = createValueHolder(parentCat, mad, pid, scope);
						arr.setItem(i, holder);
					}
					aggregate.addMember(arr, name, unit, pName, comment);					
				}
				member = Walker.getNextNamesake(member);
			}
		}
		return aggregate;
	}
	
	/**
	 * Return a bitfield value with optional scaling.
	 */
	protected static HolderInterface createBitfield(Element spec)
	{
		ElementAdapter adapter = new ElementAdapter(spec);
		// Only the exact text "yes" makes the field signed; width defaults to 1, offset to 0, and
		// the range to 0 up to Double.MAX_VALUE.
		boolean signed = "yes".equals( adapter.getText("signed") );
		int width = NumberUtils.parseInt( adapter.getText("width"), 1);
		int offset = NumberUtils.parseInt( adapter.getText("offset"), 0);		
		double min = NumberUtils.parseDouble( adapter.getText("min"), 0 );
		double max = NumberUtils.parseDouble( adapter.getText("max"), Double.MAX_VALUE );
		
		// Without a scaling element the holder gets a default Scaling; with one, factors a, b and
		// c are read with defaults 1, 0 and 0.
		Scaling scaling = new Scaling();
		Element scSpec = Walker.getSubElement(spec, "scaling");
		if (scSpec != null)
			scaling = createScaling(scSpec);		
					
		return new Bitfield(signed, width, offset, min, max, scaling);
	}
		
	/**
	 * Return an enumerated value.
	 */
	protected static HolderInterface createEnum(Element spec)
	{
		ElementAdapter adapter = new ElementAdapter(spec);
		int min = NumberUtils.parseInt( adapter.getText("min"), 0 );
		int max = NumberUtils.parseInt( adapter.getText("max"), Integer.MAX_VALUE );
		// Missing values fall back to 0, except max, which falls back to Integer.MAX_VALUE.
		int idx = NumberUtils.parseInt( adapter.getText("idx"), 0 );
		int sel = NumberUtils.parseInt( adapter.getText("selector"), 0 );
		String ref = adapter.getText("ref");
		return new com.belverix.lns.data.Enum(min, max, idx, sel, ref);
	}

	/**
	 * Return a float value.
	 */
	protected static HolderInterface createFloat(Element spec)
	{
		ElementAdapter adapter = new ElementAdapter(spec);		

		double min = NumberUtils.parseDouble( adapter.getText("min"), 0 );
		double max = NumberUtils.parseDouble( adapter.getText("max"), Double.MAX_VALUE );
		// Narrowing the default max of Double.MAX_VALUE to float gives Float.POSITIVE_INFINITY.
		return new com.belverix.lns.data.Float( (float)min, (float)max);
	}

	/**
	 * Return a scalar value with optional scaling.
	 */
	protected static HolderInterface createScalar(Element spec)
	{
		ElementAdapter adapter = new ElementAdapter(spec);
		String ncType = adapter.getText("nc-type");
		double min = NumberUtils.parseDouble( adapter.getText("min"), 0 );
		double max = NumberUtils.parseDouble( adapter.getText("max"), Double.MAX_VALUE );		
				
		Scaling scaling = new Scaling();
		Element scSpec = Walker.getSubElement(spec, "scaling");
		if (scSpec != null)
			scaling = createScaling(scSpec);		

		return new Scalar(ncType, min, max, scaling);
	}

	/**
	 * Helper method for extraction of the scaling factors a, b and c.
	 */
	protected static Scaling createScaling(Element spec)
	{
		ElementAdapter adapter = new ElementAdapter(spec);
		double a = NumberUtils.parseDouble( adapter.getText("a"), 1.0 );
		double b = NumberUtils.parseDouble( adapter.getText("b"), 0.0 );
		double c = NumberUtils.parseDouble( adapter.getText("c"), 0.0 );
		return new Scaling(a, b, c);
	}
	
	
	protected static int extractArraySize(Element spec)
	{
		// Scans direct child elements in document order and returns the array-size of the first
		// one whose adapter has it, parsed with 1 as fallback; if none has it, the size is 1.
		Node child = spec.getFirstChild();
		while (child != null)
		{
			if (child instanceof Element)
			{
				ElementAdapter adapter = new ElementAdapter((Element)child);
				if (adapter.hasText("array-size"))
					return NumberUtils.parseInt(adapter.getText("array-size"), 1);
			}
			child = child.getNextSibling();
		}
		return 1;
	}
		

}
