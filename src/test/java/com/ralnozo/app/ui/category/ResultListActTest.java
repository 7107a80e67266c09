package com.ralnozo.app.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCComicInfoAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ResultListActTest extends SearchTestBase {

	/** Taps the category at that position of the search tab's grid and returns its loaded results. */
	private static Activity category(int position) {
		Activity main = searchTab();
		GridView grid = grid(main);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		return loaded(Host.next(main));
	}

	/** Opens the filter button's menu, taps the item with that label and waits for page 1. */
	private static void filter(Activity results, String label) {
		Host.tap(results.findViewById(R.id.header_btn_down));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) menu.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (label.equals(((TextView) items.getChildAt(i).findViewById(R.id.menu_item_txt)).getText().toString())) {
				Host.tap(items.getChildAt(i));
			}
		}
		loaded(results);
		assertEquals(label, ((Button) results.findViewById(R.id.header_btn_down)).getText().toString());
	}

	@Test
	public void categoryResultsFilterAndOpenADetail() {
		Activity results = category(0);
		assertEquals("热血", title(results));
		assertEquals("热门", ((Button) results.findViewById(R.id.header_btn_down)).getText().toString());
		assertEquals(18, titles(results).size());
		assertEquals("星海少年", titles(results).get(0));

		filter(results, "最新");
		assertEquals(18, titles(results).size());
		assertEquals("风之剑客", titles(results).get(0));
		filter(results, "完结");
		assertEquals(16, titles(results).size());
		assertEquals("铁拳传说", titles(results).get(0));

		ListView list = list(results);
		int first = list.getHeaderViewsCount();
		list.performItemClick(null, first, list.getItemIdAtPosition(first));
		Intent detail = shadowOf(results).getNextStartedActivity();
		assertEquals(CCComicInfoAct.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra("comicId", 0));
	}

	@Test
	public void thirtyAPageWithPullUpAtTheEndAndPullDownReloading() {
		Activity results = search(searchTab(), "短篇");
		assertEquals(30, titles(results).size());

		View pullList = results.findViewById(R.id.common_comic_list);
		final ListView list = list(results);
		Host.waitFor("rows laid out", () -> list.getChildCount() > 1);
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight());
		}
		pull(pullList, false);
		loaded(results);
		assertEquals("到底了没有更多漫画", ShadowToast.getTextOfLatestToast());
		assertEquals(30, titles(results).size());

		ShadowToast.reset();
		while (list.getFirstVisiblePosition() > 0) {
			list.scrollListBy(-list.getHeight());
		}
		Object firstPage = list.getAdapter();
		pull(pullList, true);
		loaded(results);
		assertNotSame(firstPage, list.getAdapter());
		assertEquals(30, titles(results).size());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFirstPagesShowTheTipUntilRowsCome() {
		assertNothingTip(search(searchTab(), "不存在的词"), true);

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
		list.performItemClick(null, first, list.getItemIdAtPosition(first));
		Activity detail = Host.next(results);
		final View author = detail.findViewById(R.id.authorName);
		Host.waitFor("the comic's author", () -> "林一".equals(((TextView) author).getText().toString()));
		Host.tap(author);

		Activity authorList = loaded(Host.next(detail));
		assertEquals(View.INVISIBLE, authorList.findViewById(R.id.header_btn_down).getVisibility());
		assertEquals(Arrays.asList("星海少年", "星海之歌"), titles(authorList));
	}
}
