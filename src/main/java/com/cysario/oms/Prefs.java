/*
 * Static wrapper around one SharedPreferences file that holds OMS settings, timestamps and
 * per-item flags; per-item keys are built from a prefix plus an id or URL. Every read and write
 * goes through getSharedPreferences, which caches the instance obtained from the first context
 * passed. Each setter writes one key and saves it through SharedPreferencesCompat. The long and
 * int getters return the default when the stored value has a different type.
 */
package com.cysario.oms;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
   
   /**
    * Name of the preferences file, opened in private mode.
    */
   public static final String PREFS_NAME                      = "oms_prefs";
   
   public static final String PREF_OMS_LAST_CHECK             = "pref_oms_update_last_check";
   public static final String PREF_OMS_LAST_VIEW              = "pref_oms_last_view";
   public static final String PREF_INITIAL_LAUNCH_TIME        = "pref_oms_initial_launch";
   
   public static final String PREF_APP_NAME                   = "pref_oms_app_name";
   public static final String PREF_FLURRY_KEY                 = "pref_flurry_key";
   public static final String PREF_SERVER_ENVIRONMENT         = "pref_oms_server_environment";
   public static final String PREF_DISTRIBUTION               = "pref_oms_distribution";
   public static final String PREF_DISTRIBUTION_STRING        = "pref_oms_distribution_string";
   public static final String PREF_IS_PRO                     = "pref_oms_is_pro";
   
   /**
    * Prefixes joined with an id or URL to make per-item keys, e.g. PREF_ETAG_PREFIX plus the
    * request URL.
    */
   public static final String PREF_VIEWED_PREFIX              = "pref_viewed_";
   public static final String PREF_ETAG_PREFIX                = "pref_etag_";
   public static final String PREF_ANALYTICS_SENT_PREFIX      = "pref_analytics_sent_";
   
   
   /**
    * Set on the first call and reused afterwards, whatever context later calls pass.
    */
   private static SharedPreferences mSharedPrefs = null;
   
   
   /* -------------------------------------------------------------------
    *    Set
    * -------------------------------------------------------------------
    */
   
   
   static SharedPreferences getSharedPreferences(Context context) {
      if (mSharedPrefs == null) {
         mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      }
      
      return mSharedPrefs;
   }
   
   
   /**
    * Each setter opens its own editor, so each call saves exactly one key.
    */
   public static void setPref(Context context, String prefName, long value) {
      SharedPreferences prefs = getSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      
      editor.putLong(prefName, value);
      
      // On API 9 and later the write to disk may finish after this method returns; see
      // SharedPreferencesCompat.
      SharedPreferencesCompat.apply(editor);
   }
   
   
   public static void setPref(Context context, String prefName, int value) {
      SharedPreferences prefs = getSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      
      editor.putInt(prefName, value);
      
      SharedPreferencesCompat.apply(editor);
   }
   
   
   public static void setPref(Context context, String prefName, String value) {
      SharedPreferences prefs = getSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      
      editor.putString(prefName, value);
      
      SharedPreferencesCompat.apply(editor);
   }
   
   
   public static void setPref(Context context, String prefName, boolean value) {
      SharedPreferences prefs = getSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      
      editor.putBoolean(prefName, value);
      
      SharedPreferencesCompat.apply(editor);
   }
   
   
   /* -------------------------------------------------------------------
    *    Get
    * -------------------------------------------------------------------
    */
   
   
   public static String getPref(Context context, String prefName, String defaultVal) {
      SharedPreferences prefs = getSharedPreferences(context);
      
      return prefs.getString(prefName, defaultVal);
   }
   
   
   public static boolean getPref(Context context, String prefName, boolean defaultVal) {
      SharedPreferences prefs = getSharedPreferences(context);
      
      return prefs.getBoolean(prefName, defaultVal);
   }
   
   
   /**
    * Overloads are chosen by the default's type: a default of 0 calls the int version and 0L calls
    * this one.
    */
   public static long getPref(Context context, String prefName, long defaultVal) {      
      long value = defaultVal;
      SharedPreferences prefs = getSharedPreferences(context);
      try {
         // getLong throws ClassCastException when the key holds another type, such as an int
         // written by setPref(int). The exception is caught here and the default is returned.
         value = prefs.getLong(prefName, defaultVal);
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      return value;
   }
   
   
   public static int getPref(Context context, String prefName, int defaultVal) {
      int value = defaultVal;
      SharedPreferences prefs = getSharedPreferences(context);
      try {
         // Same type-mismatch fallback as the long getter: a key holding a long returns
         // defaultVal.
         value = prefs.getInt(prefName, defaultVal);
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      return value;
   }
   
   
   /* -------------------------------------------------------------------
    *    Remove
    * -------------------------------------------------------------------
    */
   
   public static void removePref(Context context, String prefName) {
      SharedPreferences prefs = getSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      
      // After removal, every getter returns the default it is given for this key.
      editor.remove(prefName);
      
      SharedPreferencesCompat.apply(editor);
   }
}
