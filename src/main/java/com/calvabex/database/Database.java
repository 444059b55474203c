/*
 * Keeps one process-wide SQLite connection for the feed database and writes section and content
 * lists into it in batches. initDatabase has to run first: it records the database folder and,
 * through the private constructor, opens the writable database, which lets SQLiteOpenHelper call
 * onCreate or onUpgrade to build the tables. getDB then hands out the shared connection, reopening
 * the file by path when it is closed or read-only. saveSections and saveContent each wrap their
 * inserts in one transaction on that connection.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

	/**
	 * Shared handle used by every static method; initDB sets it and getDB replaces it when it is
	 * unusable.
	 */
	private static SQLiteDatabase mDatabase;
	private static String DB_PATH;
	private static final String DB_NAME = "FeedDatabase.db";

	public static interface DatabaseChangeListener {
		void onDatabaseChanged();
	}
	
	private static DatabaseChangeListener mDatabaseChangeListener;

	private Database(Context context, int dbVersion) {
		super(context, DB_NAME, null, dbVersion);
		initDB();
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException {
		new ContentTable().createContentTable(db);
		new SectionTable().createSectionTable(db);
		new ProductsTable().createProductsTable(db);
		new AudioDownloadsContentTable().createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops these four tables and rebuilds them through onCreate,
		// discarding their rows; the audio downloads table is not dropped, and since it is created
		// with IF NOT EXISTS its rows survive.
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS content");
			db.execSQL("DROP TABLE IF EXISTS saved_content");
			db.execSQL("DROP TABLE IF EXISTS category");
			db.execSQL("DROP TABLE IF EXISTS productCodes");
			onCreate(db);
			// The listener is called without a null check, so it has to be registered before
			// initDatabase runs against a changed version.
			mDatabaseChangeListener.onDatabaseChanged();
		}
	}

	public static void initDatabase(Context context) {
		// Only the first call builds the helper; later calls return at once while the shared
		// handle exists.
		if (mDatabase == null) {
			// The folder is saved with a trailing slash so getDB can join it with DB_NAME and open
			// the file without a helper instance.
			DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
			int dbVersion = context.getResources().getInteger(R.integer.dbVersion);
			new Database(context, dbVersion);
		}
	}

	private void initDB() {
		try {
			// Opening for writing is what makes SQLiteOpenHelper run onCreate or onUpgrade.
			mDatabase = getWritableDatabase();
			if (mDatabase == null) {
				mDatabase = getDB();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDatabase == null) {
			mDatabase = getWritableDatabase();
		}
	}

	public static SQLiteDatabase getDB() {
		try {
			// A read-only handle is replaced as well, since the save methods need to write.
			if (mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly()) {
				mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mDatabase;
	}

	/**
	 * Returns the same list at once while a background thread stores it, so the rows may not be
	 * written yet when the caller reads the table; null comes back only if starting the thread
	 * throws.
	 */
	public static ArrayList<SectionTable.Section> parseSections(final Context context, final ArrayList<SectionTable.Section> sectionList) {
		try {
			Thread t = new Thread("SaveSections()") {
				public void run() {
					saveSections(context, sectionList, 0);
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return sectionList;
	}

	public static void saveSections(Context context, ArrayList<SectionTable.Section> sectionList, int videoAdsSectionId) {

		try {
			SectionTable sectionTable = new SectionTable();
			// The old sections are deleted before the transaction begins, so a rollback of the
			// inserts does not bring them back.
			sectionTable.deleteAllSections();
			int k = 0;

			// The cache flag stays false unless the loop finishes and the transaction is marked
			// successful.
			UserPrefs.setCacheAvailable(false);
			mDatabase.beginTransaction();

			int sectionCount = sectionList.size();
			for (; k < sectionCount; k++) {
				// Order values come from the list position k, counting skipped entries: with three
				// sections whose middle id equals videoAdsSectionId, the stored rows get order 0
				// and 2.
				if (sectionList.get(k).getSectionId() != videoAdsSectionId) {
					ContentValues values = new ContentValues();
					values.put("_id", sectionList.get(k).getSectionId());
					values.put("parent_id", sectionList.get(k).getParentId());
					values.put("name", sectionList.get(k).getSectionName());
					values.put("atype", sectionList.get(k).getSectionAType());
					values.put("label", sectionList.get(k).getSectionLabel());
					values.put("source_uri", sectionList.get(k).getSourceUri());
					// order is an SQL keyword, so the column name is quoted.
					values.put("\"order\"", k);
					values.put("favorite", sectionList.get(k).isFavorite());
					values.put("favorite_order", k);
					values.put("product_code", sectionList.get(k).getProductCode());
					values.put("device", sectionList.get(k).getDevice());
					values.put("use_feature_story", sectionList.get(k).getUseFeatureStory());
					values.put("inline_ad_frequency", sectionList.get(k).getInlineAdFrequency());
					values.put("parser_type", sectionList.get(k).getParserType());
					values.put("dfp_banner_ad", sectionList.get(k).getDfpBannerAd());
					values.put("dfp_banner_ad_json", sectionList.get(k).getBannerAds());
					values.put("dfp_interstitial_ad_json", sectionList.get(k).getInterstitialAds());
					values.put("dfp_fullpage_ad_portrait", sectionList.get(k).getDfpFullPageAdPortrait());
					values.put("dfp_fullpage_ad_landscape", sectionList.get(k).getDfpFullPageAdLandscape());
					values.put("dfp_article_ad_landscape", sectionList.get(k).getDfpArticleAdLandscape());
					values.put("dfp_article_ad_portrait", sectionList.get(k).getDfpArticleAdPortrait());
					values.put("preroll_url_phone", sectionList.get(k).getPrerollAdUrl());
					values.put("icon_url", sectionList.get(k).getIconUrl());
					values.put("video_chat_info", sectionList.get(k).getVideoChatInfo());
					values.put("extra_info", sectionList.get(k).getExtraInfo());
					sectionTable.addSection(mDatabase, values);
				}
			}
			mDatabase.setTransactionSuccessful();
			if (sectionCount > 0 && k > 0) {
				UserPrefs.setCacheAvailable(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// endTransaction commits if setTransactionSuccessful was reached and rolls back
				// otherwise.
				if (mDatabase.inTransaction()) {
					mDatabase.endTransaction();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Returns false when any item throws; the transaction is then rolled back, so none of the list
	 * is kept.
	 */
	public static boolean saveContent(ArrayList<ContentTable.ContentItem> mfContentList) {
		boolean noError = true;
		try {
			mDatabase.beginTransaction();
			ContentTable contentTable = new ContentTable();
			int itemCount = mfContentList.size();
			for (int i = 0; i < itemCount; i++) {
				ContentTable.ContentItem item = mfContentList.get(i);
				ContentValues values = new ContentValues();
				values.put("_id", item.getContentId());
				values.put("category_id", item.getSectionID());
				values.put("sub_category_id", item.getSubSectionID());
				values.put("paid", item.isPaid());
				values.put("asset_id", item.getAssetId());
				// A null date leaves the column out of the insert.
				if (item.getPubDate() != null) {
					values.put("pub_date", item.getPubDate().toString());
				}
				if (item.getModifiedPubDate() != null) {
					values.put("modified_date", item.getModifiedPubDate().toString());
				}
				values.put("author", item.getAuthor());
				values.put("type", item.getType());
				values.put("subtype", item.getSubType());
				values.put("title", item.getTitle());
				values.put("description", item.getDescription());
				values.put("content", item.getContent());
				values.put("comments_url", item.getCommentsUrl());
				values.put("icon_uri", item.getIconPath());
				values.put("caption", item.getCaption());
				values.put("uri", item.getUri());
				values.put("dfxp", item.getDfxpUri());
				values.put("parent_id", item.getParentId());
				values.put("favorite", item.isFavorite());
				values.put("sticky", item.isSticky());
				values.put("priority", item.getPriority());
				// sort_order records each item's position in the incoming list.
				values.put("sort_order", i);
				values.put("media", item.getMediaList());
				values.put("mediaCount", item.getMediaCount());
				values.put("hasVideo", item.hasVideo());
				values.put("share_url", item.getShareUrl());
				values.put("dai_asset_key", item.getDaiAssetKey());
				values.put("dai_api_key", item.getDaiApikey());
				contentTable.addContent(getDB(), values);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			noError = false;
			e.printStackTrace();
		} finally {
			try {
				if (mDatabase.inTransaction()) {
					mDatabase.endTransaction();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return noError;
	}

	public static void setDatabaseChangeListener(DatabaseChangeListener mListener) {
		mDatabaseChangeListener = mListener;
	}
}
