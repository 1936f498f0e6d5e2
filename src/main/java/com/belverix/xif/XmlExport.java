/*
 * Converts a parsed device interface description (XifDocument) into an XML "device" document and
 * writes it to a stream. analyzeXif fills the root with program id, category, name, description
 * and optional configuration-property file data. It then adds one "object" per LmObject and, when
 * node variables exist, a single "virtual" object; each object's "interface" is filled with
 * "point" elements by printNvs. The field varSuffix is shared state: analyzeXif rewrites it for
 * each object before printNvs reads it to name variables, then restores the configured value for
 * the virtual block.
 */
package com.belverix.xif;

import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlExport {
   /**
    * Suffix passed to NetworkVariable.getName when naming points; replaced from a system property
    * in the constructor and reassigned while analyzeXif runs.
    */
   String varSuffix= "_1";
   
   public XmlExport () {
      // The property key is the runtime class name plus ".varSuffix", so a subclass reads its own
      // key; when it is unset, "_1" is kept.
      varSuffix= System.getProperty (getClass().getName() + ".varSuffix", varSuffix);
   }
   
   public void export (String name, XifDocument xif, OutputStream os) throws IOException {
      analyzeXif (name, xif, os);
   }
   
   protected void analyzeXif (String name, XifDocument xif, OutputStream os) throws IOException {
      Vector fbList= xif.lmObjects;
      Vector nxList= xif.getNodeVariables ();
      String label= xif.getDeviceLabel();
      if (label != null  &&  label.length() > 0)
         name= label;
      System.out.println ("Device label: " + name);

      Loader l= new Loader ();
      Document xdoc= l.createDocument ();
      Element root= xdoc.createElement ("device");
      xdoc.appendChild (root);

      ElementAdapter device= new ElementAdapter (root);
      device.setText ("program_id", xif.getProgramIDString());

      // The category comes from the "category" system property, defaulting to "extension-lon".
      String category= System.getProperty ("category", "extension-lon");
      device.setText ("category", category);
      device.setText ("name", name);
      device.setText ("description", xif.getDescription());
      device.setAttribute ("count", "max", "32");
      if (xif.templateFile != null) {
         System.out.println ("CP file size: " + xif.templateFile.getSize ());
         // The size attribute is always taken from the template file; the hex content comes only
         // from the value file, and a size mismatch between the two only prints a warning.
         device.setAttribute ("cpfile", "size", "" + xif.templateFile.getSize ());
         if (xif.valueFile != null) {
            byte[] data= xif.valueFile.getValueData ();
            device.setText ("cpfile", NumberUtils.byteArrayToHexString (data));
            if (xif.templateFile.getSize() != xif.valueFile.getSize()) {
               System.err.println ("Warning: template file size(" + xif.templateFile.getSize() + ") " +
                  "doesn't match value file size(" + xif.valueFile.getSize () + ")");
            }
         }
      }
      else
         System.out.println ("No CP file found.");

      // iterate over fb and add objects
      int     counter= 1;
      // The counter restarts at 1 whenever an object's name differs from the previous one.
      // Example: names A, A, B give counters 1, 2, 1, suffixes "_1", "_2", "_1" and, if A has a
      // count above 1, handles "A[0]" and "A[1]".
      String  lastName= "?";
      // Keeps the configured suffix so the virtual block can use it after the loop has overwritten
      // varSuffix.
      String  nxSuffix= varSuffix;
      Enumeration e= fbList.elements ();
      while (e.hasMoreElements ()) {
         LmObject  lm= (LmObject) e.nextElement ();
         
         String  objName= lm.getName();
         if (! lastName.equals (objName))
            counter= 1;
         // Must be set before analyzeLmObject runs, because printNvs reads varSuffix to build each
         // point name.
         varSuffix= "_" + counter;
         String objSuffix= "[" + (counter - 1) + "]";
         
         Element obj= xdoc.createElement ("object");
         // The bracketed index is added to the handle only when the object's count is above 1.
         if (lm.getCount() > 1)
            obj.setAttribute ("handle", objName + objSuffix);
         else
            obj.setAttribute ("handle", objName);
         
         Element ifc= xdoc.createElement ("interface");
         // Runs after the handle is set, because analyzeLmObject copies the "handle" attribute
         // into the name element.
         analyzeLmObject (lm, obj, ifc);
         obj.appendChild (ifc);
         root.appendChild (obj);
         
         lastName= objName;
         // A null or empty name is stored as "?", matching the initial value of lastName.
         if (lastName == null  ||  lastName.length() == 0)
            lastName= "?";
         ++counter;
      }

      // iterate over nx and add virtual block, with the configured suffix
      varSuffix= nxSuffix;
      // The virtual block is written only when there are node variables.
      if (nxList.size() > 0) {
         Element obj= xdoc.createElement ("object");
         ElementAdapter object= new ElementAdapter (obj);
         object.setAttribute ("handle", "virtual");
         object.setText ("name", "Virtual block");
         
         Element ifc= xdoc.createElement ("interface");
         analyzeExtraNvs (nxList, ifc);
         obj.appendChild (ifc);
         root.appendChild (obj);
      }
      
      l.save (xdoc, os);
   } // analyzeXif
   
   protected void analyzeLmObject (LmObject lm, Element obj, Element ifc) throws IOException {
      ElementAdapter object= new ElementAdapter (obj);
      ElementAdapter inface= new ElementAdapter (ifc);
      
      Vector    nviList= lm.listInputVariables();
      Vector    nvoList= lm.listOutputVariables();
      Vector    nciList= lm.listConfigProperties();
      int       ncc= nciList.size();

      String desc;
      // Types below 20000 are labelled LonMark objects and all others user objects; for example,
      // 20000 gives "User Object #20000".
      if (lm.getType() < 20000)
         desc= "LonMark Object #" + lm.getType();
      else
         desc= "User Object #" + lm.getType();
      
      object.setAttribute("lmtype", "" + lm.getType ());
      object.setText ("name", object.getAttribute("handle"));
      object.setText ("description", desc);
      
      printNvs ("NVI", nviList, inface);
      printNvs ("NVO", nvoList, inface);
      if (ncc > 0)
         printNvs ("CP", nciList, inface);
   }
   
   protected void analyzeExtraNvs (Vector list, Element ifc) throws IOException {
      // isCp is tested first, so a variable that is both a CP and an input goes to the CP list.
      if (list.size() > 0) {
         ElementAdapter inface= new ElementAdapter (ifc);
         
         // split list into inp, out and cp
         Vector  nviList= new Vector();
         Vector  nvoList= new Vector();
         Vector  cpList= new Vector();
         Enumeration e= list.elements();
         while (e.hasMoreElements ()) {
            NetworkVariable var= (NetworkVariable) e.nextElement();
            if (var.isCp ())
               cpList.add (var);
            else if (var.isInput ())
               nviList.add (var);
            else
               nvoList.add (var);
         }

         // Points are appended in a fixed order: inputs, then outputs, then CPs.
         printNvs ("NVI", nviList, inface);
         printNvs ("NVO", nvoList, inface);
         printNvs ("CP", cpList, inface);
      }
   }

   protected void printNvs (String type, Vector list, ElementAdapter inface) throws IOException {
      Enumeration e= list.elements();
      while (e.hasMoreElements ()) {
         // The point is created from the interface element's own document and appended before its
         // contents are filled in.
         Element pt= inface.element.getOwnerDocument().createElement ("point");
         ElementAdapter     point= new ElementAdapter (pt);
         inface.element.appendChild (pt);
         
         NetworkVariable var= (NetworkVariable) e.nextElement();
         String  name= var.getName (varSuffix);
         String  description= var.getDescription();

         point.setAttribute ("type", type);
         // CP points get a "cp-" handle and no member attribute; every other point gets an "nv-"
         // handle and a member attribute.
         if (type.equals("CP"))
            point.setAttribute ("handle", "cp-" + var.getIndex());
         else {
            point.setAttribute ("handle", "nv-" + var.getIndex());
            point.setAttribute ("member", var.getMember());
         }
         point.setText ("name", name);
         if (description != null) 
            point.setText ("description", description);
         point.setText ("bt", var.getBasicType ());

         int size= var.getSize();
         // A size of 0 falls back to computeFieldSize.
         if (size == 0)
            size= var.computeFieldSize();
         point.setAttribute ("bt", "size", "" + size);
         // SNVT text and index are written only for a positive SNVT index.
         if (var.getSnvtIndex() > 0) {
            point.setText ("snvt", var.getSnvtString());
            point.setAttribute ("snvt", "index", "" + var.getSnvtIndex());
         }
         if (var.isScpt()) {
            point.setText ("scpt", var.getScptString());
            if (var.isCp()) {
               // for CP variable, use SCPT name as point name
               point.setText ("name", var.getScptString());
            }
         }
         // Because this runs after the SCPT block, a CP that is both SCPT and UCPT ends up named
         // after the UCPT.
         if (var.isUcpt()) {
            String  ucpt= var.getUcptString();
            if (var.isCp()) {
               // for CP variable, use UCPT name as point name
               point.setText ("name", ucpt);
            }
            point.setText ("ucpt", ucpt);
            String  ref= var.getUcptSnvtString();
            // The prefix of the UCPT's reference type picks the "snvt" or "unvt" element; any
            // other prefix writes neither. An "snvt" text set earlier is overwritten.
            if (ref.startsWith ("SNVT"))
               point.setText ("snvt", ref);
            else if (ref.startsWith ("UNVT"))
               point.setText ("unvt", ref);
         }
         if (! checkType (var.getTypeString()))
            System.err.println ("Warning - suspicious var: " + var);
         checkSize (var);
      }
   }
   
   /**
    * Small state machine: mode 0 scans, mode 1 follows an underscore, and mode 2 is inside a run
    * of digits or '?' after an underscore. The result is false only when the text ends in such a
    * run. For example, "temp_12" ends in mode 2 and gives false, "temp_12x" drops back to mode 0
    * and gives true, and "temp_" ends in mode 1 and gives true.
    */
   public static boolean checkType (String type) {
      int       mode= 0;
      char[]    buf= type.toCharArray();
      for (int i=0; i<buf.length; ++i) {
         switch (mode) {
         case 0:
            if (buf[i] == '_')
               mode= 1;
            break;
         case 1:
            if (Character.isDigit(buf[i])  ||  buf[i] == '?')
               mode= 2;
            else
               mode= (buf[i] == '_') ? 1 : 0;
            break;
         case 2:
            if (Character.isDigit(buf[i])  ||  buf[i] == '?')
               ;
            else
               mode= (buf[i] == '_') ? 1 : 0;
            break;
         }
      }
      return mode != 2;
   }
   
   public static void checkSize (NetworkVariable var) {
      // Warns when both sizes are zero, or when a positive resource size differs from the
      // structure size; a zero resource size with a nonzero structure size passes silently.
      int rsize= var.getResourceSize();
      int ssize= var.getStructureSize();
      if (rsize == 0  &&  ssize == 0)
         System.err.println ("Warning: cannot determine size of: " + var);
      else if (rsize > 0  &&  rsize != ssize)
         System.err.println ("Warning: resource size <" + rsize + "> does not match " +
            "structure size <" + ssize + "> for " + var);
   }

   public static void    usage () {
      System.out.println ("Usage: java com.belverix.xif.XmlExport device.xif device.xml");
   }
   
   public static void main (String[] args) throws IOException {
      // With fewer than two arguments, only the usage text is printed.
      if (args.length < 2)
         usage ();
      else {
         XifDocument xif;

         System.out.println ("XIF to XML");
         System.out.println ("Parsing: " + args[0]);
         FileInputStream fis= new FileInputStream (args[0]);
         // The XIF is fully parsed from the stream before it is closed.
         xif= new XifDocument (fis);
         fis.close ();
         System.out.println ("Device:  " + xif.getDescription());

         System.out.println ("Exporting: " + args[1]);
         FileOutputStream fos= new FileOutputStream (args[1]);
         XmlExport xml= new XmlExport ();
         // The input file's base name becomes the default device name.
         xml.export (new File (args[0]).getName (), xif, fos);
         fos.close ();
         
         System.out.println ("Bye.");
      }
   }
}
