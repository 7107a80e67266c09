/*
 * Robolectric tests of the chapter-list screen, reached by opening a comic's detail with
 * CCComicInfoActTest.openDetail and then tapping a source row in openSource. Each test then reads
 * the list through titles, or taps a row through tapChapter and checks the intent that the tap
 * started. The reading history is a shared database that is emptied before every test. Read marks,
 * resume positions and the one history row per comic therefore come only from pages that the test
 * itself shows through readTo.
 */
package com.ralnozo.app.ui;

import static com.ralnozo.app.ui.CCComicInfoActTest.back;
import static com.ralnozo.app.ui.CCComicInfoActTest.backgroundOf;
import static com.ralnozo.app.ui.CCComicInfoActTest.openDetail;
import static com.ralnozo.app.ui.CCComicInfoActTest.readTo;
import static com.ralnozo.app.ui.CCComicInfoActTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class CCCharpterListActTest extends AppTestBase {

	/**
	 * ReadHistoryDb is an app-wide singleton. Without this reset, a chapter read in an earlier
	 * test would change row backgrounds and add a position extra to the intents checked here.
	 */
	@Before
	public void noHistory() throws Exception {
		ReadHistoryDb.getInstance(RuntimeEnvironment.getApplication()).removeAllHistory();
	}

	/** Taps a source on the comic's detail and waits for the chapter list it opens. */
	static Activity openSource(Activity detail, int row) {
		// The row index is used both as the child index and as the item position, so it assumes
		// that the source list has no header rows and starts at its first item.
		ListView sites = (ListView) detail.findViewById(R.id.sitelist);
		sites.performItemClick(sites.getChildAt(row), row, 0);
		final Activity list = Host.next(detail);
		// The wait also ends when the network error tip shows, so the offline test gets the screen
		// back instead of timing out.
		Host.waitFor("the chapter list", () -> list.findViewById(R.id.charpterlist).getVisibility() == View.VISIBLE
				|| list.findViewById(R.id.cc_net_error_tip).isShown());
		return list;
	}

	static String titles(Activity list) {
		ListView chapters = (ListView) list.findViewById(R.id.charpterlist);
		// The list is built from the adapter's items rather than the laid-out rows, so it covers
		// every chapter. ArrayList.toString gives the compared form, for example "[第2话, 第1话]".
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < chapters.getCount(); i++) {
			titles.add(((ComicInfoCharpter) chapters.getItemAtPosition(i)).getTitle());
		}
		return titles.toString();
	}

	static Intent tapChapter(Activity list, int row) {
		ListView chapters = (ListView) list.findViewById(R.id.charpterlist);
		chapters.performItemClick(chapters.getChildAt(row), row, 0);
		// Idling lets the click handler run before Robolectric is asked what it started.
		Host.idle();
		// This consumes the next recorded start, so two taps in a row return their own intents in
		// turn. The value is null when the tap started nothing.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void listsChaptersNewestFirstAndTheOrderButtonReversesThem() {
		Activity list = openSource(openDetail(1), 0);
		assertEquals("星海少年", text(list, R.id.header_title));
		assertEquals("当前站点：一号漫画站", text(list, R.id.site_name));
		// With no action taken, the list shows the newest chapter first.
		assertEquals("[第4话, 第3话, 第2话, 第1话]", titles(list));
		ImageView order = (ImageView) list.findViewById(R.id.charpterorderbtn);
		// Each tap flips the order. The button's drawable shows the current direction: icon_dst_up
		// after the first tap and icon_dst_down after the second.
		Host.tap(order);
		assertEquals("[第1话, 第2话, 第3话, 第4话]", titles(list));
		assertEquals(R.drawable.icon_dst_up, shadowOf(order.getDrawable()).getCreatedFromResId());
		Host.tap(order);
		assertEquals("[第4话, 第3话, 第2话, 第1话]", titles(list));
		assertEquals(R.drawable.icon_dst_down, shadowOf(order.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aChapterOpensTheReaderAndTheLastReadOneResumesAtItsPage() {
		// Source row 1 of comic 1 is the source with comicSrcId 2, and its chapter row 1 has id
		// 122.
		Activity list = openSource(openDetail(1), 1);
		Intent read = tapChapter(list, 1);
		assertEquals(CCReaderAct.class.getName(), read.getComponent().getClassName());
		assertEquals(1, read.getIntExtra("comicId", -1));
		assertEquals(2, read.getIntExtra("comicSrcId", -1));
		assertEquals(122, read.getIntExtra("charpterId", -1));
		// Nothing has been read yet, so the reader gets no position and starts at the chapter's
		// beginning.
		assertFalse(read.hasExtra("position"));
		Activity reader = Host.start(read);
		// Reading to page 3 (1-based) stores position 2 (0-based). The back step then returns a
		// result to the list so it can refresh its marks.
		readTo(reader, 3);
		back(reader, list);

		ListView chapters = (ListView) list.findViewById(R.id.charpterlist);
		// Only the chapter that was read gets the read background. Its neighbour keeps the default
		// selector.
		assertEquals(R.drawable.charpterlist_readed_status, backgroundOf(chapters.getChildAt(1)));
		assertEquals(R.drawable.charpterlist_item_select_double_status, backgroundOf(chapters.getChildAt(0)));
		// Tapping the read chapter again resumes at the stored position 2. The unread chapter at
		// row 0 still gets no position.
		assertEquals(2, tapChapter(list, 1).getIntExtra("position", -1));
		assertFalse(tapChapter(list, 0).hasExtra("position"));

		// the same comic's other source marks nothing
		Activity other = openSource(openDetail(1), 0);
		// The history keeps the source id, so the same comic opened on source row 0 shows its rows
		// with the default background.
		assertEquals(R.drawable.charpterlist_item_select_double_status, backgroundOf(((ListView) other.findViewById(R.id.charpterlist)).getChildAt(2)));
	}

	@Test
	public void theReaderRecordsEachPageItShows() throws Exception {
		ReadHistoryDb history = ReadHistoryDb.getInstance(RuntimeEnvironment.getApplication());
		// Comic 3, source row 0, chapter row 1 is chapter 312 on source 1.
		Activity reader = Host.start(tapChapter(openSource(openDetail(3), 0), 1));
		readTo(reader, 1);
		ComicReadHistory read = history.getHistory(3);
		assertEquals(1, read.getComicSrcId());
		assertEquals(312, read.getCharpter().getId());
		assertEquals("第2话", read.getCharpter().getTitle());
		// Showing page 1 is enough to write the row, with position 0.
		assertEquals(0, read.getPosition());
		readTo(reader, 3);
		// Every page shown updates the position: page 3 is stored as 2.
		assertEquals(2, history.getHistory(3).getPosition());

		// reading the comic on another source replaces its one row
		reader = Host.start(tapChapter(openSource(openDetail(3), 1), 0));
		readTo(reader, 2);
		read = history.getHistory(3);
		assertEquals(2, read.getComicSrcId());
		assertEquals(322, read.getCharpter().getId());
		assertEquals(1, read.getPosition());
		// The comic still has a single history row after reading it on two sources.
		assertEquals(1, history.getHistories(0, 30).size());
	}

	@Test
	public void aChapterThatMayNotBeConvertedOpensItsSite() {
		// Chapter row 0 on source row 1 of comic 5 is not converted. Tapping it opens the in-app
		// browser on the site's page for chapter 521, with the address shown, and posts a toast.
		Intent open = tapChapter(openSource(openDetail(5), 1), 0);
		assertEquals(CCWebBrowserAct.class.getName(), open.getComponent().getClassName());
		assertEquals("http://api.comicservice.example:21889/sites/site2.html?charpterid=521", open.getStringExtra("url"));
		assertTrue(open.getBooleanExtra("isShowUrl", false));
		assertEquals("该资源不允许转码，直接转入官网进行阅读!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void retryReloadsTheListAfterAFailure() {
		Activity detail = openDetail(601);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the list fails to load. It shows the error tip and hides the
		// list.
		shadowOf(cm).setActiveNetworkInfo(null);
		final Activity list = openSource(detail, 0);
		assertTrue(list.findViewById(R.id.cc_net_error_tip).isShown());
		assertEquals(View.GONE, list.findViewById(R.id.charpterlist).getVisibility());

		// Host.device() runs before the refresh tap, and the retry then has to fill the list with
		// comic 601's two chapters.
		Host.device();
		Host.tap(list.findViewById(R.id.cc_net_error_btn_refresh));
		Host.waitFor("the chapters", () -> list.findViewById(R.id.charpterlist).getVisibility() == View.VISIBLE);
		assertEquals("[第2话, 第1话]", titles(list));
	}
}
