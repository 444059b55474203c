package com.calvabex.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The product codes that unlock paid sections.
 */
public class ProductsTable {

	public void createProductsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE productCodes (_id INTEGER PRIMARY KEY, product_code TEXT)");
	}
}
