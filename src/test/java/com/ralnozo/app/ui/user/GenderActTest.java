/*
 * Checks the first run's back presses: back on GenderAct leaves it open, while after choosing
 * girl, the role screen's back button closes RoleAct without starting another screen or marking
 * the choice as done.
 */
package com.ralnozo.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.ralnozo.app.LauncherAct;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The first run's gender, role and main screen in order: LauncherActTest. */
public class GenderActTest extends UserTestBase {

	@Test
	public void backOnGenderGoesToTheBackgroundAndRoleBackStoresNothing() {
		Activity gender = Host.next(Robolectric.buildActivity(LauncherAct.class).setup().get());
		assertEquals(GenderAct.class, gender.getClass());
		// A full back press, down then up, is sent and the looper idled before checking that the
		// gender screen did not finish.
		gender.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		gender.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertFalse(gender.isFinishing());

		Host.tap(gender.findViewById(R.id.girlTxt));
		Activity role = Host.next(gender);
		assertEquals(RoleAct.class, role.getClass());
		// Tapping girl has already stored gender 2 when the role screen opens, yet
		// isSetRoleAndGender must still be 0 after the role screen's back button.
		assertEquals(2, new Setting(role).getGender());
		Host.tap(role.findViewById(R.id.backBtn));
		assertTrue(role.isFinishing());
		assertNull(shadowOf(role).getNextStartedActivity());
		assertEquals(0, new Setting(role).isSetRoleAndGender());
	}
}
