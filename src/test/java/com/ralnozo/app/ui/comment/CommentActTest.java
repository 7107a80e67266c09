/*
 * Walks the comment screens. A comic's detail opens CommentAct from a header button whose badge
 * counts the comic's comments, and CommentAct opens an input screen for new ones. Tests seed
 * comments on the test server or sign in, then check newest-first order and the fields of each
 * row. They also check the empty and list views and the input's login and empty-text rules. Paging
 * takes 30 rows, one more page comes at the end, and a pull down reloads the first page.
 */
package com.ralnozo.app.ui.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.comment.sub.CommentListView;
import com.ralnozo.app.ui.user.LoginAct;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class CommentActTest extends CommentTestBase {

	@Test
	public void detailBadgeOpensTheComicsCommentsNewestFirst() {
		UserVO user = register();
		comment(user, 2, 0, "first");
		// Posted second, so it must lead the list.
		comment(user, 2, 0, "second");

		Activity info = openDetail(2);
		// The badge shows the comic's comment count.
		assertEquals("2", badge(info).getText().toString());
		Activity act = Host.next(info);
		assertEquals(CommentAct.class, act.getClass());
		waitLoaded();

		assertEquals("《星海之歌》的评论", ((TextView) act.findViewById(R.id.comment_txt_0)).getText().toString());
		CommentListView list = (CommentListView) act.findViewById(R.id.comment_gridView);
		assertEquals(Arrays.asList("second", "first"), rows(list, R.id.commentItem_txt3));
		String name = user.getData().getNickname();
		assertEquals(Arrays.asList(name, name), rows(list, R.id.commentItem_txt0));
		// Fresh comments show the just-now label and no replies.
		assertEquals(Arrays.asList("刚刚", "刚刚"), rows(list, R.id.commentItem_txt1));
		assertEquals(Arrays.asList("回复(0)", "回复(0)"), rows(list, R.id.commentItem_txt2));
	}

	@Test
	public void postedCommentsShowOnTopAndRaiseTheBadge() {
		login();
		Activity info = openDetail(3);
		// Comic 3 has no comments: the badge shows 0 and the empty view comment_view_0 shows.
		assertEquals("0", badge(info).getText().toString());
		CommentAct act = (CommentAct) Host.next(info);
		waitLoaded();
		assertEquals(View.VISIBLE, act.findViewById(R.id.comment_view_0).getVisibility());

		// Each pass opens the input, sends the text, returns and waits for the reload, so the
		// later comment ends up on top.
		for (String text : new String[] {"one", "two"}) {
			Host.tap(act.findViewById(R.id.comment_btn_1));
			Activity input = Host.next(act);
			assertEquals("评论《铁拳传说》", ((TextView) input.findViewById(R.id.comment_input_txt_0)).getText().toString());
			send(input, text);
			returnTo(input, act);
			waitLoaded();
		}
		CommentListView list = (CommentListView) act.findViewById(R.id.comment_gridView);
		assertEquals(Arrays.asList("two", "one"), rows(list, R.id.commentItem_txt3));
		// Once comments exist, the list view comment_view_1 shows.
		assertEquals(View.VISIBLE, act.findViewById(R.id.comment_view_1).getVisibility());

		Host.tap(act.findViewById(R.id.comment_btn_0));
		returnTo(act, info);
		// Leaving CommentAct through comment_btn_0 brings back the detail, whose badge now counts
		// both new comments.
		assertEquals("2", badge(info).getText().toString());
	}

	@Test
	public void inputNeedsLoginAndText() {
		CommentAct act = openComments(4, "樱花物语");
		Host.tap(act.findViewById(R.id.comment_btn_1));
		Activity input = Host.next(act);
		// Logged out, the input screen starts LoginAct at once.
		Activity login = Host.next(input);
		assertEquals(LoginAct.class, login.getClass());
		Host.tap(login.findViewById(R.id.login_btn_0));
		returnTo(login, input);
		// Leaving the login screen through login_btn_0 also ends the input screen.
		assertTrue(input.isFinishing());

		login();
		Host.tap(act.findViewById(R.id.comment_btn_1));
		input = Host.next(act);
		// Logged in, the input screen starts nothing.
		assertNull(shadowOf(input).getNextStartedActivity());
		send(input, "   ");
		// Text of spaces alone counts as empty and keeps the screen open.
		assertEquals("评论内容不能为空", tip());
		assertFalse(input.isFinishing());

		// a session the server does not know
		new Setting(input).saveSsid("stale");
		send(input, "hello");
		// The server rejects the stale session, the screen stays open and nothing is stored for
		// comic 4.
		Host.waitFor("the answer", () -> "用户未登录".equals(tip()));
		assertFalse(input.isFinishing());
		assertTrue(server.comments(4).isEmpty());
	}

	@Test
	public void pagesAppendAtTheEndAndReloadsReplaceThem() {
		UserVO user = register();
		// Seeds 31 comments, c1 to c31, with c31 the newest, so page 1 holds c31 down to c2.
		for (int i = 1; i <= 31; i++) {
			comment(user, 5, 0, "c" + i);
		}
		CommentAct act = openComments(5, "风之剑客");
		CommentListView list = (CommentListView) act.findViewById(R.id.comment_gridView);
		assertEquals(30, rows(list, R.id.commentItem_txt3).size());
		assertEquals("c31", rows(list, R.id.commentItem_txt3).get(0));

		// scrolled to the end
		AbsListView inner = list.getRefreshableView();
		list.onScroll(inner, 0, 32, 32);
		// The list is fed a scroll showing all 32 children and then an idle state, after which
		// page 2 must append c1 at position 30.
		list.onScrollStateChanged(inner, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Host.waitFor("page 2", () -> rows(list, R.id.commentItem_txt3).size() == 31);
		assertEquals("c1", rows(list, R.id.commentItem_txt3).get(30));

		pullDown(list);
		Host.waitFor("the reload", () -> !list.isRefreshing());
		// A pull-down reload replaces the rows with page 1 again instead of appending to them.
		assertEquals(30, rows(list, R.id.commentItem_txt3).size());
		assertEquals("c31", rows(list, R.id.commentItem_txt3).get(0));

		// another comic shows none of these
		CommentAct other = openComments(6, "月下密语");
		// Comic 6 has none: the empty view shows and the list is hidden.
		assertEquals(View.VISIBLE, other.findViewById(R.id.comment_view_0).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.comment_view_1).getVisibility());
	}

	/** Opens a comic's detail as the app's lists do, then taps its comment button once the comic has loaded. */
	private static Activity openDetail(int comicId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCComicInfoAct.class);
		intent.putExtra("comicId", comicId);
		// The shared ComicInfoData must hold the id as well as the intent extra.
		ComicInfoData.getInstance().comicId = comicId;
		final Activity info = Host.start(intent);
		Host.waitFor("the comic", () -> {
			// The button is tapped again on each check until a start is queued; peek leaves that
			// intent in place for the caller to take.
			Host.tap(info.findViewById(R.id.header_btn_down));
			return shadowOf(info).peekNextStartedActivity() != null;
		});
		return info;
	}

	private static TextView badge(Activity info) {
		ViewGroup frame = (ViewGroup) info.findViewById(R.id.header_btn_down).getParent();
		// The badge is the last child of the header button's parent frame.
		return (TextView) frame.getChildAt(frame.getChildCount() - 1);
	}

	/** A finger drags the list down from its top and lets go. */
	private static void pullDown(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// All events share one time; moves go from y 60 to 630 in 30-pixel steps (20 moves), and
		// the lift comes at y 650.
		for (int y = 60; y <= 650; y += 30) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 650, 0));
		Host.idle();
	}
}
