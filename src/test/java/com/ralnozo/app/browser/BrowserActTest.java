package com.ralnozo.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActTest extends AppTestBase {
	static final String NOTICE = "http://api.comics.example:21889/pages/notice.html";

	/** BrowserAct with its extras, as the host starts it. */
	static Activity open(String url, int pagetype) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserAct.class);
		intent.putExtra("url", url);
		intent.putExtra("pagetype", pagetype);
		return Host.start(intent);
	}

	/** The WebView inside the activity's BrowserView. */
	static WebView web(Activity act) {
		return (WebView) ((ViewGroup) act.findViewById(R.id.webView)).getChildAt(0);
	}

	/** Waits until the HEAD check has handed the url to the WebView. */
	static void waitLoaded(Activity act, final String url) {
		final WebView web = web(act);
		Host.waitFor("WebView asked to load " + url, () -> url.equals(shadowOf(web).getLastLoadedUrl()));
	}

	static boolean loadingShown(Activity act) {
		return act.findViewById(R.id.webView).findViewById(R.id.txt).isShown();
	}

	/** The error view's code line, or null while it is not shown. */
	static String errorShown(Activity act) {
		TextView code = (TextView) act.findViewById(R.id.webView).findViewById(R.id.txt1);
		return code.isShown() ? code.getText().toString() : null;
	}

	@Test
	public void headCheckLoadsThePageAndTitleBarFollowsScroll() {
		final Activity act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		waitLoaded(act, NOTICE);
		// the loading view stays until the WebView reports the page finished
		assertTrue(loadingShown(act));

		// default mode: the bar hides once the page is there and comes back as the page scrolls
		View titleBar = act.findViewById(R.id.titleBar);
		TextView title = (TextView) act.findViewById(R.id.titleTitle);
		assertEquals(View.GONE, titleBar.getVisibility());
		shadowOf(web(act)).getWebChromeClient().onReceivedTitle(web(act), "站务公告");
		web(act).scrollTo(0, 400);
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("站务公告", title.getText().toString());
		web(act).scrollTo(0, 5);
		assertEquals(View.GONE, titleBar.getVisibility());
	}

	@Test
	public void missingPageOrNoNetworkShowsTheErrorWithItsCode() {
		final Activity missing = open("http://api.comics.example:21889/pages/missing.html", BrowserAct.DEFAULT_TYPE);
		Host.waitFor("error view", () -> errorShown(missing) != null);
		Activity act = missing;
		assertEquals("错误码：404", errorShown(act));
		assertEquals("页面加载失败", ((TextView) act.findViewById(R.id.txt0)).getText().toString());
		assertFalse(loadingShown(act));
		assertNull(shadowOf(web(act)).getLastLoadedUrl());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		assertEquals("错误码：-10002", errorShown(act));
		assertEquals("网络不可用，请检查网络设置", ((TextView) act.findViewById(R.id.txt0)).getText().toString());
		assertNull(shadowOf(web(act)).getLastLoadedUrl());
	}

	/** BrowserClient: page start shows the loading view, finish hides it; an error stays past its finish. */
	@Test
	public void clientReportsStartFinishAndError() {
		Activity act = open(NOTICE, BrowserAct.DEFAULT_TYPE);
		waitLoaded(act, NOTICE);
		WebView web = web(act);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client instanceof BrowserClient);
		client.onPageStarted(web, NOTICE, null);
		assertTrue(loadingShown(act));
		client.onPageFinished(web, NOTICE);
		assertFalse(loadingShown(act));
		assertNull(errorShown(act));

		client.onPageStarted(web, NOTICE, null);
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", NOTICE);
		client.onPageFinished(web, NOTICE);
		assertEquals("错误码：" + WebViewClient.ERROR_HOST_LOOKUP, errorShown(act));
		assertFalse(loadingShown(act));
	}

	/** The back button shows the drawable named by number, the other while pressed, and closes. */
	@Test
	public void backButtonImagesAndClose() {
		final Activity act = open(NOTICE, BrowserAct.TOP_TYPE);
		final ImageView back = (ImageView) act.findViewById(R.id.backBtn);
		Host.waitFor("normal image", () -> pixel(back.getDrawable()) == NORMAL);
		back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Host.waitFor("pressed image", () -> pixel(back.getDrawable()) == PRESSED);
		back.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.waitFor("normal image", () -> pixel(back.getDrawable()) == NORMAL);
		assertTrue(act.isFinishing());
	}

	/** browser_back_normal (#5c6bc0) and browser_back_pressed (#26328c) as the app's RGB_565 image options decode them */
	private static final int NORMAL = 0xff5a69c6;
	private static final int PRESSED = 0xff21308c;

	private static int pixel(Drawable d) {
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
	}
}
