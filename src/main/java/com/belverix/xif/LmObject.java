/*
 * Holds a named, typed object and the network variables added to it, kept in insertion order, and
 * answers queries over that list: counts and lists by name prefix, and separate lists of inputs,
 * outputs and configuration properties. The program ID and the instance count come from the owning
 * XIF document when one is set, with fallbacks when it is null.
 */
package com.belverix.xif;

import com.belverix.util.StringUtils;

import java.util.Enumeration;
import java.util.Vector;

/** Base class for any type of object with a list of network variables.
  */
public class LmObject
{
	/**
	 * Owning document; may be null, and then getProgramID returns null and getCount returns 1.
	 */
	XifDocument xif;
	String name;
	int type;
	protected Vector nvList;

	public LmObject(XifDocument xif, String name, int type)
	{
		this.xif = xif;
		this.name = name;
		this.type = type;
		nvList = new Vector();
	}

	public String toString()
	{
		return name + " (" + type + ")";
	}

	public String toDetailedString()
	{
		// Appends the variable list to the summary line, with each entry indented by two spaces
		// and separated by newlines.
		return toString() + "\n" + StringUtils.vectorToString(nvList, "  ", "\n");
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public String getProgramID()
	{
		if (xif != null) {
			return xif.getProgramID().toString();
		}
		return null;
	}

	/** Number of instances of this object; 1 without XIF document.
	 */
	public int getCount()
	{
		if (xif != null) {
			// The count is looked up by this object's name, so the name must match the key the
			// document uses for its object counts.
			return xif.getLmObjCount(getName());
		}
		return 1;
	}

	public void addVariable(NetworkVariable var)
	{
		nvList.add(var);
	}

	public int countVariables(String prefix)
	{
		int count=0;
		Enumeration e=nvList.elements();
		while (e.hasMoreElements()) {
			NetworkVariable nv=(NetworkVariable)e.nextElement();
			String name = nv.getName();
			// A null name is skipped; an empty prefix matches every named variable.
			if (name!=null && name.startsWith(prefix)) {
				count++;
			}
		}
		return count;
	}

    public Vector listVariables(String prefix)
    {
        // Capacity is the full list size, so adding never grows the vector; matches keep their
        // order from nvList.
        Vector list = new Vector(nvList.size());
        Enumeration e=nvList.elements();
        while (e.hasMoreElements()) {
            NetworkVariable nv=(NetworkVariable)e.nextElement();
            String name = nv.getName();
            if ((name!=null) && name.startsWith(prefix)) {
                list.add(nv);
            }
        }
        return list;
    }

    public Vector listInputVariables()
    {
        Vector list = new Vector(nvList.size());
        Enumeration e=nvList.elements();
        while (e.hasMoreElements()) {
            NetworkVariable nv=(NetworkVariable)e.nextElement();
            // Configuration properties are left out even when their direction is input;
            // listConfigProperties returns them instead.
            if ((nv!=null) && nv.isInput() && !nv.isCp()) {
                list.add(nv);
            }
        }
        return list;
    }

    public Vector listOutputVariables()
    {
        Vector list = new Vector(nvList.size());
        Enumeration e=nvList.elements();
        while (e.hasMoreElements()) {
            NetworkVariable nv=(NetworkVariable)e.nextElement();
            // Unlike listInputVariables there is no isCp check here, so every entry with output
            // direction is returned.
            if ((nv!=null) && nv.isOutput()) {
                list.add(nv);
            }
        }
        return list;
    }

    public Vector listConfigProperties()
    {
        Vector list = new Vector(nvList.size());
        Enumeration e=nvList.elements();
        while (e.hasMoreElements()) {
            NetworkVariable nv=(NetworkVariable)e.nextElement();
            if ((nv!=null) && nv.isCp()) {
                list.add(nv);
            }
        }
        return list;
    }

}
