package com.belverix.xif;

import com.belverix.lns.Cps;
import com.belverix.lns.Enums;
import com.belverix.lns.Nvs;
import com.belverix.lns.SimpleFormat;
import com.belverix.lns.TypeCatalog;
import com.belverix.lns.TypeHolder;
import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.NeuronInputStream;
import com.belverix.lns.data.NeuronOutputStream;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.IOException;
import java.util.List;

public class DynamicDataFormat
{
	/** scope value is to be used for Type format resolving */
	int scope = 3;

	/** This method provides a formatted output String for the data stored
	in the provided byte[] array within the given NetworkVariable. If no 
	type or type of variable is unknown, the returned String will be a 
	hexadecimal string representation prefixed by 0x
	@param dp NetworkVariable that borrows meta-data for formatting 
	@param data associated byte[] data homogeneous to DP type 
	@return String formatted output string*/
	public String format (NetworkVariable dp, byte[] data)
	{
		HolderInterface holder = extractDataHolder(dp);
		if (holder != null) {
			NeuronInputStream nis = new NeuronInputStream(data);
			try {
				// A read failure is only logged. The holder is still formatted with whatever state
				// it has.
				holder.readFrom(nis);
			} catch (IOException ioe) {
				Debug.message(this, "format: "+ioe);
			}
			SimpleFormat simple = new SimpleFormat(extractPid(dp), scope);
			return simple.format(holder);
		} else { // return as hex string
			// Fallback when no type name resolves to a holder, for example data {0x24, 0x04} gives
			// "0x" followed by the hex digits.
			return "0x"+NumberUtils.byteArrayToHexString(data);
		}
	}


	/** This method returns a formatted input String to a byte[] array
	conforming to the type as represented in the provided network
	variable or hex string. If the type is unknown, the value is parsed
	as hex string; a leading 0x is removed first.*/
	public byte[] unformat (NetworkVariable dp, String value)
	{
	    HolderInterface holder = extractDataHolder(dp);
	    if (holder != null) {
	        SimpleFormat simple = new SimpleFormat(extractPid(dp), scope);
	        simple.parse(value, holder);
	        NeuronOutputStream nos = new NeuronOutputStream();
	        try {
	            // A write failure is only logged, and the bytes written so far are returned.
	            holder.writeTo(nos);
	        } catch (IOException ioe) {
	            Debug.message(this, "unformat: "+ioe);
	        }
	        return nos.toByteArray();
	    } else { // parse value as hex string
	        // The prefix check ignores case, so both "0x" and "0X" are stripped.
	        if (value.toLowerCase().startsWith("0x")) value = value.substring(2);
	        return NumberUtils.parseHexBytes(value);
	    }
	}
	
	
	/** This function returns the ProgramID string that must be used to 
	load appropriate ucpt / unvt resources. If no ProgramID is given, the
	standard ProgramID of the TypeCatalog is returned
	@param var NetworkVariable object
	@return ProgramID
	*/
	public ProgramID extractPid (NetworkVariable var)
	{
		ProgramID pid = var.getProgramID();
		if (pid == null) {
			// Variables without a ProgramID use the catalog default for all resource lookups.
			pid = TypeCatalog.standardProgramID;
		}
		return pid;
	}
	
	
	/** This method try to figure out the name of the desired type
	according to the following rules:
	1. Use SCPT for SCPT, UC SNVT for UCPT, and SNVT otherwise
	2. If that is empty, fall back to the UCPT
	@param var NetworkVariable object
	@return type name
	*/
	public String extractRootType (NetworkVariable var)
	{
		// SNVT is the default, and SCPT or UCPT-SNVT replace it by kind. A null or blank result
		// then falls back to the UCPT string.
		String typeName = var.getSnvtString();
		if (var.isScpt()) {
			typeName = var.getScptString(); 
		} else if (var.isUcpt()) {
			typeName = var.getUcptSnvtString();
		}
		if ((typeName == null) || (typeName.length() == 0)) {
			typeName = var.getUcptString(); // covers remaining ucpt and ucpt-snvt
		}
		return typeName;
	}
	
	
	/** This method returns a holder for the given network variable.
	@param var NetworkVariable
	@return holder HolderInterface implementation or null if type unknown */
	public HolderInterface extractDataHolder (NetworkVariable var)
	{
		HolderInterface holder = null;
		ProgramID pid = extractPid(var);
		String typeName = extractRootType(var);
		// No holder is created for a missing type name, and callers treat null as unknown type.
		if ((typeName != null) && (typeName.length() > 0)) {
			holder = TypeHolder.createValueHolder(typeName, pid, scope);
		}
		return holder;
	}


	/** This method tries to figure out the name of the appropriate type
	according to the following rules
	1. Use UCPT for UCPT, use SNVT or UNVT for CPs that specify an UC type
	2. Use SCPT for SCPT, and SNVT for NVs
	3. Return null to indicate no success
	@param dp NetworkVariable object
	@return name of type or null
	@see com.belverix.lns.TypeCatalog
	*/
	public String extractNameFromResource (NetworkVariable dp)
	{
		// Sources are tried in order UCPT, UCPT-SNVT from the UNVT catalog, SCPT, SNVT. The first
		// non-blank name wins, and a blank name lets the next source be tried.
		String name = null;
		ProgramID pid = extractPid(dp);
		String type = dp.getUcptString();
		if (filledString(type)) {
			Cps cps = TypeCatalog.getUcpt(pid, scope);
			if (cps != null) {
				Cps.Type ucpt = cps.getType(type);
				if (ucpt != null) name = ucpt.getName();
			}
		}
		type = dp.getUcptSnvtString();
		if ((! filledString(name)) && (filledString(type))) {
			Nvs nvs = TypeCatalog.getUnvt(pid, scope);
			if (nvs != null) {
				Nvs.Type unvt = nvs.getType(type);
				if (unvt != null) name = unvt.getName();
			}
		}
		type = dp.getScptString();
		if ((! filledString(name)) && (filledString(type))) {
			Cps cps = TypeCatalog.getScpt();
			if (cps != null) {
				Cps.Type scpt = cps.getType(type);
				if (scpt != null) name = scpt.getName();
			}
		}
		type = dp.getSnvtString();
		if ((! filledString(name)) && (filledString(type))) {
			Nvs nvs = TypeCatalog.getSnvt();
			if (nvs != null) {
				Nvs.Type snvt = nvs.getType(type);
				if (snvt != null) name = snvt.getName();
			}
		}
		return name;
	}


