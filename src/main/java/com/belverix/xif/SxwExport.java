/*
 * Builds a text document from a parsed XIF device description: it parses the content XML out of a
 * template zip archive, fills it through SxwPageWriter, and writes a copy of the archive with that
 * entry replaced. export runs the steps in order: loadTemplateContent parses the template entry,
 * setVars fills named text variables, analyzeXif walks the LM objects and then the leftover
 * variables, and saveContent rebuilds the zip. export stores mainXif, and extractRange reads it
 * for enum lookups, so range formatting relies on export having started. The resource field
 * supplies the types, names, comments, units and data holders for every variable, and system
 * properties can override the template path, entry name and variable suffix.
 */
package com.belverix.xif;

import com.belverix.lns.Enums;
import com.belverix.lns.Ldrf;
import com.belverix.lns.SimpleFormat;
import com.belverix.lns.TypeCatalog;
import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Array;
import com.belverix.lns.data.HolderInterface;
import com.belverix.util.StringUtils;
import com.belverix.xml.DoctypeFilter;
import com.belverix.xml.Loader;
import com.belverix.xml.Walker;
import com.belverix.xml.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *  SxwExport Document Writer
 *
 **/

public class SxwExport {
  // Naming convention for Neuron 'C' semi-explicit data
  String varSuffix = "_1";
  // Document template archive
  String template = "ooo/tabdoc.sxw";
  /**
   * Name of the zip entry that is parsed as the template and later replaced in the output; loading
   * and saving both match entries against this same value.
   */
  String content  = "content.xml";
  // Used to extract resource name
  String xifSuffix = ".xif";
  /** The resource name will be a file name passed here. */
  String xifPath = "";
  // Resolver for resource file references
  DynamicDataFormat resource = new DynamicDataFormat();
  /**
   * Assigned by export and read by extractRange to build the enum formatter, so export must run
   * before any enum range is formatted.
   */
  XifDocument mainXif;

  // -------------------------------------------------------------------
  // Customization
  // -------------------------------------------------------------------

  /** */
  public SxwExport() {
    // For example:
    // set declaration by specifying property -Dcom.belverix.xif.SxwExport.varSuffix=_mine:
    varSuffix = System.getProperty(getClass().getName()+".varSuffix", varSuffix);
    // Same property scheme for the archive path and entry name; without a property the field keeps
    // its default.
    template = System.getProperty(getClass().getName()+".template", template);
    content = System.getProperty(getClass().getName()+".content", content);
  }

  /**
   *  Valid: full path or path relative to user.dir
   **/
  public void setXifPath(String path) {
    xifPath = path;
  }

  // -------------------------------------------------------------------
  // Main exec
  // -------------------------------------------------------------------

  /** */
  public void export(XifDocument xif, File fout) throws IOException {
    // Stored before anything else because extractRange, reached through analyzeXif, needs this
    // document's program ID.
    mainXif = xif;
    // Load template content from the zip archive
    Walker doc = loadTemplateContent();
    // The writer's constructor removes the pattern tables from office:body, so it must exist
    // before setVars and analyzeXif append content there.
    SxwPageWriter page = new SxwPageWriter(doc.findElement("office:body"));
    setVars(xif, page);
    analyzeXif(xif, page);
    // saveContent reopens the archive at the template path, so that file must still be readable at
    // this point.
    saveContent(doc, fout);
  }

  /** Set context variables */
  public void setVars(XifDocument xif, SxwPageWriter writer) {
    // Remove .xif extension from the resource name
    File file = new File(xifPath);
    String name = file.getName();
    // The suffix match ignores case, so "dev/Pump.XIF" gives "Pump"; a name without the suffix is
    // used whole, and the default empty path gives an empty name.
    if(name.toLowerCase().endsWith(xifSuffix)) {
      name = name.substring(0, name.length()-xifSuffix.length());
    }
    writer.setVariable("templateName", name);

    // Resource name for variable declarations
    Ldrf type = TypeCatalog.getUcpt(xif.getProgramID(), resource.scope);
    // With no type found for the program ID, resourceName keeps whatever value the template holds.
    if(type != null) {
      String set = type.getSet();
      // First token is the resource name
      String[] tokens = StringUtils.split(set);
      // Only the first token of the set string is used.
      writer.setVariable("resourceName", tokens[0]);
    }
  }

