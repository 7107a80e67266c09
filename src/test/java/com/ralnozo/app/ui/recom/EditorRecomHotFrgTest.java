/*
 * Tests the hot page of the recommendation screen: its banner pager, which turns every five
 * seconds and opens a comic or a page depending on each banner's type, and its pull-to-refresh
 * list of hot comics laid out three to a row. Banner timing is driven by idling the main looper
 * for set durations, so each turn is counted without any real waiting. The expected banners and
 * list ids come from asking the server for the same URLs the screen loads.
 */
package com.ralnozo.app.ui.recom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.common.FocusImage;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class EditorRecomHotFrgTest extends AppTestBase {

	@Test
	public void bannersTurnEveryFiveSecondsAndOpenTheirComicOrPage() {
		FragmentActivity main = RecomPages.openMain(1);
		final FocusImage focus = (FocusImage) RecomPages.page(main, EditorRecomHotFrg.class).getView()
				.findViewById(R.id.recom_editor_hot_focusImage);
		final ViewPager pager = (ViewPager) focus.getChildAt(1);
		Host.waitFor("the banners", () -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
		JsonArray banners = RecomPages.answer("recom/editorrecomlist?platform_id=0&pagesize=4").getAsJsonArray("data");
		// Each target is written in the form RecomPages.opened reports: "comic " and recom_return
		// when recom_type is 0, otherwise "page " and recom_return.
		List<String> targets = new ArrayList<String>();
		for (int i = 0; i < banners.size(); i++) {
			JsonObject banner = banners.get(i).getAsJsonObject();
			targets.add((banner.get("recom_type").getAsInt() == 0 ? "comic " : "page ") + banner.get("recom_return").getAsString());
		}
		assertEquals(targets.size(), focus.getFocusImageAdapter().getCount());
		// every page of the pager opens the banner shown
		Host.tap(pager.getChildAt(0));
		// The starting banner is found by its place in targets, so the turns below need not begin
		// at index 0.
		int first = targets.indexOf(RecomPages.opened(main));
		for (int turn = 1; turn <= targets.size(); turn++) {
			// Five seconds of looper time is one turn, and after turn t the banner shown is (first
			// + t) mod count; with 4 banners and first at 3, turn 1 shows banner 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Host.tap(pager.getChildAt(0));
			assertEquals(targets.get((first + turn) % targets.size()), RecomPages.opened(main));
		}
	}

	@Test
	public void bannersTurnOnAfterATakenSwipeAndStopWithTheScreen() {
		// Gender and role are stored before the activity is built, so its pages load with these
		// values already in place.
		Setting setting = new Setting(RuntimeEnvironment.getApplication());
		setting.setGender(1);
		setting.setRole(0);
		// Built through an ActivityController rather than Host, so the test can drive pause, stop
		// and destroy later.
		ActivityController<CCMainAct> main = Robolectric.buildActivity(CCMainAct.class).setup();
		final FocusImage focus = (FocusImage) RecomPages.page(main.get(), EditorRecomHotFrg.class).getView()
				.findViewById(R.id.recom_editor_hot_focusImage);
		final ViewPager pager = (ViewPager) focus.getChildAt(1);
		Host.waitFor("the banners", () -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
		// a swipe that a scrolling parent takes away ends in a cancel, not an up
		long down = SystemClock.uptimeMillis();
		// Goes down at x 200 and moves 10 pixels left every 20 ms for ten moves, to x 100, then
		// cancels at x 100 instead of lifting.
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 50, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 200 - i * 10, 50, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_CANCEL, 100, 50, 0));
		Host.idle();
		int shown = pager.getCurrentItem();
		// The timer has to run again after the cancelled swipe: five seconds on, the pager is one
		// item further.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(shown + 1, pager.getCurrentItem());

		// Pausing, stopping and destroying the activity has to stop the timer, so ten more
		// seconds, two turns' worth, leave the item where it is.
		main.pause().stop().destroy();
		shown = pager.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(shown, pager.getCurrentItem());
	}

	@Test
	public void hotListShowsThreeARowOpensDetailAndPagesOnPulls() {
		FragmentActivity main = RecomPages.openMain(1);
		final PullToRefreshListView list = (PullToRefreshListView) RecomPages.page(main, EditorRecomHotFrg.class).getView()
				.findViewById(R.id.recom_editor_hot_listView);
		final ListView rows = list.getRefreshableView();
		// Pages 1 and 2 are read before the list appears, giving the ids in the order the list
		// should hold them after one pull up.
		JsonArray page1 = RecomPages.answer("recom/hotlist?page=1&pagesize=30").getAsJsonArray("data");
		List<Integer> pages = RecomPages.ids(page1);
		pages.addAll(RecomPages.ids(RecomPages.answer("recom/hotlist?page=2&pagesize=30").getAsJsonArray("data")));
		// findViewById returns the first row's recom_editor_unit_item1, which the asserts below
		// match with entry 1 of page1.
		Host.waitFor("the hot list", () -> rows.findViewById(R.id.recom_editor_unit_item1) != null);
		assertEquals(pages.subList(0, 30), RecomPages.hotIds(rows));
		View second = rows.findViewById(R.id.recom_editor_unit_item1);
		JsonObject comic = page1.get(1).getAsJsonObject();
		assertEquals(comic.get("title").getAsString(), RecomPages.text(second, R.id.recom_editor_unit_title1));
		assertEquals(comic.getAsJsonObject("lastCharpter").get("title").getAsString(), RecomPages.text(second, R.id.recom_editor_unit_charptertitle1));
		Host.tap(second);
		assertEquals("comic " + comic.get("comicId").getAsInt(), RecomPages.opened(main));

		RecomPages.pullUpAtEnd(list);
		Host.waitFor("page 2", () -> RecomPages.hotIds(rows).size() > 30);
		assertEquals(pages, RecomPages.hotIds(rows));

		// Scrolls back to the top, and the pull down from there must drop page 2, leaving exactly
		// 30 ids.
		rows.setSelection(0);
		Host.waitFor("the top of the list", () -> rows.getFirstVisiblePosition() == 0);
		RecomPages.drag(list, 0, 300);
		Host.waitFor("page 1 alone", () -> RecomPages.hotIds(rows).size() == 30);
	}
}
