/*
 * Tests the download manager DownAct for one comic with two queued chapters. Holding the server
 * object's monitor keeps a download in flight while pause-all is tapped. The row's menu then
 * restarts the comic, opens its chapter list, and deletes it with its files. The comicRow helper
 * returns null instead of failing, so waits can use it for a row appearing and disappearing.
 */
package com.ralnozo.app.ui.down;

import static com.ralnozo.app.ui.down.CacheQueueTest.chapterList;
import static com.ralnozo.app.ui.down.CacheQueueTest.comic;
import static com.ralnozo.app.ui.down.CacheQueueTest.dlDb;
import static com.ralnozo.app.ui.down.CacheQueueTest.pages;
import static com.ralnozo.app.ui.down.CacheQueueTest.queue;
import static com.ralnozo.app.ui.down.CacheQueueTest.status;
import static com.ralnozo.app.ui.down.CacheQueueTest.storedPages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCCharpterListAct;
import com.ralnozo.app.util.AppUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class DownActTest extends AppTestBase {

	/**
	 * Searches only laid-out rows, matching the title by prefix, and gives null when none matches.
	 */
	private static View comicRow(Activity down, String title) {
		ListView lv = (ListView) down.findViewById(R.id.comiclist);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (text(row, R.id.comicTitle).startsWith(title)) {
				return row;
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the row's menu dialog and clicks an entry by index; the entry order is the one
	 * asserted in the test.
	 */
	private static void menu(Activity down, String title, int item) {
		Host.tap(comicRow(down, title).findViewById(R.id.menubtn));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	@Test
	public void managerShowsTheComicLiveAndPausesStartsAndDeletesIt() throws Exception {
		Host.freeStorage(1024);
		Activity list = chapterList(4, 2, "樱花物语");
		queue(list, "第1话");
		queue(list, "第2话");

		// as the more tab's 缓存管理 starts it
		Activity down = Host.start(new Intent(RuntimeEnvironment.getApplication(), DownAct.class));
		Host.waitFor("the comic listed", () -> comicRow(down, "樱花物语") != null);
		// Before services start, the row shows no cached chapter and a waiting state.
		assertEquals("已缓存： 0 个章节    等待", text(comicRow(down, "樱花物语"), R.id.cachestatus));
		// The search from the decor view reaches a screen-wide status text, a different view from
		// the row's one with the same id, as its text differs.
		assertEquals("正在缓存...", text(down.getWindow().getDecorView(), R.id.cachestatus));

		// holding the stand-in's lock keeps its answers back: the download stays at its first request
		synchronized (server) {
			Host.startServices();
			Host.waitFor("a chapter downloading", () -> status(421) == 4 || status(422) == 4);
			// Pause-all is tapped while the request is held, so it lands before either chapter
			// finishes.
			Host.tap(down.findViewById(R.id.btn_allcache));
		}
		Host.waitFor("the comic paused", () -> text(comicRow(down, "樱花物语"), R.id.cachestatus).endsWith("已暂停"));
		assertEquals("暂停中...", text(down.getWindow().getDecorView(), R.id.cachestatus));
		// Pause-all leaves both chapters at status 2, whichever of them was downloading.
		assertEquals(2, status(421));
		assertEquals(2, status(422));

		Host.tap(comicRow(down, "樱花物语").findViewById(R.id.menubtn));
		assertArrayEquals(new CharSequence[] {"章节管理", "开始", "删除"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// Item 1 is the start entry; services must be started again to run the resumed chapters.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idle();
		Host.startServices();
		Host.waitFor("the comic cached", () -> text(comicRow(down, "樱花物语"), R.id.cachestatus).equals("已缓存： 2 个章节    已完成"));
		// The site name shown differs from the siteName extra that chapterList passes.
		assertEquals("樱花物语  (站点: 二号漫画站)", text(comicRow(down, "樱花物语"), R.id.comicTitle));
		assertEquals(pages(0, 1, 2), storedPages(4, 421));
		assertEquals(pages(0, 1, 2), storedPages(4, 422));

		menu(down, "樱花物语", 0);
		// getNextStartedActivity only reads the intent the menu started; the test checks its
		// target and extras.
		Intent chapters = shadowOf(down).getNextStartedActivity();
		assertEquals(CCCharpterListAct.class.getName(), chapters.getComponent().getClassName());
		assertEquals(4, chapters.getIntExtra("comicId", 0));
		assertEquals(2, chapters.getIntExtra("comicSrcId", 0));

		menu(down, "樱花物语", 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView comics = (ListView) down.findViewById(R.id.comiclist);
		// Other tests share the database, so other comics may keep the list visible; either the
		// list is hidden or this comic's row is gone.
		Host.waitFor("the row gone", () -> comics.getVisibility() == View.GONE || comicRow(down, "樱花物语") == null);
		assertNull(comic(4, 2));
		assertNull(dlDb().getCharpterById(421));
		assertFalse(new File(AppUtil.getAppHomePath(), "datas/4/421.cc").exists());
	}
}
