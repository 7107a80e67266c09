/*
 * Wraps one private SharedPreferences file with typed getters and setters for reading layout,
 * brightness, cache location, Wi-Fi download, user profile and ad click values, each pair sharing
 * one string key. Most setters use commit, which blocks until the value is stored; the gender and
 * role setters use apply, which writes in the background. isAppFirstLoad, isSyncMyCollect and
 * isCurrentUserFirstInMyCollect each read a stored marker and overwrite it when they return true,
 * so a call made right after a true result returns false.
 */
package com.ralnozo.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Setting {

	private final String PREFERENCENAME = "settings";
	SharedPreferences mPreferences;
	private Context mContext;

	/**
	 * Values kept under read_mode and portrait_read_mode.
	 */
	public final static int READ_MODE_PORTRAIT_NORMAL = 1;
	public final static int READ_MODE_PORTRAIT_ROLL = 2;
	public final static int READ_MODE_LANDSCAPE = 3;

	public final static boolean READ_BRIGHTENSS_DEFAULT_MODE = true;
	public final static int READ_BRIGHTENSS_DEFAULT_VALUE = -1;

	public static final int COMIC_CACHE_POSITION_INNER_STORAGE = 0;
	public static final int COMIC_CACHE_POSITION_EXT_SDCARD = 1;

	/**
	 * The context is kept for the package lookup in isAppFirstLoad, and the preferences file is
	 * opened once here.
	 */
	public Setting(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences(PREFERENCENAME,
				Context.MODE_PRIVATE);
	}

	public int getReadMode() {
		return mPreferences.getInt("read_mode", READ_MODE_PORTRAIT_NORMAL);
	}

	public void setReadMode(int mode) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("read_mode", mode);
		editor.commit();
	}

	public void setPortraitReadMode(int mode) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("portrait_read_mode", mode);
		editor.commit();
	}

	/**
	 * A saved portrait_read_mode always wins. Without one, the default follows read_mode: a saved
	 * roll or landscape mode gives roll, and anything else, including no saved mode, gives normal.
	 */
	public int getPortraitReadMode() {
		int defVal = READ_MODE_PORTRAIT_NORMAL;
		int readMode = getReadMode();
		if (readMode == Setting.READ_MODE_PORTRAIT_ROLL
				|| readMode == Setting.READ_MODE_LANDSCAPE) {
			defVal = READ_MODE_PORTRAIT_ROLL;
		}

		return mPreferences.getInt("portrait_read_mode", defVal);
	}

	public void setComicCachePathType(int type) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("comic_cache_path_type", type);
		editor.commit();
	}

	public int getComicCachePathType() {
		return mPreferences.getInt("comic_cache_path_type",
				COMIC_CACHE_POSITION_INNER_STORAGE);
	}

	/**
	 * Compares the installed versionCode with the last stored one. A higher code, such as 5
	 * against the stored default 0 on a fresh install or 5 against 4 after an upgrade, is stored
	 * and returns true. An equal or lower code, or a failed package lookup, returns false.
	 */
	public boolean isAppFirstLoad() {

		boolean isFirstLoad = false;

		PackageManager manager = this.mContext.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.mContext.getPackageName(), 0);

			int currentVersion = info.versionCode;
			int lastVersion = mPreferences.getInt("app_first_load_flg", 0);

			if (currentVersion > lastVersion) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putInt("app_first_load_flg", currentVersion);
				editor.commit();
				isFirstLoad = true;
			}
		} catch (PackageManager.NameNotFoundException ex) {
		}

		return isFirstLoad;
	}

	public boolean getOnlyWifiDownloadStatus() {
		return mPreferences.getBoolean("status_onlywifidownload", true);
	}

	public void setOnlyWifiDownloadStatus(boolean status) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("status_onlywifidownload", status);
		editor.commit();
	}

	/**
	 * Returns true at most once per three-hour window and records the current time when it does.
	 */
	public boolean isSyncMyCollect() {
		long lastTs = mPreferences.getLong("last_sync_mycollect_time", 0);
		long curTs = System.currentTimeMillis();

		boolean isSync = false;

		// 3 * 60 * 60 * 1000 is 10,800,000 ms. With no stored time (0), the first call passes.
		if (curTs - lastTs > 3 * 60 * 60 * 1000) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong("last_sync_mycollect_time", curTs);
			editor.commit();
			isSync = true;
		}

		return isSync;
	}

	public boolean getReadBrightenssMode() {
		return mPreferences.getBoolean("read_brightenss_mode",
				READ_BRIGHTENSS_DEFAULT_MODE);
	}

	public void setReadBrightenssMode(boolean isDefault) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("read_brightenss_mode", isDefault);
		editor.commit();
	}

	public int getReadBrightenss() {
		return mPreferences.getInt("read_brightenss",
				READ_BRIGHTENSS_DEFAULT_VALUE);
	}

	public void setReadBrightenss(int value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("read_brightenss", value);
		editor.commit();
	}

	public int getUid() {
		return mPreferences.getInt("user_uid", -1);
	}

	public void saveUid(int uid) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("user_uid", uid);
		editor.commit();
	}

	public String getSsid() {
		return mPreferences.getString("user_ssid", null);
	}

	public void saveSsid(String ssid) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("user_ssid", ssid);
		editor.commit();
	}

	public String getUserName() {
		return mPreferences.getString("user_name", null);
	}

	public void saveUserName(String userName) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("user_name", userName);
		editor.commit();
	}

	public String getNickName() {
		return mPreferences.getString("user_nick_name", null);
	}

	public void saveNickName(String nickname) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("user_nick_name", nickname);
		editor.commit();
	}

	public String getThumb() {
		return mPreferences.getString("user_thumb_name", null);
	}

	public void saveThumb(String thumb) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("user_thumb_name", thumb);
		editor.commit();
	}

	/**
	 * Returns true when the current uid differs from the one stored on the last true result, then
	 * stores it. The stored value starts at 0, so an unset uid of -1 also counts as a change on
	 * the first call.
	 */
	public boolean isCurrentUserFirstInMyCollect() {
		boolean flag = false;
		int lastInUid = mPreferences.getInt("current_user_last_in_mycollect", 0);
		int currentInUid = getUid();

		if (lastInUid != currentInUid) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("current_user_last_in_mycollect", currentInUid);
			editor.commit();
			flag = true;
		} else {
			flag = false;
		}

		return flag;
	}

	public int getReaderStatus() {
		return mPreferences.getInt("reader_status_set", 1);
	}

	public void setReaderStatus(int readerStatus) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("reader_status_set", readerStatus);
		editor.commit();
	}

	public long getLastClickAdts() {
		return mPreferences.getLong("gg_last_click_ad_ts",0);
	}

	public void setLastClickAdts(long adsts) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong("gg_last_click_ad_ts", adsts);
		editor.commit();
	}
	/**
	 * A stored 0 is read as 2, and an unset value is also 2, so the result is never 0.
	 */
	public int getGender() {
		int gender = mPreferences.getInt("user_gender_set", 2);
		if(gender == 0){
			gender = 2;
		}
		return gender;
	}
	public void setGender(int gender) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("user_gender_set", gender);
		// apply writes in the background, but getGender sees the new value at once.
		editor.apply();
	}
	/**
	 * Adds 1 to the stored value, so both a saved 0 and an unset role read back as 1.
	 */
	public int getRole() {
		return mPreferences.getInt("user_role_set", 0) + 1;
	}
	public void setRole(int role) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("user_role_set", role);
		editor.apply();
		// Setting a role also stores 1 under user_set_role_gender.
		setRoleAndGender(1);
	}
	public int isSetRoleAndGender() {
		return mPreferences.getInt("user_set_role_gender", 0);
	}
	public void setRoleAndGender(int isSet) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("user_set_role_gender", isSet);
		editor.apply();
	}

}
