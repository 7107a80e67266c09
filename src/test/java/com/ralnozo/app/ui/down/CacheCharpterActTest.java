/*
 * Tests CacheCharpterAct, the per-comic chapter queue opened from the chapter list, using the
 * queuing and database helpers of CacheQueueTest. The first test pauses and resumes all chapters,
 * then a single one. It holds the server object's monitor so a download stays in flight while the
 * taps happen, and finally deletes everything in edit mode. The second caches one chapter and
 * stops the server. It then opens the chapter in the reader and pages through it from local
 * storage.
 */
package com.ralnozo.app.ui.down;

import static com.ralnozo.app.ui.down.CacheQueueTest.chapterList;
import static com.ralnozo.app.ui.down.CacheQueueTest.clickDialog;
import static com.ralnozo.app.ui.down.CacheQueueTest.comic;
import static com.ralnozo.app.ui.down.CacheQueueTest.dlDb;
import static com.ralnozo.app.ui.down.CacheQueueTest.pages;
import static com.ralnozo.app.ui.down.CacheQueueTest.queue;
import static com.ralnozo.app.ui.down.CacheQueueTest.row;
import static com.ralnozo.app.ui.down.CacheQueueTest.status;
import static com.ralnozo.app.ui.down.CacheQueueTest.storedPages;
import static com.ralnozo.app.ui.down.CacheQueueTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCReaderAct;
import com.ralnozo.app.util.AppUtil;

import org.junit.Test;

import java.io.File;

import stub.api.ApiServer;

public class CacheCharpterActTest extends AppTestBase {

