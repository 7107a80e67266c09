/*
 * Drives the settings screen opened from the More tab by tapping rows and picking items in their
 * dialogs, then checks the labels it shows and the values the Setting store holds. openSettings
 * and choose are the shared steps: choose taps a row, clicks an item in the latest alert dialog
 * and runs the queued work, so the toast and label read next come from that pick. Every test
 * reaches the settings screen through MoreFrgTest.openMore, which leaves the main activity on its
 * More tab.
 */
package com.ralnozo.app.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCReaderAct;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CCSettingActTest extends AppTestBase {

	/**
	 * Taps the settings row of the More tab and returns the next activity that main started, so
	 * callers must already be on that tab, as openMore leaves them.
	 */
	private static Activity openSettings(Activity main) {
		Host.tap(main.findViewById(R.id.menu_appsetting));
		return Host.next(main);
	}

	/** Taps a row and picks an item of its dialog. */
	private static void choose(Activity settings, int row, int item) {
		Host.tap(settings.findViewById(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the work the item click queued, so the toast and label read right after belong to
		// this pick and not an earlier one.
		Host.idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void choicesAreKeptAndShownOnReopen() {
		Activity main = MoreFrgTest.openMore();
		Activity settings = openSettings(main);
		// One tap on the Wi-Fi-only row flips that flag, which the assertFalse on
		// getOnlyWifiDownloadStatus below then expects to be off.
		Host.tap(settings.findViewById(R.id.onlywifibg));
		// Each pair is a row id and the index of the dialog item to pick, and the same success
		// toast is expected after every pick.
		int[][] picks = {{R.id.portrait_read_mode, 1}, {R.id.portrait_screen_orientation, 1},
				{R.id.reader_status, 0}, {R.id.gender, 1}, {R.id.role, 4}};
		for (int[] pick : picks) {
			choose(settings, pick[0], pick[1]);
			assertEquals("设置成功!", ShadowToast.getTextOfLatestToast());
		}
		// Finishing and reopening builds a fresh settings screen, so the labels below can only
		// come from stored values, not from the screen that was just changed.
		settings.finish();
		settings = openSettings(main);
		assertEquals("竖向翻页(上下滑动)", text(settings, R.id.portrait_read_mode_tip));
		assertEquals("横屏", text(settings, R.id.portrait_screen_orientation_tip));
		assertEquals("隐藏", text(settings, R.id.reader_status_txt));
		assertEquals("男生", text(settings, R.id.gender_txt));
		assertEquals("其他", text(settings, R.id.role_txt));
		Setting setting = new Setting(settings);
		assertFalse(setting.getOnlyWifiDownloadStatus());
		// Orientation item 1 leaves READ_MODE_LANDSCAPE as the read mode, even though
		// portrait_read_mode item 1 was picked before it.
		assertEquals(Setting.READ_MODE_LANDSCAPE, setting.getReadMode());
		// Gender item 1 is stored as 1, while role item 4 is stored as 5, one more than its index.
		assertEquals(1, setting.getGender());
		// the last role as RoleAct's last button stores it
		assertEquals(5, setting.getRole());
	}

	@Test
	public void portraitRestoresItsPagingMode() {
		Activity settings = openSettings(MoreFrgTest.openMore());
		choose(settings, R.id.portrait_read_mode, 1);
		choose(settings, R.id.portrait_screen_orientation, 1);
		// Turning back to portrait must bring back the paging mode picked before landscape,
		// portrait_read_mode item 1, which reads back as READ_MODE_PORTRAIT_ROLL.
		choose(settings, R.id.portrait_screen_orientation, 0);
		assertEquals("竖屏", text(settings, R.id.portrait_screen_orientation_tip));
		assertEquals(Setting.READ_MODE_PORTRAIT_ROLL, new Setting(settings).getReadMode());
	}

	@Test
	public void cacheLocationWithoutCardIsRefused() {
		Activity settings = openSettings(MoreFrgTest.openMore());
		// Item 1 of the cache location dialog is refused here with a toast instead of the success
		// one, and item 0 is then accepted.
		choose(settings, R.id.menu_optcacheposition, 1);
		assertEquals("检测不到sd卡", ShadowToast.getTextOfLatestToast());
		choose(settings, R.id.menu_optcacheposition, 0);
		assertEquals("设置成功!", ShadowToast.getTextOfLatestToast());
		Host.tap(settings.findViewById(R.id.menu_optcacheposition));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// COMIC_CACHE_POSITION_INNER_STORAGE doubles as the dialog index, so the checked item
		// shows that inner storage was kept and the refused card choice was not.
		assertEquals(Setting.COMIC_CACHE_POSITION_INNER_STORAGE, dialog.getListView().getCheckedItemPosition());
	}

	@Test
	public void readerOpensInLandscapeScrollModeWithoutStatusBar() {
		Activity settings = openSettings(MoreFrgTest.openMore());
		choose(settings, R.id.portrait_screen_orientation, 1);
		choose(settings, R.id.reader_status, 0);
		// The extras give comic 1, source 1 and chapter 111, the same ids NetworkStatusTest opens
		// the reader with.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCReaderAct.class);
		intent.putExtra("comicId", 1);
		intent.putExtra("comicSrcId", 1);
		intent.putExtra("comicTitle", "星海少年");
		intent.putExtra("comicThumb", "images/thumb1.png");
		intent.putExtra("charpterId", 111);
		Activity reader = Host.start(intent);
		// Orientation item 1 makes the reader request landscape as soon as it starts.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		// the device turns and brings the reader back
		RuntimeEnvironment.setQualifiers("+land");
		// A second reader starts under the landscape qualifier, and it is final so the wait lambda
		// can read it.
		final Activity turned = Host.start(intent);
		Host.waitFor("the scroll reader", () -> turned.findViewById(R.id.land_reader).getVisibility() == View.VISIBLE);
		// Reader status item 0 leaves the reader's status bar GONE once the land_reader view is
		// visible.
		assertEquals(View.GONE, turned.findViewById(R.id.cc_reader_status_bar).getVisibility());
	}
}
