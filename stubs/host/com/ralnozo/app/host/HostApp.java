/*
 * The app's own Application as a device runs it. Each run is a new process, so the app's singletons start
 * empty (Robolectric keeps static fields from one run to the next). Robolectric calls onTerminate after
 * each run, which a device never does ("never called on a production Android device"); CccomicApp's
 * onTerminate exits the process, so under the host it is not called.
 */
package com.ralnozo.app.host;

import com.ralnozo.app.CccomicApp;

import java.lang.reflect.Field;

public class HostApp extends CccomicApp {
	private static final String[][] SINGLETONS = {
			{"db.MyCollectDb", "instance"}, {"db.ReadHistoryDb", "instance"}, {"db.SiteDb", "instance"},
			{"db.ThreadLockStringDb", "instanceDb"}, {"db.SearchDb", "instance"}, {"db.DownLoadInfoDb", "instance"},
			{"db.HttpCacheDb", "instance"}, {"data.SearchData", "instance"}, {"data.user.UserData", "instance"},
			{"data.GlobalData", "instance"}, {"data.ComicInfoData", "instance"}, {"data.comment.ReplyData", "instance"},
			{"data.comment.CommentData", "instance"}, {"util.ReaderImageInfo", "instance"},
			{"util.FirstLoad", "mInstance"}, {"util.AppUtil", "extSdCardHomePath"}, {"util.UniqueId", "mUniqueId"},
			{"ui.common.Tips", "instance"}};

	@Override
	public void onCreate() {
		try {
			for (String[] singleton : SINGLETONS) {
				Field field = Class.forName("com.ralnozo.app." + singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	@Override
	public void onTerminate() {
	}
}
