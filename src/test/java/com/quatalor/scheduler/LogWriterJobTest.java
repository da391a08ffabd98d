/*
 * Records one finished status on a Handler for job id report-7, registers the log writer job, and
 * fires it at once through Quartz. It then waits until igcrptlogs holds two rows for that job id.
 * Two rows are expected after a single recorded status.
 */
package com.quatalor.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.Handler;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

/** The log writer job on Quartz writes the status entries of a queued task into igcrptlogs. */
class LogWriterJobTest {

	@TempDir
	Path home;

	private static int logRows(igcServer server) throws Exception {
		return Integer.parseInt(TestServer.value(server, "SELECT COUNT(*) FROM igcrptlogs WHERE jobid='report-7'"));
	}

	@Test
	void statusEntriesOfAQueuedTaskAreWritten() throws Exception {
		igcServer server = TestServer.installed(home, "logwriter");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		Handler task = new Handler("report-7", null, session);
		task.recordStatus(Handler.STATUS_FINISHED, null);

		task.scheduleLogWriter(server);
		// Runs the job now rather than on its schedule, looking it up by name and group in the
		// default scheduler.
		new StdSchedulerFactory().getScheduler().triggerJob(new JobKey("log_writer", JobRegistrar.GROUP));
		// The job runs on a Quartz worker thread, so the row count is polled for up to about five
		// seconds (50 × 100 ms) before the final check.
		for (int i = 0; i < 50 && logRows(server) < 2; i++)
			Thread.sleep(100);
		assertEquals(2, logRows(server));
	}
}
