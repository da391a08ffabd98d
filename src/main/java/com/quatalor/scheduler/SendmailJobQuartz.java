/*
 * Quartz job body that takes a base-database connection from the job's server and reads the rows
 * of the job's sid in seq order. When a recipient was found, it passes the joined and decoded text
 * to sendMail on that same connection, and the finally block hands the connection back.
 */
package com.quatalor.scheduler;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.jdbc.ShareMailAction;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a mail that ShareMailAction.saveMail stored (igcsm rows of the job's "sid", its text in chunks
 * in the order of seq) through the mail server of the job's "igcserver"; sendMail records the outcome.
 */
public class SendmailJobQuartz implements Job {
	private static final Logger LOG = LoggerFactory.getLogger(SendmailJobQuartz.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getJobDetail().getJobDataMap();
		igcServer server = (igcServer) data.get("igcserver");
		String sid = data.getString("sid");
		Connection conn = null;
		try {
			conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
			String sender = null, to = null, subject = null, mime = null;
			StringBuilder stored = new StringBuilder();
			try (PreparedStatement ps = conn.prepareStatement("SELECT snder, email, subj, msgtype, cnts FROM igcsm WHERE sid=? ORDER BY seq")) {
				ps.setString(1, sid);
				try (ResultSet rs = ps.executeQuery()) {
					// Each row overwrites sender, recipient, subject and type, so the last row's
					// values win, while only the content accumulates: rows "ab" then "cd" give
					// "abcd".
					while (rs.next()) {
						sender = rs.getString("snder");
						to = rs.getString("email");
						subject = rs.getString("subj");
						mime = rs.getString("msgtype");
						stored.append(rs.getString("cnts"));
					}
				}
			}
			// With no rows the recipient stays null, so nothing is sent and the job ends without
			// error.
			if (to != null) {
				// Decoding runs once on the joined text, not on each chunk.
				ShareMailAction.sendMail(conn, server, server.environment.getMailConfig(), sid, sender, to, subject,
						RequestHandler.decodeContent(stored.toString()), mime);
			}
		} catch (Exception e) {
			LOG.error("error on sending mail {}", sid, e);
			// The failure is logged with the sid and rethrown so Quartz records the run as failed.
			throw new JobExecutionException(e);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
	}
}
