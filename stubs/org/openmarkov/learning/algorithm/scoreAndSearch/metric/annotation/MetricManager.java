/*
 * Stand-in for OpenMarkov's MetricManager: finds a metric class by its name.
 */
package org.openmarkov.learning.algorithm.scoreAndSearch.metric.annotation;

import org.openmarkov.learning.algorithm.scoreAndSearch.metric.K2Metric;
import org.openmarkov.learning.algorithm.scoreAndSearch.metric.Metric;

public class MetricManager {

	public Class<? extends Metric> getMetricByName(String name) {
		if ("K2".equals(name)) {
			return K2Metric.class;
		}
		throw new IllegalArgumentException("Unknown metric " + name);
	}
}
