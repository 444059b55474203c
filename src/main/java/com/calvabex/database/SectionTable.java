/*
 * Defines the SQLite table category that holds the feed's sections, clears it and inserts rows
 * into it, and carries Section, a plain holder with a getter and setter per field. Of the three
 * methods, only deleteAllSections reaches the database through Database.getDB(); the other two use
 * whatever SQLiteDatabase the caller passes. Rows are plain inserts keyed by _id, so loading
 * sections over existing rows needs the table cleared first. SectionFrontActivity reads a section
 * back by _id and shows its label column.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * The feed's sections, table category, written by Database.saveSections.
 */
public class SectionTable {

	public void createSectionTable(SQLiteDatabase db) {
		// "order" is quoted because ORDER is an SQL keyword, and any query that names the column
		// must quote it the same way. _id INTEGER PRIMARY KEY is the rowid, so two sections cannot
		// share an id. favorite and use_feature_story are INTEGER flags because SQLite has no
		// boolean type, and the statement throws SQLException when the table already exists.
		db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT, atype TEXT, "
				+ "label TEXT, source_uri TEXT, \"order\" INTEGER, favorite INTEGER, favorite_order INTEGER, "
				+ "product_code TEXT, device TEXT, use_feature_story INTEGER, inline_ad_frequency INTEGER, "
				+ "parser_type TEXT, dfp_banner_ad TEXT, dfp_banner_ad_json TEXT, dfp_interstitial_ad_json TEXT, "
				+ "dfp_fullpage_ad_portrait TEXT, dfp_fullpage_ad_landscape TEXT, dfp_article_ad_landscape TEXT, "
				+ "dfp_article_ad_portrait TEXT, preroll_url_phone TEXT, icon_url TEXT, video_chat_info TEXT, "
				+ "extra_info TEXT)");
	}

	public void deleteAllSections() {
		// A null where clause deletes every row. Database.getDB() must already return an open
		// database, which MFApp.onCreate sets up through Database.initDatabase.
		Database.getDB().delete("category", null, null);
	}

	public void addSection(SQLiteDatabase db, ContentValues values) {
		// This is a plain insert: when a row with the same _id exists, SQLiteDatabase.insert
		// returns -1, which is dropped here, and the stored row stays as it was.
		// ContentTable.addContent replaces the row instead.
		db.insert("category", null, values);
	}

	public static class Section {

		/**
		 * Becomes the _id that SectionFrontActivity.showSection looks up; the activity test stores
		 * 2, 3 and 4 and reads the labels back.
		 */
		private int sectionId;
		private int parentId;
		private String sectionName;
		private String sectionAType;
		/**
		 * The text SectionFrontActivity shows for the section, read from the label column, not the
		 * label carried by a NewsSection.
		 */
		private String sectionLabel;
		private String sourceUri;
		private boolean favorite;
		private String productCode;
		private String device;
		private boolean useFeatureStory;
		/**
		 * An int, for the INTEGER column inline_ad_frequency; it is zero when never set.
		 */
		private int inlineAdFrequency;
		private String parserType;
		private String dfpBannerAd;
		private String bannerAds;
		private String interstitialAds;
		private String dfpFullPageAdPortrait;
		private String dfpFullPageAdLandscape;
		private String dfpArticleAdLandscape;
		private String dfpArticleAdPortrait;
		private String prerollAdUrl;
		private String iconUrl;
		private String videoChatInfo;
		private String extraInfo;

		public int getSectionId() {
			return sectionId;
		}

		public void setSectionId(int sectionId) {
			this.sectionId = sectionId;
		}

		public int getParentId() {
			return parentId;
		}

		public void setParentId(int parentId) {
			this.parentId = parentId;
		}

		public String getSectionName() {
			return sectionName;
		}

		public void setSectionName(String sectionName) {
			this.sectionName = sectionName;
		}

		public String getSectionAType() {
			return sectionAType;
		}

		public void setSectionAType(String sectionAType) {
			this.sectionAType = sectionAType;
		}

		public String getSectionLabel() {
			return sectionLabel;
		}

		public void setSectionLabel(String sectionLabel) {
			this.sectionLabel = sectionLabel;
		}

		public String getSourceUri() {
			return sourceUri;
		}

		public void setSourceUri(String sourceUri) {
			this.sourceUri = sourceUri;
		}

		public boolean isFavorite() {
			return favorite;
		}

		public void setFavorite(boolean favorite) {
			this.favorite = favorite;
		}

		public String getProductCode() {
			return productCode;
		}

		public void setProductCode(String productCode) {
			this.productCode = productCode;
		}

		public String getDevice() {
			return device;
		}

		public void setDevice(String device) {
			this.device = device;
		}

		public boolean getUseFeatureStory() {
			return useFeatureStory;
		}

		public void setUseFeatureStory(boolean useFeatureStory) {
			this.useFeatureStory = useFeatureStory;
		}

		public int getInlineAdFrequency() {
			return inlineAdFrequency;
		}

		public void setInlineAdFrequency(int inlineAdFrequency) {
			this.inlineAdFrequency = inlineAdFrequency;
		}

		public String getParserType() {
			return parserType;
		}

		public void setParserType(String parserType) {
			this.parserType = parserType;
		}

		public String getDfpBannerAd() {
			return dfpBannerAd;
		}

		public void setDfpBannerAd(String dfpBannerAd) {
			this.dfpBannerAd = dfpBannerAd;
		}

		public String getBannerAds() {
			return bannerAds;
		}

		public void setBannerAds(String bannerAds) {
			this.bannerAds = bannerAds;
		}

		public String getInterstitialAds() {
			return interstitialAds;
		}

		public void setInterstitialAds(String interstitialAds) {
			this.interstitialAds = interstitialAds;
		}

		public String getDfpFullPageAdPortrait() {
			return dfpFullPageAdPortrait;
		}

		public void setDfpFullPageAdPortrait(String dfpFullPageAdPortrait) {
			this.dfpFullPageAdPortrait = dfpFullPageAdPortrait;
		}

		public String getDfpFullPageAdLandscape() {
			return dfpFullPageAdLandscape;
		}

		public void setDfpFullPageAdLandscape(String dfpFullPageAdLandscape) {
			this.dfpFullPageAdLandscape = dfpFullPageAdLandscape;
		}

		public String getDfpArticleAdLandscape() {
			return dfpArticleAdLandscape;
		}

		public void setDfpArticleAdLandscape(String dfpArticleAdLandscape) {
			this.dfpArticleAdLandscape = dfpArticleAdLandscape;
		}

		public String getDfpArticleAdPortrait() {
			return dfpArticleAdPortrait;
		}

		public void setDfpArticleAdPortrait(String dfpArticleAdPortrait) {
			this.dfpArticleAdPortrait = dfpArticleAdPortrait;
		}

		public String getPrerollAdUrl() {
			return prerollAdUrl;
		}

		public void setPrerollAdUrl(String prerollAdUrl) {
			this.prerollAdUrl = prerollAdUrl;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}

		public String getVideoChatInfo() {
			return videoChatInfo;
		}

		public void setVideoChatInfo(String videoChatInfo) {
			this.videoChatInfo = videoChatInfo;
		}

		public String getExtraInfo() {
			return extraInfo;
		}

		public void setExtraInfo(String extraInfo) {
			this.extraInfo = extraInfo;
		}
	}
}
