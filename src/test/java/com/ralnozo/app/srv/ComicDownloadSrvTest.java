/*
 * Runs the download service over a comic whose three chapters cannot all be fetched, listening to
 * its status broadcasts and reading the download database. A receiver keeps only the newest
 * broadcast per chapter; ComicCache queues the work, and after Host.startServices the test waits
 * until each chapter's newest status is final before checking database rows and saved page ids. It
 * then queues one chapter again and checks the retry leaves it as it was.
 */
package com.ralnozo.app.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.biz.ComicCache;
import com.ralnozo.app.db.CharpterImageDb;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.struct.ComicInfoCharpter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ComicDownloadSrvTest extends AppTestBase {

	/** The last status broadcast of each chapter: status, total, success. */
	private final Map<Integer, int[]> last = new HashMap<Integer, int[]>();

	private static ArrayList<ComicInfoCharpter> chapters(int... ids) {
		ArrayList<ComicInfoCharpter> list = new ArrayList<ComicInfoCharpter>();
		for (int id : ids) {
			ComicInfoCharpter ch = new ComicInfoCharpter();
			ch.setId(id);
			ch.setTitle("第" + id + "话");
			// Each chapter claims three pages, which is the total 3 later broadcast for 90101.
			ch.setCounts(3);
			list.add(ch);
		}
		return list;
	}

	@Test
	public void chaptersThatCannotBeFetchedEndInErrorOrUnfinished() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registered before any task is queued so no broadcast is missed; a missing status extra
		// reads as 9 and missing counts as 0.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				last.put(intent.getIntExtra("charpterid", 0), new int[] {intent.getIntExtra("status", 9),
						intent.getIntExtra("total", 0), intent.getIntExtra("success", 0)});
			}
		}, new IntentFilter("comic.downservice.downstatus"));
		DownLoadInfoDb dlDb = DownLoadInfoDb.getInstance(app);
		ComicCache cache = new ComicCache(app);
		// page 2 of 90101 is lost, 90102 may not be transcoded (iszm 1), the server has no chapter 90199
		cache.addCacheTask(901, "缺页漫画", 1, "", chapters(90101, 90102, 90199));
		cache.sendAllComicCacheTask();
		Host.startServices();
		// Broadcasts overwrite each other per chapter, so the wait is on the newest of each
		// reaching its end state.
		Host.waitFor("the queue worked through", () -> last.containsKey(90102) && last.get(90102)[0] == -1
				&& last.containsKey(90199) && last.get(90199)[0] == -1 && last.containsKey(90101) && last.get(90101)[0] == 1);
		assertEquals(-1, dlDb.getCharpterById(90102).getStatus());
		assertEquals(-1, dlDb.getCharpterById(90199).getStatus());
		assertTrue(last.get(90199)[1] > 0);
		assertEquals(1, dlDb.getCharpterById(90101).getStatus());
		assertEquals(3, last.get(90101)[1]);
		assertEquals(2, last.get(90101)[2]);
		CharpterImageDb images = new CharpterImageDb(901, 90101, app);
		// Page ids are zero-based: the lost page 2 is id 1, so only 0 and 2 were saved, matching
		// success 2 of total 3.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), images.getCharpterDownedSids(90101));

		// queued again, only the lost page is fetched, so the chapter stays unfinished
		last.clear();
		cache.sendCharpterCacheTask(901, 1, 90101);
		Host.startServices();
		Host.waitFor("the chapter tried again", () -> last.containsKey(90101) && last.get(90101)[0] != 4);
		CacheCharpter ch = dlDb.getCharpterById(90101);
		// Still status 1 with 2 of 3 pages and no page id added, so the retry neither fetched the
		// lost page nor counted a saved one twice.
		assertEquals(1, ch.getStatus());
		assertEquals(2, ch.getSuccessdowns());
		assertEquals(3, ch.getCount());
		assertEquals(2, images.getCharpterDownedSids(90101).size());
	}
}
