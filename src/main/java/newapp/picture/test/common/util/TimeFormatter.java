package newapp.picture.test.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats the server's and the local DB's date texts ("yyyy-MM-dd HH:mm:ss", also without
 * seconds or without the time).
 */
public class TimeFormatter {
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private long millis;

	public TimeFormatter() {
	}

	public TimeFormatter(String date) {
		setDate(date);
	}

	public void setDate(String date) {
		millis = parseMillis(date);
	}

	/**
	 * Milliseconds of a date text in the device's time zone, or 0 when it matches no pattern
	 * (an unsent message's "0..." date, an empty or null text).
	 */
	public static long parseMillis(String date) {
		if (date == null) return 0;
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(date.trim()).getTime();
			} catch (ParseException e) {
			}
		}
		return 0;
	}

	/** "방금", "5분 전", "3시간 전", "2일 전"; empty when there is no date. */
	public String formatRelativeTime() {
		if (millis == 0) return "";
		long minutes = Math.max(0, System.currentTimeMillis() - millis) / 60000;
		if (minutes < 1) return "방금";
		if (minutes < 60) return minutes + "분 전";
		if (minutes < 24 * 60) return (minutes / 60) + "시간 전";
		return (minutes / (24 * 60)) + "일 전";
	}

	/** e.g. "2013년 12월 1일 일요일" */
	public String formatKoreanDate() {
		return new SimpleDateFormat("yyyy년 M월 d일 EEEE", Locale.KOREAN).format(millis);
	}

	/** e.g. "오후 3:05" */
	public String formatTime12h() {
		return new SimpleDateFormat("a h:mm", Locale.KOREAN).format(millis);
	}
}
