/*
 * Writes the cache flag into the private UserPrefs preferences through MFApp's stored context, so
 * MFApp.onCreate must have run first.
 */
package com.calvabex.utils;

import android.content.Context;

/**
 * The user's settings, kept in the app's SharedPreferences.
 */
public class UserPrefs {

  public static final String PREFS_NAME = "UserPrefs";
  public static final String KEY_CACHE_AVAILABLE = "cacheAvailable";

  public static void setCacheAvailable(boolean available) {
    MFApp.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CACHE_AVAILABLE, available).apply();
  }
}
