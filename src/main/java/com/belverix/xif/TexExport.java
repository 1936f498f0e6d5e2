/*
 * Turns a parsed XIF device description into a LaTeX document. main parses the input file into a
 * XifDocument, copies the style library next to the output, publishes device-specific system
 * properties through setEnv, and then calls export. export writes the expanded template, followed
 * by generated sections. For each distinctly named LonMark object, the generated sections list its
 * input and output variables in an nvtable and its configuration properties in a cptable, then
 * list the variables bound to no object. The template path, library path and variable name suffix
 * can be replaced by system properties keyed by the class name, which the constructor reads once.
 */
package com.belverix.xif;

import com.belverix.lns.Ldrf;
import com.belverix.lns.TypeCatalog;
import com.belverix.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
    TexExport is a routine that exports XIF to TeX documentation
    Template file(s) are configurable
*/
public class TexExport 
{
    /**
     * Classpath resource paths, opened with getResourceAsStream; system properties read in the
     * constructor can replace them.
     */
    String routine = "/resources/doc_cz.tex";		// Default routine template
    String library = "/resources/lmlib_cz.sty";		// Default style library
    /**
     * Handed to NetworkVariable.getName for every printed row; the default is "_1".
     */
    String varSuffix = "_1";
    /**
     * setEnv compares this against the lowercased file name, so it must stay lowercase to match
     * anything.
     */
    String xifSuffix = ".xif";
    
    /**
     * Property names are the fully qualified class name plus a suffix, e.g.
     * com.belverix.xif.TexExport.routine; xifSuffix has no such override.
     */
    public TexExport() 
    {
        // Process properties
        routine = System.getProperty(this.getClass().getName() + ".routine", routine);
        library = System.getProperty(this.getClass().getName() + ".library", library);
        varSuffix = System.getProperty(this.getClass().getName() + ".varSuffix", varSuffix);
    }

    /**
        Sets XIF TeX system properties for TEX processing
    */    
    public void setEnv(String xifFilePath, XifDocument xif)
    {
        File file = new File(xifFilePath);
        String name = file.getName();
        // The suffix is stripped case-insensitively, so "my_dev.XIF" becomes "my_dev", and the
        // underscore replacement then gives "my\lowline{}dev".
        if (name.toLowerCase().endsWith(this.xifSuffix))
        {
            name = name.substring(0, name.length() - xifSuffix.length());
        }
        name = StringUtils.replace(name, '_', "\\lowline{}");
        System.setProperty("empty", "");
        System.setProperty("cln.device.name", name);
        // Built from the full file name, extension included, with every dot turned into an
        // underscore: "my_dev.XIF" gives "my_dev_XIF.pdf".
        System.setProperty("cln.device.image", file.getName().replace('.', '_') + ".pdf");
        
        // Resource file of the program ID
        Ldrf type = TypeCatalog.getUcpt(xif.getProgramID(), 3);
        // Without a catalog entry, cln.res.file keeps whatever value it had; otherwise it takes
        // the first token of the entry's set string.
        if (type != null)
        {
            String[] tokens = StringUtils.split(type.getSet());
            System.setProperty("cln.res.file", tokens[0]);
        }
    }

    /**
        Export LonMarc XIF as TeX document
    */
    public void export(XifDocument xif, OutputStream os) throws IOException
    {
        // Auto-flushes on println. The writer is not closed here, so the caller keeps ownership of
        // the stream, and main closes it afterwards.
        PrintWriter out = new PrintWriter(os, true);
        copyRoutine(out);
        analyzeXif(xif, out);
    }

    /**
        Copy routine to the writer
    */
    protected void copyRoutine(PrintWriter out) throws IOException
    {
        // A missing resource yields null, and building the InputStreamReader from it then throws
        // NullPointerException. Each template line is passed through StringUtils.expand before it
        // is printed.
        InputStream is = this.getClass().getResourceAsStream(routine);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        // Copy the routine and expand
        String line = null;
        while((line = reader.readLine()) != null)
        {
            out.println(StringUtils.expand(line));
        }
        
        reader.close();
    }

