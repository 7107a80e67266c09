/*
 * Robolectric tests that start CCWebBrowserAct with the "url" and "isShowUrl" extras, then read
 * the WebView's shadow for the last loaded url and check the url bar, OK, the back key and the
 * header back button. With isShowUrl false the bar is read-only and shows the page title. With
 * true it shows the url and OK loads what is typed. With no url the activity only shows a toast.
 */
package com.ralnozo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class CCWebBrowserActTest extends AppTestBase {
	private static final String ABOUT = "http://api.comics.example:21889/android/about/info";

	/** CCWebBrowserAct with the extras its callers pass. */
	private static Activity open(String url, boolean isShowUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCWebBrowserAct.class);
		intent.putExtra("url", url);
		intent.putExtra("isShowUrl", isShowUrl);
		return Host.start(intent);
	}

	private static WebView web(Activity act) {
		return (WebView) act.findViewById(R.id.webview);
	}

	private static void back(Activity act) {
		// A whole press is sent, down then up, so one call of back counts as one press of the key.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The about row: a read-only bar showing the title, OK reloads the url; back walks the history, then closes. */
	@Test
	public void aboutPageBarIsReadOnlyAndOkReloads() {
		Activity act = open(ABOUT, false);
		WebView web = web(act);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(ABOUT, shadow.getLastLoadedUrl());
		EditText bar = (EditText) act.findViewById(R.id.browserurl);
		// With isShowUrl false the bar has no key listener, so it takes no typing, and it stays
		// empty until a title arrives.
		assertNull(bar.getKeyListener());
		assertEquals("", bar.getText().toString());
		// The test calls the chrome client's onReceivedTitle itself, as the WebView does when a
		// page reports its title.
		shadow.getWebChromeClient().onReceivedTitle(web, "关于我们");
		assertEquals("关于我们", bar.getText().toString());

		// a link in the page stays in this WebView; OK goes back to the url the activity was given
		String link = "http://api.comics.example:21889/pages/notice.html";
		// A true result, with the link then being the last loaded url, shows the client loads the
		// link in this same WebView.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadow.getLastLoadedUrl());
		Host.tap(act.findViewById(R.id.header_btn_ok));
		// OK ignores the bar, which holds the title here, and loads the intent's url again.
		assertEquals(ABOUT, shadow.getLastLoadedUrl());

		// With two history entries the first back press calls goBack once and keeps the activity
		// open; the second press finishes it.
		shadow.pushEntryToHistory(ABOUT);
		shadow.pushEntryToHistory(link);
		back(act);
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(act.isFinishing());
		back(act);
		assertTrue(act.isFinishing());
	}

	/** A transcoded chapter's source page: the bar shows the url, OK loads what is typed. */
	@Test
	public void urlBarLoadsWhatIsTyped() {
		String url = "http://api.comicservice.example:21889/sites/site2.html?charpterid=521";
		Activity act = open(url, true);
		ShadowWebView shadow = shadowOf(web(act));
		assertEquals(url, shadow.getLastLoadedUrl());
		EditText bar = (EditText) act.findViewById(R.id.browserurl);
		assertEquals(url, bar.getText().toString());

		bar.setText("api.comicservice.example:21889/sites/site1.html");
		Host.tap(act.findViewById(R.id.header_btn_ok));
		assertEquals("http://api.comicservice.example:21889/sites/site1.html", shadow.getLastLoadedUrl());
		bar.setText("https://api.comicservice.example:21889/sites/site2.html");
		Host.tap(act.findViewById(R.id.header_btn_ok));
		assertEquals("https://api.comicservice.example:21889/sites/site2.html", shadow.getLastLoadedUrl());
		// OK on an empty bar loads nothing, so the https url stays the last loaded.
		bar.setText("");
		Host.tap(act.findViewById(R.id.header_btn_ok));
		assertEquals("https://api.comicservice.example:21889/sites/site2.html", shadow.getLastLoadedUrl());

		Host.tap(act.findViewById(R.id.header_btn_back));
		assertTrue(act.isFinishing());
	}

	/**
	 * With no url extra the activity shows a toast, loads nothing, and one back press closes it.
	 */
	@Test
	public void noUrlOnlyToastsAndBackCloses() {
		Activity act = Host.start(new Intent(RuntimeEnvironment.getApplication(), CCWebBrowserAct.class));
		assertEquals("url参数不能为空!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(web(act)).getLastLoadedUrl());
		back(act);
		assertTrue(act.isFinishing());
	}
}
