/*
 * Runs ScheduleService, action type 22, against schedules written straight into the base
 * repository tables igcsc and igcscp, and each test installs its own server under its own name.
 * Registered schedules hand their jobs to Quartz, which runs them asynchronously, so the tests
 * poll joblist until a run leaves the queued status Q and then read its status, result and log.
 * One test shows that a queued job row is registered again by reloadPendingJobs and can be
 * canceled. Another shows that a recurring schedule queues its next run a day later even when the
 * run fails. A third sends mail to a local GreenMail server.
 */
package com.quatalor.dbmeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ScheduleEntry;
import com.quatalor.rpc.igcServer;
import com.quatalor.scheduler.JobRegistrar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/** Action 22: a schedule registered on Quartz runs its mail job; its job list, result and log are read, then it is deleted; a recurring run registers the next. */
class ScheduleServiceTest {

	/**
	 * Not static, so JUnit gives each test its own directory.
	 */
	@TempDir
	Path home;

	/**
	 * Binds each value as a string in order and executes one update; the borrowed base connection
	 * is returned in finally, even when the statement fails.
	 */
	private static void insert(igcServer server, String sql, String... values) throws Exception {
		Connection con = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			ps.executeUpdate();
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, con, 2);
		}
	}

	/** a one-time schedule (C1) whose start lies in the past, so that it runs at once */
	private static void schedule(igcServer server, String sid, String job) throws Exception {
		// mid is derived from sid, so each schedule gets its own mid.
		insert(server, "INSERT INTO igcsc (sid, mid, scname, pstatus, sctype, scoption, a1) VALUES (?, ?, ?, 'A', 'C1', '00:00:00', '20260101000000')",
				sid, "m-" + sid, "Schedule " + sid);
		// The job list is stored as one content row at seq 0, encoded by
		// RequestHandler.encodeContent, with the given job object wrapped in a jobs array.
		insert(server, "INSERT INTO igcscp (sid, mid, seq, content) VALUES (?, ?, 0, ?)", sid, "m-" + sid,
				RequestHandler.encodeContent("{\"jobs\":[" + job + "]}"));
	}

	/**
	 * sid goes into both params and attributes; a jid also adds the executeid with which jobresult
	 * and logfile are asked.
	 */
	private static ActionResult run(igcServer server, UserSession session, String action, String sid, String jid) throws Exception {
		ActionRequest request = new ActionRequest();
		request.actionType = 22;
		request.params.put("action", action);
		request.params.put("sid", sid);
		request.attributes = new HashMap<>();
		request.attributes.put("sid", sid);
		if (jid != null) {
			request.params.put("jid", jid);
			request.params.put("executeid", "20260101000000");
		}
		return new ScheduleService(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> awaitJob(igcServer server, UserSession session, String sid) throws Exception {
		// Polls joblist up to 100 times at 100 ms, about 10 seconds, and returns the first job
		// once it has left status Q; an empty list just keeps the loop polling.
		for (int i = 0; i < 100; i++) {
			List<Map<String, String>> jobs = (List<Map<String, String>>) run(server, session, "joblist", sid, null).data;
			if (!jobs.isEmpty() && !"Q".equals(jobs.get(0).get("pstatus")))
				return jobs.get(0);
			Thread.sleep(100);
		}
		throw new AssertionError("schedule " + sid + " did not run");
	}

	@Test
	@SuppressWarnings("unchecked")
	void pendingRunIsRegisteredAgainAtStartAndCanceled() throws Exception {
		igcServer server = TestServer.installed(home, "pending");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		// A C2 schedule, with scoption in the same day|day|time form the recurring test builds,
		// and an empty job list.
		insert(server, "INSERT INTO igcsc (sid, mid, scname, pstatus, sctype, scoption) VALUES ('s3', 'm-s3', 'Nightly', 'A', 'C2', '20260101|20991231|23:59:59')");
		insert(server, "INSERT INTO igcscp (sid, mid, seq, content) VALUES ('s3', 'm-s3', 0, ?)", RequestHandler.encodeContent("{\"jobs\":[]}"));
		// A job row left in status Q with no Quartz registration; reloadPendingJobs has to
		// register it again.
		insert(server, "INSERT INTO igcsj (jid, sid, executeid, pstatus) VALUES ('lost', 's3', '20260101235959', 'Q')");

		ScheduleService.reloadPendingJobs(server);
		List<Map<String, String>> jobs = (List<Map<String, String>>) run(server, session, "joblist", "s3", null).data;
		assertEquals(1, jobs.size());
		assertEquals("Q", jobs.get(0).get("pstatus"));
		// After the reload, joblist reports trigger T for the queued row.
		assertEquals("T", jobs.get(0).get("trigger"));

		ActionRequest cancel = new ActionRequest();
		cancel.params.put("action", "cancel");
		// cancel reads sid and jid from attributes, which are set here directly instead of through
		// run.
		cancel.attributes = Map.of("sid", "s3", "jid", jobs.get(0).get("jid"));
		new ScheduleService(server, session, "127.0.0.1", cancel, false, null, false).execute();
		// After cancel, JobRegistrar no longer finds a job for s3.
		assertEquals(null, JobRegistrar.findJob("s3"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void recurringRunRegistersItsNextRunEvenWhenItFails() throws Exception {
		igcServer server = TestServer.installed(home, "recurring");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		// Two seconds ahead with the milliseconds cut, so the first run comes soon and the fire
		// time compared below is in whole seconds; for example, now at 10:00:00.700 gives
		// 10:00:02.
		DateTime first = DateTime.now().plusSeconds(2).withMillisOfSecond(0);
		insert(server, "INSERT INTO igcsc (sid, mid, scname, pstatus, sctype, scoption) VALUES ('s4', 'm-s4', 'Daily', 'A', 'C2', ?)",
				"20260101|20991231|" + first.toString("HH:mm:ss"));
		// The only job is of meta_type fax, which the mail test shows no job runs, so each run
		// ends in E.
		insert(server, "INSERT INTO igcscp (sid, mid, seq, content) VALUES ('s4', 'm-s4', 0, ?)",
				RequestHandler.encodeContent("{\"jobs\":[{\"meta_type\":\"fax\",\"mbody\":{}}]}"));
		assertEquals(null, run(server, session, "register", "s4", null).errorCode);

		List<Map<String, String>> jobs = List.of();
		// Polls until two jobs exist, the failed run and the queued next one, or until 100 tries
		// pass; the Thread.sleep in the update clause waits 100 ms after each try.
		for (int i = 0; i < 100 && jobs.size() < 2; i++, Thread.sleep(100))
			jobs = (List<Map<String, String>>) run(server, session, "joblist", "s4", null).data;
		Map<String, String> next = jobs.stream().filter(job -> "Q".equals(job.get("pstatus"))).findFirst().get();
		assertTrue(jobs.stream().anyMatch(job -> "E".equals(job.get("pstatus"))));
		// The next run is queued exactly one day after the first; a first run at 10:00:02 gives a
		// pickdate of 10:00:02 on the next day.
		assertEquals(first.plusDays(1).toString("yyyyMMddHHmmss"), next.get("pickdate"));
		// Reads the trigger straight from the default Quartz scheduler, by the job's jid in
		// JobRegistrar's group, so the registration and the stored pickdate are checked to agree.
		Trigger trigger = new StdSchedulerFactory().getScheduler().getTrigger(new TriggerKey(next.get("jid"), JobRegistrar.GROUP));
		assertEquals(first.plusDays(1).toDate(), trigger.getNextFireTime());
	}

	@Test
	@SuppressWarnings("unchecked")
	void registeredScheduleRunsItsMailJob() throws Exception {
		// Port 0 makes GreenMail pick a free SMTP port, which is read back into the mail config
		// below.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			igcServer server = TestServer.installed(home, "schedule");
			UserSession session = TestServer.login(server, "Adm1n@Pwd!");
			server.environment.setMailConfig(igcServer.objectMapper.readValue("{\"enabled\":true,\"hostname\":\"127.0.0.1\",\"port\":\""
					+ mail.getSmtp().getPort() + "\",\"sender\":\"scheduler@localhost\"}", MailServerConfig.class));
			// The template weekly lives under sysconfig/ROOT/mail of the home; {name} in its
			// subject is filled from the job's values, which gives Report Sales.
			Path template = home.resolve("sysconfig/ROOT/mail/weekly.json");
			Files.createDirectories(template.getParent());
			Files.writeString(template, "{\"subject\":\"Report {name}\",\"body\":\"ready\",\"mime\":\"text\"}");
			schedule(server, "s1", "{\"meta_type\":\"mail\",\"mbody\":{\"template\":\"weekly\",\"address\":\"boss@localhost\",\"values\":{\"name\":\"Sales\"}}}");
			schedule(server, "s2", "{\"meta_type\":\"fax\",\"mbody\":{}}");

			// list returns both schedules inserted above, before either one is registered.
			List<ScheduleEntry> list = (List<ScheduleEntry>) run(server, session, "list", null, null).data;
			assertEquals(2, list.size());
			assertEquals(null, run(server, session, "register", "s1", null).errorCode);
			assertEquals(null, run(server, session, "register", "s2", null).errorCode);

			// s1 ends with C after its mail reaches GreenMail; jobresult answers the list of
			// addresses the mail went to.
			Map<String, String> done = awaitJob(server, session, "s1");
			assertEquals("C", done.get("pstatus"));
			assertEquals("Report Sales", mail.getReceivedMessages()[0].getSubject());
			assertEquals(List.of("boss@localhost"), run(server, session, "jobresult", "s1", done.get("jid")).data);
			// No job runs fax, so the s2 run ends in E, jobresult answers error code 900, and the
			// log ends with a line that names the job type.
			Map<String, String> failed = awaitJob(server, session, "s2");
			assertEquals("E", failed.get("pstatus"));
			assertEquals("900", run(server, session, "jobresult", "s2", failed.get("jid")).errorCode);
			assertTrue(((String) run(server, session, "logfile", "s2", failed.get("jid")).data).endsWith("no job runs fax\n"));

			// delete removes s1, which leaves only s2 in the list.
			run(server, session, "delete", "s1", null);
			assertEquals(1, ((List<ScheduleEntry>) run(server, session, "list", null, null).data).size());
		} finally {
			mail.stop();
		}
	}
}
