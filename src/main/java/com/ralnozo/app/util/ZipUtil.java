/*
 * Packs a list of picture files into one zip archive at zipPath. zipPicture keeps only existing
 * paths with a picture suffix, and zipFile copies each file through a 1 MB buffer into its own
 * entry.
 */
package com.ralnozo.app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil{
	private static final int BUFF_SIZE = 1024*1024;
	
	public static void zipPicture(ArrayList<String> picturePathList , String zipPath) throws Exception {
    	ZipOutputStream zipout = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(new File(zipPath)), BUFF_SIZE));
    	try {
    	// Level 0 stores the bytes without compression.
    	zipout.setLevel(0);
    	int count = picturePathList.size();
    	for (int i = 0; i < count; i++) {
			String path = picturePathList.get(i);
			String suffix = SuffixUtil.isPicture(path);
			if(suffix != null){
				File file = new File(path);
				if(file.exists()){
					// The entry name is the 1-based list position plus the upper-case suffix, e.g.
					// a third path "x.jpg" becomes "3.JPG". Skipped non-picture and missing paths
					// leave gaps in the numbering.
					zipFile(i+1+"."+suffix,file, zipout);
				}
			}
		}
    	} finally {
	    // Closing in finally writes the archive's central directory and releases the output file
	    // even when an entry fails.
	    zipout.close();
    	}
	}
	
	/**
	 * A directory is walked recursively, and each child is written under the same entry name. A
	 * plain file is copied chunk by chunk, and its input is closed before the entry is closed.
	 */
	private static void zipFile(String name , File resFile, ZipOutputStream zipout)throws Exception {
	    if (!resFile.isDirectory()) {
    		byte[] buffer = new byte[BUFF_SIZE];
	    	BufferedInputStream in = new BufferedInputStream(new FileInputStream(resFile), BUFF_SIZE);
	    	try {
	    	zipout.putNextEntry(new ZipEntry(name));
	    	int realLength;
	    	while ((realLength = in.read(buffer)) != -1) {
	    		zipout.write(buffer, 0, realLength);
	    	}
	    	} finally {
	    	in.close();
	    	}
	    	zipout.flush();
	    	zipout.closeEntry();
	    } else {
	    	File[] fileList = resFile.listFiles();
	    	for (File file : fileList) {
	    		zipFile(name , file, zipout);
	    	}
	    }
	}

}
