/*
 * Splits a tall bitmap into horizontal JPEG strips saved in a temp_image directory under the app
 * home path, and loads single strips back. The strips are named "cache_<srcPosition>.<n>", with n
 * counting from 1 and each strip file overwriting any older one. Both public methods synchronize
 * on the class, so splitting and reading never overlap.
 */
package com.ralnozo.app.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.NoSDcardException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class LargeImageLocalCacheDb {
	
	//切分大图片
	public static int splitImage(int srcPosition, Bitmap image, int maxHeight) {
		//切分后的图片保存到sdcard的临时目录里
		//图片名字为cache_位置postion.sid, 比如500位置第一块图片为 cache_500.1
		synchronized(LargeImageLocalCacheDb.class) {
			// Returns the number of strips written; returns 0 for a null image, missing storage,
			// an image shorter than maxHeight, or any failure part-way, which can leave earlier
			// strips on disk.
			if (image == null) {
				return 0;
			} 
			File basePath;
			try {
				basePath = getBasePath();
			} catch (NoSDcardException e) {
				return 0;
			}
			if (basePath == null) {
				return 0;
			}
			//切分大图片
			int srcHeight = image.getHeight();
			int width     = image.getWidth();
			// An image exactly maxHeight tall passes this check and is saved as one strip, so the
			// method returns 1.
			if (srcHeight < maxHeight) {
				return 0;
			}
			int _y = 0;
			int count = 1; //从1开始
			int _height = maxHeight;
			while(_y < srcHeight) {
				// The last strip takes whatever height is left: a height of 2500 with a maxHeight
				// of 1000 gives strips of 1000, 1000 and 500, and the method returns 3.
				if (srcHeight - _y < maxHeight) {
					_height = srcHeight - _y;
				}
				Bitmap strip = Bitmap.createBitmap(image, 0, _y, width, _height);
				if (strip == null) {
					return 0;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream(100*1024);
				if (!strip.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
					return 0;
				}
				byte[] imageData = baos.toByteArray();
				//保存图片到文件
				File imageFile = new File(basePath, "cache_" + srcPosition +"."+ count);
				//文件存在，删除之
				if (imageFile.exists()) {
					imageFile.delete();
				}
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(imageFile, false);
					fileOutputStream.write(imageData);
					fileOutputStream.close();
					count++;
				} catch (Exception e) {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (Exception e1) {
						}
					}
					return 0;
				}
				_y += _height;
			}
			return count - 1;
		}
	}
	
	/**
	 * Throws when there is no app home path, and returns null when temp_image is missing and
	 * cannot be created.
	 */
	private static File getBasePath() throws NoSDcardException {
		File home = AppUtil.getAppHomePath();
		if (home == null) {
			throw new NoSDcardException();
		}
		File imageCacheFile = new File(home, "temp_image");
		if (!imageCacheFile.exists()) {
			if (!imageCacheFile.mkdir()) {
				imageCacheFile = null;
			}
		}
		return imageCacheFile;
	}
	
	//获取缓存的图片
	public static Bitmap getImage(int srcPosition, int splitSid) {
		synchronized(LargeImageLocalCacheDb.class) {
			File basePath;
			try {
				basePath = getBasePath();
			} catch (NoSDcardException e) {
				return null;
			}
			if (basePath == null) {
				return null;
			}
			// splitSid is the 1-based strip number that splitImage used in the file name; a
			// missing file gives null.
			File imageFile = new File(basePath, "cache_" + srcPosition + "." + splitSid);
			try {
				FileInputStream fiStream = new FileInputStream(imageFile);
				Bitmap image = BitmapFactory.decodeStream(fiStream);
				fiStream.close();
				return image;
			} catch (FileNotFoundException e) {
				return null;
			} catch (Exception e) {
				return null;
			}
		}
	}

}
