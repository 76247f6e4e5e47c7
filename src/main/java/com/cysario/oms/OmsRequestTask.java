/*
 * Runs one background check against the OMS server. The constructor reads the app name, server
 * environment, pro flag and distribution from Prefs, and doInBackground sends them as a GET query,
 * adding an If-None-Match header when an ETag is stored for that URL. On a fresh response the body
 * is saved to the internal file "oms_file", each event is reported to Analytics once (tracked by a
 * per-event boolean pref), and the check time is recorded. The listener hears about the start and
 * the finish or cancellation through AsyncTask's main-thread callbacks.
 */
package com.cysario.oms;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class OmsRequestTask extends AsyncTask<Void, Void, Boolean> {
   
   private Context       mContext            = null; 
   private String        mAppName            = null;
   private String        mDistribution       = null;
   /**
    * Picks the base URL through Utils.getOmsBaseUrl; the constructor replaces -1 with the stored
    * value, or with 2 when none is stored.
    */
   private int           mServerEnvironment  = -1;
   /**
    * Sent as the "pro" query value, as "true" or "false".
    */
   private boolean       mIsPro              = true;  
   
   /**
    * Optional; while null, every listener callback is skipped.
    */
   private RequestTaskListener mListener     = null;
   
   
   public OmsRequestTask(Context context) {
      mContext = context;
      
      mAppName = Prefs.getPref(mContext, Prefs.PREF_APP_NAME, "");
      mServerEnvironment = Prefs.getPref(mContext, Prefs.PREF_SERVER_ENVIRONMENT, 2);
      mIsPro = Prefs.getPref(mContext, Prefs.PREF_IS_PRO, true);
      // A stored distribution string wins. Only when none is stored is the integer code mapped,
      // e.g. code 1 with no string gives the second name in mapBuildToDistributionParam.
      mDistribution = Prefs.getPref(mContext, Prefs.PREF_DISTRIBUTION_STRING, null);
      if (mDistribution == null) {
         int distr = Prefs.getPref(mContext, Prefs.PREF_DISTRIBUTION, 0);
         mDistribution = mapBuildToDistributionParam(distr);
      }
   }
   
   
   /**
    * Must be set before execute() to get onRequestStarted, since onPreExecute reads the field at
    * that point.
    */
   public void setRequestTaskListener(RequestTaskListener listener) {
      mListener = listener;
   }     


   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      if (mListener != null) {
         mListener.onRequestStarted();
      }
   }


   @Override
   protected Boolean doInBackground(Void... params) {     
      // Without a context or app name no request is made and false is returned. The Boolean
      // reaches onPostExecute but is not passed to the listener.
      return ((mContext != null && mAppName != null) ? 
            Boolean.valueOf(doOMSCheck()) :
            Boolean.valueOf(false));
   }     
   
   
   @Override
   protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (mListener != null) {
         // The listener is told the task finished whatever the result was.
         mListener.onRequestFinished();
      }
   }
   
   
   @Override
   protected void onCancelled() {
      // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the listener
      // still gets one finish callback.
      super.onCancelled();
      
      if (mListener != null) {
         mListener.onRequestFinished();
      }
   }
   
   
   /* -------------------------------------------------------------------
    *    OMS request 
    * -------------------------------------------------------------------
    */
   
   
   private boolean doOMSCheck() {
      // Returns true when the request completes, including a 304 answer. Any exception from the
      // package lookup, HTTP call, file write or analytics turns into false.
      try {
         String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
         
         // --------------------------------------------------------
         // Gather Info:  create the key -> value map used for our
         // http requests
         HashMap<String, String> params = new HashMap<String, String>();
         params.put("app", mAppName);
         params.put("plat", "android");
         params.put("dist", mDistribution);
         params.put("pro", String.valueOf(mIsPro));
         params.put("version", version);
         
         // --------------------------------------------------------
         // Make Request
         String url = Utils.getOmsBaseUrl(mServerEnvironment);
         // A null response means the server answered 304, so the saved file is left as it is.
         String response = doHttpRequest(url, params);
         Utils.writeLog("OMS http request response: " + response);
         
         if (response != null) {
            // Replaces any earlier saved response under the same file name.
            Utils.writeStringToInternalFile(mContext, "oms_file", response);
            
            // --------------------------------------------------------
            // Log Analytics Event
            List<OmsEvent> events = OmsEvent.getOmsEvents(mContext, false);
            if (events != null) {
               for (OmsEvent event : events) {
                  // The key is the prefix plus the event id, e.g. id 42 gives
                  // "pref_analytics_sent_42". A true flag keeps the event from being logged again
                  // on later checks.
                  boolean sent = Prefs.getPref(mContext, Prefs.PREF_ANALYTICS_SENT_PREFIX + event.getId(), false);
                  if (sent == false) {
                     Analytics.logEvent(mContext, "MessageReceived", event.getId(), event.getMessageId());
                     // The flag is set only after logEvent returns. If logEvent throws, the whole
                     // check fails and the event is tried again next time.
                     Prefs.setPref(mContext, Prefs.PREF_ANALYTICS_SENT_PREFIX + event.getId(), true);
                  }
               }
            }
            
            if (Utils.enableLogging && events != null) {
               Utils.writeLog("Logging all OMS events.");
               for (OmsEvent event : events) {
                  Utils.writeLog(event.toString());
               }
               
               Utils.writeLog("Logging only valid OMS events.");
               // Fetches again with the flag set to true, the subset the log line calls valid. The
               // events variable is only used for logging from here on.
               events = OmsEvent.getOmsEvents(mContext, true);
               if (events != null) for (OmsEvent event : events) {
                  Utils.writeLog(event.toString());
               }
            }
         }
         
         // --------------------------------------------------------
         // Record State
         Prefs.setPref(mContext, Prefs.PREF_OMS_LAST_CHECK, System.currentTimeMillis());
      }
      catch (Exception e) {
         // Reached before the last-check time is written, so a failed check leaves the previous
         // timestamp in place.
         Log.e("OMS", "OMS check failed", e);
         return false;
      }
      
      return true;
   }
   
   
   /**
    * Codes 0 to 5 map to fixed names. Any other code, e.g. 9 or -1, skips every case and keeps the
    * initial value, the same name as code 0.
    */
   private String mapBuildToDistributionParam(int distribution) {
      String distParam = "googleplay";
      switch (distribution) {
         case 0: { distParam = "googleplay"; break; }
         case 1: { distParam = "amazon"; break; }
         case 2: { distParam = "nook"; break; }
         case 3: { distParam = "getjar"; break; }
         case 4: { distParam = "handmark"; break; }
         case 5: { distParam = "sprintid"; break; }
      }
      
      return distParam;
   }
   
   
   /**
    * Returns the body as a string, or null on 304. Every failure is rethrown wrapped in a new
    * Exception, and the finally block closes the stream and connection on both paths.
    */
   private String doHttpRequest(String urlString, HashMap<String,String> paramsMap) throws Exception {
      InputStream is = null;
      
      // Append parameters to URL
      if (paramsMap != null && paramsMap.isEmpty() == false){
         // The query is added only when there are parameters; doOMSCheck always passes five.
         urlString = urlString + "?" + encodeParameters(paramsMap);
      }
      Utils.writeLog("OMS get request url: " + urlString);
      
      // Send Request
      HttpURLConnection uc = null;
      try {
         URL url = new URL(urlString);
         uc = (HttpURLConnection)url.openConnection();
         uc.setConnectTimeout(30 * 1000);
         uc.setReadTimeout(30 * 1000);
         uc.setDoOutput(false);
         uc.setDoInput(true);
         uc.setRequestMethod("GET");
         
         // Auth header
         String authHeaderValue = "basic " + Base64.encode("OMS_USERNAME:OMS_PASSWORD".getBytes());
         uc.setRequestProperty("Authorization", authHeaderValue);
         uc.setRequestProperty("connection", "close");
         
         // ETag header
         String eTag = Prefs.getPref(mContext, Prefs.PREF_ETAG_PREFIX + uc.getURL().toString(), null);
         if (eTag != null) {
            Utils.writeLog("Setting eTag header: " + eTag);
            uc.setRequestProperty("If-None-Match", eTag);
         }
         
         // Do Actual Connection
         uc.connect();
         // Returns before the body is read and before saveETagValue runs, so the stored ETag stays
         // the same.
         if (uc.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return null; // the stored messages are current
         }
        
         is =  uc.getInputStream();
         if (is == null) {
            throw new Exception();
         }
         
         String response = readStream(is);
         // Save eTag for later, now that its content has arrived
         saveETagValue(uc);
         return response;
      }
      catch (Exception e) {
         // Also wraps the bare Exception thrown when the stream is null.
         throw new Exception(e);
      }
      finally {
         if (is != null) {
            // Close errors are ignored so that disconnect still runs.
            try { is.close(); } 
            catch (IOException e) { }
         }
         if (uc != null) {
            uc.disconnect();            
         }
      }
   }
   
   
   /**
    * Writes under the same prefix-plus-URL key that doHttpRequest reads. A response without an
    * ETag header leaves any earlier value in place.
    */
   private void saveETagValue(HttpURLConnection conn) {
      String eTag = conn.getHeaderField("ETag");
      if (eTag != null) {
         Utils.writeLog("Saving eTag header: " + eTag);
         Prefs.setPref(mContext, Prefs.PREF_ETAG_PREFIX + conn.getURL().toString(), eTag);
      }
   }

   
   /**
    * Joins key=value pairs with "&" in HashMap iteration order. Only values are URL-encoded, and a
    * null value gives the bare key, e.g. {a="x y", b=null} yields "a=x+y&b" in some order.
    */
   private String encodeParameters(HashMap<String,String> paramsMap) {
      StringBuilder sb = new StringBuilder();
      for (String key : paramsMap.keySet()) {
         if (sb.length() > 0) {
            sb.append("&");
         }
         
         sb.append(key);
         String value = paramsMap.get(key);        
         if (value != null) {
            sb.append("=");
            try {
               sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
         }
      }
      
      return sb.toString();
   }
   
   
   private String readStream(InputStream in) throws IOException {
      // Reads in 16 KB chunks until read returns -1.
      byte[] data = new byte[1024 * 16];
      
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int nRead;
      while ((nRead = in.read(data)) != -1) {
        buffer.write(data, 0, nRead);
      }
      
      buffer.flush();
      byte[] fullContent = buffer.toByteArray();      
      // Decodes the bytes with the platform default charset.
      return new String(fullContent);
   }
   
   
   /* -------------------------------------------------------------------
    *    Listener 
    * -------------------------------------------------------------------
    */
   
   interface RequestTaskListener {
      /**
       * Called from onPreExecute, before the background work starts.
       */
      public void onRequestStarted();
      /**
       * Called once after success, failure or cancellation.
       */
      public void onRequestFinished();
   }

}
