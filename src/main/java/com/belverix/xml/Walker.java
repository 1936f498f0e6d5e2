package com.belverix.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Finds elements of a DOM document by tag; the static methods look at children only. */
public class Walker {
   public Document   document;

   public Walker (Document document) {
      this.document= document;
   }

   /** First element of the tag anywhere in the document, or null. */
   public Element    findElement (String tag) {
      NodeList list= document.getElementsByTagName (tag);
      return (Element) list.item (0);
   }

   /** First child element of the tag, of any tag when tag is null, or null. */
   public static Element   getSubElement (Element parent, String tag) {
      return nextElement (parent.getFirstChild (), tag);
   }

   /** First child element of the tag whose attribute has the value, or null. */
   public static Element   getSubElement (Element parent, String tag, String attribute, String value) {
      Element elem= getSubElement (parent, tag);
      while (elem != null  &&  ! value.equals (elem.getAttribute (attribute)))
         elem= getNextNamesake (elem);
      return elem;
   }

   /** Next sibling element of the same tag, or null. */
   public static Element   getNextNamesake (Element elem) {
      return nextElement (elem.getNextSibling (), elem.getTagName ());
   }

   protected static Element   nextElement (Node node, String tag) {
      while (node != null) {
         if (node instanceof Element  &&  (tag == null  ||  tag.equals (((Element) node).getTagName ())))
            return (Element) node;
         node= node.getNextSibling ();
      }
      return null;
   }

   public static String    getText (Element elem) {
      return elem.getTextContent ();
   }

   /** Replaces the content of the element by the text. */
   public static void      setText (Element elem, String text) {
      elem.setTextContent (text);
   }
}
