package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.audioplayer.LiveAudioPlayerNotificationReceiver;
import com.calvabex.audioplayer.LiveAudioService;
import com.calvabex.audioplayer.PlayerState;
import com.calvabex.database.Database;
import com.calvabex.utils.SectionHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * What Android does beside Robolectric in these tests: hands each started-service intent to the
 * service and each broadcast to the receiver, and starts each test with a new process's static state.
 */
public class Host {

  private final Application app;
  private ServiceController<LiveAudioService> service;
  private int broadcastsSeen = 0;

  public Host(Application app) {
    this.app = app;
  }

  /** The running service, created on the first startService. */
  public LiveAudioService service() {
    return service == null ? null : service.get();
  }

  /**
   * Runs the main looper and delivers every startService, and every broadcast to the notification
   * receiver, until none is left.
   */
  public void run() {
    int startId = 0;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
      while (broadcastsSeen < broadcasts.size()) {
        Intent broadcast = broadcasts.get(broadcastsSeen++);
        if (broadcast.getComponent() != null && broadcast.getComponent().getClassName()
                .equals(LiveAudioPlayerNotificationReceiver.class.getName())) {
          new LiveAudioPlayerNotificationReceiver().onReceive(app, broadcast);
        }
      }
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      if (service == null) {
        service = Robolectric.buildService(LiveAudioService.class, intent).create();
      }
      service.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /** A section whose stream the MediaPlayer stand-in knows, prepared at once, ten minutes long. */
  public static SectionHandler.NewsSection section(int id, String label, String url) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600_000, 0));
    SectionHandler.NewsSection section = new SectionHandler.NewsSection();
    section.mSectionId = id;
    section.mLabel = label;
    section.mUrl = url;
    return section;
  }

  /** The notification's custom view, as the status bar would show it. */
  public View views(Notification notification) {
    return notification.contentView.apply(app, new FrameLayout(app));
  }

  /** Clears the statics that a process holds, as a new process would have them. */
  public static void newProcess() {
    SQLiteDatabase db = ReflectionHelpers.getStaticField(Database.class, "mDatabase");
    if (db != null) {
      db.close();
    }
    ReflectionHelpers.setStaticField(Database.class, "mDatabase", null);
    ReflectionHelpers.setStaticField(LiveAudioService.class, "player", null);
    ReflectionHelpers.setStaticField(LiveAudioService.class, "playerState", PlayerState.IDLE);
    ReflectionHelpers.setStaticField(MFFragmentActivity.class, "visibilityCount", 0);
    ReflectionHelpers.setStaticField(SectionHandler.class, "visibleScreen", null);
  }
}
