/*
 * Converts network variable values between raw bytes and text using type descriptions from the
 * catalog. Each call builds a fresh value holder from the type name, program id and scope. It then
 * either reads bytes into the holder and renders it through SimpleFormat, or fills it from text
 * and writes it back to bytes. The hex-string methods wrap these two directions. Failures print to
 * standard error, return null and stay in lastException until cleared or replaced; a successful
 * call leaves it unchanged.
 */
package com.belverix.lns;

import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.NeuronInputStream;
import com.belverix.lns.data.NeuronOutputStream;
import com.belverix.lon.ProgramID;
import com.belverix.util.NumberUtils;

import java.io.IOException;

/**
 * Wrapper for simple formatting of network variable values
 * with the types as specified in LNS database format.
 * <p>
 * Identify the program id by hexstring, take the same scope as in your
 * device configuration and set the catalog path, then format
 * raw data of a type like UNVT_xxx given as hex string.
 *
 * @see ProgramID
 */
public class SimpleFormatBean
{
	ProgramID programID;
	int scope = 3;
	SimpleFormat simpleFormat;

	Exception lastException;

	public SimpleFormatBean()
	{
		programID = new ProgramID(0L);
		simpleFormat = new SimpleFormat();
	}		
	/**
	 * Rebuilds simpleFormat so it uses the new program id with the current scope; setScope does
	 * the same for a new scope.
	 */
	public void setProgramID(String pid)
	{
		programID = new ProgramID(pid);
		simpleFormat = new SimpleFormat(programID, scope);
	}
	public String getProgramID() { return programID.toHexString(); }
	
	public void setScope(int scope)
	{
		this.scope = scope;
		simpleFormat = new SimpleFormat(programID, scope);
	}
	public int getScope() { return scope; }
	
	/**
	 * Only changes the static default, which TypeCatalog.init reads once when it first builds the
	 * shared catalog. After that, getCatalogPath reports the catalog's own path and this setting
	 * has no effect.
	 */
	public void setCatalogPath(String path)
	{
		TypeCatalog.defaultCatalogPath = path;
	}
	public String getCatalogPath()
	{
		if (TypeCatalog.typeCatalog != null)
			return TypeCatalog.typeCatalog.path;
		else
			return TypeCatalog.defaultCatalogPath;
	}


	public String format(String type, byte[] data)
	{
		// A null type throws, because the prefix check calls startsWith on it; an unknown prefix
		// or missing catalog gives null here.
		HolderInterface holder = TypeHolder.createValueHolder(type, programID, scope);
		if (holder != null)
		{
			NeuronInputStream nis = new NeuronInputStream(data);
			try
			{
				holder.readFrom(nis);
				return simpleFormat.format(holder);
			}
			catch (IOException ioe)
			{
				System.err.println("type "+type+": format error: "+ioe.getMessage());
				lastException = ioe;
				return null;					
			}
		}
		else
		{
			lastException = new Exception("type \""+type+"\" not found.");
			System.err.println(lastException.getMessage());
			return null;
		}
	}


	public String formatStrHex(String type, String strHex)
	{
		if (strHex == null) return null;
		// A "0x" or "0X" prefix is dropped, so "0x1A2B" and "1A2B" parse the same.
		if (strHex.toLowerCase().startsWith("0x"))
			strHex = strHex.substring(2);
		return format(type, NumberUtils.parseHexBytes(strHex));
	}


	public byte[] parse(String type, String text)
	{
		HolderInterface holder = TypeHolder.createValueHolder(type, programID, scope);
		if (holder != null)
		{
			simpleFormat.parse(text, holder);
			NeuronOutputStream nos = new NeuronOutputStream();
			try
			{
				holder.writeTo(nos);
				return nos.toByteArray();
			}
			catch (IOException ioe)
			{
				System.err.println("type "+type+": parse error: "+ioe.getMessage());
				lastException = ioe;
				return null;					
			}
		}
		else
		{
			lastException = new Exception("type \""+type+"\" not found.");
			System.err.println(lastException.getMessage());
			return null;
		}
	}
	
	
	public String parseStrHex(String type, String text)
	{
		byte[] buf = parse(type, text);
		if (buf == null) return null;
		return NumberUtils.byteArrayToHexString(buf);
	}
	
	public String getLastException()
	{
		if (lastException == null) return null;
		return lastException.getMessage();
	}
	public void clearLastException() { lastException = null; }

}
