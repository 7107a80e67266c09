/*
 * Stores a user's comic favourites in one SQLite table, d_mycollect, opened once through a
 * singleton and shared by every synchronized method. Adds and removes are soft: rows are revived
 * or flagged with deleted instead of being dropped, and syncd records whether a row has been
 * pushed to a server. The sync path is getSyncComicId, which merges guest rows (uid 0) into a
 * signed-in user and lists unsynced ids, then setCollectSyncStatus marks them. Removed rows are
 * listed by getSyncDeletedComicId and purged by realRemoveCollect. addCollect and removeCollect
 * broadcast DATA_CHANGE_ACTION so other components can refresh.
 */
package com.ralnozo.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnozo.app.db.update.DbUpdate;
import com.ralnozo.app.db.update.DbUpdateManager;
import com.ralnozo.app.struct.STComicCollect;
import com.ralnozo.app.util.L;

import java.util.ArrayList;

public class MyCollectDb {

	/**
	 * Created on the first getInstance call; later calls return it unchanged and ignore the
	 * context they pass.
	 */
	private static MyCollectDb instance = null;
	/**
	 * Writable handle opened once in the constructor and used by every method; the synchronized
	 * methods keep calls on it from overlapping.
	 */
	private SQLiteDatabase db;
	/**
	 * Used only to send the change broadcasts.
	 */
	private Context mContext;
	private DbHelper dbHelper;
	
	/**
	 * Action sent after a new favourite is inserted or a favourite is marked deleted;
	 * removeCollect adds the comic id as the "comicId" extra.
	 */
	public static final String DATA_CHANGE_ACTION = "com.mycollect.data.change";

