/*
 * Robolectric tests of a comic's detail screen: its text, cover, comment count and source rows;
 * the not-found case; the collect toggle; the read button's start and resume; and its comic coming
 * back after another detail was shown on top. The static helpers are shared with the chapter-list
 * test. openDetail starts a detail and waits for content or an error. readTo steps the reader's
 * pager page by page. back finishes a screen and delivers its result to the opener so that read
 * marks refresh. Before each test the reading history is cleared, so the read button starts at the
 * latest chapter until a test reads something.
 */
package com.ralnozo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.CommonComicList.Comic;
import com.ralnozo.app.struct.UserVO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CCComicInfoActTest extends AppTestBase {

	@Before
	public void noHistory() throws Exception {
		// Without this reset, history from other tests would turn the read button into a continue
		// button and mark source rows.
		ReadHistoryDb.getInstance(RuntimeEnvironment.getApplication()).removeAllHistory();
	}

	/** Opens a comic's detail as the lists do: its id in ComicInfoData and the extra comicId. */
	static Activity openDetail(int comicId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCComicInfoAct.class);
		// The comic id is set both as the extra and in the ComicInfoData singleton. Both are set
		// before the start so the screen finds the id whichever place it reads.
		intent.putExtra("comicId", comicId);
		ComicInfoData.getInstance().comicId = comicId;
		final Activity detail = Host.start(intent);
		// The wait ends on content or on the error tip, so an unknown comic returns its error
		// screen instead of timing out.
		Host.waitFor("the detail", () -> detail.findViewById(R.id.mainContainer).getVisibility() == View.VISIBLE
				|| detail.findViewById(R.id.cc_net_error_tip).isShown());
		return detail;
	}

	/** Leaves a screen by its back button and hands its result to the screen that opened it. */
	static void back(Activity from, Activity to) {
		// Finishing alone would not tell the opener anything. receiveResult matches the intent
		// that started the closed screen and calls the opener's result handling with
		// RESULT_CANCELED, and idling then lets the resulting refresh run.
		from.finish();
		shadowOf(to).receiveResult(from.getIntent(), Activity.RESULT_CANCELED, null);
		Host.idle();
	}

	/** Shows the pages of the reader's chapter up to the given one (1-based), as a user swipes. */
	static void readTo(Activity reader, int page) {
		final ViewPager pager = (ViewPager) reader.findViewById(R.id.portrait_reader);
		// The pager has an item before the first page and one after the last. A count above two
		// means at least one page is loaded. For the same reason, item i is page i (1-based).
		Host.waitFor("the chapter's pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 2);
		// Starting one past the current item and idling after each step shows every page in
		// between. For example, from page 1, readTo(reader, 3) sets items 2 and 3, and each page
		// gets its own history update.
		for (int i = pager.getCurrentItem() + 1; i <= page; i++) {
			pager.setCurrentItem(i);
			Host.idle();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int backgroundOf(View view) {
		// Robolectric records which drawable resource a background was inflated from, so the tests
		// compare resource ids rather than drawables.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheComicItsCommentCountAndSources() throws Exception {
		// A fresh user is registered and posts one comment on comic 3, so the detail's comment
		// count is expected to be 1.
		UserVO user = new Gson().fromJson(post("user/register", "email", "d6@mail.example", "nickname", "d6",
				"password", "secret1", "repassword", "secret1"), UserVO.class);
		post("comment/addComment", "uid", "" + user.getData().getUid(), "ssid", user.getData().getSsid(),
				"comicid", "3", "parent_id", "0", "content", "好看");

		Activity detail = openDetail(3);
		final ImageView thumb = (ImageView) detail.findViewById(R.id.thumb);
		assertEquals("铁拳传说", text(detail, R.id.header_title));
		assertEquals("铁拳传说", text(detail, R.id.comicTitlte));
		TextView author = (TextView) detail.findViewById(R.id.authorName);
		assertEquals("王二", author.getText().toString());
		// The author name is underlined. The last test taps it to open the author's comic list.
		assertTrue((author.getPaint().getFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		assertEquals("地区：香港", text(detail, R.id.areaName));
		assertEquals("类型：热血", text(detail, R.id.typeName));
		assertEquals("    九龙城寨里一代拳手的崛起。", text(detail, R.id.intro));
		View commentButton = detail.findViewById(R.id.header_btn_down);
		// The comment count sits in the second child of the comment button's parent.
		assertEquals("1", ((TextView) ((ViewGroup) commentButton.getParent()).getChildAt(1)).getText().toString());

		ListView sites = (ListView) detail.findViewById(R.id.sitelist);
		assertEquals(2, sites.getChildCount());
		View first = sites.getChildAt(0);
		assertEquals("一号漫画站", text(first, R.id.site_title));
		assertEquals("最新更新：第3话", text(first, R.id.charpter_title));
		// The expected date is formatted from epoch milliseconds in the JVM's default time zone,
		// as the screen formats it, so the check holds in any zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1702595600000L)), text(first, R.id.updatetime));
		assertEquals("二号漫画站", text(sites.getChildAt(1), R.id.site_title));
		assertEquals("最新更新：第2话", text(sites.getChildAt(1), R.id.charpter_title));

		TextView intro = (TextView) detail.findViewById(R.id.intro);
		assertEquals(3, intro.getMaxLines());
		// Tapping the intro lifts the three-line limit and drops the ellipsis. The intro icon
		// restores both.
		Host.tap(intro);
		assertTrue(intro.getMaxLines() > 3);
		assertNull(intro.getEllipsize());
		Host.tap(detail.findViewById(R.id.intro_icon));
		assertEquals(3, intro.getMaxLines());
		assertEquals(TextUtils.TruncateAt.END, intro.getEllipsize());

		// The cover loads asynchronously, so the test waits until the placeholder drawable is
		// replaced.
		Host.waitFor("the cover", () -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.default_thumb);
	}

	@Test
	public void unknownComicShowsNotFound() {
		// Comic 699 has no record, so the detail shows the not-found tip and keeps the content
		// hidden.
		Activity detail = openDetail(699);
		assertTrue(text(detail, R.id.cc_net_error_tip).startsWith("找不到漫画！\n或者漫画已经下架。"));
		assertEquals(View.GONE, detail.findViewById(R.id.mainContainer).getVisibility());
	}

	@Test
	public void collectButtonAddsAndRemovesTheFavourite() throws Exception {
		MyCollectDb collects = MyCollectDb.getInstance(RuntimeEnvironment.getApplication());
		Activity detail = openDetail(601);
		assertEquals("添加收藏", text(detail, R.id.cc_info_btn_collect));
		Host.tap(detail.findViewById(R.id.cc_info_btn_collect));
		assertEquals("已经收藏", text(detail, R.id.cc_info_btn_collect));
		// The favourite is stored in MyCollectDb, so reopening the detail shows it as already
		// collected. The second tap removes it from the database.
		assertTrue(collects.hasCollect(0, 601));

		detail = openDetail(601);
		assertEquals("已经收藏", text(detail, R.id.cc_info_btn_collect));
		Host.tap(detail.findViewById(R.id.cc_info_btn_collect));
		assertEquals("添加收藏", text(detail, R.id.cc_info_btn_collect));
		assertFalse(collects.hasCollect(0, 601));
	}

	@Test
	public void readStartsAtTheLatestChapterThenContinuesWhereLeft() {
		Activity detail = openDetail(1);
		assertEquals("开始阅读", text(detail, R.id.cc_info_btn_reading));
		// With no history, the read button opens chapter 114, the latest on source 1, with no
		// position.
		Host.tap(detail.findViewById(R.id.cc_info_btn_reading));
		Activity reader = Host.next(detail);
		assertEquals(CCReaderAct.class, reader.getClass());
		assertEquals(1, reader.getIntent().getIntExtra("comicSrcId", -1));
		assertEquals(114, reader.getIntent().getIntExtra("charpterId", -1));
		assertFalse(reader.getIntent().hasExtra("position"));
		readTo(reader, 2);
		// After reading to page 2 and going back, the button shows the continue label for that
		// chapter. Only source row 0 gets the read background.
		back(reader, detail);

		assertEquals("续看 第4话", text(detail, R.id.cc_info_btn_reading));
		ListView sites = (ListView) detail.findViewById(R.id.sitelist);
		assertEquals(R.drawable.charpterlist_db_readed_status, backgroundOf(sites.getChildAt(0)));
		assertNull(sites.getChildAt(1).getBackground());
		// a row recycled from the read source to the next one drops the read background
		View recycled = sites.getAdapter().getView(0, null, sites);
		assertNull(sites.getAdapter().getView(1, recycled, sites).getBackground());
		Host.tap(detail.findViewById(R.id.cc_info_btn_reading));
		// The continue button sends the stored chapter, source and position 1 (page 2, 0-based).
		Intent again = shadowOf(detail).getNextStartedActivity();
		assertEquals(114, again.getIntExtra("charpterId", -1));
		assertEquals(1, again.getIntExtra("position", -1));
		assertEquals(1, again.getIntExtra("comicSrcId", -1));
	}

	@Test
	public void aDetailShowsItsOwnComicAgainWhenAnotherDetailOnTopCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCComicInfoAct.class);
		intent.putExtra("comicId", 3);
		ComicInfoData.getInstance().comicId = 3;
		// The activity is built through a controller, not Host.start, so the test can stop it and
		// later restart it as the system would when a screen on top closes.
		ActivityController<CCComicInfoAct> first = Robolectric.buildActivity(CCComicInfoAct.class, intent).setup();
		final Activity detail = first.get();
		final View content = detail.findViewById(R.id.mainContainer);
		Host.waitFor("the detail", () -> content.getVisibility() == View.VISIBLE);
		Host.tap(detail.findViewById(R.id.authorName));
		// Pausing and stopping puts the first detail in the background while the author's list and
		// a second detail run.
		first.pause().stop();

		Activity authorList = Host.next(detail);
		final ListView list = ((PullToRefreshListView) authorList.findViewById(R.id.common_comic_list)).getRefreshableView();
		// The index is kept in a one-element array because the lambda cannot assign a local
		// variable. The loop is polled until the list, which fills asynchronously, contains comic
		// 5.
		final int[] other = { -1 };
		Host.waitFor("the author's other comic", () -> {
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItemAtPosition(i) instanceof Comic && ((Comic) list.getItemAtPosition(i)).getComicId() == 5) {
					other[0] = i;
				}
			}
			return other[0] >= 0;
		});
		list.performItemClick(null, other[0], list.getItemIdAtPosition(other[0]));
		ActivityController<CCComicInfoAct> second = Robolectric
				.buildActivity(CCComicInfoAct.class, shadowOf(authorList).getNextStartedActivity()).setup();
		Host.waitFor("the other detail", () -> "风之剑客".equals(text(second.get(), R.id.comicTitlte)));
		second.pause().stop().destroy();
		authorList.finish();

		// On restart the first detail must load comic 3 again and show its two sources, not the
		// comic the second detail showed.
		first.restart().resume();
		Host.waitFor("the detail again", () -> content.getVisibility() == View.VISIBLE || detail.findViewById(R.id.cc_net_error_tip).isShown());
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals("铁拳传说", text(detail, R.id.comicTitlte));
		assertEquals(2, ((ListView) detail.findViewById(R.id.sitelist)).getChildCount());
	}
}