  // -------------------------------------------------------------------
  // Content
  // -------------------------------------------------------------------

  /** NV data */
  protected void analyzeXif(XifDocument xif, SxwPageWriter page) {
    // Totals handed to nodeForm: LM object count, external variable count and config property
    // count.
    int lmc = 0;
    int nvc = 0;
    int ncc = 0;

    Vector fbList = xif.getUniqueLmObjs();
    Vector nxList = xif.getNonFbVariables();

    lmc = fbList.size();
    // Initial guess
    ncc = nxList.size();

    // Count LM object externals
    Enumeration e = fbList.elements();
    while(e.hasMoreElements()) {
      LmObject lm = (LmObject)e.nextElement();
      // Each object adds the larger of its input and output counts, e.g. 3 inputs and 5 outputs
      // add 5.
      nvc += Math.max(lm.listInputVariables().size(), lm.listOutputVariables().size());
      ncc += lm.listConfigProperties().size();
    }

    // The totals are passed before any object is written; SxwPageWriter's nodeForm ignores them.
    page.nodeForm(lmc, nvc, ncc);

    // Extract LM objects
    Enumeration e1 = fbList.elements();
    while(e1.hasMoreElements()) {
      LmObject lm = (LmObject)e1.nextElement();
      analyzeLmObject(lm, page);
    }

    // Print out non-FB variables
    analyzeExtraNvs(nxList, page);
  }

  /** */
  protected void analyzeLmObject(LmObject lm, SxwPageWriter page) {
    // Collect
    Vector nviList = lm.listInputVariables();
    Vector nvoList = lm.listOutputVariables();
    Vector nciList = lm.listConfigProperties();

    // Count LM object configs
    int ncc = nciList.size();
    // Extract count of this function block
    int fbc = lm.getCount();

    String desc;
    // Type numbers below 20000 get the LonMark label and all others the user label, e.g. type 3
    // gives "LonMark Object #3".
    if(lm.getType() < 20000) {
      desc = "LonMark Object #"+lm.getType();
    } else {
      desc = "User Object #"+lm.getType();
    }
    // Register the client function block (function profile)
    String lmName = lm.getName();
    // Must come before printNvs because it creates the tables that this object's rows are appended
    // to.
    page.lmObjectForm(lmName, desc, fbc);

    // NVIs
    printNvs("nviForm", nviList, page);
    // NVOs
    printNvs("nvoForm", nvoList, page);

    // NCIs
    if(ncc > 0) {
      // The config block is written only when the object has config properties.
      page.nciObjectForm(ncc);
      printNvs("nciForm", nciList, page);
    }
  }

  /** */
  protected void analyzeExtraNvs(Vector list, SxwPageWriter page) {
    // An empty list writes nothing, not even the extra heading hooks.
    if(list.size() > 0) {
      page.nciExtra();
      page.nciObjectForm(list.size());
      // Common variables
      printNvs("nciForm", list, page);
    }
  }

