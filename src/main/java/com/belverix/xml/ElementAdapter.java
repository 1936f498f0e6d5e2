package com.belverix.xml;

import org.w3c.dom.Element;

/** Reads and writes the texts and attributes of an element's children by their tags. */
public class ElementAdapter {
   public Element    element;

   public ElementAdapter (Element element) {
      this.element= element;
   }

   /** Trimmed text of the first child of the tag, "" when absent. */
   public String     getText (String tag) {
      Element child= Walker.getSubElement (element, tag);
      if (child == null)
         return "";
      return Walker.getText (child).trim ();
   }

   public boolean    hasText (String tag) {
      return getText (tag).length () > 0;
   }

   public String     getAttribute (String name) {
      return element.getAttribute (name);
   }

   /** Attribute of the first child of the tag, "" when absent. */
   public String     getAttribute (String tag, String name) {
      Element child= Walker.getSubElement (element, tag);
      if (child == null)
         return "";
      return child.getAttribute (name);
   }

   public void       setText (String tag, String text) {
      Walker.setText (getChild (tag), text);
   }

   public void       setAttribute (String name, String value) {
      element.setAttribute (name, value);
   }

   public void       setAttribute (String tag, String name, String value) {
      getChild (tag).setAttribute (name, value);
   }

   /** First child of the tag, created when absent. */
   protected Element getChild (String tag) {
      Element child= Walker.getSubElement (element, tag);
      if (child == null) {
         child= element.getOwnerDocument ().createElement (tag);
         element.appendChild (child);
      }
      return child;
   }
}
