/*
 * Deals with the runs of a schedule that do not take place as planned. skip notes a schedule whose
 * run is not due now (ScheduledJobThread found no valid next execution for it). reload is called,
 * after a restart of the internal scheduler, for an active schedule whose queued run (igcsj row in
 * state Q) was lost with the in-memory Quartz jobs: it checks the schedule and registers it again.
 */
package com.quatalor.rpc;

import com.quatalor.exceptions.GenericException;
import com.quatalor.scheduler.JobRegistrar;
import com.quatalor.scheduler.ScheduledJobThread;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobSkipHandler
{
	private static final Logger LOG = LoggerFactory.getLogger(JobSkipHandler.class);

	private final igcServer server;

	/**
	 * appHome is the application home of the server the schedules belong to.
	 */
	public JobSkipHandler(igcServer server, String appHome)
	{
		this.server = server;
	}

	public static void skip(String scheduleId)
	{
		LOG.info("** schedule ({}) skipped: no run due", scheduleId);
	}

	/**
	 * A schedule that is gone, no longer active (igcsc.pstatus other than A) or whose job the
	 * scheduler still holds needs nothing. Otherwise ScheduledJobThread works out its next run
	 * and registers it with the scheduler (the schedule's igcscp message under its mid, its spec in
	 * scoption, its start date in a1).
	 */
	public void reload(Connection con, String sid) throws GenericException
	{
		reload(con, sid, JobRegistrar.findJob(sid) != null);
	}

	/**
	 * held: the scheduler still holds the schedule's job; JobRegistrar passes false when a run of a
	 * recurring schedule ends, to register its next run.
	 */
	public void reload(Connection con, String sid, boolean held) throws GenericException
	{
		String sql = "SELECT sid, rid, mid, scname, pstatus, sctype, scoption, a1, a1a, a1b, a1c, sccmd FROM igcsc WHERE sid=?";
		String name = null;
		String status = null;
		ScheduledJobThread thread = null;
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, sid);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				name = rs.getString("scname");
				status = rs.getString("pstatus");
				thread = new ScheduledJobThread(server, sid, rs.getString("mid"), rs.getString("rid"), rs.getString("a1a"), name,
						rs.getString("sctype"), rs.getString("scoption"), CommonUtil.nullToEmpty(rs.getString("a1")), false,
						rs.getString("a1b"), rs.getString("a1c"), rs.getString("sccmd"));
			}
			rs.close();
		}
		catch (SQLException ex)
		{
			throw new GenericException(ex);
		}
		if (status == null || !status.equals("A"))
		{
			LOG.info("** schedule ({}) is not active, nothing to reload", sid);
			return;
		}
		if (held)
		{
			LOG.info("** schedule ({}) is still registered with the scheduler", name);
			return;
		}
		DateTime next = thread.resolveNextExecution(con, true);
		if (next != null)
		{
			thread.scheduleExecution(con, next);
		}
	}
}
