/*
 * Keeps each user's recent search keywords in SQLite, keyed by uid. add first tries update, which
 * only refreshes the time of a (uid, keyword) pair already stored. Otherwise, when the user
 * already has MAX_NUMS or more rows, it deletes the oldest keyword through removeOld and then
 * inserts. get and getForComic both list keywords newest first. One shared instance holds the
 * database handle, and its synchronized methods can call each other because Java monitors are
 * reentrant.
 */
package com.ralnozo.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnozo.app.struct.CommonComicList;
import com.ralnozo.app.util.L;

import java.util.ArrayList;
import java.util.List;

public class SearchDb {
	private SQLiteDatabase db = null;
	private DbHelper dbHelper = null;
	private static SearchDb instance = null;
	public static final int MAX_NUMS = 5;
	
	public class SearchDbExcetion extends Exception{
		public SearchDbExcetion(){
			super("inital search db error");
		}
	}
	
	/**
	 * Lazily creates the single instance under the class lock. The context of the first successful
	 * call is the one used.
	 */
	public static synchronized SearchDb getInstance(Context context) throws SearchDbExcetion{
		if (instance == null){
			instance = new SearchDb(context);
		}
		
		return instance;
	}
	
	private SearchDb(Context context) throws SearchDbExcetion {
		dbHelper = new DbHelper(new DbContext(context));
		try{
			db = dbHelper.getWritableDatabase();
		}catch (Exception e){
			throw new SearchDbExcetion();
		}		
	}
	
	/**
	 * Exact, case-sensitive match on both uid and keyword under SQLite's default comparison.
	 */
	public synchronized boolean has(int uid,final String keyword){
		String sql="select uid from `d_search` where uid=? and keyword=?";
		String [] args={String.valueOf(uid), keyword};
		Cursor cursor=db.rawQuery(sql, args);
		int count=cursor.getCount();
		cursor.close();
		if (count >0)
			return true;
		else
			return false;			
	}
	
	/**
	 * Counts rows by loading the matching uids and reading the cursor's row count.
	 */
	public synchronized int getCount(int uid){
		String sql="select uid from `d_search` where uid=?";
		String [] args={String.valueOf(uid)};
		Cursor cursor=db.rawQuery(sql, args);
		int nums=cursor.getCount();
		cursor.close();		
		return nums;
	}
	
