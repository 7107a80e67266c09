/*
 * Drives CCMainAct's search tab through SearchTestBase's helpers: the category grid with and
 * without network, keyword searches from the button and from the keyboard, and the search box's
 * drop-down. The drop-down shows title suggestions or the per-user search history, and is checked
 * as storage and the user id change. Result screens come from Host.next and are read only after
 * loaded has seen their load end. Checks that nothing shows run after settle or Host.idle, so an
 * answer arriving late would still be caught.
 */
package com.ralnozo.app.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.db.SearchDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.common.EditCompleteView;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class CategoryFrgTest extends SearchTestBase {

	private static String cell(GridView grid, int position) {
		// Reads the laid-out child at that position, which grid() has already waited for.
		return ((TextView) grid.getChildAt(position).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void categoryGridOpensTheCategorysResults() {
		Activity main = searchTab();
		GridView grid = grid(main);
		assertEquals(Arrays.asList("热血", "恋爱", "冷门"), Arrays.asList(cell(grid, 0), cell(grid, 1), cell(grid, 2)));

		// Position 1 is the second category, and its results screen takes the category name as
		// title.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		Activity results = loaded(Host.next(main));
		assertEquals("恋爱", title(results));
		assertEquals("樱花物语", titles(results).get(0));
	}

	@Test
	public void cachedGridShowsWithoutNetwork() {
		// The first visit loads the grid while the network is up; the second, with no active
		// network, must still show the same three categories.
		grid(searchTab());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		GridView grid = grid(searchTab());
		assertEquals(3, grid.getCount());
		assertEquals("热血", cell(grid, 0));
	}

	@Test
	public void keywordSearchNeedsAWordOpensResultsAndIsStored() throws Exception {
		Activity main = searchTab();
		Host.tap(main.findViewById(R.id.searchok));
		// An empty box gives a toast and starts no activity.
		assertEquals("搜索关键词不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		box(main).setText("星海");
		// The keyboard's search action works like the search button.
		box(main).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Activity results = loaded(Host.next(main));
		assertEquals("搜索：星海", title(results));
		// Keyword results hide the filter button, unlike category results.
		assertEquals(View.INVISIBLE, results.findViewById(R.id.header_btn_down).getVisibility());
		assertEquals(Arrays.asList("星海少年", "星海之歌"), titles(results));
		int uid = new Setting(main).getUid();
		// The keyword is stored under the current uid, newest at index 0.
		assertEquals("星海", SearchDb.getInstance(main).getForComic(uid).get(0).getTitle());
	}

	@Test
	public void suggestionsFromTwoCharactersAndATapSearchesIt() {
		Activity main = searchTab();
		EditCompleteView box = box(main);
		box.setText("星");
		// One character asks for no suggestions; settle gives a late answer time to show before
		// the check.
		settle();
		assertFalse(box.isShow());

		box.setText("星海");
		List<TextView> rows = dropDown(box);
		assertEquals(Arrays.asList("星海少年", "星海之歌"), texts(rows));
		// Tapping the row view (the text's parent) searches that title.
		Host.tap((View) rows.get(1).getParent());
		Activity results = loaded(Host.next(main));
		assertEquals("搜索：星海之歌", title(results));
		assertEquals(Arrays.asList("星海之歌"), titles(results));
	}

	@Test
	public void historyNewestFirstClosesOnTouchAndClears() throws Exception {
		Activity main = searchTab();
		search(main, "星海");
		search(main, "铁拳");
		EditCompleteView box = box(main);
		box.setText("");
		// back on the tab, a tap gives the emptied box focus
		Host.tap(main.findViewById(R.id.tab_btn_recom));
		Host.tap(main.findViewById(R.id.tab_btn_search));
		// Returning to the tab leaves the drop-down closed until the box is touched.
		assertFalse(box.isShow());
		touch(box);
		// A touched empty box lists the history newest first, with the clear entry last.
		assertEquals(Arrays.asList("铁拳", "星海", "清空搜索记录"), texts(dropDown(box)));

		// A touch elsewhere on the tab closes the drop-down.
		touch(grid(main));
		assertFalse(box.isShow());

		box.setText("铁");
		List<TextView> rows = dropDown(box);
		// With history stored, one character shows the whole history rather than suggestions.
		assertEquals(Arrays.asList("铁拳", "星海", "清空搜索记录"), texts(rows));
		Host.tap((View) rows.get(1).getParent());
		assertEquals("搜索：星海", title(loaded(Host.next(main))));

		box.setText("");
		rows = dropDown(box);
		// Searching 星海 again moved it to the top.
		assertEquals(Arrays.asList("星海", "铁拳", "清空搜索记录"), texts(rows));
		// The clear entry closes the drop-down and empties the history, so one character then
		// opens nothing and getForComic returns null.
		Host.tap((View) rows.get(2).getParent());
		assertFalse(box.isShow());
		box.setText("星");
		Host.idle();
		assertFalse(box.isShow());
		assertNull(SearchDb.getInstance(main).getForComic(new Setting(main).getUid()));
	}

	@Test
	public void withoutStorageSearchWorksAndKeepsNoHistory() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity main = searchTab();
		EditCompleteView box = box(main);
		touch(box);
		box.setText("星");
		Host.idle();
		// Without external storage a touched box shows no history and one character no
		// suggestions, yet searching still returns its results.
		assertFalse(box.isShow());
		assertEquals(Arrays.asList("星海少年", "星海之歌"), titles(search(main, "星海")));
	}

	@Test
	public void dropDownsHoldAtMostFive() {
		Activity main = searchTab();
		EditCompleteView box = box(main);
		box.setText("短篇");
		// Suggestions stop at five.
		assertEquals(5, dropDown(box).size());

		for (String keyword : new String[] {"星海", "铁拳", "樱花", "风之", "月下", "短篇"}) {
			// Six searches: only the five newest are kept, so 星海, the oldest, is dropped.
			search(main, keyword);
		}
		box.setText("");
		assertEquals(Arrays.asList("短篇", "月下", "风之", "樱花", "铁拳", "清空搜索记录"), texts(dropDown(box)));

		// another user has a history of their own
		new Setting(main).saveUid(7);
		// uid 7 has no history, so one character opens no drop-down.
		box.setText("星");
		Host.idle();
		assertFalse(box.isShow());
	}
}