    /**
        Copy library from Jar to the destination
    */
    protected void copyLibrary(String dest) throws IOException
    {
        // dest is normally the output .tex path, so its parent directory is used, and a bare file
        // name with no parent falls back to the current directory; "out/device.tex" gives the
        // directory "out" and the target "out/lmlib_cz.sty".
        File dir = new File(dest);
        if (!dir.isDirectory())
        {
            dir = dir.getParentFile();
        }
        if (dir == null)
        {
            dir = new File(".");
        }
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        // Only the last path component of the resource path is kept as the target file name.
        File file = new File(library);
        File fout = new File(dir, file.getName());
        // Check for existence of library
        if (!fout.exists())
        {
            // Copy file
            InputStream is = this.getClass().getResourceAsStream(library);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            FileOutputStream os = new FileOutputStream(fout);
            PrintWriter out = new PrintWriter(os, true);
            
            String line = null;
            try
            {
                while((line = reader.readLine()) != null)
                {
                    out.println(StringUtils.expand(line));
                }
            }
            finally
            {
                reader.close();
                out.close();
            }
        }
    }
    
    /**
        Analyze xif parsed output - save to TeX
    */
    protected void analyzeXif(XifDocument xif, PrintWriter out) throws IOException
    {
        // Objects repeated by a count in the self-documentation share one name, so only the first
        // instance of each name gets a section.
        Vector fbList = xif.getUniqueLmObjs();
        Vector nxList = xif.getNonFbVariables();

        // Save lmObjects
        for (Enumeration e = fbList.elements(); e.hasMoreElements();)
        {
            analyzeLmObject((LmObject)e.nextElement(), out);
        }
        analyzeExtraNvs(nxList, out);
        // Only the closing of the document is written here; everything before the generated
        // sections comes from the template copied by copyRoutine.
        out.println("\\end{document}");
    }
    
    /**
        Analyze individual lmObject
    */
    protected void analyzeLmObject(LmObject lm, PrintWriter out) throws IOException
    {
        Vector nviList = lm.listInputVariables();
        Vector nvoList = lm.listOutputVariables();
        Vector nciList = lm.listConfigProperties();
        
        int ncc = nciList.size();

        String desc;
        // Types below 20000 are labelled as LonMark objects and the rest as user objects; \#
        // escapes the hash sign for TeX.
        if (lm.getType() < 20000)
        {
            desc = "LonMark Object \\#" + lm.getType();
        }
        else
        {
            desc = "User Object \\#" + lm.getType();
        }

        // Underscores in the object name become \_{} so that TeX does not read them as subscripts.
        out.println("\\section*{" + StringUtils.replace(lm.getName(), '_', "\\_{}") + " (" + desc + ")" + "}");
        out.println("\\begin{nvtable}{35mm}{35mm}{10mm}{50mm}{20mm}");
        printNvs("IN", nviList, out);
        printNvs("OUT", nvoList, out);
        out.println("\\end{nvtable}");
        // The nvtable is always written, even with no rows, while the cptable appears only when
        // the object has configuration properties.
        if (ncc > 0)
        {
            out.println();
            out.println("\\begin{cptable}{35mm}{45mm}{50mm}{20mm}");
            printNvs("CP", nciList, out);
            out.println("\\end{cptable}");
        }
        out.println();
    }

    /**
        Analyze extra non-fb network variables
    */
    protected void analyzeExtraNvs(Vector list, PrintWriter out) throws IOException
    {
        // Unbound variables appear under one heading as CP rows with no direction cell; an empty
        // list writes nothing at all.
        if (list.size() > 0)
        {
            out.println("\\section*{Node Configuration Parameters}");
            out.println("\\begin{cptable}{35mm}{45mm}{50mm}{20mm}");
            printNvs("CP", list, out);
            out.println("\\end{cptable}");
            out.println();
        }
    }