	/**
	 * Any failure while opening the database is replaced by MyCollectDbExcetion, so callers see a
	 * single checked error type.
	 */
	private MyCollectDb(Context context) throws MyCollectDbExcetion {
		mContext = context;
		dbHelper = new DbHelper(new DbContext(context));
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			throw new MyCollectDbExcetion();
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls cannot create two instances.
	 */
	public synchronized static MyCollectDb getInstance(Context context)
			throws MyCollectDbExcetion {
		if (instance == null) {
			instance = new MyCollectDb(context);
		}
		return instance;
	}

	/**
	 * 同步收藏到本地
	 * @param uid  用户id
	 * @param comicId 收藏的漫画id
	 * @param comicTitle 收藏的漫画标题
	 * @param thumb 漫画封面
	 * @param updatetime　更新
	 */
	public synchronized void syncToLocalCollect(int uid, int comicId, String comicTitle, String thumb
			, long updatetime){
		
		// 检查参数
		if (0 >= comicId || comicTitle.isEmpty()) {
			// comicTitle must be non-null, since isEmpty() is called on it directly.
			return;
		}
		
		// The table has no unique constraint on (uid, comicid), so every writer checks for an
		// existing row first to avoid duplicates.
		String sql = "select comicid from d_mycollect where uid=? and comicid=?";
		Cursor cursor = db.rawQuery(sql,
				new String[] {String.valueOf(uid), String.valueOf(comicId) });
		
		// 已存在的漫画
		if (cursor.getCount() > 0) {
			// An existing row, even one marked deleted, is revived and gets the server's thumb and
			// updatetime; its title and syncd flag are left as they were.
			cursor.close();
			
			ContentValues cv = new ContentValues();
			cv.put("deleted", 0);
			cv.put("thumb", thumb);
			cv.put("updatetime", updatetime);
			try {
				// 更新
				db.update("d_mycollect", cv, "uid=? and comicid=?", new String[] { String.valueOf(uid),
						String.valueOf(comicId) });
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				}
			}
		}
		// 新的漫画收藏 
		else{
			cursor.close();
			// 添加到db
			ContentValues cv = new ContentValues();
			cv.put("comicid", comicId);
			cv.put("comictitle", comicTitle);
			cv.put("thumb", thumb);
			cv.put("updatetime", updatetime);
			cv.put("uid", uid);
			// Rows that come from the server start as synced (1), so they are not pushed back;
			// createtime keeps its default 0.
			cv.put("syncd", 1);
			try {
				// 插入
				db.insertOrThrow("d_mycollect", null, cv);
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				}

			}
		}
	}
	
	/**
	 * Returns false on bad input or a failed write; re-adding a row that already exists only
	 * clears deleted and sends no broadcast.
	 */
	public synchronized boolean addCollect(int uid,int comicId,String comicTitle,String thumb) {
		// 检查参数
		if (0 >= comicId || comicTitle.isEmpty()) {
			return false;
		}

		String sql = "select comicid from d_mycollect where uid=? and comicid=?";
		Cursor cursor = db.rawQuery(sql,
				new String[] {String.valueOf(uid), String.valueOf(comicId) });
		// 已存在的漫画
		if (cursor.getCount() > 0) {
			cursor.close();
			ContentValues cv = new ContentValues();
			cv.put("deleted", 0);
			try {
				// 更新
				db.update("d_mycollect", cv, "uid=? and comicid=?", new String[] { String.valueOf(uid),
						String.valueOf(comicId) });
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				}
				return false;
			}
		}
		// 新的漫画收藏 
		else{
			cursor.close();
			// 添加到db
			ContentValues cv = new ContentValues();
			cv.put("comicid", comicId);
			cv.put("comictitle", comicTitle);
			cv.put("thumb", thumb);
			// The two clocks differ in unit: with currentTimeMillis 1,700,000,000,123, updatetime
			// is 1,700,000,000 (seconds) and createtime is 1,700,000,000,123 (milliseconds).
			cv.put("updatetime", System.currentTimeMillis()/1000);
			cv.put("createtime", System.currentTimeMillis());
			cv.put("uid", uid);
			// Local adds start unsynced (0) so getSyncComicId will report them for upload.
			cv.put("syncd", 0);
			try {
				// 插入
				db.insertOrThrow("d_mycollect", null, cv);
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				}
				return false;
			}
			
			// 更新收藏
			Intent intent = new Intent(DATA_CHANGE_ACTION);
			mContext.sendBroadcast(intent);
		}
		
		return true;
	}

	
	/**
	 * Changes only updatetime and returns false when no row exists, so it never creates a
	 * favourite; deleted rows are updated too.
	 */
	public synchronized boolean updateCollect(int uid,int comicId,long updatetime) {
		// 检查参数
		if (0 >= comicId || 0 >= updatetime) {
			return false;
		}

		String sql = "select comicid from d_mycollect where uid=? and comicid=?";
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(uid),String.valueOf(comicId) });
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			ContentValues cv = new ContentValues();
			cv.put("updatetime", updatetime);
			try {
				db.update("d_mycollect", cv, "uid=? and comicid=?",
						new String[]{String.valueOf(uid), String.valueOf(comicId)});
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns null when there is no non-deleted row; if duplicates exist only the first row read
	 * is used, and createtime is not filled in.
	 */
	public synchronized STComicCollect getCollect(int uid,int comicId) {
		STComicCollect collect = null;
		
		String sql = "select * from d_mycollect where uid=? and comicid=? and deleted=0";
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(uid),String.valueOf(comicId) });
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} 
		
		// Moves to the first row, which exists because the count check above returned early on
		// zero.
		cursor.moveToNext();
		collect = new STComicCollect();
		collect.setComicId(cursor.getInt(cursor.getColumnIndex("comicid")));
		collect.setComicTitle(cursor.getString(cursor.getColumnIndex("comictitle")));
		collect.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
		collect.setUpdatetime(cursor.getLong(cursor.getColumnIndex("updatetime")));
		
		cursor.close();
		return collect;
	}
	
	/**
	 * A row flagged deleted counts as not collected, so removeCollect makes this return false.
	 */
	public synchronized boolean hasCollect(int uid,int comicId){
		if (0 >= comicId) {
			return false;
		}
		
		boolean hasCollect = false;
		String sql = "select * from d_mycollect where uid=? and comicid=? and deleted=0";
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(uid),String.valueOf(comicId) });
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		} 
		else{
			cursor.close();
			hasCollect = true;
		}
		return hasCollect;
	}
	
	/**
	 * SQLite's "limit ?, ?" reads offset first, then count: offset 20 and limit 10 return the 21st
	 * to 30th newest rows by updatetime.
	 */
	public synchronized ArrayList<STComicCollect> getCollects(int uid,int offset,int limit) {
		ArrayList<STComicCollect> collects = null;
		
		String sql = "select * from d_mycollect where uid=? and deleted=0 order by updatetime desc limit ?, ?";
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(uid),String.valueOf(offset),String.valueOf(limit) });
		// Returns null rather than an empty list when nothing matches, so callers must check for
		// null.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} 
		
		collects = new ArrayList<STComicCollect>();
		STComicCollect collect = null;
		while (cursor.moveToNext()) {
			collect = new STComicCollect();
			collect.setComicId(cursor.getInt(cursor.getColumnIndex("comicid")));
			collect.setComicTitle(cursor.getString(cursor.getColumnIndex("comictitle")));
			collect.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
			collect.setUpdatetime(cursor.getLong(cursor.getColumnIndex("updatetime")));
			collects.add(collect);
		}
		
		cursor.close();
		return collects;
	}
	
	/**
	 * createtime is compared in milliseconds as written by addCollect; rows written by
	 * syncToLocalCollect or the guest merge have createtime 0, so they match only when createTime
	 * is negative.
	 */
	public synchronized ArrayList<STComicCollect> getCollectByCreateTime(int uid,long createTime){
		ArrayList<STComicCollect> collects = null;
		String sql = "select * from d_mycollect where uid=? and deleted=0 and createtime>?";
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(uid),String.valueOf(createTime)});
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} 
		
		collects = new ArrayList<STComicCollect>();
		STComicCollect collect = null;
		while (cursor.moveToNext()) {
			collect = new STComicCollect();
			collect.setComicId(cursor.getInt(cursor.getColumnIndex("comicid")));
			collect.setComicTitle(cursor.getString(cursor.getColumnIndex("comictitle")));
			collect.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
			collect.setCreatetime(cursor.getLong(cursor.getColumnIndex("createtime")));
			collect.setUpdatetime(cursor.getLong(cursor.getColumnIndex("updatetime")));
			collects.add(collect);
		}
		
		cursor.close();
		return collects;
	}
	
	/**
	 * For a signed-in uid (> 0) it first merges guest favourites into that user, then returns the
	 * user's comic ids with syncd=0, or null if there are none.
	 */
	public synchronized ArrayList<Integer> getSyncComicId(int uid){
		ArrayList<Integer> ids = null;
		
		if (uid > 0) {
			// Guest favourites are stored under uid 0.
			String sql = "select * from d_mycollect where uid=0 and deleted=0";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				int comicId;
				while (cursor.moveToNext()) {
					comicId = cursor.getInt(cursor.getColumnIndex("comicid"));
					sql = "select comicid from d_mycollect where uid=? and comicid=?";
					try {
						Cursor c = db.rawQuery(sql,
								new String[] {String.valueOf(uid), String.valueOf(comicId) });
						// Skip comics the user already has, to avoid a second row for the same
						// (uid, comicid).
						if (c.getCount() > 0) {
							c.close();
							continue;
						}
						// If the existence check throws, the error is only logged and the insert
						// below still runs.
						c.close();
					} catch (SQLException e) {
						String err = e.getMessage();
						if (err != null) {
							L.e("MyCollectDb", "sql error: " + err);
						}
					}
					
					// The copy keeps the guest row's title, thumb and updatetime but is unsynced
					// so it will be uploaded; createtime keeps its default 0.
					ContentValues cv = new ContentValues();
					cv.put("comicid", comicId);
					cv.put("comictitle", cursor.getString(cursor.getColumnIndex("comictitle")));
					cv.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
					cv.put("updatetime", cursor.getLong(cursor.getColumnIndex("updatetime")));
					cv.put("uid", uid);
					cv.put("deleted", 0);
					cv.put("syncd", 0);
				
					try {
						// 插入
						db.insertOrThrow("d_mycollect", null, cv);
					} catch (SQLException e) {
						String err = e.getMessage();
						if (err != null) {
							L.e("MyCollectDb", "sql error: " + err);
						}
					}
				}
			}
			cursor.close();
			// 更新订阅改成默认为未订阅
			sql = "update d_mycollect set deleted=1 where uid=0";
			try {
				db.execSQL(sql);
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				}
			}
		}
		
		// This query has no deleted filter, so unsynced rows that were removed are also returned.
		String sql = "select comicid from d_mycollect where uid=? and syncd=0";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uid)});
		if (cursor.getCount() != 0) {
			ids = new ArrayList<Integer>(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(cursor.getColumnIndex("comicid")));
			}
		}
		cursor.close();
		return ids;
	}
	
	/**
	 * A null list applies isSync to every row of the user; otherwise only to the listed comic ids.
	 */
	public synchronized void setCollectSyncStatus(int uid,ArrayList<Integer> ids,int isSync){
		ContentValues cv = new ContentValues();
		cv.put("syncd", isSync);
		if (null == ids) {
			try {
				db.update("d_mycollect", cv, "uid=?", new String[] { String.valueOf(uid)});
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				} 
			}
		} 
		else{
			// Joins the ids with commas for the IN list: [3, 7, 9] becomes "3,7,9".
			StringBuilder sBuilder = new StringBuilder();
			boolean isFirst = true;
			for (Integer integer : ids) {
				if(!isFirst){
					sBuilder.append(",");
				}
				isFirst = false;
				sBuilder.append(integer);
			}
			L.i("collect", sBuilder.toString());
			try {
				String sql = "update d_mycollect set syncd=" + isSync + "  where uid=? and comicid in (" + sBuilder.toString() + ")";
				db.execSQL(sql,new String[]{String.valueOf(uid)});    
			} catch (SQLException e) {
				String err = e.getMessage();
				if (err != null) {
					L.e("MyCollectDb", "sql error: " + err);
				}
			}
		}
	}
	
	/**
	 * Lists the user's soft-deleted comic ids, or null when there are none.
	 */
	public synchronized ArrayList<Integer> getSyncDeletedComicId(int uid){
		ArrayList<Integer> ids = null;
		
		String sql = "select comicid from d_mycollect where uid=? and deleted=1";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(uid)});
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			ids = new ArrayList<Integer>(cursor.getCount());
			while(cursor.moveToNext()){
				ids.add(cursor.getInt(cursor.getColumnIndex("comicid")));
			}
			cursor.close();
		}
		return ids;
	}
		
	/**
	 * Physically deletes the listed rows of the user; the result is true on every path, and an SQL
	 * error is only logged.
	 */
	public synchronized boolean realRemoveCollect(int uid,ArrayList<Integer> ids){
		StringBuilder sBuilder = new StringBuilder();
		boolean isFirst = true;
		for (Integer integer : ids) {
			if(!isFirst){
				sBuilder.append(",");
			}
			isFirst = false;
			sBuilder.append(integer);
		}
		
		try {
			String sql = "delete from  d_mycollect  where uid=? and comicid in ("
					+ sBuilder.toString() + ")";
			db.execSQL(sql, new String[] { String.valueOf(uid) });
		} catch (SQLException e) {
			String err = e.getMessage();
			if (err != null) {
				L.e("MyCollectDb", "sql error: " + err);
			}
		}
		
		return true;
	}
	
	/**
	 * Soft delete: the row stays with deleted=1 so the removal can still be found by
	 * getSyncDeletedComicId.
	 */
	public synchronized boolean removeCollect(int uid,int comicId) {
		// 检查参数
		if (0 >= comicId) {
			return false;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		try {
			db.update("d_mycollect", cv, "uid=? and comicid=?", new String[] { String.valueOf(uid),
					String.valueOf(comicId) });
		} catch (SQLException e) {
			String err = e.getMessage();
			if (err != null) {
				L.e("MyCollectDb", "sql error: " + err);
			}
			return false;
		}
		
		// 更新收藏
		Intent intent = new Intent(DATA_CHANGE_ACTION);
		intent.putExtra("comicId", comicId);
		mContext.sendBroadcast(intent);
		
		return true;
	}
	
	/**
	 * Inner, non-static class, so instances are tied to a MyCollectDb; thrown only by the
	 * constructor.
	 */
	public class MyCollectDbExcetion extends Exception {

		public MyCollectDbExcetion() {
			super("inital my collect  db error");
		}
	}

	/**
	 * Creates the schema on a new install and routes version upgrades to the step classes below.
	 */
	private class DbHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "mycollect.db";
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions.
		 */
		private static final int DB_VERSION = 6;

		public DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer dComicSqlBuffer = new StringBuffer();
			// The id column is the only key; uniqueness of (uid, comicid) relies on the checks
			// done by the write methods.
			dComicSqlBuffer.append("create table if not exists d_mycollect (");
			dComicSqlBuffer.append("`id` integer primary key autoincrement,");
			dComicSqlBuffer.append("`comicid` int not null ,");
			dComicSqlBuffer.append("`comictitle` varchar(100) null default '',");
			dComicSqlBuffer.append("`thumb` varchar(250) null default '',");
			dComicSqlBuffer.append("`updatetime` long null default 0,");
			dComicSqlBuffer.append("`createtime` long null default 0,");
			dComicSqlBuffer.append("`deleted` int null default 0,");
			dComicSqlBuffer.append("`syncd` int null default 0,");
			dComicSqlBuffer.append("`uid` int null default 0");
			dComicSqlBuffer.append(")");
			// Index 1 serves the per-comic lookups, 2 the list ordered by updatetime, 3 and 4 the
			// deleted and syncd filters.
			String[] dComicIndexs = {
					"CREATE INDEX if not exists index_d_mycollect_1 ON d_mycollect(`uid`, `comicid`)",
					"CREATE INDEX if not exists index_d_mycollect_2 ON d_mycollect(`uid`, `updatetime`, `deleted`)",
					"CREATE INDEX if not exists index_d_mycollect_3 ON d_mycollect(`uid`, `deleted`)",
					"CREATE INDEX if not exists index_d_mycollect_4 ON d_mycollect(`uid`, `syncd`)"
			};

			db.execSQL(dComicSqlBuffer.toString());
			for (String sql : dComicIndexs) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Registers the steps tagged with versions 5 and 6 and passes the old and new versions
			// to the manager.
			DbUpdateManager dManager = new DbUpdateManager();
			dManager.add(new DB_5(5));
			dManager.add(new DB_6(6));
			dManager.update(db, oldVersion, newVersion);
		}
		
		/**
		 * Adds createtime; an exception, such as when the column already exists, is ignored so the
		 * upgrade goes on.
		 */
		private class DB_6 extends DbUpdate{

			public DB_6(int version) {
				super(version);
			}

			@Override
			public void update(SQLiteDatabase db) {
				try {
					String sql = "alter table d_mycollect add column `createtime` long null default 0";
					db.execSQL(sql);
				} catch (Exception e) {
				
				}
			}
			
		}
		
		/**
		 * Adds the deleted, syncd and uid columns, each in its own try so one failure does not
		 * skip the others.
		 */
		private class DB_5 extends DbUpdate {

			public DB_5(int version) {
				super(version);
			}

			@Override
			public void update(SQLiteDatabase db) {
				try {
					// New columns default to 0, so existing rows become not deleted, unsynced and
					// owned by the guest uid 0.
					String sql = "alter table d_mycollect add column `deleted` int null default 0";
					db.execSQL(sql);
				} catch (Exception e) {
				}

				try {
					String sql = "alter table d_mycollect add column `syncd` int null default 0";
					db.execSQL(sql);
				} catch (Exception e) {
				}

				try {
					String sql = "alter table d_mycollect add column `uid` int null default 0";
					db.execSQL(sql);
				} catch (Exception e) {
				}

				// These index statements share a single try, so the first exception stops all of
				// the remaining ones.
				try {
					String[] dComicIndexs = {
							"drop index index_d_mycollect_1 on d_mycollect",
							"drop index index_d_mycollect_2 on d_mycollect",
							"CREATE INDEX if not exists index_d_mycollect_1 ON d_mycollect(`uid`, `comicid`)",
							"CREATE INDEX if not exists index_d_mycollect_2 ON d_mycollect(`uid`, `updatetime`, `deleted`)",
							"CREATE INDEX if not exists index_d_mycollect_3 ON d_mycollect(`uid`, `deleted`)",
							"CREATE INDEX if not exists index_d_mycollect_4 ON d_mycollect(`uid`, `syncd`)" };

					for (String sql : dComicIndexs) {
						db.execSQL(sql);
					}
				} catch (Exception e) {
				}
			}

		}
	}
}
