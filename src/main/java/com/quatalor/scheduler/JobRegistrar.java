/*
 * Keeps the jobs of the schedules in the server's Quartz scheduler: a schedule's job is registered
 * under its schedule id in the group AMP_SCH_GRP_01 (the name igcsj.jobkeyname keeps), and each run
 * of it is a trigger named by the run's job id in the same group. As the Quartz job it runs the
 * jobs of the schedule's message: a "mail" job sends its template (mbody: template, address,
 * values) through RequestHandler.sendMail. The run ends its igcsj row with C (done) or E (error)
 * and leaves the log (joblog/job_<jid>_<executeid>.log) and result (jobresult/<jid>) that
 * ScheduleService reads. A run of a recurring schedule (any type but C1) then registers its next run.
 */
package com.quatalor.scheduler;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.JobDescriptor;
import com.quatalor.model.ScheduleReport;
import com.quatalor.rpc.JobSkipHandler;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRegistrar implements Job
{
	private static final Logger logger = LoggerFactory.getLogger(JobRegistrar.class);

	public static final String GROUP = "AMP_SCH_GRP_01";

	private igcServer server;
	private RequestHandler handler;
	private JobDetail job;

	/** the instance Quartz creates to run a job */
	public JobRegistrar()
	{
	}

	public JobRegistrar(igcServer server, RequestHandler handler, String appHome)
	{
		this.server = server;
		this.handler = handler;
	}

	/**
	 * Prepares the schedule's job (key: the schedule id) with what a run needs in its data map.
	 */
	public void register(JobDescriptor descriptor, String requestId, String sourceId, String endpoint, String executeId,
			String jobId, String scheduleId, String message, boolean catchUp, String options, String label,
			String context, String scheduleType)
	{
		job = JobBuilder.newJob(JobRegistrar.class).withIdentity(scheduleId, GROUP).build();
		JobDataMap data = job.getJobDataMap();
		data.put("igcserver", server);
		data.put("handler", handler);
		data.put("descriptor", descriptor);
		data.put("sid", scheduleId);
		data.put("sourceid", sourceId);
		data.put("sctype", scheduleType);
	}

	/**
	 * Schedules the run jobId of the registered job at fireTime (now when null) and starts the
	 * scheduler.
	 */
	public Trigger createTrigger(DateTime fireTime, String jobId) throws GenericException
	{
		try
		{
			Scheduler scheduler = new StdSchedulerFactory().getScheduler();
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobId, GROUP).forJob(job)
					.usingJobData("jid", jobId)
					.startAt(fireTime == null ? new java.util.Date() : fireTime.toDate()).build();
			if (scheduler.checkExists(job.getKey()))
			{
				scheduler.scheduleJob(job, java.util.Collections.singleton(trigger), true);
			}
			else
			{
				scheduler.scheduleJob(job, trigger);
			}
			scheduler.start();
			return trigger;
		}
		catch (Exception ex)
		{
			throw new GenericException(ex);
		}
	}

	@Override
	public void execute(JobExecutionContext context)
	{
		JobDataMap data = context.getMergedJobDataMap();
		igcServer server = (igcServer) data.get("igcserver");
		RequestHandler handler = (RequestHandler) data.get("handler");
		JobDescriptor descriptor = (JobDescriptor) data.get("descriptor");
		String sid = data.getString("sid");
		String jid = data.getString("jid");
		List<String> log = new ArrayList<String>();
		List<Object> outputs = new ArrayList<Object>();
		ActionResult result = new ActionResult();
		String status = "C";
		Connection con = null;
		try
		{
			con = server.connectionManager.getConnection("IGCBASE");
			for (ScheduleReport item : descriptor.jobs)
			{
				log.add(CommonUtil.currentTimeString("yyyyMMddHHmmss") + " " + item.metaType);
				if ("mail".equals(item.metaType))
				{
					Map<String, String> values = igcServer.objectMapper.convertValue(item.body.path("values"), Map.class);
					handler.sendMail(con, null, item.body.path("template").asText(), item.body.path("address").asText(), values);
					outputs.add(item.body.path("address").asText());
				}
				else
				{
					throw new GenericException("no job runs " + item.metaType);
				}
			}
			result.data = outputs;
		}
		catch (Exception ex)
		{
			logger.error("error on schedule job {} ({})", sid, jid, ex);
			log.add(String.valueOf(ex.getMessage()));
			result = handler.errorResult(900, ex.getMessage(), null);
			status = "E";
		}
		try
		{
			String executeId = null;
			String now = CommonUtil.currentTimeString("yyyyMMddHHmmss");
			try (PreparedStatement ps = con.prepareStatement("UPDATE igcsj SET upddate=?, message=?, pstatus=? WHERE jid=? AND sid=?"))
			{
				ps.setString(1, now);
				ps.setString(2, status.equals("C") ? "done" : result.errorMessage);
				ps.setString(3, status);
				ps.setString(4, jid);
				ps.setString(5, sid);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = con.prepareStatement("SELECT executeid FROM igcsj WHERE jid=? AND sid=?"))
			{
				ps.setString(1, jid);
				ps.setString(2, sid);
				java.sql.ResultSet rs = ps.executeQuery();
				if (rs.next())
				{
					executeId = rs.getString(1);
				}
			}
			File logFile = new File(server.paths.getJobLogDir() + "job_" + jid + "_" + executeId + ".log");
			logFile.getParentFile().mkdirs();
			Files.write(logFile.toPath(), log, StandardCharsets.UTF_8);
			File resultFile = new File(server.paths.getJobResultDir() + jid);
			resultFile.getParentFile().mkdirs();
			igcServer.objectMapper.writeValue(resultFile, result);
			if (!"C1".equals(data.getString("sctype")))
			{
				new JobSkipHandler(server, server.getAppHome()).reload(con, sid, false);
			}
		}
		catch (Exception ex)
		{
			logger.error("error on ending schedule job {} ({})", sid, jid, ex);
		}
		finally
		{
			server.connectionManager.releaseConnection("IGCBASE", con, 2);
		}
	}

	/**
	 * The job registered under the key name, or null when the scheduler holds no such job (or
	 * cannot be reached; the error is logged).
	 */
	public static JobDetail findJob(String jobKeyName)
	{
		if (jobKeyName == null || jobKeyName.isEmpty())
		{
			return null;
		}
		try
		{
			Scheduler scheduler = new StdSchedulerFactory().getScheduler();
			return scheduler.getJobDetail(new JobKey(jobKeyName, GROUP));
		}
		catch (Exception ex)
		{
			logger.error("error on finding scheduled job {}", jobKeyName, ex);
			return null;
		}
	}
}
