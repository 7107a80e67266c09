package com.ralnozo.app.db.update;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the registered DbUpdate steps. update(db, oldVersion, newVersion) runs each step whose
 * version is above oldVersion and at most newVersion, lowest version first.
 */
public class DbUpdateManager {
	private ArrayList<DbUpdate> updates = new ArrayList<DbUpdate>();

	public void add(DbUpdate dbUpdate) {
		updates.add(dbUpdate);
	}

	public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
		ArrayList<DbUpdate> list = new ArrayList<DbUpdate>(updates);
		Collections.sort(list, new Comparator<DbUpdate>() {
			@Override
			public int compare(DbUpdate a, DbUpdate b) {
				return a.getVersion() - b.getVersion();
			}
		});
		for (DbUpdate dbUpdate : list) {
			if (dbUpdate.getVersion() > oldVersion && dbUpdate.getVersion() <= newVersion) {
				dbUpdate.update(db);
			}
		}
	}
}
