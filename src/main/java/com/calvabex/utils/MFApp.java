package com.calvabex.utils;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.calvabex.database.Database;
import com.calvabex.mflib_common.R;

/**
 * The application: keeps its context for static callers, creates the player's notification channel
 * and opens the feed database.
 */
public class MFApp extends Application {

  private static Context context;

  public static Context getContext() {
    return context;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = getString(R.string.notificationChannelAudioPlayer);
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(
              new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
    }

    // An upgrade drops the cached feed, so the cache is no longer available.
    Database.setDatabaseChangeListener(() -> UserPrefs.setCacheAvailable(false));
    Database.initDatabase(this);
  }
}
