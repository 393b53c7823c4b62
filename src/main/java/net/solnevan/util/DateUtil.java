package net.solnevan.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Date strings come from the system clock in the default time zone. Each call builds its own
 * SimpleDateFormat.
 */
public class DateUtil {

	/**
	 * Returns "today's" date, formatted as "yyyyMMdd"
	 */
	public static String today() {
		return daysAgo(0);
	}

	/**
	 * Returns "today's" date, formatted as {@code format}
	 */
	public static String today(String format) {
		return daysAgo(format, 0);
	}

	/**
	 * Returns "yesterday's" date, formatted as "yyyyMMdd"
	 */
	public static String yesterday() {
		return daysAgo(1);
	}

	/**
	 * Return a date that's 30 days ago in the format yyyyMMdd
	 */
	public static String month() {
		// Thirty days before today, one day further back than the last entry of lastThirtyDays().
		return daysAgo(30);
	}

	/**
	 * Return a timestamp for right now
	 */
	public static String now() {
		// Milliseconds since the epoch, as a decimal string.
		long currTime = System.currentTimeMillis();
		return Long.toString(currTime);
	}

	/**
	 * Returns a list of length 30 with lastThirtyDays.get(0) equal to today,
	 * lastThirtyDays.get(1) equal to yesterday, etc. Use like this:
	 * {@code for (String date : lastThirtyDays) { /* }}
	 */
	public static List<String> lastThirtyDays() {
		return lastThirtyDays("yyyyMMdd");
	}

	/**
	 * Returns a list of length 30 with lastThirtyDays.get(0) equal to today,
	 * lastThirtyDays.get(1) equal to yesterday, etc. Use like this:
	 * {@code for (String date : lastThirtyDays) { /* }}
	 */
	public static List<String> lastThirtyDays(String format) {
		List<String> toReturn = new ArrayList<String>();
		// i is the number of days back, so entries run from today to 29 days ago. Each entry reads
		// the clock again.
		for (int i = 0; i < 30; i++) {
			toReturn.add(daysAgo(format, i));
		}
		return toReturn;
	}

	/**
	 * Returns a date that was {@code days} ago, as yyyyMMdd. i.e., if
	 * {@code days} is 0, today's date is returned; if {@code days} is 1, then
	 * yesterday's date is returned; if {@code days} is 7, then the date 7 were
	 * ago is returned. Negative values will give interesting results...
	 */
	public static String daysAgo(long days) {
		return daysAgo("yyyyMMdd", days);
	}

	/**
	 * Returns a date that was {@code days} ago, as {@code format}. i.e., if
	 * {@code days} is 0, today's date is returned; if {@code days} is 1, then
	 * yesterday's date is returned; if {@code days} is 7, then the date 7 were
	 * ago is returned. Negative values will give interesting results...
	 */
	public static String daysAgo(String format, long days) {
		// The int product 86,400,000 is widened by the long days, so large values do not overflow
		// int. For example, 7 days is 604,800,000 ms. Negative days give future dates, so -1 is
		// tomorrow.
		long msAgo = 1000 * 60 * 60 * 24 * days;
		long currTime = System.currentTimeMillis();
		SimpleDateFormat sdfFormat = new SimpleDateFormat(format);
		String date = sdfFormat.format(new Date(currTime - msAgo));
		return date;
	}

	/**
	 * Tries to reformat dates. Fails silently (returns null) and prints a stack
	 * trace
	 */
	public static String reFormat(String date, String oldFormat, String newFormat) {
		// A bad pattern or unparseable text both end here as null. parse(String) reads from the
		// start and ignores any text after a match.
		try {
			SimpleDateFormat sdfFormat = new SimpleDateFormat(oldFormat);
			Date d = sdfFormat.parse(date);
			sdfFormat = new SimpleDateFormat(newFormat);
			return sdfFormat.format(d);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
