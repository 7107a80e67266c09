package com.ralnozo.app.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogUtil {

	/**
	 * 显示一个只有 "确定" 按钮的提示对话框
	 */
	public static void makeMsgTip(String title, String msg, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}
}
