/*
 * Keeps offline-download bookkeeping in a SQLite file with two tables: d_comics has one row per
 * comic, keyed by comic id plus source id, and d_charpters has one row per chapter. getInstance
 * creates the single shared instance, whose constructor opens the writable database through
 * DbHelper. Every instance method is synchronized, so reads and writes on the one SQLiteDatabase
 * run one at a time. The stop and wait methods rewrite the status column of matching rows in both
 * tables. Callers take the oldest chapter in status 3 or 4 from getCharpterForDownload and record
 * progress through updateCharpter and updateCharpterStatus. Boolean methods log a caught
 * SQLException and return false, while lookups return null, or an empty set, when no row matches.
 */
package com.ralnozo.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.struct.CacheComic;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.NoSDcardException;
import com.ralnozo.app.util.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * <strong>离线下载信息保存数据库</strong>
 * </p>
 * 
 */
public class DownLoadInfoDb {
	/**
	 * The shared instance is created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static DownLoadInfoDb instance = null;
	/**
	 * Only addCharpter uses this context, to read the cache-location Setting when it inserts a
	 * chapter.
	 */
	private Context mContext;
	/**
	 * Opened once in the constructor and used by every query, then closed only in finalize.
	 */
	private SQLiteDatabase db;
	private DbHelper dbHelper;

	/**
	 * Only the context from the first call is kept, and later calls return the existing instance
	 * whatever context they pass. The NoSDcardException comes from the constructor when there is
	 * no app home path or the database cannot be opened.
	 */
	public static synchronized DownLoadInfoDb getInstance(Context context) throws NoSDcardException{
		if(instance == null) {
			instance = new DownLoadInfoDb(context);
		}
		return instance;
	}

