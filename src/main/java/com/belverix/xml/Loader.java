/*
 * Parses XML from a file or an encoded stream into DOM documents, creates empty documents and
 * writes documents out through XmlWriter. Each call takes a fresh DocumentBuilder from newBuilder,
 * so no state is kept between calls.
 */
package com.belverix.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Loads XML files into DOM documents (not namespace aware) and saves them. */
public class Loader {

   public Document   load (File file) throws IOException, SAXException {
      return newBuilder ().parse (file);
   }

   public Document   load (InputStream is, String encoding) throws IOException, SAXException {
      InputSource source= new InputSource (is);
      // The given encoding tells the parser how to decode the bytes of the stream.
      source.setEncoding (encoding);
      return newBuilder ().parse (source);
   }

   public Document   createDocument () {
      return newBuilder ().newDocument ();
   }

   /** Writes the document indented, leaving the stream open. */
   public void       save (Document document, OutputStream os) throws IOException {
      new XmlWriter (os).write (document);
   }

   protected DocumentBuilder  newBuilder () {
      try {
         // A new factory and builder are made on every call, so no builder is shared.
         return DocumentBuilderFactory.newInstance ().newDocumentBuilder ();
      }
      catch (ParserConfigurationException ex) {
         // Rethrown unchecked with only the message, so load and createDocument need not declare
         // it.
         throw new IllegalStateException (ex.getMessage ());
      }
   }
}
