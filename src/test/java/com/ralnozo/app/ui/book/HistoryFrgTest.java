/*
 * Exercises the books tab's reading-history page through Robolectric, as a user reaches it from
 * CCMainAct. Each test starts from an empty ReadHistoryDb, records readings with read(), then
 * opens the page and checks it. The rows must come newest first, with the site title and the
 * chapter read, and a tap or the row menu must start CCComicInfoAct with the comic's ids. Deletes
 * must shrink both the list and the database. The list loads 30 rows at a time and extends when
 * dragged at its end.
 */
package com.ralnozo.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.db.SiteDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.CCMainAct;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryFrgTest extends AppTestBase {
	/**
	 * The app's shared history database, fetched again before every test and emptied, so rows
	 * written by one test never show in another.
	 */
	private ReadHistoryDb history;

	@Before
	public void noHistory() throws Exception {
		history = ReadHistoryDb.getInstance(RuntimeEnvironment.getApplication());
		// The empty-page assertions and the exact row counts rely on this clearing, because
		// getInstance hands back the same database across tests.
		history.removeAllHistory();
	}

	/** What the reader stores when it shows a page of a chapter. */
	private void read(int comicId, int srcId, String title, int charpterId, String charpterTitle, int page) throws Exception {
		ComicInfoCharpter charpter = new ComicInfoCharpter();
		charpter.setId(charpterId);
		charpter.setTitle(charpterTitle);
		// Every entry gets the same thumbnail URL; the page number and the chapter's id and title
		// are what the history row reflects.
		history.addHistory(comicId, srcId, title, "http://api.example:21889/images/thumb1.png", page, charpter);
		// The short pause makes each reading later than the one before it, which the newest-first
		// order asserted by the tests depends on.
		Thread.sleep(5);
	}

	/** The books tab's history page, as a user opens it from the main screen. */
	private static Activity openHistory() {
		final Activity main = Robolectric.buildActivity(CCMainAct.class).setup().get();
		// Rows print site names from SiteDb, so the page is opened only once title 1 no longer
		// starts with that prefix.
		Host.waitFor("the site names", () -> !SiteDb.getInstance(main).getSiteTitle(1).startsWith("未知源"));
		Host.tap(main.findViewById(R.id.tab_btn_book));
		// The history button lives inside the books tab, so the tab is tapped first.
		Host.tap(main.findViewById(R.id.books_btn_history));
		return main;
	}

	private static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.history_comic_list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens a row's menu and picks an item of it. */
	private static void menu(Activity main, int row, int item) {
		Host.tap(list(main).getChildAt(row).findViewById(R.id.collect_menu_btn));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Every row menu has exactly three items; these tests use item 0 to open the detail, item
		// 1 to delete that row and item 2 to clear the whole history.
		assertEquals(3, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(item);
		// Lets the menu's action run, so the list and database reflect it before the caller
		// asserts.
		Host.idle();
	}

	@Test
	public void listsWhatWasReadNewestFirstAndOpensItsDetail() throws Exception {
		read(1, 1, "星海少年", 113, "第3话", 2);
		read(3, 2, "铁拳传说", 321, "第1话", 0);
		Activity main = openHistory();
		ListView list = list(main);
		// Comic 3 was read after comic 1, so it heads the list, and its source id 2 picks the
		// second site's title.
		assertEquals(2, list.getCount());
		View first = list.getChildAt(0);
		assertEquals("铁拳传说", text(first, R.id.comicTitle));
		assertEquals("站点: 二号漫画站", text(first, R.id.siteTitle));
		assertEquals("看到第1话", text(first, R.id.readHistory));
		assertEquals("站点: 一号漫画站", text(list.getChildAt(1), R.id.siteTitle));
		assertEquals("看到第3话", text(list.getChildAt(1), R.id.readHistory));

		list.performItemClick(first, 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CCComicInfoAct.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("comicId", -1));
		// Besides the intent extra, the shared ComicInfoData must hold the same comic id after the
		// click.
		assertEquals(3, ComicInfoData.getInstance().comicId);
	}

	@Test
	public void rowMenuOpensTheDetailAndDeletesOneRow() throws Exception {
		read(1, 1, "星海少年", 113, "第3话", 2);
		read(3, 2, "铁拳传说", 321, "第1话", 0);
		Activity main = openHistory();
		// Row 1 is comic 1, the earlier reading; its menu's first item opens the detail with both
		// the comic id and the source id.
		menu(main, 1, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CCComicInfoAct.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("comicId", -1));
		assertEquals(1, open.getIntExtra("comicSrcId", -1));
		assertEquals(1, ComicInfoData.getInstance().comicSrcId);

		// Row 0 is comic 3; deleting it leaves one row, and getHistory(3) must then return null.
		menu(main, 0, 1);
		assertEquals(1, list(main).getCount());
		assertNull(history.getHistory(3));
		// Deleting the last row hides the list and shows the nothing tip instead.
		menu(main, 0, 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.nothingtip).getVisibility());
		assertEquals(View.GONE, list(main).getVisibility());
	}

	@Test
	public void pagesThirtyRowsAtATimeAndClearsAll() throws Exception {
		Activity main = openHistory();
		assertEquals(View.VISIBLE, main.findViewById(R.id.nothingtip).getVisibility());

		// Writes 31 comics, ids 601 to 631, each with one chapter whose id is id * 100 + 1 (60101
		// for 601): one more than a page holds.
		for (int id = 601; id <= 631; id++) {
			read(id, 1, "漫画" + id, id * 100 + 1, "第1话", 0);
		}
		// The page is opened again so that it loads the rows written after the first opening.
		main = openHistory();
		ListView list = list(main);
		// Only the first page of 30 loads; newest first puts 631 on top and leaves 601 out.
		assertEquals(30, list.getCount());
		assertEquals(631, ((ComicReadHistory) list.getItemAtPosition(0)).getComicId());
		list.setSelection(29);
		Host.idle();
		// With the last loaded row selected, dragging the finger up 200 pixels must fetch the next
		// page, which holds the one remaining row.
		drag(list, -200);
		assertEquals(31, list.getCount());
		// Position 30, the 31st row, holds the oldest reading.
		assertEquals(601, ((ComicReadHistory) list.getItemAtPosition(30)).getComicId());

		menu(main, 0, 2);
		assertEquals(0, list.getCount());
		// Clearing all leaves nothing, and the test expects getHistories to return null for an
		// empty store.
		assertNull(history.getHistories(0, 30));
	}

	/** A finger put down on the list, moved up or down by dy slowly, and lifted. */
	private static void drag(View view, float dy) {
		long down = SystemClock.uptimeMillis();
		// The gesture runs down the middle of the view.
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 200 ms apart, spread dy evenly: for dy = -200 each step goes 20 pixels
			// up, ending at y - 200 after 2000 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 200, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		// The lift comes 400 ms after the last move and at the final position, keeping the gesture
		// slow.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2400, MotionEvent.ACTION_UP, x, y + dy, 0));
		Host.idle();
	}
}
