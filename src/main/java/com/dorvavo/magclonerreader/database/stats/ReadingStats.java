package com.dorvavo.magclonerreader.database.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvavo.magclonerreader.datamodel.Issue;

/**
 * A table of issue opens: one row each time an issue is opened in the reader.
 */
public class ReadingStats extends SQLiteOpenHelper {

	private static final String DB_NAME = "readingstats.db";
	private static final String TABLE = "issue_opens";

	private ReadingStats(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, issue_id INTEGER, title_id INTEGER, opened_at INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static void recordIssueOpen(Context context, Issue issue) {
		ReadingStats stats = new ReadingStats(context);
		ContentValues values = new ContentValues();
		values.put("issue_id", issue.getId());
		values.put("title_id", issue.getTitleId());
		values.put("opened_at", System.currentTimeMillis());
		stats.getWritableDatabase().insert(TABLE, null, values);
		stats.close();
	}
}