	/**
	 * Inserts or updates the comic row for (comicId, comicSrcId). In either case updatetime is
	 * reset to now, and caches is never written, so an update keeps the existing count. A comicId
	 * below 1 or an empty or null title is rejected before any query runs.
	 */
	public synchronized boolean addComic(int comicId, String comicTitle, int comicSrcId, String thumb, int status) {
		if(comicId < 1 || comicTitle == null || comicTitle.length() < 1) return false;
		long updateTime = Calendar.getInstance().getTimeInMillis();
		try {
			// This probe decides between insert and update, so at most one row per (comicid,
			// comicsrcid) is created through this method.
			String sql = "select id from d_comics where comicid=? and comicsrcid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(comicId), String.valueOf(comicSrcId)});
			if(cursor.getCount() == 0) {
				sql = "insert into d_comics(`comicid`, `comicsrcid`, `comictitle`, `thumb`, `updatetime`, `status`) values(?, ?, ?, ?, ?, ?)"; 
				db.execSQL(sql, new Object[]{comicId, comicSrcId, comicTitle, thumb, updateTime, status});
			}else {
				String updateSql = "update d_comics set comictitle=?, thumb=?, updatetime=?, `status`=? where comicid=? and comicsrcid=?";
				db.execSQL(updateSql, new Object[]{comicTitle, thumb, updateTime, status, comicId, comicSrcId});
			}
			cursor.close();
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Deletes only the comic row. The chapter rows stay until removeCharpterByComicId is called
	 * for the same pair.
	 */
	public synchronized boolean removeComicById(int comicId, int srcId) {
		if(comicId < 1) return false;
		try {
			db.delete("d_comics", "comicid=? and comicsrcid=?", new String[]{String.valueOf(comicId), String.valueOf(srcId)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Adds a signed delta to the comic's caches counter and overwrites its status. The stored
	 * value is clamped to 0 before the delta is added and clamped again after. For example, caches
	 * 2 with cache -5 gives -3, which is stored as 0, and caches 3 with cache +1 stores 4. It
	 * returns false when no row exists, and no row is created in that case.
	 */
	public synchronized boolean updateComicStatus(int comicId, int comicSrcId, int cache, int status) {
		if(comicId < 1) return false;
		String sql = "select id as _id, * from d_comics where comicid=? and comicsrcid=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(comicId), String.valueOf(comicSrcId)});
		int totalCount = cursor.getCount();
		if(totalCount == 0) {
			cursor.close();
			return false;
		}
		// Only the first row is read, which matches the single row addComic keeps per pair.
		cursor.moveToFirst();
		int caches = cursor.getInt(cursor.getColumnIndex("caches"));
		cursor.close();
		if(caches < 1) caches = 0;
		caches += cache;
		if(caches < 1) caches = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("caches", caches);
			cv.put("status", status);
			db.update("d_comics", cv, "comicid=? and comicsrcid=?", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Same read-adjust-clamp-write as the four-argument overload, but the status column is left
	 * unchanged.
	 */
	public synchronized boolean updateComicStatus(int comicId, int comicSrcId, int cache) {
		if(comicId < 1) return false;
		String sql = "select id as _id, * from d_comics where comicid=? and comicsrcid=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(comicId), String.valueOf(comicSrcId)});
		int totalCount = cursor.getCount();
		if(totalCount == 0) {
			cursor.close();
			return false;
		}
		cursor.moveToFirst();
		int caches = cursor.getInt(cursor.getColumnIndex("caches"));
		cursor.close();
		if(caches < 1) caches = 0;
		caches += cache;
		if(caches < 1) caches = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("caches", caches);
			db.update("d_comics", cv, "comicid=? and comicsrcid=?", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Moves every comic and chapter in status 3 or 4 to status 2. Rows in any other status are
	 * left alone.
	 */
	public synchronized boolean updateAllComicStatusForStop() {
		// status 2 = stopped; 3 = waiting, 4 = downloading
		ContentValues cv = new ContentValues();
		cv.put("status", 2);
		try {
			db.update("d_comics", cv, "status=? or status=?", new String[]{String.valueOf(3), String.valueOf(4)});
			db.update("d_charpters", cv, "status=? or status=?", new String[]{String.valueOf(3), String.valueOf(4)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Moves every comic and chapter in status 1 or 2 to status 3. Unlike the per-comic variant,
	 * status -1 is not included here.
	 */
	public synchronized boolean updateAllComicStatusForWait() {
		ContentValues cv = new ContentValues();
		cv.put("status", 3);
		try {
			db.update("d_comics", cv, "status=? or status=?", new String[]{String.valueOf(2), String.valueOf(1)});
			db.update("d_charpters", cv, "status=? or status=?", new String[]{String.valueOf(2), String.valueOf(1)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Moves one comic, and all of its chapters, from status 3 or 4 to status 2.
	 */
	public synchronized boolean updateComicStatusForStop(int comicId, int comicSrcId) {
		if(comicId < 1) return false;
		ContentValues cv = new ContentValues();
		cv.put("status", 2);
		try {
			db.update("d_comics", cv, "comicid=? and comicsrcid=? and (status=? or status=?)", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(3), String.valueOf(4)});
			db.update("d_charpters", cv, "comicid=? and comicsrcid=? and (status=? or status=?)", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(3), String.valueOf(4)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Puts one comic and all its chapters in status 3 when they are in status 2, 1 or -1. Rows in
	 * 3 or 4 are already queued or running and keep their status.
	 */
	public synchronized boolean updateComicStatusForWait(int comicId, int comicSrcId) {
		if(comicId < 1) return false;
		ContentValues cv = new ContentValues();
		cv.put("status", 3);
		try {
			db.update("d_comics", cv, "comicid=? and comicsrcid=? and (status=? or status=? or status=?)", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(2), String.valueOf(1), String.valueOf(-1)});
			db.update("d_charpters", cv, "comicid=? and comicsrcid=? and (status=? or status=? or status=?)", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(2), String.valueOf(1), String.valueOf(-1)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Stops one chapter. The parent comic row is also moved from 3 or 4 to 2, even when other
	 * chapters of that comic are still queued.
	 */
	public synchronized boolean updateCharpterStatusForStop(int comicId, int comicSrcId, int charpterId) {
		if(comicId < 1 || charpterId < 1) return false;
		ContentValues cv = new ContentValues();
		cv.put("status", 2);
		try {
			db.update("d_comics", cv, "comicid=? and comicsrcid=? and (status=? or status=?)", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(3), String.valueOf(4)});
			// The chapter is matched on charpterid alone, the same key addCharpter uses for its
			// upsert.
			db.update("d_charpters", cv, "charpterid=? and (status=? or status=?)", new String[]{String.valueOf(charpterId), String.valueOf(3), String.valueOf(4)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Queues one chapter from status 2, 1 or -1 into 3, and queues its comic row under the same
	 * condition.
	 */
	public synchronized boolean updateCharpterStatusForWait(int comicId, int comicSrcId, int charpterId) {
		if(comicId < 1 || charpterId < 1) return false;
		ContentValues cv = new ContentValues();
		cv.put("status", 3);
		try {
			db.update("d_comics", cv, "comicid=? and comicsrcid=? and (status=? or status=? or status=?)", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(2), String.valueOf(1), String.valueOf(-1)});
			db.update("d_charpters", cv, "charpterid=? and (status=? or status=? or status=?)", new String[]{String.valueOf(charpterId), String.valueOf(2), String.valueOf(1), String.valueOf(-1)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Returns null, not an empty list, when the table has no rows. Rows come out with the highest
	 * status first, and oldest updatetime first within a status.
	 */
	public synchronized ArrayList<CacheComic> getAllComics() {
		ArrayList<CacheComic> result = null;
		String sql = "select id as _id, * from d_comics order by `status` desc, updatetime asc";
		Cursor cursor = db.rawQuery(sql, null);
		int totalCount = cursor.getCount();
		if(totalCount == 0) {
			cursor.close();
			return result;
		}
		// Sized to the row count, since the cursor yields exactly totalCount rows.
		result = new ArrayList<CacheComic>(totalCount);
		while(cursor.moveToNext()) {
			CacheComic cc = new CacheComic();
			cc.setComicId(cursor.getInt(cursor.getColumnIndex("comicid")));
			cc.setComicSrcId(cursor.getInt(cursor.getColumnIndex("comicsrcid")));
			cc.setTitle(cursor.getString(cursor.getColumnIndex("comictitle")));
			cc.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
			cc.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			cc.setCaches(cursor.getInt(cursor.getColumnIndex("caches")));
			result.add(cc);
		}
		cursor.close();
		return result;
	}

	/**
	 * Upserts a chapter keyed on charpterid alone. An existing row gets only its title, status,
	 * count and size replaced, so its comic ids, base path, progress and updatetime are kept. A
	 * new row also records the storage base path in d_bpath. updatetime is not set on insert, so
	 * it holds the default 0 and a new chapter sorts ahead of older queued chapters in
	 * getCharpterForDownload.
	 */
	public synchronized boolean addCharpter(int comicId, int comicSrcId, int charpterId, String title, float size, int counts, int status) {
		if(comicId < 1 || charpterId < 1 || title == null || title.length() < 1) return false;
		try {
			String sql = "select id from d_charpters where charpterid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(charpterId)});
			ContentValues cv = new ContentValues();
			if(cursor.getCount() != 0) {
				cv.put("title", title);
				cv.put("status", status);
				cv.put("count", counts);
				cv.put("size", size);
				db.update("d_charpters", cv, "charpterid=?", new String[]{String.valueOf(charpterId)});
			}else {
				cv.put("comicid", comicId);
				cv.put("comicsrcid", comicSrcId);
				cv.put("charpterid", charpterId);
				cv.put("title", title);
				cv.put("count", counts);
				cv.put("size", size);
				cv.put("status", status);
				// The base path is the app home, unless the setting selects the external SD card
				// and that path is present.
				Setting st = new Setting(mContext);
				File home = AppUtil.getAppHomePath();
				// cache path type 1: prefer the external SD card when present
				if(st.getComicCachePathType() == Setting.COMIC_CACHE_POSITION_EXT_SDCARD) {
					File extSdcard = AppUtil.getExtSdCardHomePath();
					if(extSdcard != null) {
						home = extSdcard;
					}
				}
				// When no home path is found, the column keeps its default value.
				if(home != null) {
					cv.put("d_bpath", home.getPath());
				}
				// A failed insert throws SQLException here, which the catch below turns into a
				// false return.
				db.insertOrThrow("d_charpters", null, cv);
			}
			cursor.close();
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Deletes by charpterid only, so every row with that id is removed whatever comic it belongs
	 * to.
	 */
	public synchronized boolean removeCharpterById(int charpterId) {
		if(charpterId < 1) return false;
		try {
			db.delete("d_charpters", "charpterid=?", new String[]{String.valueOf(charpterId)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * True only when the chapter exists for that comic and source and its status is 4.
	 */
	public synchronized boolean checkCharpterIsDowning(int comicId, int comicSrcId, int charpterId) {
		CacheCharpter cc = getCharpterById(comicId, comicSrcId, charpterId);
		return cc != null && cc.getStatus() == 4;
	}

	/**
	 * Removes every chapter row of one comic. It pairs with removeComicById, which leaves these
	 * rows in place.
	 */
	public synchronized boolean removeCharpterByComicId(int comicId, int comicSrcId) {
		if(comicId < 1) return false;
		try {
			db.delete("d_charpters", "comicid=? and comicsrcid=?", new String[]{String.valueOf(comicId), String.valueOf(comicSrcId)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Lookup scoped to the comic and source. Unlike the single-argument overload, it does not fill
	 * d_bpath.
	 */
	public synchronized CacheCharpter getCharpterById(int comicId, int comicSrcId, int charpterId) {
		CacheCharpter ch = null;
		if(comicId < 1 || charpterId < 1) return ch;
		String sql = "select * from d_charpters where comicid=? and comicsrcid=? and charpterid=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(charpterId)});
		int totalCount = cursor.getCount();
		if(totalCount == 0) {
			cursor.close();
			return ch;
		}
		cursor.moveToFirst();
		ch = new CacheCharpter();
		ch.setComicid(cursor.getInt(cursor.getColumnIndex("comicid")));
		ch.setComicsrcid(cursor.getInt(cursor.getColumnIndex("comicsrcid")));
		ch.setCharpterid(cursor.getInt(cursor.getColumnIndex("charpterid")));
		ch.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		ch.setCount(cursor.getInt(cursor.getColumnIndex("count")));
		ch.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
		ch.setSuccessdowns(cursor.getInt(cursor.getColumnIndex("successdowns")));
		ch.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		ch.setCacheSize(cursor.getInt(cursor.getColumnIndex("cache_size")));
		cursor.close();
		return ch;
	}

	/**
	 * Lookup by charpterid alone, returning the first matching row. It is the only single-row
	 * lookup that also returns the stored base path d_bpath.
	 */
	public synchronized CacheCharpter getCharpterById(int charpterId) {
		CacheCharpter ch = null;
		if(charpterId < 1) return ch;
		String sql = "select * from d_charpters where charpterid=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(charpterId)});
		int totalCount = cursor.getCount();
		if(totalCount == 0) {
			cursor.close();
			return ch;
		}
		cursor.moveToFirst();
		ch = new CacheCharpter();
		ch.setComicid(cursor.getInt(cursor.getColumnIndex("comicid")));
		ch.setComicsrcid(cursor.getInt(cursor.getColumnIndex("comicsrcid")));
		ch.setCharpterid(cursor.getInt(cursor.getColumnIndex("charpterid")));
		ch.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		ch.setCount(cursor.getInt(cursor.getColumnIndex("count")));
		ch.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
		ch.setSuccessdowns(cursor.getInt(cursor.getColumnIndex("successdowns")));
		ch.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		ch.setCacheSize(cursor.getInt(cursor.getColumnIndex("cache_size")));
		ch.setD_bpath(cursor.getString(cursor.getColumnIndex("d_bpath")));
		cursor.close();
		return ch;
	}

	/**
	 * Returns null when comicId is below 1 or when nothing matches. Otherwise the list is ordered
	 * by status descending, then charpterid ascending.
	 */
	public synchronized ArrayList<CacheCharpter> getCharptersByComicId(int comicId, int comicSrcId) {
		ArrayList<CacheCharpter> chs = null;
		if(comicId < 1) return chs;
		String sql = "select id as _id, * from d_charpters where comicid=? and comicsrcid=? order by `status` desc, `charpterid` asc";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(comicId), String.valueOf(comicSrcId)});
		int totalCount = cursor.getCount();
		if(totalCount == 0) {
			cursor.close();
			return chs;
		}
		chs = new ArrayList<CacheCharpter>();
		while(cursor.moveToNext()) {
			CacheCharpter ch = new CacheCharpter();
			ch.setComicid(cursor.getInt(cursor.getColumnIndex("comicid")));
			ch.setComicsrcid(cursor.getInt(cursor.getColumnIndex("comicsrcid")));
			ch.setCharpterid(cursor.getInt(cursor.getColumnIndex("charpterid")));
			ch.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			ch.setCount(cursor.getInt(cursor.getColumnIndex("count")));
			ch.setSize(cursor.getFloat(cursor.getColumnIndex("size")));
			ch.setSuccessdowns(cursor.getInt(cursor.getColumnIndex("successdowns")));
			ch.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			ch.setCacheSize(cursor.getInt(cursor.getColumnIndex("cache_size")));
			chs.add(ch);
		}
		cursor.close();
		return chs;
	}

	/**
	 * Never returns null: an empty set means no chapter of that comic is in status 0 or 1. comicId
	 * is not range-checked here, so a value of 0 simply finds no rows.
	 */
	public synchronized Set<Integer> getCacheCharptersByComicId(int comicId, int comicSrcId) {
		Set<Integer> cacheSet = new HashSet<Integer>();
		String sql = "select charpterid from d_charpters where comicid=? and comicsrcid=? and (status=? or status=?)";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(comicId), String.valueOf(comicSrcId), String.valueOf(0), String.valueOf(1)});
		int totalCount = cursor.getCount();
		if(totalCount == 0) {
			cursor.close();
			return cacheSet;
		}
		while(cursor.moveToNext()) {
			int charpterId = cursor.getInt(cursor.getColumnIndex("charpterid"));
			// Non-positive ids are dropped, so they never appear in the set.
			if(charpterId > 0) {
				cacheSet.add(charpterId);
			}
		}
		cursor.close();
		return cacheSet;
	}

	/**
	 * Overwrites status and cache_size for every row with this charpterid, without touching
	 * updatetime.
	 */
	public synchronized boolean updateCharpterStatus(int charpterId, int status, int cache_size) {
		if(charpterId < 1) return false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("status", status);
			cv.put("cache_size", cache_size);
			db.update("d_charpters", cv, "charpterid=?", new String[]{String.valueOf(charpterId)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Records progress figures and stamps updatetime with the current time. Because
	 * getCharpterForDownload orders by updatetime ascending, an updated chapter sorts after queued
	 * chapters with older stamps.
	 */
	public synchronized boolean updateCharpter(int charpterId, float size, int count, int successdowns) {
		if(charpterId < 1) return false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("size", size);
			cv.put("count", count);
			cv.put("successdowns", successdowns);
			cv.put("updatetime", System.currentTimeMillis());
			db.update("d_charpters", cv, "charpterid=?", new String[]{String.valueOf(charpterId)});
			return true;
		} catch(SQLException e) {
			String msg = e.getMessage();
			if(msg != null) {
				L.e("DownLoadInfoDB", "sql error: " + msg);
			}
		}
		return false;
	}

	/**
	 * Returns the single oldest chapter in status 3 or 4, as an open cursor already on its row, or
	 * null when none exists. The caller owns that cursor and must close it.
	 */
	public synchronized Cursor getCharpterForDownload() {
		String sql = "select * from d_charpters where (status=? or status=?) order by updatetime asc limit 0, 1";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(3), String.valueOf(4)});
		if(cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Runs the same query as getCharpterForDownload, including "limit 0, 1", so the result is 0 or
	 * 1: whether any chapter is in status 3 or 4, not how many.
	 */
	public synchronized int getCacheQueueSize() {
		String sql = "select * from d_charpters where (status=? or status=?) order by updatetime asc limit 0, 1";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(3), String.valueOf(4)});
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Closes the database when the singleton is garbage collected, which for a static instance
	 * normally happens only when its class is unloaded.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(db != null) {
			db.close();
		}
		super.finalize();
	}

	/**
	 * Construction fails with NoSDcardException both when the app home path is missing and when
	 * opening the database throws anything at all.
	 */
	private DownLoadInfoDb(Context context) throws NoSDcardException{
		if(AppUtil.getAppHomePath() == null) throw new NoSDcardException();
		mContext = context;
		dbHelper = new DbHelper(new DbContext(context));
		try {
			// getWritableDatabase may create or upgrade the file here, which runs
			// DbHelper.onCreate or onUpgrade.
			db = dbHelper.getWritableDatabase();
		}catch (Exception e){
			throw new NoSDcardException();
		}
	}

	/**
	 * Names the database file and version, and creates or migrates the two tables through the
	 * open-helper callbacks.
	 */
	private class DbHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes the open helper call onUpgrade on existing files.
		 */
		private static final int DB_VERSION = 9;
		private static final String DB_NAME = "dlinfo.dat";

		public DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Builds both tables and their indexes. The "if not exists" clauses make a repeat run
		 * harmless.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer dComicSqlBuffer = new StringBuffer();
			dComicSqlBuffer.append("create table if not exists d_comics (");
			dComicSqlBuffer.append("`id` integer primary key autoincrement,");
			dComicSqlBuffer.append("`comicid` int not null ,");
			dComicSqlBuffer.append("`comicsrcid` int not null ,");
			dComicSqlBuffer.append("`comictitle` varchar(100) null default '',");
			dComicSqlBuffer.append("`thumb` varchar(250) null default '',");
			dComicSqlBuffer.append("`updatetime` long null default 0,");
			dComicSqlBuffer.append("`status` int null default 0,");
			dComicSqlBuffer.append("`caches` int null default 0");
			dComicSqlBuffer.append(")"); 
			// The first index matches the (comicid, comicsrcid) filter that most comic queries
			// use. The second matches the status-then-updatetime sort in getAllComics.
			String[] dComicIndexs = new String[]{
					"CREATE INDEX if not exists index_d_comics_1 ON d_comics(`comicid`, `comicsrcid`)",
					"CREATE INDEX if not exists index_d_comics_2 ON d_comics(`status`, `updatetime`)"

			};

			db.execSQL(dComicSqlBuffer.toString());
			for(String indexSql : dComicIndexs) {
				db.execSQL(indexSql);
			}

			StringBuffer dCharpterSqlBuffer = new StringBuffer();
			dCharpterSqlBuffer.append("create table if not exists d_charpters (");
			dCharpterSqlBuffer.append("`id` integer primary key autoincrement,");
			dCharpterSqlBuffer.append("`comicid` int not null ,");
			dCharpterSqlBuffer.append("`comicsrcid` int not null ,");
			dCharpterSqlBuffer.append("`charpterid` int not null ,");
			dCharpterSqlBuffer.append("`title` varchar(100) null default '',");
			dCharpterSqlBuffer.append("`size` float null default 0,");
			dCharpterSqlBuffer.append("`cache_size` int null default 0,");
			dCharpterSqlBuffer.append("`count` int null default 0,");
			dCharpterSqlBuffer.append("`successdowns` int null default 0,");
			dCharpterSqlBuffer.append("`updatetime` long null default 0,");
			dCharpterSqlBuffer.append("`d_bpath` varchar(100) null default '',");
			dCharpterSqlBuffer.append("`status` int null default 0");
			dCharpterSqlBuffer.append(")"); 
			// The third index covers the status filter and updatetime order of
			// getCharpterForDownload, and the second serves the charpterid-only lookups.
			String[] dCharpterIndexs = new String[]{
					"CREATE INDEX if not exists index_d_charpters_1 ON d_charpters(`comicid`, `comicsrcid`,`status`, `updatetime`)",
					"CREATE INDEX if not exists index_d_charpters_2 ON d_charpters(`charpterid`)",
					"CREATE INDEX if not exists index_d_charpters_3 ON d_charpters(`status`, `updatetime`)"

			};
			db.execSQL(dCharpterSqlBuffer.toString()); 
			for(String indexSql : dCharpterIndexs) {
				db.execSQL(indexSql);
			} 
		}

		/**
		 * The same step runs for any old version: it adds d_bpath and fills it on every existing
		 * row with the app home path. Any exception is swallowed, so if the column already exists
		 * the ALTER fails and the fill is skipped as well.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String sql = "alter table d_charpters add column `d_bpath` varchar(100) null default ''";
			try{
				db.execSQL(sql);
				// When the home path is missing, the new column keeps its default value on
				// existing rows.
				File file = AppUtil.getAppHomePath();
				if(file != null){
					ContentValues cv = new ContentValues();
					cv.put("d_bpath", file.getPath());
					db.update("d_charpters", cv, null, null);
				}
			}catch (Exception e){}
		}
	}
}
