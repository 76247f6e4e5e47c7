/*
 * Saves editor changes synchronously with commit, ignoring its result.
 */
package com.cysario.oms;

import android.content.SharedPreferences;

public class SharedPreferencesFroyo {
   public static void apply(SharedPreferences.Editor editor) {
      editor.commit();
   }
}
