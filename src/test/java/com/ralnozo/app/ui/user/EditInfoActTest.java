/*
 * Drives the profile screen, EditInfoAct, against the stub server and the stored Setting values.
 * The tests cover loading the stored user, refusing edits while logged out, changing the nickname,
 * changing the password and logging out. Most tests first store a user through the base class,
 * then open the profile either directly or from the main screen's books header, and follow each
 * screen it starts with Host.next. Changes are checked in three places: the server's user record,
 * Setting, and what the profile and books header show once returnTo brings the earlier screen
 * back.
 */
package com.ralnozo.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.user.edit.SetNicknameAct;
import com.ralnozo.app.ui.user.edit.SetPwdAct;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditInfoActTest extends UserTestBase {

	/** The profile as the more tab's user centre opens it for a stored uid, once the user has loaded. */
	static Activity profile(final String nickname) {
		// The activity is built and set up at once while the user loads after it, so the wait on
		// the nickname field is what lets callers read the profile's other fields without racing
		// that load.
		final Activity profile = Robolectric.buildActivity(EditInfoAct.class).setup().get();
		Host.waitFor("profile loaded", () -> nickname.equals(text(profile, R.id.user_info_txt0)));
		return profile;
	}

	/** The main screen on the books tab, its header showing the stored user. */
	private static CCMainAct mainWithUser(final String nickname) {
		final CCMainAct main = mainOnBooks();
		// Waiting for the nickname in the header makes sure the main screen has picked up the
		// stored user before a test taps the header.
		Host.waitFor("header", () -> nickname.equals(text(main, R.id.books_btn_login_1)));
		return main;
	}

	@Test
	public void profileLoadsTheStoredUser() throws Exception {
		storedUser("profile@mail.example", "secret1", "Me");
		Activity profile = profile("Me");
		// txt1 must hold the email the user was stored with, and isLogin must be true after the
		// profile load, with no login screen involved.
		assertEquals("profile@mail.example", text(profile, R.id.user_info_txt1));
		assertTrue(UserData.getInstance().isLogin());
	}

	@Test
	public void editsAskForLoginWhenLoggedOut() {
		// No user is stored here, so the profile ends up logged out and shows prompt 7 once its
		// load finishes.
		Activity profile = Robolectric.buildActivity(EditInfoAct.class).setup().get();
		waitPrompt(R.string.user_info_prompt_7);
		assertEquals("未登陆", text(profile, R.id.user_info_txt0));
		// Each of the four edit buttons must answer with prompt 8 and start no screen; buttons 0
		// and 4 are not tapped here, since other tests use them to leave the profile and to log
		// out.
		for (int id : new int[] {R.id.user_info_btn1, R.id.user_info_btn2, R.id.user_info_btn3, R.id.user_info_btn5}) {
			Host.tap(profile.findViewById(id));
			assertEquals(text(R.string.user_info_prompt_8), prompt());
		}
		assertNull(shadowOf(profile).getNextStartedActivity());
		// The latest alert dialog still being the ProgressDialog shows that none of the taps
		// opened a dialog of its own.
		assertTrue("only the loading dialog", ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void newNicknameShowsOnProfileAndBooksHeader() throws Exception {
		storedUser("nick@mail.example", "secret1", "Me");
		CCMainAct main = mainWithUser("Me");
		// With a stored user, books_btn_login_1 leads to the profile; RegisterActTest taps the
		// same button with no user and gets LoginAct.
		Host.tap(main.findViewById(R.id.books_btn_login_1));
		Activity profile = Host.next(main);
		assertEquals(EditInfoAct.class, profile.getClass());
		Host.tap(profile.findViewById(R.id.user_info_btn2));
		Activity nick = Host.next(profile);
		assertEquals(SetNicknameAct.class, nick.getClass());
		EditText field = (EditText) nick.findViewById(R.id.user_info_txt0);
		assertEquals("Me", field.getText().toString());

		// A nickname of only spaces is refused with prompt 6 and the screen stays open for the
		// next try.
		field.setText("  ");
		Host.tap(nick.findViewById(R.id.user_info_btn1));
		assertEquals(text(R.string.user_info_prompt_6), prompt());
		field.setText("New Me");
		Host.tap(nick.findViewById(R.id.user_info_btn1));
		// Saving finishes SetNicknameAct; the new name must then be on the server and in Setting,
		// and must reach the profile and then the books header as each screen resumes.
		Host.waitFor("nickname saved", nick::isFinishing);
		assertEquals("New Me", server.user("nick@mail.example").nickname);
		assertEquals("New Me", new Setting(nick).getNickName());

		returnTo(profile, nick);
		assertEquals("New Me", text(profile, R.id.user_info_txt0));
		// btn0 closes the profile so the main screen resumes and redraws its header.
		Host.tap(profile.findViewById(R.id.user_info_btn0));
		returnTo(main, profile);
		assertEquals("New Me", text(main, R.id.books_btn_login_1));
	}

	@Test
	public void passwordChangeChecksOldPasswordAndTheNextLoginUsesTheNewOne() throws Exception {
		storedUser("pwd@mail.example", "secret1", "Me");
		Activity profile = profile("Me");
		Host.tap(profile.findViewById(R.id.user_info_btn3));
		Activity pwd = Host.next(profile);
		assertEquals(SetPwdAct.class, pwd.getClass());
		EditText old = (EditText) pwd.findViewById(R.id.user_info_txt0);
		EditText fresh = (EditText) pwd.findViewById(R.id.user_info_txt1);

		// The checks run in order: a missing old password gives prompt 5, a five-character new
		// password gives prompt 4, and only a complete pair with the wrong old password reaches
		// the server, answered with prompt 2 and an error on the old field.
		fresh.setText("secret2");
		Host.tap(pwd.findViewById(R.id.user_info_btn1));
		assertEquals(text(R.string.user_info_prompt_5), prompt());
		old.setText("wrong1");
		fresh.setText("12345");
		Host.tap(pwd.findViewById(R.id.user_info_btn1));
		assertEquals(text(R.string.user_info_prompt_4), prompt());
		fresh.setText("secret2");
		Host.tap(pwd.findViewById(R.id.user_info_btn1));
		waitPrompt(R.string.user_info_prompt_2);
		assertNotNull(old.getError());
		assertFalse(pwd.isFinishing());
		old.setText("secret1");
		Host.tap(pwd.findViewById(R.id.user_info_btn1));
		Host.waitFor("password changed", pwd::isFinishing);

		// A fresh LoginAct shows the change reached the server: the old password is refused with
		// login prompt 3 and the new one logs in.
		final Activity login = Robolectric.buildActivity(LoginAct.class).setup().get();
		LoginActTest.submit(login, "pwd@mail.example", "secret1");
		waitPrompt(R.string.login_prompt_3);
		LoginActTest.submit(login, "pwd@mail.example", "secret2");
		Host.waitFor("logged in", login::isFinishing);
	}

	@Test
	public void logoutClearsTheUser() throws Exception {
		storedUser("logout@mail.example", "secret1", "Me");
		CCMainAct main = mainWithUser("Me");
		Host.tap(main.findViewById(R.id.books_btn_login_0));
		Activity profile = Host.next(main);
		// Logout finishes the profile at once with no wait; the uid goes back to -1, the ssid is
		// cleared, the favourites broadcast is sent, and the books header falls back to
		// books_txt_0.
		Host.tap(profile.findViewById(R.id.user_info_btn4));
		assertTrue(profile.isFinishing());
		assertFalse(UserData.getInstance().isLogin());
		Setting setting = new Setting(profile);
		assertEquals(-1, setting.getUid());
		assertNull(setting.getSsid());
		assertTrue("favourites change broadcast", favouritesChanged());

		returnTo(main, profile);
		assertEquals(text(R.string.books_txt_0), text(main, R.id.books_btn_login_1));
	}
}
