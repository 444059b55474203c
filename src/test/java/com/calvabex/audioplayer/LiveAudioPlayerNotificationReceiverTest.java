/*
 * Robolectric tests of LiveAudioPlayerNotificationReceiver's notification, posted under one tag
 * and id. They check which views each player state shows, and what taps on its buttons and body do
 * to the running LiveAudioService. Views are inflated from the posted RemoteViews as the status
 * bar would inflate them, and Host delivers the broadcasts and service starts that the taps cause.
 */
package com.calvabex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.Host;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler.NewsSection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioPlayerNotificationReceiverTest {

  /**
   * Paired with id 2011 in every lookup; both must match what the receiver posts.
   */
  private static final String TAG = "notificationTag-2011";

  private Application app;
  private Host host;
  private NotificationManager notificationManager;
  private final NewsSection radio = Host.section(7, "Radio One", "http://radio.test/one");

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    host = new Host(app);
    notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @After
  public void tearDown() {
    Host.newProcess();
  }

  private View shown() {
    Notification notification = shadowOf(notificationManager).getNotification(TAG, 2011);
    // null once the notification is cancelled or was never posted.
    return notification == null ? null : host.views(notification);
  }

  private int playPauseIcon() {
    // The resource the drawable was built from is how the play and pause icons are told apart.
    return shadowOf(((ImageView) shown().findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void showNotification_drawsEachStateAndRemoveNotificationCancelsIt() {
    LiveAudioPlayerNotificationReceiver.showNotification(app, PlayerState.PREPARING, radio);
    assertEquals(View.VISIBLE, shown().findViewById(R.id.busyIcon).getVisibility());
    assertEquals(View.GONE, shown().findViewById(R.id.playPause).getVisibility());
    assertEquals("Radio One", ((TextView) shown().findViewById(R.id.audioTitle)).getText().toString());

    LiveAudioPlayerNotificationReceiver.showNotification(app, PlayerState.PLAYING, radio);
    assertEquals(View.GONE, shown().findViewById(R.id.busyIcon).getVisibility());
    assertEquals(android.R.drawable.ic_media_pause, playPauseIcon());

    // Every state but PREPARING and PLAYING offers play. These icons are the platform's, unlike
    // the app's own R.drawable play and pause in the service's notification.
    for (int state : new int[] { PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.ERROR }) {
      LiveAudioPlayerNotificationReceiver.showNotification(app, state, radio);
      assertEquals(android.R.drawable.ic_media_play, playPauseIcon());
    }

    LiveAudioPlayerNotificationReceiver.removeNotification(app);
    assertNull(shown());
  }

  @Test
  public void playTap_resumesTheServiceAndRemovesThisNotification() {
    LiveAudioService.playAudio(app, radio);
    host.run();
    LiveAudioService.pauseAudio(app);
    host.run();
    // Paused first, so the play tap has something to resume.
    LiveAudioPlayerNotificationReceiver.showNotification(app, PlayerState.PAUSED, radio);

    shown().findViewById(R.id.playPause).performClick();
    host.run();

    assertTrue(LiveAudioService.isPlaying());
    // After resuming, the receiver's own notification is cancelled.
    assertNull(shown());
  }

  @Test
  public void bodyTapWhilePlaying_keepsThePauseTap_andPauseAndStopTapsReachTheService() throws Exception {
    LiveAudioService.playAudio(app, radio);
    host.run();
    LiveAudioPlayerNotificationReceiver.showNotification(app, PlayerState.PLAYING, radio);
    // A body tap while playing must leave the pause icon in place.
    shadowOf(notificationManager).getNotification(TAG, 2011).contentIntent.send();
    host.run();
    assertEquals(android.R.drawable.ic_media_pause, playPauseIcon());

    shown().findViewById(R.id.playPause).performClick();
    host.run();
    // The pause tap reaches the service, which stops playing.
    assertFalse(LiveAudioService.isPlaying());

    shown().findViewById(R.id.stopPlayback).performClick();
    host.run();
    // The stop tap ends with the service calling stopSelf.
    assertTrue(shadowOf(host.service()).isStoppedBySelf());
  }
}
