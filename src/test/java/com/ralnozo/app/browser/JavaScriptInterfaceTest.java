/*
 * Drives the page bridge on a BrowserAct's WebView as page script would: each test opens the
 * notice page, takes the bridge from the WebView shadow, calls it, and checks toasts, dialogs,
 * started intents or the last loaded URL. Calls back into the page show up as "javascript:" URLs,
 * so lastUrl is how callbacks are seen.
 */
package com.ralnozo.app.browser;

import static com.ralnozo.app.browser.BrowserActTest.NOTICE;
import static com.ralnozo.app.browser.BrowserActTest.open;
import static com.ralnozo.app.browser.BrowserActTest.waitLoaded;
import static com.ralnozo.app.browser.BrowserActTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's bridge, window.MengWu, called as a page calls it. */
public class JavaScriptInterfaceTest extends AppTestBase {
	private static final String SITE = "http://api.comicservice.example:21889/sites/site1.html";

	/**
	 * The bridge is looked up by the name it was added to the WebView under, and the cast fails if
	 * another object was registered there.
	 */
	private static JavaScriptInterface bridge(Activity act) {
		return (JavaScriptInterface) shadowOf(web(act)).getJavascriptInterface("MengWu");
	}

	/** Runs a call on a thread of its own, as the WebView's bridge thread runs the page's calls. */
	private static void onBridge(Runnable call) throws Throwable {
		// A one-slot array lets the lambda hand back what it threw, since a lambda can capture
		// only effectively final locals.
		final Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		}, "JavaBridge");
		t.start();
		// Joining before reading thrown[0] waits for the call and makes the thread's write visible
		// here; rethrowing turns an error on the bridge thread into a failure of the test.
		t.join();
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/**
	 * The shadow keeps the last URL loaded, so a tap that loads nothing leaves the previous URL in
	 * place, which the last alert check relies on.
	 */
	private static String lastUrl(Activity act) {
		Host.idle();
		return shadowOf(web(act)).getLastLoadedUrl();
	}

	@Test
	public void setConfBuildsTitleButtonsThatCallThePage() throws Throwable {
		Activity act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		waitLoaded(act, NOTICE);
		JavaScriptInterface bridge = bridge(act);
		// The first config has a label and becomes a Button showing it; the second names two
		// images and becomes a BarButton. Each button's "fun" is what its tap calls, so "share"
		// yields javascript:share().
		onBridge(() -> bridge.setConf("{\"btnConfs\":[{\"label\":\"分享\",\"fun\":\"share\"},"
				+ "{\"normalUrl\":\"drawable://2130837576\",\"focusedUrl\":\"drawable://2130837577\",\"fun\":\"fav\"}]}"));
		Host.idle();
		ViewGroup buttons = (ViewGroup) act.findViewById(R.id.titleBtn);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		assertEquals(2, buttons.getChildCount());
		assertEquals("分享", ((Button) buttons.getChildAt(0)).getText().toString());
		assertTrue(buttons.getChildAt(1) instanceof BarButton);
		Host.tap(buttons.getChildAt(0));
		assertEquals("javascript:share()", lastUrl(act));
		Host.tap(buttons.getChildAt(1));
		assertEquals("javascript:fav()", lastUrl(act));
	}

	@Test
	public void refreshLoadsAnotherUrlInPlace() throws Throwable {
		Activity act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		waitLoaded(act, NOTICE);
		// The same screen loads the new URL and stays open rather than finishing.
		onBridge(() -> bridge(act).refresh(SITE));
		waitLoaded(act, SITE);
		assertFalse(act.isFinishing());
	}

	@Test
	public void openWindowStartsABrowserWithTheParams() {
		Activity act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		waitLoaded(act, NOTICE);
		JavaScriptInterface bridge = bridge(act);
		bridge.clearParam();
		bridge.openWindow(SITE);
		Intent plain = shadowOf(act).getNextStartedActivity();
		assertEquals(BrowserAct.class.getName(), plain.getComponent().getClassName());
		assertEquals(SITE, plain.getStringExtra("url"));

		bridge.clearParam();
		// Params set between clearParam and openWindow travel as extras on the started intent, as
		// the "from" extra on the second screen shows.
		bridge.setIntParam("pagetype", BrowserAct.TOP_TYPE);
		bridge.setStringParam("from", "notice");
		bridge.openWindow(SITE);
		Activity second = Host.next(act);
		assertEquals("notice", second.getIntent().getStringExtra("from"));
		waitLoaded(second, SITE);
		// top mode keeps its title bar once the page is there
		assertEquals(View.VISIBLE, second.findViewById(R.id.titleBar).getVisibility());

		// Naming a callback makes openWindow start the screen for a result with
		// BrowserAct.REQUEST_CODE.
		bridge.openWindow(SITE, "onBack");
		assertEquals(BrowserAct.REQUEST_CODE, shadowOf(act).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void alertsShowAndCallBackWithTheButton() {
		Activity act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		waitLoaded(act, NOTICE);
		JavaScriptInterface bridge = bridge(act);
		bridge.flyAlert("已收藏");
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		// errAlert maps a numeric code to a message; code 1010 gives the toast asserted next.
		bridge.errAlert(1010);
		assertEquals("用户未登录", ShadowToast.getTextOfLatestToast());

		// With one button its text fills btn0 and btn2 is hidden; the tap closes the dialog and
		// calls back with the slot index: javascript:onOk(0).
		bridge.alert("提示", "确定要删除吗？", "确定", "onOk");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定要删除吗？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn2).getVisibility());
		Host.tap(dialog.findViewById(R.id.btn0));
		assertFalse(dialog.isShowing());
		assertEquals("javascript:onOk(0)", lastUrl(act));

		// With two buttons the second pair goes into btn2 while btn1 is hidden, so cancel calls
		// back with index 2, not 1.
		bridge.alert("提示", "保存吗？", "保存", "onSave", "取消", "onCancel");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.btn1).getVisibility());
		Host.tap(dialog.findViewById(R.id.btn2));
		assertEquals("javascript:onCancel(2)", lastUrl(act));

		// With three pairs the middle one fills btn1, whose tap calls onLater(1).
		bridge.alert("提示", "选择", "是", "onYes", "稍后", "onLater", "否", "onNo");
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("稍后", ((Button) dialog.findViewById(R.id.btn1)).getText().toString());
		Host.tap(dialog.findViewById(R.id.btn1));
		assertEquals("javascript:onLater(1)", lastUrl(act));

		// a page may name no function for the button: the tap only closes the alert
		bridge.alert("提示", "已保存", "好", null);
		dialog = ShadowDialog.getLatestDialog();
		Host.tap(dialog.findViewById(R.id.btn0));
		assertFalse(dialog.isShowing());
		// No URL was loaded, so the last one is still the previous alert's callback.
		assertEquals("javascript:onLater(1)", lastUrl(act));
	}

	@Test
	public void userAndData() {
		Activity act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		JavaScriptInterface bridge = bridge(act);
		// getUser is null while no uid is saved; after the Setting values are saved it returns
		// them as JSON, though the bridge existed before they were.
		assertNull(bridge.getUser());
		Setting setting = new Setting(RuntimeEnvironment.getApplication());
		setting.saveUid(1301);
		setting.saveSsid("s1301");
		setting.saveNickName("bridge");
		JsonObject user = JsonParser.parseString(bridge.getUser()).getAsJsonObject();
		assertEquals(1301, user.get("uid").getAsInt());
		assertEquals("s1301", user.get("ssid").getAsString());
		assertEquals("bridge", user.get("nickname").getAsString());

		// getData is null until setData, then gives back the same string.
		assertNull(bridge.getData());
		bridge.setData("{\"page\":2}");
		assertEquals("{\"page\":2}", bridge.getData());
	}
}
