/*
 * Copies images from the image loader's disk cache, or writes bitmaps, into a "ggalbum" folder
 * under the app home path, and asks the media scanner to index files or folders. The methods
 * return null or false instead of throwing when input is empty, the home path is missing, the
 * folder cannot be made or I/O fails. downCacheFile finds the cached file, builds a destination
 * name and copies it through copy. saveBitmap compresses a bitmap straight into the folder.
 */
package com.ralnozo.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtil {

    /**
     * Returns the text after the last '/' or, if there is none, after the last '\'; with neither,
     * index -1 yields the whole string. For example "a/b/c.jpg" gives "c.jpg". A null path throws.
     */
    public static String getFileName(String filePath) {

        int index = filePath.lastIndexOf("/");
        if (index < 0) {
            index = filePath.lastIndexOf("\\");
        }
        return filePath.substring(index + 1);
    }

    /**
     * Returns the absolute path of the copy in the album folder. It returns null when the URI is
     * null or empty, the image is not cached, the cache file is gone, there is no app home path,
     * or the copy fails.
     */
    public static String downCacheFile(String imageUri) {

        if ((imageUri == null) || imageUri.isEmpty())
            return null;

        File localCache = ImageLoader.getInstance().getDiskCache().get(imageUri);
        if (localCache == null)
            return null;

        String path = localCache.getAbsolutePath();
        File localCacheFile = new File(path);
        if (!localCacheFile.exists()) {
            return null;
        }

        File appHomePath = AppUtil.getAppHomePath();
        if (appHomePath == null)
            return null;

        File albumPath = new File(appHomePath, "ggalbum");
        if (!albumPath.exists()) {
            if (!albumPath.mkdirs())
                return null;

        }
        // 拷贝文件

        // The disk cache keeps one file per URI, so its name in front keeps apart two URIs with the
        // same last segment.
        String fullFilePath = albumPath.getAbsolutePath() + "/" + localCacheFile.getName() + "_"
                + getFileName(imageUri);

        File copyFile = new File(fullFilePath);
        // An existing copy of the cached file's length is returned as is; one that a failed copy
        // left short is copied again.
        if (copyFile.exists() && copyFile.length() == localCacheFile.length()) {
            return fullFilePath;
        }

        return copy(localCacheFile, fullFilePath) ? fullFilePath : null;
    }

    /**
     * Returns false when the source path does not exist; otherwise it returns the result of
     * copying the file.
     */
    public static boolean copy(String srcfile, String descfile) {

        boolean success = true;
        File input = new File(srcfile);
        if (input.exists()) {
            success &= copy(input, descfile);
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Any exception returns false and closes what was opened. The destination is created, or
     * truncated if it already exists.
     */
    public static boolean copy(File input, String desc) {

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(input.getAbsoluteFile());

            out = new FileOutputStream(desc);

            // Copies in 2 KB chunks; read returns -1 at end of stream.
            byte[] buf = new byte[1024 * 2];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

        } catch (Exception e) {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e1) {
            }
            try {
                if (in != null)
                    in.close();
            } catch (Exception e1) {
            }
            return false;
        }

        return true;
    }

    /**
     * Writes the bitmap under the last segment of picName in the album folder and returns that
     * path. It returns null for a null bitmap, a missing home path, a folder that cannot be made,
     * or a file that cannot be created or opened.
     */
    public static String saveBitmap(String picName, Bitmap value) {
        if (value == null)
            return null;
        File appHomePath = AppUtil.getAppHomePath();
        if (appHomePath == null)
            return null;
        File albumPath = new File(appHomePath, "ggalbum");
        if (!albumPath.exists()) {
            if (!albumPath.mkdirs())
                return null;
        }

        String fullFilePath = albumPath.getAbsolutePath() + "/" + FileUtil.getFileName(picName);

        File file = new File(fullFilePath);
        // An existing file of that name is returned untouched, so a second bitmap with the same
        // name is not written.
        if (file.exists()) {
            return fullFilePath;
        }
        try {
            // createNewFile returns false if the file appeared since the exists check; that case
            // returns null.
            if (!file.createNewFile()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            return null;
        }

        String suffix = SuffixUtil.getSuffix(picName);
        // PNG is chosen when the suffix is "png" in any case; every other suffix gets JPEG at
        // quality 100.
        if (suffix.equalsIgnoreCase("png")) {
            value.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } else {
            value.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        // Flush and close errors are ignored, and the path is still returned.
        try {
            fos.flush();
        } catch (Exception e) {
        }

        try {
            fos.close();
        } catch (Exception e) {
        }
        return fullFilePath;
    }

    /**
     * Asks the media scanner to add the file so gallery apps can list it; the broadcast returns
     * before scanning is done.
     */
    public static void scanFileAsync(Context ctx, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        ctx.sendBroadcast(scanIntent);
    }

    public static void scanDirAsync(Context ctx, String dir) {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_DIR");
        scanIntent.setData(Uri.fromFile(new File(dir)));
        ctx.sendBroadcast(scanIntent);
    }
}
