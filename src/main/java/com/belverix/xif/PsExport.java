/*
 * Turns a parsed device description into a PostScript program. It first copies a PostScript
 * routine resource line by line to the output, then appends drawing calls. analyzeXif writes one
 * nodeForm call sized from totals over all objects. It then writes one lmObjectForm block per
 * unique object with its input, output and configuration rows, then a block for entries tied to no
 * object, and ends with showpage. The routine path and the name suffix come from system properties
 * read in the constructor, and main runs the whole conversion from two file paths.
 */
package com.belverix.xif;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class PsExport {

    /**
     * Classpath resource copied ahead of all drawing calls; the leading slash makes
     * getResourceAsStream treat it as an absolute classpath path.
     */
    String routine = "/resources/lm_graph.ps";
    
    /**
     * Suffix handed to getName for every printed entry.
     */
    String varSuffix = "_1";
    
    public PsExport() {
                
        // The property key is built from the runtime class name, so a subclass reads its own keys
        // rather than this class's.
        routine = System.getProperty(getClass().getName() + ".routine", routine);
        
        varSuffix = System.getProperty(getClass().getName() + ".varSuffix", varSuffix);
        
    }
    
    public void export(XifDocument xif, OutputStream os) throws IOException {
        
        // Autoflush pushes each println to the stream; the stream is not closed here, so the
        // caller keeps ownership (main closes it after export).
        PrintWriter out = new PrintWriter(os, true);
        
        // The routine goes out before any drawing call, since the interpreter reads the output top
        // to bottom.
        copyRoutine(out);
        analyzeXif(xif, out);     
                
    }
    
    protected void copyRoutine(PrintWriter out) throws IOException {
        InputStream is = getClass().getResourceAsStream(routine);
        // Decodes the resource with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        try {
            while ( (line = reader.readLine()) != null) {
                out.println(line);            
            }
        } finally {
            // The finally block closes the reader, and with it the resource stream, even when
            // reading or writing fails.
            reader.close();
        }
    }
    
    protected void analyzeXif(XifDocument xif, PrintWriter out) throws IOException {
        
        int lmc = 0;
        int nvc = 0;
        int ncc = 0;
        Vector fbList = xif.getUniqueLmObjs();
        Vector nxList = xif.getNonFbVariables();
     
        lmc = fbList.size();
        // The configuration total starts with the unattached entries, counted by runs of equal
        // type.
        ncc = countUniqueCps(nxList);
        
        Enumeration e = fbList.elements();
        while (e.hasMoreElements()) {
            LmObject lm = (LmObject) e.nextElement();
            // Each object adds the larger of its input and output counts, the same value
            // analyzeLmObject later passes to lmObjectForm; e.g. 3 input names and 5 output names
            // add 5.
            nvc += Math.max(countUniqueNvs(lm.listInputVariables()), countUniqueNvs(lm.listOutputVariables()));
            ncc += countUniqueCps(lm.listConfigProperties());            
        }
        
        // E.g. "2 8 4 nodeForm", followed by a blank line from the embedded newline.
        out.println(lmc + " " + nvc + " " + ncc + " nodeForm\n");
        
        Enumeration fbEnum = fbList.elements();
        while (fbEnum.hasMoreElements()) {
            analyzeLmObject(xif, (LmObject) fbEnum.nextElement(), out);
        }
        
        analyzeExtraNvs(nxList, out);        
        out.println("showpage");
        
    }
    
    protected void analyzeLmObject(XifDocument xif, LmObject lm, PrintWriter out) throws IOException {
        
        Vector nviList = lm.listInputVariables();
        Vector nvoList = lm.listOutputVariables();
        Vector nciList = lm.listConfigProperties();    
        
        int nvc = Math.max(countUniqueNvs(nviList), countUniqueNvs(nvoList));
        int ncc = countUniqueCps(nciList);
        String desc;
        
        // Types below 20000 get the first label; 20000 and above get the user label.
        if (lm.getType() < 20000) {
            desc = "LonMark Object #" + lm.getType();                
        } else {
            desc = "User Object #" + lm.getType();
        }    

        String name = lm.getName();
        // fbList holds one object per name, so a single block stands for all objects with that
        // name, shown as e.g. "Name [3]".
        int objCount = xif.getLmObjCount(name);

        if (objCount > 1) {
            name += " [" + objCount + "]";            
        }

        out.println("(" + name + ") (" + desc + ") " + nvc + " " + ncc + " lmObjectForm");
        printNvs("nviForm", nviList, out);
        printNvs("nvoForm", nvoList, out);
        // The configuration sub-block is written only when at least one configuration group
        // exists.
        if (ncc > 0) {
            out.println(ncc + " nciObjectForm");
            printNvs("nciForm", nciList, out);
        }       
        
        out.println();
        
    }
    
    /**
     * Writes unattached entries as one extra configuration block, or nothing when the list is
     * empty.
     */
    protected void analyzeExtraNvs(Vector list, PrintWriter out) throws IOException {
        if (list.size() > 0) {
            out.println("nciExtra " + list.size() + " nciObjectForm");
            printNvs("nciForm", list, out);
            out.println();
        }
    }
    
    /**
     * Counts runs of adjacent equal names rather than distinct names overall; e.g. a, a, b, a
     * gives 3, and an empty list gives 0.
     */
    protected int countUniqueNvs(Vector list) {
        int count = 0;
        String lastName = null;
        Enumeration e = list.elements();
        while(e.hasMoreElements()) {
            NetworkVariable var = (NetworkVariable)e.nextElement();
            String currentName = var.getName();
            if (lastName == null || !lastName.equals(currentName)) {
                count++;
            } 
            lastName = currentName;
        }
        return count;
    }
    
    /**
     * Same run counting as countUniqueNvs, keyed on the type string instead of the name.
     */
    protected int countUniqueCps(Vector list)  {
        int count = 0;
        String lastName = null;
        Enumeration e = list.elements();
        while(e.hasMoreElements()) {
            NetworkVariable var = (NetworkVariable)e.nextElement();
            String currentName = var.getTypeString();
            if (lastName == null || !lastName.equals(currentName)) {
                count++;
            }
            lastName = currentName;
        }
        return count;
    }
    
    protected void printNvs(String cmd, Vector list, PrintWriter out)  throws IOException {                
        // The index is advanced at the end of the body by the number of rows merged, not in the
        // loop header.
        for (int i=0; i<list.size();) {            
            NetworkVariable var = (NetworkVariable)list.get(i);
            String name = var.getName(varSuffix);
            String type = var.getTypeString();
            int count = 1;
            // Only entries whose isCp is true absorb the entries right after them that have the
            // same type string; e.g. three adjacent ones of type X print as "(first[3]) (X)
            // nciForm", using only the first entry's name.
            if (var.isCp()) {
                for (int c=i+1; c<list.size(); c++) {
                    NetworkVariable next = (NetworkVariable)list.get(c);
                    if (type.equals(next.getTypeString())) {
                        count++;
                    } else {
                        break;
                    }
                }
            }
            if (count > 1) {
                out.println("(" + name + "[" + count + "]) (" + type + ") " + cmd);
            } else {
                out.println("(" + name + ") (" + type + ") " + cmd);
            }
            // A failed check only logs a warning; the row is still written.
            if(!checkType(type)) {
                System.err.println("Warning - suspicious var: " + name + " type: " + type);
            }
            i += count;
        }
    }
    
    /**
     * Returns false only when the string ends with an underscore followed by one or more digits or
     * '?' characters; e.g. "abc_12" gives false, while "abc_1a" and "abc_" give true.
     */
    protected boolean checkType(String type) {
        int mode = 0;
        char[] buf = type.toCharArray();
        for (int i=0; i<buf.length; i++) {
            switch(mode) {
                case 0: // Scanning for underscore
                    if (buf[i] == '_') {
                        mode = 1;
                    } 
                    break;
                case 1: // Scanning first byte for digit or '?'
                    if (Character.isDigit(buf[i]) || buf[i] == '?') {
                        mode = 2;
                    } else {
                        mode = (buf[i] == '_') ? 1 : 0;
                    }
                    break;
                case 2: // Scanning second byte for digit or '?'
                    if (!Character.isDigit(buf[i]) && buf[i] != '?') {
                        mode = (buf[i] == '_') ? 1 : 0;
                    }                    
                    break;
            }
        }
        return mode != 2;
    }

    public static void usage() {
        System.out.println("Usage: java com.belverix.xif.PsExport device.xif device.ps");
    }
    
    /**
     * The input stream is closed as soon as the document is parsed, since export works from the
     * parsed object alone.
     */
    public static void main(String[] args) throws IOException {        
        if (args.length < 2) {
            usage();
        } else {            
            System.out.println("XIF to Postscript");                         
            System.out.println("Parsing: " + args[0]);
            FileInputStream fis = new FileInputStream(args[0]);            
            XifDocument xif = new XifDocument(fis);  
            fis.close();
            System.out.println("Device:  " + xif.getDescription());
            System.out.println("Exporting: " + args[1]);
            FileOutputStream fos = new FileOutputStream(args[1]);
            PsExport ps = new PsExport();
            ps.export(xif, fos);
            fos.close();
            System.out.println("Bye.");            
        }
    }
    
}
