package com.ralnozo.app.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

/**
 * Singleton that reads the screen size once. A later rotation is not reflected.
 */
public class ReaderImageInfo {

	private Context mContext;
	private int mScreenHeight;
	private int mScreenWidth;
	private static ReaderImageInfo instance;
	public static ReaderImageInfo getInstance(Context ctx){
		if(instance == null){
			instance = new ReaderImageInfo(ctx);
		}
		return instance;
	}
	private ReaderImageInfo(Context ctx) {
		this.mContext = ctx;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// getSize is not available below API 13.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			this.mScreenHeight = wm.getDefaultDisplay().getHeight();
			this.mScreenWidth = wm.getDefaultDisplay().getWidth();
		} else {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			this.mScreenHeight = size.y;
			this.mScreenWidth = size.x;
		}
	}
	
	/*
	 * 根据业务需求 我们只需要计算出缩放的比例,可以直接将比例返回出来,然后在业务代码中进行设置操作;
	 */
	public int calculateInSampleSize(BitmapFactory.Options options) {
		// 图片原始高度
		final int height = options.outHeight;

		// 图片原始宽度
		final int width = options.outWidth;

		int inSampleSize = 1;
		// 调整缩放比例
		float widthRatio = width / (float) mScreenWidth;
		// This is the height the image would have when scaled to screen width. For example, a
		// 1440x4000 image on a 720-wide screen gives widthRatio 2 and a target of 2000.
		float scaledHeight = height / widthRatio;
		// For a positive width, both tests reduce to width > mScreenWidth.
		if (height > scaledHeight || width > mScreenWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > scaledHeight
					&& (halfWidth / inSampleSize) > mScreenWidth) {
				inSampleSize *= 2;
			}
		}

		// The result is always a power of two, at least 1.
		return inSampleSize;
	}

}
