/*
 * Checks the recent updates tab against the server's first two pages: the first 30 comic ids, the
 * labelled fields of the first row, an item click opening that comic, and a pull up at the end
 * adding page 2. comicIds reads the list's adapter items rather than its child views, so rows that
 * are not laid out still count, and any item that is not a comic is skipped by the type check.
 */
package com.ralnozo.app.ui.recom;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.CommonComicList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RecentUpdateFrgTest extends AppTestBase {

	@Test
	public void recentUpdatesShowTheServersRowsOpenDetailAndPage() {
		FragmentActivity main = RecomPages.openMain(1);
		Host.tap(main.findViewById(R.id.recom_tab_btn_update));
		final PullToRefreshListView list = (PullToRefreshListView) RecomPages.page(main, RecentUpdateFrg.class).getView()
				.findViewById(R.id.common_comic_list);
		final ListView rows = list.getRefreshableView();
		JsonArray page1 = RecomPages.answer("search/recentupdate?page=1&pagesize=30").getAsJsonArray("data");
		List<Integer> pages = RecomPages.ids(page1);
		pages.addAll(RecomPages.ids(RecomPages.answer("search/recentupdate?page=2&pagesize=30").getAsJsonArray("data")));
		Host.waitFor("the recent updates", () -> rows.findViewById(R.id.comicTitle) != null);
		assertEquals(pages.subList(0, 30), comicIds(rows));
		// The row view sits two parents above the title, and that row view is what
		// getPositionForView and performItemClick take.
		View first = (View) rows.findViewById(R.id.comicTitle).getParent().getParent();
		JsonObject comic = page1.get(0).getAsJsonObject();
		assertEquals(comic.get("title").getAsString(), RecomPages.text(first, R.id.comicTitle));
		// Each field is shown after a fixed prefix, ahead of the answer's own value.
		assertEquals("类型：" + comic.get("comicType").getAsString(), RecomPages.text(first, R.id.comicType));
		assertEquals("作者：" + comic.get("authorName").getAsString(), RecomPages.text(first, R.id.author));
		assertEquals("最新：" + comic.getAsJsonObject("lastCharpter").get("title").getAsString(), RecomPages.text(first, R.id.lastCharpter));
		int position = rows.getPositionForView(first);
		// performItemClick with the row's own position and id calls the list's item listener the
		// way a tap would.
		rows.performItemClick(first, position, rows.getItemIdAtPosition(position));
		assertEquals("comic " + comic.get("comicId").getAsInt(), RecomPages.opened(main));

		RecomPages.pullUpAtEnd(list);
		Host.waitFor("page 2", () -> comicIds(rows).size() > 30);
		assertEquals(pages, comicIds(rows));
	}

	private static List<Integer> comicIds(ListView rows) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItemAtPosition(i);
			// Only CommonComicList.Comic items are kept, so headers, footers and any other item
			// add no id.
			if (item instanceof CommonComicList.Comic) {
				ids.add(((CommonComicList.Comic) item).getComicId());
			}
		}
		return ids;
	}
}
