/*
 * Checks PatternFormatter on number patterns with negative and zero sections, a thousands-scaling
 * comma, a condition and unit suffixes, and on the TIME and JDE patterns.
 */
package com.quatalor.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The number and date patterns of report cells. */
class PatternFormatterTest {

	@Test
	void numberPatternsPickTheirSection() {
		assertEquals("1,234.50", new PatternFormatter("#,##0.00").format(1234.5));
		assertEquals("(1,234)", new PatternFormatter("#,##0;(#,##0)").format(-1234));
		assertEquals("0.0", new PatternFormatter("#,##0;(#,##0);#,##0.0").format(0));
		// A trailing comma divides by a thousand, so 1,500,000 shows as 1,500.
		assertEquals("1,500", new PatternFormatter("#,##0,").format(1500000));
		assertEquals("50.0", new PatternFormatter("[>=100]#,##0;0.0").format(50));
		assertEquals("120", new PatternFormatter("[>=100]#,##0;0.0").format(120));
		PatternFormatter units = new PatternFormatter("#,##0.0;UNIT,K=1000,M=1000000,");
		// 2500 / 1000 = 2.5, shown with K, and 3,000,000 / 1,000,000 = 3.0, shown with M.
		assertEquals("2.5K", units.format(2500));
		assertEquals("3.0M", units.format(3000000));
	}

	@Test
	void timeAndJulianDatePatterns() {
		// 3661 seconds = 1 h + 1 min + 1 s.
		assertEquals("01:01:01", new PatternFormatter("TIME:HH:mm:ss").format(3661));
		// The last three digits, 032, give the day of the year, and day 32 is the first of
		// February.
		assertEquals("2020-02-01", new PatternFormatter("JDE:yyyy-MM-dd").format(120032));
	}
}
