/*
 * Finds and creates the app's storage folders on the primary external storage and on a removable
 * card, measures free and total space on each, deletes a comic's download folders, decides whether
 * downloads may run on the current network, and builds shared image-loader options. Directory
 * getters return null rather than throwing when storage is unmounted or a folder can't be made, so
 * callers must check for null. getExtSdCardPath does the card detection: getExtSdCardHomePath
 * caches what it finds, and the card size methods and removeComicDataDir depend on it.
 */
package com.ralnozo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.http.Header;

public class AppUtil {
	/**
	 * One folder name is used under both the primary storage root and the removable card root, so
	 * both keep the same datas/<id> layout.
	 */
	private static final String homeDirName = "ccomic";
	
	
	/**
	 * 获得当前程序的跟目录，如果 sdcard 可用，程序目录位于外部存储器跟据录下的 ccomic 目录里
	 * @return File
	 */
	public static File getAppHomePath() {
		
	    // The empty default makes a thrown exception look like "not mounted", so the method falls
	    // through and returns null.
	    String state = "";
	    
	    try{
	    	state = Environment.getExternalStorageState();
	    }catch(NullPointerException e){
	    	// DO NOTHINK
	    }
		
	    File parent = null;
	    // Only mounted primary storage yields a folder; removed, shared or read-only states return
	    // null.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			parent = new File(Environment.getExternalStorageDirectory(), homeDirName);
			if (!parent.exists()) {
				// An existing folder is returned without checking that it is writable; only a
				// failed mkdirs turns the result into null.
				if (parent.mkdirs() == false) {
					L.w("AppUtil", "create directory false, " + parent.toString());
					parent = null;
				}
			}
		}

