/*
 * Covers the forgotten-password path. The login screen's link opens the server's page in
 * CCWebBrowserAct with isShowUrl false. InitPwdAct refuses a blank user name, and for a filled one
 * swaps its first panel for the second.
 */
package com.ralnozo.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCWebBrowserAct;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InitPwdActTest extends UserTestBase {

	@Test
	public void forgotLinkOpensTheServersPage() {
		Activity login = Robolectric.buildActivity(LoginAct.class).setup().get();
		Host.tap(login.findViewById(R.id.login_txt_3));
		Activity browser = Host.next(login);
		assertEquals(CCWebBrowserAct.class, browser.getClass());
		// The default of true makes a missing extra fail the check, so the browser must be given
		// isShowUrl explicitly as false.
		assertFalse(browser.getIntent().getBooleanExtra("isShowUrl", true));
		assertEquals("http://api.example:21889/android/user/zhaohui",
				shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void userNameIsAskedThenTheSecondPanelShows() {
		Activity initPwd = Robolectric.buildActivity(InitPwdAct.class).setup().get();
		EditText name = (EditText) initPwd.findViewById(R.id.initPwd_txt_0);
		// A name of only spaces is refused with txt_4 and an error on the field, and the second
		// panel stays GONE.
		name.setText("  ");
		Host.tap(initPwd.findViewById(R.id.initPwd_btn_1));
		assertEquals(text(R.string.initPwd_txt_4), prompt());
		assertNotNull(name.getError());
		assertEquals(View.GONE, initPwd.findViewById(R.id.initPwd_view_1).getVisibility());

		// A filled name hides view_0 and shows view_1 with txt_1 naming the address typed; no wait
		// is used, so the swap must happen within the tap.
		name.setText("me@mail.example");
		Host.tap(initPwd.findViewById(R.id.initPwd_btn_1));
		assertEquals(View.GONE, initPwd.findViewById(R.id.initPwd_view_0).getVisibility());
		assertEquals(View.VISIBLE, initPwd.findViewById(R.id.initPwd_view_1).getVisibility());
		assertEquals("已向me@mail.example发送找回密码的邮件，请查收", text(initPwd, R.id.initPwd_txt_1));
	}
}
