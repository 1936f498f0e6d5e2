package com.belverix.xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DoctypeFilter extends InputStream {
   InputStream    parent;
   int[]          buf= null;
   
   public DoctypeFilter (InputStream in) {
      parent= in;
   }

   public int     read () throws IOException {
      int   b;
      
      if (buf == null) {
         b= parent.read ();
         if (b == '<') {
            b= parent.read ();
            if (b != '!') {
               buf= new int[1];
               buf[0]= b;
               return '<';
            }
            // skip "<!...>" declaration
            while ((b= parent.read()) != -1  &&  b != '>')
               ;
            b= parent.read ();
         }
      }
      else {
         b= buf[0];
         buf= null;
      }
      return b;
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
