package com.ralnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

	private static boolean shown(FragmentActivity activity, Class<?> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.isVisible()) {
				return true;
			}
		}
		return false;
	}
}
