/*
 * Debug-level Logcat output, under the tag MFApp unless the caller passes its own.
 */
package com.calvabex.utils;

import android.util.Log;

public class Utils {

  private static final String TAG = "MFApp";

  public static void log(String message) {
    Log.d(TAG, message);
  }

  public static void log(String tag, String message) {
    Log.d(tag, message);
  }
}
