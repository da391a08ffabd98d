/*
 * Checks SummaryStats.compute, which turns the values, sum, count, minimum and maximum set
 * beforehand into average, variance, standard error, median, range, skewness, kurtosis and a
 * frequency table. Each value is added to the list, the sum and the count by hand, the way a
 * crosstab cell gathers them.
 */
package com.quatalor.pivot.tuple;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.junit.jupiter.api.Test;

/** The summary statistics of a crosstab cell over the values gathered into it. */
class SummaryStatsTest {

	@Test
	void computesTheStatisticsOfTheGatheredValues() {
		double[] scores = { 3, 1, 2, 4, 2, 3, 4, 5, 6, 7, 8, 9 };
		SummaryStats stats = new SummaryStats();
		// Sum and count are kept apart from the value list, so all three must grow together for
		// the average 54/12 = 4.5 to hold.
		for (double s : scores) {
			stats.values.add(s);
			stats.setSum(stats.getSum() + s);
			stats.incrementCount();
		}
		// The minimum and maximum are set by hand, and both the range 9 - 1 = 8 and the bin width
		// 8/11 come from them. For example, the value 7 falls at (7 - 1)/(8/11) = 8.25, which puts
		// it in bin 8.
		stats.setMin(1);
		stats.setMax(9);
		stats.compute();

		// mean 54/12; squared deviations 71 over 11; sorted middle pair 4 and 4
		assertEquals(4.5, stats.getAverage(), 1e-12);
		assertEquals(71.0 / 11, stats.getVariance(), 1e-12);
		assertEquals(Math.sqrt(71.0 / 11) / Math.sqrt(12), stats.getStderr(), 1e-12);
		assertEquals(4, stats.getMedian());
		assertEquals(8, stats.getRanges());
		DescriptiveStatistics reference = new DescriptiveStatistics(scores);
		assertEquals(reference.getSkewness(), stats.getSkewness(), 1e-12);
		assertEquals(reference.getKurtosis(), stats.getKurtosis(), 1e-12);
		// twelve steps of 8/11 from the minimum
		assertArrayEquals(new double[] { 1, 2, 2, 0, 2, 1, 1, 0, 1, 1, 0, 1 }, stats.getFrequencies());

		// With no values, compute still returns; the average is 0 and no frequency table is made.
		SummaryStats empty = new SummaryStats();
		empty.compute();
		assertEquals(0, empty.getAverage());
		assertNull(empty.getFrequencies());
	}

	@Test
	void computesTheMedianOfAFewValues() {
		SummaryStats stats = new SummaryStats();
		for (double s : new double[] { 5, 1, 3 }) {
			stats.values.add(s);
			stats.setSum(stats.getSum() + s);
			stats.incrementCount();
		}
		stats.compute();
		// An odd count takes the middle sorted value, so 1, 3, 5 gives 3.
		assertEquals(3, stats.getMedian());
	}
}
