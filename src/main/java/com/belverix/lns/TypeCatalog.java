package com.belverix.lns;

import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Registry for managing type descriptions
 * from local LNS installation.
 *
 * <pre>
 * Do not instantiate directly unless you have a good reason,
 * but simply use the static method "getResource"
 * within TypeCatalog to fetch the ldrf descriptor
 * for your program id and the device resource.
 *
 * The data catalogs can be fetched like this:
 * Nvs nvs = TypeCatalog.getSnvt();
 * Cps cps = TypeCatalog.getScpt();
 * Nvs usr = TypeCatalog.getUnvt(pid, scope);
 *
 * The program id directory access is supported
 * using just a part of the full program id name
 * by retrieving the one folder with the highest similarity.
 *
 * TypeCatalog is not thread safe, the sync should be
 * done by using application.
 * </pre>
 */
public class TypeCatalog implements FilenameFilter
{
	public static String defaultCatalogPath = "catalog";
	
	public static ProgramID standardProgramID = new ProgramID("00:00:00:00:00:00:00:00");
	public static int standardScope = 0;
	
	public static String NVS = "nvs";
	public static String CPS = "cps";
	public static String ENUMS = "enums";
	
	String path;
	Hashtable progIDs = new Hashtable();
	Hashtable typeFiles = new Hashtable();
		
	
	/**
	 * Constructor scanning the given catalog directory
	 * for program id folders.
	 */
	public TypeCatalog(String path)
	{
		this.path = path;
		scanDir();
	}
	
	
	public void scanDir()
	{
		progIDs.clear();
		typeFiles.clear();
		File dir = new File(path);
		if (dir.isDirectory())
		{
			File[] list = dir.listFiles(this);
			// Sorting makes the lowest folder name win when two folders give the same program id.
			// Later duplicates are only logged.
			Arrays.sort(list);
			for (int i = 0; i < list.length; i++)
			{
				ProgramID id = getProgID(list[i]);
				if (id != null)
				{
					Object obj = progIDs.get(id);
					if (obj == null)
						progIDs.put(id, list[i]);
					else
						Debug.message(this, "Warning: id "+id+" is doubled in "+path);
				}
			}
		}
	}
	
	
	protected File lookupFile(ProgramID pid)
	{
		// Starting at 0 with a strict comparison means a key with similarity 0 never matches. On
		// ties, the first key in table enumeration order is kept.
		int maxSim = 0;
		ProgramID maxKey = null;
		Enumeration en = progIDs.keys();
		while (en.hasMoreElements())
		{
			ProgramID key = (ProgramID)en.nextElement();
			int sim = pid.similarity(key);
			if (sim > maxSim)
			{
				maxSim = sim;
				maxKey = key;
			}
		}
		if (maxKey != null)
			return (File)progIDs.get(maxKey);
		else
			return null;
	}
	
	
	//--- interface (resource may be a NVS, CPS, ENUM, or basic ldrf)
	public Ldrf lookupResource(ProgramID pid, int scope, String type)
	{
		Ldrf ldrf = null;
		// Lower-casing maps "NVS" and "nvs" to the same nvs.xml file and to the same loader
		// branch.
		type = type.toLowerCase();
		File dir = lookupFile(pid);
		if (dir != null)
		{
			File file = new File(dir, type+".xml" );
			// The cache is keyed by file. A failed load is not stored, so the next call retries
			// it.
			ldrf = (Ldrf)typeFiles.get(file);
			if (ldrf == null)
			{
				try
				{
					Debug.message(this, "Loading: "+file.getAbsolutePath());
					if (type.equals(NVS))
						ldrf = new Nvs(file);
					else if (type.equals(CPS))
						ldrf = new Cps(file);
					else if (type.equals(ENUMS))
						ldrf = new Enums(file);	
					else					
						ldrf = new Ldrf(file);
					typeFiles.put(file, ldrf);
				}
				catch (IOException ioe)
				{
					Debug.error(ioe);
				}
				if (ldrf != null)
					Debug.message(this, "Items loaded: "+ldrf.getItemCount());
				else
					Debug.message(this, "No items loaded!");
			}						
		}
		else
			Debug.message(this, "Warning: no resource found for "+pid);
		
		return ldrf;
	}


	//--- private methods ---
	
	protected static int similarity(String str1, String str2)
	{
		int sim = 0;
		char[] buf1 = str1.toCharArray();
		char[] buf2 = str2.toCharArray();
		int max = Math.min(buf1.length, buf2.length);				
		// Counts equal characters from index 1 up to the first mismatch, and index 0 is not
		// compared. For example, "9000" and "9001" give 2.
		for (int i = 1; i < max; i++)
			if (buf1[i] == buf2[i])
				sim += 1;
			else
				break;
		
		return sim;
	}

	
	protected ProgramID getProgID(File file)
	{
		String name = file.getName();
		// Only the first 16 characters form the program id, so the folder name may carry any
		// suffix after them.
		if (name.length() > 16)
			name = name.substring(0, 16);
		return new ProgramID(name);
	}
	
	//--- implementation of FilenameFilter
	public boolean accept(File dir, String name)
	{
		// Only directories whose name is at least 16 characters long and starts with a digit are
		// candidate program id folders.
		return ( name.length() >= 16 && Character.isDigit(name.charAt(0)) && new File(dir, name).isDirectory() );
	}
	
	
	//================= static stuff==========================================	
	static TypeCatalog typeCatalog = null;	
	
	public static void init()
	{
		if (typeCatalog == null)
		{
			// The system property beats defaultCatalogPath and is read only on the first call.
			String path = System.getProperty("com.belverix.lns.TypeCatalog.path", defaultCatalogPath);
			typeCatalog = new TypeCatalog(path);
		}
	}
			
	
	public static Ldrf getResource(String pid, int scope, String type)
	{
		init();
		return typeCatalog.lookupResource(new ProgramID(pid), scope, type);
	}

	public static Ldrf getResource(ProgramID pid, int scope, String type)
	{
		init();
		return typeCatalog.lookupResource(pid, scope, type);
	}

	/**
	 * Access method for retrieving standard network variable types (SNVTs).
	 */
	public static Nvs getSnvt()
	{
		return (Nvs)getResource(standardProgramID, standardScope, NVS);
	}
	
	public static Cps getScpt()
	{
		return (Cps)getResource(standardProgramID, standardScope, CPS);
	}

	public static Nvs getUnvt(ProgramID pid, int scope)
	{
		return (Nvs)getResource(pid, scope, NVS);
	}
	public static Cps getUcpt(ProgramID pid, int scope)
	{
		return (Cps)getResource(pid, scope, CPS);
	}

	public static Enums getEnums(ProgramID pid, int scope)
	{
		return (Enums)getResource(pid, scope, ENUMS);
	}

	
}
