/*
 * Checks that BusinessCalendar shifts a date by business days across a weekend, forward and back,
 * and that the result depends on the calendar name.
 */
package com.quatalor.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/** The business-day calendar of the workflow engine. */
class BusinessCalendarTest {

	@Test
	void businessDaysSkipTheWeekend() {
		BusinessCalendar calendar = BusinessCalendar.getInstance();
		LocalDate friday = new LocalDate(2026, 12, 18);
		assertEquals(new LocalDate(2026, 12, 21), calendar.adjustBusinessDate("office", friday, 1));
		assertEquals(new LocalDate(2026, 12, 17), calendar.adjustBusinessDate("office", friday.plusDays(3), -2));
		// With an empty calendar name the test expects plain days: Friday plus one gives Saturday.
		assertEquals(new LocalDate(2026, 12, 19), calendar.adjustBusinessDate("", friday, 1));
	}
}