    /**
        Print vector of network variables, one per row   
    */
    protected void printNvs(String cmd, Vector list, PrintWriter out) throws IOException
    {
        for (Enumeration e = list.elements(); e.hasMoreElements();)
        {
            NetworkVariable var = (NetworkVariable)e.nextElement();
            String name = var.getName(varSuffix);
            String type = var.getTypeString();
            // Escape underlines in the variable name and type
            name = StringUtils.replace(name, '_', "\\_{}");
            type = StringUtils.replace(type, '_', "\\_{}");

            out.print("  \\nvname{" + name + "} ");
            out.print("\\nvtype{" + type + "} ");
            // Only IN and OUT rows get a direction cell, which matches the extra fifth column
            // width given to nvtable compared with cptable.
            if (!cmd.equals("CP"))
            {
                out.print("\\nvdir{" + cmd + "} ");
            }
            out.println();
            // Description and default are fixed placeholder cells, and each row ends with \hline.
            out.println("  \\nvdesc{Description}");
            out.println("  \\nvdef{--} \\hline");
            out.println();

            // Check the unescaped type string
            if (!checkType(var.getTypeString()))
            {
                // The warning goes to standard error and shows the escaped name and type; by this
                // point the row has already been printed.
                System.err.println("Warning - suspicious var: " + name + " type: " + type);
            }
        }
    }

    /**
        Check for fishy types (basically 'array' definitions embedded in type string)
    */
    protected boolean checkType(String type)
    {
        // States: 0 is outside a candidate suffix, 1 is just after an underscore, and 2 is inside
        // a run of digits or '?' following an underscore. Only the final state counts, so a type
        // fails the check when it ends with an underscore followed by one or more digits or '?'.
        // For example, "SNVT_switch_2" returns false, while "SNVT_temp_p" and "UNVT_x_12a" return
        // true.
        int mode = 0;
        char[] buf = type.toCharArray();
        
        for (int i = 0; i < buf.length; i ++)
        {
            switch(mode)
            {
            case 0:
                if (buf[i] == '_')
                {
                    mode = 1;
                }
                break;
            case 1:
                if (Character.isDigit(buf[i]) || (buf[i] == '?'))
                {
                    mode = 2;
                }
                else
                {
                    // A repeated underscore keeps state 1, so "a__3" still ends in state 2 and is
                    // flagged.
                    mode = (buf[i] == '_') ? 1 : 0;
                }
                break;
            case 2:
                if (!Character.isDigit(buf[i]) && (buf[i] != '?'))
                {
                    mode = (buf[i] == '_') ? 1 : 0;
                }
                // in 2, we stay in 2 (loop)
                break;
            }
        }
        
        // An empty string never leaves state 0 and passes the check.
        return mode != 2;
    }
    
    public static void usage()
    {
        System.out.println("Usage: java com.belverix.xif.TexExport device.xif device.tex");
    }

    public static void main(String[] args) throws IOException
    {
        // With fewer than two arguments only the usage line is printed; arguments beyond the
        // second are ignored.
        if (args.length < 2)
        {
            usage();
            return;
        }
        System.out.println("XIF to LaTeX");
        System.out.println("Parsing: " + args[0]);
        FileInputStream fis = new FileInputStream(args[0]);
        XifDocument xif = new XifDocument(fis);
        fis.close();
        System.out.println("Device:  " + xif.getDescription());
        System.out.println("Exporting: " + args[1]);
        FileOutputStream fos = new FileOutputStream(args[1]);
        
	TexExport tex = new TexExport();
	// The library is placed next to the output file. Its lines are expanded before setEnv sets the
	// cln.* properties, while the template that export expands sees those properties.
	tex.copyLibrary(args[1]);
	tex.setEnv(args[0], xif);
	tex.export(xif, fos);
	fos.close();
	System.out.println("Bye.");
    }
    
}
