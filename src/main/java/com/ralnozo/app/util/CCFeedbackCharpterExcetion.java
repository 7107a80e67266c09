/*
 * Shows a dialog for reporting an error in a comic chapter and posts the chosen error number, any
 * typed detail and the chapter's identifiers to a feedback endpoint. The constructor builds the
 * form dialog and a progress dialog that cannot be cancelled. Call setCharpter before the user
 * confirms, or the post carries chapter and sid of 0. Picking a radio button updates the error
 * number from that button's tag. Confirming shows the progress dialog and posts asynchronously.
 * Either response hides the progress and shows a message, and destroy can cancel a post still
 * running.
 */
package com.ralnozo.app.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;

import org.apache.http.Header;

public class CCFeedbackCharpterExcetion {
	private RadioGroup rg;
	private AlertDialog dialog;
	private View mainView;
	/**
	 * Sent as errno when no radio button has been picked; otherwise it holds the selected button's
	 * tag parsed as an integer.
	 */
	private int defaultErrno = 1;
	private int comicId;
	private int comicSrcId;
	private int charpterId;
	/**
	 * Stays 0 until setCharpter is called.
	 */
	private int sid = 0;
	private EditText othermsg;
	private Context context;
	private ProgressDialog pdialog;
	/**
	 * Null until the first confirm; each confirm replaces it, so destroy can cancel only the most
	 * recent post.
	 */
	private RequestHandle request;
	
	public CCFeedbackCharpterExcetion(int comicId, int comicSrcId,
			Context context) {
		this.comicId = comicId;
		this.comicSrcId = comicSrcId;
		this.context = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请选择错误类型！");
		mainView = LayoutInflater.from(context).inflate(
				R.layout.cc_fb_charpter_excetion, null);
		rg = (RadioGroup) mainView.findViewById(R.id.errno);
		othermsg = (EditText) mainView.findViewById(R.id.othermsg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the fb_errno_6 option reveals the free-text field; GONE hides it for every
				// other option and takes no layout space.
				if(checkedId == R.id.fb_errno_6){
					othermsg.setVisibility(View.VISIBLE);
				}else{
					othermsg.setVisibility(View.GONE);
				}
				// each radio button carries its error number as a string tag
				View selected = mainView.findViewById(checkedId);
				String value = (String) selected.getTag();
				// A tag that is not a String, or does not hold a decimal integer, throws here.
				defaultErrno = Integer.valueOf(value);
			}
		});
		builder.setView(mainView);
		builder.setPositiveButton("确定", new ConfirmListener());
		builder.setNegativeButton("取消", null);
		dialog = builder.create();
		pdialog = new ProgressDialog(context);
		pdialog.setTitle("提示");
		pdialog.setMessage("正在提交反馈信息");
		pdialog.setCancelable(false);
		
	}

	public void setCharpter(int charpterId, int sid) {
		this.sid = sid;
		this.charpterId = charpterId;
	}

	public void show() {
		dialog.show();

	}

	public void hide() {
		// The dialog is only hidden, so its selection and typed text are kept for the next show.
		dialog.hide();
	}

	/**
	 * Dismisses both the form and the progress dialog and cancels a post still in flight; call it
	 * when the owning screen goes away.
	 */
	public void destroy() {
		dialog.dismiss();
		pdialog.dismiss();
		if (request != null) {
			request.cancel(true);
		}

	}

	private class ConfirmListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The progress dialog cannot be cancelled, so it stays up until one of the response
			// callbacks hides it.
			pdialog.show();
			RequestParams rp = new RequestParams();
			rp.put("comicId", comicId);
			rp.put("comicSrcId", comicSrcId);
			rp.put("charpterId", charpterId);
			rp.put("errno", defaultErrno);
			rp.put("sid", sid);
			// Whatever text is in the field is sent, even when the field is hidden because another
			// option was picked later.
			rp.put("otherMsg", othermsg.getText());
			AsyncHttpCacheClient ach = new AsyncHttpCacheClient();
			String api = "http://feedback.example:21889/android/feedback/charpter_excetion";
			ach.setConnectTimeout(AppConfig.api_request_timeout);
			request = ach.post(context, api, rp, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					pdialog.hide();
					AlertDialogUtil.makeMsgTip("提示", "提交成功.", context);
					// Only success hides the form here; the failure callback leaves it as it is.
					hide();
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					pdialog.hide();
					AlertDialogUtil.makeMsgTip("提示", "提交反馈信息失败.", context);
					
				}
			});
		}

	}

}
