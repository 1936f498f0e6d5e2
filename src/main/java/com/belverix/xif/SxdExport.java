/*
 * Produces a zipped drawing by editing a copy of a zipped template. The template's content entry
 * is parsed into a DOM, and its draw:page element is handed to an SxdPageWriter. analyzeXif then
 * walks the objects and entries much as the PostScript exporter does and adds shapes to that page.
 * saveContent writes a new zip that copies every template entry unchanged except the content
 * entry, which is replaced by the edited document. Unlike the PostScript path, counts here are
 * plain list sizes, and each entry becomes its own shape. The template zip is opened once to load
 * and again to copy, so it must stay readable between the two steps.
 */
package com.belverix.xif;

import com.belverix.xml.DoctypeFilter;
import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SxdExport {
    
    String varSuffix = "_1";
    /**
     * A file-system path opened with ZipFile, so a relative value resolves against the working
     * directory.
     */
    String template = "ooo/diagram.sxd";
    /**
     * Name of the zip entry that is parsed and later replaced in the output.
     */
    String content = "content.xml";
    
    public SxdExport() {       
        
        varSuffix = System.getProperty(getClass().getName() + ".varSuffix", varSuffix);
        template = System.getProperty(getClass().getName() + ".template", template);
        content = System.getProperty(getClass().getName() + ".content", content);
        
    }

    public void export(XifDocument xif, File fout) throws IOException {
        // load content pattern
        Walker doc = loadTemplateContent();
        // create new writer
        SxdPageWriter page = new SxdPageWriter(doc.findElement("draw:page"));
        // The order matters: the page must be filled before saveContent serialises the DOM into
        // the new zip.
        analyzeXif(xif, page);          
        // rewrite as sxd
        saveContent(doc, fout);
    }
    
    protected void analyzeXif(XifDocument xif, SxdPageWriter writer) {
        
        int lmc = 0;
        int nvc = 0;
        int ncc = 0;
        Vector fbList = xif.getUniqueLmObjs();
        Vector nxList = xif.getNonFbVariables();
    
        lmc = fbList.size();
        // The unattached entries count toward the frame's configuration total, so nodeForm
        // reserves room for them.
        ncc = nxList.size();
        
        Enumeration e = fbList.elements();
        while (e.hasMoreElements()) {
            LmObject lm = (LmObject) e.nextElement();
            nvc += Math.max(lm.listInputVariables().size(), lm.listOutputVariables().size());
            ncc += lm.listConfigProperties().size();            
        }
        
        // The frame is appended before any object shape, so it comes first among the page's
        // children.
        writer.nodeForm(lmc, nvc, ncc);
        
        Enumeration fbEnum = fbList.elements();
        while (fbEnum.hasMoreElements()) {
            analyzeLmObject((LmObject) fbEnum.nextElement(), writer);
        }
        
        analyzeExtraNvs(nxList, writer);        
        
    }
    
    protected void analyzeLmObject(LmObject lm, SxdPageWriter writer) {
        
        Vector nviList = lm.listInputVariables();
        Vector nvoList = lm.listOutputVariables();
        Vector nciList = lm.listConfigProperties();    
        
        int nvc = Math.max(nviList.size(), nvoList.size());
        int ncc = nciList.size();
        // The duplicate count comes from the object itself here, not from a lookup in the
        // document.
        int fbc = lm.getCount();
        
        String desc;
        
        if (lm.getType() < 20000) {
            desc = "LonMark Object #" + lm.getType();                
        } else {
            desc = "User Object #" + lm.getType();
        }    

        String lmName = lm.getName();

        if (fbc > 1) {
            lmName += " [" + fbc + "]";            
        }

        writer.lmObjectForm(lmName, desc, nvc, ncc);
        printNvs("nviForm", nviList, writer);
        printNvs("nvoForm", nvoList, writer);
        
        // nciObjectForm draws the enclosing shape and moves the configuration cursor past its top
        // padding before the rows are placed.
        if (ncc > 0) {
            writer.nciObjectForm(ncc);            
            printNvs("nciForm", nciList, writer);
        }       
            
    }
    
    protected void analyzeExtraNvs(Vector list, SxdPageWriter writer) {
        if (list.size() > 0) {
            // nciExtra moves the configuration cursor below the last object block before the
            // unattached block is drawn.
            writer.nciExtra();
            writer.nciObjectForm(list.size());
            printNvs("nciForm", list, writer);
        }
    }
    
    protected void printNvs(String cmd, Vector list, SxdPageWriter writer) {        
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            NetworkVariable var = (NetworkVariable)e.nextElement();
            String name = var.getName(varSuffix);
            String type = var.getTypeString();
            
            // Dispatch uses the command prefix: "nvi" goes to inputs, "nvo" to outputs, and
            // anything else to configuration rows.
            if (cmd.startsWith("nvi")) {
                writer.nviForm(name, type);
            } else if(cmd.startsWith("nvo")) {
                writer.nvoForm(name, type);
            } else {
                writer.nciForm(name, type);
            }
            if(!checkType(type)) {
                System.err.println("Warning - suspicious var: " + name + " type: " + type);
            }
            
        }
    }
    
    /**
     * Same check as the PostScript exporter: it returns false only when the type ends with '_'
     * followed by one or more digits or '?'.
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
    
    protected Walker loadTemplateContent() throws IOException {
        Loader loader = new Loader();
        Walker walker = null;
        try {
            System.out.println("Loading content pattern: " + template + "/" + content);
            // The DOM is fully built before the finally block closes the zip, so the walker never
            // needs the archive.
            ZipFile zip = new ZipFile(template);
            Document xmlDocument;
            try {
                ZipEntry entry = zip.getEntry(content);
                if (entry == null) {
                    // A missing entry raises IOException directly instead of going through the SAX
                    // handling below.
                    throw new IOException("Entry \"" + content + "\" not found!");
                }
                xmlDocument = loader.load(new DoctypeFilter(zip.getInputStream(entry)), "UTF-8");
            } finally {
                zip.close();
            }
            xmlDocument.getDocumentElement().normalize();
            walker = new Walker(xmlDocument);
            System.out.println("OK.");
        } catch (SAXParseException err) {
            System.err.println(err);
        } catch (SAXException e) {
            // A SAXException may wrap the exception that caused it; that inner one is printed when
            // present.
            Exception x = e.getException();
            ((x == null) ? e : x).printStackTrace();
        }
        if (walker == null) {
            throw new IOException("SAX parse exception");
        }
        return walker;                
    }
    
    public void saveContent(Walker doc, File outFile) throws IOException {
                      
        Loader saver = new Loader();       
        ZipFile inZip = new ZipFile(template);
        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(outFile));               
        ZipEntry entry;
        InputStream is;
        // Copy buffer for the entries that are passed through unchanged.
        byte[] buffer = new byte[1024];
        int bytesRead;        
        
        try {        
            for (Enumeration e=inZip.entries(); e.hasMoreElements(); ) {
                entry = (ZipEntry)e.nextElement();
                if (entry.getName().equals(content)) {
                    // A fresh entry with only the name is used, so no stored size or checksum from
                    // the template's entry is carried onto the rewritten content.
                    entry = new ZipEntry(content);
                    outZip.putNextEntry(entry);
                    saver.save(doc.document, outZip);
                } else {
                    is = inZip.getInputStream(entry);
                    // Other entries reuse the template's ZipEntry, keeping their metadata.
                    outZip.putNextEntry(entry);
                    while (( bytesRead = is.read(buffer)) != -1) {
                        outZip.write(buffer, 0, bytesRead);
                    }
                }
            }          
            // Closing inside the try lets write or close errors reach the caller; the close in
            // finally only ensures the file is released when an earlier step throws.
            outZip.close();
        } finally {
            try {
                outZip.close();
            } catch (IOException io) { }
            try {
                inZip.close();
            } catch (IOException io) { }
            
        }
    }

    public static void usage() {
        System.out.println("Usage: java com.belverix.xif.SxdExport device.xif device.sxd");
    }
    
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            usage();
        } else {            
            System.out.println("XIF to OpenOffice SXD");                         
            System.out.println("Parsing: " + args[0]);
            FileInputStream fis = new FileInputStream(args[0]);            
            XifDocument xif = new XifDocument(fis);
            fis.close();
            System.out.println("Device:  " + xif.getDescription());
            System.out.println("Exporting: " + args[1]);
            // export opens the output file itself inside saveContent.
            File fout = new File(args[1]);
            SxdExport sxd = new SxdExport();
            sxd.export(xif, fout);            
            System.out.println("Bye.");            
        }
    }

}
