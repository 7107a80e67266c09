/*
 * Tests the four tabs of the recommendation screen: the pager follows label taps and swipes, and
 * only the label of the shown tab takes the selected color. A second test starts with the server
 * stopped and waits for each list's error view and for the banner spinner to disappear. It then
 * restarts the server on the same catalogue and port, taps each retry view, and checks that the
 * list loads from page 1 and pages on a pull up. LABELS holds the label ids in pager order, which
 * assertShown indexes by page.
 */
package com.ralnozo.app.ui.recom;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.common.FocusImage;

import org.junit.Test;

import java.io.File;
import java.util.List;

import stub.api.ApiServer;

public class RecomFrgTest extends AppTestBase {

	/**
	 * The order matches pager positions 0 to 3, and assertShown checks each label's color by this
	 * index.
	 */
	private static final int[] LABELS = {R.id.recom_tab_btn_hot, R.id.recom_tab_btn_editor_recom, R.id.recom_tab_btn_hothk, R.id.recom_tab_btn_update};

	@Test
	public void tabsFollowTapsAndSwipesAndMarkTheirLabel() {
		FragmentActivity main = RecomPages.openMain(1);
		ViewPager pager = (ViewPager) main.findViewById(R.id.recom_tabcontents);
		assertShown(main, pager, 0);
		Host.tap(main.findViewById(R.id.recom_tab_btn_hothk));
		assertShown(main, pager, 2);
		// A leftward drag of 80 percent of the pager's width moves from page 2 to page 3.
		RecomPages.drag(pager, -pager.getWidth() * 0.8f, 0);
		assertShown(main, pager, 3);
		Host.tap(main.findViewById(R.id.recom_tab_btn_hot));
		assertShown(main, pager, 0);
	}

	@Test
	public void withTheServerDownTheListsShowTheirErrorViewAndRetryLoadsFromPageOne() throws Exception {
		// The server is stopped before the activity is built, so every list's first load fails.
		server.stop();
		FragmentActivity main = RecomPages.openMain(1);
		final View hot = RecomPages.page(main, EditorRecomHotFrg.class).getView();
		final View hk = RecomPages.page(main, EditorRecomFrg.class).getView();
		final View recent = RecomPages.page(main, RecentUpdateFrg.class).getView();
		// Child 0 of the focus image is the banner spinner, which must be hidden once the banner
		// load has failed.
		final View bannerSpinner = ((FocusImage) hot.findViewById(R.id.recom_editor_hot_focusImage)).getChildAt(0);
		Host.waitFor("the error views", () -> retry(hot).isShown() && retry(hk).isShown() && retry(recent).isShown()
				&& bannerSpinner.getVisibility() == View.GONE);
		// Restarted on port 21889 with the same catalogue, so the retries reach the same address
		// and data.
		server = ApiServer.start(new File("src/test/resources/catalogue"), 21889);

		List<Integer> hotPages = RecomPages.ids(RecomPages.answer("recom/hotlist?page=1&pagesize=30").getAsJsonArray("data"));
		hotPages.addAll(RecomPages.ids(RecomPages.answer("recom/hotlist?page=2&pagesize=30").getAsJsonArray("data")));
		Host.tap(retry(hot));
		final PullToRefreshListView hotList = (PullToRefreshListView) hot.findViewById(R.id.recom_editor_hot_listView);
		// Exactly 30 ids means page 1 alone was loaded after the retry.
		Host.waitFor("hot page 1", () -> RecomPages.hotIds(hotList.getRefreshableView()).size() == 30);
		RecomPages.pullUpAtEnd(hotList);
		Host.waitFor("hot page 2", () -> RecomPages.hotIds(hotList.getRefreshableView()).size() > 30);
		assertEquals(hotPages, RecomPages.hotIds(hotList.getRefreshableView()));

		List<Integer> hkPages = RecomPages.ids(RecomPages.answer("recom/hothklist?page=1&pagesize=30").getAsJsonArray("data"));
		hkPages.addAll(RecomPages.ids(RecomPages.answer("recom/hothklist?page=2&pagesize=30").getAsJsonArray("data")));
		Host.tap(main.findViewById(R.id.recom_tab_btn_hothk));
		Host.tap(retry(hk));
		final PullToRefreshGridView hkGrid = (PullToRefreshGridView) hk.findViewById(R.id.recom_editor_pull_refresh_grid);
		Host.waitFor("HK page 1", () -> hkGrid.getRefreshableView().getChildCount() > 0);
		RecomPages.pullUpAtEnd(hkGrid);
		Host.waitFor("HK page 2", () -> hkGrid.getRefreshableView().getCount() > 30);
		assertEquals(hkPages, RecomPages.gridIds(hkGrid.getRefreshableView()));

		Host.tap(main.findViewById(R.id.recom_tab_btn_update));
		Host.tap(retry(recent));
		final ListView recentRows = ((PullToRefreshListView) recent.findViewById(R.id.common_comic_list)).getRefreshableView();
		// The adapter count minus its header and footer views is the number of comic rows,
		// expected to be the 30 of page 1.
		Host.waitFor("recent page 1", () -> recentRows.getAdapter().getCount()
				- recentRows.getHeaderViewsCount() - recentRows.getFooterViewsCount() == 30);
	}

	private static View retry(View page) {
		return page.findViewById(R.id.cc_net_error_btn_refresh);
	}

	private static void assertShown(FragmentActivity main, ViewPager pager, int page) {
		assertEquals(page, pager.getCurrentItem());
		for (int i = 0; i < LABELS.length; i++) {
			int color = main.getResources().getColor(i == page ? R.color.cc_recom_tab_title_select : R.color.cc_recom_tab_title_default);
			assertEquals("label " + i, color, ((TextView) main.findViewById(LABELS[i])).getCurrentTextColor());
		}
	}
}
