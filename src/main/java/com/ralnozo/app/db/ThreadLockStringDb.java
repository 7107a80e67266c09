package com.ralnozo.app.db;

import java.util.HashMap;

/**
 * a class to lock thread by key
 */
public class ThreadLockStringDb {

	private HashMap<String, String> mLockHashMap = new HashMap<String, String>();
	private static ThreadLockStringDb instanceDb = null;
	private ThreadLockStringDb(){
	}
	
	public static synchronized ThreadLockStringDb getInstance(){
		if (instanceDb== null){
			instanceDb = new ThreadLockStringDb();
		}
		
		return instanceDb;
	}
	
	/**
	 * Equal keys always get the same stored String object, so synchronizing on the result
	 * serializes work per key value. A null key shares one constant lock. Entries are never
	 * removed.
	 */
	public synchronized String  getLockByKey(final String key){
		if (key == null) return "lock";
		
		String lock = mLockHashMap.get(key);
		if (lock == null) {
			// the first key object stored becomes the shared lock for this key
			mLockHashMap.put(key, key);
			lock = mLockHashMap.get(key);
			if (lock == null) return "lock";
		}
		
		return lock;
	}
}
