/*
 * Login screen: it validates the username and password fields, passes them to UserData.doLogin,
 * and reacts to the result in update when the LOGIN notification arrives. Input reaches onSubmit
 * from the login button, or from an enter, done or send action on the password field. The loading
 * indicator that onSubmit shows is hidden in update's LOGIN branch. Every view in the login_main
 * tree gets a touch handler, so tapping outside the two text fields hides the soft keyboard. The
 * register link starts RegisterAct for a result, and a result code of 1 from it closes this screen
 * as well.
 */
package com.ralnozo.app.ui.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.struct.UserVO;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.CCWebBrowserAct;
import com.ralnozo.app.ui.more.MoreFrg;

public class LoginAct extends BaseActivity {
	
	/**
	 * Result code set when a login finishes, except when the screen was opened with
	 * MoreFrg.REQUEST_LOGIN.
	 */
	public static final int RESULT_LOGIN = 2000;
	
	private ImageView closeBtn = null;
	
	private Button submitBtn = null;
	
	private EditText usernameEdit = null;
	
	private EditText passwordEdit = null;
	
	private TextView registerText = null;
	
	private TextView forgotText = null;
	
	/**
	 * Holds the content of the other-login dialog. It stays null until that dialog is built, and
	 * OnDialogHandler reads its two text fields from it.
	 */
	private View wxView = null;
	
	private LinearLayout otherLayout = null;
	
	/** 请求码 */
	private int requestCode = 0;

	@Override
	protected void initView() {
		//初始化内容
		setContentView(R.layout.user_login);
		
		// Falls back to 0 when the starting intent has no requestCode extra, so in that case the
		// result code is set on a finishing login.
		requestCode = this.getIntent().getIntExtra("requestCode", 0);
		
		this.otherLayout = (LinearLayout) findViewById(R.id.login_other);
		// The other-login row starts hidden; the dialog case in OnClickHandler opens only from a
		// view with the login_other id.
		this.otherLayout.setVisibility(View.GONE);
		
		OnClickHandler clickHandler = new OnClickHandler();
		
		//初始化主界面
		this.closeBtn = (ImageView) findViewById(R.id.login_btn_0);
		this.closeBtn.setOnClickListener(clickHandler);
		
		this.submitBtn = (Button) findViewById(R.id.login_btn_1);
		this.submitBtn.setOnClickListener(clickHandler);
		
		this.usernameEdit = (EditText) findViewById(R.id.login_txt_0);
		this.passwordEdit = (EditText) findViewById(R.id.login_txt_1);
		// Only the password field listens for editor actions, so enter on it submits the form
		// directly.
		this.passwordEdit.setOnEditorActionListener(new OnActionHandler());
		
		this.registerText = (TextView) findViewById(R.id.login_txt_2);
		this.registerText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		this.registerText.setOnClickListener(clickHandler);
		
		this.forgotText = (TextView) findViewById(R.id.login_txt_3);
		this.forgotText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		this.forgotText.setOnClickListener(clickHandler);
		
		// Wires touch handling over the whole layout tree after the individual click listeners are
		// set.
		setAllViewListener((ViewGroup) findViewById(R.id.login_main));
	}

