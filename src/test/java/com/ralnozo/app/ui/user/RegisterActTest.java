/*
 * Tests RegisterAct. A registration reached from the books header logs the new user in and closes
 * RegisterAct and then LoginAct. The local checks run in a fixed order before any request, and
 * refusals for a taken email and badly formed input show their prompts while the screen stays.
 * fill types the three fields and taps the register button without waiting, returning the same
 * activity.
 */
package com.ralnozo.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.api.ApiServer;

public class RegisterActTest extends UserTestBase {

	private static Activity fill(Activity register, String email, String password, String repassword) {
		((EditText) register.findViewById(R.id.register_txt_0)).setText(email);
		((EditText) register.findViewById(R.id.register_txt_1)).setText(password);
		((EditText) register.findViewById(R.id.register_txt_2)).setText(repassword);
		Host.tap(register.findViewById(R.id.register_btn_1));
		return register;
	}

	@Test
	public void registerLogsInSavesUserAndClosesBothScreens() {
		CCMainAct main = mainOnBooks();
		// With no stored user the header's login_1 button opens LoginAct, and its txt_2 link opens
		// RegisterAct.
		Host.tap(main.findViewById(R.id.books_btn_login_1));
		Activity login = Host.next(main);
		assertEquals(LoginAct.class, login.getClass());
		Host.tap(login.findViewById(R.id.login_txt_2));
		final Activity register = Host.next(login);
		assertEquals(RegisterAct.class, register.getClass());

		fill(register, "new@mail.example", "secret1", "secret1");
		// Success finishes RegisterAct with prompt 9; the server keeps the password as typed, and
		// Setting gets the server's uid and ssid, the email as user name, the default nickname and
		// an empty thumb.
		Host.waitFor("registered", register::isFinishing);
		assertEquals(text(R.string.register_prompt_9), prompt());
		ApiServer.User user = server.user("new@mail.example");
		assertEquals("secret1", user.password);
		Setting setting = new Setting(register);
		assertEquals(user.uid, setting.getUid());
		assertEquals(user.ssid, setting.getSsid());
		assertEquals("new@mail.example", setting.getUserName());
		assertEquals(text(R.string.common_default_name), setting.getNickName());
		assertEquals("", setting.getThumb());

		// Both screens close in turn: LoginAct comes back first, then the main screen, whose
		// header shows the default name.
		returnTo(login, register);
		returnTo(main, login);
		assertEquals(text(R.string.common_default_name), text(main, R.id.books_btn_login_1));
	}

	@Test
	public void checksRunInOrderBeforeAnyRequest() {
		Activity register = Robolectric.buildActivity(RegisterAct.class).setup().get();
		EditText email = (EditText) register.findViewById(R.id.register_txt_0);
		EditText password = (EditText) register.findViewById(R.id.register_txt_1);
		EditText repassword = (EditText) register.findViewById(R.id.register_txt_2);

		// Each fill gets past one more check, so the prompts trace the order: blank email 0, the
		// email a@b 5 even though its password 12 is shorter than the 12345 refused later with 7,
		// empty password 1, a five-character password 7, then a repeat that differs 2.
		fill(register, " ", "", "");
		assertEquals(text(R.string.register_prompt_0), prompt());
		assertNotNull(email.getError());
		fill(register, "a@b", "12", "12");
		assertEquals(text(R.string.register_prompt_5), prompt());
		fill(register, "a@b.cn", "", "");
		assertEquals(text(R.string.register_prompt_1), prompt());
		assertNotNull(password.getError());
		fill(register, "a@b.cn", "12345", "123456");
		assertEquals(text(R.string.register_prompt_7), prompt());
		fill(register, "a@b.cn", "123456", "1234567");
		assertEquals(text(R.string.register_prompt_2), prompt());
		assertNotNull(repassword.getError());
		// No dialog at all means none of the five taps sent a request, as a sent request shows the
		// loading dialog taken below.
		assertNull("no request sent", ShadowDialog.getLatestDialog());
		assertFalse(register.isFinishing());
	}

	@Test
	public void serverCodesShowTheirPromptsAndKeepTheScreen() throws Exception {
		serverUser("taken@mail.example", "secret1", "someone");

		// typing the password checks the email already entered
		Activity register = Robolectric.buildActivity(RegisterAct.class).setup().get();
		final EditText email = (EditText) register.findViewById(R.id.register_txt_0);
		email.setText("taken@mail.example");
		((EditText) register.findViewById(R.id.register_txt_1)).setText("s");
		// The check runs after the typing, so the wait is on the error appearing and the prompt is
		// read only then.
		Host.waitFor("taken email marked", () -> email.getError() != null);
		assertEquals(text(R.string.register_prompt_3), prompt());

		// the email typed last, so no check: the server's 1009
		register = Robolectric.buildActivity(RegisterAct.class).setup().get();
		((EditText) register.findViewById(R.id.register_txt_1)).setText("secret1");
		((EditText) register.findViewById(R.id.register_txt_2)).setText("secret1");
		final EditText email2 = (EditText) register.findViewById(R.id.register_txt_0);
		// The capital T makes it differ from the stored address as typed; the answer is still
		// prompt 3, but unlike the check above the email field gets no error.
		email2.setText("Taken@mail.example");
		Host.tap(register.findViewById(R.id.register_btn_1));
		// The loading dialog is taken right after the tap, and its closing is what marks the
		// server's answer as back.
		final Dialog loading = ShadowDialog.getLatestDialog();
		Host.waitFor("server's answer", () -> !loading.isShowing());
		assertEquals(text(R.string.register_prompt_3), prompt());
		assertNull(email2.getError());
		assertFalse(register.isFinishing());

		// These two use waitPrompt; the padded passwords differ as typed yet are answered with
		// prompt 7, not the mismatch prompt 2.
		fill(register, "a@b@mail.example", "secret1", "secret1");
		waitPrompt(R.string.register_prompt_5);
		fill(register, "ok@mail.example", "  12345 ", "12345 ");
		waitPrompt(R.string.register_prompt_7);
		assertFalse(register.isFinishing());
		// Only the user created at the start exists on the server and Setting holds no uid, so
		// none of the refusals registered or logged anyone in.
		assertEquals(1, server.users().size());
		assertTrue(new Setting(register).getUid() < 0);
	}
}
