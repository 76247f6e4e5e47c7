/*
 * Static helpers for the OMS code: a debug logger that can be switched off, an age check, a map
 * from server environment number to request URL, and text reading and writing for assets and
 * app-private files. enableLogging is shared mutable state; it controls writeLog and also the
 * extra event dump in OmsRequestTask.
 */
package com.cysario.oms;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Scanner;

public class Utils {
   
   /**
    * False by default, which makes writeLog do nothing.
    */
   public static boolean enableLogging = false;
   
   /**
    * True when time plus period is earlier than now, e.g. time 1000 and period 500 with now at
    * 2000 gives 1500 < 2000, so true. An exact match counts as not older.
    */
   public static boolean olderThan(long time, long period) {
      return time + period < System.currentTimeMillis();
   }
   
   
   public static void writeLog(String message) {
      if (enableLogging) {
         Log.d("OMS", message);
      }
   }
   
   
   /**
    * Codes 0 and 1 select the dev and QA hosts. Code 2 and every other value select production,
    * and 2 is also OmsRequestTask's default.
    */
   public static String getOmsBaseUrl(int serverEnvironment) {
      String url;
      switch (serverEnvironment) {
         case 0: { url = "https://mss-dev.vendor.example/oms/client/event/select.json"; break; }
         case 1: { url = "https://mss-qa.vendor.example/oms/client/event/select.json"; break; }
         case 2: { url = "https://mss.vendor.example/oms/client/event/select.json"; break;  }
         default: {url = "https://mss.vendor.example/oms/client/event/select.json"; }
      }
      
      return url;
   }
   
   
   /*
    *   File IO
    */
   public static String readFileFromAssets(Context context, String fileName) {
      // Stays null when the asset cannot be opened or read.
      String result = null;
      AssetManager am = context.getAssets();
      
      try (InputStream is = am.open(fileName)) {
         
         BufferedReader r = new BufferedReader(new InputStreamReader(is));
         StringBuilder total = new StringBuilder();
         String line;
         while ((line = r.readLine()) != null) {
            // Lines are joined without separators, so line breaks are lost.
            total.append(line);
         }
         
         result = total.toString();
         
      } catch (IOException e) {
         Log.e("OMS", "Could not read asset " + fileName, e);
      }
      
      return result;
   }
   
   
   public static void writeStringToInternalFile(Context context, String filename, String contents) throws IOException {
      Writer out = null;
      try {
         // Private mode replaces any existing content of the file.
         out = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
         out.write(contents);
         
      } finally {
         if (out != null) {
            out.flush();
            out.close();
         }
      }
   }
   
   
   public static String readStringFromInternalFile(Context context, String filename) throws IOException 
   {
      StringBuilder text = new StringBuilder();
      // A separator is appended after every line, including the last one.
      String newLine = System.getProperty("line.separator");

      // openFileInput throws FileNotFoundException, an IOException, when the file does not exist,
      // before the try block begins.
      Scanner scanner = new Scanner(context.openFileInput(filename),"UTF-8");
      try {
         while ( scanner.hasNextLine() ){
            text.append(scanner.nextLine() + newLine);
         }
      }
      finally {
         scanner.close();
      }
      
      return text.toString(); 
   }
}
