/*
 * Parses Timestamp text and compares it with the current local time, and formats epoch values as
 * text.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	public static Timestamp parseTimestamp(String time) {
		try {
			Timestamp result = Timestamp.valueOf(time);
			result.getTime();
			return result;
		} catch (IllegalArgumentException e) {
			// Malformed text, or null, ends up here and makes the method return null.
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isAfterNow(String timeStart) {
		// Now is formatted to whole seconds and parsed back, which drops milliseconds, so a start
		// in the current second does not count as after.
		Timestamp stamp = Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		return stamp.after(parseTimestamp(timeStart));
	}

	public static boolean isBeforeNow(String timeEnd) {
		Timestamp stamp = Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		return stamp.before(parseTimestamp(timeEnd));
	}

	public static boolean isWithinRange(String timeStart, String timeEnd) {
		// Both bounds are exclusive, measured to the second.
		return isAfterNow(timeStart) && isBeforeNow(timeEnd);
	}

	public static String formatDate(long time) {
		// The input is in seconds, while formatTime expects milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time * 1000));
	}

	public static String formatTime(long time, String formatter) {
		return new SimpleDateFormat(formatter, Locale.getDefault()).format(new Date(time));
	}

	public static long getStartOfToday(Context context) {
		Calendar calendar = Calendar.getInstance();
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.clear();
		// Subtracts today's elapsed hours, minutes and seconds from now but keeps milliseconds. At
		// 10:30:15.250 that is 37815 s, or 37,815,000 ms, giving 00:00:00.250.
		long offset = (hour * 60 * 60 + minute * 60 + second) * 1000;
		return System.currentTimeMillis() - offset;
	}
}
