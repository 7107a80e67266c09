/*
 * Checks ResultListAct, reached from a category cell, a keyword search or a comic's author link.
 * It covers the filter menu that reloads page 1, pages of 30 rows with a pull up at the end and a
 * pull down that reloads, and the nothing tip for an empty first page. It also covers the author
 * list kept across a stop and restart, and a recycled row bound to a comic without a thumbnail.
 * Every read of a list follows loaded, so the spinner is gone and no refresh runs.
 */
package com.ralnozo.app.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.CommonComicList.Comic;
import com.ralnozo.app.ui.CCComicInfoAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

public class ResultListActTest extends SearchTestBase {

	/** Taps the category at that position of the search tab's grid and returns its loaded results. */
	private static Activity category(int position) {
		Activity main = searchTab();
		GridView grid = grid(main);
		// The item id is taken from the grid so the click matches a real tap on that cell.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		return loaded(Host.next(main));
	}

	/** Opens the filter button's menu, taps the item with that label and waits for page 1. */
	private static void filter(Activity results, String label) {
		Host.tap(results.findViewById(R.id.header_btn_down));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) menu.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			// Items are matched by label, not place; every match is tapped.
			if (label.equals(((TextView) items.getChildAt(i).findViewById(R.id.menu_item_txt)).getText().toString())) {
				Host.tap(items.getChildAt(i));
			}
		}
		// Waits for the filtered page 1 before the caller reads rows.
		loaded(results);
		// The filter button shows the chosen filter's label.
		assertEquals(label, ((Button) results.findViewById(R.id.header_btn_down)).getText().toString());
	}

	@Test
	public void categoryResultsFilterAndOpenADetail() {
		Activity results = category(0);
		assertEquals("热血", title(results));
		// Category results start on the default filter, shown on the button.
		assertEquals("热门", ((Button) results.findViewById(R.id.header_btn_down)).getText().toString());
		assertEquals(18, titles(results).size());
		assertEquals("星海少年", titles(results).get(0));

		filter(results, "最新");
		assertEquals(18, titles(results).size());
		assertEquals("风之剑客", titles(results).get(0));
		filter(results, "完结");
		// Each filter reloads a different set: 18, 18, then 16 rows.
		assertEquals(16, titles(results).size());
		assertEquals("铁拳传说", titles(results).get(0));

		ListView list = list(results);
		int first = list.getHeaderViewsCount();
		// List positions count the header views, so the first comic sits at getHeaderViewsCount();
		// no row view is needed for the click.
		list.performItemClick(null, first, list.getItemIdAtPosition(first));
		Intent detail = shadowOf(results).getNextStartedActivity();
		assertEquals(CCComicInfoAct.class.getName(), detail.getComponent().getClassName());
		// The first comic under 完结 has id 3.
		assertEquals(3, detail.getIntExtra("comicId", 0));
	}

	@Test
	public void thirtyAPageWithPullUpAtTheEndAndPullDownReloading() {
		Activity results = search(searchTab(), "短篇");
		assertEquals(30, titles(results).size());

		View pullList = results.findViewById(R.id.common_comic_list);
		final ListView list = list(results);
		// Scrolling needs laid-out rows, so the loop waits for more than one child first.
		Host.waitFor("rows laid out", () -> list.getChildCount() > 1);
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			// Scrolls a full height at a time until the last row is visible.
			list.scrollListBy(list.getHeight());
		}
		// A pull up at the end must give the end-of-list toast and add no rows.
		pull(pullList, false);
		loaded(results);
		assertEquals("到底了没有更多漫画", ShadowToast.getTextOfLatestToast());
		assertEquals(30, titles(results).size());

		// Cleared so the later null check sees only toasts from the reload.
		ShadowToast.reset();
		while (list.getFirstVisiblePosition() > 0) {
			list.scrollListBy(-list.getHeight());
		}
		Object firstPage = list.getAdapter();
		pull(pullList, true);
		loaded(results);
		// A pull down from the top replaces the adapter instead of appending to it, and the reload
		// still holds 30 rows.
		assertNotSame(firstPage, list.getAdapter());
		assertEquals(30, titles(results).size());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFirstPagesShowTheTipUntilRowsCome() {
		// A keyword with no hits shows the tip.
		assertNothingTip(search(searchTab(), "不存在的词"), true);

		// Category 2 holds one comic; under 完结 it has none, and switching back to 最新 must hide the
		// tip and show the list again.
		Activity results = category(2);
		assertEquals(Arrays.asList("孤岛来信"), titles(results));
		assertNothingTip(results, false);
		filter(results, "完结");
		assertNothingTip(results, true);
		assertEquals(0, titles(results).size());
		filter(results, "最新");
		assertNothingTip(results, false);
		assertEquals(Arrays.asList("孤岛来信"), titles(results));
		assertEquals(View.VISIBLE, results.findViewById(R.id.common_comic_list).getVisibility());
	}

	@Test
	public void authorLinkListsTheAuthorsComics() {
		Activity results = search(searchTab(), "星海之歌");
		ListView list = list(results);
		int first = list.getHeaderViewsCount();
		// The first result of the 星海之歌 search opens its detail.
		list.performItemClick(null, first, list.getItemIdAtPosition(first));
		Activity detail = Host.next(results);
		final View author = detail.findViewById(R.id.authorName);
		// The author's name is filled in only once the comic has loaded.
		Host.waitFor("the comic's author", () -> "林一".equals(((TextView) author).getText().toString()));
		Host.tap(author);

		// The intent the detail started is given to a controller built here, so the test can drive
		// the lifecycle itself.
		ActivityController<ResultListAct> screen = Robolectric.buildActivity(ResultListAct.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		Activity authorList = loaded(screen.get());
		assertEquals(View.INVISIBLE, authorList.findViewById(R.id.header_btn_down).getVisibility());
		assertEquals(Arrays.asList("星海少年", "星海之歌"), titles(authorList));

		// the screen goes off and on again: the list stays as it is
		Object rows = list(authorList).getAdapter();
		screen.pause().stop().restart().start().resume();
		// The same adapter must remain, and loaded must find no pending reload.
		assertSame(rows, list(loaded(authorList)).getAdapter());
	}

	@Test
	public void aRowReusedForAComicWithoutThumbKeepsThePlaceholder() throws Exception {
		Activity results = search(searchTab(), "星海");
		ListView list = list(results);
		// The header wrapper is removed so getView can be called on the comic adapter itself.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Field thumb = Comic.class.getDeclaredField("thumb");
		thumb.setAccessible(true);
		// Reflection clears comic 1's thumbnail field.
		thumb.set(adapter.getItem(1), null);
		// a new row starts loading the first comic's thumbnail and is reused before it comes
		View row = adapter.getView(0, null, list);
		// One row view is bound first to position 0 and then to position 1.
		adapter.getView(1, row, list);
		// Gives the first comic's thumbnail time to arrive, after which the row must still show
		// the default thumb.
		settle();
		ImageView image = (ImageView) row.findViewById(R.id.thumb);
		assertEquals(R.drawable.default_thumb, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
