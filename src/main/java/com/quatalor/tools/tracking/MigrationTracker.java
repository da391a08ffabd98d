package com.quatalor.tools.tracking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the runs of a metadata migration in the log (the migration log file the run's
 * MDC "logFileName" names).
 */
public class MigrationTracker {
	private static final Logger LOG = LoggerFactory.getLogger(MigrationTracker.class);

	/**
	 * Marks the start of the run of the id.
	 */
	public void start(String trackId) {
		LOG.info("migration {} started", trackId);
	}
}
