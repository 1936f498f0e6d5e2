/*
 * Converts a parsed XIF device description into CSV text. main parses the input file into an
 * XifDocument and hands it with an output stream to export, which prints the device description,
 * one block per unique object and finally the node-level configuration properties. Each variable
 * becomes one row of name, type string and direction, and rows whose type fails checkType also
 * produce a warning on standard error. The separator and name suffix are read from system
 * properties when the exporter is constructed.
 */
package com.belverix.xif;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/** This class acts as an XIF to CSV converter
 */
public class CsvExport
{
	/** suffix to be appended to any variable name, defaults to "_1" */
	String varSuffix = "_1";
	
	/** information separator for the csv output */
	String separator = ",";

	
	public CsvExport() {
		// The property keys come from the runtime class name, so a subclass reads keys under its
		// own name; for example this class reads com.belverix.xif.CsvExport.varSuffix and falls
		// back to "_1".
		varSuffix = System.getProperty(getClass().getName()+".varSuffix", varSuffix);
		separator = System.getProperty(getClass().getName()+".separator", separator);
	}
	
	
	/** writes the result to an output stream, where it can be used 
	to be written to a file or shown in a dialog window, etc. */
	public void export (XifDocument xif, OutputStream os)
		throws IOException
	{
		// Autoflush makes every println flush, so all rows reach the stream even though only the
		// underlying stream is closed later.
		PrintWriter out = new PrintWriter(os, true);
		analyzeXif(xif,out);
	}
	

	protected void analyzeXif (XifDocument xif, PrintWriter out)
		throws IOException
	{
		Vector fbList = xif.getUniqueLmObjs();
		Vector nxList = xif.getNonFbVariables();
		out.println(xif.getDescription());
		for (Enumeration e = fbList.elements(); e.hasMoreElements();) {
			LmObject lm = (LmObject) e.nextElement();
			analyzeLmObject(lm, out);
		}
		analyzeExtraNvs(nxList, out);
	}
	
	
	protected void analyzeLmObject (LmObject lm, PrintWriter out)
		throws IOException
	{
		Vector nviList = lm.listInputVariables();
		Vector nvoList = lm.listOutputVariables();
		Vector nciList = lm.listConfigProperties();
		int ncc = nciList.size();
		String desc;
		if (lm.getType() < 20000) {
			desc = "LonMark Object #" + lm.getType();
		} else {
			desc = "User Object #" + lm.getType();
		}
		out.println();
		// Example header: "obj,LonMark Object #3,NV:5 CP:2" for three inputs, two outputs and two
		// properties with the default separator.
		out.println(lm.getName()+separator+desc+separator+
			"NV:"+(nviList.size()+nvoList.size())+" CP:"+nciList.size());
		printNvs("IN", nviList, out);
		printNvs("OUT", nvoList, out);
		if (ncc > 0) {
			out.println("Configuration Properties"); // quasi "extra NVs"
			printNvs("INOUT", nciList, out); // additional network variables are to be initialized
		}
	}
	
	
	protected void analyzeExtraNvs (Vector list, PrintWriter out)
		throws IOException
	{
		// An empty list writes nothing, not even the heading or blank lines.
		if (list.size() > 0) {
			out.println();
			out.println("Node Config Properties");
			printNvs("INOUT", list, out);
			out.println();
		}
	}


	
	protected void printNvs (String cmd, Vector list, PrintWriter out)
		throws IOException
	{
		for (Enumeration e = list.elements(); e.hasMoreElements();) {
			NetworkVariable var = (NetworkVariable) e.nextElement();
			String name = var.getName(varSuffix);
			String type = var.getTypeString(); 
			out.println(name+separator+type+separator+cmd);
			if (! checkType(type)) {
				System.err.println("Warning - suspicious var: "+name+" type: "+type);
			}
		}
	}


	/** check if the type string is a correct type code */
	protected boolean checkType (String type)
	{
		// Mode 0 is ordinary text, mode 1 follows an underscore, and mode 2 follows an underscore
		// with one or more digits or '?'.
		int mode = 0;
		char[] buf = type.toCharArray();
		for (int i=0; i<buf.length; i++) {
			switch (mode) {
				case 0: if (buf[i] == '_') mode = 1;
						break;
				case 1: if (Character.isDigit(buf[i]) || (buf[i]=='?')) mode=2;
						else mode = (buf[i] == '_') ? 1 : 0;
						break;
				case 2: if (! (Character.isDigit(buf[i]) || (buf[i]=='?'))) mode = (buf[i] == '_') ? 1 : 0;
						break; 
			}
		}
		// Only a type ending in mode 2 fails: "abc_12" and "abc_?" fail, while "abc_12x" and
		// "abc_" pass.
		return mode != 2;
	}
	
	
	/** usage message */
	public static void usage() {
		System.out.println("Usage: java com.belverix.xif.CsvExport device.xif device.ps");
	}


	public static void main (String[] args)
		throws IOException
	{
		if (args.length < 2) {
			usage(); return;
		}
		System.out.println("XIF to CSV");
		System.out.println("Parsing: "+args[0]);
		// The first argument is the XIF input path and the second is the CSV output path.
		FileInputStream fis = new FileInputStream(args[0]);
		XifDocument xif = new XifDocument(fis);
		fis.close();
		System.out.println("Device:  "+xif.getDescription());
		System.out.println("Exporting: "+args[1]);
		FileOutputStream fos = new FileOutputStream(args[1]);
		CsvExport csv = new CsvExport();
		csv.export(xif, fos);
		fos.close();
		System.out.println("Bye.");
	}
}
