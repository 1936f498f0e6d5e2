/*
 * Reads a XIF device interface file into memory in one pass over a single reader. The header is
 * read in three phases: lines up to a blank line, then lines up to a "*" line (the first of which
 * becomes the program ID), then quoted self-documentation lines that yield the object list and the
 * device description. The body is then split into sections at lines starting with a section
 * prefix; VAR sections become network variables, and FILE sections become template or value files.
 * Variables are copied per array element or per referenced block, and each copy is kept in a flat
 * list and attached by index to the LonMark objects, so the objects are built before the body is
 * read. The query methods then filter or deduplicate these lists.
 */
package com.belverix.xif;

import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

public class XifDocument
{
    // XIF representation of a LonMark device identified by the program ID
    protected Vector headerLines;
    /**
     * Holds one entry per object instance, so a count in the self-documentation adds several
     * entries with the same name; variable block indexes are positions in this vector.
     */
    protected Vector lmObjects;
    /**
     * Flat list of every variable copy in the order added, including the copies that are also
     * attached to objects.
     */
    protected Vector nvList;
    /**
     * Built from the first line after the blank line that ends the header prefix.
     */
    protected ProgramID programID;
    /**
     * Quoted header lines joined together, each with its leading quote removed.
     */
    protected String  deviceDoc;
    protected String  deviceDesc;
    /**
     * Set from a #SV{DEVLABEL:...} comment in the body; stays null if there is none.
     */
    protected String  deviceLabel;
    /**
     * Each template or value FILE section replaces any earlier file of the same kind.
     */
    protected LmFile  templateFile;
    protected LmFile  valueFile;
    
    public static final String VAR_PREFIX = "VAR";
    public static final String MSG_PREFIX = "MSG";
    public static final String FILE_PREFIX = "FILE";
    public static final String NVVAL_PREFIX = "NVVAL";
    public static final String COMMENT_PREFIX = "#";
    public static final String DEVLABEL_PREFIX = "#SV{DEVLABEL:";
    /**
     * A body line beginning with any of these prefixes closes the current section; only VAR and
     * FILE sections produce anything.
     */
    public static final String[] SECTIONS = 
    { 
        VAR_PREFIX, MSG_PREFIX, FILE_PREFIX, NVVAL_PREFIX
    };

    public XifDocument(InputStream is) throws IOException
    {
        headerLines = new Vector();
        lmObjects = new Vector();
        nvList = new Vector();
        // Parsing runs last because it appends to the vectors created just above.
        parse(is);
    }

    public ProgramID getProgramID()
    {
        return this.programID;
    }

    /**
        Returns the program id string (fifth header line)
    */
    public String getProgramIDString()
    {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when the header has fewer than
        // five stored lines.
        return headerLines.elementAt(4).toString();
    }

    public String getDescription()
    {
        return this.deviceDesc;
    }
    
    public String getDeviceLabel()
    {
        return this.deviceLabel;
    }

    public int getNVDeclarationsCount()
    {
        // Fourth field of the sixth header line, or 0 when that field is missing or not numeric.
        return getInt(headerLines, 6, 4);
    }

    public int getMTDeclarationsCount()
    {
        // Fifth field of the sixth header line, with the same fallback to 0.
        return getInt(headerLines, 6, 5);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        buf.append(headerLines.elementAt(0));
        
        buf.append("\nProgram id: " + getProgramID());
        buf.append("\nDescription: " + getDescription());
        buf.append("\nDeclared vars: " + getNVDeclarationsCount());
        buf.append("\nDeclared msgs: " + getMTDeclarationsCount());
        buf.append("\nLmObjects:\n");
        buf.append(StringUtils.vectorToString(lmObjects,"  ", "\n"));
        buf.append("Network variables:\n");
        buf.append(StringUtils.vectorToString(nvList,"  ", "\n"));

        return buf.toString();
    }
    
    /**
        Returns detailed list of XIF LonMark objects
    */
    public String listLmObjects()
    {
        StringBuffer buf = new StringBuffer();
        
        for (Enumeration en = lmObjects.elements(); en.hasMoreElements();)
        {
            buf.append(((LmObject)en.nextElement()).toDetailedString());
        }
        return buf.toString();
    }
    
