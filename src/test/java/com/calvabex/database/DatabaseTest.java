/*
 * Exercises the app's SQLite feed database under Robolectric: opening and upgrading it, saving
 * sections and content, the background section save, and the audio downloads table with its item
 * equality. Each test reads back through the shared handle from Database.getDB(), using raw
 * queries or DatabaseUtils counts, and checks the cache-available flag in the preferences named by
 * UserPrefs. Host.newProcess() runs after every test and once inside the upgrade test, just before
 * initDatabase.
 */
package com.calvabex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calvabex.Host;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    // Runs after each test; the upgrade test makes the same call right after lowering the stored
    // version and then expects initDatabase to rebuild the tables.
    Host.newProcess();
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Row count of a table on the current Database handle, used both in plain asserts and as the
   * polling condition of the background-save test.
   */
  private static long count(String table) {
    return DatabaseUtils.queryNumEntries(Database.getDB(), table);
  }

  private static SectionTable.Section section(int id, String label) {
    SectionTable.Section section = new SectionTable.Section();
    section.setSectionId(id);
    section.setSectionLabel(label);
    return section;
  }

  /**
   * Every item lands in section 3, dated at epoch zero and sticky, so items differ only in id and
   * title; pub_date is expected back as this Date's toString().
   */
  private static ContentTable.ContentItem item(long id, String title) {
    ContentTable.ContentItem item = new ContentTable.ContentItem();
    item.setContentId(id);
    item.setSectionID(3);
    item.setTitle(title);
    item.setPubDate(new Date(0));
    item.setSticky(true);
    return item;
  }

  /**
   * Caption is set to null, which the downloads test expects to read back as a single space; the
   * file path comes from the URL's hash, so equal URLs give equal paths.
   */
  private static AudioDownloadsContentTable.AudioDownloadItem download(int sectionId, String url) {
    AudioDownloadsContentTable.AudioDownloadItem item = new AudioDownloadsContentTable.AudioDownloadItem();
    item.setSectionId(sectionId);
    item.setTitle("Episode " + url);
    item.setCaption(null);
    item.setAudioUrl(url);
    item.setFilePath("/files/" + url.hashCode() + ".mp3");
    return item;
  }

  @Test
  public void start_opensTheFeedDatabaseAtDbVersionWithItsTables() {
    SQLiteDatabase db = Database.getDB();
    assertTrue(db.getPath().endsWith("FeedDatabase.db"));
    assertEquals(app.getResources().getInteger(R.integer.dbVersion), db.getVersion());
    // Each of the four tables must appear exactly once in sqlite_master.
    for (String table : new String[] { "content", "category", "productCodes", "audio_downloads_content" }) {
      assertEquals(table, 1, DatabaseUtils.longForQuery(db,
              "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] { table }));
    }

    // After the returned handle is closed, getDB must again give an open database at the same
    // path.
    db.close();
    assertTrue(Database.getDB().isOpen());
    assertEquals(db.getPath(), Database.getDB().getPath());
  }

  @Test
  public void upgrade_rebuildsTheTablesAndMarksTheCacheUnavailable() {
    Database.saveSections(app, new ArrayList<>(Arrays.asList(section(1, "News"))), -1);
    assertTrue(prefs().getBoolean(UserPrefs.KEY_CACHE_AVAILABLE, false));
    // Setting the stored version to 1, below the resource dbVersion, makes the next initDatabase
    // take the upgrade path, after which category is empty, the version matches dbVersion and the
    // cache flag is false.
    Database.getDB().setVersion(1);
    Host.newProcess();

    Database.initDatabase(app);

    assertEquals(0, count("category"));
    assertEquals(app.getResources().getInteger(R.integer.dbVersion), Database.getDB().getVersion());
    assertFalse(prefs().getBoolean(UserPrefs.KEY_CACHE_AVAILABLE, true));
  }

  @Test
  public void saveSections_replacesTheSectionsSkippingVideoAdsAndSetsTheCacheFlag() {
    Database.saveSections(app, new ArrayList<>(Arrays.asList(section(1, "Old"))), -1);

    // Id 9 is passed as the video-ads section and is skipped; order keeps each section's position
    // in the input list, so News gets 0 and Radio 2, leaving a gap where the skipped entry sat.
    // The earlier "Old" row is gone, so a save replaces rather than appends.
    Database.saveSections(app, new ArrayList<>(Arrays.asList(section(2, "News"), section(9, "Video ads"), section(4, "Radio"))), 9);

    try (Cursor cursor = Database.getDB().rawQuery("SELECT _id, label, \"order\" FROM category ORDER BY _id", null)) {
      assertEquals(2, cursor.getCount());
      cursor.moveToFirst();
      assertEquals("News", cursor.getString(1));
      assertEquals(0, cursor.getInt(2));
      cursor.moveToNext();
      assertEquals("Radio", cursor.getString(1));
      assertEquals(2, cursor.getInt(2));
    }
    assertTrue(prefs().getBoolean(UserPrefs.KEY_CACHE_AVAILABLE, false));
  }

  @Test
  public void parseSections_returnsTheListAndSavesItOnItsOwnThread() throws InterruptedException {
    ArrayList<SectionTable.Section> sections = new ArrayList<>(Arrays.asList(section(2, "News"), section(4, "Radio")));

    // The very list passed in must come back, while the save happens on another thread.
    assertSame(sections, Database.parseSections(app, sections));

    // Polls up to 100 times at 50 ms, about 5 seconds, for both rows; the assert below fails if
    // the background save is slower.
    for (int i = 0; i < 100 && count("category") < 2; i++) {
      Thread.sleep(50);
    }
    assertEquals(2, count("category"));
  }

  @Test
  public void saveContent_writesEveryItemInOneTransaction() {
    assertTrue(Database.saveContent(new ArrayList<>(Arrays.asList(item(10, "First"), item(11, "Second")))));
    // Saving id 11 again updates its row instead of adding one, leaving two rows in all.
    assertTrue(Database.saveContent(new ArrayList<>(Arrays.asList(item(11, "Second, updated")))));

    assertEquals(2, count("content"));
    assertEquals("Second, updated", DatabaseUtils.stringForQuery(Database.getDB(), "SELECT title FROM content WHERE _id=11", null));
    assertEquals(new Date(0).toString(), DatabaseUtils.stringForQuery(Database.getDB(), "SELECT pub_date FROM content WHERE _id=10", null));
  }

  @Test
  public void saveContent_withAFailingItem_writesNoneAndReturnsFalse() {
    // The device refuses this one write, as a full disk or a broken row would.
    Database.getDB().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON content WHEN NEW.title = 'bad' "
            + "BEGIN SELECT RAISE(ABORT, 'refused'); END");

    // The trigger aborts the second insert; a count of 0 afterwards shows the first insert was
    // rolled back too, so all three writes share one transaction and saveContent returns false.
    assertFalse(Database.saveContent(new ArrayList<>(Arrays.asList(item(10, "First"), item(11, "bad"), item(12, "Third")))));

    assertEquals(0, count("content"));
  }

  @Test
  public void audioDownloads_addListAndDeleteByUrl() {
    AudioDownloadsContentTable table = new AudioDownloadsContentTable();
    AudioDownloadsContentTable.AudioDownloadItem first = download(3, "http://radio.test/a.mp3");
    assertTrue(table.add(Database.getDB(), first) > 0);
    assertTrue(table.add(Database.getDB(), download(5, "http://radio.test/b.mp3")) > 0);
    // A row whose URL is already stored is refused with -1, even under a different section.
    assertEquals(-1, table.add(Database.getDB(), download(5, "http://radio.test/a.mp3")));

    assertEquals(2, table.getAllDownloadsList().size());
    ArrayList<AudioDownloadsContentTable.AudioDownloadItem> section = table.getAllDownloadsListForSection(3);
    assertEquals(1, section.size());
    assertEquals("http://radio.test/a.mp3", section.get(0).getAudioUrl());
    assertEquals(first.getFilePath(), section.get(0).getFilePath());
    assertEquals("Episode http://radio.test/a.mp3", section.get(0).getTitle());
    assertEquals(" ", section.get(0).getCaption());
    // A section with no downloads yields null rather than an empty list, and so does section 3
    // once its only download is deleted by URL.
    assertNull(table.getAllDownloadsListForSection(8));

    table.delete("http://radio.test/a.mp3");
    assertNull(table.getAllDownloadsListForSection(3));
    assertEquals(1, table.getAllDownloadsList().size());
  }

  @Test
  public void audioDownloadItem_equalityAndOrderFollowTheUrl() {
    // Items with the same URL are equal and hash alike even when their sections differ.
    assertEquals(download(3, "http://radio.test/a.mp3"), download(5, "http://radio.test/a.mp3"));
    assertEquals(download(3, "http://radio.test/a.mp3").hashCode(), download(5, "http://radio.test/a.mp3").hashCode());
    assertFalse(download(3, "http://radio.test/a.mp3").equals(download(3, "http://radio.test/b.mp3")));
    assertTrue(download(3, "http://radio.test/a.mp3").compareTo(download(3, "http://radio.test/b.mp3")) < 0);
    // An item with no URL set sorts after one with a URL, giving -1 here.
    assertEquals(-1, download(3, "http://radio.test/b.mp3").compareTo(new AudioDownloadsContentTable.AudioDownloadItem()));
  }
}
