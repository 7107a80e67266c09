/*
 * Stores one chapter's downloaded images by appending their bytes to a per-chapter ".cc" file and
 * recording where each one sits in a SQLite table, so a page can be read back by its sid. The
 * ".cc" file starts with a 12-byte header holding the version, the total image bytes and the image
 * count. Each table row maps (charpterid, sid) to the byte offset and length of one image. The
 * constructor looks up the chapter's base path through DownLoadInfoDb, opens the index database in
 * the comic's data directory, and then opens or initializes the data file. Each addImage overload
 * appends at the end of the file, rewrites the header, then inserts the row, and getImage seeks to
 * the stored offset and decodes a downsampled bitmap. Every public data operation synchronizes on
 * a lock string obtained from ThreadLockStringDb for a key built from the comic and chapter ids.
 */
package com.ralnozo.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.NoSDcardException;
import com.ralnozo.app.util.ReaderImageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

//章节图片数据：图片依次存放在.cc数据文件中，位置索引存放在数据库中
public class CharpterImageDb {
	
	/**
	 * Thrown when the index database or the ".cc" data file cannot be opened or its header cannot
	 * be read or written.
	 */
	public class InitialImageDbException extends Exception {
		public InitialImageDbException() {
			super("inital image db error");
		}
	}
	
	/**
	 * Progress callback for the stream overload of addImage; it is given the size of each chunk
	 * just written.
	 */
	public interface IDownStatus {
		public void onDowning(int downloadedBytes);
	}
	
	/**
	 * In-memory copy of the data file header, kept in step with the first 12 bytes of the file by
	 * flushHeaderToData.
	 */
	private class DataHeader {
		public static final int CURRENT_VERSION = 1;
		private static final int headerSize = 12; //头部的固定字节数，4个字节的版本号 4个字节的数据大小 4个字节的图片张数
		private int version;
		private int size; //已写入的图片数据总大小，不包括header
		private int count; //当前已存在多少张图片
		
		public DataHeader() {
			version = CURRENT_VERSION;
		}
		
		/**
		 * Reads the three ints in the order getHeader writes them; any failure, such as running
		 * out of bytes, comes back as an IOException carrying the cause's message when it has one.
		 */
		public DataHeader(DataInputStream in) throws IOException {
			if (in == null) {
				throw new IOException("image data read stream is null");
			}
			try {
				version       = in.readInt();
				size          = in.readInt();
				count         = in.readInt();		
			} catch (Exception e) {
				String exc = e.getMessage();
				if (exc != null) {
					throw new IOException("read image data header error, exception=" + exc);
				} else {
					throw new IOException("read image data header error");
				}
			}
		}
		
		public void incrCount() {
			count++;
		}
		
		public void incrSize(int size) {
			this.size += size;
		}		

		public int getSize() {
			return size;
		}
		public void setSize(int size) {
			this.size = size;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public int getVersion() {
			return version;
		}
		public void setVersion(int version) {
			this.version = version;
		}
		
		/**
		 * DataOutputStream writes each int as 4 big-endian bytes, giving the 12-byte layout the
		 * reading constructor expects; null is returned only if a write throws.
		 */
		public byte[] getHeader() {
			ByteArrayOutputStream out = new ByteArrayOutputStream(headerSize);
			DataOutputStream dataOut = new DataOutputStream(out);
			byte[] bs = null;
			try {
				dataOut.writeInt(version);
				dataOut.writeInt(size);
				dataOut.writeInt(count);
			} catch (IOException e) {
				return bs;
			}
			bs = out.toByteArray();
			return bs;
		}
	}

	/**
	 * Opens cindex.dat, the index database, inside the directory returned by getBasePath.
	 */
	private class DbHelper extends SQLiteOpenHelper {
		// 数据库版本号
		private static final int DB_VERSION = 1;

		// 数据库名
		private static final String DB_NAME = "cindex.dat";

		public DbHelper(Context context) {
			// The index database goes under this chapter's comic data directory.
			super(new DbContext(context, getBasePath()), DB_NAME, null, DB_VERSION);
		}

