/*
 * Stores downloaded audio entries in an SQLite table with one row per audio URL, holding a section
 * id, title, caption and local file path. The outer class creates the table, inserts, reads and
 * deletes rows, and converts each row to or from the nested AudioDownloadItem. createTable and add
 * work on the handle passed in, while the read and delete methods use the shared connection from
 * Database.getDB().
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AudioDownloadsContentTable {

	public final String AUDIO_DOWNLOADS_TABLE = "audio_downloads_content";

	public final String KEY_CATEGORY_ID = "category_id";
	public final String KEY_TITLE = "title";
	public final String KEY_CAPTION = "caption";
	public final String KEY_URI = "uri";
	public final String KEY_FILE_PATH = "file_path";

	/**
	 * Any exception from building or running the statement is printed and not rethrown.
	 */
	public void createTable(SQLiteDatabase db) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS " + AUDIO_DOWNLOADS_TABLE);
			sb.append(" (");
			// Rows inserted without a section id get -1.
			sb.append(KEY_CATEGORY_ID + " INTEGER DEFAULT -1, ");
			sb.append(KEY_TITLE + " TEXT, ");
			sb.append(KEY_CAPTION + " TEXT, ");
			sb.append(KEY_URI + " TEXT, ");
			sb.append(KEY_FILE_PATH + " TEXT ");
			// The URI is the primary key, so each download URL can be stored once; a second add
			// with the same URL fails rather than replacing the row.
			sb.append(", PRIMARY KEY (" + KEY_URI + ")");
			sb.append(") ");
			db.execSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails (for example
	 * on a URL already present) or reading the item throws.
	 */
	public long add(SQLiteDatabase db, AudioDownloadItem item) {
		long rc = -1;

		try {
			ContentValues values = new ContentValues();
			values.put(KEY_CATEGORY_ID, item.getSectionId());
			values.put(KEY_TITLE, item.getTitle());
			values.put(KEY_CAPTION, item.getCaption());
			values.put(KEY_URI, item.getAudioUrl());
			values.put(KEY_FILE_PATH, item.getFilePath());
			rc = db.insert(AUDIO_DOWNLOADS_TABLE, null, values);
		} catch (Exception e) {
			rc = -1;
		}

		return rc;
	}

	private AudioDownloadItem getDownloadDetails(String url, int sectionId) {

		Cursor cursor = null;
		AudioDownloadItem item = null;
		try {
			// The numeric section id is written into the clause while the URL is bound as an
			// argument; the first matching row is used, and null comes back when none match or the
			// query throws.
			cursor = Database.getDB().query(AUDIO_DOWNLOADS_TABLE, null, KEY_CATEGORY_ID + "=" + sectionId + " AND " + KEY_URI + "=?", new String[] { url }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				item = new AudioDownloadItem();
				item.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
				// Title and caption are assigned to the fields directly, so a null column stays
				// null instead of becoming the single space that setTitle and setCaption store.
				item.title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
				item.caption = cursor.getString(cursor.getColumnIndex(KEY_CAPTION));
				item.setAudioUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
				item.setFilePath(cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return item;
	}

	public ArrayList<AudioDownloadItem> getAllDownloadsList() {
		return getAllDownloadsListForSection(0);
	}

	/**
	 * Returns null, not an empty list, when no rows match or the query throws, so callers have to
	 * check for null.
	 */
	public ArrayList<AudioDownloadItem> getAllDownloadsListForSection(int sectionId) {

		SQLiteDatabase db = Database.getDB();

		Cursor cursor = null;
		ArrayList<AudioDownloadItem> downloadsList = null;
		try {
			// A section id of 0 selects the downloads of all sections
			cursor = db.query(AUDIO_DOWNLOADS_TABLE, null, (sectionId == 0 ? null : (KEY_CATEGORY_ID + "=" + sectionId)), null, null, null, null);

			if (cursor.moveToFirst()) {
				downloadsList = new ArrayList<AudioDownloadItem>(cursor.getCount());
				do {
					AudioDownloadItem item = new AudioDownloadItem();
					item.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
					item.setAudioUrl(cursor.getString(cursor.getColumnIndex(KEY_URI)));
					item.title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
					item.caption = cursor.getString(cursor.getColumnIndex(KEY_CAPTION));
					item.setFilePath(cursor.getString(cursor.getColumnIndex(KEY_FILE_PATH)));
					downloadsList.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			System.gc();
		}

		return downloadsList;
	}

	/**
	 * Removes the row for this URL whatever its section; an unknown URL deletes nothing, and
	 * errors are only printed.
	 */
	public void delete(String url) {
		try {
			Database.getDB().delete(AUDIO_DOWNLOADS_TABLE, KEY_URI + "=?", new String[] { url });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Identity rests on the audio URL alone: equals, hashCode and compareTo look only at audioUrl,
	 * matching the table's primary key.
	 */
	public static class AudioDownloadItem implements Serializable, Comparable<AudioDownloadItem> {

		private static final long serialVersionUID = 1L;

		private long sectionId = -1;
		private String title = null;
		private String caption = null;
		private String audioUrl = null;
		private String filePath = null;

		public long getSectionId() {
			return sectionId;
		}

		public void setSectionId(long sectionId) {
			this.sectionId = sectionId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			// A null title is stored as a single space.
			this.title = (title == null) ? " " : title;
		}

		public String getCaption() {
			return caption;
		}

		public void setCaption(String caption) {
			this.caption = (caption == null) ? " " : caption;
		}

		public String getAudioUrl() {
			return audioUrl;
		}

		public void setAudioUrl(String audioUrl) {
			this.audioUrl = audioUrl;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof AudioDownloadItem) {
				AudioDownloadItem item = (AudioDownloadItem) o;
				return audioUrl.equals(item.audioUrl);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 31).append(audioUrl).toHashCode();
		}

		@Override
		public int compareTo(AudioDownloadItem another) {
			if (audioUrl != null && another.audioUrl != null) {
				return audioUrl.compareTo(another.audioUrl);
			}
			return -1;
		}
	}
}
