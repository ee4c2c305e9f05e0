/*
 * Tests TimeFormatter in two ways: parsing date strings of three precisions into epoch
 * milliseconds, and formatting a date as a Korean day header, a 12-hour time and relative-time
 * labels. Expected millisecond values come from a local-time Calendar helper, so the parse checks
 * do not depend on the default time zone.
 */
package newapp.picture.test.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

	/**
	 * Takes 1-based months and shifts them to Calendar's 0-based ones; clear() first drops the
	 * current time's fields and milliseconds, so equal dates compare exactly.
	 */
	private static long millis(int y, int mo, int d, int h, int mi, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi, s);
		return c.getTimeInMillis();
	}

	@Test
	public void parseMillisReadsTheDateFormats() {
		assertEquals(millis(2013, 12, 1, 15, 5, 9), TimeFormatter.parseMillis("2013-12-01 15:05:09"));
		assertEquals(millis(2013, 12, 1, 15, 5, 0), TimeFormatter.parseMillis("2013-12-01 15:05"));
		assertEquals(millis(2013, 12, 1, 0, 0, 0), TimeFormatter.parseMillis("2013-12-01"));
		// An unsent message's date and missing dates give 0, so they sort as the oldest.
		assertEquals(0, TimeFormatter.parseMillis("0000-00-00 00:00:00"));
		assertEquals(0, TimeFormatter.parseMillis(""));
		assertEquals(0, TimeFormatter.parseMillis(null));
	}

	@Test
	public void formatsDayHeaderTimeAndRelativeTime() {
		TimeFormatter tf = new TimeFormatter("2013-12-01 15:05:09");
		assertEquals("2013년 12월 1일 일요일", tf.formatKoreanDate());
		assertEquals("오후 3:05", tf.formatTime12h());

		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		TimeFormatter rel = new TimeFormatter();
		// Each offset is a whole number of units plus one second (300000 + 1000 ms here), so the
		// elapsed time clearly lies past the boundary for the expected count.
		rel.setDate(f.format(now - 5 * 60000 - 1000));
		assertEquals("5분 전", rel.formatRelativeTime());
		rel.setDate(f.format(now - 3 * 3600000 - 1000));
		assertEquals("3시간 전", rel.formatRelativeTime());
		rel.setDate(f.format(now - 2 * 86400000L - 1000));
		assertEquals("2일 전", rel.formatRelativeTime());
		rel.setDate("0000-00-00 00:00:00");
		assertEquals("", rel.formatRelativeTime());
	}
}
