package com.ralnozo.app.ui.book;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.STComicCollect;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.user.UserTestBase;
import com.ralnozo.app.util.UniqueId;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.api.ApiServer;

/** The books tab's tests: each on a fresh device (its own favourites database and app id), logged out. */
abstract class BooksTestBase extends UserTestBase {

	static MyCollectDb db() throws Exception {
		return MyCollectDb.getInstance(RuntimeEnvironment.getApplication());
	}

	static String appId() {
		return UniqueId.getInstance(RuntimeEnvironment.getApplication()).getAppId();
	}

	/** Collects a comic with its detail screen's collect button. */
	static void collect(int comicId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCComicInfoAct.class);
		intent.putExtra("comicId", comicId);
		ComicInfoData.getInstance().comicId = comicId;
		final Activity detail = Host.start(intent);
		Host.waitFor("the detail", () -> detail.findViewById(R.id.mainContainer).getVisibility() == View.VISIBLE);
		Host.tap(detail.findViewById(R.id.cc_info_btn_collect));
	}

	/** Another device of the account collects these comics (last one newest). */
	static void accountCollects(int uid, Integer... comicIds) throws IOException {
		InputStream in = new URL("http://api.example:21889/android/collect/syncCollectList?uid=" + uid + "&addcomics="
				+ Arrays.toString(comicIds).replace(" ", "")).openStream();
		in.close();
	}

	static GridView grid(Activity main) {
		return ((PullToRefreshGridView) main.findViewById(R.id.list)).getRefreshableView();
	}

	/** The comic ids the favourites grid holds, in order. */
	static List<Integer> shown(Activity main) {
		GridView grid = grid(main);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < grid.getCount(); i++) {
			ids.add(((STComicCollect) grid.getItemAtPosition(i)).getComicId());
		}
		return ids;
	}

	/** Waits until the grid holds these comics, in any order: today's favourites come in the order the database yields. */
	static void waitShown(final Activity main, Integer... comicIds) {
		final List<Integer> expected = Arrays.asList(comicIds);
		final View panel = expected.isEmpty() ? ((View) main.findViewById(R.id.list).getParent()).findViewById(R.id.txt) : main.findViewById(R.id.list);
		Host.waitFor("the grid " + expected, () -> shown(main).size() == expected.size() && shown(main).containsAll(expected)
				&& panel.getVisibility() == View.VISIBLE);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Logs in through LoginAct, opened from the books header, and returns to the main screen. */
	static void login(CCMainAct main, String email, String password) {
		Host.tap(main.findViewById(R.id.books_btn_login_0));
		Activity login = Host.next(main);
		((EditText) login.findViewById(R.id.login_txt_0)).setText(email);
		((EditText) login.findViewById(R.id.login_txt_1)).setText(password);
		Host.tap(login.findViewById(R.id.login_btn_1));
		Host.waitFor("logged in", login::isFinishing);
		returnTo(main, login);
	}

	/** The server goes away (requests fail) until restarted. */
	static void restartServerAfter(Runnable offline) throws IOException {
		server.stop();
		try {
			offline.run();
		} finally {
			server = ApiServer.start(new File("src/test/resources/catalogue"), 21889);
		}
	}

	/** A finger dragged over the grid by dy, slowly, and lifted (dy < 0 pulls up at the end, > 0 down at the top). */
	static void pull(Activity main, float dy) {
		View view = main.findViewById(R.id.list);
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x, y + dy, 0));
		Host.idle();
	}
}
