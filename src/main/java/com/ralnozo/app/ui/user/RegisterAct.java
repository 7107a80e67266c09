/*
 * Registration screen: it checks an email-style username and a password entered twice, then passes
 * them to UserData.doRegister. Two text watchers give live feedback. Edits to the password field
 * start a username check through UserData.checkUser, and edits to the repeat field compare it with
 * the password and set its background. Results come back through update, which handles the
 * CHECKUSER notification apart from registration results. On success it sets result 1 and closes,
 * and LoginAct uses that result to close itself too.
 */
package com.ralnozo.app.ui.user;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.struct.CheckUserVO;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.ui.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterAct extends BaseActivity {
	
	private EditText usernameEdit = null;
	
	private EditText passwordEdit = null;
	
	private EditText repasswordEdit = null;

	@Override
	protected void initView() {
		// 初始化内容
		setContentView(R.layout.user_register);

		// Touch listeners are attached before the click listeners below. A view keeps both, since
		// the touch handler returns false.
		setAllViewListener((ViewGroup) findViewById(R.id.register_main));
		
		OnClickHandler clickHandler = new OnClickHandler();
		
		ImageView closeBtn = (ImageView) findViewById(R.id.register_btn_0);
		closeBtn.setOnClickListener(clickHandler);
		
		Button submitBtn = (Button) findViewById(R.id.register_btn_1);
		submitBtn.setOnClickListener(clickHandler);
		
		this.usernameEdit = (EditText) findViewById(R.id.register_txt_0);
		this.passwordEdit = (EditText) findViewById(R.id.register_txt_1);
		// Each password edit can trigger a username availability check. See OnPasswordChangeHandler.
		this.passwordEdit.addTextChangedListener(new OnPasswordChangeHandler());
		this.repasswordEdit = (EditText) findViewById(R.id.register_txt_2);
		this.repasswordEdit.addTextChangedListener(new OnRepasswordChangeHandler());
		// Only the repeat field submits on enter, done or send.
		this.repasswordEdit.setOnEditorActionListener(new OnActionHandler());
			
		
	}

	@Override
	public void update(String type, Object data) {
		// Loading is hidden for every notification, including username checks that never showed
		// it.
		hideLoading();
		
		if ("CHECKUSER" == type) {
			CheckUserVO checkVO = UserData.getInstance().checkUserVO;
			// A check result above 1 marks the username with the same message that registration
			// status 1009 uses. A result of 0 or 1, or a missing result, restores the normal
			// background.
			if (checkVO != null && checkVO.getData() > 1) {
				this.showEditPrompt(this.usernameEdit, R.string.register_prompt_3);
			} else {
				this.usernameEdit.setBackgroundResource(R.drawable.edit_selector);
			}
		}else {
			// Any type other than CHECKUSER is treated as a registration result.
			UserVO vo = UserData.getInstance().userVO;
			if (vo != null) {
				switch (vo.getStatus()) {
				
				// Status 1 leaves the form unchanged; statuses 1001 to 1005 and 1009 each show
				// their own prompt and keep the screen open.
				case 1 : 
					break;
					
				case 1001 :
					this.showPrompt(R.string.register_prompt_4);
					break; 
					
				case 1002 :
					this.showPrompt(R.string.register_prompt_5);
					break; 
					
				case 1003 :
					this.showPrompt(R.string.register_prompt_6);
					break; 
					
				case 1004 :
					this.showPrompt(R.string.register_prompt_7);
					break; 
					
				case 1005 :
					this.showPrompt(R.string.register_prompt_8);
					break; 
					
				case 1009 :
					this.showPrompt(R.string.register_prompt_3);
					break; 
					
				// Any other status is success: the prompt is shown, result 1 is set for
				// LoginAct.onActivityResult, and the screen closes.
				default : 
					this.showPrompt(R.string.register_prompt_9);
					this.setResult(1);
					this.finish();
					break;
					
				}
			}
		}
	}
	
	/**
	 * Same depth-first walk as in LoginAct: every group and leaf under register_main gets its own
	 * OnTouchHandler.
	 */
	private void setAllViewListener(ViewGroup vg) {
		for (int index = 0;index < vg.getChildCount();index++) {
			View view = vg.getChildAt(index);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				if (viewGroup != null) {
					viewGroup.setOnTouchListener(new OnTouchHandler());
					setAllViewListener(viewGroup);
				}
				
			} else {
				View tempView = vg.getChildAt(index);
				if (tempView != null) {
					tempView.setOnTouchListener(new OnTouchHandler());
				}
			}
		}
	}
	
	// 点击监听器
	private class OnClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.register_btn_0 : {//关闭
				finish();
				break;
			}
			
			case R.id.register_btn_1 : {//注册
				onSubmit();
				break;
			}
			
			default : break;
			
			}
		}
		
	}
	
	// 手触监听器
	private class OnTouchHandler implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On press, anything but the three text fields hides the keyboard; returning false
			// leaves normal click and focus handling intact.
			if(event.getAction() == MotionEvent.ACTION_DOWN){  
				
				switch (v.getId()) {
				
				case R.id.register_txt_0 : 
				case R.id.register_txt_1 :
				case R.id.register_txt_2 :
					break;
					
				default :
					hideSoftKeyboard();
					break;
					
				}
	        }  
			return false;
		}
		
	}
	
	// 软件盘控制
	private class OnActionHandler implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The key event may be null for soft-keyboard actions; in that case only the action id
			// decides.
			if (event != null) {
	            boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
	            boolean enterPressed = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				if (isDown && enterPressed) {
	                onSubmit();
	                return true;
	            }
	        }
	        // finish on done
	        boolean isDone = actionId == EditorInfo.IME_ACTION_DONE;
	        boolean isSend = actionId == EditorInfo.IME_ACTION_SEND;
	        if (isDone || isSend) {
	            onSubmit();
	            return true;
	        }
	        return false;
		}
		
	}
	
	private class OnPasswordChangeHandler implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			// Runs before every change to the password text, so typing a six-character password
			// can send up to six checks. A check starts only while no result is stored or the
			// stored result is 0 or more, and only when the username is not blank. A negative
			// stored result stops further checks.
			CheckUserVO vo = UserData.getInstance().checkUserVO;
			if (vo == null || vo.getData() >= 0) {
				String username = usernameEdit.getText().toString().trim();
				if (username.length() > 0) {
					UserData.getInstance().checkUser(RegisterAct.this, username);
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	}
	
	private class OnRepasswordChangeHandler implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			// Re-evaluated only when the repeat field changes. Later edits to the first password
			// don't update this background until the repeat field is edited again.
			if (checkPwd()) {
				repasswordEdit.setBackgroundResource(R.drawable.edit_selector);
			} else {
				repasswordEdit.setBackgroundResource(R.drawable.edit_warn);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	}
	
	private boolean checkPwd() {
		// Both values are trimmed, so "abc " and "abc" count as equal, and two empty fields also
		// match.
		String pwd = this.passwordEdit.getText().toString().trim();
		String pwd1 = this.repasswordEdit.getText().toString().trim();
		return (pwd.equals(pwd1));
	}
	
	//提交处理
	private void onSubmit() {
		//信息检查
		this.passwordEdit.clearFocus();
		this.repasswordEdit.clearFocus();
		
		// Checks run in a fixed order and stop at the first failure: email present, email format,
		// password present, password length, match with the repeat field, repeat length.
		if (this.usernameEdit.getText().toString().trim().equals("")) {//邮箱不能为空
			this.showEditPrompt(this.usernameEdit, R.string.register_prompt_0);
		} else if (!isEmail(this.usernameEdit.getText().toString().trim())) {// 邮箱格式错误
			this.showEditPrompt(this.usernameEdit, R.string.register_prompt_5);
		} else {
			this.usernameEdit.clearFocus();
			this.usernameEdit.setBackgroundResource(R.drawable.edit_selector);
			
			if (this.passwordEdit.getText().toString().trim().equals("")) {//密码不能为空
				this.showEditPrompt(this.passwordEdit, R.string.register_prompt_1);
			} else if(this.passwordEdit.getText().length() < 6) {//密码长度小于6
				this.showEditPrompt(this.passwordEdit, R.string.register_prompt_7);
			} else {
				this.passwordEdit.clearFocus();
				this.passwordEdit.setBackgroundResource(R.drawable.edit_selector);

				if (!checkPwd()) {//请输入相同密码
					this.showEditPrompt(this.repasswordEdit, R.string.register_prompt_2);
				} else if(this.repasswordEdit.getText().length() < 6) {//密码长度小于6
					this.showEditPrompt(this.repasswordEdit, R.string.register_prompt_7);
				} else {
					this.repasswordEdit.clearFocus();
					this.repasswordEdit.setBackgroundResource(R.drawable.edit_selector);
					
					String username = this.usernameEdit.getText().toString().trim();
					String password = this.passwordEdit.getText().toString().trim();
					String repassword = this.repasswordEdit.getText().toString().trim();
					//提交注册信息
					showLoading(R.string.register_txt_4);
					// The activity is the receiver; update hides the loading shown above and
					// handles the returned status.
					UserData.getInstance().doRegister(this, username, password, repassword);
				}
			}
		}
	}
	
	private boolean isEmail(String strEmail){
		String strPattern = ".+@.+\\.[a-z]+";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
	}
	
	/**
	 * Unlike LoginAct.showEditError, this requests focus without first making the field focusable
	 * in touch mode.
	 */
	private void showEditPrompt(EditText edit,int stringId) {
		edit.requestFocus();
		edit.setError(Html.fromHtml("<font color='#ff0000'>" + getResText(stringId) + "</font>"));
		showPrompt(stringId);
		edit.setBackgroundResource(R.drawable.edit_warn);
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Hides the keyboard only when an input method is active and a view has focus, because the
		// window token comes from that view.
		if(imm.isActive() && getCurrentFocus() != null){ 
		   imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0); 
		}
	}
	
}