	/** This method tries to figure out the comment of the appropriate type
	according to the following rules
	1. Use UCPT for UCPT, use SNVT or UNVT for CPs that specify an UC type
	2. Use SCPT for SCPT, and SNVT for NVs
	3. Return null to indicate no success
	@param dp NetworkVariable object
	@return comment of type or null
	@see com.belverix.lns.TypeCatalog
	*/
	public String extractCommentFromResource (NetworkVariable dp)
	{
		// Same precedence as for the name. refillString keeps an earlier non-blank comment from
		// being overwritten by a blank one.
		String comment = null;
		ProgramID pid = extractPid(dp);
		String type = dp.getUcptString();
		if (filledString(type)) {
			Cps cps = TypeCatalog.getUcpt(pid, scope);
			if (cps != null) {
				Cps.Type ucpt = cps.getType(type);
				if (ucpt != null) comment = refillString(comment, ucpt.getComment());
			}
		}
		type = dp.getUcptSnvtString();
		if ((! filledString(comment)) && (filledString(type))) {
			Nvs nvs = TypeCatalog.getUnvt(pid, scope);
			if (nvs != null) {
				Nvs.Type unvt = nvs.getType(type);
				if (unvt != null) comment = refillString(comment, unvt.getComment());
			}
		}
		type = dp.getScptString();
		if ((! filledString(comment)) && (filledString(type))) {
			Cps cps = TypeCatalog.getScpt();
			if (cps != null) {
				Cps.Type scpt = cps.getType(type);
				if (scpt != null) comment = refillString(comment, scpt.getComment());
			}
		}
		type = dp.getSnvtString();
		if ((! filledString(comment)) && (filledString(type))) {
			Nvs nvs = TypeCatalog.getSnvt();
			if (nvs != null) {
				Nvs.Type snvt = nvs.getType(type);
				if (snvt != null) comment = refillString(comment, snvt.getComment());
			}
		}
		return comment;
	}


	/** This method tries to figure out the unit of the appropriate type
	according to the following rules
	1. Use UCPT for UCPT, use SNVT or UNVT for CPs that specify an UC type
	2. Use SCPT for SCPT, and SNVT for NVs
	3. Return null to indicate no success
	@param dp NetworkVariable object
	@return unit of type or null
	@see com.belverix.lns.TypeCatalog
	*/
	public String extractUnitFromResource (NetworkVariable dp)
	{
		// Same precedence as for the name. The first non-blank unit is returned, otherwise null.
		String unit = null;
		ProgramID pid = extractPid(dp);
		String type = dp.getUcptString();
		if (filledString(type)) {
			Cps cps = TypeCatalog.getUcpt(pid, scope);
			if (cps != null) {
				Cps.Type ucpt = cps.getType(type);
				if (ucpt != null) unit = refillString(unit, ucpt.getUnit());
			}
		}
		type = dp.getUcptSnvtString();
		if ((! filledString(unit)) && (filledString(type))) {
			Nvs nvs = TypeCatalog.getUnvt(pid, scope);
			if (nvs != null) {
				Nvs.Type unvt = nvs.getType(type);
				if (unvt != null) unit = refillString(unit, unvt.getUnit());
			}
		}
		type = dp.getScptString();
		if ((! filledString(unit)) && (filledString(type))) {
			Cps cps = TypeCatalog.getScpt();
			if (cps != null) {
				Cps.Type scpt = cps.getType(type);
				if (scpt != null) unit = refillString(unit, scpt.getUnit());
			}
		}
		type = dp.getSnvtString();
		if ((! filledString(unit)) && (filledString(type))) {
			Nvs nvs = TypeCatalog.getSnvt();
			if (nvs != null) {
				Nvs.Type snvt = nvs.getType(type);
				if (snvt != null) unit = refillString(unit, snvt.getUnit());
			}
		}
		return unit;
	}


	/** This method returns the list of Enum constants or null, if not an enum
	@param dp NetworkVariable to extract enum list from
	@return ordered List of enum ids or null, if not an enumeration */	
	public List extractEnumListFromResource (NetworkVariable dp)
	{
		HolderInterface holder = extractDataHolder(dp);
		// Any holder that is not an Enum, including null, yields null.
		if (holder instanceof com.belverix.lns.data.Enum) {
			com.belverix.lns.data.Enum en = (com.belverix.lns.data.Enum) holder;
			SimpleFormat simple = new SimpleFormat(extractPid(dp), scope);
			Enums.Type type = simple.findEnumType(en.getSelector(), en.getRef());
			if (type != null) return type.getOrderedIds();
		}
		return null;		
	}
	
	
	protected boolean filledString (String str) { 
		// Whitespace-only strings count as empty.
		return (str != null) && (str.trim().length() > 0);
	}


	protected String refillString (String original, String newVal) { 
		if (filledString(newVal)) return newVal;
		else return original;
	}
}
