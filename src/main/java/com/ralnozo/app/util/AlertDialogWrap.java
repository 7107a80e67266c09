package com.ralnozo.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框：构造后即显示。"确定" 调用 okListener, "取消" 调用 cancelListener (可为 null, 只关闭对话框)。
 */
public class AlertDialogWrap {

	public AlertDialogWrap(Context context, String title, String msg,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", okListener);
		builder.setNegativeButton("取消", cancelListener);
		builder.create().show();
	}
}
