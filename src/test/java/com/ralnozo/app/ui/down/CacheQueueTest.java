/*
 * Tests queuing chapters for download from CCCharpterListAct, one at a time through a row's cache
 * button or several through CCCharpterCacheAct. Its static helpers open the chapter list, find and
 * tap rows by title prefix, and read chapter statuses, comics and stored pages from the databases;
 * other tests in this package import them. Queuing only records work: nothing downloads until
 * Host.startServices runs, so each test queues, starts services, then waits for a status of 0. The
 * tests also cover refusals for low free space, an empty selection and mobile data.
 */
package com.ralnozo.app.ui.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.db.CharpterImageDb;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.CacheComic;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.ui.CCCharpterCacheAct;
import com.ralnozo.app.ui.CCCharpterListAct;
import com.ralnozo.app.util.NoSDcardException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Queuing chapters from the chapter list: one by its cache button, several through CCCharpterCacheAct. */
public class CacheQueueTest extends AppTestBase {

	/** The chapter list as the comic's page opens it. */
	static Activity chapterList(int comicId, int srcId, String title) {
		// The list reads the comic's id and source id from these extras; DownActTest checks the
		// same two on the intent the manager starts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCCharpterListAct.class);
		intent.putExtra("comicId", comicId);
		intent.putExtra("comicSrcId", srcId);
		intent.putExtra("comicTitle", title);
		intent.putExtra("comicThumb", "http://api.example:21889/images/thumb1.png");
		intent.putExtra("siteName", "一号漫画站");
		Activity list = Host.start(intent);
		ListView lv = (ListView) list.findViewById(R.id.charpterlist);
		// Rows appear after the list's request returns, so the wait ends at the first laid-out
		// row.
		Host.waitFor("the chapter list", () -> lv.getChildCount() > 0);
		return list;
	}

