/*
 * Robolectric tests of how a tap on a playing section's notification reaches SectionFrontActivity.
 * setUp stores three sections. Each test then taps the body of either the service's foreground
 * notification or the receiver's posted one. With a section screen started, the tap must switch
 * that screen in place and start nothing; with none, it must start the activity for that section.
 * Host delivers the started services and broadcasts in between, and tearDown clears the process
 * statics so no screen or database leaks into the next test.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.calvabex.Host;
import com.calvabex.audioplayer.LiveAudioPlayerNotificationReceiver;
import com.calvabex.audioplayer.LiveAudioService;
import com.calvabex.audioplayer.PlayerState;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler.NewsSection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SectionFrontActivityTest {

  private Application app;
  private Host host;
  /**
   * Id 4 is the stored Radio section, whose stored label is Radio, not Radio live, so a screen
   * showing Radio proves it read the database rather than this object.
   */
  private final NewsSection radio = Host.section(4, "Radio live", "http://radio.test/one");

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    host = new Host(app);
    ArrayList<SectionTable.Section> sections = new ArrayList<>();
    for (String label : new String[] { "News", "Sport", "Radio" }) {
      SectionTable.Section section = new SectionTable.Section();
      // Ids run 2, 3, 4 for News, Sport and Radio, since size() is read before each add.
      section.setSectionId(sections.size() + 2);
      section.setSectionLabel(label);
      sections.add(section);
    }
    Database.saveSections(app, sections, -1);
  }

  @After
  public void tearDown() {
    Host.newProcess();
  }

  private static String label(SectionFrontActivity activity) {
    return ((TextView) activity.findViewById(R.id.sectionLabel)).getText().toString();
  }

  private SectionFrontActivity visibleScreen(int sectionId) {
    Intent intent = new Intent(app, SectionFrontActivity.class).putExtra("SectionId", sectionId);
    // setup() drives create, start and resume, so onStart has already made this screen
    // SectionHandler's visible one.
    return Robolectric.buildActivity(SectionFrontActivity.class, intent).setup().get();
  }

  private void tapServiceNotification() throws PendingIntent.CanceledException {
    LiveAudioService.playAudio(app, radio);
    host.run();
    shadowOf(host.service()).getLastForegroundNotification().contentIntent.send();
    // The second run delivers whatever the tapped PendingIntent started or broadcast.
    host.run();
  }

  private Notification receiverNotification() {
    NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The receiver posts under this tag and id 2011; the lookup gives null when nothing is posted.
    return shadowOf(notificationManager).getNotification("notificationTag-2011", 2011);
  }

  @Test
  public void serviceNotificationBody_withNoScreen_startsTheScreenThatShowsTheStoredLabel() throws Exception {
    tapServiceNotification();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(SectionFrontActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(4, started.getIntExtra("SectionId", -1));
    assertTrue(started.getBooleanExtra("PushNotification", false));
    SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class, started).setup().get();
    assertEquals("Radio", label(activity));
  }

  @Test
  public void serviceNotificationBody_switchesTheVisibleScreen() throws Exception {
    SectionFrontActivity activity = visibleScreen(2);
    assertEquals("News", label(activity));

    tapServiceNotification();

    assertEquals("Radio", label(activity));
    // A visible screen means nothing new is launched.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void receiverNotificationBody_withNoScreen_startsTheScreenAndPostsTheNotificationAgain() throws Exception {
    LiveAudioPlayerNotificationReceiver.showNotification(app, PlayerState.PAUSED, Host.section(2, "News", "http://radio.test/two"));
    // This uses the same tag and id as the News notification, so it replaces that one and the tap
    // carries section 4.
    LiveAudioPlayerNotificationReceiver.showNotification(app, PlayerState.PAUSED, radio);

    receiverNotification().contentIntent.send();
    host.run();

    assertEquals(4, shadowOf(app).getNextStartedActivity().getIntExtra("SectionId", -1));
    assertNotNull(receiverNotification());
  }

  @Test
  public void receiverNotificationBody_switchesTheVisibleScreen() throws Exception {
    SectionFrontActivity activity = visibleScreen(3);
    LiveAudioPlayerNotificationReceiver.showNotification(app, PlayerState.PAUSED, radio);

    receiverNotification().contentIntent.send();
    host.run();

    assertEquals("Radio", label(activity));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void unknownSectionId_showsNoLabel() {
    // 99 is not stored, so showSection passes null to setText, which a TextView shows as empty
    // text.
    assertEquals("", label(visibleScreen(99)));
  }
}
