package com.ralnozo.app.ui.category;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.CommonComicList.Comic;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.common.EditCompleteView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The search tab and its result lists, reached and read as a user does. */
abstract class SearchTestBase extends AppTestBase {

	/** CCMainAct on its search tab. */
	static Activity searchTab() {
		Activity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), CCMainAct.class));
		Host.tap(main.findViewById(R.id.tab_btn_search));
		return main;
	}

	/** The category grid, once its cells show. */
	static GridView grid(Activity main) {
		final GridView grid = (GridView) main.findViewById(R.id.category);
		Host.waitFor("the category grid", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == grid.getCount());
		return grid;
	}

	static EditCompleteView box(Activity main) {
		return (EditCompleteView) main.findViewById(R.id.searchtext);
	}

	/** Types the keyword, taps the search button and returns the loaded result list. */
	static Activity search(Activity main, String keyword) {
		box(main).setText(keyword);
		Host.tap(main.findViewById(R.id.searchok));
		return loaded(Host.next(main));
	}

	/** Waits until the result list's load (first, filter or pull) has ended. */
	static Activity loaded(Activity results) {
		final View spinner = ((ViewGroup) results.findViewById(R.id.main_panel)).getChildAt(0);
		final PullToRefreshListView list = (PullToRefreshListView) results.findViewById(R.id.common_comic_list);
		Host.waitFor("the result list", () -> spinner.getVisibility() == View.GONE && !list.isRefreshing());
		return results;
	}

	static ListView list(Activity results) {
		return ((PullToRefreshListView) results.findViewById(R.id.common_comic_list)).getRefreshableView();
	}

	/** Titles of the comics the result list holds, in order. */
	static List<String> titles(Activity results) {
		ListView list = list(results);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Comic) {
				titles.add(((Comic) list.getItemAtPosition(i)).getTitle());
			}
		}
		return titles;
	}

	static String title(Activity results) {
		return ((TextView) results.findViewById(R.id.header_title)).getText().toString();
	}

	static void assertNothingTip(Activity results, boolean shown) {
		assertEquals(shown ? View.VISIBLE : View.GONE, results.findViewById(R.id.nothingtip).getVisibility());
	}

	/** The rows of the search box's drop-down, once they show what its adapter holds. */
	static List<TextView> dropDown(final EditCompleteView box) {
		Host.waitFor("the drop-down", () -> {
			List<String> held = new ArrayList<String>();
			for (int i = 0; i < box.getAdapter().getCount(); i++) {
				held.add(((Comic) box.getAdapter().getItem(i)).getTitle());
			}
			return box.isShow() && texts(rows()).equals(held);
		});
		return rows();
	}

	static List<String> texts(List<TextView> rows) {
		List<String> texts = new ArrayList<String>();
		for (TextView row : rows) {
			texts.add(row.getText().toString());
		}
		return texts;
	}

	private static List<TextView> rows() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		List<TextView> rows = new ArrayList<TextView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add((TextView) list.getChildAt(i).findViewById(R.id.category_complete_txt));
		}
		return rows;
	}

	/** Lets an answer still in flight arrive, before checking that nothing came. */
	static void settle() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Host.idle();
	}

	/** A finger's touch on the view: down, then up. */
	static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.idle();
	}

	/** A finger drawn down the list (pull down) or up it (pull up), then lifted. */
	static void pull(View view, boolean down) {
		float from = view.getHeight() * (down ? 0.1f : 0.9f);
		float to = view.getHeight() * (down ? 0.9f : 0.1f);
		float x = view.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
		Host.idle();
	}
}