  /** */
  protected void printNvs(String cmd, Vector list, SxwPageWriter page) {
    // There is no loop increment: i advances by count at the end, which skips config properties
    // already merged into an array entry.
    for(int i = 0; i < list.size(); ) {
      NetworkVariable var = (NetworkVariable)list.get(i);
      String name = var.getName(varSuffix);
      String type = resource.extractRootType(var);

      String description = var.getDescription();
      // An empty XIF description falls back to the resource comment, and an empty function name
      // then falls back to that description.
      if(description == null || description.length() == 0) {
        description = resource.extractCommentFromResource(var);
      }
      String function    = resource.extractNameFromResource(var);
      if(function == null || function.length() == 0) {
        function = description;
      }

      String unit = resource.extractUnitFromResource(var);

      // Format range string
      String range = extractRange(var);
      // Format default value
      String defValue = resource.format(var, var.getDefaultRawValue());
      // The unit is appended in brackets, e.g. default "20" with unit "C" becomes "20 [C]".
      if(unit != null && unit.length() > 0) {
        defValue += " ["+unit+"]";
      }

      int count = 1;
      // Consecutive config properties of the same type are shown as one array entry
      if(var.isCp()) {
        String tstr = var.getTypeString();
        for(int c = i+1; c < list.size(); c++) {
          NetworkVariable next = (NetworkVariable)list.get(c);
          if(!tstr.equals(next.getTypeString())) break;
          count++;
        }
      }
      // Format screen output
      if(cmd.startsWith("nvi")) {
        page.nviForm(name, type, function, description, range, defValue);
      } else if(cmd.startsWith("nvo")) {
        page.nvoForm(name, type, function, description, range, defValue);
      } else {
        // Config names are replaced by the UCPT or SCPT string when present, then given the array
        // suffix, e.g. "[3]"; their description always comes from the resource.
        if(var.isUcpt()) {
          name = var.getUcptString();
        } else if(var.isScpt()) {
          name = var.getScptString();
        }
        if(count > 1) {
          name += "["+count+"]";
        }
        description = resource.extractCommentFromResource(var);
        page.nciForm(name, type, function, description, range, defValue);
      }
      // Warn about types ending with an unresolved numeric suffix
      if(!checkType(type)) {
        System.err.println("Warning - suspicious var: "+name+" type: "+type);
      }
      // Adding count, not 1, keeps merged properties from being printed again.
      i += count;
    }
  }

  /** */
  protected String extractRange(NetworkVariable var) {
    return extractRange(resource.extractDataHolder(var));
  }

  /** */
  protected String extractRange(HolderInterface holder) {
    if(holder == null) return "";
    // Enums list their identifiers in order separated by commas, e.g. "off, on"; an unresolved
    // enum type yields "".
    if(holder instanceof com.belverix.lns.data.Enum) {
      com.belverix.lns.data.Enum en = (com.belverix.lns.data.Enum)holder;
      SimpleFormat simple = new SimpleFormat(mainXif.getProgramID(), resource.scope);
      Enums.Type type = simple.findEnumType(en.getSelector(), en.getRef());
      if(type != null) {
        StringBuffer buf = new StringBuffer();
        Iterator i = type.getOrderedIds().iterator();
        while(i.hasNext()) {
            buf.append(i.next());
            if(i.hasNext()) buf.append(", ");
        }
        return buf.toString();
      } else {
        return "";
      }
    } else if(holder instanceof Aggregate) {
      // One line per member as ".name: range"; nested holders recurse, and the lines are joined
      // with "\n", which the page writer turns into line breaks.
      StringBuffer buf = new StringBuffer();
      Aggregate ag = (Aggregate)holder;
      for(int i = 0; i < ag.getChildCount(); i++) {
        Aggregate.Member member = ag.getMember(i);
        buf.append("."+member.getProgramName());
        buf.append(": ");
        buf.append(extractRange(member.getHolder()));
        if(i+1 < ag.getChildCount()) {
          buf.append("\n");
        }
      }
      return buf.toString();
    } else if(holder instanceof Array) {
        // Arrays show only the range of their first item; an empty array yields "".
        Array ar = (Array)holder;
        if(ar.getSize() > 0) {
          return extractRange(ar.getItem(0));
        } else {
          return "";
        }
    } else {
      // Scalars print as "<min; max>", e.g. "<0; 100>".
      return "<"+holder.getMin()+"; "+holder.getMax()+">";
    }
  }

  /** Returns false if the type ends with '_' followed by digits or '?' */
  protected boolean checkType(String type) {
    // --------------------------------------------------
    // FSM
    // --------------------------------------------------
    int mode = 0;
    // Modes: 0 outside a suffix, 1 just after '_', 2 inside digits or '?' after '_'; only the
    // final mode counts, so "ABC_12" and "A__3" end in 2 and fail, "A_1B" returns to 0 and passes,
    // and an empty type passes.
    char[] buf = type.toCharArray();
    for(int i = 0; i < buf.length; i++) {
      switch(mode) {
      case 0:
        if(buf[i] == '_') {
          mode = 1;
        }
        break;
      case 1:
        if(Character.isDigit(buf[i]) || buf[i] == '?') {
          mode = 2;
        } else {
          mode = (buf[i] == '_') ? 1 : 0;
        }
        break;
      case 2:
        if(!(Character.isDigit(buf[i]) || buf[i] == '?')) {
          mode = (buf[i] == '_') ? 1 : 0;
        }
        break;
      }
    }
    return(mode != 2);
  }