	/**
	 * Returns null, not an empty list, when the user has no rows.
	 */
	public synchronized List<SearchTable> get(int uid){
		String sql="select * from `d_search` where uid=? order by time desc";
		String [] args={String.valueOf(uid)};
		Cursor cursor=db.rawQuery(sql, args);
		List<SearchTable> list;
		
		if (cursor.getCount()==0){
			cursor.close();
			list=null;
		}else{
			list =new ArrayList<SearchTable>();
			while(cursor.moveToNext()){
				SearchTable t=new SearchTable();
				t.id=cursor.getInt(cursor.getColumnIndex("id"));
				t.uid=cursor.getInt(cursor.getColumnIndex("uid"));
				t.time=cursor.getLong(cursor.getColumnIndex("time"));
				t.keyword=cursor.getString(cursor.getColumnIndex("keyword"));
				list.add(t);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Only the keyword is copied, as the comic title. The other fields keep whatever getComicNew
	 * gives them.
	 */
	public synchronized List<CommonComicList.Comic> getForComic(int uid){
		String sql="select * from `d_search` where uid=? order by time desc";
		String [] args={String.valueOf(uid)};
		Cursor cursor=db.rawQuery(sql, args);
		List<CommonComicList.Comic> list;
		
		if (cursor.getCount()==0){
			cursor.close();
			list=null;
		}else{
			list =new ArrayList<CommonComicList.Comic>();
			CommonComicList cList=new CommonComicList();
			while(cursor.moveToNext()){
				CommonComicList.Comic c=cList.getComicNew();
				c.setTitle(cursor.getString(cursor.getColumnIndex("keyword")));
				list.add(c);
			}
			cursor.close();
		}
		return list;
	}

	
	public synchronized boolean add(int uid,final String keyword){
		// Null and empty keywords are rejected here because update calls isEmpty on its argument
		// without a null check.
		if (keyword==null || keyword.isEmpty())
			return false;
		
		// A keyword the user already searched only gets a new time, so add creates no duplicate
		// rows.
		if (update(uid,keyword))
			return true;
		
		//数据达到五条将先删除旧的数据
		if (getCount(uid) >= MAX_NUMS){
			// Only one keyword is removed per add. With 5 rows, the oldest goes, leaving 4, and
			// the insert brings the count back to 5.
			removeOld(uid);
		}
		
		ContentValues cv=new ContentValues();
		cv.put("uid", uid);
		cv.put("keyword", keyword);
		cv.put("time", System.currentTimeMillis());
		try{
			db.insertOrThrow("d_search", null, cv);
			return true;
		}catch (SQLException e){
			String errorString=e.getMessage();
			if (errorString !=null){
				L.e("SearchDb", "sql error: "+errorString);
			}			
		}
		return false;
	}
	
	/**
	 * Precondition: keyword must not be null. Returns false when the pair is not stored, so add
	 * goes on to insert it.
	 */
	public synchronized boolean update(int uid,final String keyword){
		if (keyword.isEmpty()){
			return false;
		}
		
		if (!has(uid,keyword))
			return false;
		
		ContentValues cv=new ContentValues();
		cv.put("time", System.currentTimeMillis());
		try{
			String [] args={String.valueOf(uid), keyword};
			db.update("d_search", cv, "uid=? and keyword=?", args);
			return true;
		}catch (SQLException e){
			String errorString=e.getMessage();
			if (errorString !=null){
				L.e("SearchDb", "sql error: "+errorString);
			}			
		}
		return false;
	}
	
	/**
	 * get orders newest first, so the last element is the oldest. The delete matches on keyword,
	 * so every row of this uid with that keyword goes. Returns true when there is nothing to
	 * remove.
	 */
	public synchronized boolean removeOld(int uid){
		
		List<SearchTable> list=get(uid);
		
		if (list!=null){
			SearchTable t=list.get(list.size()-1);
			try{
				String sql="delete from `d_search` where uid=? and keyword=?";
				db.execSQL(sql, new String[] {String.valueOf(uid), t.keyword});
			}catch (SQLException e){
				String errorString=e.getMessage();
				if (errorString !=null){
					L.e("SearchDb", "sql error: "+errorString);
				}	
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes every keyword of one user; returns false only if the delete throws.
	 */
	public synchronized  boolean clear(int uid){
		try{
			String sql="delete from `d_search` where uid=? ";
			db.execSQL(sql, new String[] {String.valueOf(uid)});
		}catch (SQLException e){
			String errorString=e.getMessage();
			if (errorString !=null){
				L.e("SearchDb", "sql error: "+errorString);
			}			
			return false;			
		}
		return true;		
	}
	
	/**
	 * Plain holder for one row, filled column by column in get.
	 */
	public class SearchTable{
		public int id;
		public int uid;
		public long time;
		public String keyword;
	}
	
	
	/**
	 * Schema version 1. onUpgrade is empty, so a version change leaves the table as it is.
	 */
	private class DbHelper extends SQLiteOpenHelper {
		private static final String DB_NAME="search.db";
		private static final int DB_VERSION=1;
		public DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer dComicSqlBuffer=new StringBuffer();			
			dComicSqlBuffer.append("create table if not exists d_search (");
			dComicSqlBuffer.append("`id` integer primary key autoincrement,");
			dComicSqlBuffer.append("`uid` int not null default 0,");
			dComicSqlBuffer.append("`keyword` varchar(100) null default '',");			
			dComicSqlBuffer.append("`time` long null default 0");
			dComicSqlBuffer.append(")");
			db.execSQL(dComicSqlBuffer.toString());	
			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
			
		}

	}
}
