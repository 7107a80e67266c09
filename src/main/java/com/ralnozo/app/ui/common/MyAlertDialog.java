/*
 * Alert dialog with a custom layout and theme, built by the nested Builder. The Builder's setters
 * only store a title, a message and up to three button texts with their listeners. create inflates
 * the layout and shows each element, together with its underline or separator line, only when its
 * text is non-null. Every button click goes through one shared listener, which picks the caller's
 * listener by view id and passes it the dialog and the matching DialogInterface button constant.
 */
package com.ralnozo.app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralnozo.app.R;

public class MyAlertDialog extends Dialog {

	/* 重载构造器 */
	protected MyAlertDialog(Context context) {
		// The constructors are protected, so code outside the package and its subclasses gets
		// dialogs through Builder.create.
		super(context);
	}

	/* 重载构造器 */
	protected MyAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * 提示框创建器
	 */
	public static class Builder {

		private Context mContext = null;
		/**
		 * Holds the dialog from the latest create; the click listener hands this one to every
		 * button callback.
		 */
		private MyAlertDialog mDialog = null;

		// 参数
		private String mTitle = null;// 标题
		private String mMessage = null;// 提示信息
		private String mPositiveButtonText = null;// 确定
		private String mNeutralButtonText = null;// 确定+取消
		private String mNegativeButtonText = null;// 取消
		private DialogInterface.OnClickListener mPositiveButtonClickListener = null;
		private DialogInterface.OnClickListener mNeutralButtonClickListener = null;
		private DialogInterface.OnClickListener mNegativeButtonClickListener = null;

		/* 重载构造器 */
		public Builder(Context context) {
			mContext = context;
		}

		/* 设置标题 */
		public Builder setTitle(String value) {
			mTitle = value;
			return this;
		}

		/* 设置消息 */
		public Builder setMessage(String value) {
			mMessage = value;
			return this;
		}

		/* 设置"确定"按钮 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener l) {
			mPositiveButtonText = text;
			mPositiveButtonClickListener = l;
			return this;
		}

		/* 设置"取消"按钮 */
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener l) {
			mNegativeButtonText = text;
			mNegativeButtonClickListener = l;
			return this;
		}

		/* 设置"确定+取消"按钮 */
		public Builder setNeutralButton(String text, DialogInterface.OnClickListener l) {
			mNeutralButtonText = text;
			mNeutralButtonClickListener = l;
			return this;
		}

		/* 创建一个新的"MyAlertDialog"对象 */
		public MyAlertDialog create() {

			// The layout must contain the ids looked up below. create only builds the dialog and
			// never shows it.
			View view = View.inflate(mContext, R.layout.alert_dialog, null);
			mDialog = new MyAlertDialog(mContext, R.style.MyAlertDialog);
			mDialog.addContentView(view, new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

			// 下划线
			View tmpView = view.findViewById(R.id.underline);

			// 标题
			TextView tmpTxt = (TextView) view.findViewById(R.id.title);
			if (mTitle != null) {
				tmpTxt.setText(mTitle);
				tmpTxt.setVisibility(View.VISIBLE);
				// The underline belongs to the title and is shown or hidden with it.
				tmpView.setVisibility(View.VISIBLE);
			} else {
				tmpTxt.setVisibility(View.GONE);
				tmpView.setVisibility(View.GONE);
			}

			// 消息
			tmpTxt = (TextView) view.findViewById(R.id.message);
			if (mMessage != null) {
				tmpTxt.setText(mMessage);
				tmpTxt.setVisibility(View.VISIBLE);
			} else {
				tmpTxt.setVisibility(View.GONE);
			}

			// "确定"按钮
			Button tmpBtn = (Button) view.findViewById(R.id.btn0);
			if (mPositiveButtonText != null) {
				tmpBtn.setText(mPositiveButtonText);
				if (mPositiveButtonClickListener != null) {
					// A button with text but no listener is still shown, but it has no click
					// handler, so tapping it does nothing.
					tmpBtn.setOnClickListener(mClickListener);
				}
				tmpBtn.setVisibility(View.VISIBLE);
			} else {
				tmpBtn.setVisibility(View.GONE);
			}

			// "确定+取消"按钮
			tmpView = view.findViewById(R.id.line0);
			tmpBtn = (Button) view.findViewById(R.id.btn1);
			if (mNeutralButtonText != null) {
				tmpBtn.setText(mNeutralButtonText);
				if (mNeutralButtonClickListener != null) {
					tmpBtn.setOnClickListener(mClickListener);
				}
				// line0 is shown and hidden together with the neutral button.
				tmpView.setVisibility(View.VISIBLE);
				tmpBtn.setVisibility(View.VISIBLE);
			} else {
				tmpView.setVisibility(View.GONE);
				tmpBtn.setVisibility(View.GONE);
			}

			// "取消"按钮
			tmpView = view.findViewById(R.id.line1);
			tmpBtn = (Button) view.findViewById(R.id.btn2);
			if (mNegativeButtonText != null) {
				tmpBtn.setText(mNegativeButtonText);
				if (mNegativeButtonClickListener != null) {
					tmpBtn.setOnClickListener(mClickListener);
				}
				// line1 likewise follows the negative button.
				tmpView.setVisibility(View.VISIBLE);
				tmpBtn.setVisibility(View.VISIBLE);
			} else {
				tmpView.setVisibility(View.GONE);
				tmpBtn.setVisibility(View.GONE);
			}

			return mDialog;
		}

		/* 点击监听器 */
		private View.OnClickListener mClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Only buttons given a listener in create are routed here, so every listener
				// called is non-null. Nothing here dismisses the dialog; a listener that wants it
				// closed must call dismiss on the dialog it receives.
				switch (v.getId()) {
				case R.id.btn0:
					mPositiveButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
					break;
				case R.id.btn1:
					mNeutralButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
					break;
				case R.id.btn2:
					mNegativeButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
					break;
				}
			}
		};
	}
}
