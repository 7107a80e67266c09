/*
 * Robolectric tests of the scroll modes on RollReader: read mode 2 in portrait and read mode 3 in
 * landscape. Pages are children of the strip's first child, tagged with their chapter id and
 * position. The last child is the footer that loads the next chapter or reports a failure. The
 * helpers read those tags to list the pages, count preloaded pages below the screen, or find the
 * footer. read taps or presses keys until a given title shows.
 */
package com.ralnozo.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.common.RollReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The scroll modes (read mode 2 portrait, 3 landscape): RollReader, its header and footer. */
public class CCReaderActScrollModeTest extends AppTestBase {

	@Before
	public void noHistory() throws Exception {
		// The stored history is dropped so every open starts at the page passed to it.
		ReaderScreen.forgetHistory();
	}

	@Test
	public void portraitStripScrollsByTapsPageByPageThroughTheChaptersBothWays() {
		// Page index 1 of chapter 70011 is its last page, 2/2, and the strip must hold that page
		// tagged "70011:1".
		Activity reader = ReaderScreen.open(2, 701, 70011, 1).get();
		final RollReader strip = (RollReader) reader.findViewById(R.id.land_reader);
		ReaderScreen.waitForTitle(reader, "第1话 2/2");
		waitForPages(strip, "70011:1");

		// Taps in the middle toggle the top bar.
		ReaderScreen.tapAt(reader, strip, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.cc_reader_top_bar).getVisibility());
		ReaderScreen.tapAt(reader, strip, 0.5f, 0.5f);
		assertEquals(View.GONE, reader.findViewById(R.id.cc_reader_top_bar).getVisibility());
		// the zoom runs on a thread of its own, so it is waited for
		final int before = strip.getScrollY();
		ReaderScreen.doubleTap(reader, strip);
		Host.waitFor("zoomed in around the tap", () -> strip.getScrollY() > before + strip.getHeight() / 3);
		// read down and back while zoomed (a double tap zooms to twice the size), one page waits below
		read(reader, strip, 0.9f, "第2话 1/3");
		read(reader, strip, 0.1f, "第1话 1/2");
		// With the strip drawn at twice its size, at most one page may be loaded wholly below the
		// visible area.
		assertTrue(pages(strip) + " at " + strip.getScrollY(), pagesBelow(strip, 2) <= 1);
		final int zoomed = strip.getScrollY();
		ReaderScreen.doubleTap(reader, strip);
		// Zooming out must pull the scroll back by more than a third of the view's height.
		Host.waitFor("zoomed out", () -> strip.getScrollY() < zoomed - strip.getHeight() / 3);