	/** The visible row of a list whose rows show their chapter in R.id.title (or R.id.charptertitle). */
	static View row(Activity activity, int listId, String title) {
		// Only laid-out children are searched, and the first row whose title starts with the given
		// text wins, so a shorter title can match a longer one that comes earlier.
		ListView lv = (ListView) activity.findViewById(listId);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.title);
			// Falls back to charptertitle when the row has no title view; if neither exists, text
			// stays null and the next line throws NullPointerException.
			if (text == null) {
				text = (TextView) row.findViewById(R.id.charptertitle);
			}
			if (text.getText().toString().startsWith(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void tapRow(Activity activity, int listId, String title) {
		ListView lv = (ListView) activity.findViewById(listId);
		View row = row(activity, listId, title);
		// getPositionForView gives the adapter position, which counts any header rows, so the
		// click carries the same position and id a real tap would.
		int position = lv.getPositionForView(row);
		lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
		Host.idle();
	}

	/** Taps the cache button of the chapter list's row. */
	static void queue(Activity list, String title) {
		Host.tap(row(list, R.id.charpterlist, title).findViewById(R.id.charpter_cache_btn));
	}

	static DownLoadInfoDb dlDb() {
		try {
			// getInstance declares NoSDcardException; rethrowing it as AssertionError spares every
			// caller a throws clause.
			return DownLoadInfoDb.getInstance(RuntimeEnvironment.getApplication());
		} catch (NoSDcardException e) {
			throw new AssertionError(e);
		}
	}

	static int status(int charpterId) {
		// getCharpterById gives null for a chapter never queued (tests assert that), so calling
		// this on one throws NullPointerException.
		return dlDb().getCharpterById(charpterId).getStatus();
	}

	/** The comic's row in the download database (tests share the database, so look it up by id). */
	static CacheComic comic(int comicId, int srcId) {
		ArrayList<CacheComic> comics = dlDb().getAllComics();
		// Guards against a null list and returns null when no comic matches, which tests use to
		// check that a delete removed the comic.
		for (int i = 0; comics != null && i < comics.size(); i++) {
			if (comics.get(i).getComicId() == comicId && comics.get(i).getComicSrcId() == srcId) {
				return comics.get(i);
			}
		}
		return null;
	}

	static Set<Integer> storedPages(int comicId, int charpterId) throws Exception {
		// Gives the page sids stored for the chapter; a complete three-page chapter yields
		// pages(0, 1, 2).
		return new CharpterImageDb(comicId, charpterId, RuntimeEnvironment.getApplication()).getCharpterDownedSids(charpterId);
	}

	static Set<Integer> pages(Integer... sids) {
		return new HashSet<Integer>(Arrays.asList(sids));
	}

	static void clickDialog(int which) {
		// Acts on the most recent alert dialog, then idles so work posted by the click runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Host.idle();
	}

	@Test
	public void cacheButtonQueuesOneChapterAndTheRowEndsCached() throws Exception {
		Host.freeStorage(1024);
		Activity list = chapterList(2, 1, "星海之歌");
		View row = row(list, R.id.charpterlist, "第1话");
		Host.tap(row.findViewById(R.id.charpter_cache_btn));
		// The toast shows as soon as the chapter is queued, before any download runs.
		assertEquals("缓存任务提交成功！", ShadowToast.getTextOfLatestToast());
		Host.startServices();
		Host.waitFor("the row cached", () -> row.findViewById(R.id.cache_tag).getVisibility() == View.VISIBLE);

		assertEquals("已缓存", ((TextView) row.findViewById(R.id.cache_tag)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.charpter_cache_btn).getVisibility());
		// With its only chapter done, the list's status tip changes to the text asserted here.
		assertEquals("当前漫画无缓存任务.", ((TextView) list.findViewById(R.id.cc_cache_statustip)).getText().toString());
		assertEquals(0, status(211));
		assertEquals(pages(0, 1, 2), storedPages(2, 211));
		// logged out, the comic is collected for uid 0 as everywhere else
		assertTrue(MyCollectDb.getInstance(list).hasCollect(0, 2));
	}

	@Test
	public void cacheScreenQueuesTheChosenChaptersAfterConfirming() throws Exception {
		Host.freeStorage(1024);
		Activity list = chapterList(1, 2, "星海少年");
		Host.tap(list.findViewById(R.id.header_btn_down));
		Activity cache = Host.next(list);
		assertEquals(CCCharpterCacheAct.class, cache.getClass());
		ListView lv = (ListView) cache.findViewById(R.id.charpterlist);
		// Source 2 of comic 1 offers three chapters (121 to 123).
		Host.waitFor("the chapters to choose", () -> lv.getChildCount() == 3);

		Host.tap(cache.findViewById(R.id.charpterorderbtn));
		Host.tap(cache.findViewById(R.id.selectall));
		// Select-all changes that button's text, as asserted.
		assertEquals("取消", ((TextView) cache.findViewById(R.id.selectall)).getText().toString());
		// Tapping chapter 3 after select-all deselects it, leaving two, which the confirm message
		// counts.
		tapRow(cache, R.id.charpterlist, "第3话");
		Host.tap(cache.findViewById(R.id.header_btn_down));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("缓存 2 个章节，共需要 "));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming queues the chapters and finishes the cache screen.
		assertTrue(cache.isFinishing());
		assertEquals("任务提交成功, 可以在 [更多] -> [缓存管理] 查看任务.", ShadowToast.getTextOfLatestToast());

		Host.startServices();
		Host.waitFor("both chapters cached", () -> status(121) == 0 && status(122) == 0);
		assertEquals(pages(0, 1, 2), storedPages(1, 121));
		assertEquals(pages(0, 1, 2), storedPages(1, 122));
		// The deselected chapter 123 was never queued.
		assertNull(dlDb().getCharpterById(123));
		assertEquals(2, comic(1, 2).getCaches());
	}

	@Test
	public void theCacheScreenOffersWhatIsLeftInTheChosenOrderWhenShownAgain() throws Exception {
		Host.freeStorage(1024);
		Activity list = chapterList(1, 1, "星海少年");
		Host.tap(list.findViewById(R.id.header_btn_down));
		// Built with ActivityController rather than Host.next so the test can drive the screen's
		// stop and restart itself.
		ActivityController<CCCharpterCacheAct> cache = Robolectric.buildActivity(CCCharpterCacheAct.class,
				shadowOf(list).getNextStartedActivity()).setup();
		ListView lv = (ListView) cache.get().findViewById(R.id.charpterlist);
		Host.tap(cache.get().findViewById(R.id.charpterorderbtn));

		// chapters cached from the list while the screen is away are no longer offered, in either order
		cache.pause().stop();
		queue(list, "第2话");
		Host.startServices();
		Host.waitFor("the chapter cached", () -> status(112) == 0);
		// Coming back, the screen rebuilds its list without chapter 2, keeping the order chosen by
		// the earlier tap.
		cache.restart().resume();
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			titles.add(((ComicInfoCharpter) lv.getItemAtPosition(i)).getTitle());
		}
		assertEquals("[第1话, 第3话, 第4话]", titles.toString());
		Host.tap(cache.get().findViewById(R.id.charpterorderbtn));
		Host.tap(cache.get().findViewById(R.id.charpterorderbtn));
		// Flipping the order twice still gives three chapters, so chapter 2 is left out in either
		// order.
		assertEquals(3, lv.getCount());
	}

	@Test
	public void queuingChecksFreeSpaceAndAsksOnMobileData() throws Exception {
		// 50 is too little room here; the later part raises it to 1024.
		Host.freeStorage(50);
		Activity list = chapterList(3, 2, "铁拳传说");
		queue(list, "第1话");
		assertEquals("sd卡剩余空间不足, 请清理漫画缓存（或者清理其他多余文件）。", ShadowToast.getTextOfLatestToast());
		// The refusal writes nothing to the download database.
		assertNull(dlDb().getCharpterById(321));

		Host.tap(list.findViewById(R.id.header_btn_down));
		Activity cache = Host.next(list);
		Host.tap(cache.findViewById(R.id.header_btn_down));
		// With nothing selected, the send button shows only a toast and no dialog.
		assertEquals("请选择需要缓存的章节!", ShadowToast.getTextOfLatestToast());
		Host.tap(cache.findViewById(R.id.selectall));
		Host.tap(cache.findViewById(R.id.header_btn_down));
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("sd卡剩余空间不足, 请清理漫画缓存（或者清理其他多余文件）。", shadowOf(refused).getMessage().toString());
		// The refusal dialog hides its positive button, so this path offers no way to go on.
		assertEquals(View.GONE, refused.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

		// wifi-only downloading (the default) on mobile data: nothing is queued until the user agrees
		Host.freeStorage(1024);
		Host.mobileData();
		queue(list, "第1话");
		assertEquals("确认继续缓存?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The confirm dialog comes before any database write, so the chapter is still absent.
		assertNull(dlDb().getCharpterById(321));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming stores the chapter with status 3; it reaches 0 only after services run.
		assertEquals(3, status(321));
		Host.startServices();
		Host.waitFor("the chapter cached", () -> status(321) == 0);
	}
}
