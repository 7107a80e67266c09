/*
 * Tests of how favourites move between the guest, whose local rows use uid 0, and a logged-in
 * account, through the stub ApiServer and the local MyCollectDb. Favourites are added with the
 * detail screen's collect button, seeded on the server with accountCollects, and read back through
 * the grid, the database and server.favourites. The tests cover merging at login and logout,
 * keeping account and guest rows apart, pages of thirty, the mobile-data prompt, and the profile's
 * sync row, including a server that is down.
 */
package com.ralnozo.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.STComicCollect;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.user.EditInfoAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The favourites of a logged-in user, synced with the account (/collect/syncCollectList). */
public class CollectSyncTest extends BooksTestBase {

	@Test
	public void loginJoinsTheGuestFavouritesToTheAccountAndLogoutShowsTheGuestList() throws Exception {
		collect(3);
		CCMainAct main = mainOnBooks();
		waitShown(main, 3);
		int uid = serverUser("sync@mail.example", "secret1", "Syncer").get("uid").getAsInt();
		accountCollects(uid, 5);

		// The guest's comic 3 and the account's comic 5 merge at login, and the server list
		// becomes [3, 5].
		login(main, "sync@mail.example", "secret1");
		waitShown(main, 3, 5);
		assertEquals(Arrays.asList(3, 5), server.favourites(uid));

		// Reopening the books tab is the account's first visit, so a toast announces the sync and
		// the account's list is saved locally.
		main = mainOnBooks();
		assertEquals("当前账号首次进入收藏夹, 同步网络收藏数据, 请耐心等待。", ShadowToast.getTextOfLatestToast());
		waitShown(main, 3, 5);
		assertTrue("the account's list is stored", db().hasCollect(uid, 5));

		Host.tap(main.findViewById(R.id.books_btn_login_0));
		Activity profile = Host.next(main);
		Host.tap(profile.findViewById(R.id.user_info_btn4));
		returnTo(main, profile);
		// After logout via user_info_btn4 the grid is empty; the server has no guest favourites
		// left for this app id, as they joined the account.
		waitShown(main);
		assertTrue("the device's favourites joined the account", server.guestFavourites(appId()).isEmpty());
	}

	@Test
	public void theAccountAndTheGuestEachChangeOnlyTheirOwnRowOfAComic() throws Exception {
		int uid = storedUser("two@mail.example", "secret1", "Two").get("uid").getAsInt();
		collect(1);
		// The account row's update time is kept, so the test can check that later guest changes to
		// comic 1 leave it alone.
		long added = db().getCollect(uid, 1).getUpdatetime();
		final Activity profile = Robolectric.buildActivity(EditInfoAct.class).setup().get();
		Host.waitFor("the profile", () -> "Two".equals(text(profile, R.id.user_info_txt0)));
		Host.tap(profile.findViewById(R.id.user_info_btn4));
		collect(1);
		collect(3);
		CCMainAct main = mainOnBooks();
		waitShown(main, 1, 3);
		assertEquals("the guest's list leaves the account's time", added, db().getCollect(uid, 1).getUpdatetime());

		login(main, "two@mail.example", "secret1");
		waitShown(main, 1, 3);
		Host.tap(Robolectric.buildActivity(EditInfoAct.class).setup().get().findViewById(R.id.user_info_btn5));
		waitPrompt(R.string.user_info_txt_15);
		// After the sync row reports success, the guest row for 3 that login merged is no longer
		// in the database.
		assertFalse("the account's sync leaves the merged guest rows deleted", db().hasCollect(0, 3));
		// After two taps on collect, the row for 3 exists only under the account, with no guest
		// row brought back.
		collect(3);
		collect(3);
		assertTrue(db().hasCollect(uid, 3));
		assertFalse("collecting it again as the account", db().hasCollect(0, 3));
	}