    /**
        Returns specified integer from the header lines.
    */
    public static int getInt(Vector lines, int line, int col)
    {
        // Line and column are 1-based. Any exception (a short header, a short row or a non-numeric
        // field) is caught and yields 0, so a stored 0 cannot be told apart from a failure.
        int result;
        
        try 
        {
            String[] arr = StringUtils.split("" + lines.elementAt(line - 1));
            result =  Integer.parseInt(arr[col - 1]);
        }
        catch (Exception e)
        {
            result = 0;
        }
        return result;
    }
    
    /**			
        Returns list of unique LmObjects (based on their names).
    */
    protected Vector getUniqueLmObjs()
    {
        // Keeps the first object of each name in parse order; the later equal-named instances,
        // such as the four "x" objects from "3[4]x", are dropped.
        Vector fbList = new Vector();
        HashSet fbNames = new HashSet();
        
        for (Enumeration e = lmObjects.elements(); e.hasMoreElements();)
        {
            LmObject lm = (LmObject)e.nextElement();
            if (!fbNames.contains(lm.getName()))
            {
                fbList.add(lm);
                fbNames.add(lm.getName());
            }
        }

        return fbList;
    }
    
    /**
        Calculates number of LM objects with specified name.
        
        @param name	Name of the LM object
    */
    public int getLmObjCount(String name)
    {
        int count = 0;
        for (Enumeration e = lmObjects.elements(); e.hasMoreElements();)
        {
            LmObject lm = (LmObject)e.nextElement();
            // name must not be null, because equals is called on it.
            if (name.equals(lm.getName()))
            {
	        count ++;
            }
        }
        return count;
    }

    /**
        Returns vector of defined variables with references to specified function blocks.
        
        @param fnBlock		Function block index
        @param refType          Reference type
    */
    public Vector getVariables(int fnBlock, int refType)
    {
        // Both the block index from getFnBlock and the refType field must match; the result keeps
        // nvList order.
        Vector list = new Vector(nvList.size());
        for (Enumeration e = nvList.elements(); e.hasMoreElements();)
        {
            NetworkVariable nv = (NetworkVariable)e.nextElement();
            if ((nv .getFnBlock() == fnBlock) && (nv .refType == refType))
            {
                list.add(nv);
            }
        }
        return list;
    }

    /**
        Returns vector of network variables that are not referenced to any functional block.
        List member variables are unique. Arrays are represented by a single item.
    */
    public Vector getNonFbVariables()
    {
        Vector list = new Vector(nvList.size());
        HashSet nvIds = new HashSet();
        
        for (Enumeration e = nvList.elements(); e.hasMoreElements();)
        {
            NetworkVariable nv = (NetworkVariable)e.nextElement();
            // The key is the name followed by the type string, so copies that keep both collapse
            // to their first occurrence.
            String id = nv.getName() + nv.getTypeString();
            if (!nv.isLmObjectRef() && !nvIds.contains(id))
            {
                nvIds.add(id);
                list.add(nv);
            }
        }
        return list;
    }

    /**
        Returns vector of all variables not referenced to any functional block (duplicates included)
    */
    public Vector getNodeVariables()
    {
        Vector list = new Vector(nvList.size());
        
        for (Enumeration e = nvList.elements(); e.hasMoreElements();)
        {
            NetworkVariable nv = (NetworkVariable)e.nextElement();
            // Same filter as getNonFbVariables but without deduplication, so every array element
            // and per-block copy is returned.
            if (!nv.isLmObjectRef())
            {
                list.add(nv);
            }
        }
        return list;
    }

    /**
        Decodes string with escaped numeric ascii characters to string with plain characters
        
        Example: >e< == "\x3Ee\x3C"
    */
    public static String decodeString(String str)
    {
        StringBuffer result = new StringBuffer();
        int start = 0;
        // Scans for each backslash-x pair, copies the text before it, and replaces the pair plus
        // the next two characters with one character: "a\x41b" becomes "aAb". Text without any
        // escape comes back unchanged.
        int end = str.indexOf("\\x"); 
        
        while (end >= 0)
        {
            if (end > start)
            {
                result.append(str.substring(start, end));
            }
            // An escape with fewer than two characters after it makes substring throw
            // StringIndexOutOfBoundsException.
            String hex = str.substring(end + 2, end + 4);
            char c = '?';
            try
            {
                // Two characters that are not hex digits leave the '?' default, so "\xZZ" becomes
                // "?".
                c = (char)Integer.parseInt(hex, 16);
            }
            catch (NumberFormatException nfe) { }
            start = end + 4; 
            result.append(c);
            // The search resumes in the original string after the consumed escape, so decoded
            // characters are never rescanned.
            end = str.indexOf("\\x", start);
        }
        
        if (start < str.length())
        { 
            result.append(str.substring(start));
        }
        
        return(result.toString());
    }


