package com.ralnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.book.BooksFrg;
import com.ralnozo.app.ui.category.CategoryFrg;
import com.ralnozo.app.ui.more.MoreFrg;
import com.ralnozo.app.ui.recom.RecomFrg;
import com.ralnozo.app.ui.user.GenderAct;
import com.ralnozo.app.ui.user.RoleAct;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LauncherActTest extends AppTestBase {

	@Test
	public void firstRunGoesThroughGenderAndRoleToMainTabs() {
		Activity activity = Host.next(Robolectric.buildActivity(LauncherAct.class).setup().get());
		assertEquals(GenderAct.class, activity.getClass());
		Host.tap(activity.findViewById(R.id.boy));
		activity = Host.next(activity);
		assertEquals(RoleAct.class, activity.getClass());
		Host.tap(activity.findViewById(R.id.btn3));
		activity = Host.next(activity);
		assertEquals(CCMainAct.class, activity.getClass());
		Setting setting = new Setting(activity);
		assertEquals(1, setting.getGender());
		assertEquals(4, setting.getRole());
		assertTrue(setting.isSetRoleAndGender() >= 1);

		int[] tabs = {R.id.tab_btn_recom, R.id.tab_btn_book, R.id.tab_btn_search, R.id.tab_btn_more};
		Class<?>[] fragments = {RecomFrg.class, BooksFrg.class, CategoryFrg.class, MoreFrg.class};
		for (int i = tabs.length - 1; i >= 0; i--) {
			Host.tap(activity.findViewById(tabs[i]));
			assertTrue(fragments[i].getSimpleName() + " shown", shown((FragmentActivity) activity, fragments[i]));
		}
	}

	@Test
	public void storageDeniedIsAskedAgainUntilNeverAskAgain() {
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
		LauncherAct launcher = Robolectric.buildActivity(LauncherAct.class).setup().get();
		// the user denies once: the system would ask again, and so does the launcher
		shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
		ShadowActivity.PermissionsRequest asked = deny(launcher);
		assertNotSame(asked, shadowOf(launcher).getLastRequestedPermission());
		// then denies with "never ask again", after which the system answers each request at once
		shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
		asked = deny(launcher);
		Host.idle();
		assertSame(asked, shadowOf(launcher).getLastRequestedPermission());
	}

	/** Answers the launcher's pending permission request with a denial, as the system does. */
	private static ShadowActivity.PermissionsRequest deny(Activity activity) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
		return asked;
	}

	private static boolean shown(FragmentActivity activity, Class<?> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.isVisible()) {
				return true;
			}
		}
		return false;
	}
}
