package com.ralnozo.app.db.update;

import android.database.sqlite.SQLiteDatabase;

/**
 * One schema step: update(db) brings a database of version - 1 to version.
 */
public abstract class DbUpdate {
	private int version;

	public DbUpdate(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public abstract void update(SQLiteDatabase db);
}
