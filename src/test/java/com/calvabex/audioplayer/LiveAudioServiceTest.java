/*
 * Robolectric tests of LiveAudioService's life cycle, driven through its static commands
 * playAudio, pauseAudio and closeAudio. They cover preparing and playing a section's stream, pause
 * and resume, switching streams, closing on completion or error, audio focus changes and binding.
 * Host turns each started-service intent into a command on one service instance and delivers the
 * broadcasts, so every command is followed by host.run(). Each test checks what can be seen from
 * outside: the foreground notification's views, the last PLAYER_STATE broadcast, the MediaPlayer
 * shadows' states and whether the service stopped itself.
 */
package com.calvabex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioServiceTest {

  private static final String URL_ONE = "http://radio.test/one";
  private static final String URL_TWO = "http://radio.test/two";

  private Application app;
  private Host host;
  /**
   * Every MediaPlayer the service creates, in creation order, so get(0) is the first one and
   * size() counts how many were made.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    host = new Host(app);
    // Registered before any command, so no player is missed.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  @After
  public void tearDown() {
    Host.newProcess();
  }

  /**
   * The notification the service last passed to startForeground; each state change replaces it.
   */
  private Notification notification() {
    return shadowOf(host.service()).getLastForegroundNotification();
  }

  private int playPauseIcon() {
    View views = host.views(notification());
    return shadowOf(((ImageView) views.findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId();
  }

  /**
   * Walks the broadcasts newest first and returns the playerState extra of the latest PLAYER_STATE
   * one, or -1 when none was sent. The action is prefixed with the package name.
   */
  private int lastPlayerState() {
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if (broadcasts.get(i).getAction().equals(app.getPackageName() + ".PLAYER_STATE")) {
        return broadcasts.get(i).getIntExtra("playerState", -1);
      }
    }
    return -1;
  }

  private AudioManager.OnAudioFocusChangeListener focusListener() {
    AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // The listener of the last focus request, called directly to play out the system's focus
    // changes.
    return shadowOf(audioManager).getLastAudioFocusRequest().listener;
  }

  @Test
  public void playAudio_preparesTheStreamThenPlaysItUnderTheSectionLabel() {
    NewsSection radio = Host.section(7, "Radio One", URL_ONE);
    // Host.section prepares at once. A 1000 ms delay holds the player in preparation, so the first
    // run sees the PREPARING notification and broadcast.
    ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URL_ONE)).setPreparationDelay(1_000);
    LiveAudioService.playAudio(app, radio);
    host.run();

    View preparing = host.views(notification());
    assertEquals(View.VISIBLE, preparing.findViewById(R.id.busyIcon).getVisibility());
    assertEquals(View.GONE, preparing.findViewById(R.id.playPause).getVisibility());
    assertEquals("Radio One", ((TextView) preparing.findViewById(R.id.audioTitle)).getText().toString());
    assertEquals(PlayerState.PREPARING, lastPlayerState());
    assertEquals(DataSource.toDataSource(URL_ONE), players.get(0).getDataSource());

    // Advancing the main looper's clock by one second ends the preparation.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    host.run();
    assertTrue(LiveAudioService.isPlaying());
    assertEquals(PlayerState.PLAYING, lastPlayerState());
    View playing = host.views(notification());
    assertEquals(View.GONE, playing.findViewById(R.id.busyIcon).getVisibility());
    assertEquals(View.VISIBLE, playing.findViewById(R.id.stopPlayback).getVisibility());
    // The app's own pause icon, not the platform one the receiver's notification uses.
    assertEquals(R.drawable.pause, playPauseIcon());
  }

  @Test
  public void playAudio_offline_showsTheToastAndStartsNothing() {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, playAudio must stop before starting the service; the toast text is
    // NetworkHelper's err_no_connection.
    shadowOf(connectivity).setActiveNetworkInfo(null);

    LiveAudioService.playAudio(app, Host.section(7, "Radio One", URL_ONE));
    // Only the main looper is idled, to let the toast show; the check below expects that no
    // service start was queued.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(app.getString(R.string.err_no_connection), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void pauseAndResume_byCommandAndBySameSection() {
    NewsSection radio = Host.section(7, "Radio One", URL_ONE);
    LiveAudioService.playAudio(app, radio);
    host.run();

    LiveAudioService.pauseAudio(app);
    host.run();
    assertFalse(LiveAudioService.isPlaying());
    assertEquals(PlayerState.PAUSED, lastPlayerState());
    assertEquals(R.drawable.play, playPauseIcon());

    // A null section resumes whatever was paused.
    LiveAudioService.playAudio(app, null);
    host.run();
    assertTrue(LiveAudioService.isPlaying());
    assertEquals(R.drawable.pause, playPauseIcon());

    // The same section again: kept while playing, resumed while paused, never prepared anew.
    LiveAudioService.playAudio(app, radio);
    host.run();
    assertTrue(LiveAudioService.isPlaying());
    LiveAudioService.pauseAudio(app);
    host.run();
    LiveAudioService.playAudio(app, radio);
    host.run();
    assertTrue(LiveAudioService.isPlaying());
    // The create listener confirms a single MediaPlayer across the pause, the null resume and both
    // repeats.
    assertEquals(1, players.size());
  }

  @Test
  public void anotherSection_replacesTheStreamThatPlays() {
    LiveAudioService.playAudio(app, Host.section(7, "Radio One", URL_ONE));
    host.run();
    LiveAudioService.playAudio(app, Host.section(8, "Radio Two", URL_TWO));
    host.run();

    ShadowMediaPlayer current = players.get(players.size() - 1);
    assertEquals(DataSource.toDataSource(URL_TWO), current.getDataSource());
    // The second player is started on URL_TWO, and the notification title follows the new
    // section's label.
    assertEquals(ShadowMediaPlayer.State.STARTED, current.getState());
    // The first stream's player ends released once the second one starts.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertEquals("Radio Two", ((TextView) host.views(notification()).findViewById(R.id.audioTitle)).getText().toString());
  }

  @Test
  public void closeAudio_releasesThePlayerBroadcastsIdleAndStops() {
    LiveAudioService.playAudio(app, Host.section(7, "Radio One", URL_ONE));
    host.run();

    LiveAudioService.closeAudio(app);
    host.run();

    assertFalse(LiveAudioService.isPlaying());
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertEquals(PlayerState.IDLE, lastPlayerState());
    assertTrue(shadowOf(host.service()).isStoppedBySelf());
  }

  @Test
  public void completion_endsInClose() {
    NewsSection radio = Host.section(7, "Radio One", URL_ONE);
    // Replaces the ten-minute media info that Host.section registered with a one-second one, so
    // idling two seconds runs past the end.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_ONE), new ShadowMediaPlayer.MediaInfo(1_000, 0));
    LiveAudioService.playAudio(app, radio);
    host.run();

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    host.run();

    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    // Completion releases the player and stops the service, the same result as closeAudio.
    assertTrue(shadowOf(host.service()).isStoppedBySelf());
  }

  @Test
  public void error_endsInClose() {
    NewsSection radio = Host.section(7, "Radio One", URL_ONE);
    // A server-died error scheduled 500 ms into playback, passed by the one-second idle below.
    ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URL_ONE)).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
    LiveAudioService.playAudio(app, radio);
    host.run();

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    host.run();

    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertTrue(shadowOf(host.service()).isStoppedBySelf());
  }

  @Test
  public void transientFocusLoss_pausesAndTheGainResumes() {
    LiveAudioService.playAudio(app, Host.section(7, "Radio One", URL_ONE));
    host.run();
    AudioManager.OnAudioFocusChangeListener listener = focusListener();

    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    // A transient loss pauses without closing, and the next gain resumes.
    host.run();
    assertFalse(LiveAudioService.isPlaying());

    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    host.run();
    assertTrue(LiveAudioService.isPlaying());
  }

  @Test
  public void gainAfterAUserPause_doesNotResume() {
    LiveAudioService.playAudio(app, Host.section(7, "Radio One", URL_ONE));
    host.run();
    AudioManager.OnAudioFocusChangeListener listener = focusListener();

    LiveAudioService.pauseAudio(app);
    host.run();
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    // Both changes arrive after the user has paused, so the gain must leave playback paused.
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    host.run();
    assertFalse(LiveAudioService.isPlaying());
  }

  @Test
  public void permanentFocusLoss_pausesAndReleasesFocus() {
    LiveAudioService.playAudio(app, Host.section(7, "Radio One", URL_ONE));
    host.run();
    AudioManager.OnAudioFocusChangeListener listener = focusListener();

    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    host.run();

    assertFalse(LiveAudioService.isPlaying());
    AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // A permanent loss gives focus up through the same listener that requested it.
    assertSame(listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
  }

  @Test
  public void boundClient_getsTheServiceAndItsUnbindReleasesThePlayer() {
    LiveAudioService.playAudio(app, Host.section(7, "Radio One", URL_ONE));
    host.run();
    LiveAudioService service = host.service();

    // onBind is called directly, outside Host, and its binder hands back this very instance.
    LiveAudioService.AudioBinder binder = (LiveAudioService.AudioBinder) service.onBind(new Intent(app, LiveAudioService.class));
    assertSame(service, binder.getService());

    // Unbinding releases the player even though it was still playing.
    service.onUnbind(new Intent(app, LiveAudioService.class));
    assertFalse(LiveAudioService.isPlaying());
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
  }
}