	@Test
	public void accountFavouritesComeThirtyAPageWithTheirLatestChapters() throws Exception {
		int uid = storedUser("pages@mail.example", "secret1", "Pages").get("uid").getAsInt();
		Integer[] ids = new Integer[32];
		for (int i = 0; i < 30; i++) {
			ids[i] = 7 + i;
		}
		// The last ids are the newest, so the first page reads 5, 1, 36, 35, and so on down: index
		// k from 2 holds 38 - k, so index 29 holds 9.
		ids[30] = 1;
		ids[31] = 5;
		accountCollects(uid, ids);
		CCMainAct main = mainOnBooks();
		Host.waitFor("the first page", () -> shown(main).size() == 30);
		assertEquals(Arrays.asList(5, 1, 36), shown(main).subList(0, 3));
		assertEquals(Integer.valueOf(9), shown(main).get(29));
		// The latest chapter title is read by reflection from the private field recentUpdateTitle.
		Field latest = STComicCollect.class.getDeclaredField("recentUpdateTitle");
		latest.setAccessible(true);
		GridView grid = grid(main);
		Host.waitFor("the latest chapters", () -> get(latest, grid, 0) != null);
		assertEquals("第3话", get(latest, grid, 0));
		assertEquals("第4话", get(latest, grid, 1));

		// At the last row a pull up (-300) loads page two, adding the oldest, 8 and 7; at the top
		// a pull down (300) reloads just page one.
		grid.setSelection(29);
		Host.idle();
		pull(main, -300);
		Host.waitFor("the second page", () -> shown(main).size() == 32);
		assertEquals(Arrays.asList(8, 7), shown(main).subList(30, 32));
		grid.setSelection(0);
		Host.idle();
		pull(main, 300);
		Host.waitFor("page one again", () -> shown(main).size() == 30);
	}

	/**
	 * An access failure becomes an AssertionError, so the helper fits inside the waitFor lambdas
	 * without a checked exception.
	 */
	private static Object get(Field field, GridView grid, int position) {
		try {
			return field.get(grid.getItemAtPosition(position));
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void onMobileDataTheFirstVisitAsksBeforeSyncing() throws Exception {
		int uid = storedUser("mobile@mail.example", "secret1", "Mobile").get("uid").getAsInt();
		accountCollects(uid, 5);
		Host.mobileData();
		CCMainAct main = mainOnBooks();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否同步数据？", shadowOf(ask).getTitle().toString());
		// Only after the positive button on the "sync data?" dialog does the account's comic 5
		// reach the grid and the database.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitShown(main, 5);
		assertTrue(db().hasCollect(uid, 5));
	}

	@Test
	public void profileSyncRowSendsPendingChangesAndSaysWhetherItWorked() throws Exception {
		int uid = storedUser("row@mail.example", "secret1", "Row").get("uid").getAsInt();
		accountCollects(uid, 5, 6);
		collect(1);
		final Activity profile = Robolectric.buildActivity(EditInfoAct.class).setup().get();
		Host.waitFor("the profile", () -> "Row".equals(text(profile, R.id.user_info_txt0)));
		Host.tap(profile.findViewById(R.id.user_info_btn5));
		waitPrompt(R.string.user_info_txt_15);
		// Syncing sends the local comic 1 to the server, giving [1, 6, 5], and stores the
		// account's list locally.
		assertEquals(Arrays.asList(1, 6, 5), server.favourites(uid));
		assertTrue("the account's list is stored", db().hasCollect(uid, 6));

		// Tapping collect again removes comic 6, and the next sync sends that delete, leaving [1,
		// 5].
		collect(6);
		Host.tap(profile.findViewById(R.id.user_info_btn5));
		Host.waitFor("the delete sent", () -> server.favourites(uid).equals(Arrays.asList(1, 5)));

		// With the server stopped, the sync row shows the failure prompt; the server is restarted
		// afterwards even if the wait fails.
		restartServerAfter(() -> {
			Host.tap(profile.findViewById(R.id.user_info_btn5));
			waitPrompt(R.string.user_info_txt_16);
		});
	}
}