		/**
		 * One row per stored image, with offset and size pointing into the ".cc" file; the
		 * (charpterid, sid) index serves the lookups in addImage and getImage.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//create dimg table
			StringBuffer dimgDataSqlBuffer=new StringBuffer();
			dimgDataSqlBuffer.append("create table if not exists d_img_data (");
			dimgDataSqlBuffer.append("`id` integer primary key autoincrement,");
			dimgDataSqlBuffer.append("`charpterid` int not null ,");
			dimgDataSqlBuffer.append("`sid` int null default 0,");
			dimgDataSqlBuffer.append("`mime` varchar(20) null default '',");
			dimgDataSqlBuffer.append("`offset` int null default 0,");
			dimgDataSqlBuffer.append("`size` int null default 0");
			dimgDataSqlBuffer.append(")");
			db.execSQL(dimgDataSqlBuffer.toString());
			//create dimg  index
			String dimgIndex = "CREATE INDEX if not exists index_d_img_data_1 ON d_img_data(`charpterid`, `sid`)";
			db.execSQL(dimgIndex);
		}

		/**
		 * Does nothing, so raising DB_VERSION would leave an existing d_img_data table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		}
	}

	private int charpterId;
	private int comicId;
	private DbHelper dbHelper;
	private SQLiteDatabase db;
	private DataHeader header;
	/**
	 * Monitor for every read and write of imageFiles and the table, because the file pointer set
	 * by seek is shared state.
	 */
	private String lock;
	/**
	 * Opened in "rwd" mode by getImageDataFile and closed by reset, removeImages or finalize.
	 */
	private RandomAccessFile imageFiles;
	private File mBasePath = null;
	private Context mContext;
	
	/**
	 * Rejects ids below 1; a missing chapter record or a null base path is reported as
	 * NoSDcardException, and a database that will not open as InitialImageDbException.
	 */
	public CharpterImageDb(int comicId, int charpterId, Context context) throws InitialImageDbException, IllegalArgumentException, NoSDcardException {
		if (comicId < 1 || charpterId < 1) {
			throw new IllegalArgumentException();
		}		
		mContext = context;
		DownLoadInfoDb dInfoDb = DownLoadInfoDb.getInstance(context);
		CacheCharpter charpter = dInfoDb.getCharpterById(charpterId);
		if (charpter == null) {
			throw new NoSDcardException();
		}
		String homePath = charpter.getD_bpath();
		if (homePath == null) {
			throw new NoSDcardException();
		}
		this.mBasePath = new File(homePath);
		this.comicId   = comicId;
		this.charpterId = charpterId;
		// For comic 7 and chapter 3, the key is "lock:7-3".
		this.lock = ThreadLockStringDb.getInstance().getLockByKey("lock:"+comicId+"-"+charpterId);
		// mBasePath and comicId must already be set here, because DbHelper hands getBasePath() to
		// DbContext as the database folder.
		dbHelper = new DbHelper(context);
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new InitialImageDbException();
		} catch (Exception e) {
			throw new InitialImageDbException();
		}
		initImageDbFile();
	}
	
	/**
	 * A file of at least 12 bytes has its header loaded; a shorter or new file gets a zero header
	 * written at position 0, so the first image then starts at offset 12.
	 */
	private void initImageDbFile() throws InitialImageDbException {
		imageFiles = getImageDataFile(charpterId);
		if (imageFiles == null) {
			throw new InitialImageDbException();
		}
		try {
			if (imageFiles.length() >= DataHeader.headerSize) {
				imageFiles.seek(0);	
				byte[] buffer = new byte[DataHeader.headerSize];
				imageFiles.read(buffer, 0, DataHeader.headerSize);		
				header = new DataHeader(new DataInputStream(new ByteArrayInputStream(buffer)));
			} else {
				header = new DataHeader();
				header.setCount(0);
				header.setSize(0);		
				imageFiles.seek(0);
				imageFiles.write(header.getHeader());
			}
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null) {
				L.e("CharpterImageDb", msg);
			}
			throw new InitialImageDbException();
		}		
	}
	
	/**
	 * Rewrites the 12 header bytes at offset 0; an IOException is only logged, so the calling
	 * addImage still goes on to insert the row.
	 */
	private void flushHeaderToData() {
		try {
			imageFiles.seek(0);
			imageFiles.write(header.getHeader());
		} catch (IOException e) {	
			String msg = e.getMessage();
			if (msg != null) {
				L.e("CharpterImageDb", msg);
			}
		}
	}
	
