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

/**
 * Two panels: view 0 asks for a username, view 1 shows text built from it.
 */
public class InitPwdAct extends BaseActivity {
	/**
	 * -1 means no panel shown yet, so the first openView(0) always runs.
	 */
	private int curIndex = -1;

	protected void initView() {
		setContentView(R.layout.user_init_pwd);
		OnClickHandler clickHandler = new OnClickHandler();

		ImageView btn0 = (ImageView) findViewById(R.id.initPwd_btn_0);
		btn0.setOnClickListener(clickHandler);
		Button btn1 = (Button) findViewById(R.id.initPwd_btn_1);
		btn1.setOnClickListener(clickHandler);

		openView(0);
	}

	public void update(String type, Object data) {

	}

	/**
	 * Shows exactly one panel. Other indexes change nothing.
	 */
	private void openView(int index) {
		if (curIndex == index)
			return;

		LinearLayout l0 = (LinearLayout) findViewById(R.id.initPwd_view_0);
		LinearLayout l1 = (LinearLayout) findViewById(R.id.initPwd_view_1);
		switch (index) {
		case 0:
			l0.setVisibility(View.VISIBLE);
			l1.setVisibility(View.GONE);
			break;
		case 1:
			l0.setVisibility(View.GONE);
			l1.setVisibility(View.VISIBLE);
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
				EditText t0 = (EditText) findViewById(R.id.initPwd_txt_0);
				String username = t0.getText().toString().trim();
				// An empty username after trimming marks the field, prompts, and stops before
				// switching panels.
				if (username.equals("")) {
					t0.requestFocus();
					t0.setError(getResText(R.string.initPwd_txt_4));
					showPrompt(R.string.initPwd_txt_4);
					t0.setBackgroundResource(R.drawable.edit_warn);
					break;
				}else{
					t0.clearFocus();
					t0.setBackgroundResource(R.drawable.edit_selector);
				}
				//隐藏软键盘
				hideSoftKeyboard();
				
				TextView t1 = (TextView) findViewById(R.id.initPwd_txt_1);
				String s = getResText(R.string.initPwd_txt_3);
				// The username is inserted into the template string before panel 1 is shown.
				t1.setText(ReplaceUtil.replace(s, username));
				openView(1);
				
				showLoading(R.string.initPwd_txt_5);
				break;
			}
		}
	}
	private void hideSoftKeyboard(){
		InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only while an input method is active. The window's token is
		// taken from its decor view, since no view may hold focus once the field has cleared it.
		if(m.isActive()){
			m.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
