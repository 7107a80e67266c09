/*
 * Tests LoginAct against the stub server. A login from the books header stores the user and
 * returns to the books tab, and bad input keeps the screen. A prompt shown over another stays for
 * its own time, and a login from the more tab's user centre goes on to the profile. submit is
 * shared with EditInfoActTest, which uses it to try the old and new password after a change, and
 * shown tells which tab fragment of the main screen is visible.
 */
package com.ralnozo.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.book.BooksFrg;
import com.ralnozo.app.ui.more.MoreFrg;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LoginActTest extends UserTestBase {

	/**
	 * Fills email then password and taps the login button without waiting, so callers follow it
	 * with waitPrompt or Host.waitFor when a server answer is expected.
	 */
	static void submit(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.login_txt_0)).setText(email);
		((EditText) login.findViewById(R.id.login_txt_1)).setText(password);
		Host.tap(login.findViewById(R.id.login_btn_1));
	}

	/**
	 * True only when a fragment of the given type is attached to the main screen and visible; used
	 * to tell which tab is current after returnTo.
	 */
	private static boolean shown(CCMainAct main, Class<?> tab) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(fragment) && fragment.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void loginFromBooksHeaderSavesUserAndReturnsToBooks() throws Exception {
		JsonObject user = serverUser("reader@mail.example", "secret1", "Reader");
		CCMainAct main = mainOnBooks();
		Host.tap(main.findViewById(R.id.books_btn_login_0));
		Activity login = Host.next(main);
		assertEquals(LoginAct.class, login.getClass());

		submit(login, "reader@mail.example", "secret1");
		Host.waitFor("logged in", login::isFinishing);
		// RESULT_LOGIN is the result handed back to the main screen, and the uid and ssid in
		// Setting must be exactly the ones the server gave this user.
		assertEquals(LoginAct.RESULT_LOGIN, shadowOf(login).getResultCode());
		assertTrue(UserData.getInstance().isLogin());
		Setting setting = new Setting(login);
		assertEquals(user.get("uid").getAsInt(), setting.getUid());
		assertEquals(user.get("ssid").getAsString(), setting.getSsid());
		assertEquals("reader@mail.example", setting.getUserName());
		assertEquals("Reader", setting.getNickName());
		assertTrue("favourites change broadcast", favouritesChanged());

		returnTo(main, login);
		assertTrue("books tab", shown(main, BooksFrg.class));
		assertEquals("Reader", text(main, R.id.books_btn_login_1));
	}

	@Test
	public void emptyFieldsUnknownUserAndWrongPasswordKeepTheScreen() throws Exception {
		serverUser("reader@mail.example", "secret1", "Reader");
		Activity login = Robolectric.buildActivity(LoginAct.class).setup().get();
		EditText email = (EditText) login.findViewById(R.id.login_txt_0);
		EditText password = (EditText) login.findViewById(R.id.login_txt_1);

		// Local checks come first: a blank email gives prompt 0 and an empty password prompt 1,
		// each with an error on its field and read without a wait.
		submit(login, " ", "secret1");
		assertEquals(text(R.string.login_prompt_0), prompt());
		assertNotNull(email.getError());
		submit(login, "reader@mail.example", "");
		assertEquals(text(R.string.login_prompt_1), prompt());
		assertNotNull(password.getError());

		// An unknown user and a wrong password are answered with prompts 2 and 3; the screen
		// stays, nobody is logged in and the uid remains -1.
		submit(login, "nobody@mail.example", "secret1");
		waitPrompt(R.string.login_prompt_2);
		submit(login, "reader@mail.example", "secret2");
		waitPrompt(R.string.login_prompt_3);
		assertFalse(login.isFinishing());
		assertFalse(UserData.getInstance().isLogin());
		assertEquals(-1, new Setting(login).getUid());
	}

	@Test
	public void aPromptShownOverAnotherStaysItsWholeTime() {
		Activity login = Robolectric.buildActivity(LoginAct.class).setup().get();
		// Prompt 0 shows, one second passes, prompt 1 replaces it, then 1.5 seconds more pass; at
		// 2.5 seconds from the first, prompt 1 must still be what prompt() reports, so the first
		// prompt's timing must not cut the second one short.
		submit(login, " ", "secret1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		submit(login, "reader@mail.example", "");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(text(R.string.login_prompt_1), prompt());
	}

	@Test
	public void loginFromUserCentreOpensTheProfile() throws Exception {
		serverUser("reader@mail.example", "secret1", "Reader");
		// No user is stored, only one on the server, so the user centre leads to LoginAct.
		CCMainAct main = Robolectric.buildActivity(CCMainAct.class).setup().get();
		Host.tap(main.findViewById(R.id.tab_btn_more));
		Host.tap(main.findViewById(R.id.menu_usercenter));
		Activity login = Host.next(main);
		assertEquals(LoginAct.class, login.getClass());

		submit(login, "reader@mail.example", "secret1");
		Host.waitFor("logged in", login::isFinishing);
		// After the login closes, the main screen must still be on the more tab and go on to start
		// the profile itself, which shows the nickname from the server.
		returnTo(main, login);
		assertTrue("more tab kept", shown(main, MoreFrg.class));
		Activity profile = Host.next(main);
		assertEquals(EditInfoAct.class, profile.getClass());
		assertEquals("Reader", text(profile, R.id.user_info_txt0));
	}
}
