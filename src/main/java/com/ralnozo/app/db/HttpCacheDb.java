/*
 * Keeps one process-wide SQLite cache of HTTP response strings, keyed by cache_key, with an
 * absolute expiry time in milliseconds. getInstance lazily creates the only instance, and every
 * public method is synchronized on it. set replaces any existing row for the key with a new one
 * expiring at the current time plus the given seconds. get returns null once that time has passed,
 * while getDataSkipExpire ignores expiry. clearExpireCache deletes rows whose expiry is earlier
 * than a given point, and failures in set and clearExpireCache are only logged.
 */
package com.ralnozo.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnozo.app.util.L;

import java.util.Calendar;

public class HttpCacheDb {
	public class InitialHttpCacheDbException extends Exception {
		public InitialHttpCacheDbException() {
			super("inital http cache  db error");
		}
	}
	
	private class DbHelper extends SQLiteOpenHelper {
		// 数据库版本号
		private static final int DB_VERSION = 3;

		// 数据库名
		private static final String DB_NAME = "httpcache.db";
		
		//---------http_request_cache表语句定义-------------
		private String db_cache_table_sql = "create table if not exists http_request_cache (" +
    			"`cache_key` varchar(64) not null, " + 
    			"`cache_value` text  null default '', " + 
    			"`expire` long  default 0)";
		
		private String db_cache_table_index_sql[] = {
				"CREATE INDEX if not exists index_http_request_cache_key ON http_request_cache(cache_key)",
				"CREATE INDEX if not exists index_http_request_cache_expire ON http_request_cache(expire);"
				};


		public DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//建 http_request_cache表
			db.execSQL(db_cache_table_sql);
			//建索引
			for (String str : db_cache_table_index_sql) {
				db.execSQL(str);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it, so every cached entry is
			// discarded.
			db.execSQL("DROP TABLE IF EXISTS http_request_cache");
			onCreate(db);
		}
	}
	
	private static HttpCacheDb instance = null;
	private DbHelper dbHelper;
	private SQLiteDatabase db;
	

	/**
	 * Only the context from the first call is used; contexts passed in later calls are ignored.
	 */
	public synchronized static HttpCacheDb getInstance(Context context) throws InitialHttpCacheDbException {
		if (instance == null) {
			instance = new HttpCacheDb(context);
		}
		return instance;
	}
	
	//清除cache
	public synchronized void clearExpireCache(long expirePoint) {
		try {
			String sql = "delete from http_request_cache where `expire` < ?";
			db.execSQL(sql, new Object[]{expirePoint});
		} catch (Exception e) {
			String exc = e.getMessage();
			if (exc != null) {
				L.e("httpcache", exc);
			}
		}
	}
	
	//设置cache
	public synchronized void set(String key, String value, int expireSecond) {
		// A null or empty key or value is ignored without writing anything.
		if (key == null || key.isEmpty() || 
				value == null || value.isEmpty()) {
			return;
		}
		try {
			// http 有效时间s, 转化为毫秒
			long current = Calendar.getInstance().getTimeInMillis();
			// Multiplying by 1000L keeps the arithmetic in long; for example, 3600 seconds adds
			// 3,600,000 ms to the current time.
			current += expireSecond * 1000L;
			//删除原始记录
			String sql = "delete  from http_request_cache where cache_key=?";
			db.execSQL(sql, new Object[]{key});
			sql = "insert into http_request_cache(`cache_key`, `cache_value`, `expire`) values(?, ?, ?)";
			db.execSQL(sql, new Object[]{key, value, current});
		} catch (Exception e) {
			String exc = e.getMessage();
			if (exc != null) {
				L.e("httpcache", exc);
			}
		}
	}
	
	//获取cache
	public synchronized String get(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}
		String sql = "select * from http_request_cache where cache_key=?";
		Cursor cursor = db.rawQuery(sql, new String[]{key});
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		String data = cursor.getString(cursor.getColumnIndex("cache_value"));
		long expire = cursor.getLong(cursor.getColumnIndex("expire"));
		cursor.close();
		//判断是否过期了
		long current = Calendar.getInstance().getTimeInMillis();
		// The comparison is strict, so an entry read at exactly its expiry time is still returned.
		if (current > expire) {
			data = null;
		}
		return data;
	}
	
	public synchronized String getDataSkipExpire(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}
		String data = null; 
		String sql = "select * from http_request_cache where cache_key=?";
		Cursor cursor = db.rawQuery(sql, new String[]{key});
		if (cursor.getCount() == 0) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			data = cursor.getString(cursor.getColumnIndex("cache_value"));
			cursor.close();			
		}
		return data;
	}

	
	private HttpCacheDb(Context context) throws InitialHttpCacheDbException {
		dbHelper = new DbHelper(new DbContext(context));
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			throw new InitialHttpCacheDbException();
		}
	}	
}