  // -------------------------------------------------------------------
  // File
  // -------------------------------------------------------------------

  /** */
  protected Walker loadTemplateContent() throws IOException {
    // Loads XML, no null returns
    Loader loader = new Loader();
    // Stays null when parsing fails; the SAX error is printed and turned into an IOException at
    // the end.
    Walker walker = null;
    try {
      System.out.println("Loading content pattern: "+template+"/"+content);
      ZipFile zip = new ZipFile(template);
      Document xmlDocument;
      try {
        ZipEntry entry = zip.getEntry(content);
        if(entry == null) {
          // This IOException is not caught by the SAX handlers below and leaves the method
          // directly.
          throw new IOException("Entry \"" + content +"\" not found!");
        }
        // Parse the content XML
        xmlDocument = loader.load(new DoctypeFilter(zip.getInputStream(entry)), "UTF-8");
      } finally {
        // The archive is closed whether or not parsing succeeds; the DOM is complete by then.
        zip.close();
      }

      // Normalizing merges adjacent text nodes so later text lookups see single nodes.
      xmlDocument.getDocumentElement().normalize();
      walker = new Walker(xmlDocument);
      System.out.println("OK.");
      
    } catch(SAXParseException err) {
      System.err.println(err);
    } catch(SAXException e) {
      // When the SAX exception wraps another one, the wrapped one's trace is printed instead.
      Exception x = e.getException();
      ((x == null) ? e : x).printStackTrace();
    }
    if(walker == null) {
      throw new IOException("SAX parse exception");
    }
    return walker;
  }

  /** Copy the template archive, replacing the content entry */
  public void saveContent(Walker doc, File outFile) throws IOException {
    // Every template entry is copied byte for byte except the content entry, which is replaced by
    // the serialized DOM.
    ZipFile             inZip = new ZipFile(template);
    ZipOutputStream    outZip = null;
    byte[]              buffer = new byte[1024];
    
    try {
      outZip = new ZipOutputStream(new FileOutputStream(outFile));
      for(Enumeration e = inZip.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = (ZipEntry)e.nextElement();
        // NB: changes the timestamp
        if(entry.getName().equals(content)) {
          // The fresh entry carries only the name, so size and checksum are computed from the new
          // XML as it is written.
          entry = new ZipEntry(content);
          outZip.putNextEntry( entry );
          
          XmlWriter writer = new XmlWriter(outZip);
          writer.setIndent(0);
          writer.write(doc.document);
          
        } else {
          InputStream is = inZip.getInputStream( entry );
          outZip.putNextEntry( entry );
          int             bytesRead;
          // Copies in 1024-byte chunks until read returns -1.
          while( (bytesRead = is.read( buffer )) != -1 ) {
            outZip.write( buffer, 0, bytesRead );
          }
        }
      }
      // Closing inside try lets errors from finishing the archive propagate; the repeat close in
      // finally ignores its own errors.
      outZip.close();
    } finally {
      try { if(outZip != null) outZip.close(); } catch(IOException ignored) {}
      try { inZip.close(); } catch(IOException ignored) {}
    }
  }

  // -------------------------------------------------------------------
  // Static
  // -------------------------------------------------------------------

  /** */
  public static void usage() {
    System.out.println("Usage: java "+SxwExport.class.getName()+" device.xif device.sxd");
  }

  /** */
  public static void main(String[] args) throws IOException {
    // With fewer than two arguments only the usage line is printed.
    if(args.length < 2) {
        usage();
    } else {
      System.out.println("XIF to OpenOffice SXW");
      // Read XIF
      System.out.println("Parsing: "+args[0]);
      FileInputStream fis = new FileInputStream(args[0]);
      XifDocument xif = new XifDocument(fis);
      fis.close();
      System.out.println("Device:  "+xif.getDescription());
      System.out.println("Exporting: "+args[1]);
      
      // Exec
      File fout = new File(args[1]);

      // Main process
      SxwExport sxw = new SxwExport();
      // The path is passed separately so setVars can derive the template name from the file name.
      sxw.setXifPath(args[0]);
      sxw.export(xif, fout);
      System.out.println("Bye.");
    }
  }

}
