package com.dalvatra.iyuesai.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvatra.iyuesai.MyApplication;

/**
 * The app's SQLite database. Table "image" maps an image key (MD5) to its file in the disk cache.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "app.db";
	private static final int DB_VERSION = 1;
	private static DBHelper sInstance;

	private DBHelper() {
		super(MyApplication.getInstance(), DB_NAME, null, DB_VERSION);
	}

	public static synchronized DBHelper getInstance() {
		if (sInstance == null) {
			sInstance = new DBHelper();
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists image(key text primary key, file text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one schema version exists so far.
	}

	/** Runs a SELECT; returns the cursor on its first row, or null when there is no row. */
	public Cursor query(String sql) {
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		if (c.moveToFirst()) {
			return c;
		}
		c.close();
		return null;
	}
}
