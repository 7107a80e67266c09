/*
 * Checks the hothk grid tab of the recommendation screen against the server's own pages: the first
 * 30 comics and their titles, a cover tap opening its comic, a pull down reloading page 1 through
 * a new adapter, and a pull up at the end adding page 2. The expected ids are fetched from the
 * same page URLs before the grid is read, so the asserts follow whatever data the server holds.
 */
package com.ralnozo.app.ui.recom;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;

import org.junit.Test;

import java.util.List;

public class EditorRecomFrgTest extends AppTestBase {

	@Test
	public void hongKongHotGridShowsTheListOpensDetailAndPagesOnPulls() {
		FragmentActivity main = RecomPages.openMain(1);
		Host.tap(main.findViewById(R.id.recom_tab_btn_hothk));
		final PullToRefreshGridView grid = (PullToRefreshGridView) RecomPages.page(main, EditorRecomFrg.class).getView()
				.findViewById(R.id.recom_editor_pull_refresh_grid);
		final GridView cells = grid.getRefreshableView();
		final JsonArray page1 = RecomPages.answer("recom/hothklist?page=1&pagesize=30").getAsJsonArray("data");
		List<Integer> pages = RecomPages.ids(page1);
		pages.addAll(RecomPages.ids(RecomPages.answer("recom/hothklist?page=2&pagesize=30").getAsJsonArray("data")));
		Host.waitFor("the HK hot list", () -> cells.getChildCount() > 1);
		// Only page 1 is loaded at first, so the grid holds the first 30 of the two pages' ids.
		assertEquals(pages.subList(0, 30), RecomPages.gridIds(cells));
		// Loops over the cells that are laid out as children, matching each one to page1 by the
		// same index.
		for (int i = 0; i < cells.getChildCount(); i++) {
			assertEquals(page1.get(i).getAsJsonObject().get("title").getAsString(),
					RecomPages.text(cells.getChildAt(i), R.id.recom_editor_unit_title));
		}
		Host.tap(cells.getChildAt(1).findViewById(R.id.recom_editor_unit_thumb));
		assertEquals("comic " + page1.get(1).getAsJsonObject().get("comicId").getAsInt(), RecomPages.opened(main));

		// a pull down puts page 1 in place of what was shown; a pull up at the end adds page 2
		final ListAdapter shown = cells.getAdapter();
		RecomPages.drag(grid, 0, 300);
		Host.waitFor("the reload", () -> cells.getAdapter() != shown);
		assertEquals(pages.subList(0, 30), RecomPages.gridIds(cells));
		RecomPages.pullUpAtEnd(grid);
		// More than 30 items means page 2 has been added after page 1.
		Host.waitFor("page 2", () -> cells.getCount() > 30);
		assertEquals(pages, RecomPages.gridIds(cells));
	}
}
