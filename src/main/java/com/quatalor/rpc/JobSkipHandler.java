/*
 * Deals with the runs of a schedule that do not take place as planned. skip notes a schedule whose
 * run is not due now (ScheduledJobThread found no valid next execution for it). reload is called,
 * after a restart of the internal scheduler, for an active schedule whose queued run (igcsj row in
 * state Q) was lost with the in-memory Quartz jobs: it checks the schedule and registers it again.
 */
package com.quatalor.rpc;

import com.quatalor.exceptions.GenericException;
import com.quatalor.scheduler.JobRegistrar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
	 * scheduler still holds needs nothing. Otherwise its job has to be registered again, which needs
	 * the runner of schedule jobs: the code base holds none (no Quartz job runs the jobs stored in
	 * igcscp), so this is reported as an error to the caller.
	 */
	public void reload(Connection con, String sid) throws GenericException
	{
		String sql = "SELECT sid, scname, pstatus FROM igcsc WHERE sid=?";
		String name = null;
		String status = null;
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, sid);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				name = rs.getString("scname");
				status = rs.getString("pstatus");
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
		if (JobRegistrar.findJob(sid) != null)
		{
			LOG.info("** schedule ({}) is still registered with the scheduler", name);
			return;
		}
		throw new GenericException("schedule " + name + " (" + sid + ") cannot be registered again with the "
				+ (server.environment.getMode() == 1 ? "internal" : "external") + " scheduler: no runner of schedule jobs is available");
	}
}
