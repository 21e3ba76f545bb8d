/*
 * Checks that parseTimeForToday places a time on the current date of the given zone even when the
 * device zone's date differs, by building zones relative to the current UTC minute.
 */
package ca.raltenix.worksheets.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class DateUtilsTest {

	/**
	 * setDefault changes the zone for the whole JVM, so the device zone is kept and restored after
	 * each test.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(deviceZone);
	}

	/** It is 12:00 on the device and 22:00 in the given zone: 05:00 there is today's, not tomorrow's. */
	@Test
	public void timeForTodayInAZoneAheadOfTheDevice() {
		TimeZone.setDefault(zoneWhereItIsNow(12 * 60));
		TimeZone ahead = zoneWhereItIsNow(22 * 60);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setTimeZone(ahead);
		String today = format.format(new Date()).substring(0, 10);
		assertEquals(today + " 05:00", format.format(DateUtils.parseTimeForToday("05:00", ahead)));
		assertEquals(today + " 23:30", format.format(DateUtils.parseTimeForToday("23:30", ahead)));
	}

	private static TimeZone zoneWhereItIsNow(int minuteOfDay) {
		// Offset is the wanted minute minus the current UTC minute of day; for example wanting 720
		// at UTC minute 600 gives +120, so "GMT+02:00", and wanting 720 at UTC minute 1380 gives
		// -660, so "GMT-11:00".
		int offset = (int) (minuteOfDay - (System.currentTimeMillis() / 60000) % 1440);
		return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
	}
}