	@Override
	public void update(String type, Object data) {
		// Any type other than LOGIN is ignored.
		switch (type) {
		
		case "LOGIN" : {
			// Hides loading before checking the result, so the indicator also clears when userVO
			// is null.
			this.hideLoading();
			UserVO vo = UserData.getInstance().userVO;
			if (vo != null) {
				switch (vo.getStatus()) {
				
				// Status 1 leaves the screen open with no message; 1001 and 1005 show their
				// prompts and keep it open.
				case 1 : 
					break;
					
				case 1001 :
					this.showPrompt(R.string.login_prompt_2);
					break; 
				
				case 1005 :
					this.showPrompt(R.string.login_prompt_3);
					break;
					
				// Every other status counts as a finished login. For example, status 0 with
				// requestCode 0 sets RESULT_LOGIN (2000) and closes, while with
				// MoreFrg.REQUEST_LOGIN the screen closes without setting a result.
				default : 
					if (this.requestCode != MoreFrg.REQUEST_LOGIN) {
						this.setResult(RESULT_LOGIN);
					}
					this.finish();
					break;
					
				}
			}
			
			break;
			
		}
		
		default : break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RegisterAct sets result 1 after a successful registration, so this screen closes too
		// instead of returning to the login form.
		if (resultCode == 1) {
			finish();
		}
	}
	
	/**
	 * Walks the tree depth first, giving each view group and each leaf its own OnTouchHandler; a
	 * group gets the listener before its children are visited.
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
			// One handler instance serves every clickable view and dispatches on the view id.
			switch (v.getId()) {
			
			case R.id.login_btn_0 : {//关闭
				finish();
				break;
			}
			
			case R.id.login_btn_1 : {//登录
				onSubmit();
				break;
			}
			
			case R.id.login_txt_2 : {// 注册
				Intent intent = new Intent(LoginAct.this, RegisterAct.class);
				// Request code 0 here is independent of the requestCode field read from this
				// screen's own intent.
				LoginAct.this.startActivityForResult(intent, 0);
				break;
			}
			
			case R.id.login_txt_3 : {// 忘记密码
				String url = "http://api.example:21889/android/user/zhaohui";
				
				//在线浏览
				Intent intent = new Intent(LoginAct.this, CCWebBrowserAct.class);
				intent.putExtra("url", url); 
				// Tells the browser screen not to display the address.
				intent.putExtra("isShowUrl", false);
				LoginAct.this.startActivity(intent);
				break;
			}
			
			// 第三方登录
			case R.id.login_other : {// 其他登录方式
				wxView = LoginAct.this.getViewInflater(R.layout.user_login_other, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginAct.this);  
				builder.setView(wxView);  
				builder.setTitle(R.string.login_txt_8);
				builder.setPositiveButton(R.string.login_txt_8, new OnDialogHandler());// 登录
				builder.setNegativeButton(R.string.login_txt_9, new OnDialogHandler());// 取消
				// Keeps the dialog from being shown on an activity that is already closing.
				if (!LoginAct.this.isFinishing()){
					builder.create();  
					builder.show();
				}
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
			// Acts only on the press, not on move or release; touches on the two text fields keep
			// the keyboard open.
			if(event.getAction() == MotionEvent.ACTION_DOWN){  
			
				switch (v.getId()) {
				
				case R.id.login_txt_0 :
				case R.id.login_txt_1 :
					break;
					
				default :
					hideSoftKeyboard();
					break;
					
				}
	        }  
			// Returns false so the touch still reaches the view's normal handling, and buttons and
			// fields respond as usual.
			return false;
		}
		
	}
	
	// 软件盘控制
	private class OnActionHandler implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Soft-keyboard actions can arrive with a null event, so the key check runs only when
			// an event is present.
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
	        // A done or send action from the keyboard also submits; any other action returns false
	        // and keeps its default behavior.
	        if (isDone || isSend) {
	            onSubmit();
	            return true;
	        }
	        return false;
		}
		
	}
	
	private class OnDialogHandler implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			
			case DialogInterface.BUTTON_POSITIVE : {
				// Both fields are read from wxView, the dialog content, not from the main layout.
				// The password is looked up only when the username is non-empty.
				EditText userEdit = (EditText) wxView.findViewById(R.id.login_other_txt_0);
				String username = userEdit.getText().toString().trim();
				if (username.equals("")) {
					showPrompt(R.string.login_prompt_0);
				} else {
					EditText pwdEdit = (EditText) wxView.findViewById(R.id.login_other_txt_1);
					String password = pwdEdit.getText().toString().trim();
					if (password.equals("")) {
						showPrompt(R.string.login_prompt_1);
					} else {
						//登录处理
						showLoading(R.string.login_txt_10);
						// After validation this branch shows the loading indicator and prints the
						// username; it sends no login request.
						System.out.println("使用微信登陆:" + username);
					}
				}
				
				
				break;
			}
			
			case DialogInterface.BUTTON_NEGATIVE : {//关闭
				
				break;	
			}
			
			default : break;
			
			}
		}
		
	}
	
	// 信息提示
	private void showEditError(int resId,EditText edit) {
		// Makes the field focusable before requesting focus. It then shows the message both as the
		// field's red error text and as a prompt, and switches the field to the warning
		// background.
		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.requestFocus();
		edit.findFocus();
		edit.setError(Html.fromHtml("<font color='#ff0000'>" + getResText(resId) + "</font>"));
		showPrompt(resId);
		edit.setBackgroundResource(R.drawable.edit_warn);
	}
	
	// 提交处理
	private void onSubmit() {
		// 信息检查
		if (this.usernameEdit.getText().toString().trim().equals("")) {//用户名不能为空
			// Fields are checked in order and only the first empty one is flagged; whitespace-only
			// input counts as empty because of trim.
			showEditError(R.string.login_prompt_0,usernameEdit);
			
		} else {
			// A field that passes loses focus and gets its normal background back, which clears a
			// warning left from an earlier attempt.
			this.usernameEdit.clearFocus();
			this.usernameEdit.setBackgroundResource(R.drawable.edit_selector);
			
			if (this.passwordEdit.getText().toString().trim().equals("")) {// 密码不能为空
				showEditError(R.string.login_prompt_1,passwordEdit);
				
			} else {
				this.passwordEdit.clearFocus();
				this.passwordEdit.setBackgroundResource(R.drawable.edit_selector);
				
				// Sent values are trimmed, so " abc " is submitted as "abc".
				String username = this.usernameEdit.getText().toString().trim();
				String password = this.passwordEdit.getText().toString().trim();
				//登录处理
				showLoading(R.string.login_txt_10);
				// The activity is passed as the receiver; update's LOGIN branch ends the loading
				// shown above.
				UserData.getInstance().doLogin(this, username, password);
			}
		}
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Hides the keyboard only when an input method is active and some view has focus, because
		// the window token comes from the focused view.
		if(imm.isActive() && getCurrentFocus() != null){ 
		   imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0); 
		}
	}
}
