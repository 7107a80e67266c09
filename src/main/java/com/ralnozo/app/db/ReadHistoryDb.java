/*
 * Stores reading progress per comic in a local SQLite table. The chapter object is saved as Gson
 * JSON next to the comic's id, source id, title, thumb and position. getInstance creates one
 * shared object that opens the writable database once, and each public method is synchronized on
 * it, so they use that handle one at a time. addHistory updates the existing row for a comic id
 * instead of inserting another. The read methods rebuild ComicReadHistory objects and drop any row
 * whose chapter JSON is empty or cannot be parsed. getHistories pages by most recent update, and
 * getHistoriesbyComicIds selects a given set of ids.
 */
package com.ralnozo.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.util.L;

import java.util.ArrayList;

public class ReadHistoryDb {
	private DbHelper dbHelper;
	private SQLiteDatabase db;
	private static ReadHistoryDb instance = null;
	private final int MAX_NUMS = 500;

	public class ReadHisthoryDbExcetion extends Exception {
		public ReadHisthoryDbExcetion() {
			super("inital read history  db error");
		}
	}

	/**
	 * Creation runs under the class lock, and the context of the first successful call is the one
	 * kept. If the constructor throws, instance stays null, so a later call tries again.
	 */
	public static synchronized ReadHistoryDb getInstance(Context context)
			throws ReadHisthoryDbExcetion {
		if (instance == null) {
			instance = new ReadHistoryDb(context);
		}
		return instance;
	}

