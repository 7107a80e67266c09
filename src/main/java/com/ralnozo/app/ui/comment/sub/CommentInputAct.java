/*
 * Collects one comment or reply for a comic and submits it. initView reads the title, type,
 * comicId and parentId extras, wires the back and submit controls, and opens LoginAct when the
 * stored uid is not positive; onActivityResult then closes the screen if login did not happen. The
 * button and the keyboard both submit through onSubmit, which passes the trimmed text and this
 * activity to CommentData or ReplyData. update handles the returned BaseResult, showing a prompt
 * for one of six status codes or closing with result code 10.
 */
package com.ralnozo.app.ui.comment.sub;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.data.comment.CommentData;
import com.ralnozo.app.data.comment.ReplyData;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.struct.BaseResult;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.ui.user.LoginAct;
import com.ralnozo.app.util.ReplaceUtil;
import com.ralnozo.app.util.Setting;

//评论输入视图
public class CommentInputAct extends BaseActivity
{
	/**
	 * Request code for the login screen; onActivityResult reacts only to this code.
	 */
	private final static int REQUEST_COMMENT_INPUT=50000;
	public final static int TYPE_COMMENT=0;//评论
	public final static int TYPE_REPLY=1;//回复
	
	private ImageView backBtn=null;
	private Button submitBtn=null;
	private TextView titleTxt=null;
	private EditText inputTxt=null;
	
	/**
	 * Holds TYPE_COMMENT or TYPE_REPLY from the intent; any other value behaves as a reply, since
	 * only TYPE_COMMENT is ever tested.
	 */
	private int typeView=0;
	private int comicId=0;
	/**
	 * Only sent with replies; it is 0 when the intent has no parentId.
	 */
	private long parentId=0;
	/**
	 * Set by onSubmit when a request starts and cleared in update, so repeated Enter, keyboard or
	 * button presses cannot send the text again while a request is pending.
	 */
	private boolean isLoading=false;
	
	private Setting setting=null;
	
	@Override
	/*********************************************************************
	 * 方法功能：初始化视图
	 * 输入参数：无
	 * 返回类型：无
	 ********************************************************************/
	protected void initView()
	{
		setContentView(R.layout.user_comment_input);
		Intent intent=this.getIntent();
		String title=intent.getStringExtra("title");
		typeView=intent.getIntExtra("type", TYPE_COMMENT);
		
		comicId=intent.getIntExtra("comicId", 0);
		parentId=intent.getLongExtra("parentId", 0);
		
		OnClickHandler clickHandler=new OnClickHandler();
		
		backBtn=(ImageView)findViewById(R.id.comment_input_btn_0);
		backBtn.setOnClickListener(clickHandler);
		
		submitBtn=(Button)findViewById(R.id.comment_input_btn_1);
		submitBtn.setOnClickListener(clickHandler);
		
		titleTxt=(TextView)findViewById(R.id.comment_input_txt_0);
		String text;
		if(typeView==TYPE_COMMENT)
			text=getResText(R.string.comment_txt_6);
		else
			text=getResText(R.string.reply_txt_3);
		// The chosen template and the title extra are passed to ReplaceUtil.replace to build the
		// heading.
		titleTxt.setText(ReplaceUtil.replace(text,title));
		
		inputTxt=(EditText)findViewById(R.id.comment_input_txt_1);
		inputTxt.setOnEditorActionListener(new OnActionHandler());
		inputTxt.setImeOptions(EditorInfo.IME_ACTION_SEND);
		
		setting=new Setting(this);
		// Login is checked only here; a uid of 0 or below opens LoginAct, and onActivityResult
		// decides whether this screen stays.
		if(setting.getUid()<=0)
		{
			Intent loginIntent=new Intent(this,LoginAct.class);
			startActivityForResult(loginIntent,REQUEST_COMMENT_INPUT);
		}
	}
	