		// Tapping low, step by step, to the last page of chapter 3 must pass every page of
		// chapters 2 and 3, so no page is skipped.
		List<String> titles = read(reader, strip, 0.9f, "第3话 3/3");
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("第2话 1/3", "第2话 2/3", "第2话 3/3",
				"第3话 1/3", "第3话 2/3", "第3话 3/3")));
		// At the end of the last chapter, the footer shows the no-newer-chapter text.
		assertEquals("到底啦，没有最新章节！", footerText(strip));
		titles = read(reader, strip, 0.1f, "第1话 1/2");
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("第2话 3/3", "第2话 1/3", "第1话 2/2")));
	}

	@Test
	public void landscapeStripOpensAtThePageTheSeekBarJumpsWithinItAndKeysScroll() {
		// Mode 3 opens the strip in landscape, wider than it is tall.
		Activity reader = ReaderScreen.open(3, 701, 70011, 0).get();
		RollReader strip = (RollReader) reader.findViewById(R.id.land_reader);
		ReaderScreen.waitForTitle(reader, "第1话 1/2");
		assertTrue(strip.getWidth() > strip.getHeight());
		// The middle tap shows the bars so the seek bar can be used.
		ReaderScreen.tapAt(reader, strip, 0.5f, 0.5f);
		SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seekbar);
		// Seeking to 2 shows page 2/2. The next chapter's first page, "70012:0", is then loaded
		// into the strip.
		ReaderScreen.seek(reader, seekBar, 2);
		ReaderScreen.waitForTitle(reader, "第1话 2/2");
		waitForPages(strip, "70012:0");
		ReaderScreen.seek(reader, seekBar, 1);
		assertEquals("1/2", ((TextView) reader.findViewById(R.id.seekbar_tip)).getText().toString());
		ReaderScreen.waitForTitle(reader, "第1话 1/2");
		// Passing 0 to read makes it scroll with volume-down presses instead of taps.
		List<String> titles = read(reader, strip, 0, "第3话 3/3");
		assertTrue(titles.toString(), titles.containsAll(Arrays.asList("第2话 1/3", "第3话 3/3")));
		assertEquals("到底啦，没有最新章节！", footerText(strip));
	}

	@Test
	public void theFooterRetriesAFailedLoadAsOftenAsTapped() {
		// read once online, so the chapter list and this chapter come from the cache once offline
		ActivityController<CCReaderAct> controller = ReaderScreen.open(1, 704, 70041, 0);
		ReaderScreen.waitForTitle(controller.get(), "第1话 1/2");
		controller.pause().stop().destroy();
		// Once offline, the reader has the cached chapter list and chapter, but the next chapter
		// fails to load in the footer.
		ReaderScreen.offline();
		Activity reader = ReaderScreen.open(2, 704, 70041, 0).get();
		final RollReader strip = (RollReader) reader.findViewById(R.id.land_reader);
		ReaderScreen.waitForTitle(reader, "第1话 1/2");
		View footer = footer(strip);
		final View error = footer.findViewById(R.id.loaderror);
		// Up to five taps near the bottom, each followed by 2000 frames, scroll far enough for the
		// footer to try the load and show its error.
		for (int i = 0; i < 5 && error.getVisibility() != View.VISIBLE; i++) {
			ReaderScreen.tapAt(reader, strip, 0.5f, 0.9f);
			Host.frames(reader, 2000);
		}
		assertEquals(View.VISIBLE, error.getVisibility());
		// A retry while still offline fails again, which shows that the button can be used more
		// than once.
		Host.tap(footer.findViewById(R.id.retry));
		Host.waitFor("the retry's failure", () -> error.getVisibility() == View.VISIBLE);
		Host.device();
		Host.tap(footer.findViewById(R.id.retry));
		// After Host.device(), a retry must bring the next chapter's first page, "70042:0", into
		// the strip.
		Host.waitFor("the next chapter's pages", () -> pages(strip).contains("70042:0"));
	}

	@Test
	public void aStripResumedOnAMissingPageRecordsThatPageAndReportsIt() throws Exception {
		// Page index 1 of chapter 70021 has no image on the server. Opening there shows the
		// strip's error tip.
		Activity reader = ReaderScreen.open(2, 702, 70021, 1).get();
		ReaderScreen.waitForTitle(reader, "第1话 2/3");
		final TextView tip = (TextView) reader.findViewById(R.id.land_reader).findViewById(R.id.cc_net_error_tip);
		Host.waitFor("the page's error", () -> tip.isShown());
		assertEquals("图片打不开.\n建议换个资源站看漫画或者联系管理员.", tip.getText().toString());
		// The reader reports the broken image with the chapter id and sid "1", and still stores
		// position 1 in the comic's history.
		Host.waitFor("the image report", () -> !server.feedback("image_excetion").isEmpty());
		Map<String, String> report = server.feedback("image_excetion").get(0);
		assertEquals("70021", report.get("charpterId"));
		assertEquals("1", report.get("sid"));
		assertEquals(1, ReadHistoryDb.getInstance(RuntimeEnvironment.getApplication()).getHistory(702).getPosition());
	}

	/**
	 * Taps the strip at {@code fy} of its height (0: presses volume down) until the title reads
	 * {@code last}; the titles seen on the way.
	 */
	private static List<String> read(Activity reader, RollReader strip, float fy, String last) {
		List<String> titles = new ArrayList<String>();
		// There are at most 40 steps, each given 2000 frames. If the title never arrives, the
		// assertion after the loop fails with the last title seen.
		for (int i = 0; i < 40 && !last.equals(ReaderScreen.title(reader)); i++) {
			if (fy > 0) {
				ReaderScreen.tapAt(reader, strip, 0.5f, fy);
			} else {
				reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
				reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
			}
			Host.frames(reader, 2000);
			titles.add(ReaderScreen.title(reader));
		}
		assertEquals(last, ReaderScreen.title(reader));
		return titles;
	}

	/** How many pages lie wholly below the screen, the strip drawn at {@code scale}. */
	private static int pagesBelow(RollReader strip, float scale) {
		ViewGroup strip0 = (ViewGroup) strip.getChildAt(0);
		// top is the running top edge of each child in unscaled layout units, summed from height
		// and vertical margins.
		int top = 0;
		int below = 0;
		for (int i = 0; i < strip0.getChildCount(); i++) {
			View view = strip0.getChildAt(i);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			// Only children tagged as pages are counted, which excludes the header and footer. For
			// example, with pages 1000 high, scale 2, scrollY 1500 and a view 800 high, the page
			// at top 1000 gives 2000, which is not past 2300, while the page at top 2000 gives
			// 4000, which is counted.
			if (view.getTag(R.id.adapterId) != null && top * scale > strip.getScrollY() + strip.getHeight()) {
				below++;
			}
			top += lp.height + lp.topMargin + lp.bottomMargin;
		}
		return below;
	}

	private static String footerText(RollReader strip) {
		return ((TextView) footer(strip).findViewById(R.id.title)).getText().toString();
	}

	/** The view after the strip's pages, where the next chapter loads. */
	private static View footer(RollReader strip) {
		ViewGroup strip0 = (ViewGroup) strip.getChildAt(0);
		// The footer is always the last child of the strip's content.
		return strip0.getChildAt(strip0.getChildCount() - 1);
	}

	/** "chapter:page" of each page in the strip, top down. */
	static List<String> pages(RollReader strip) {
		ViewGroup strip0 = (ViewGroup) strip.getChildAt(0);
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < strip0.getChildCount(); i++) {
			Object chapter = strip0.getChildAt(i).getTag(R.id.adapterId);
			if (chapter != null) {
				// The strings have the form "chapter:position", for example "70012:0", which is
				// the form waitForPages and the assertions match.
				pages.add(chapter + ":" + strip0.getChildAt(i).getTag(R.id.positionKey));
			}
		}
		return pages;
	}

	private static void waitForPages(final RollReader strip, final String page) {
		Host.waitFor("page " + page + " in the strip", () -> pages(strip).contains(page));
	}
}
