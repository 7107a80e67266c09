/*
 * Drives the comment and reply screens against the server. Users and comments are created through
 * the server first, then CommentAct is opened and a row is tapped, which starts ReplyAct for that
 * comment. The first test checks what ReplyAct shows for the tapped comment and that another
 * comment shows none of those replies. The second logs in, posts replies through the input screen,
 * and hands each result back to the screen that started it. It then checks that the reply list and
 * the comment list's count text both reload.
 */
package com.ralnozo.app.ui.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.ui.comment.sub.CommentListView;
import com.ralnozo.app.ui.comment.sub.ReplyListView;

import org.junit.Test;

import java.util.Arrays;

public class ReplyActTest extends CommentTestBase {

	@Test
	public void tappedCommentShowsOverItsReplies() {
		UserVO a = register();
		UserVO b = register();
		comment(a, 7, 0, "top");
		// Only one comment exists on comic 7 at this point, so index 0 is "top", and its id
		// becomes the parent of the replies.
		long id = server.comments(7).get(0).id;
		comment(b, 7, id, "r1");
		comment(b, 7, id, "r2");
		comment(a, 7, 0, "quiet");

		CommentAct act = openComments(7, "短篇07");
		CommentListView comments = (CommentListView) act.findViewById(R.id.comment_gridView);
		// Only the two top-level comments are rows, and the later "quiet" comes first, so row 1 is
		// "top" with its two replies.
		assertEquals(Arrays.asList("回复(0)", "回复(2)"), rows(comments, R.id.commentItem_txt2));
		tapRow(comments, 1);
		Activity reply = Host.next(act);
		assertEquals(ReplyAct.class, reply.getClass());
		assertEquals(id, reply.getIntent().getLongExtra("id", 0));
		// ReplyAct runs its own list request, so the test waits again before reading any of its
		// views.
		waitLoaded();
		assertEquals(a.getData().getNickname(), text(reply, R.id.reply_txt_1));
		assertEquals("刚刚", text(reply, R.id.reply_txt_2));
		assertEquals("top", text(reply, R.id.reply_txt_3));
		assertEquals("回复(2)", text(reply, R.id.reply_txt_4));
		ReplyListView replies = (ReplyListView) reply.findViewById(R.id.reply_gridView);
		// Replies come newest first: r2 was posted after r1.
		assertEquals(Arrays.asList("r2", "r1"), rows(replies, R.id.replyItem_txt2));
		String name = b.getData().getNickname();
		assertEquals(Arrays.asList(name, name), rows(replies, R.id.replyItem_txt0));

		// another comment shows none of these replies
		tapRow(comments, 0);
		Activity quiet = Host.next(act);
		waitLoaded();
		assertEquals("quiet", text(quiet, R.id.reply_txt_3));
		assertTrue(rows((ReplyListView) quiet.findViewById(R.id.reply_gridView), R.id.replyItem_txt2).isEmpty());
	}

	@Test
	public void postedRepliesShowAndRaiseTheCommentsCount() {
		UserVO a = register();
		comment(a, 8, 0, "top");
		long id = server.comments(8).get(0).id;
		// Logging in after a's comment makes "me" the stored user, so replies are posted as "me"
		// and the second input screen addresses that name.
		UserVO me = login();

		CommentAct act = openComments(8, "短篇08");
		CommentListView comments = (CommentListView) act.findViewById(R.id.comment_gridView);
		tapRow(comments, 0);
		Activity reply = Host.next(act);
		waitLoaded();
		ReplyListView replies = (ReplyListView) reply.findViewById(R.id.reply_gridView);

		Host.tap(reply.findViewById(R.id.reply_btn_1));
		Activity input = Host.next(reply);
		assertEquals("回复 " + a.getData().getNickname(), text(input, R.id.comment_input_txt_0));
		send(input, "mine");
		// Handing the input screen's result to ReplyAct makes it request its list again, hence the
		// wait that follows.
		returnTo(input, reply);
		waitLoaded();
		assertEquals(Arrays.asList("mine"), rows(replies, R.id.replyItem_txt2));

		// tapping a reply answers its writer, still under the top comment
		tapRow(replies, 0);
		input = Host.next(reply);
		assertEquals("回复 " + me.getData().getNickname(), text(input, R.id.comment_input_txt_0));
		send(input, "again");
		returnTo(input, reply);
		waitLoaded();
		assertEquals(Arrays.asList("again", "mine"), rows(replies, R.id.replyItem_txt2));
		// Index 2 is the third post on comic 8, "again"; it answered a reply, yet its rootId must
		// still be the top comment.
		assertEquals(id, server.comments(8).get(2).rootId);

		Host.tap(reply.findViewById(R.id.reply_btn_0));
		// Closing ReplyAct hands its result to CommentAct, which reloads, so the top comment's
		// count text now shows both new replies.
		returnTo(reply, act);
		waitLoaded();
		assertEquals(Arrays.asList("回复(2)"), rows(comments, R.id.commentItem_txt2));
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
