/*
 * Saves an editor's changes with apply on API level 9 and later, and with commit on older
 * releases.
 */
package com.cysario.oms;

import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferencesCompat {
   public static void apply(SharedPreferences.Editor editor) {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          SharedPreferencesGingerbread.apply(editor);
       } else {
          SharedPreferencesFroyo.apply(editor);
       }
   }
}
