/*
 * Keeps the jobs of the schedules in the server's Quartz scheduler: a schedule's job is registered
 * under its schedule id in the group AMP_SCH_GRP_01 (the name igcsj.jobkeyname keeps), and each run
 * of it is a trigger named by the run's job id in the same group.
 */
package com.quatalor.scheduler;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRegistrar
{
	private static final Logger logger = LoggerFactory.getLogger(JobRegistrar.class);

	public static final String GROUP = "AMP_SCH_GRP_01";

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
