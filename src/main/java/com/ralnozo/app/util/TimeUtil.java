/*
 * Formats epoch milliseconds as date strings and works out calendar-day boundaries in the device's
 * default time zone.
 */
package com.ralnozo.app.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	public static final long SECONDS = 60;

	public static final long MILLIS_IN_DAY = 86400000L;
	public static final long SECONDS_IN_DAY = 24 * 60 * 60;

	public TimeUtil() {
		super();
	}

	/**
	 * Each call builds a new SimpleDateFormat that uses the default locale and time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String format(long milliseconds, String formatStyle) {
		SimpleDateFormat sdf = new SimpleDateFormat(formatStyle);

		return sdf.format(new Date(milliseconds));
	}

	private static final String FORMAT_YMD = "yyyy-MM-dd";
	private static final String FORMAT_YMD_HMS = "yyyy-MM-dd HH:mm:ss";

	public static String formatYMD(long milliseconds) {
		return format(milliseconds, FORMAT_YMD);
	}

	public static String formatYMD_Hms(long milliseconds) {
		return format(milliseconds, FORMAT_YMD_HMS);
	}

	/**
	 * First rejects pairs 24 hours or more apart, then compares local day numbers. For example,
	 * 23:00 and 01:00 the next day are two hours apart but map to different day numbers, so the
	 * result is false.
	 */
	public static boolean isSameDay(long ms1, long ms2) {
		long interval = ms1 - ms2;


		return interval < MILLIS_IN_DAY && interval > -1L * MILLIS_IN_DAY
				&& toDay(ms1) == toDay(ms2);
	}

	/**
	 * Adds the zone offset in effect at that instant before dividing, so days break at local
	 * midnight and not at UTC midnight.
	 */
	private static long toDay(long millis) {
		return (millis + TimeZone.getDefault().getOffset(millis))
				/ MILLIS_IN_DAY;
	}

	/**
	 * month is 1-based (1 = January) and is converted to Calendar's 0-based month. The result is
	 * local midnight of that date.
	 */
	public static long getWeeHours(int year, int month, int day) {
		Calendar today = Calendar.getInstance();
		today.set(year, month - 1, day, 0, 0, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime().getTime();
	}

	public static long getTodayWeeHours() {
		Calendar today = Calendar.getInstance();

		int year = today.get(Calendar.YEAR);
		// Adds 1 because getWeeHours subtracts it again.
		int month = today.get(Calendar.MONTH) + 1;
		int day = today.get(Calendar.DATE);
		
		return getWeeHours(year,month,day);
	}
}