	/**
	 * Reads the status text of the queue row whose title starts with the given text.
	 */
	private static String rowText(Activity queue, String title) {
		return ((TextView) row(queue, R.id.charpterlist, title).findViewById(R.id.cachestatus)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The comic's chapter queue, opened from its chapter list. */
	private static Activity chapterQueue(Activity list, int rows) {
		Host.tap(list.findViewById(R.id.cc_cache_taskmanage));
		Activity queue = Host.next(list);
		assertEquals(CacheCharpterAct.class, queue.getClass());
		ListView lv = (ListView) queue.findViewById(R.id.charpterlist);
		// The queue fills its list after opening, and getChildCount counts only laid-out rows, so
		// the wait compares against the expected row count.
		Host.waitFor("the queued chapters", () -> lv.getChildCount() == rows);
		return queue;
	}

	@Test
	public void chapterQueuePausesAndResumesAllOrOneThenDeletes() throws Exception {
		// 1024 leaves room to queue chapters; CacheQueueTest shows 50 is refused.
		Host.freeStorage(1024);
		Activity list = chapterList(5, 1, "风之剑客");
		queue(list, "第1话");
		queue(list, "第2话");
		Activity queue = chapterQueue(list, 2);
		assertEquals("全部暂停", text(queue, R.id.header_btn_allcacheorstop));

		// holding the stand-in's lock keeps its answers back: the download stays at its first request
		synchronized (server) {
			Host.startServices();
			// Either chapter may be picked first, so the wait accepts status 4 on either one.
			Host.waitFor("a chapter downloading", () -> status(511) == 4 || status(512) == 4);
			// The tap happens while the request is still held, so the pause is stored before any
			// page of that chapter completes.
			Host.tap(queue.findViewById(R.id.header_btn_allcacheorstop));
		}
		Host.waitFor("both paused", () -> rowText(queue, "第1话").endsWith("已暂停") && rowText(queue, "第2话").endsWith("已暂停"));
		assertEquals("全部开始", text(queue, R.id.header_btn_allcacheorstop));
		// the rows show the stored pause at once; the worker lets go of its chapter (and stops) only
		// when its held-back request is answered, which must not wait behind the lock taken below
		Host.waitFor("the download service stopped", () -> Host.servicesStopped());

		// A one-element array lets the lambda record which chapter it found, since a captured
		// local must be effectively final.
		int[] downing = new int[1];
		synchronized (server) {
			Host.tap(queue.findViewById(R.id.header_btn_allcacheorstop));
			assertEquals("全部暂停", text(queue, R.id.header_btn_allcacheorstop));
			Host.startServices();
			Host.waitFor("a chapter downloading", () -> (downing[0] = status(511) == 4 ? 511 : status(512) == 4 ? 512 : 0) != 0);
			// Only the chapter whose request is held gets paused; the other stays queued.
			tapRow(queue, R.id.charpterlist, downing[0] == 511 ? "第1话" : "第2话");
		}
		String paused = downing[0] == 511 ? "第1话" : "第2话";
		String other = downing[0] == 511 ? "第2话" : "第1话";
		// With just one chapter paused, the other runs to all three pages.
		Host.waitFor("the other chapter cached", () -> rowText(queue, other).endsWith("3P/3P  已完成"));
		assertEquals(2, status(downing[0]));
		// The paused chapter kept status 2 and no page, as its only request was held when the
		// pause was stored.
		assertEquals("cached(0)   0P/3P  已暂停", rowText(queue, paused));

		// Tapping the paused row resumes it, and services are started again to run it.
		tapRow(queue, R.id.charpterlist, paused);
		Host.startServices();
		Host.waitFor("the paused chapter cached", () -> rowText(queue, paused).endsWith("3P/3P  已完成"));
		assertEquals(pages(0, 1, 2), storedPages(5, 511));
		assertEquals(pages(0, 1, 2), storedPages(5, 512));
		// Both chapters now count toward the comic's cached total.
		assertEquals(2, comic(5, 1).getCaches());

		Host.tap(queue.findViewById(R.id.header_btn_edit));
		Host.tap(queue.findViewById(R.id.header_btn_allselect));
		Host.tap(queue.findViewById(R.id.header_btn_delete));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The empty-list tip becomes visible once the delete has gone through.
		Host.waitFor("the chapters deleted", () -> queue.findViewById(R.id.nothingtip).getVisibility() == View.VISIBLE);
		assertNull(dlDb().getCharpterById(511));
		// Deleting every chapter also removes the comic's own row from the download database.
		assertNull(comic(5, 1));
		// Chapter data lives under datas/<comicId>/<chapterId>.cc in the app home, and deleting
		// removes both files.
		assertFalse(new File(AppUtil.getAppHomePath(), "datas/5/511.cc").exists());
		assertFalse(new File(AppUtil.getAppHomePath(), "datas/5/512.cc").exists());
	}

	@Test
	public void doneChapterReadsPageByPageWithTheServerStopped() throws Exception {
		Host.freeStorage(1024);
		Activity list = chapterList(6, 1, "月下密语");
		queue(list, "第1话");
		Host.startServices();
		// Status 0 is the value the other tests wait for when a chapter is fully cached.
		Host.waitFor("the chapter cached", () -> status(611) == 0);
		Activity queue = chapterQueue(list, 1);

		// With the server stopped, every page the reader shows must come from the stored chapter.
		server.stop();
		try {
			tapRow(queue, R.id.charpterlist, "第1话");
			Activity reader = Host.next(queue);
			assertEquals(CCReaderAct.class, reader.getClass());
			ViewPager pager = (ViewPager) reader.findViewById(R.id.portrait_reader);
			Host.waitFor("page 1 shown", () -> shownPages(pager) >= 1);
			assertEquals("第1话 1/3", text(reader, R.id.topbar_title));
			// Jumping ahead makes the pager create the later pages; the wait then expects all
			// three showing an image.
			pager.setCurrentItem(3);
			Host.waitFor("all 3 pages shown", () -> shownPages(pager) == 3);
			assertEquals("第1话 3/3", text(reader, R.id.topbar_title));
		} finally {
			// Restarting in finally keeps a failure here from leaving the shared server field
			// stopped for later tests.
			server = ApiServer.start(new File("src/test/resources/catalogue"), 21889);
		}
	}

	/** Pages of the pager showing an image. */
	private static int shownPages(ViewPager pager) {
		// Only pages the pager has created are its children, and a page counts just when its image
		// view is visible and holds a drawable.
		int shown = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.comicshow);
			if (image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null) {
				shown++;
			}
		}
		return shown;
	}
}