    // -------------------------------------------------------------------------
    //  Xif parser
    // -------------------------------------------------------------------------

    /**
        Parses XIF device definition
        
    */
    public void parse(InputStream is) throws IOException
    {
        // Header and body share one reader, so the body starts exactly where the header phases
        // stopped.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        parseHeader(reader);
        parseBody(reader);
    }
    
    // parseHeader ---------------------------------------------------------------------------
    
    protected void parseHeader(BufferedReader r) throws IOException
    {
        // Parse lines up to the first empty line
        parseHeaderPrefix(r);
        
        // Parse LonMark section
        parseHeaderBody(r);
        
        // Self description
        parseHeaderSelfdoc(r);
        
        // Objects are created before parseBody runs, because addVariable and addCp attach
        // variables to them by index.
        parseLmObjects(this.deviceDoc);
    }
    
    protected void parseHeaderPrefix(BufferedReader r) throws IOException
    {
        String line = null;
        
        // Read until first empty line  
        while((line = r.readLine()) != null)
        {
            headerLines.add(line);
            // The blank line itself is stored, so it counts as a header line for getInt and
            // getProgramIDString.
            if (line.trim().length() == 0)
            {
                break;
            }
        }
    }

    protected void parseHeaderBody(BufferedReader r) throws IOException
    {
        String line = null;
        
        // Read header until '*' is found
        while ((line = r.readLine()) != null)
        {
            // Only the first line of this phase is parsed as the program ID.
            if (this.programID == null)
            {
                this.programID = new ProgramID(line);
            }
            headerLines.add(line);
            // The "*" terminator is stored in headerLines as well.
            if (line.trim().equals("*"))
            {
                break;
            }
        }
    }

    protected void parseHeaderSelfdoc(BufferedReader r) throws IOException
    {
        StringBuffer buf = new StringBuffer(1024);
        String line = null;
        
        while((line = r.readLine()) != null)
        {
            headerLines.add(line);
            // The first line without a leading quote ends the self-documentation; it is stored and
            // consumed here, so parseBody never sees it.
            if (!line.startsWith("\""))
            {
                break;
            }
            // Only the leading quote is removed, and lines are joined with no separator.
            buf.append(line.substring(1));
        }
        this.deviceDoc = buf.toString();
    }
    
    protected void parseLmObjects(String selfdoc)
    {
        // Scan LonMark definitions
        int hdIndex = selfdoc.indexOf('@');
        // Everything up to the first '@' is skipped; without an '@', indexOf gives -1 and the
        // whole text is kept. Example: "x@0,3[2]y;Demo" gives the tokens "0" and "3[2]y" and the
        // description "Demo".
        selfdoc = selfdoc.substring(hdIndex + 1);

        int scIndex = selfdoc.indexOf(';');
        StringTokenizer lex = null;
        
        if (scIndex >= 0)
        {
            // Check for device description
            lex = new StringTokenizer(selfdoc.substring(0, scIndex), ",");
            // The description is everything after the first ';', including any further semicolons.
            this.deviceDesc = selfdoc.substring(scIndex + 1);
        }
        else
        {
            // No device description - lonmark functional block list
            lex = new StringTokenizer(selfdoc, ",");
            this.deviceDesc = "";
        }
        
        // StringTokenizer skips empty tokens, so ",," creates no objects.
        while (lex.hasMoreTokens())
        {
            String token = lex.nextToken();
            parseLmObject(token);
        }
    }
    
    /**
     * Shared by all parseLmObject calls, so unnamed objects get distinct names fb_0, fb_1 and so
     * on.
     */
    protected 	int nonameCounter = 0;
    
