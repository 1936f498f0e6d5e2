/*
 * Serializes a DOM tree to a byte stream as UTF-8 XML text. write emits the declaration, then
 * recurses through writeElement from the root, which decides for each element whether its children
 * go on indented lines or stay inline. newLine does all indentation and writes nothing for
 * negative levels, which is how inline mode is passed down to descendants. Only elements, their
 * attributes and text nodes are written; comments and other node kinds are skipped.
 */
package com.belverix.xml;

import com.belverix.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** Writes a DOM document as UTF-8 XML, leaving the stream open.
   Elements holding text are written as they are, the others indented. */
public class XmlWriter {
   /**
    * Wraps the caller's stream; write flushes it but never closes it.
    */
   Writer   out;
   int      indent= 2;

   public XmlWriter (OutputStream os) throws IOException {
      out= new OutputStreamWriter (os, "UTF-8");
   }

   /** Spaces per level; 0 adds no whitespace. */
   public void    setIndent (int indent) {
      this.indent= indent;
   }

   public void    write (Document document) throws IOException {
      out.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      // The root starts at level 0, so with the default indent its children sit two spaces in.
      writeElement (document.getDocumentElement (), 0);
      newLine (0);
      // The writer buffers, so without this flush output could stay unwritten when write returns.
      out.flush ();
   }

   protected void writeElement (Element elem, int level) throws IOException {
      newLine (level);
      out.write ("<" + elem.getTagName ());
      NamedNodeMap attrs= elem.getAttributes ();
      for (int i= 0; i < attrs.getLength (); ++i) {
         Node attr= attrs.item (i);
         out.write (" " + attr.getNodeName () + "=\"" + escape (attr.getNodeValue ()) + "\"");
      }
      if (! elem.hasChildNodes ()) {
         out.write ("/>");
         return;
      }
      out.write (">");
      // Inside a text-bearing element any added whitespace would change its content, so level -1
      // is passed down and newLine then writes nothing for the whole subtree.
      boolean  inline= level < 0  ||  hasText (elem);
      for (Node child= elem.getFirstChild (); child != null; child= child.getNextSibling ()) {
         // In an indented element, whitespace-only text children are dropped here and replaced by
         // fresh indentation.
         if (child instanceof Element)
            writeElement ((Element) child, inline ? -1 : level + 1);
         else if (inline  &&  child instanceof Text)
            out.write (escape (child.getNodeValue ()));
      }
      if (! inline)
         newLine (level);
      out.write ("</" + elem.getTagName () + ">");
   }

   /** True if a text or CDATA child of the element holds more than whitespace. */
   protected boolean hasText (Element elem) {
      for (Node child= elem.getFirstChild (); child != null; child= child.getNextSibling ())
         if (child instanceof Text  &&  child.getNodeValue ().trim ().length () > 0)
            return true;
      return false;
   }

   protected void newLine (int level) throws IOException {
      if (indent == 0  ||  level < 0)
         return;
      out.write ("\n");
      // For example, level 3 with indent 2 writes a line break and six spaces.
      for (int i= 0; i < level * indent; ++i)
         out.write (' ');
   }

   protected static String escape (String text) {
      // Ampersands go first; otherwise the & of the entities added below would be escaped again,
      // turning < into &amp;lt;.
      text= StringUtils.replace (text, '&', "&amp;");
      text= StringUtils.replace (text, '<', "&lt;");
      text= StringUtils.replace (text, '>', "&gt;");
      return StringUtils.replace (text, '"', "&quot;");
   }
}
