package com.ralnozo.app.ui.comment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.app.AppTestBase;
import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.util.Setting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** Accounts and comments made on the server, and what the comment screens show. */
abstract class CommentTestBase extends AppTestBase {
	private static int users = 0;

	/** Registers a new user on the server. */
	static UserVO register() {
		users++;
		String email = "c" + users + "@mail.example";
		return new Gson().fromJson(post("user/register", "email", email, "nickname", "user" + users,
				"password", "secret1", "repassword", "secret1"), UserVO.class);
	}

	/** Registers a new user and keeps it as the app does after a login. */
	static UserVO login() {
		UserVO vo = register();
		UserData.getInstance().getUserSuccess(vo);
		Setting setting = new Setting(RuntimeEnvironment.getApplication());
		setting.saveNickName(vo.getData().getNickname());
		setting.saveUid(vo.getData().getUid());
		setting.saveSsid(vo.getData().getSsid());
		return vo;
	}

	/** Posts a comment (parentId 0) or a reply on the server as that user. */
	static void comment(UserVO user, int comicId, long parentId, String content) {
		post("comment/addComment", "uid", "" + user.getData().getUid(), "ssid", user.getData().getSsid(),
				"comicid", "" + comicId, "parent_id", "" + parentId, "content", content);
	}

	/** Opens a comic's comments with the extras the detail screen passes, and waits for them. */
	static CommentAct openComments(int comicId, String comicName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentAct.class);
		intent.putExtra("comicId", comicId);
		intent.putExtra("comicName", comicName);
		CommentAct act = (CommentAct) Host.start(intent);
		waitLoaded();
		return act;
	}

	/** Waits until the screen's list request has been answered (its loading dialog closes). */
	static void waitLoaded() {
		Host.waitFor("the list", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Finishes a child screen's part as the system does: its result goes back to the screen that started it. */
	static void returnTo(final Activity child, Activity parent) {
		Host.waitFor(child.getClass().getSimpleName() + " to close", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.idle();
	}

	/** The text a row shows in the given view, for each data row of the list. */
	static List<String> rows(PullToRefreshListView list, int textId) {
		ListView inner = list.getRefreshableView();
		ListAdapter adapter = inner.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = inner.getHeaderViewsCount(); i < adapter.getCount() - inner.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, inner);
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	/** Taps the i-th data row. */
	static void tapRow(PullToRefreshListView list, int i) {
		ListView inner = list.getRefreshableView();
		int position = inner.getHeaderViewsCount() + i;
		inner.performItemClick(inner.getAdapter().getView(position, null, inner), position, inner.getAdapter().getItemId(position));
		Host.idle();
	}

	/** Types into a CommentInputAct and taps its send button. */
	static void send(Activity input, String text) {
		((TextView) input.findViewById(R.id.comment_input_txt_1)).setText(text);
		Host.tap(input.findViewById(R.id.comment_input_btn_1));
	}

	/** The text of the tip on screen (BaseActivity.showPrompt), or null. */
	static String tip() {
		Host.idle();
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		String text = null;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			View message = v.findViewById(R.id.message);
			if (message instanceof TextView) {
				text = ((TextView) message).getText().toString();
			}
		}
		return text;
	}
}