	//向图片数据文件中插入指定的图片
	public boolean addImage(int sid, Bitmap data) {
		// Re-encodes the bitmap as JPEG at quality 100 before storing it; returns false if
		// compression, the file write or the insert fails.
		if (data == null) {
			return false;
		}
		synchronized(lock) {
			String sql = "select id from d_img_data where charpterid=? and sid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(charpterId), String.valueOf(sid)});
			// A sid that is already indexed counts as success, and nothing is appended, so storing
			// the same page twice keeps one copy.
			if (cursor.getCount() != 0) {
				cursor.close();
				return true;
			}
			cursor.close();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			if (!data.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
				return false;
			}
			byte[] imageData = outputStream.toByteArray();
			//向数据文件里写数据
			long offset;
			try {
				// Images are packed end to end after the header: with only the header present, a
				// 5000-byte image goes at offset 12 and the next one at 5012.
				offset = imageFiles.length();
				imageFiles.seek(offset);
				imageFiles.write(imageData);
				//更新header信息
				header.incrCount();
				header.incrSize(imageData.length);
				// The header is flushed before the row is inserted, so if the insert fails, the
				// bytes and the header counts stay in the file with no row pointing at them.
				flushHeaderToData();
			} catch (IOException e) {
				String msg = e.getMessage();
				if (msg != null) {
					L.e("CharpterImageDb", msg);
				}
				return false;
			}
			
			//向数据库中插入一条记录
			ContentValues cv = new ContentValues();
			cv.put("sid", sid);
			cv.put("charpterid", charpterId);
			cv.put("offset", offset);
			cv.put("size", imageData.length);
			
			if (db.insert("d_img_data", null, cv) == -1) {
				L.e("CharpterImageDb", "addImage to db error charpterid=" + charpterId);
				return false;
			}
			return true;			
		}
	}
	
	//向图片数据文件中插入指定的图片
	public boolean addImage(int sid, byte[] data) {
		// Stores the bytes exactly as given, with no re-encoding; the flow is the same as in the
		// Bitmap overload.
		if (data == null) {
			return false;
		}
		synchronized(lock) {
			String sql = "select id from d_img_data where charpterid=? and sid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(charpterId), String.valueOf(sid)});
			if (cursor.getCount() != 0) {
				cursor.close();
				return true;
			}
			cursor.close();
			//向数据文件里写数据
			long offset;
			try {
				offset = imageFiles.length();
				imageFiles.seek(offset);
				imageFiles.write(data);
				//更新header信息
				header.incrCount();
				header.incrSize(data.length);
				flushHeaderToData();
			} catch (IOException e) {
				String msg = e.getMessage();
				if (msg != null) {
					L.e("CharpterImageDb", msg);
				}
				return false;
			}
			
			//向数据库中插入一条记录
			ContentValues cv = new ContentValues();
			cv.put("sid", sid);
			cv.put("charpterid", charpterId);
			cv.put("offset", offset);
			cv.put("size", data.length);
			
			if (db.insert("d_img_data", null, cv) == -1) {
				L.e("CharpterImageDb", "addImage to db error charpterid=" + charpterId);
				return false;
			}
			return true;			
		}
	}
	
	//向图片数据文件中插入指定的图片
	public boolean addImage(int sid, InputStream data, IDownStatus downStatusCb) {
		// Copies the stream in 10 KB chunks until read returns -1 and records the total as the
		// size; the stream is not closed here, and downStatusCb is called for every chunk, so it
		// must not be null.
		if (data == null) {
			return false;
		}
		synchronized(lock) {
			String sql = "select id from d_img_data where charpterid=? and sid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(charpterId), String.valueOf(sid)});
			if (cursor.getCount() != 0) {
				cursor.close();
				return true;
			}
			cursor.close();
			//向数据文件里写数据
			long offset;
			int total = 0;
			try {
				offset = imageFiles.length();
				imageFiles.seek(offset);
				byte[] tmpBuf = new byte[1024*10];
				int realSize;
				while(true) {
					realSize = data.read(tmpBuf);
					if (realSize == -1) {
						break;
					}
					imageFiles.write(tmpBuf, 0, realSize);
					total += realSize;
					// The callback gets each chunk size, not a running total: a 25 KB stream that
					// fills every buffer yields 10240, 10240 and 5120.
					downStatusCb.onDowning(realSize);
				}
				//更新header信息
				header.incrCount();
				header.incrSize(total);
				flushHeaderToData();
			} catch (IOException e) {
				String msg = e.getMessage();
				if (msg != null) {
					L.e("CharpterImageDb", msg);
				}
				return false;
			}
			
			//向数据库中插入一条记录
			ContentValues cv = new ContentValues();
			cv.put("sid", sid);
			cv.put("charpterid", charpterId);
			cv.put("offset", offset);
			cv.put("size", total);
			
			if (db.insert("d_img_data", null, cv) == -1) {
				L.e("CharpterImageDb", "addImage to db error charpterid=" + charpterId);
				return false;
			}
			return true;			
		}
	}
	
