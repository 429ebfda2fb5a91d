/*
 * Opens the SQLite database at version 1 and creates the course table and the download-thread
 * table. Both CREATE statements use IF NOT EXISTS and onUpgrade is empty, so raising VERSION alone
 * changes no schema.
 */
package zentera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 课程记录 cidinfo(cno, state, percent) 与下载线程记录 threaddone(path, thid, done).
 */
public class CDBOpenHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "zentera.db";
	private static final int VERSION = 1;

	public CDBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS cidinfo (cno INTEGER PRIMARY KEY, state INTEGER, percent INTEGER)");
		// threaddone has no key, so the same path and thid can appear in several rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS threaddone (path VARCHAR(1024), thid INTEGER, done INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