		return parent;
	}
	
	/**
	 * 获取 sdcard 剩余大小
	 * @return long
	 */
	@SuppressWarnings("deprecation")
	public static long getSDCardAvailableSize() {
	    String state = "";
	    
	    try{
	    	state = Environment.getExternalStorageState();
	    }catch(NullPointerException e){
	    	// DO NOTHINK
	    }
	    
	    // -1 means storage is not mounted, which callers can tell apart from a real 0 bytes free.
	    long availableSize = -1l;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        
	        long blockSize = 0l;
	        long availableBlocks = 0l;
	        
	        // The int-returning StatFs methods are the only ones before API 18; from API 18 the
	        // long variants are used.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        	blockSize = stat.getBlockSize();
	        	availableBlocks = stat.getAvailableBlocks();
	        } else {
	        	blockSize = stat.getBlockSizeLong();
	        	availableBlocks = stat.getAvailableBlocksLong();
	        }
	        
	        // Multiplying in long keeps large cards exact, e.g. 4096-byte blocks × 1,000,000 free
	        // blocks = 4,096,000,000 bytes, which is beyond int range.
	        availableSize = availableBlocks * blockSize;
	    }
 		return availableSize;
	}
	
	/**
	 * 获取 sdcard 总大小
	 * @return long
	 */
	@SuppressWarnings("deprecation")
	public static long getSDCardTotalSize() {
		String state = "";
	    
	    try{
	    	state = Environment.getExternalStorageState();
	    }catch(NullPointerException e){
	    	// DO NOTHINK
	    }
	    
	    // -1 is returned when storage is unmounted or no storage directory is reported.
	    long totalSize = -1l;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	File path = Environment.getExternalStorageDirectory();
	    	if (null != path) {
	    		StatFs stat = new StatFs(path.getPath());
	    		
	    		long blockSize = 0l;
	    		long totalBlocks = 0l;
	    		
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
		        	blockSize = stat.getBlockSize();
		        	totalBlocks = stat.getBlockCount();
		        } else {
		        	blockSize = stat.getBlockSizeLong();
		        	totalBlocks = stat.getBlockCountLong();
		        }
		        
		        totalSize = totalBlocks * blockSize;
	    	}
	    }
 		return totalSize;
	}
	
	/**
	 * 删除对应的漫画的文件
	 * @param cartoonId
	 */
	public static void removeComicDataDir(int cartoonId) {
		
		// Ids below 1 are ignored, so 0 or a negative id never touches any datas folder.
		if (cartoonId < 1) return;
		
		// 清除 sd 卡的
		File dir = getComicDataDir(cartoonId);
		if (null != dir) {
			recursionDeleteFile(dir);
		}
		
		// The same folder on the removable card is removed second; if no card qualifies,
		// getExtSdCardHomePath returns null, nothing is deleted here, and the card scan also
		// starts its log upload.
		dir = getComicDataDir(cartoonId, getExtSdCardHomePath());
		if (null != dir) {
			recursionDeleteFile(dir);
		}
	}
	
	/**
	 * 获取对应漫画下载地址
	 * @param cartoonId 漫画id
	 * @return 对应漫画目录 File
	 */
	public static File getComicDataDir(int cartoonId) {
		// The result is <home>/datas/<id>, e.g. id 42 gives <primary storage>/ccomic/datas/42,
		// created on demand.
		File home = getAppHomePath();
		File target = null;
		
		if (null != home) {
			target = new File(home, "datas/" + cartoonId);
			if (!target.exists()) {
				if (target.mkdirs() == false) {
					L.w("AppUtil", "create directory false, " + target.toString());
					target = null;
				}
			}
		}
		
		return target;
	}
	
	/**
	 * 获取对应漫画存储于扩展sd卡的的下载地址
	 * @param cartoonId 漫画id
	 * @param homePath 扩展卡路径
	 * @return 对应漫画目录 File
	 */
	public static File getComicDataDir(int cartoonId, File homePath) {
		// Same layout as the one-argument version but under the given root; a null root, or a
		// failed mkdirs, gives null.
		File target = null;
		
		if (null != homePath) {
			target = new File(homePath, "datas/" + cartoonId);
			if (!target.exists()) {
				if (target.mkdirs() == false) {
					L.w("AppUtil", "create directory false, " + target.toString());
					target = null;
				}
			}
		}
		
		return target;
	}
	
	/**
	 * 递归删除文件
	 */
	public static void recursionDeleteFile(File file) {

		// A missing path is a no-op, so calling this on an already deleted tree is harmless.
		if (!file.exists())
			return;
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			// listFiles returns null on an I/O error; that case is treated like an empty folder
			// and a direct delete is tried.
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			// Children go first because File.delete cannot remove a non-empty directory.
			for (File f : childFile) {
				recursionDeleteFile(f);
			}
			file.delete();
		}
	}
	
	/**
	 * 手机网络情况下，是否允许下载漫画
	 * @param context
	 * @return TRUE 为允许下载，否则不允许下载
	 */
	public static boolean checkAllowDownComicOnMoblieNet(Context context) {
		
		// A null context gives false, so downloads are refused when no context is available.
		boolean result = false;
		
		if (null != context) {
			int netType = NetWorkUtil.getEnv(context);
			
			// Only value 1 from NetWorkUtil.getEnv leads to the settings check; every other value,
			// including 0, allows downloading.
			if (netType == 1) {
				// 手机网络情况下，需要检查 wifi 下下载标识
				
				Setting cartoonSetting = new Setting(context);
				// The only-wifi setting being on is the single case that refuses a download on
				// this network type.
				if (cartoonSetting.getOnlyWifiDownloadStatus()) {
					result = false;
				} else {
					result = true;
				}
				
			} else {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Shared options show default_thumb while loading, for an empty URI and on failure;
	 * power-of-two subsampling and RGB_565, at 2 bytes per pixel, keep decoded bitmaps small.
	 */
	public static DisplayImageOptions getCommonUILoptions() {
		return new DisplayImageOptions.Builder()
				.cacheOnDisk(true).showImageOnFail(R.drawable.default_thumb)
				.showImageForEmptyUri(R.drawable.default_thumb)
				.showImageOnLoading(R.drawable.default_thumb)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * 检测sd卡的可用空间
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static long getExtSDCardAvailableSize() {

		// Each call runs the full card scan of getExtSdCardPath; -1 means no card qualified.
		File path = getExtSdCardPath();
		if (null == path) {
			return -1;
		}
		StatFs stat = new StatFs(path.getPath());

		long blockSize = 0l;
		long availableBlocks = 0l;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		} else {
			blockSize = stat.getBlockSizeLong();
			availableBlocks = stat.getAvailableBlocksLong();
		}

		return availableBlocks * blockSize;
	}
	
	/**
	 * 检测sd卡的总空间
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static long getExtSDCardTotalSize() {
		// As in getExtSdCardAvailableSize, -1 signals that no removable card passed the scan.
		File path = getExtSdCardPath();
		if (null == path) {
			return -1;
		}

		StatFs stat = new StatFs(path.getPath());

		long blockSize = 0l;
		long totalBlocks = 0l;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSize();
			totalBlocks = stat.getBlockCount();
		} else {
			blockSize = stat.getBlockSizeLong();
			totalBlocks = stat.getBlockCountLong();
		}

		return totalBlocks * blockSize;
	}
	
	/**
	 * Set only after the card folder exists or is created; a null result is not cached, so later
	 * calls scan again.
	 */
	private static File extSdCardHomePath = null;
	/**
	 * 获取扩展 sd 卡上的程序目录，创建成功后会缓存该路径。
	 * 
	 * @return 不存在扩展 sd 卡或目录创建失败时返回 null
	 */
	public static File getExtSdCardHomePath() {
		// Once cached, the path is returned without checking that the card is still present.
		if (null != extSdCardHomePath) return extSdCardHomePath;
		
		File extSdCardPath = getExtSdCardPath();
		
		if (null == extSdCardPath) {
			return null;
		}
		
		extSdCardHomePath = new File(extSdCardPath, homeDirName);
		if(!extSdCardHomePath.exists()){
			if(extSdCardHomePath.mkdirs() == false){
				L.w("AppUtil", "sdcard create directory false, " + extSdCardHomePath.toString());
				extSdCardHomePath = null;
			}
		}
		
		return extSdCardHomePath;
	}
	
	/**
	 * 查找可写且容量不小于 500MB 的扩展 sd 卡路径，找不到时把检测日志上报后返回 null
	 */
	public static File getExtSdCardPath() {

		// Every path and line read is collected here so it can be uploaded if no card is found.
		final ArrayList<String> logs = new ArrayList<String>(30);

		ArrayList<String> sdCardPaths = new ArrayList<String>(10);
		String mainSdCardPath = null;
		// First step: default external storage card, marked with a check file
		final String markerFileName = "cc_main.exist";
		try {
			mainSdCardPath = Environment.getExternalStorageDirectory().getPath();
			if (mainSdCardPath != null) {
				logs.add(mainSdCardPath);
				File file = new File(mainSdCardPath + "/" + markerFileName);
				try {
					// An IOException is ignored; then the marker check below cannot spot primary
					// storage seen under another name.
					file.createNewFile();
				} catch (IOException e) {
				}
			}
		}catch (Exception e) {
			// Any failure leaves mainSdCardPath null, so no candidate is excluded by the equality
			// checks below.
			mainSdCardPath = null;
		}

		// Second step: external-storage card probably defined in /system/etc/vold.fstab
		logs.add("/system/etc/vold.fstab/");
		File fstab = new File("/system/etc/vold.fstab");
		if (fstab.exists()) {
			Scanner scanner = null;
			try {
				scanner = new Scanner(fstab);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					logs.add(line);
					if (line.startsWith("dev_mount")) {
						// Fields are split on single spaces, so in a line like "dev_mount sdcard
						// /mnt/sdcard auto ..." index 2 is the mount point only when each gap is
						// one space.
						String[] lineElements = line.split(" ");
						if (lineElements.length >= 3) {
							String mountPoint = lineElements[2];

							if (!mountPoint.equals(mainSdCardPath)) {
								sdCardPaths.add(mountPoint);
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		// Third step: mount points listed in /proc/mounts
		Scanner scanner = null;
		try {
			logs.add("/proc/mounts/");
			File mounts = new File("/proc/mounts");
			if (mounts.exists()) {
				scanner = new Scanner(mounts);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					logs.add(line);
					// In /proc/mounts the second field is the mount point, e.g.
					// "/dev/block/vold/179:1 /mnt/ext vfat ..." gives /mnt/ext.
					if(line.startsWith("/dev/block/vold/")){
						String[] lineElements = line.split(" ");
						if (lineElements.length < 2) {
							continue;
						}
						String mountPoint = lineElements[1];

						// Mount points already listed from vold.fstab, or equal to primary
						// storage, are skipped so each candidate is checked once.
						if(sdCardPaths.contains(mountPoint) || (mountPoint != null && mountPoint.equals(mainSdCardPath))){
							continue;
						}
						sdCardPaths.add(mountPoint);
					}
					// FUSE mounts are collected the same way as vold block devices.
					if(line.startsWith("/dev/fuse")){
						String[] lineElements = line.split(" ");
						String mountPoint = lineElements[1];
						if(sdCardPaths.contains(mountPoint) || (mountPoint != null && mountPoint.equals(mainSdCardPath))){
							continue;
						}
						sdCardPaths.add(mountPoint);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		File extSdCardPath = null;
		logs.add("=============check sdcard status============");
		// Candidates are tried in order: vold.fstab entries first, then /proc/mounts; the first
		// one that passes wins.
		for(String path : sdCardPaths){
			File markerFile = new File(path + "/" + markerFileName);
			// 存在检查文件说明该路径就是内置存储
			if (markerFile.exists()) {
				logs.add("internal sdcard = " + path);
				continue;
			}
			try{
				File path_file = new File(path);
				if (!path_file.canWrite()){
					logs.add("can't not write path=" + path);
					continue;
				}

				StatFs stat = new StatFs(path);
				long blockSize = 0l;
				long blockCount = 0l;

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					blockSize = stat.getBlockSize();
					blockCount = stat.getBlockCount();
				} else {
					blockSize = stat.getBlockSizeLong();
					blockCount = stat.getBlockCountLong();
				}

				// Size is in whole megabytes, e.g. 4096 × 131072 = 536,870,912 bytes gives 512 and
				// passes; 480 MB would be skipped.
				long totalSize = blockSize * blockCount / 1024 / 1024;

				if(totalSize < 500){
					logs.add("block is small, path=" + path);
					continue;
				}
				extSdCardPath = new File(path);
				// A successful find returns at once, so the log is only uploaded when detection
				// fails.
				return extSdCardPath;
			}catch(Exception e){
				String msg = e.getMessage();
				if (msg != null) {
					logs.add(msg);
				}
			}
		}

		// The upload runs on a new thread because SyncHttpClient blocks; the caller gets null at
		// once, and the reply is ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder buffBuilder = new StringBuilder();
				for (String s : logs) {
					buffBuilder.append(s);
					buffBuilder.append("\r\n");
				}
				RequestParams params = new RequestParams();
				params.put("log", buffBuilder.toString());
				SyncHttpClient httpClient = new SyncHttpClient();
				String url = "http://api.service.example:21889/android/feedback/sdlog";
				// The connect timeout comes from AppConfig.api_request_timeout.
				httpClient.setConnectTimeout(AppConfig.api_request_timeout);
				httpClient.post(url, params, new TextHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						
					}
				});
			}
		}).start();
		return null;
	}
}
