/*
 * Tests the books tab's favourites grid while logged out, using BooksTestBase's helpers to store
 * favourites and open CCMainAct on that tab. Each test waits until the grid shows the expected
 * comic ids before reading cells. Cells must show the title, the reading state and the update date
 * in the right colour. A tap or the long-press menu must start CCComicInfoAct, and deletes must
 * reach the device database and the test server. A rebuilt page view must keep a single change
 * receiver, and a failed remote load must fall back to the device list with a toast.
 */
package com.ralnozo.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.CCMainAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The favourites page of the books tab while logged out: the device's favourites. */
public class MyCollectFrgTest extends BooksTestBase {

	private static void assertOpens(Activity main, int comicId) {
		// Takes the next started intent, so each call checks exactly one launch, and both the
		// extra and the shared ComicInfoData must carry the id.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CCComicInfoAct.class.getName(), open.getComponent().getClassName());
		assertEquals(comicId, open.getIntExtra("comicId", -1));
		assertEquals(comicId, ComicInfoData.getInstance().comicId);
	}

	@Test
	public void gridShowsTheCollectedComicsAndOpensThem() throws Exception {
		ReadHistoryDb history = ReadHistoryDb.getInstance(RuntimeEnvironment.getApplication());
		// Cleared so that only the entry below decides comic 1's reading state, while comic 3
		// stays unread.
		history.removeAllHistory();
		ComicInfoCharpter read = new ComicInfoCharpter();
		read.setId(113);
		read.setTitle("第3话");
		history.addHistory(1, 1, "星海少年", "http://api.example:21889/images/thumb1.png", 0, read);
		collect(1);
		collect(3);
		CCMainAct main = mainOnBooks();
		waitShown(main, 3, 1);
		GridView grid = grid(main);
		// The cell order is not assumed, so positions come from indexOf; with two cells the other
		// sits at 1 - at3 (0 when at3 is 1, 1 when at3 is 0).
		int at3 = shown(main).indexOf(3);
		View cell3 = grid.getChildAt(at3);
		assertEquals("铁拳传说", text(cell3, R.id.title));
		assertEquals("未看", text(cell3, R.id.txt0));
		assertEquals("更新:2023-12-14", text(cell3, R.id.txt1));
		int grey = main.getResources().getColor(R.color.cc_common_comic_list_title2);
		// An update date in the past is drawn in the grey title colour.
		assertEquals(grey, ((TextView) cell3.findViewById(R.id.txt1)).getCurrentTextColor());
		// Comic 1 shows the chapter title stored in its history entry.
		assertEquals("看到:第3话", text(grid.getChildAt(1 - at3), R.id.txt0));
		assertEquals("the device's favourites reach the server", 2, server.guestFavourites(appId()).size());

		grid.performItemClick(cell3, at3, 0);
		assertOpens(main, 3);
		// Tapping the thumbnail of a cell opens its detail just as an item click does.
		Host.tap(grid.getChildAt(1 - at3).findViewById(R.id.thumb));
		assertOpens(main, 1);
	}

	@Test
	public void onMobileDataTheDeviceListShowsAndTodaysUpdateIsGreen() throws Exception {
		collect(5);
		Host.mobileData();
		CCMainAct main = mainOnBooks();
		waitShown(main, 5);
		TextView updated = (TextView) grid(main).getChildAt(0).findViewById(R.id.txt1);
		assertEquals(main.getResources().getColor(R.color.cc_common_font_green), updated.getCurrentTextColor());
		// With the connection on mobile data, the cell shows today's date, built here in the same
		// yyyy-MM-dd pattern, in green.
		assertEquals("更新:" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), updated.getText().toString());
	}

	@Test
	public void longPressMenuOpensTheDetailOrDeletesTheFavourite() throws Exception {
		collect(1);
		collect(3);
		CCMainAct main = mainOnBooks();
		waitShown(main, 3, 1);
		int at3 = shown(main).indexOf(3);
		// A long press on comic 1's cell opens a menu titled with its name and holding two items.
		grid(main).getChildAt(1 - at3).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("星海少年", shadowOf(menu).getTitle().toString());
		assertEquals("详情目录", menu.getListView().getAdapter().getItem(0));
		assertEquals("删除", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(0);
		assertOpens(main, 1);

		grid(main).getChildAt(at3).performLongClick();
		// Picking the second item of comic 3's menu deletes that favourite.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.idle();
		// The grid drops the cell at once, and the device database must no longer hold comic 3.
		assertEquals("dropped at once", Arrays.asList(1), shown(main));
		assertFalse(db().hasCollect(0, 3));

		grid(main).getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// waitShown with no ids waits for an empty grid, after which the server must hold no
		// favourites for this device.
		waitShown(main);
		assertTrue("the deletes reach the server", server.guestFavourites(appId()).isEmpty());
	}

	@Test
	public void aPageViewMadeAgainListensOnce() {
		CCMainAct main = mainOnBooks();
		waitShown(main);
		// MyCollectFrg is nested: it is found among BooksFrg's child fragments, not the activity's
		// own.
		for (Fragment books : main.getSupportFragmentManager().getFragments()) {
			if (books instanceof BooksFrg) {
				FragmentManager fm = books.getChildFragmentManager();
				for (Fragment page : fm.getFragments()) {
					if (page instanceof MyCollectFrg) {
						// commitNow applies each transaction right away, so the view is torn down
						// before it is rebuilt.
						fm.beginTransaction().detach(page).commitNow();
						fm.beginTransaction().attach(page).commitNow();
					}
				}
			}
		}
		int receivers = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction("com.mycollect.data.change")) {
				receivers++;
			}
		}
		// Only receivers filtering the favourites-change action are counted, and a rebuilt view
		// must not add a second one.
		assertEquals(1, receivers);
	}

	@Test
	public void failedRemoteLoadFallsBackToTheDeviceList() throws Exception {
		collect(1);
		// Inside this block the remote favourites load is expected to fail, yet comic 1 must still
		// show from the device list along with the failure toast.
		restartServerAfter(() -> {
			CCMainAct main = mainOnBooks();
			waitShown(main, 1);
			assertEquals("加载网络收藏数据失败", ShadowToast.getTextOfLatestToast());
		});
	}
}
