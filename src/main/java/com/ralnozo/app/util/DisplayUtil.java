package com.ralnozo.app.util;

import android.content.Context;

public class DisplayUtil {

	/**
	 * dip 转为 px, 四舍五入
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
