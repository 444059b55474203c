/*
 * Plays one live audio stream from a started and bindable service and keeps its notification and
 * listeners in step with the player. Callers use the static helpers, which turn each request into
 * a package-prefixed start action. onStartCommand checks the section extra first and the action
 * second. The MediaPlayer and its state sit in static fields, which the static isPlaying also
 * reads. The state changes made in play, pause, resume and the player callbacks go through
 * updateNotification, which broadcasts the state and queues an ACTION_UPDATE start that rebuilds
 * the foreground notification.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.IOException;

public class LiveAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Matches the receiver's id and tag, since playAudio cancels the receiver's notification by this
   * pair; startForeground uses the id alone.
   */
  private static final int NOTIFICATION_ID = 2011;
  private static final String NOTIFICATION_TAG = "notificationTag-" + NOTIFICATION_ID;
  public static final String ACTION_PLAY = "ACTION_PLAY";
  public static final String ACTION_PAUSE = "ACTION_PAUSE";
  public static final String ACTION_CLOSE = "ACTION_CLOSE";
  public static final String ACTION_UPDATE = "ACTION_UPDATE";
  public static final String ACTION_OPEN_RADIO_SECTION = "ACTION_OPEN_RADIO_SECTION";

  /**
   * Static so that isPlaying and each new service instance see the current state; it holds the
   * values of PlayerState.
   */
  private static @PlayerState
  int playerState = PlayerState.IDLE;
  private static MediaPlayer player;
  private AudioManager.OnAudioFocusChangeListener afChangeListener;
  private final IBinder audioBind = new AudioBinder();
  private SectionHandler.NewsSection audioSection;
  /**
   * True only after pause(true). It stops an AUDIOFOCUS_GAIN from resuming playback, and play and
   * resume clear it.
   */
  private boolean isPausedByUser = false;

  /**
   * With no network it shows a toast and starts nothing. A null section is allowed; the receiver
   * passes null to mean resume the current stream.
   */
  public static void playAudio(Context context, SectionHandler.NewsSection newsSection) {

    if (!isNetworkConnected(context)) {
      return;
    }

    // Removes the receiver's notification, because the service posts its own foreground one.
    NotificationManager notificationManager = (NotificationManager) MFApp.getContext().getSystemService(NOTIFICATION_SERVICE);
    notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

    Intent playIntent = new Intent(context, LiveAudioService.class);
    playIntent.setAction(context.getPackageName() + ACTION_PLAY);
    playIntent.putExtra("AUDIO_SECTION", newsSection);

    context.startService(playIntent);
  }

  public static void pauseAudio(Context context) {
    Intent playIntent = new Intent(context, LiveAudioService.class);
    playIntent.setAction(context.getPackageName() + ACTION_PAUSE);
    context.startService(playIntent);
  }

  public static void closeAudio(Context context) {
    Intent playIntent = new Intent(context, LiveAudioService.class);
    playIntent.setAction(context.getPackageName() + ACTION_CLOSE);
    context.startService(playIntent);
  }

  /**
   * With updateNotification true, the service rebuilds its foreground notification; with false it
   * only broadcasts the state.
   */
  public static void updateButtonState(Context context, boolean updateNotification) {
    Intent playIntent = new Intent(context, LiveAudioService.class);
    playIntent.setAction(context.getPackageName() + ACTION_UPDATE);
    playIntent.putExtra("updateNotification", updateNotification);
    context.startService(playIntent);
  }

  private static boolean isNetworkConnected(Context context) {

    if (NetworkHelper.isNetworkConnected(context, false)) {
      return true;
    } else {
      showToast(context, context.getString(R.string.err_no_connection));
      return false;
    }
  }

  /**
   * Posts to the main looper so the toast shows even when the caller is on a thread without a
   * Looper.
   */
  private static void showToast(Context context, String message) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
  }

  /**
   * Releases the player and then broadcasts the resulting IDLE state; a failure from either step
   * is printed so super.onDestroy still runs.
   */
  @Override
  public void onDestroy() {
    try {
      destroyPlayer();
      sendPlayerStateChangedBroadcast();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  /**
   * Sends the current playerState int under the extra "playerState"; the intent names no component
   * and is matched by action alone.
   */
  private void sendPlayerStateChangedBroadcast() {
    Intent intent = new Intent();
    intent.setAction(getPackageName() + ".PLAYER_STATE");
    intent.putExtra("playerState", playerState);
    sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // audioSection is still null for a new instance, so initPlayer returns here without a player;
    // play builds it later.
    initPlayer();
  }

  /**
   * Needs audioSection with a non-empty URL. It ends in INITIALIZED when setDataSource succeeds.
   * If setDataSource throws, the state stays IDLE, and play then skips preparing.
   */
  private void initPlayer() {
    if (audioSection == null || TextUtils.isEmpty(audioSection.mUrl)) {
      return;
    }
    try {
      player = new MediaPlayer();
      playerState = PlayerState.IDLE;
      player.reset();

      // Keeps the CPU running while the screen is off, so the stream does not stall.
      player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

      player.setAudioAttributes(
              new AudioAttributes.Builder()
                      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                      .setUsage(AudioAttributes.USAGE_MEDIA)
                      .build());

      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      try {
        player.setDataSource(audioSection.mUrl);
        playerState = PlayerState.INITIALIZED;
        Log.d("LiveAudioService", "initPlayer() " + audioSection.mUrl);

      } catch (IOException e) {
        e.printStackTrace();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Also rebuilds the player when a section is known but the player is gone.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (player == null) {
      initPlayer();
    }

    String intentAction = null;
    SectionHandler.NewsSection newsSection = null;
    boolean isHandled = false;
    if (intent != null) {
      intentAction = intent.getAction();
      newsSection = (SectionHandler.NewsSection) intent.getSerializableExtra("AUDIO_SECTION");

      if (newsSection != null) {

        // Sections are compared by mSectionId. A match that is neither playing nor PAUSED falls
        // through and is started again as a new stream.
        if (audioSection != null && newsSection.mSectionId == audioSection.mSectionId) {
          // Same section requested again: keep it playing or resume it if paused
          if (player.isPlaying()) {
            isHandled = true;
          } else if (playerState == PlayerState.PAUSED) {
            resume();
            // resume already queues an ACTION_UPDATE, but this posts the foreground notification
            // at once.
            startForeground(NOTIFICATION_ID, createNotification());
            isHandled = true;
          }
        }
      }
    }

    if (!isHandled) {
      if (newsSection != null) {
        audioSection = newsSection;
        // The new section's stream replaces the one playing now.
        destroyPlayer();
        play();
        sendPlayerStateChangedBroadcast();
        startForeground(NOTIFICATION_ID, createNotification());
      } else if (intentAction != null) {
        // Strips the package prefix. For package p, the action p + ACTION_PLAY becomes
        // ACTION_PLAY.
        switch (intentAction.replace(getPackageName(), "")) {
          case ACTION_PLAY:
            // The notification is built from the state before the change; the ACTION_UPDATE that
            // resume or pause queues then redraws it with the new state.
            startForeground(NOTIFICATION_ID, createNotification());
            resume();
            break;
          case ACTION_PAUSE:
            startForeground(NOTIFICATION_ID, createNotification());
            pause();
            break;
          case ACTION_CLOSE:
            try {
              destroyPlayer();
              sendPlayerStateChangedBroadcast();
              // stopSelf leads to onDestroy, whose destroyPlayer then finds player null and does
              // nothing.
              stopSelf();
            } catch (IllegalStateException e) {
              e.printStackTrace();
            }
            break;
          case ACTION_UPDATE:
            // A missing extra counts as false, so the request only broadcasts the state.
            boolean updateNotification = intent.getBooleanExtra("updateNotification", false);
            if (updateNotification) {
              startForeground(NOTIFICATION_ID, createNotification());
            }
            sendPlayerStateChangedBroadcast();
            break;

          case ACTION_OPEN_RADIO_SECTION:
            // Uses the audioSection field, not the extras stored in the content intent.
            launchAppInRadioSection(this);
            break;
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return audioBind;
  }

  /**
   * Calls stop only from states where MediaPlayer allows it, so IDLE, INITIALIZED and ERROR skip
   * it. It always releases and resets the state to IDLE. When player is already null it does
   * nothing, and audio focus is kept.
   */
  private void destroyPlayer() {
    Log.d("LiveAudioService", "destroyPlayer()");
    if (player != null) {
      if (playerState != PlayerState.IDLE
              && playerState != PlayerState.INITIALIZED
              && playerState != PlayerState.ERROR) {
        try {
          player.stop();
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
      }
      try {
        player.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
      player = null;
      playerState = PlayerState.IDLE;
      abandonAudioFocus();
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning false means onRebind is not called for later binds. Unbinding also ends playback.
    destroyPlayer();
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // PREPARED is recorded first, then focus is requested and playback starts, and the state moves
    // to PLAYING.
    playerState = PlayerState.PREPARED;
    if (player != null) {
      try {
        getAudioFocus();
        player.start();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      playerState = PlayerState.PLAYING;
      updateNotification();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // A finished stream leads to an ACTION_CLOSE request, which destroys the player and stops the
    // service.
    playerState = PlayerState.PLAYBACK_COMPLETE;
    updateNotification();
    closeAudio(this);
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    playerState = PlayerState.ERROR;
    updateNotification();
    // Returning false tells MediaPlayer the error was not handled, so it goes on to call
    // onCompletion, which closes the service.
    return false;
  }

  /**
   * Starts preparing asynchronously; playback itself begins in onPrepared. Without network it
   * shows a toast and returns.
   */
  public void play() {

    Log.d("AudioService", "play()");

    if (!isNetworkConnected(this)) {
      return;
    }

    if (player == null) {
      initPlayer();
    }

    if (audioSection == null || player == null) {
      return;
    }

    // Preparation starts only from INITIALIZED or STOPPED. In any other state this returns without
    // change.
    if (playerState == PlayerState.INITIALIZED || playerState == PlayerState.STOPPED) {
      isPausedByUser = false;
      getAudioFocus();
      try {
        player.prepareAsync();

        playerState = PlayerState.PREPARING;
        updateNotification();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Counts as a user pause, so regaining focus does not restart playback.
   */
  public void pause() {
    pause(true);
  }

  /**
   * A pause that the user or a client asked for keeps AUDIOFOCUS_GAIN from resuming; one from a
   * transient focus loss lets it resume.
   */
  private void pause(boolean byUser) {
    Log.d("LiveAudioService", "pause()");

    // Pauses only when the player is actually playing and the state agrees; otherwise nothing
    // changes and no update is sent.
    if (player != null && player.isPlaying()) {
      if (playerState == PlayerState.PLAYING) {
        try {
          player.pause();
          isPausedByUser = byUser;
          playerState = PlayerState.PAUSED;
          updateNotification();

        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Without network it shows a toast and returns, leaving the player paused.
   */
  public void resume() {
    Log.d("AudioService", "resume()");

    if (!isNetworkConnected(this)) {
      return;
    }

    if (player != null && !player.isPlaying()) {
      // These are the states this class leaves the player in when it may be started again; from
      // PLAYBACK_COMPLETE, start replays the source.
      if (playerState == PlayerState.PREPARED
              || playerState == PlayerState.PLAYING
              || playerState == PlayerState.PAUSED
              || playerState == PlayerState.PLAYBACK_COMPLETE) {
        try {

          player.start();
          isPausedByUser = false;
          getAudioFocus();
          playerState = PlayerState.PLAYING;
          updateNotification();

        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The broadcast reaches listeners at once, while the ACTION_UPDATE request makes onStartCommand
   * rebuild the foreground notification from the state current then.
   */
  private void updateNotification() {
    try {
      sendPlayerStateChangedBroadcast();
    } catch (Exception e) {
      e.printStackTrace();
    }
    updateButtonState(this, true);
  }

  private void getAudioFocus() {
    if (afChangeListener == null) {
      // Built once and reused by later requests, so abandonAudioFocus can release the same
      // listener; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK and other changes are ignored.
      afChangeListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { // -2
          Utils.log("getAudioFocus()", "loss transient");
          // Pause playback
          pause(false);
          sendPlayerStateChangedBroadcast();

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) { // 1
          Utils.log("getAudioFocus()", "gain");
          // Resume playback
          if (!isPausedByUser) {
            resume();
            sendPlayerStateChangedBroadcast();
          }

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) { // -1
          pause();
          sendPlayerStateChangedBroadcast();
          abandonAudioFocus();
          Utils.log("getAudioFocus()", "lost");
        }
      };
    }

    AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
    if (audioManager != null) {
      // The result is only logged; playback goes ahead whether or not focus was granted.
      int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      Utils.log("requestAudioFocus() result: " + result);
    }
  }

  private void abandonAudioFocus() {
    if (afChangeListener != null) {
      AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
      if (audioManager != null) {
        audioManager.abandonAudioFocus(afChangeListener);
      }
      // Nulling the listener makes the next getAudioFocus build a new one.
      afChangeListener = null;
    }
  }

  /**
   * Builds but does not post; startForeground callers post it under NOTIFICATION_ID.
   */
  private Notification createNotification() {
    Utils.log("createNotification()");

    Notification.Builder builder = new Notification.Builder(this);
    builder.setGroup(getPackageName());
    builder.setOngoing(true);
    builder.setSmallIcon(R.drawable.ic_stat_name);
    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
    builder.setContentTitle(getResources().getString(R.string.appName));
    builder.setContentText(audioSection == null ? "" : audioSection.mLabel);
    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId(getString(R.string.notificationChannelAudioPlayer));
    }

    RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif_audio_player);
    rv.setViewVisibility(R.id.busyIcon, View.GONE);

    // IDLE is the lowest value, 0, so IDLE skips the switch and keeps the layout's default
    // buttons; the switch's IDLE case is never reached.
    if (playerState > PlayerState.IDLE) {
      Utils.log("createNotification(): " + playerState);

      Intent playIntent = new Intent(this, LiveAudioService.class);
      switch (playerState) {
        case PlayerState.INITIALIZED:
        case PlayerState.PREPARING:
          rv.setViewVisibility(R.id.playPause, View.GONE);
          rv.setViewVisibility(R.id.stopPlayback, View.GONE);
          rv.setViewVisibility(R.id.busyIcon, View.VISIBLE);
          break;
        case PlayerState.PREPARED:
        case PlayerState.PLAYING:
          rv.setViewVisibility(R.id.playPause, View.VISIBLE);
          rv.setViewVisibility(R.id.stopPlayback, View.VISIBLE);

          playIntent.setAction(getPackageName() + ACTION_PAUSE);
          // Request code 0 and flags 0 are shared by all four service intents; they are told apart
          // only by action, so play, pause, close and open do not replace each other.
          PendingIntent pendingIntentPause = PendingIntent.getService(this, 0,
                  playIntent,
                  0);

          rv.setImageViewResource(R.id.playPause, R.drawable.pause);
          rv.setOnClickPendingIntent(R.id.playPause, pendingIntentPause);

          break;
        case PlayerState.IDLE:
        case PlayerState.PAUSED:
        case PlayerState.STOPPED:
        case PlayerState.PLAYBACK_COMPLETE:
        case PlayerState.ERROR:
          playIntent.setAction(getPackageName() + ACTION_PLAY);
          PendingIntent pendingIntentPlay = PendingIntent.getService(this, 0,
                  playIntent,
                  0);
          rv.setImageViewResource(R.id.playPause, R.drawable.play);
          rv.setOnClickPendingIntent(R.id.playPause, pendingIntentPlay);

          break;
      }
    }

    Intent closeIntent = new Intent(this, LiveAudioService.class);
    closeIntent.setAction(getPackageName() + ACTION_CLOSE);
    PendingIntent pendingIntentClose = PendingIntent.getService(this, 0,
            closeIntent,
            0);

    rv.setOnClickPendingIntent(R.id.stopPlayback, pendingIntentClose);
    rv.setTextViewText(R.id.audioTitle, audioSection == null ? "" : audioSection.mLabel);
    builder.setCustomContentView(rv);

    builder.setPriority(Notification.PRIORITY_MAX);
    builder.setCategory(Notification.CATEGORY_PROGRESS);
    builder.setShowWhen(true);

    Intent launchSectionFront = new Intent(this, LiveAudioService.class);
    // onStartCommand does not read these extras back; the open action works from the audioSection
    // field.
    launchSectionFront.putExtra("SectionId", audioSection);
    launchSectionFront.setAction(getPackageName() + ACTION_OPEN_RADIO_SECTION);
    launchSectionFront.putExtra("NotificationId", NOTIFICATION_ID);
    launchSectionFront.putExtra("NotificationTag", NOTIFICATION_TAG);


    PendingIntent pendingIntent = PendingIntent.getService(this, 0,
            launchSectionFront,
            0);
    builder.setContentIntent(pendingIntent);

    Notification notif = builder.build();

    notif.when = Long.MAX_VALUE;
    // As in the receiver, these ANDs clear every default bit.
    notif.defaults &= Notification.DEFAULT_SOUND;
    notif.defaults &= Notification.DEFAULT_VIBRATE;
    notif.defaults &= Notification.DEFAULT_LIGHTS;
    notif.flags |= Notification.FLAG_ONGOING_EVENT;
    return notif;
  }

  private void launchAppInRadioSection(Context context) {
    try {
      if (MFFragmentActivity.getVisibilityCount() == 0) {
        Intent sectionFrontIntent = new Intent(context, SectionFrontActivity.class);
        sectionFrontIntent.putExtra("SectionId", audioSection.mSectionId);
        sectionFrontIntent.putExtra("PushNotification", true);
        sectionFrontIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(sectionFrontIntent);
      } else {
        SectionHandler.setCurrentSection(audioSection);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isPlaying() {
    // Reports false while no player exists or after an error, even before the player itself is
    // asked.
    return player != null && playerState != PlayerState.ERROR && player.isPlaying();
  }

  /**
   * Handed to bound clients by onBind; getService gives them this running instance.
   */
  public class AudioBinder extends Binder {
    LiveAudioService getService() {
      return LiveAudioService.this;
    }
  }
}
