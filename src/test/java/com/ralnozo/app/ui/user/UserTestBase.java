package com.ralnozo.app.ui.user;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.util.Setting;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/** Account screens' tests: prompts read off the window, results handed back, users made on the server. */
public abstract class UserTestBase extends AppTestBase {

	/** UserData is a singleton that outlives a test: each starts and ends logged out. */
	@Before
	@After
	public void loggedOut() {
		UserData.getInstance().getUserSuccess(null);
		UserData.getInstance().checkUserVO = null;
	}

	/** The text of the prompt (Tips) now on the window, or null. */
	protected static String prompt() {
		Context app = RuntimeEnvironment.getApplication();
		String text = null;
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : wm.getViews()) {
			TextView message = (TextView) view.findViewById(R.id.message);
			if (message != null) {
				text = message.getText().toString();
			}
		}
		return text;
	}

	protected static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the prompt shows the string. */
	protected static void waitPrompt(final int resId) {
		Host.waitFor("prompt " + text(resId), () -> text(resId).equals(prompt()));
	}

	/** Whether the favourites-change broadcast was sent. */
	protected static boolean favouritesChanged() {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.mycollect.data.change".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Hands the result of a finished screen back to the screen that started it, as the system does. */
	protected static void returnTo(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.idle();
	}

	/** The main screen on its books tab. */
	protected static CCMainAct mainOnBooks() {
		CCMainAct main = Robolectric.buildActivity(CCMainAct.class).setup().get();
		Host.tap(main.findViewById(R.id.tab_btn_book));
		return main;
	}

	/** Registers a user on the server, as another device would; returns its data (uid, ssid, ...). */
	protected static JsonObject serverUser(String email, String password, String nickname) throws IOException {
		String query = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password + "&repassword=" + password
				+ "&nickname=" + URLEncoder.encode(nickname, "UTF-8");
		URL url = new URL("http://api.example:21889/android/user/register?" + query);
		try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
			return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
		}
	}

	/** The device remembers a user from an earlier run: uid, ssid and account name in Setting. */
	protected static JsonObject storedUser(String email, String password, String nickname) throws IOException {
		JsonObject user = serverUser(email, password, nickname);
		Setting setting = new Setting(RuntimeEnvironment.getApplication());
		setting.saveUid(user.get("uid").getAsInt());
		setting.saveSsid(user.get("ssid").getAsString());
		setting.saveUserName(email);
		return user;
	}
}
