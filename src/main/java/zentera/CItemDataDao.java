/*
 * Data access for the two tables of CDBOpenHelper. cidinfo rows are inserted, updated, read and
 * deleted by cno, and threaddone rows track each download thread's progress by path and thid.
 * Every call gets the writable database from the helper and runs one statement, and only cursors
 * are closed here. Some methods are synchronized on the DAO instance and others are not, so two
 * DAO objects, or a synchronized and an unsynchronized call, are not serialized against each
 * other.
 */
package zentera;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * cidinfo rows are keyed by cno; threaddone rows are keyed by path plus thid.
 */
public class CItemDataDao {
	private CDBOpenHelper helper;

	public CItemDataDao(Context context) {
		helper = new CDBOpenHelper(context);
	}

	public void insert(CItemData cData) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// cno is the primary key, so inserting an existing cno makes execSQL throw SQLException;
		// use update to change an existing row.
		db.execSQL("INSERT INTO cidinfo(cno , state , percent) VALUES(?, ?, ?)",
				new Object[] { cData.getCno(), cData.getState(),
						cData.getPercent() });
	}

	public void delete(int cno) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM cidinfo WHERE cno=?", new Object[] { cno });
	}

	/**
	 * Matches on cno only. With no matching row nothing changes and no row is added. The lock is
	 * per DAO instance.
	 */
	public synchronized void update(CItemData cData) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("UPDATE cidinfo SET state=?, percent=? WHERE cno=? ",
				new Object[] { cData.getState(), cData.getPercent(),
						cData.getCno() });
	}

	/**
	 * 根据ID查询CItemData对象
	 * */
	public CItemData query(int cno) {
		CItemData cData = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT cno, state , percent FROM cidinfo WHERE cno=? ",
				new String[] { String.valueOf(cno) });
		// Returns null when no row exists. Only the first matching row is read.
		if (cursor.moveToNext()) {
			cData = new CItemData(cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2));
		}
		cursor.close();
		return cData;
	}

	public synchronized int getThreadDone(String path, int thid) {
		// -1 means no record for this path and thid.
		int result = -1;
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db
				.rawQuery(
						"SELECT path, thid, done FROM threaddone WHERE path=? AND thid=?",
						new String[] { path, String.valueOf(thid) });
		if (cursor.moveToNext()) {
			result = cursor.getInt(2);
		}
		cursor.close();
		return result;
	}

	/**
	 * No duplicate check. getThreadDone reads only the first matching row.
	 */
	public void insertThreadDone(String path, int thid, int done) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(
				"INSERT INTO threaddone(path, thid, done) VALUES(?, ?, ?)",
				new Object[] { path, thid, done });
	}

	public synchronized void updateThreadDone(String path, int thid, int done) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// This changes every row for path and thid and never adds one, so when getThreadDone
		// returns -1, insertThreadDone is needed first.
		db.execSQL(
				"UPDATE threaddone SET done=? WHERE path=? AND thid=?",
				new Object[] { done, path, thid });
	}

	public synchronized void delete(String path, int thid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM threaddone WHERE path=? AND thid=?",
				new Object[] { path, thid });
	}

	public synchronized void deleteAllThreadError(String path) { // 删除所有有误文件的下载记录
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("DELETE FROM threaddone WHERE path=?", new Object[] { path });
	}

	public synchronized void deleteAllThreadDone(String path, long size) {
		// 删除所有线程记录
		SQLiteDatabase db = helper.getWritableDatabase();
		// SUM over no rows still yields one row holding NULL, which getInt reads as 0, so
		// moveToNext succeeds even when path has no records.
		Cursor cursor = db.rawQuery("SELECT SUM(done) FROM threaddone WHERE path=?", new String[] { path });
		if (cursor.moveToNext()) {
			int result = cursor.getInt(0);
			// The sum only decides the log line. Every row for path is deleted either way.
			if (result == size) {
				System.out.println("下载结束删除所有下载线程记录");
			}
			db.execSQL("DELETE FROM threaddone WHERE path=? ",
					new Object[] { path });
		}
		cursor.close();
	}

}
