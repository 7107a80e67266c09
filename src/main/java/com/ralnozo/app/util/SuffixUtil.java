/*
 * Recognises picture files by the text after the last dot and returns the matching upper-case
 * suffix, or null.
 */
package com.ralnozo.app.util;

public class SuffixUtil {

	public SuffixUtil() {
		super();
	}


	public static final String[] PICTURE_SUFFIX = { "PNG", "JPEG", "JPG",
			"GIF", "BMP", "PCX", "TIFF", "DXF", "CGM", "CDR", "WMF", "EPS",
			"EMF", "PICT" };

	public static String isPicture(String filepath) {
		String suffix = SuffixUtil.getSuffix(filepath);
		for (String s : PICTURE_SUFFIX) {
			if (s.equalsIgnoreCase(suffix)) {
				return s;
			}
		}
		return null;
	}

	public static String getSuffix(String filepath) {
		// With no dot, lastIndexOf gives -1, so the whole path is returned.
		return filepath.substring(filepath.lastIndexOf(".")+1);
	}

}