    protected void parseLmObject(String spec)
    {
    	// Specs are of the form type[count]name, count and name being optional

	int type = 0;
	int count = 0;
	StringBuffer name = new StringBuffer();
	// State 0 reads type digits, state 1 reads count digits inside brackets, and state 2 copies
	// every remaining character into the name. Any other character in state 0 or 1 starts the
	// name. So "3[2]xyz" gives type 3, count 2 and name "xyz", and "3a5" gives type 3 and name
	// "a5".
	int state = 0;
	char[] cbuf = spec.toCharArray();
	
	for (int i = 0; i < cbuf.length; i ++)
    	{
    	    switch(state)
    	    {
    	    case 0:
    	        if (Character.isDigit(cbuf[i]))
    		{
		    type = type * 10 + cbuf[i] - '0';
                } 
    		else if (cbuf[i] == '[')
    		{
		    state = 1;
		}
    		else
    		{
    		    name.append(cbuf[i]);
    		    state = 2;
                }
    		break;
    	    case 1:
    	        if (Character.isDigit(cbuf[i]))
    		{
    		    count = count * 10 + cbuf[i] - '0';
    		}
    		else if (cbuf[i] == ']')
    		{
    		    state = 2;
    		}
    		else
    		{
    		    name.append(cbuf[i]);
    		    state = 2;
                }
    		break;
    	    default:
		name.append(cbuf[i]);
    		break;
    	    }
    	}
    	
    	// A missing or zero count means a single instance, while an unclosed "3[2" still gives
    	// count 2 with an empty name.
    	if (count == 0)
    	{
    	    count = 1;
    	}

    	String nameStr = name.toString();
    	// An empty name, as in "1000", becomes "fb_" followed by the counter, e.g. fb_0 for the
    	// first such object.
    	if (nameStr.length() == 0)
    	{
    	    nameStr = "fb_" + (this.nonameCounter++);
	}
    	
    	// Construct lmObject
    	for (int i = 0; i < count; i ++)
    	{
	    lmObjects.add(new LmObject(this, nameStr, type));
        }
    }
    
    // parseBody -----------------------------------------------------------------------------
    
    protected void parseBody(BufferedReader reader) throws IOException
    {
        Vector lines = new Vector();
        String line = null;
        
        while((line = reader.readLine()) != null)
        {
            // Trim the line - to prevent embedded spaces to cause trouble
            line = line.trim();

            // Check comments
            if (isComment(line))
            {
                // Check if it is special construct to process
                processComment(line);
                // Comment lines neither end a section nor join one; processComment only picks out
                // the device label.
                continue;
            }
            
            // Lines before the first section prefix collect into a leading group whose first line
            // never starts with VAR or FILE, so processSection ignores it.
            if (startsSection(line))
            {
                // End of current section...
                processSection(lines);
                lines = new Vector();
            }

            // Blank lines are dropped, while a section header line is stored as the first line of
            // the new section.
            if (line.length() > 0)
            {
                lines.add(line);
            }
        }
        // Flushes the final section, which has no following prefix to close it.
        processSection(lines);
    }
    
    
    protected boolean isComment(String line)
    {
        line = line.trim();
        return line.startsWith(COMMENT_PREFIX);
    }
    
    protected void processComment(String line)
    {
        if(line.startsWith(DEVLABEL_PREFIX))
        {
            // The last character is dropped: "#SV{DEVLABEL:Room 1}" gives "Room 1".
            this.deviceLabel = line.substring(DEVLABEL_PREFIX.length(), line.length() - 1);
        }
    }
    
    protected boolean startsSection(String line)
    {
        for (int i = 0; i < SECTIONS.length; i ++)
        {
            // A plain prefix test, so any line starting with VAR, MSG, FILE or NVVAL opens a
            // section.
            if (line.startsWith(SECTIONS[i]))
            {
                return true;
            }
        }
        return false;
    }
    
    protected void processSection(Vector lines)
    {
        Debug.message("Process section: " + (lines.size() > 0 ? lines.elementAt(0) : "empty"));
        if ((lines == null) || (lines.size() == 0))
        {
            return;
        }
        
        String line = lines.elementAt(0).toString();
        // Sections starting with MSG or NVVAL are collected, but nothing is built from them.
        if (line.startsWith(VAR_PREFIX))
        {
            NetworkVariable var = new NetworkVariable(this, lines);
            addVariable(var);
        }
        if (line.startsWith(FILE_PREFIX))
        {
            processFile(lines);
        }
    }
    
