/*
 * Builds ScheduledJobThread instances from a C2 spec (from|to|time, optionally followed by
 * weekdays and days of month) and checks the time resolveNextExecution picks. Covered cases: the
 * next matching weekday, null once the end date has passed, the begin date when it lies ahead, and
 * a weekday combined with a day of month. It then starts one thread and checks that the thread
 * queues its run in igcsj with the resolved time as pickdate.
 */
package com.quatalor.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The next-run rule of a recurring schedule (C2: from|to|time|days of week). */
class ScheduledJobThreadTest {

	@TempDir
	Path home;

	/**
	 * Every argument except the spec is fixed, so each case below differs only in its
	 * from|to|time|... string.
	 */
	private static ScheduledJobThread thread(igcServer server, String spec) {
		return new ScheduledJobThread(server, "s1", "m1", null, null, "weekly", "C2", spec, "", false, null, null, null);
	}

	@Test
	void recurringScheduleRunsOnItsNextWeekday() throws Exception {
		igcServer server = TestServer.installed(home, "nextrun");
		Connection con = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			DateTime next = thread(server, "20260101|20991231|09:30:00|WE").resolveNextExecution(con, true);
			assertEquals(DateTimeConstants.WEDNESDAY, next.getDayOfWeek());
			assertEquals(9 * 60 + 30, next.getMinuteOfDay());
			// A weekly rule on one weekday must fall after now and within the next eight days.
			assertTrue(next.isAfterNow() && next.isBefore(DateTime.now().plusDays(8)));
			// the schedule has ended
			assertNull(thread(server, "20200101|20201231|09:30:00|WE").resolveNextExecution(con, true));
			// a forced schedule waits for its begin date and keeps every restriction
			next = thread(server, "20980101|20991231|09:30:00").resolveNextExecution(con, true);
			// The begin date 2098-01-01 lies ahead, so the first run is that day at 09:30, built
			// with new DateTime in the default time zone.
			assertEquals(new DateTime(2098, 1, 1, 9, 30), next);
			// Fridays that are the 13th (days of month count from 0)
			next = thread(server, "20260101|20991231|09:30:00|FR|12").resolveNextExecution(con, true);
			assertEquals(DateTimeConstants.FRIDAY, next.getDayOfWeek());
			assertEquals(13, next.getDayOfMonth());

			// the thread started on its next run queues that run with the scheduler
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO igcscp (sid, mid, seq, content) VALUES ('s-run', 'm-run', 0, ?)")) {
				ps.setString(1, RequestHandler.encodeContent("{\"jobs\":[]}"));
				ps.executeUpdate();
			}
			con.commit();
			ScheduledJobThread started = new ScheduledJobThread(server, "s-run", "m-run", null, null, "later", "C2", "20980101|20991231|09:30:00", "", false, null, null, null);
			started.resolveNextExecution(con, true);
			started.start();
			started.join();
			// pickdate holds the resolved run as yyyyMMddHHmmss: 2098-01-01 09:30:00 becomes
			// 20980101093000, in a row with status Q.
			assertEquals("20980101093000", TestServer.value(server, "SELECT pickdate FROM igcsj WHERE sid='s-run' AND pstatus='Q'"));
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, con, 1);
		}
	}
}
