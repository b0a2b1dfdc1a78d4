/*
 * Keeps favourite images in a local SQLite table of auto-numbered rows, each with a name and a
 * URL; addContact appends one row per call.
 */
package com.zalvarex.ultrahd.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The favourites database: table Favoritesimg, one row per image URL. */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "favorites";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Favoritesimg (id INTEGER PRIMARY KEY, name TEXT, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade throws away every stored favourite before onCreate builds the empty table
		// again.
		db.execSQL("DROP TABLE IF EXISTS Favoritesimg");
		onCreate(db);
	}

	public void addContact(Image image) {
		ContentValues values = new ContentValues();
		values.put("name", image.name);
		values.put("url", image.url);
		SQLiteDatabase db = getWritableDatabase();
		// No column is unique, so adding the same image twice stores two rows.
		db.insert("Favoritesimg", null, values);
	}
}
