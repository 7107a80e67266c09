/*
 * Requests a password reset for a username. The layout holds two panels, an input form and a sent
 * message, and openView shows one of them. Submit checks that the trimmed username is not empty.
 * It then hides the keyboard, fills the sent message with the username, switches panels and shows
 * a loading view. update takes no action on replies.
 */
package com.ralnozo.app.ui.user;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.util.ReplaceUtil;

public class InitPwdAct extends BaseActivity {
	/**
	 * Starts at -1 so that the first openView(0) call passes the equality check.
	 */
	private int curIndex = -1;

	protected void initView() {
		setContentView(R.layout.user_init_pwd);
		OnClickHandler clickHandler = new OnClickHandler();

		ImageView backBtn = (ImageView) findViewById(R.id.initPwd_btn_0);
		backBtn.setOnClickListener(clickHandler);
		Button submitBtn = (Button) findViewById(R.id.initPwd_btn_1);
		submitBtn.setOnClickListener(clickHandler);

		openView(0);
	}

	public void update(String type, Object data) {

	}

	/**
	 * Index 0 shows the input panel and hides the sent panel, and index 1 does the reverse. Any
	 * other index changes neither.
	 */
	private void openView(int index) {
		if (curIndex == index)
			return;

		LinearLayout inputPanel = (LinearLayout) findViewById(R.id.initPwd_view_0);
		LinearLayout sentPanel = (LinearLayout) findViewById(R.id.initPwd_view_1);
		switch (index) {
		case 0:
			inputPanel.setVisibility(View.VISIBLE);
			sentPanel.setVisibility(View.GONE);
			break;
		case 1:
			inputPanel.setVisibility(View.GONE);
			sentPanel.setVisibility(View.VISIBLE);
			break;
		}
	}

	private class OnClickHandler implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.initPwd_btn_0:
				finish();
				break;
			case R.id.initPwd_btn_1:
				EditText usernameEdit = (EditText) findViewById(R.id.initPwd_txt_0);
				String username = usernameEdit.getText().toString().trim();
				// Input is trimmed first, so "   " becomes "" and is rejected. The field gets
				// focus, an error, a prompt and the warning background. The break skips the send
				// steps.
				if (username.equals("")) {
					usernameEdit.requestFocus();
					usernameEdit.setError(getResText(R.string.initPwd_txt_4));
					showPrompt(R.string.initPwd_txt_4);
					usernameEdit.setBackgroundResource(R.drawable.edit_warn);
					break;
				}else{
					// A valid name drops focus and restores the normal background, which undoes an
					// earlier warning.
					usernameEdit.clearFocus();
					usernameEdit.setBackgroundResource(R.drawable.edit_selector);
				}
				//隐藏软键盘
				hideSoftKeyboard();
				
				TextView sentTxt = (TextView) findViewById(R.id.initPwd_txt_1);
				String template = getResText(R.string.initPwd_txt_3);
				// The template from initPwd_txt_3 is combined with the entered username by
				// ReplaceUtil before being shown.
				sentTxt.setText(ReplaceUtil.replace(template, username));
				openView(1);
				
				// Loading is shown only after the switch to the sent panel.
				showLoading(R.string.initPwd_txt_5);
				break;
			}
		}
	}
	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only while an input method is active. The window's token is
		// taken from its decor view, since no view may hold focus once the field has cleared it.
		if(imm.isActive()){
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
