/*
 * Robolectric tests of page mode (read mode 1) on comic 701. Each test uses
 * ReaderScreen.open(mode, comic, chapter, page index) and waits for the title. The pager holds an
 * item before page 1 and one after the last page, so item n shows page n. Moving past either end
 * loads the neighbouring chapter or, after the last chapter, the finish view. key sends a press
 * and release and then runs enough frames for the page change to finish.
 */
package com.ralnozo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.common.ReaderViewPager;

import org.junit.Before;
import org.junit.Test;

/** Page mode (read mode 1): ReaderViewPager, its taps and keys, the neighbouring chapters and the finish view. */
public class CCReaderActPageModeTest extends AppTestBase {

	@Before
	public void noHistory() throws Exception {
		// The history is forgotten so each open starts at the page asked, not a page stored by
		// another test.
		ReaderScreen.forgetHistory();
	}

	@Test
	public void pagesTurnBySwipeTapsAndKeysIntoTheNeighbouringChapters() {
		Activity reader = ReaderScreen.open(1, 701, 70012, 0).get();
		ReaderViewPager pager = (ReaderViewPager) reader.findViewById(R.id.portrait_reader);
		ReaderScreen.waitForTitle(reader, "第2话 1/3");
		ReaderScreen.waitForImage(pager);

		// A drag from 90% to 10% of the width moves forward one page.
		ReaderScreen.drag(reader, pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
		// A tap low on the right half turns forward, and one on the left half turns back.
		ReaderScreen.tapAt(reader, pager, 0.75f, 0.9f);
		ReaderScreen.waitForTitle(reader, "第2话 3/3");
		// Volume down on the last page of chapter 2 moves into chapter 3. The pager is rebuilt for
		// it, so its first page is item 1.
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		ReaderScreen.waitForTitle(reader, "第3话 1/3");
		assertEquals(1, pager.getCurrentItem());
		ReaderScreen.tapAt(reader, pager, 0.25f, 0.9f);
		ReaderScreen.waitForTitle(reader, "第2话 3/3");
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
	}

	@Test
	public void theMiddleTogglesTheBarsAndAZoomedPageStillTakesTaps() {
		Activity reader = ReaderScreen.open(1, 701, 70012, 1).get();
		ReaderViewPager pager = (ReaderViewPager) reader.findViewById(R.id.portrait_reader);
		View topBar = reader.findViewById(R.id.cc_reader_top_bar);
		ReaderScreen.waitForTitle(reader, "第2话 2/3");
		ImageView page = ReaderScreen.waitForImage(pager);

		// Taps in the middle toggle the bars instead of turning pages.
		ReaderScreen.tapAt(reader, pager, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, topBar.getVisibility());
		ReaderScreen.tapAt(reader, pager, 0.5f, 0.5f);
		assertEquals(View.GONE, topBar.getVisibility());

		float before = scale(page);
		ReaderScreen.doubleTap(reader, page);
		// A double tap enlarges the page's image matrix by more than 1.2 times. The following edge
		// tap must still turn the page.
		assertTrue("zoomed in", scale(page) > before * 1.2f);
		ReaderScreen.tapAt(reader, page, 0.75f, 0.9f);
		ReaderScreen.waitForTitle(reader, "第2话 3/3");
	}

	@Test
	public void pastTheLastChapterTheFinishViewRecommendsThreeComics() {
		Activity reader = ReaderScreen.open(1, 701, 70013, 2).get();
		ReaderViewPager pager = (ReaderViewPager) reader.findViewById(R.id.portrait_reader);
		ReaderScreen.waitForTitle(reader, "第3话 3/3");
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Item 4 follows page 3 of the last chapter and holds the finish view.
		assertEquals(4, pager.getCurrentItem());
		final GridView grid = (GridView) ReaderScreen.findShown(pager, R.id.recom_comic);
		Host.waitFor("three recommendations", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// The frames let the grid lay out its children before getChildAt(0) is used.
		Host.frames(reader, 100);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		Intent detail = shadowOf(reader).getNextStartedActivity();
		assertEquals(CCComicInfoAct.class.getName(), detail.getComponent().getClassName());
		// The first recommendation opens the detail of comic 1.
		assertEquals(1, detail.getIntExtra("comicId", 0));
	}

	private static void key(Activity reader, int code) {
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// 600 frames let the page animation complete before the caller checks the title.
		Host.frames(reader, 600);
	}

	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// The x-scale entry of the image matrix is the zoom factor the double-tap test compares.
		return values[Matrix.MSCALE_X];
	}
}
