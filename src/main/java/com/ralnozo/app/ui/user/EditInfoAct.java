/*
 * Shows the signed-in user's profile and starts edits of avatar, nickname and password, plus
 * logout and a collection sync. initView wires six views to one click handler. It then shows the
 * cached user at once, or requests the user by stored uid and waits. Answers arrive in update,
 * keyed by a type string: "GETUSER" refreshes the display, and other types are read as a
 * BaseResult status. Most actions go through isNormal first, so they only run while UserData
 * reports a login.
 */
package com.ralnozo.app.ui.user;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.biz.MyCollect;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.struct.BaseResult;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.common.AvatarImage;
import com.ralnozo.app.ui.user.edit.SetAvatar;
import com.ralnozo.app.ui.user.edit.SetNicknameAct;
import com.ralnozo.app.ui.user.edit.SetPwdAct;
import com.ralnozo.app.util.Setting;

public class EditInfoAct extends BaseActivity {
	private ImageView backBtn = null;
	private LinearLayout avatarBtn = null;
	private LinearLayout nicknameBtn = null;
	private LinearLayout passwordBtn = null;
	private TextView logoutBtn = null;
	private LinearLayout collectBtn = null;
	private AvatarImage avatarImg = null;
	private TextView nicknameTxt = null;
	private TextView usernameTxt = null;
	/**
	 * Created on demand. Each method that reads it first checks for null.
	 */
	private Setting setting = null;
	private SetAvatar setAvatar = null;

	protected void initView() {
		setContentView(R.layout.user_info);
		OnClickHandler clickHandler = new OnClickHandler();
		backBtn = (ImageView) findViewById(R.id.user_info_btn0);
		backBtn.setOnClickListener(clickHandler);
		avatarBtn = (LinearLayout) findViewById(R.id.user_info_btn1);
		avatarBtn.setOnClickListener(clickHandler);
		nicknameBtn = (LinearLayout) findViewById(R.id.user_info_btn2);
		nicknameBtn.setOnClickListener(clickHandler);
		passwordBtn = (LinearLayout) findViewById(R.id.user_info_btn3);
		passwordBtn.setOnClickListener(clickHandler);
		logoutBtn = (TextView) findViewById(R.id.user_info_btn4);
		logoutBtn.setOnClickListener(clickHandler);
		collectBtn = (LinearLayout) findViewById(R.id.user_info_btn5);
		collectBtn.setOnClickListener(clickHandler);
		nicknameTxt = (TextView) findViewById(R.id.user_info_txt0);
		usernameTxt = (TextView) findViewById(R.id.user_info_txt1);
		avatarImg = (AvatarImage) findViewById(R.id.user_info_img0);
		// Created here so that onActivityResult can always forward results to it.
		setAvatar = new SetAvatar(this);

		if (setting == null) {
			setting = new Setting(this);
		}
		// When not logged in, the reply to getUser comes back through update with type "GETUSER".
		// That call hides the loading view and runs setData.
		if (UserData.getInstance().isLogin()) {
			setData();
		} else {
			showLoading(R.string.user_info_txt_17);
			UserData.getInstance().getUser(this, setting.getUid());
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// setData runs on every returning result, so a nickname changed in SetNicknameAct (started
		// with request code 0) shows up here. The result is then passed on to SetAvatar.
		setData();
		setAvatar.callBack(requestCode, resultCode, data);
	}

	public void update(String type, Object data) {
		// Hidden first because every reply, whatever its type, ends the wait started by
		// showLoading.
		hideLoading();
		if (type == "GETUSER") {
			setData();
		} else {
			// Any reply other than "GETUSER" is cast to BaseResult. Status 1 does nothing, and
			// each listed code shows its own prompt.
			BaseResult vo = (BaseResult) data;
			switch (vo.getStatus()) {
			case 1:
				break;
			case 1000:
				showPrompt(R.string.user_info_prompt_0);
				break;
			case 1007:
				showPrompt(R.string.user_info_prompt_1);
				break;
			case 1005:
				showPrompt(R.string.user_info_prompt_2);
				break;
			case 1008:
				showPrompt(R.string.user_info_prompt_3);
				// For this status the stored user is cleared and this screen closed before the
				// login screen opens.
				UserData.getInstance().destroy(this);
				finish();
				Intent intent = new Intent(this, LoginAct.class);
				startActivity(intent);
				break;
			case 1004:
				showPrompt(R.string.user_info_prompt_4);
				break;
			default:
				// Only for an unlisted status on an "EDIT_AVATAR" reply, the user is fetched
				// again. The new thumbnail then arrives through the "GETUSER" path.
				if (type == "EDIT_AVATAR") {
					if (setting == null) {
						setting = new Setting(this);
					}
					UserData.getInstance().getUser(this, setting.getUid());
				}
			}

		}
	}

	private class OnClickHandler implements View.OnClickListener {
		/**
		 * Built on the first sync tap and reused by later taps.
		 */
		MyCollect myCollect = null;

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_info_btn0:
				finish();
				break;
			case R.id.user_info_btn4:
				// Logout clears the user data and simply closes. Unlike status 1008, it opens no
				// login screen.
				UserData.getInstance().destroy(EditInfoAct.this);
				finish();
				break;
			case R.id.user_info_btn1:
				if (isNormal()) {
					setAvatar.show();
				}
				break;
			case R.id.user_info_btn2:
				if (isNormal()) {
					Intent intent = new Intent(EditInfoAct.this,
							SetNicknameAct.class);
					startActivityForResult(intent, 0);
				}
				break;
			case R.id.user_info_btn3:
				if (isNormal()) {
					Intent intent = new Intent(EditInfoAct.this,
							SetPwdAct.class);
					startActivity(intent);
				}
				break;
			case R.id.user_info_btn5:
				if (isNormal()) {
					if (myCollect == null) {
						myCollect = new MyCollect(EditInfoAct.this);
					}
					showLoading(R.string.user_info_txt_14);
					// Both callbacks hide the loading view shown just above, then prompt success
					// or failure.
					myCollect.sync(new MyCollect.ISync() {
						@Override
						public void onSuccess() {
							hideLoading();
							showPrompt(R.string.user_info_txt_15);
						}

						@Override
						public void onFailure(String errorInfo) {
							hideLoading();
							showPrompt(R.string.user_info_txt_16);
						}
					});
				}
				break;
			}
		}
	}

	private void setData() {
		if (UserData.getInstance().isLogin()) {
			UserVO vo = UserData.getInstance().userVO;
			nicknameTxt.setText(vo.getData().getNickname());
			if (setting == null) {
				setting = new Setting(this);
			}
			usernameTxt.setText(setting.getUserName());
			String url = vo.getData().getUser_thumb();
			avatarImg.setSource(url);
		} else {
			// When logged out, both fields get placeholder text, the avatar gets an empty source,
			// and a prompt is shown.
			nicknameTxt.setText("未登陆");
			usernameTxt.setText("未登陆");
			avatarImg.setSource("");
			showPrompt(R.string.user_info_prompt_7);
		}
	}

	/**
	 * Returns true when logged in. Otherwise it prompts and returns false, and the caller skips
	 * its action.
	 */
	private boolean isNormal() {
		if (UserData.getInstance().isLogin())
			return true;
		showPrompt(R.string.user_info_prompt_8);
		return false;
	}
}
