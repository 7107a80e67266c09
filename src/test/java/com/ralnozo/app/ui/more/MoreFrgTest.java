/*
 * Checks the rows of the main activity's More tab: the screen each row opens, the update check's
 * dialog and toast, the user center's login-then-edit path, and the exit confirmation that ends
 * the process. openMore is the shared entry and is also used by CCSettingActTest; it starts
 * CCMainAct with no extras and then taps the More tab. Started activities, dialogs and toasts are
 * read back from Robolectric's shadows, so each step runs its queued work before the next assert.
 */
package com.ralnozo.app.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.CCWebBrowserAct;
import com.ralnozo.app.ui.down.DownAct;
import com.ralnozo.app.ui.user.EditInfoAct;
import com.ralnozo.app.ui.user.LoginAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class MoreFrgTest extends AppTestBase {

	/** CCMainAct as RoleAct starts it, on its More tab. */
	static Activity openMore() {
		// The intent carries no extras, so the More tab has to be tapped before any of its rows
		// can be found.
		Activity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), CCMainAct.class));
		Host.tap(main.findViewById(R.id.tab_btn_more));
		return main;
	}

	@Test
	public void rowsOpenTheirScreens() {
		Activity main = openMore();
		assertEquals("版本号: 1.0", ((Button) main.findViewById(R.id.menu_version)).getText().toString());
		Host.tap(main.findViewById(R.id.menu_appsetting));
		assertEquals(CCSettingAct.class, Host.next(main).getClass());
		Host.tap(main.findViewById(R.id.menu_cachemanage));
		assertEquals(DownAct.class, Host.next(main).getClass());
		Host.tap(main.findViewById(R.id.menu_about));
		Activity about = Host.next(main);
		assertEquals(CCWebBrowserAct.class, about.getClass());
		// The about row opens the browser activity with the about page's address in its url extra.
		assertEquals("http://api.comics.example:21889/android/about/info", about.getIntent().getStringExtra("url"));
		// the feedback stand-in opens nothing
		assertTrue(main.findViewById(R.id.menu_feedback).hasOnClickListeners());
		Host.tap(main.findViewById(R.id.menu_feedback));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void updateCheckShowsItsDialogAndTheAnswer() {
		Activity main = openMore();
		Host.tap(main.findViewById(R.id.menu_update));
		// The progress dialog is read from the shadow because by the time the tap returns the
		// answer has come and the dialog is closed.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertNotNull("progress dialog shown", dialog);
		assertEquals("正在检测升级..", shadowOf(dialog).getMessage().toString());
		// isShowing is false because the answer has already dismissed the dialog and shown its
		// toast.
		assertFalse(dialog.isShowing());
		assertEquals("没有更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateAnswerAfterTheTabHasGoneShowsNothing() {
		FragmentActivity main = (FragmentActivity) openMore();
		// Clicked directly, without idling, so the answer is handled only at Host.idle below,
		// after the fragment is removed.
		main.findViewById(R.id.menu_update).performClick();
		// the tab's fragment is gone before the answer comes
		for (Fragment frg : main.getSupportFragmentManager().getFragments()) {
			if (frg instanceof MoreFrg) {
				// commitNow removes the fragment at once, before Host.idle lets the answer
				// through.
				main.getSupportFragmentManager().beginTransaction().remove(frg).commitNow();
			}
		}
		Host.idle();
		// No toast at all: an answer that arrives for a removed fragment must show nothing.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userCenterLogsInFirstThenEditsInfo() throws Exception {
		// Registers this account with the server first, so the login below has credentials to
		// match.
		post("user/register", "email", "more@example.com", "password", "secret1", "repassword", "secret1", "nickname", "more");
		Activity main = openMore();
		Host.tap(main.findViewById(R.id.menu_usercenter));
		final Activity login = Host.next(main);
		assertEquals(LoginAct.class, login.getClass());
		((EditText) login.findViewById(R.id.login_txt_0)).setText("more@example.com");
		((EditText) login.findViewById(R.id.login_txt_1)).setText("secret1");
		Host.tap(login.findViewById(R.id.login_btn_1));
		// waitFor polls until the login screen finishes, which it does after the server accepts
		// the credentials.
		Host.waitFor("login", () -> login.isFinishing());
		// The login screen's result is handed to main by hand through its shadow; with it, main
		// goes on to start EditInfoAct.
		shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		assertEquals(EditInfoAct.class, Host.next(main).getClass());
		// logged in now: straight to EditInfoAct
		Host.tap(main.findViewById(R.id.menu_usercenter));
		assertEquals(EditInfoAct.class, Host.next(main).getClass());
		// log out again: UserData outlives the test
		UserData.getInstance().destroy((BaseActivity) login);
	}

	@Test
	public void exitAsksThenExitsThroughTheApp() {
		Activity main = openMore();
		Host.tap(main.findViewById(R.id.menu_exit));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出？", shadowOf(dialog).getTitle().toString());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// CccomicApp.exit() ends with System.exit(0): stop it there so the test JVM lives on
		final int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission check, so only exit is stopped.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// Records the code and throws, which unwinds out of the dialog's click through
				// Host.tap to the catch below.
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			Host.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
			// Reached only if the positive button did not lead to System.exit.
			fail("no exit");
		} catch (SecurityException e) {
		} finally {
			// The manager is removed in finally, so later tests run without it even when the tap
			// or an assert fails.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// The main activity was finished on the way to the exit.
		assertTrue(main.isFinishing());
	}
}
