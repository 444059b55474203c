/*
 * Defines the SQLite table content that holds the feed's items and writes rows into it, and
 * carries ContentItem, a plain holder with a getter and setter per field. createContentTable must
 * run once on a new database before addContent can write. Each row is keyed by _id, so writing an
 * item whose _id is already stored replaces that row. ContentItem has no link to the table in this
 * code: its fields are filled and read elsewhere, and its names differ from the column names, as
 * with sectionID beside category_id or iconPath beside icon_uri.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * The feed's items, table content, written by Database.saveContent.
 */
public class ContentTable {

	public void createContentTable(SQLiteDatabase db) {
		// _id INTEGER PRIMARY KEY makes _id the row's rowid, which is what addContent's replace
		// matches on. The flag columns paid, favorite, sticky and hasVideo are INTEGER because
		// SQLite has no boolean type. pub_date and modified_date are TEXT, so the Date fields must
		// be converted on the way in and out. The statement has no IF NOT EXISTS and throws
		// SQLException when the table is already there.
		db.execSQL("CREATE TABLE content (_id INTEGER PRIMARY KEY, category_id INTEGER, sub_category_id INTEGER, "
				+ "paid INTEGER, asset_id INTEGER, pub_date TEXT, modified_date TEXT, author TEXT, type TEXT, "
				+ "subtype TEXT, title TEXT, description TEXT, content TEXT, comments_url TEXT, icon_uri TEXT, "
				+ "caption TEXT, uri TEXT, dfxp TEXT, parent_id INTEGER, favorite INTEGER, sticky INTEGER, "
				+ "priority TEXT, sort_order INTEGER, media TEXT, mediaCount TEXT, hasVideo INTEGER, share_url TEXT, "
				+ "dai_asset_key TEXT, dai_api_key TEXT)");
	}

	/**
	 * Writes one item, replacing the one with the same _id; throws when the write fails.
	 */
	public void addContent(SQLiteDatabase db, ContentValues values) {
		// On an _id clash, SQLite's REPLACE deletes the old row and inserts the new one, so a
		// column left out of values comes back NULL rather than keeping its stored value. A
		// ContentValues without _id gets a new rowid, and any failure surfaces as SQLException.
		db.replaceOrThrow("content", null, values);
	}

	public static class ContentItem {

		private long contentId;
		private int sectionID;
		private int subSectionID;
		private boolean paid;
		private long assetId;
		/**
		 * The setters store the given Date object as it is and the getters hand that same object
		 * back, so changing it later changes this item too; null stays null.
		 */
		private Date pubDate;
		private Date modifiedPubDate;
		private String author;
		private String type;
		private String subType;
		private String title;
		private String description;
		private String content;
		private String commentsUrl;
		private String iconPath;
		private String caption;
		private String uri;
		private String dfxpUri;
		private long parentId;
		private boolean favorite;
		private boolean sticky;
		private String priority;
		private String mediaList;
		private String mediaCount;
		/**
		 * Read through hasVideo and written through setHasVideo, not the usual get and set names.
		 */
		private boolean video;
		private String shareUrl;
		private String daiAssetKey;
		/**
		 * The table also has a sort_order column, and no field here holds it.
		 */
		private String daiApikey;

		public long getContentId() {
			return contentId;
		}

		public void setContentId(long contentId) {
			this.contentId = contentId;
		}

		public int getSectionID() {
			return sectionID;
		}

		public void setSectionID(int sectionID) {
			this.sectionID = sectionID;
		}

		public int getSubSectionID() {
			return subSectionID;
		}

		public void setSubSectionID(int subSectionID) {
			this.subSectionID = subSectionID;
		}

		public boolean isPaid() {
			return paid;
		}

		public void setPaid(boolean paid) {
			this.paid = paid;
		}

		public long getAssetId() {
			return assetId;
		}

		public void setAssetId(long assetId) {
			this.assetId = assetId;
		}

		public Date getPubDate() {
			return pubDate;
		}

		public void setPubDate(Date pubDate) {
			this.pubDate = pubDate;
		}

		public Date getModifiedPubDate() {
			return modifiedPubDate;
		}

		public void setModifiedPubDate(Date modifiedPubDate) {
			this.modifiedPubDate = modifiedPubDate;
		}

		public String getAuthor() {
			return author;
		}

		public void setAuthor(String author) {
			this.author = author;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getSubType() {
			return subType;
		}

		public void setSubType(String subType) {
			this.subType = subType;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getCommentsUrl() {
			return commentsUrl;
		}

		public void setCommentsUrl(String commentsUrl) {
			this.commentsUrl = commentsUrl;
		}

		public String getIconPath() {
			return iconPath;
		}

		public void setIconPath(String iconPath) {
			this.iconPath = iconPath;
		}

		public String getCaption() {
			return caption;
		}

		public void setCaption(String caption) {
			this.caption = caption;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public String getDfxpUri() {
			return dfxpUri;
		}

		public void setDfxpUri(String dfxpUri) {
			this.dfxpUri = dfxpUri;
		}

		public long getParentId() {
			return parentId;
		}

		public void setParentId(long parentId) {
			this.parentId = parentId;
		}

		public boolean isFavorite() {
			return favorite;
		}

		public void setFavorite(boolean favorite) {
			this.favorite = favorite;
		}

		public boolean isSticky() {
			return sticky;
		}

		public void setSticky(boolean sticky) {
			this.sticky = sticky;
		}

		public String getPriority() {
			return priority;
		}

		public void setPriority(String priority) {
			this.priority = priority;
		}

		public String getMediaList() {
			return mediaList;
		}

		public void setMediaList(String mediaList) {
			this.mediaList = mediaList;
		}

		public String getMediaCount() {
			return mediaCount;
		}

		public void setMediaCount(String mediaCount) {
			this.mediaCount = mediaCount;
		}

		public boolean hasVideo() {
			return video;
		}

		public void setHasVideo(boolean video) {
			this.video = video;
		}

		public String getShareUrl() {
			return shareUrl;
		}

		public void setShareUrl(String shareUrl) {
			this.shareUrl = shareUrl;
		}

		public String getDaiAssetKey() {
			return daiAssetKey;
		}

		public void setDaiAssetKey(String daiAssetKey) {
			this.daiAssetKey = daiAssetKey;
		}

		public String getDaiApikey() {
			return daiApikey;
		}

		public void setDaiApikey(String daiApikey) {
			this.daiApikey = daiApikey;
		}
	}
}