	//清空章节所有的图片数据
	public boolean reset() throws InitialImageDbException {
		// Deletes this chapter's rows and its file, then calls initImageDbFile to start a fresh
		// file with a zero header, so the instance can still store images afterwards.
		synchronized(lock) {
			db.delete("d_img_data", "charpterid=?", new String[]{String.valueOf(charpterId)});
			try {
				imageFiles.close();
			} catch (IOException e) {
				String msg = e.getMessage();
				if (msg != null) {
					L.e("CharpterImageDb", msg);
				}
			}
			File file = getImageDataFileName(charpterId);
			if (file != null && file.exists()) {
				file.delete();
			}
			initImageDbFile();
			return true;
		}
	}
	
	//根据sid获得相应的图片
	public Bitmap getImage(int sid) {
		// Returns null when no row matches, on an IOException, or when decoding runs out of
		// memory.
		synchronized(lock) {
			String sql = "select * from d_img_data where charpterid=? and sid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(charpterId), String.valueOf(sid)});
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			int offset = cursor.getInt(cursor.getColumnIndex("offset"));
			int size   = cursor.getInt(cursor.getColumnIndex("size"));
			cursor.close();
			
			//读取图片文件信息
			byte[] buffer;
			try {
				imageFiles.seek(offset);
				buffer = new byte[size];
				imageFiles.read(buffer, 0, size);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only reads the dimensions, so calculateInSampleSize can choose
				// a scale without allocating pixels; the second decode then builds the scaled
				// bitmap.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(buffer, 0, size, options);
				options.inJustDecodeBounds = false;
				// RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory the decoded
				// page needs.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize= ReaderImageInfo.getInstance(mContext).calculateInSampleSize(options);
				return BitmapFactory.decodeByteArray(buffer, 0, size, options);
			} catch (IOException e) {
				return null;
			} catch (OutOfMemoryError e) {
				return null;
			}
		}	
	}
	
	//获得指定章节已经下载的图片sid列表
	public Set<Integer> getCharpterDownedSids(int charpterId) {
		// Queries the chapter id passed in, not this instance's charpterId; it returns null rather
		// than an empty set when there are no rows.
		synchronized(lock) {
			Set<Integer> sids = new HashSet<Integer>();
			String sql = "select sid from d_img_data where charpterid=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(charpterId)});
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			} else {
				while(cursor.moveToNext()) {
					sids.add(cursor.getInt(cursor.getColumnIndex("sid")));
				}
			}
			cursor.close();
			return sids;
		}
	}
	
	//释放所有图片
	public boolean removeImages() {
		// Closes and deletes the data file and deletes the rows, but unlike reset it does not
		// reopen the file, so later adds and reads on this instance hit a closed file.
		synchronized(lock) {
			//关闭图片数据文件
			if (imageFiles != null) {
				try {
					imageFiles.close();
				} catch (IOException e) {
					String msg = e.getMessage();
					if (msg != null) {
						L.e("CharpterImageDb", msg);
					}
				}
			}
			//删除图片数据文件
			File file = getImageDataFileName(charpterId);
			if (file != null && file.exists()) {
				file.delete();
			}
			//从数据库中删除该章节的图片记录
			db.delete("d_img_data", "charpterid=?", new String[]{String.valueOf(charpterId)});
			return true;
		}
	}	
	
	/**
	 * Builds the comic's data directory from comicId and the chapter's stored base path; both
	 * cindex.dat and the ".cc" file live there.
	 */
	public File getBasePath() {
		return AppUtil.getComicDataDir(comicId, mBasePath);
	}
	
	private File getImageDataFileName(int charpterId) {
		if (charpterId < 1) {
			return null;
		}
		File file = getBasePath();
		if (file != null) {
			// For chapter 42, the file is "42.cc" in the comic's data directory.
			return new File(file + "/" + charpterId + ".cc");
		}		
		return null;
	}
	
	/**
	 * Returns null for an id below 1, an unresolved directory or an open failure, and
	 * initImageDbFile turns that null into InitialImageDbException.
	 */
	private RandomAccessFile getImageDataFile(int charpterId) {
		if (charpterId < 1) {
			return null;
		}
		RandomAccessFile image = null;
		File imageFile = getImageDataFileName(charpterId);
		try {
			if (imageFile != null) {
				// The "rwd" mode creates the file if it is missing and writes content changes
				// synchronously to storage.
				image = new RandomAccessFile(imageFile, "rwd");
			}
		} catch (FileNotFoundException e) {
			String msg = e.getMessage();
			if (msg != null) {
				L.e("charpterimagedb", msg);
			}
			image = null;
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null) {
				L.e("charpterimagedb", msg);
			}
			image = null;
		}
		return image;
	}
	
	/**
	 * Closes the file and the database if they were opened; any exception during closing is
	 * ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (imageFiles != null) {
				imageFiles.close();
			}
			if (db != null) {
				db.close();
			}			
		} catch (Exception e) {
			
		}
		super.finalize();
	}
}
