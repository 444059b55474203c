/*
 * Builds and posts a live-audio notification and handles the broadcasts its buttons send back.
 * showNotification lays out a custom view for the given player state. It wires play, pause and
 * stop back to this receiver by action name. It wires the content tap to an open-section action
 * that carries the section. onReceive turns each action into a LiveAudioService start request. For
 * the content tap, it opens the section and posts the notification again with the state the
 * service reports.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

public class LiveAudioPlayerNotificationReceiver extends BroadcastReceiver {

  /**
   * Tag and id together identify the notification. LiveAudioService cancels this same pair when
   * playback starts, so the two never stand side by side; its own foreground notification has id
   * 2011 and no tag, so removeNotification leaves that one.
   */
  private static final int notificationId = 2011;
  private static final String notificationTag = "notificationTag-2011";

  /**
   * Returns without posting when context is null. newsSection fills both the content text and the
   * title view, and it is stored in the content intent so the same section comes back on a tap.
   * For example, PLAYING gives a pause icon bound to LIVE_AUDIO_PAUSE, while PAUSED, STOPPED and
   * ERROR give a play icon bound to LIVE_AUDIO_PLAY.
   */
  public static void showNotification(Context context, @PlayerState int playerState, SectionHandler.NewsSection newsSection) {

    if (context == null) {
      Utils.log("LiveAudioPlayerNotificationReceiver::showNotification()::context is null");
      return;
    }

    Notification.Builder builder = new Notification.Builder(context);
    // Keeps the notification on this device instead of letting it be bridged to connected devices.
    builder.setLocalOnly(true);
    builder.setOngoing(true);
    builder.setSmallIcon(R.drawable.ic_stat_name);
    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
    builder.setContentTitle(context.getResources().getString(R.string.appName));
    builder.setContentText(newsSection.mLabel);
    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O on, a notification is shown only with a channel id; older versions have no
      // channels, so the call is skipped there.
      builder.setChannelId(context.getString(R.string.notificationChannelAudioPlayer));
    }

    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notif_audio_player);
    // Hidden by default; only the PREPARING case shows it again.
    rv.setViewVisibility(R.id.busyIcon, View.GONE);

    // States with no case here leave playPause as the layout declares it, with no click action.
    switch (playerState) {

      case PlayerState.PREPARING:
        // While the stream loads there is nothing to click, so both buttons give way to the busy
        // icon.
        rv.setViewVisibility(R.id.playPause, View.GONE);
        rv.setViewVisibility(R.id.stopPlayback, View.GONE);
        rv.setViewVisibility(R.id.busyIcon, View.VISIBLE);
        break;

      case PlayerState.PLAYING:
        rv.setViewVisibility(R.id.playPause, View.VISIBLE);
        rv.setViewVisibility(R.id.stopPlayback, View.VISIBLE);

        Intent pauseIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        pauseIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PAUSE");

        // All four PendingIntents share request code notificationId. They stay distinct because
        // their actions differ, and FLAG_UPDATE_CURRENT refreshes the stored intent of each.
        PendingIntent pendingIntentPause = PendingIntent.getBroadcast(context, notificationId,
                pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
        rv.setOnClickPendingIntent(R.id.playPause, pendingIntentPause);
        break;

      case PlayerState.PAUSED:
      case PlayerState.STOPPED:
      case PlayerState.ERROR:
        Intent playIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        playIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PLAY");

        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, notificationId,
                playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
        rv.setOnClickPendingIntent(R.id.playPause, pendingIntentPlay);
        break;
    }

    // Stop is wired in every state, even when its view is hidden.
    Intent stopIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
    stopIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_STOP");

    PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, notificationId,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

    rv.setOnClickPendingIntent(R.id.stopPlayback, pendingIntentStop);
    rv.setTextViewText(R.id.audioTitle, newsSection.mLabel);

    builder.setCustomContentView(rv);

    builder.setPriority(Notification.PRIORITY_MAX);
    builder.setCategory(Notification.CATEGORY_PROGRESS);
    builder.setShowWhen(true);

    Intent launchSectionFront = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
    // The whole section is stored so onReceive can read it back with getSerializableExtra and post
    // the notification again for it.
    launchSectionFront.putExtra("SectionId", newsSection);
    launchSectionFront.setAction(context.getPackageName() + ".OPEN_RADIO_SECTION");
    launchSectionFront.putExtra("NotificationId", notificationId);
    launchSectionFront.putExtra("NotificationTag", notificationTag);


    // FLAG_ONE_SHOT lets the content intent fire once. onReceive then posts the notification
    // again, which creates a new one. FLAG_UPDATE_CURRENT puts this section into one that is
    // still pending.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
            launchSectionFront,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pendingIntent);

    Notification notif = builder.build();
    // Set after build, so it replaces the time the builder stamped.
    notif.when = Long.MAX_VALUE;
    // The three flags share no bit, so the ANDs clear defaults completely: for example 7 & 1 = 1,
    // then 1 & 2 = 0, then 0 & 4 = 0.
    notif.defaults &= Notification.DEFAULT_SOUND;
    notif.defaults &= Notification.DEFAULT_VIBRATE;
    notif.defaults &= Notification.DEFAULT_LIGHTS;
    notif.flags |= Notification.FLAG_ONGOING_EVENT;

    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mNotificationManager != null) {
      mNotificationManager.notify(notificationTag, notificationId, notif);
    }
  }

  /**
   * Cancels only the tag and id pair used by showNotification. It does nothing when context or the
   * manager is null.
   */
  public static void removeNotification(Context context) {

    if (context == null) {
      Utils.log("showNotification::removeNotification()::context is null");
      return;
    }
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mNotificationManager != null) {
      mNotificationManager.cancel(notificationTag, notificationId);
    }
  }

  /**
   * Actions are matched against the same package-prefixed names that showNotification builds. A
   * null action or any other action is ignored.
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    if (context == null) {
      Utils.log("LiveAudioPlayerNotificationReceiver.onReceive()::context is null");
      return;
    }

    String action = intent.getAction();
    if (action == null) {
      return;
    }
    Utils.log("LiveAudioPlayerNotificationReceiver.onReceive(" + action + ")");

    if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PLAY")) {
      // With a null section the service skips its section branch and takes the ACTION_PLAY case,
      // which resumes the existing player. playAudio also cancels this notification, and with no
      // network it only shows a toast.
      LiveAudioService.playAudio(context, null);

    } else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PAUSE")) {
      LiveAudioService.pauseAudio(context);

    } else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_STOP")) {
      LiveAudioService.closeAudio(context);

    } else if (action.equals(context.getPackageName() + ".OPEN_RADIO_SECTION")) {
      // The content intent is FLAG_ONE_SHOT and is used up by this tap, so the notification is
      // posted again to make it tappable. Its state becomes PLAYING or PAUSED, as isPlaying
      // reports.
      launchAppInRadioSection(context, intent);

      SectionHandler.NewsSection newsSection = (SectionHandler.NewsSection) intent.getSerializableExtra("SectionId");
      showNotification(context, LiveAudioService.isPlaying() ? PlayerState.PLAYING : PlayerState.PAUSED, newsSection);
    }
  }

  /**
   * Reads the section from the same extra that showNotification stored.
   */
  private void launchAppInRadioSection(Context context, Intent intent) {
    try {
      SectionHandler.NewsSection newsSection = (SectionHandler.NewsSection) intent.getSerializableExtra("SectionId");

      // A count of 0 means no app activity is visible. A fresh section front is then started in a
      // new task with the section id. Otherwise, the visible screen is told to switch its current
      // section.
      if (MFFragmentActivity.getVisibilityCount() == 0) {
        Intent sectionFrontIntent = new Intent(context, SectionFrontActivity.class);
        sectionFrontIntent.putExtra("SectionId", newsSection.mSectionId);
        sectionFrontIntent.putExtra("PushNotification", true);
        sectionFrontIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(sectionFrontIntent);
      } else {
        SectionHandler.setCurrentSection(newsSection);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
