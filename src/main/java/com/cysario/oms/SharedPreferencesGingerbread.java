/*
 * Saves editor changes with apply, which writes to disk asynchronously.
 */
package com.cysario.oms;

import android.content.SharedPreferences;

public class SharedPreferencesGingerbread {
   public static void apply(SharedPreferences.Editor editor) {
      editor.apply();
   }
}
