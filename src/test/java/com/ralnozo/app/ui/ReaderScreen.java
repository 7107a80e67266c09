package com.ralnozo.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.common.ReaderViewPager;
import com.ralnozo.app.util.Setting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The reader opened as the chapter lists open it, and a finger on its screen. */
final class ReaderScreen {

	/** Opens a chapter of source 1 in a read mode; a null position is left out as the detail screen does. */
	static ActivityController<CCReaderAct> open(int mode, int comicId, int charpterId, Integer position) {
		return start(mode, intent(comicId, 1, charpterId, position));
	}

	/** The intent the chapter lists start the reader with. */
	static Intent intent(int comicId, int comicSrcId, int charpterId, Integer position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCReaderAct.class);
		intent.putExtra("comicId", comicId);
		intent.putExtra("comicSrcId", comicSrcId);
		intent.putExtra("comicTitle", "阅读测试");
		intent.putExtra("comicThumb", "http://api.example:21889/images/thumb1.png");
		intent.putExtra("charpterId", charpterId);
		if (position != null) {
			intent.putExtra("position", position.intValue());
		}
		return intent;
	}

	static ActivityController<CCReaderAct> start(int mode, Intent intent) {
		new Setting(RuntimeEnvironment.getApplication()).setReadMode(mode);
		ActivityController<CCReaderAct> controller = Robolectric.buildActivity(CCReaderAct.class, intent).setup();
		if (mode == 3) {
			Host.turn(controller);
		}
		return controller;
	}

	/** Forgets what was read of the test comics (the history database outlives a test). */
	static void forgetHistory() throws Exception {
		for (int comicId = 701; comicId <= 705; comicId++) {
			ReadHistoryDb.getInstance(RuntimeEnvironment.getApplication()).removeHistory(comicId);
		}
	}

	/** Waits until the top bar's title (chapter title and n/N) reads {@code title}. */
	static void waitForTitle(final Activity reader, final String title) {
		final TextView view = (TextView) reader.findViewById(R.id.topbar_title);
		Host.waitFor("title " + title, () -> title.equals(view.getText().toString()));
	}

	static String title(Activity reader) {
		return ((TextView) reader.findViewById(R.id.topbar_title)).getText().toString();
	}

	/** A finger taps the view at (x, y) of its own, and the tap is confirmed once no second tap can follow. */
	static void tap(Activity reader, View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		Host.frames(reader, 400);
	}

	/** Taps the view at fractions of its width and height. */
	static void tapAt(Activity reader, View view, float fx, float fy) {
		tap(reader, view, view.getWidth() * fx, view.getHeight() * fy);
	}

	/** Two quick taps at the view's centre. */
	static void doubleTap(Activity reader, View view) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		Host.frames(reader, 100);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		Host.frames(reader, 600);
	}

	/** A finger drags across the view from (x0, y) to (x1, y) in 10 steps of 10 ms. */
	static void drag(Activity reader, View view, float x0, float x1, float y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++) {
			Host.frames(reader, 10);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
		Host.frames(reader, 600);
	}

	/** A finger taps the seek bar where it reads {@code progress}. */
	static void seek(Activity reader, SeekBar bar, int progress) {
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		tap(reader, bar, bar.getPaddingLeft() + width * progress / (float) bar.getMax(), bar.getHeight() / 2f);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The device loses its network (Host.device() brings it back). */
	static void offline() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The current page's image, once shown. */
	static ImageView waitForImage(final ReaderViewPager pager) {
		final ImageView[] image = new ImageView[1];
		Host.waitFor("the page's image", () -> {
			image[0] = (ImageView) findShown(pager, R.id.comicshow);
			return image[0] != null;
		});
		return image[0];
	}

	/** The shown view with that id on the pager's current page, or null. */
	static View findShown(ReaderViewPager pager, int id) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			View view = page.findViewById(id);
			if (page.getLeft() == pager.getScrollX() && view != null && view.isShown()) {
				return view;
			}
		}
		return null;
	}
}
