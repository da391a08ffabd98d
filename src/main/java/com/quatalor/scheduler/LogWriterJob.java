/*
 * Periodic Quartz job (scheduled by Handler.scheduleLogWriter as log_writer in AMP_SCH_GRP_01)
 * that writes the status entries of queued task handlers into the report log table igcrptlogs of
 * the base repository, one row per status entry, for the administrator's monitor. A handler stays
 * queued, and only its new entries are written on each run, until it reaches a final status
 * (canceled, finished with error, finished).
 */
package com.quatalor.scheduler;

import com.quatalor.igc.meta.Handler;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class LogWriterJob implements Job {

	private static final Logger LOG = LoggerFactory.getLogger(LogWriterJob.class);

	/**
	 * Queued handlers with the number of their entries already written.
	 */
	private static final Map<Handler, Integer> pending = new IdentityHashMap<Handler, Integer>();

	public static void addLog(Handler handler) {
		synchronized (pending) {
			if (!pending.containsKey(handler)) {
				pending.put(handler, 0);
			}
		}
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		igcServer server = (igcServer) context.getMergedJobDataMap().get("igcserver");
		List<Handler> handlers;
		synchronized (pending) {
			handlers = new ArrayList<Handler>(pending.keySet());
		}
		if (server == null || handlers.isEmpty()) {
			return;
		}
		String hostAddr = "";
		String hostName = "";
		try {
			InetAddress local = InetAddress.getLocalHost();
			hostAddr = local.getHostAddress();
			hostName = local.getHostName();
		} catch (Exception ex) {
			LOG.warn("local host not resolved for report log", ex);
		}
		Connection con = null;
		try {
			con = server.connectionManager.getConnection("IGCBASE");
			String sql = "INSERT INTO igcrptlogs (luid, jobid, userid, hostaddr, hostname, objpath, objname, iuid, "
					+ "pstatus, crttime, updtime, pellapsed, lmsg, mts) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			for (Handler handler : handlers) {
				int written;
				synchronized (pending) {
					written = pending.get(handler);
				}
				// the task may record more entries meanwhile: work on a copy
				List<Handler.StatusEntry> entries = new ArrayList<Handler.StatusEntry>(handler.entries);
				if (entries.isEmpty()) {
					continue;
				}
				Handler.StatusEntry first = entries.get(0);
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					for (int i = written; i < entries.size(); i++) {
						Handler.StatusEntry entry = entries.get(i);
						int p = 0;
						ps.setString(++p, CommonUtil.newUuidText());
						ps.setString(++p, handler.taskName);
						ps.setString(++p, handler.getUserId());
						ps.setString(++p, hostAddr);
						ps.setString(++p, hostName);
						ps.setString(++p, handler.getContextInfo());
						ps.setString(++p, handler.getLogPrefix());
						ps.setString(++p, handler.getParentName());
						ps.setInt(++p, entry.status);
						ps.setString(++p, first.timestamp);
						ps.setString(++p, entry.timestamp);
						ps.setLong(++p, TimeUnit.MILLISECONDS.convert(entry.timeNanos - first.timeNanos, TimeUnit.NANOSECONDS));
						ps.setString(++p, entry.message);
						ps.setString(++p, handler.database);
						ps.executeUpdate();
					}
				}
				int last = entries.get(entries.size() - 1).status;
				synchronized (pending) {
					if (last == Handler.STATUS_CANCELED || last == Handler.STATUS_FINISHED_WITH_ERROR
							|| last == Handler.STATUS_FINISHED) {
						pending.remove(handler);
					} else {
						pending.put(handler, entries.size());
					}
				}
			}
		} catch (Exception ex) {
			LOG.error("error while writing report logs", ex);
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", con, 2);
			con = null;
		}
	}
}
