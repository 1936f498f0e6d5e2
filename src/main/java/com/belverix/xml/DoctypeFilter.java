package com.belverix.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DoctypeFilter extends InputStream {
   InputStream    parent;
   /**
    * Bytes already read from the parent and still to be returned; null means read straight from
    * the parent.
    */
   int[]          buf= null;
   int            pos= 0;
   
   public DoctypeFilter (InputStream in) {
      parent= in;
   }

   public int     read () throws IOException {
      int   b;
      
      if (buf == null) {
         b= parent.read ();
         if (b == '<') {
            b= parent.read ();
            // The byte after a plain '<' is replayed on the next call, including -1, which is then
            // returned as end of stream.
            if (b != '!') {
               buf= new int[1];
               buf[0]= b;
               return '<';
            }
            b= parent.read ();
            if (b == '[') {
               // keep a "<![CDATA[...]]>" section up to its "]]>"
               ByteArrayOutputStream  section= new ByteArrayOutputStream ();
               // '<' is returned directly, so the replay starts with '!'; the '[' already in b is
               // written on the first pass.
               section.write ('!');
               for (int brackets= 0; b != -1; b= parent.read ()) {
                  section.write (b);
                  if (b == '>'  &&  brackets >= 2)
                     break;
                  // Counts consecutive ']' so only a '>' right after at least two of them ends the
                  // section.
                  brackets= b == ']' ? brackets + 1 : 0;
               }
               byte[]  bytes= section.toByteArray ();
               buf= new int[bytes.length];
               for (int i= 0; i < bytes.length; ++i)
                  buf[i]= bytes[i] & 0xff;
               return '<';
            }
            // skip "<!...>" declaration: a comment up to "-->", a doctype with its "[...]" subset
            boolean  comment= b == '-';
            for (int dashes= 0, depth= 0; b != -1; b= parent.read ()) {
               // Inside a comment only a '>' after two dashes ends it; otherwise only a '>'
               // outside any "[...]" subset does.
               if (b == '>'  &&  (comment ? dashes >= 2 : depth == 0))
                  break;
               dashes= b == '-' ? dashes + 1 : 0;
               if (b == '[')
                  ++depth;
               else if (b == ']')
                  --depth;
            }
            // Recursion returns the byte after the declaration; each back-to-back declaration adds
            // one nested call.
            return read ();
         }
      }
      else {
         b= buf[pos++];
         if (pos == buf.length) {
            buf= null;
            pos= 0;
         }
      }
      return b;
   }

   public void    close () throws IOException {
      parent.close ();
   }
   
   public static void      main (String[] args) throws IOException {
      System.out.println ("DoctypeFilter Test");
      if (args.length < 2) {
         System.out.println ("Usage: java com.belverix.xml.DoctypeFilter in.xml out.xml");
         return;
      }
      FileInputStream fis= new FileInputStream (args[0]);
      FileOutputStream fos= new FileOutputStream (args[1]);
      
      InputStream input= new DoctypeFilter (fis);
      int b;
      while ((b= input.read()) != -1)
         fos.write (b);
      
      fis.close ();
      fos.close ();
   }
}
