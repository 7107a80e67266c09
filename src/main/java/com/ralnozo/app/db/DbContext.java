package com.ralnozo.app.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.ralnozo.app.util.AppUtil;

import java.io.File;

/**
 * Handed to each SQLiteOpenHelper so that its database lives in basePath instead of the default
 * database folder: the app home (AppUtil.getAppHomePath()) unless a folder is given. With no such
 * folder (e.g. no sd card) the database path is null and opening fails. The mode and error handler
 * arguments are ignored.
 */
public class DbContext extends ContextWrapper {
	private File mBasePath;

	public DbContext(Context base) {
		this(base, AppUtil.getAppHomePath());
	}

	public DbContext(Context base, File basePath) {
		super(base);
		mBasePath = basePath;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
	}

	@Override
	public File getDatabasePath(String name) {
		if (mBasePath != null) {
			return new File(mBasePath, name);
		} else {
			return null;
		}
	}
}