	/**
	 * Any exception from opening the database is turned into ReadHisthoryDbExcetion, so callers
	 * handle one checked type only.
	 */
	private ReadHistoryDb(Context context) throws ReadHisthoryDbExcetion {
		dbHelper = new DbHelper(new DbContext(context));
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			throw new ReadHisthoryDbExcetion();
		}
	}

	/**
	 * add read history one
	 * 
	 * @param comicId
	 *            comic id
	 * @param comicSrcId
	 *            comic source id
	 * @param comicTitle
	 *            comic title
	 * @param charpter
	 *            charpter info
	 * @return is add successfully
	 */
	public synchronized boolean addHistory(int comicId, int comicSrcId,
			String comicTitle, String thumb, int position,
			ComicInfoCharpter charpter) {

		/**
		 * return result
		 */
		boolean result = false;

		/**
		 * comic id must be at least 1 and charpter is not null
		 */
		if (comicId < 1 || charpter == null) {
			// Ids of 0 or below and a null chapter are rejected before any query runs.
			return result;
		}

		String sql = "select `comicid` from `d_readhistory` where comicid=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(comicId);
		// Only the row count of this query is used: it decides below between insert and update.
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		/** values to insert */
		ContentValues cv = new ContentValues();
		// The timestamp is refreshed on insert and on update alike, so getHistories lists the
		// comic written most recently first.
		cv.put("updatetime", System.currentTimeMillis());

		Gson gson = new Gson();
		String charpterJsonString = gson.toJson(charpter);
		if (charpterJsonString == null || charpterJsonString.isEmpty()) {
			return result;
		}

		cv.put("comicsrcid", comicSrcId);
		cv.put("comictitle", comicTitle);
		cv.put("thumb", thumb);
		cv.put("position", position);

		/**
		 * if not record,then insert
		 */
		try {
			cv.put("charpterinfo", charpterJsonString);
			// comicid goes into the values only on insert, since an update finds the row through
			// the where clause.
			if (cursor.getCount() == 0) {
				cv.put("comicid", comicId);
				db.insertOrThrow("d_readhistory", null, cv);
			} else {
				// Every row holding this comic id is overwritten with the same values.
				db.update("d_readhistory", cv, "comicid=?", selectionArgs);
			}
			cursor.close();
			result = true;
		} catch (SQLException e) {
			cursor.close();
			String errorString = e.getMessage();
			if (errorString != null) {
				L.e("ReadHistoryDb", "sql error: " + errorString);
			}
		}
		return result;
	}

	/**
	 * remove a just read history by comic id
	 * 
	 * @param comicId
	 *            comic id
	 * @return true for success and false for error
	 */
	public synchronized boolean removeHistory(int comicId) {
		// The number of deleted rows is not checked, so an id with no history still gives true.
		// Only ids below 1 give false.
		if (comicId >= 1) {
			db.delete("d_readhistory", "comicid=?",
					new String[] { String.valueOf(comicId) });
			return true;
		}
		return false;
	}

	/**
	 * remove all just read histroy
	 * 
	 * @return true for success and false for error
	 */
	public synchronized boolean removeAllHistory() {
		// Empties the table but keeps its structure and indexes, and always reports true.
		db.delete("d_readhistory", null, null);
		return true;
	}

	/**
	 * get history by comic id
	 * 
	 * @param comicId
	 *            comic id
	 * @return comic read history
	 */
	public synchronized ComicReadHistory getHistory(int comicId) {

		/**
		 * result
		 */
		ComicReadHistory result = null;

		/*
		 * if comic id is less than 1,return null
		 */
		if (comicId < 1) {
			return result;
		}

		/** get histroy record */
		String sql = "select * from `d_readhistory` where comicid=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(comicId);
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		/*
		 * if count==0,then return null
		 */
		if (cursor.getCount() == 0) {
			cursor.close();
			return result;
		}

		/*
		 * set charpter
		 */
		cursor.moveToNext();
		String charpterString = cursor.getString(cursor
				.getColumnIndex("charpterinfo"));
		ComicInfoCharpter cc = null;
		// A missing or empty chapter column counts as no history: null is returned instead of a
		// partial record.
		if (charpterString ==null || charpterString.isEmpty()){
			cursor.close();
			return result;
		}
		Gson gson = new Gson();
		try {
			cc = gson.fromJson(charpterString,ComicInfoCharpter.class);
		} catch (JsonSyntaxException ex) {
			cursor.close();
			return result;
		}
		
		// Columns are looked up by name, so the column order returned by select * does not matter.
		result = new ComicReadHistory();
		result.setComicId(cursor.getInt(cursor.getColumnIndex("comicid")));
		result.setComicSrcId(cursor.getInt(cursor.getColumnIndex("comicsrcid")));
		result.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
		result.setComicTitle(cursor.getString(cursor.getColumnIndex("comictitle")));
		result.setThumb(cursor
										.getString(cursor.getColumnIndex("thumb")));
		result.setCharpter(cc);

		cursor.close();

		/*
		 * return read histroy
		 */
		return result;
	}

	/**
	 * Returns null when the page holds no rows. The list can be empty, or shorter than limit, when
	 * rows are skipped for bad chapter JSON.
	 */
	public synchronized ArrayList<ComicReadHistory> getHistories(int offset, int limit) {
		/**
		 * result
		 */
		ArrayList<ComicReadHistory> result = null;

		/** get histroy record */
		String sql = "select * from `d_readhistory` order by updatetime desc limit ?, ?";
		String[] selectionArgs = new String[2];
		selectionArgs[0] = String.valueOf(offset);
		selectionArgs[1] = String.valueOf(limit);
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		/*
		 * if count==0,then return null
		 */
		if (cursor.getCount() == 0) {
			cursor.close();
			return result;
		}

		ComicInfoCharpter cc = null;

		result = new ArrayList<ComicReadHistory>();

		/*
		 * set charpter
		 */
		String charpterString = null;
		Gson gson = new Gson();
		while (cursor.moveToNext()) {
			charpterString = cursor.getString(cursor
					.getColumnIndex("charpterinfo"));
			if (charpterString ==null || charpterString.isEmpty()){
				// A skipped row still uses up one place in the page, so the page is not filled up
				// from later rows.
				continue;
			}
			
			try {				
				// cc is shared across loop passes, but it is assigned on each pass before it is
				// stored.
				cc = gson.fromJson(charpterString,ComicInfoCharpter.class);
			} catch (JsonSyntaxException ex) {
				continue;
			}

			ComicReadHistory history = new ComicReadHistory();
			history.setComicId(cursor.getInt(cursor.getColumnIndex("comicid")));
			history.setComicSrcId(cursor
					.getInt(cursor.getColumnIndex("comicsrcid")));
			history.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
			history.setComicTitle(cursor.getString(cursor
					.getColumnIndex("comictitle")));
			history.setThumb(cursor
							.getString(cursor.getColumnIndex("thumb")));
			
			history.setCharpter(cc);
			result.add(history);
		}
		cursor.close();
		/*
		 * return read histroy
		 */
		return result;
	}
	
	/**
	 * Returns null for a null or empty id list or when nothing matches. Results come in database
	 * order, not in the order of comicIds.
	 */
	public synchronized ArrayList<ComicReadHistory> getHistoriesbyComicIds(ArrayList<Integer>comicIds){
		ArrayList<ComicReadHistory> result = null;
		if (comicIds == null || comicIds.isEmpty()){
			return result;
		}
		StringBuffer idsBuffer = new StringBuffer();
		boolean isFirst = true;
		// Builds the IN list from the ids, for example [3, 7, 12] becomes "3,7,12". The ids are
		// written straight into the SQL because the number of placeholders would vary.
		for (Integer comicId:comicIds){
			if (!isFirst){
				idsBuffer.append(',');
			}
			isFirst = false;
			idsBuffer.append(comicId);
		}
		
		String sql = "select * from `d_readhistory` where comicid in ("+idsBuffer.toString()+")";
		Cursor cursor = db.rawQuery(sql, null);

		/*
		 * if count==0,then return null
		 */
		if (cursor.getCount() == 0) {
			cursor.close();
			return result;
		}

		ComicInfoCharpter cc = null;

		result = new ArrayList<ComicReadHistory>();

		/*
		 * set charpter
		 */
		String charpterString = null;
		Gson gson = new Gson();
		while (cursor.moveToNext()) {
			charpterString = cursor.getString(cursor
					.getColumnIndex("charpterinfo"));
			if (charpterString ==null || charpterString.isEmpty()){
				continue;
			}
			
			try {				
				cc = gson.fromJson(charpterString,ComicInfoCharpter.class);
			} catch (JsonSyntaxException ex) {
				continue;
			}

			ComicReadHistory history = new ComicReadHistory();
			history.setComicId(cursor.getInt(cursor.getColumnIndex("comicid")));
			history.setComicSrcId(cursor
					.getInt(cursor.getColumnIndex("comicsrcid")));
			history.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
			history.setComicTitle(cursor.getString(cursor
					.getColumnIndex("comictitle")));
			history.setThumb(cursor
							.getString(cursor.getColumnIndex("thumb")));
			
			history.setCharpter(cc);
			result.add(history);
		}
		cursor.close();		
		/*
		 * return read histroy
		 */
		return result;		
	}

	/**
	 * onCreate runs only when the database file has no schema yet.
	 */
	private class DbHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "readhistory.db";
		private static final int DB_VERSION = 1;

		public DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			/**
			 * create read history table
			 */
			StringBuffer dComicSqlBuffer = new StringBuffer();
			dComicSqlBuffer.append("create table if not exists d_readhistory (");
			dComicSqlBuffer.append("`id` integer primary key autoincrement,");
			// comicid has no unique constraint, so one row per comic relies on addHistory checking
			// first.
			dComicSqlBuffer.append("`comicid` int not null ,");
			dComicSqlBuffer.append("`comicsrcid` int not null ,");
			dComicSqlBuffer
					.append("`comictitle` varchar(100) null default '',");
			dComicSqlBuffer.append("`thumb` varchar(250) null default '',");
			dComicSqlBuffer.append("`updatetime` long null default 0,");
			dComicSqlBuffer.append("`position` int null default 0,");
			dComicSqlBuffer.append("`charpterinfo` text null default ''");
			dComicSqlBuffer.append(")");

			/**
			 * create index
			 */
			String[] dComicIndexs = new String[2];
			// The first index serves the comicid lookups and the second the ordering by
			// updatetime.
			dComicIndexs[0] = "CREATE INDEX if not exists index_d_comics_1 ON d_readhistory(`comicid`, `comicsrcid`)";
			dComicIndexs[1] = "CREATE INDEX if not exists index_d_comics_2 ON d_readhistory(`updatetime`)";
			db.execSQL(dComicSqlBuffer.toString());
			for (String dComicIndexSql : dComicIndexs) {
				db.execSQL(dComicIndexSql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, which deletes all saved history, and then rebuilds it
			// empty.
			db.execSQL("DROP TABLE IF EXISTS d_readhistory");
			onCreate(db);
		}

	}
}
