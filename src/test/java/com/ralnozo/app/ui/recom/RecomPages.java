package com.ralnozo.app.ui.recom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.RecomList;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.CCWebBrowserAct;
import com.ralnozo.app.util.Setting;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The Recommend tab as a user reaches it, and the touches a user makes on it. */
class RecomPages {

	/** CCMainAct as the launcher starts it once a gender (1 boy, 2 girl) and a role were chosen; it opens on the Recommend tab. */
	static FragmentActivity openMain(int gender) {
		Application app = RuntimeEnvironment.getApplication();
		Setting setting = new Setting(app);
		setting.setGender(gender);
		setting.setRole(0);
		return (FragmentActivity) Host.start(new Intent(app, CCMainAct.class));
	}

	/** The Recommend tab's page of that type. */
	static <T extends Fragment> T page(FragmentActivity main, Class<T> type) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof RecomFrg) {
				for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
					if (type.isInstance(child)) {
						return type.cast(child);
					}
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * A finger put down in the middle of the view, moved by dx, dy in steps, and lifted. What the
	 * move posts has not run yet when it returns (so a pull's refresh is still showing).
	 */
	static void drag(View view, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		int steps = 10;
		for (int i = 1; i <= steps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE,
					x + dx * i / steps, y + dy * i / steps, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 30 + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** A finger put down on the view and lifted at the same place. */
	static void touch(View view) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	/**
	 * The server's answer to a GET of /android/{call}, to compare with what a page shows. It is
	 * asked on the hot page's host, so the URLs in it are those the hot page gets.
	 */
	static JsonObject answer(String call) {
		try (Reader in = new InputStreamReader(new URL("http://comics-service.example:21889/android/" + call).openStream(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The comicId of each comic of a list in an answer. */
	static List<Integer> ids(JsonArray comics) {
		List<Integer> ids = new ArrayList<Integer>();
		for (JsonElement comic : comics) {
			ids.add(comic.getAsJsonObject().get("comicId").getAsInt());
		}
		return ids;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The screen a page last asked for: "comic <id>" for a comic's detail, "page <url>" for the browser. */
	static String opened(Activity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (CCComicInfoAct.class.getName().equals(intent.getComponent().getClassName())) {
			return "comic " + intent.getIntExtra("comicId", 0);
		}
		assertEquals(CCWebBrowserAct.class.getName(), intent.getComponent().getClassName());
		return "page " + intent.getStringExtra("url");
	}

	/** Scrolls the list to its end and pulls it up. */
	static void pullUpAtEnd(PullToRefreshAdapterViewBase<? extends AbsListView> list) {
		final AbsListView rows = list.getRefreshableView();
		rows.setSelection(rows.getCount() - 2);
		Host.waitFor("the end of the list", () -> rows.getLastVisiblePosition() >= rows.getCount() - 2);
		drag(list, 0, -300);
	}

	/** The ids of the comics in the HK grid, in order. */
	static List<Integer> gridIds(GridView cells) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < cells.getCount(); i++) {
			ids.add(((RecomList.Comic) cells.getItemAtPosition(i)).getComicId());
		}
		return ids;
	}

	/** The ids of the comics in the hot list's rows of three, in order. */
	static List<Integer> hotIds(ListView rows) {
		ListAdapter adapter = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		List<Integer> ids = new ArrayList<Integer>();
		for (int row = 0; row < adapter.getCount(); row++) {
			for (RecomList.Comic comic : (RecomList.Comic[]) adapter.getItem(row)) {
				if (comic != null) {
					ids.add(comic.getComicId());
				}
			}
		}
		return ids;
	}
}