	@Override
	/*********************************************************************
	 * 方法功能：调用Activity后返回的结果
	 * 输入参数：requestCode-请求码 resultCode-结果码 data-数据
	 * 返回类型：无
	 ********************************************************************/
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		switch(requestCode)
		{
		case REQUEST_COMMENT_INPUT:
			// Login state is read from UserData, not Setting; if the user came back without
			// logging in, the input screen closes.
			if(!UserData.getInstance().isLogin())
			{
				//用户未登录
				finish();
			}
			break;
		}
	}
	
	@Override
	/*********************************************************************
	 * 方法功能：更新视图
	 * 输入参数：type-类型 data-数据
	 * 返回类型：无
	 ********************************************************************/
	public void update(String type,Object data)
	{
		// Loading is cleared before the status check so the user can edit and resubmit after any
		// prompt; a null result only ends the loading state.
		hideLoading();
		isLoading=false;
		BaseResult vo=(BaseResult)data;
		if(vo!=null)
		{
			switch(vo.getStatus())
			{
			case 1000:
				showPrompt(R.string.comment_prompt_2);
				break;
			case 1007:
				showPrompt(R.string.comment_prompt_3);
				break;
			case 1010:
				showPrompt(R.string.comment_prompt_4);
				break;
			case 2001:
				showPrompt(R.string.comment_prompt_5);
				break;
			case 2002:
				showPrompt(R.string.comment_prompt_6);
				break;
			case 2003:
				showPrompt(R.string.comment_prompt_7);
				break;
			// Any status outside the six listed codes closes the screen with result code 10 for
			// the caller.
			default:
				this.setResult(10);
				finish();
				break;
			}
		}
	}
	
	/**********************************************************************
	 * 方法功能：提交评论
	 * 输入参数：无
	 * 返回类型：无
	 **********************************************************************/
	private void onSubmit()
	{
		hideSoftKeyboard();
		// Without a positive comicId, or while a request is pending, the call only hides the
		// keyboard.
		if(comicId>0&&!isLoading)
		{
			String msg=inputTxt.getText().toString().trim();
			//判断是否为空
			if(msg.equalsIgnoreCase(""))
			{
				showPrompt(R.string.comment_prompt_1);
			}else
			{
				isLoading=true;
				showLoading(R.string.comment_txt_4);
				//判断类型
				if(typeView==TYPE_COMMENT)
					CommentData.getInstance().doComment(this,comicId,msg);
				else
					ReplyData.getInstance().doReply(this,comicId,parentId,msg);
			}
		}
	}
	
	/**********************************************************************
	 * 方法功能：隐藏软键盘
	 * 输入参数：无
	 * 返回类型：无
	 **********************************************************************/
	private void hideSoftKeyboard()
	{
		final InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive with no argument only tells whether the input method is serving some view; the
		// keyboard is then hidden through the focused view's window token, and nothing happens
		// when no view has focus.
		final boolean isOpen=imm.isActive();//返回true如果IMMS开放给用户.
		if(isOpen)
		{
			//获取当前焦点视图
			View focusView=this.getCurrentFocus();
			if(focusView!=null)
			{
				//隐藏软键盘
				imm.hideSoftInputFromWindow(focusView.getWindowToken(),0);
			}
		}
	}
	
	/*********************************************************************
	 * 类说明：编辑框回车监听
	 ********************************************************************/
	private class OnActionHandler implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v,int actionId,KeyEvent event)
		{
			//按键回车监听
			if(event!=null)
			{
				boolean isDown=false;
				if(event.getAction()==KeyEvent.ACTION_DOWN)
					isDown=true;
				
				boolean isEnterKey=false;
				if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER)
					isEnterKey=true;
				
				if(isDown&&isEnterKey)
				{
					onSubmit();
					return true;
				}
			}
			
			//输入法动作监听
			boolean isDone=false;
			// Done and send actions both submit; true marks the action handled, false leaves it to
			// the default handling.
			if(actionId==EditorInfo.IME_ACTION_DONE)
				isDone=true;
		
			boolean isSend=false;
			if(actionId==EditorInfo.IME_ACTION_SEND)
				isSend=true;
		
			if(isDone||isSend)
			{
				onSubmit();
				return true;
			}
			return false;
		}
	}
	
	
	/*********************************************************************
	 * 类说明：点击监听
	 ********************************************************************/
	private class OnClickHandler implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Back closes without sending; submit uses the same onSubmit path as the keyboard.
			switch(v.getId())
			{
			case R.id.comment_input_btn_0:
				//返回
				finish();
				break;
			case R.id.comment_input_btn_1:
				//提交评论
				onSubmit();
				break;
			}
		}
	}

}
