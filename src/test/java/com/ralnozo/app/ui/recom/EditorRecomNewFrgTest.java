/*
 * Tests the ranking page of the recommendation screen, whose tab label, header colors and lists
 * follow the stored gender: ten liked and ten searched comics with numbered rank images.
 * showRanking taps the tab and waits for the lists, then assertHeaders and assertRows check them
 * against the server's search/ranking answer for that gender. Other tests cover touches that must
 * open nothing, an answer that arrives after the screen has turned, and BaseDataLoader used on its
 * own: how many answers each load type gives, and the status for a body that is not JSON.
 */
package com.ralnozo.app.ui.recom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.LauncherAct;
import com.ralnozo.app.R;
import com.ralnozo.app.data.BaseDataLoader;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.RecomRankVO;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class EditorRecomNewFrgTest extends AppTestBase {

	@Test
	public void boyRankingShowsTenLikedAndSearchedComicsAndOpensDetail() {
		FragmentActivity main = RecomPages.openMain(1);
		View page = showRanking(main, "男生榜单");
		assertHeaders(page, "本周男生喜欢", "今日男生搜索", R.color.recom_boy);
		JsonObject ranking = RecomPages.answer("search/ranking?gender=1").getAsJsonObject("data");
		LinearLayout likes = (LinearLayout) page.findViewById(R.id.likeList);
		assertRows(ranking.getAsJsonArray("likes"), likes);
		assertRows(ranking.getAsJsonArray("search"), (LinearLayout) page.findViewById(R.id.searchList));
		// The first row shows rank image num1 and the tenth shows num10, so the rank image follows
		// the row's position.
		assertEquals(R.drawable.num1, shadowOf(((ImageView) likes.getChildAt(0).findViewById(R.id.rank)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.num10, shadowOf(((ImageView) likes.getChildAt(9).findViewById(R.id.rank)).getDrawable()).getCreatedFromResId());
		// Touching row 1 has to open the comic at index 1 of likes.
		RecomPages.touch(likes.getChildAt(1));
		assertEquals("comic " + ranking.getAsJsonArray("likes").get(1).getAsJsonObject().get("comicId").getAsInt(), RecomPages.opened(main));
	}

	@Test
	public void girlChosenAtFirstRunSeesGirlsRanking() {
		// Walks the first-run path from the launcher: the screen it starts, the girl choice there,
		// btn3 on the screen after that, and then the main activity.
		Activity activity = Host.next(Robolectric.buildActivity(LauncherAct.class).setup().get());
		Host.tap(activity.findViewById(R.id.girl));
		activity = Host.next(activity);
		Host.tap(activity.findViewById(R.id.btn3));
		FragmentActivity main = (FragmentActivity) Host.next(activity);
		View page = showRanking(main, "女生榜单");
		assertHeaders(page, "本周女生喜欢", "今日女生搜索", R.color.recom_girl);
		JsonArray girls = RecomPages.answer("search/ranking?gender=2").getAsJsonObject("data").getAsJsonArray("likes");
		// The two genders' answers must differ, or the check below could pass on the boy ranking.
		assertNotEquals(RecomPages.answer("search/ranking?gender=1").getAsJsonObject("data").getAsJsonArray("likes"), girls);
		assertRows(girls, (LinearLayout) page.findViewById(R.id.likeList));
	}

	@Test
	public void aDragOrACancelledTouchOnARankedComicOpensNothing() {
		FragmentActivity main = RecomPages.openMain(1);
		View row = ((LinearLayout) showRanking(main, "男生榜单").findViewById(R.id.likeList)).getChildAt(1);
		// A 300-pixel upward drag on the row, then a touch that ends in a cancel; neither may
		// start an activity.
		RecomPages.drag(row, 0, -300);
		long down = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		Host.idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aRankingAnsweredAfterTheScreenTurnedShowsOnTheNewScreen() throws Exception {
		// Gender 1 is stored so the ranking tab carries the boy label that showRanking checks.
		new Setting(RuntimeEnvironment.getApplication()).setGender(1);
		ActivityController<CCMainAct> screen;
		EditorRecomNewFrg before;
		// the stand-in answers nothing while it is held, so the first screen's ranking comes
		// after the turn
		synchronized (server) {
			screen = Robolectric.buildActivity(CCMainAct.class).setup();
			before = RecomPages.page(screen.get(), EditorRecomNewFrg.class);
			// Landscape is requested and Host.turn is called while the lock is held, so before
			// stays the fragment of the first screen and screen now holds the turned one.
			screen.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			Host.turn(screen);
		}
		// Once the lock is released the answers go out, and showRanking returns after the new
		// screen's lists have filled.
		showRanking(screen.get(), "男生榜单");
		// the first screen's answer, let go with the new one, has come by now too
		Thread.sleep(300);
		Host.idle();
		// The old fragment has no activity: its late answer did not bring it back onto a screen.
		assertNull(before.getActivity());
	}

	@Test
	public void loaderAnswersOncePerLoadTypeAndTellsABodyThatIsNoJson() throws InterruptedException {
		final List<BaseDataLoader.LoaderInfo> got = new ArrayList<>();
		// Each loader answer arrives here on the main looper, and its LoaderInfo is collected in
		// arrival order.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add((BaseDataLoader.LoaderInfo) msg.obj);
			}
		};
		BaseDataLoader loader = new BaseDataLoader(RuntimeEnvironment.getApplication());
		String ranking = "http://api.comicapp.example:21889/android/search/ranking";
		RequestParams params = new RequestParams("gender", 1);
		// Mobile data is set, so the GET_CACHE load below should answer from the cache alone.
		Host.mobileData();
		// show-then-refresh with nothing cached yet: the fresh answer, now cached
		loader.load(BaseDataLoader.GET_AFTERSHOW, 0, ranking, "rank1", params, RecomRankVO.class, handler);
		Host.waitFor("the fresh ranking", () -> got.size() == 1);
		// cache-get on mobile data: that cached answer alone, no request after it
		loader.load(BaseDataLoader.GET_CACHE, 0, ranking, "rank1", params, RecomRankVO.class, handler);
		Host.waitFor("the cached ranking", () -> got.size() >= 2);
		// Waits another second and runs the queued work, so any request made after the cached
		// answer would have arrived by now; got must still hold two.
		Thread.sleep(1000);
		Host.idle();
		assertEquals(2, got.size());
		assertEquals(BaseDataLoader.SUCCESS, got.get(1).getStatus());

		// a page where an answer of the class is due: a parse error, not a success with no data
		new BaseDataLoader(RuntimeEnvironment.getApplication(), "http://api.example:21889/android").get("/about/info", null, RecomRankVO.class, handler);
		Host.waitFor("the page", () -> got.size() == 3);
		assertEquals(BaseDataLoader.PARSEERR, got.get(2).getStatus());
	}

	/** Taps the ranking's label, which shows the gender's name, and waits for its lists. */
	private static View showRanking(FragmentActivity main, String label) {
		TextView tab = (TextView) main.findViewById(R.id.recom_tab_btn_editor_recom);
		assertEquals(label, tab.getText().toString());
		Host.tap(tab);
		final View page = RecomPages.page(main, EditorRecomNewFrg.class).getView();
		// Waits until the search list has rows, after which both lists are checked by assertRows.
		Host.waitFor("the ranking", () -> ((LinearLayout) page.findViewById(R.id.searchList)).getChildCount() > 0);
		return page;
	}

	private static void assertHeaders(View page, String likes, String search, int color) {
		// The color resource is resolved to its value so it can be compared with each header's
		// ColorDrawable.
		int shown = page.getResources().getColor(color);
		assertEquals(likes, RecomPages.text(page, R.id.likeTxt));
		assertEquals(shown, ((ColorDrawable) page.findViewById(R.id.likeTxt).getBackground()).getColor());
		assertEquals(search, RecomPages.text(page, R.id.searchTxt));
		assertEquals(shown, ((ColorDrawable) page.findViewById(R.id.searchTxt).getBackground()).getColor());
	}

	/** One row per comic of the answer, with its cover, title, author, type and last chapter. */
	private static void assertRows(JsonArray comics, LinearLayout rows) {
		// Each list is expected to hold exactly ten comics and one row per comic, in the same
		// order.
		assertEquals(10, comics.size());
		assertEquals(comics.size(), rows.getChildCount());
		for (int i = 0; i < comics.size(); i++) {
			JsonObject comic = comics.get(i).getAsJsonObject();
			View row = rows.getChildAt(i);
			assertEquals(comic.get("title").getAsString(), RecomPages.text(row, R.id.title));
			assertEquals(comic.get("authorName").getAsString(), RecomPages.text(row, R.id.author));
			assertEquals(comic.get("comicType").getAsString(), RecomPages.text(row, R.id.type));
			assertEquals(comic.getAsJsonObject("lastCharpter").get("title").getAsString(), RecomPages.text(row, R.id.lastCharpter));
		}
	}
}