    /**
    	Adds variable to the the correct FBlock in the definition
    */
    protected void addVariable(NetworkVariable var)
    {
        if (var != null)
        {
        	int fbs[] = var.getFnBlocks();
	        if (var.isLmObjectRef() && (fbs != null))
                {
		    // A single referenced block with an array puts one copy per element into both nvList
		    // and that block; an array size of 3 with blocks {2} gives three entries on
		    // lmObjects[2].
		    if ((fbs.length == 1) && (var.getArraySize() > 1))
		    {
		        // Array duplication within a single block
		        int i = 0; while (i < var.getArraySize())
		        {
			    int fb = fbs[0];
			    nvList.add(var);
			    ((LmObject)lmObjects.elementAt(fb)).addVariable(var);
			    // Each further copy is duplicated from the previous one, so the first entry is the
			    // original object.
			    var = var.duplicate();
                            i ++;
		        }
		    }
		    else
                    {
                        // With several blocks, or a scalar, the array size is not expanded: one
                        // copy per block goes to nvList, and a copy is attached only when its
                        // index lies inside lmObjects.
                        for (int i = 0; i < fbs.length; i ++)
        		{
                            nvList.add(var);
        		    if ((0 <= fbs[i]) && (fbs[i] < lmObjects.size()))
                            {
                                ((LmObject)lmObjects.elementAt(fbs[i])).addVariable(var);
		            }
        		    var = var.duplicate();
		        }
		    }
	        }
	        // Non lm object
                else
                {
                    // Unreferenced arrays add one nvList entry per element, and scalars add a
                    // single entry.
                    if (var.getArraySize() > 1)
        	    {
        	        int i = 0; while (i < var.getArraySize())
                        {
        		    nvList.add(var);
			    var = var.duplicate();
			    i ++;
		        }
                    }
                    else
                    {
                        nvList.add(var);
                    }
                }
	    }
    }

    /**
    	Adds resource file variables to the FBlock
    */
    protected void addCp(NetworkVariable var)
    {
        if (var != null)
        {
        	int fbs[] = var.getFnBlocks();
	        if (var.isLmObjectRef() && (fbs != null))
                {
                    // Divided CPs follow the multi-block rule of addVariable: one copy per block,
                    // attached only to in-range blocks.
                    if (var.isCpDivided())
                    {
                        for (int i = 0; i < fbs.length; i ++)
        		{
                            nvList.add(var);
        		    if ((0 <= fbs[i]) && (fbs[i] < lmObjects.size()))
                            {
                                ((LmObject)lmObjects.elementAt(fbs[i])).addVariable(var);
		            }
        		    var = var.duplicate();
		        }
                    }
                    else
                    {	// Array is repeated for each block
			// Otherwise each in-range block gets its own full set of array elements, so blocks
			// {0,1} with array size 2 give four nvList entries. Out-of-range blocks add nothing,
			// even to nvList, and an array size of 0 adds nothing.
			for (int i = 0; i < fbs.length; i ++)
        		{
        		    if ((0 <= fbs[i]) && (fbs[i] < lmObjects.size()))
                            {
        		        // Repeat add variable for each variable in the array
        		        NetworkVariable varbuf = var;
        		        // varbuf restarts from the same var for every block, so that one object is
        		        // the first element of each block's set.
        		        for (int k = 0; k < var.getArraySize(); k ++)
        		        {
            			    nvList.add(varbuf);
			            ((LmObject)lmObjects.elementAt(fbs[i])).addVariable(varbuf);
        			    varbuf = varbuf.duplicate();
                                }
			    }
                        }
                    }
                }
                // Non lm object
                else
                {
                    // Same per-element expansion as for unreferenced variables in addVariable.
                    if (var.getArraySize() > 1)
        	    {
        	        int i = 0; while (i < var.getArraySize())
                        {
        		    nvList.add(var);
			    var = var.duplicate();
			    i ++;
		        }
                    }
                    else
                    {
                        nvList.add(var);
                    }
                }
	    }
    }
    
    /**
    	Process template or value file
    */
    protected void processFile(Vector lines)
    {
    	// Change string elements to the plain text
    	for (int i = 0; i < lines.size(); i ++)
    	{
    	    // Quoted lines are decoded in place so that LmFile sees plain characters; the quote
    	    // character itself stays.
    	    String line = lines.elementAt(i).toString();
    	    if (line.startsWith("\""))
    	    {
    	    	line = decodeString(line);
    	        lines.setElementAt(line, i);
            }
        }
        
        // Template CPs are added to the variables
        LmFile lmFile = new LmFile(this, lines);
        // Only template files contribute variables, through addCp; a value file is just stored,
        // and a file that is neither is discarded.
        if (lmFile.isTemplate())
        {
            this.templateFile = lmFile;
            for (Enumeration e = lmFile.cpList.elements(); e.hasMoreElements();)
            {
        	addCp((NetworkVariable)e.nextElement());
            }
        }
        else if (lmFile.isValue())
        {
            this.valueFile = lmFile;
        }
    }
    
}
