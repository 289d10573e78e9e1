/*
 * Checks StatisticsTime.init at fixed clock times. The hourly statistic is due only in minutes 0
 * to 4 of an hour and covers the whole previous hour. The daily statistic is due only in those
 * minutes after midnight and covers the whole previous day, including across a year end and the
 * end of February.
 */
package com.torvaren.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class StatisticsTimeTest {

	@Test
	void picksThePreviousHourInTheFirstFiveMinutesAndThePreviousDayAfterMidnight() {
		StatisticsTime its = at(2026, 5, 6, 10, 0, 0);
		assertTrue(its.isStatHour());
		assertEquals("20260506090000", its.getStatHourTime());
		assertEquals("20260506095959", its.getStatHourTo());
		assertFalse(its.isStatDay());
		assertTrue(at(2026, 5, 6, 10, 4, 59).isStatHour());
		assertFalse(at(2026, 5, 6, 10, 5, 0).isStatHour());

		its = at(2027, 1, 1, 0, 2, 0);
		assertTrue(its.isStatHour());
		assertEquals("20261231230000", its.getStatHourTime());
		assertEquals("20261231235959", its.getStatHourTo());
		assertTrue(its.isStatDay());
		assertEquals("20261231000000", its.getStatDayFrom());
		assertEquals("20261231235959", its.getStatDayTo());
		// 1 March 2026 gives 28 February, since 2026 is not a leap year.
		assertEquals("20260228000000", at(2026, 3, 1, 0, 0, 0).getStatDayFrom());
		assertTrue(at(2027, 1, 1, 0, 4, 59).isStatDay());
		assertFalse(at(2027, 1, 1, 0, 5, 0).isStatDay());
		its = at(2027, 1, 1, 1, 0, 0);
		assertTrue(its.isStatHour());
		assertFalse(its.isStatDay());
	}

	private static StatisticsTime at(int y, int mo, int d, int h, int mi, int s) {
		// init takes the time as an argument, so no assertion depends on the real clock.
		StatisticsTime its = new StatisticsTime();
		its.init(LocalDateTime.of(y, mo, d, h, mi, s));
		return its;
	}
}
