/*
 * Serves the scheduler request handler: it reads the "action" request parameter and routes to one
 * private method per option, all on a single "IGCBASE" connection that execute opens and releases.
 * Schedules live in igcsc, their stored content chunks in igcscp and their job runs in igcsj; the
 * methods read and update these tables and, for cancel and delete, also the Quartz scheduler.
 * Writing methods set the inherited releaseMode field to 2, which execute's finally block passes
 * to releaseConnection. The static reloadPendingJobs works outside any request, taking its own
 * connection to requeue schedules that still had queued jobs.
 */
package com.quatalor.dbmeta;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.Environment2;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ScheduleEntry;
import com.quatalor.model.ControllerSpec;
import com.quatalor.model.ScheduleReport;
import com.quatalor.rpc.JobSkipHandler;
import com.quatalor.rpc.igcServer;
import com.quatalor.scheduler.JobRegistrar;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleService extends RequestHandler
{
	private final static Logger LOG = LoggerFactory.getLogger(ScheduleService.class);
	
	/**
	 * Forwards every argument to RequestHandler unchanged, except that the sixth constructor
	 * argument is always false.
	 */
	public ScheduleService(igcServer server, UserSession usession, String requestKey, ActionRequest request, boolean syncMode, HttpSession hsession, boolean aresource)
	{
		super(server, usession, requestKey, request, syncMode, false, hsession, aresource);
	}

	@Override
	public ActionResult execute() throws GenericException
	{
		ActionResult result = new ActionResult();
		// Options and most keys come from params, but cancel and delete read "jid" and "sid" from
		// the request attributes instead.
		Map params = requestContext.params;
		String option = (String) params.get("action");
		Map attribs = requestContext.attributes;
		UserSession usession = userSession;

		java.sql.Connection con = null;
		try
		{
			// The one connection is shared by every branch below; a branch that writes sets
			// releaseMode so the finally block releases it with that mode.
			con = server.connectionManager.getConnection("IGCBASE");
			if("list".equals(option))
			{
				result = listSchedules(con, params, false);				
			}
			else if("expire".equals(option))
			{
				result = expireJob(con, params);				
			}
			else if("register".equals(option))
			{
				result = registerJob(con, params);
			}
			else if("joblist".equals(option))
			{
				result = listJobs(con, params);
			}
			else if("getinfo".equals(option))
			{
				result = listSchedules(con, params, true);
			}
			else if("checkstatus".equals(option))
			{
				result = checkStatus();
			}
			else if("jobresult".equals(option))
			{
				result = readJobResult(params, attribs, usession);
			}
			else if("latestjob".equals(option))
			{
				result = latestJob(con, params);
			}
			else if("programs".equals(option))
			{
				result = listPrograms(con, params);
			}
			else if("logfile".equals(option))
			{
				result = readLog(params);
			}
			else if("cancel".equals(option))
			{
				result = unscheduleJob(con, attribs);
			}
			else if("delete".equals(option))
			{
				// Delete first removes the Quartz job or trigger and only then the table rows.
				result = unscheduleJob(con, attribs);
				// unscheduleJob throws on failure, so this check only sees the result it built
				// itself; when it carries an errorCode the rows are kept.
				if(result.errorCode == null)
				{
					result = deleteJob(con, attribs);
				}
			}
		}
		catch(Exception ex)
		{
			// Every exception from a branch becomes an error result with code 900 instead of
			// propagating to the caller.
			LOG.error("error on schedule service", ex);
			result = errorResult(900, ex.getMessage(), ex);
			server.connectionManager.releaseConnection("IGCBASE", con);
			con = null;
			return result;
		}
		finally
		{
			server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
			con = null;
		}
		return result;
	}
	
	/**
	 * Returns a job run's log text as result.data; when the file is missing or unreadable, data
	 * holds a message string and no error code is set.
	 */
	private ActionResult readLog(Map<String, String> params) throws GenericException
	{
		ActionResult result = new ActionResult();
		String jobId = params.get("jid");
		String execId = params.get("executeid");
		// Both ids are passed through sanitizeFilename before they become part of a file path.
		jobId = CommonUtil.sanitizeFilename(jobId);
		execId = CommonUtil.sanitizeFilename(execId);
		String logDir = server.paths.getJobLogDir();
		// The directory is joined by plain concatenation, so it must end with a separator; for
		// example jid 42 and executeid 7 give "job_42_7.log" inside that directory.
		String filePath = logDir + "job_" + jobId + "_" + execId + ".log";
		File file = new File(filePath);
		String content = null;
		if(file.exists() && file.canRead())
		{
			content = OSUtil.readFile(file);
		}
		else
		{
			content = "File not exists to download";
		}
		result.data = content;
		return result;
	}
	
	/**
	 * Removes scheduling from Quartz only; the igcsj and igcsc rows are left for deleteJob.
	 */
	private ActionResult unscheduleJob(java.sql.Connection con, Map<String, String> params) throws GenericException
	{
		ActionResult result = new ActionResult();
		try
		{
	        // Each call builds a new StdSchedulerFactory and takes the scheduler it yields from
	        // its default configuration.
	        SchedulerFactory sfactory = new StdSchedulerFactory();
	        Scheduler scheduler = sfactory.getScheduler();        
	        
			String jobid = params.get("jid");
			String sid = params.get("sid"); //schedule id
			// Without a job id the whole Quartz job keyed by the schedule id is deleted, which in
			// Quartz also removes its triggers.
			if(jobid == null || jobid.isEmpty())
			{
				scheduler.deleteJob(new JobKey(sid, "AMP_SCH_GRP_01"));
				//remove jobs for this schedule
			}
			else
			{
		        // With a job id only the trigger of that id is removed; the returned flag is false
		        // when no such trigger existed and is only logged.
		        boolean status = scheduler.unscheduleJob(new TriggerKey(jobid, "AMP_SCH_GRP_01"));
		        LOG.info("unschedule job status : {}", status);
			}
		}
		catch(Exception ex)
		{
			throw new GenericException(ex);
		}
		return result;
	}
	
	/**
	 * Without a jid every igcsj run row of the schedule is deleted, then its igcscp content, then
	 * its igcsc row; with a jid only that one igcsj row is deleted.
	 */
	private ActionResult deleteJob(java.sql.Connection con, Map<String, String> params) throws GenericException
	{
		try
		{
			String jobid = params.get("jid");
			String sid = params.get("sid"); //schedule id
			
			if(jobid == null || jobid.isEmpty())
			{
				//remove jobs for this schedule
				String sql = "DELETE FROM igcsj WHERE sid=?";				
				try(PreparedStatement ps = con.prepareStatement(sql))
				{
					ps.setString(1, sid);
					ps.executeUpdate();
				}
				catch(SQLException ex)
				{
					throw new GenericException(ex);
				}
				LOG.debug(">> removed all job details");
				
				//remove program
				sql = "DELETE FROM igcscp WHERE sid=?";				
				try(PreparedStatement ps = con.prepareStatement(sql))
				{
					ps.setString(1, sid);
					ps.executeUpdate();
				}
				catch(SQLException ex)
				{
					throw new GenericException(ex);
				}
				LOG.debug(">> removed job contents");
				sql = "DELETE FROM igcsc WHERE sid=?";				
				try(PreparedStatement ps = con.prepareStatement(sql))
				{
					ps.setString(1, sid);
					ps.executeUpdate();
				}
				catch(SQLException ex)
				{
					throw new GenericException(ex);
				}
				LOG.debug(">> removed job item");
			}
			else
			{
				String sql = "DELETE FROM igcsj WHERE sid=? AND jid=?";
				try(PreparedStatement ps = con.prepareStatement(sql))
				{
					ps.setString(1, sid);
					ps.setString(2, jobid);
					ps.executeUpdate();
				}
				catch(SQLException ex)
				{
					throw new GenericException(ex);
				}
				LOG.debug(">> removed job details");
			}				
			// Reached only when every delete succeeded.
			releaseMode = 2;
		}
		catch(Exception ex)
		{
			throw new GenericException(ex);
		}
		return new ActionResult();
	}
	
	private ActionResult listPrograms(java.sql.Connection con, Map<String, String> params) throws GenericException
	{
		// Reads the "schedule_config" system item for the tenant code of the current user session.
		return loadScheduleConfig(con, server, "schedule_config", userSession.getMtsCode());
	}
	
	/**
	 * Content of the system configuration item /SYS_Config/(name) of the tenant mts.
	 */
	private ActionResult loadScheduleConfig(java.sql.Connection con, igcServer server, String name, String mts) throws GenericException
	{
		ActionResult result = new ActionResult();
		// The path is "/SYS_Config/" plus the name, for example "/SYS_Config/schedule_config".
		result.data = loadContent(con, mts, "/SYS_Config/" + name, true, false);
		return result;
	}
	
	/**
	 * Registers the schedule (sid) with the scheduler again.
	 */
	private ActionResult registerJob(java.sql.Connection con, Map<String, String> params) throws GenericException
	{
		// The schedule is reloaded by JobSkipHandler on this request's connection, and releaseMode
		// is then set to 2 for execute's release.
		String sid = params.get("sid");
		JobSkipHandler handler = new JobSkipHandler(server, server.getAppHome());
		handler.reload(con, sid);
		releaseMode = 2;
		return new ActionResult();
	}
	
	/**
	 * The scheduler engine takes requests: it is the internal one (scheduler engine_type internal)
	 * and the Quartz scheduler of this server is started and not shut down.
	 */
	private boolean isReady()
	{
		// Any environment mode other than INTERNAL_SCHEDULER reports not ready without touching
		// Quartz.
		if(server.environment.getMode() != Environment2.INTERNAL_SCHEDULER)
		{
			return false;
		}
		try
		{
			Scheduler scheduler = new StdSchedulerFactory().getScheduler();
			return scheduler.isStarted() && !scheduler.isShutdown();
		}
		catch(SchedulerException ex)
		{
			LOG.error("error on scheduler, check status", ex);
			return false;
		}
	}
	
	/**
	 * Hands a request to the scheduler engine and returns its answer. The engine answers the ping
	 * (attribute option "ping") with its state: name, start time and number of jobs run.
	 */
	private ActionResult dispatch(ActionRequest request) throws GenericException
	{
		ActionResult result = new ActionResult();
		// A request without attributes gets a null option and so falls through to the
		// unknown-request error.
		String option = request.attributes == null ? null : request.attributes.get("option");
		try
		{
			Scheduler scheduler = new StdSchedulerFactory().getScheduler();
			if("ping".equals(option))
			{
				SchedulerMetaData meta = scheduler.getMetaData();
				Map state = new HashMap();
				state.put("name", meta.getSchedulerName());
				// Start time is sent as epoch milliseconds, or null when the scheduler has no
				// start time.
				state.put("since", meta.getRunningSince() == null ? null : meta.getRunningSince().getTime());
				state.put("executed", meta.getNumberOfJobsExecuted());
				result.data = state;
			}
			else
			{
				result = errorResult(900, "unknown scheduler request (" + option + ")", null);
			}
		}
		catch(SchedulerException ex)
		{
			result = errorResult(900, ex.getMessage(), ex);
		}
		return result;
	}
	
	/**
	 * Reports status in result.data as a map whose "code" is "1" when the engine is not ready, "5"
	 * when the ping returned an error, "6" when it returned null and "100" when it answered.
	 */
	private ActionResult checkStatus() throws GenericException
	{
		ActionResult result = new ActionResult();
		String code = null;
		String msg = null;
		Map status = new HashMap();
		result.data = status;
		if(!isReady())
		{
			status.put("code","1");
		}
		else
		{
			// The request carries type 11 and an "option" attribute of "ping", the one option
			// dispatch answers without an error.
			Integer ptype = 11;			
			ActionRequest request = new ActionRequest( "", null);
			request.type = ptype;
			request.params = new HashMap();
			request.attributes = new HashMap();
			request.attributes.put("option", "ping");
			ActionResult pres = dispatch(request);
			if(pres != null)
			{
				// Only in the error branch are code and msg set, so "errcode" and "errmsg" appear
				// in the status map only for code "5".
				if(pres.errorCode != null)
				{
					status.put("code","5");
					code = pres.errorCode;
					msg = pres.errorMessage;
				}
				else
				{
					status.put("code","100");
				}
			}
			else
			{
				status.put("code","6");
			}
		}
		if(msg != null)
		{
			status.put("errcode", code);
			status.put("errmsg", msg);
		}
		return result;
	}
	
	
	/**
	 * Marks the schedule with pstatus "E"; listSchedules only excludes pstatus "D", so an expired
	 * schedule still appears in lists.
	 */
	private ActionResult expireJob(java.sql.Connection con, Map<String, String> params)
	{
		ActionResult result = new ActionResult();
		
		String sid = params.get("sid"); //schedule id		
		try
		{
			String sqlUpdate = "UPDATE igcsc SET pstatus=? WHERE sid=?";
			try(PreparedStatement ps = con.prepareStatement(sqlUpdate))
			{
				ps.setString(1, "E");
				ps.setString(2, sid);
				ps.executeUpdate(); 
			}
			catch(SQLException ex)
			{
				throw new GenericException(ex);
			}
			releaseMode = 2;
		}
		catch(Exception ex)
		{
			LOG.error("error on scheduler, get schedule list", ex);
			result = ErrorResponses.build(900, server, ex.getMessage(), requestKey, ex);
		}
		return result;
	}
	
	/**
	 * Lists schedules, newest update first, joined to their owner's user row and to the resource
	 * row in igcms with pstatus 1; with details set each entry also gets its programs or reports.
	 */
	private ActionResult listSchedules(java.sql.Connection con, Map<String, String> params, boolean details) throws GenericException
	{
		ActionResult result = new ActionResult();
		
		String uid = params.get("uid"); //resource id
		// An empty uid or sid is turned into null so it adds no filter.
		if(uid != null && uid.isEmpty()) uid = null;
		
		String sid = params.get("sid"); //schedule id
		if(sid != null && sid.isEmpty()) sid = null;
		String ccmd = null;
		// The optional "sccmd" filter is read from the request attributes, not from the
		// parameters.
		if(requestContext.attributes.containsKey("sccmd"))
		{
			ccmd = requestContext.attributes.get("sccmd");
		}
		try
		{
			String sql = "SELECT n10.sid, n10.rid, n10.iuid, n10.mts_id, ";
			sql += " n10.scname,  n10.sctype, n10.scoption, n10.mid, ";
			sql += " n11.userid, n11.uname, ";
			sql += " n12.cname, n12.mctype, ";
			sql += " n10.crtdate, n10.uptdate, n10.pstatus, n10.a1, n10.a1a, n10.a1b, n10.a1c, n10.sccmd ";
			sql += " FROM igcsc n10 ";
			sql += " LEFT OUTER JOIN igcusers n11 ON n10.iuid=n11.iuid";
			sql += " LEFT OUTER JOIN igcms n12 ON n10.rid=n12.iuid AND n12.pstatus=1";
			sql += " WHERE  1=1 AND n10.pstatus <> 'D'";
			if(uid != null && !uid.isEmpty()) sql += " AND n10.rid=? ";
			if(sid != null && !sid.isEmpty()) sql += " AND n10.sid=? ";
			if(ccmd != null && !ccmd.isEmpty()) sql += " AND n10.sccmd=? ";
			sql += " ORDER BY n10.uptdate desc";
			// Placeholders are bound in the order their clauses were appended; with no uid, sid
			// "S1" and sccmd "x", "S1" goes to index 1 and "x" to index 2.
			int p = 0;
			
			try(PreparedStatement ps = con.prepareStatement(sql))
			{
				if(uid != null && !uid.isEmpty())
				{
					ps.setString(++p, uid);
				}				
				if(sid != null && !sid.isEmpty())
				{
					ps.setString(++p, sid);
				}				
				if(ccmd != null && !ccmd.isEmpty())
				{
					ps.setString(++p, ccmd);
				}
					
				ResultSet rs = ps.executeQuery();
				List schedules = new ArrayList();
				result.data = schedules;
				
				while(rs.next())
				{
					String irid = rs.getString("rid");
					String scrname = rs.getString("uname");
					scrname = scrname == null ? "" : scrname;
					String scid = rs.getString("sid");
					String cname = rs.getString("cname");
					cname = cname == null ? "" : cname;
					String mtsid = rs.getString("mts_id");
					mtsid = mtsid == null ? "" : mtsid;
					String mid = rs.getString("mid");
					// A schedule with no resource id is typed "Execute"; otherwise the type name
					// comes from the joined igcms.mctype.
					String iobtype = irid == null ? "Execute" : MetadataObject.getTypeName(rs.getInt("mctype"));
					ScheduleEntry entry = new ScheduleEntry();
					schedules.add(entry);
					entry.sid = scid;
					entry.iuid = rs.getString("iuid");
					entry.userId = rs.getString("userid");
					entry.mtsId = mtsid;
					entry.userName = scrname;
					entry.rid = irid == null ? "" : irid;
					entry.clientName = cname == null ? "" : cname;
					entry.typeName = iobtype;
					entry.scName = rs.getString("scname");
					entry.crtDate = rs.getString("crtdate");
					entry.upDate = rs.getString("uptdate");
					entry.scType = rs.getString("sctype");
					entry.scOption = rs.getString("scoption");
					entry.a1 = CommonUtil.nullToEmpty(rs.getString("a1"));
					entry.a1a = CommonUtil.nullToEmpty(rs.getString("a1a"));
					entry.scCmd = CommonUtil.nullToEmpty(rs.getString("sccmd"));
					String status = rs.getString("pstatus");
					// Overwrites the listed status with the derived one and fills entry.pickDate
					// as a side effect.
					status = loadPickDate(con, entry, scid, rs.getString("sctype"), rs.getString("scoption"), status);
					entry.pStatus = status;					
					entry.a1b = CommonUtil.nullToEmpty(rs.getString("a1b"));
					entry.a1c = CommonUtil.nullToEmpty(rs.getString("a1c"));
					if(details)
					{
						// Schedules without a resource load reports only for the "mapreduce"
						// command and otherwise load programs only when a mid is set; schedules
						// with a resource always load reports.
						if(irid == null || irid.isEmpty())
						{
							if("mapreduce".equals(entry.scCmd))
							{
								loadReports(con, entry, scid, mid);
							}
							else
							{
								if(mid != null && !mid.isEmpty())
								{
									loadPrograms(con, entry, scid, mid);
								}
							}
						}
						else
						{
							loadReports(con, entry, scid, mid);
						}
					}
				}
			}
			catch(SQLException ex)
			{
				throw new GenericException(ex);
			}
		}
		catch(Exception ex)
		{
			LOG.error("error on scheduler, get schedule list", ex);
			result = ErrorResponses.build(900, server, ex.getMessage(), requestKey, ex);
		}
		return result;
	}
	
	/**
	 * Looks at the newest igcsj row of the schedule by crtdate, copies its pickdate into the entry
	 * and returns the schedule status, replacing "A" with "C" for a "C1" schedule whose newest run
	 * has status "C".
	 */
	private String loadPickDate(java.sql.Connection con, ScheduleEntry entry, String sid, String sctype, String scoption, String jstatus) throws GenericException
	{
		String pstatus = jstatus;
		//get latest pick date
		String sql = "SELECT crtdate, upddate, executeid, pstatus, pickdate FROM igcsj WHERE sid=? ORDER BY crtdate DESC";
		try(PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, sid);
			ResultSet rs = ps.executeQuery();
			
			// With no job rows, pickDate stays unset and jstatus is returned unchanged.
			if(rs.next())
			{
				entry.pickDate = rs.getString("pickdate");
				if(jstatus.equals("A") && sctype.equals("C1"))
				{// check for last run status if C1 schedule
					String lastStatus = rs.getString("pstatus");
					if(lastStatus != null && lastStatus.equals("C"))
					{//completed.. modify status
						pstatus = "C";
					}
				}
			}
		}
		catch(SQLException ex)
		{
			throw new GenericException(ex);
		}
		return pstatus;
	}
	
	/**
	 * Joins the schedule's igcscp content chunks for this mid in seq order, decodes them, and
	 * reads the JSON "jobs" array.
	 */
	private void loadPrograms(java.sql.Connection con, ScheduleEntry entry, String sid, String mid) throws GenericException
	{
		String sql = "SELECT seq, content "; 
		sql += " FROM igcscp WHERE sid=? AND mid=? ORDER BY seq";
		
		// Chunks are appended with no separator, so the stored parts must join exactly into one
		// encoded document.
		StringBuilder s = new StringBuilder();
		
		try(PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, sid);
			ps.setString(2, mid);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				String content = rs.getString("content");
				s.append(content);
			}
			rs.close();
			rs = null;
		}
		catch(SQLException ex)
		{
			throw new GenericException(ex);
		}
		String content = s.toString();
		if(content != null && !content.isEmpty())
		{
			content = RequestHandler.decodeContent(content);
			ObjectMapper mapper = igcServer.objectMapper;
			try
			{
				// A content without a "jobs" array makes root null; the resulting exception is
				// caught below and only logged.
				JsonNode root = mapper.readTree(content).get("jobs");
				int count = root.size();
				for(int i = 0; i < count; i++)
				{
					JsonNode node = root.get(i);
					JsonNode mbody = node.get("mbody");
					// Only nodes with meta_type "schedule_program" are kept, and their "mbody"
					// object, not the whole node, becomes the ControllerSpec.
					if(node.get("meta_type").asText().equals("schedule_program"))
					{//schedule program
						ControllerSpec program = mapper.treeToValue(mbody, ControllerSpec.class);
						entry.programs.add(program);
					}
				}
			}
			catch(Exception ex)
			{
				LOG.error("error while reading schedule program content information", ex);
			}
		}
	}

	/**
	 * Reads the same igcscp chunks as loadPrograms, but maps every node of the "jobs" array,
	 * whole, to a ScheduleReport.
	 */
	private void loadReports(java.sql.Connection con, ScheduleEntry entry, String sid, String mid) throws GenericException
	{
		String sql = "SELECT seq, content "; 
		sql += " FROM igcscp WHERE sid=? AND mid=? ORDER BY seq";
		
		StringBuilder s = new StringBuilder();
		
		try(PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, sid);
			ps.setString(2, mid);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				String content = rs.getString("content");
				s.append(content);
			}
			rs.close();
			rs = null;
		}
		catch(SQLException ex)
		{
			throw new GenericException(ex);
		}
		String content = s.toString();
		// The list is replaced before parsing, so an entry with no stored content gets an empty
		// list rather than a null one.
		entry.reports = new ArrayList();
		if(content != null && !content.isEmpty())
		{
			content = RequestHandler.decodeContent(content);
			ObjectMapper mapper = igcServer.objectMapper;
			try
			{
				JsonNode root = mapper.readTree(content).get("jobs");
				int count = root.size();
				for(int i = 0; i < count; i++)
				{
					JsonNode node = root.get(i);
					ScheduleReport report = mapper.treeToValue(node, ScheduleReport.class);
					entry.reports.add(report);
				}
			}
			catch(Exception ex)
			{
				LOG.error("error while reading schedule report content information", ex);
			}
		}
	}
	
	/**
	 * Returns in result.data the latest completed run among schedules on the given resource, or an
	 * empty map when there is none.
	 */
	private ActionResult latestJob(java.sql.Connection con, Map<String, String> params) throws GenericException
	{
		ActionResult result = new ActionResult();
		
		String uid = params.get("uid"); //resource id		
		
		try
		{
			// The subquery picks schedules on resource uid whose igcms row has pstatus 1; its
			// closing parenthesis is in the clause below, so the "pstatus" filter that follows
			// applies to igcsj.
			String index = "SELECT DISTINCT n10.sid ";
			index += " FROM igcsc n10 ";
			index += " INNER JOIN igcms n12 ON n10.rid=n12.iuid AND n12.pstatus=? ";
			index += " WHERE  1=1";
			index += " AND n10.rid=?)";
			index += " AND pstatus=?";
			
			String sql = "SELECT jid, sid, crtdate, upddate, message, pstatus FROM igcsj WHERE sid IN (" + index;
			sql += " ORDER BY upddate desc";
			
			try(PreparedStatement ps = con.prepareStatement(sql))
			{
				// Bound in order: 1 for igcms.pstatus, the resource id, then "C" for the run
				// status.
				ps.setInt(1, 1);
				ps.setString(2, uid);
				ps.setString(3, "C");
				ResultSet rs = ps.executeQuery();
				Map map = new HashMap();
				result.data = map;
				// Rows are sorted by upddate descending, so only the first, most recently updated
				// run is read.
				if(rs.next())
				{
					map.put("sid", rs.getString("sid"));
					map.put("jid", rs.getString("jid"));
					map.put("crtdate", rs.getString("crtdate"));
					map.put("uptdate", rs.getString("upddate"));
					map.put("pstatus", rs.getString("pstatus"));					
				}
				rs.close();
				rs = null;
			}
			catch(SQLException ex)
			{
				throw new GenericException(ex);
			}
		}
		catch(Exception ex)
		{
			LOG.error("error on scheduler, get latest job from report", ex);
			result = ErrorResponses.build(900, server, ex.getMessage(), requestKey, ex);
		}
		return result;
	}
	
	/**
	 * Lists every igcsj run of the schedule as a map, newest update first, with pstatus ascending
	 * to order ties.
	 */
	private ActionResult listJobs(java.sql.Connection con, Map<String, String> params) throws GenericException
	{
		ActionResult result = new ActionResult();
		
		String sid = params.get("sid"); //schedule id		
		
		try
		{
			String sql = "SELECT  igcsj.jid, igcsj.sid, igcsj.crtdate, igcsj.upddate, igcsj.message, igcsj.pstatus, igcsj.executeid, igcsj.jobkeyname, igcsj.pickdate ";
			sql += " FROM igcsj WHERE igcsj.sid=? ORDER BY igcsj.upddate DESC, igcsj.pstatus ASC";
			
			List schedules = new ArrayList();
			try(PreparedStatement ps = con.prepareStatement(sql))
			{
				ps.setString(1, sid);
				ResultSet rs = ps.executeQuery();
				result.data = schedules;
				while(rs.next())
				{
					Map map = new HashMap();
					schedules.add(map);
					map.put("sid", rs.getString("sid"));
					map.put("jid", rs.getString("jid"));
					map.put("crtdate", rs.getString("crtdate"));
					map.put("uptdate", rs.getString("upddate"));
					map.put("pstatus", rs.getString("pstatus"));
					map.put("executeid", rs.getString("executeid"));
					map.put("jobkeyname", rs.getString("jobkeyname"));
					map.put("pickdate", rs.getString("pickdate"));
				}
				rs.close();
				rs = null;
			}
			catch(SQLException ex)
			{
				throw new GenericException(ex);
			}
			// In mode 1 each run with a jobkeyname gets "trigger" "T" when JobRegistrar finds that
			// key and "F" when not; runs without a key get no "trigger" entry.
			if(server.environment.getMode() == 1)
			{
				int count = schedules.size();
				for(int i = 0; i < count; i++)
				{
					String jobkeyname = (String) ((Map) schedules.get(i)).get("jobkeyname");
					if(jobkeyname != null && !jobkeyname.isEmpty())
					{
						if(JobRegistrar.findJob(jobkeyname) != null)
						{
							((Map) schedules.get(i)).put("trigger", "T");
						}
						else
						{
							((Map) schedules.get(i)).put("trigger", "F");
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			LOG.error("error on scheduler, get job list", ex);
			ErrorResponses.build(900, server, ex.getMessage(), requestKey, ex);
			throw new GenericException(ex);
		}
		return result;
	}

	/**
	 * Loads a finished job's stored result file and returns it as this request's whole
	 * ActionResult.
	 */
	private ActionResult readJobResult(Map<String, String> params, Map<String, String> attributes, UserSession usession) throws GenericException
	{
		ActionResult result = new ActionResult();
		try
		{
			String jobID = params.get("jid");
			jobID = CommonUtil.sanitizeFilename(jobID);
			String resolver = server.paths.getJobResultDir();
			// The result file is named by the sanitized job id alone, joined directly to the
			// result directory path.
			String filepath = resolver + jobID;
			
			File file = new File(filepath);
			if(file.exists() && file.canRead())
			{
				// The file must hold a serialized ActionResult; any read or mapping error is
				// caught below and returned as error 900.
				result = igcServer.objectMapper.readValue(file, ActionResult.class);
			}
			else
			{
				result = ErrorResponses.build(900, server, "Schedule result file is not readable!", requestKey, null);
			}
		}
		catch(Exception ex)
		{
			LOG.error("error on scheduler, get job result", ex);
			result = ErrorResponses.build(900, server, ex.getMessage(), requestKey, ex);
		}
		return result;
	}
	
	/**
	 * Runs only in mode 1 and takes its own connection, since it is static and outside any
	 * request.
	 */
	public static void reloadPendingJobs(igcServer server)
	{
		java.sql.Connection con = null;
		
		// In any other environment mode nothing is read or changed.
		if(server.environment.getMode() != 1)
		{
			return;
		}
		
		try
		{
			List schedules = new ArrayList();
			con = server.connectionManager.getConnection("IGCBASE");
			// Selects active ("A") schedules, excluding type "C1" in SQL.
			String sql = "SELECT sid, rid, iuid, mts_id, scname, crtdate, uptdate, pstatus, sctype, scoption,mid,a1, a1a, a1b, a1c, sccmd FROM igcsc WHERE pstatus=? AND sctype <> ?";
			
			try(PreparedStatement ps = con.prepareStatement(sql))
			{
				ps.setString(1, "A");
				ps.setString(2, "C1");
				ResultSet rs = ps.executeQuery();
				
				while(rs.next())
				{
					ScheduleEntry entry = new ScheduleEntry();
					entry.sid = rs.getString("sid");
					entry.iuid = rs.getString("iuid");
					entry.rid = rs.getString("rid");
					entry.scName = rs.getString("scname");
					entry.crtDate = rs.getString("crtdate");
					entry.upDate = rs.getString("uptdate");
					entry.pStatus = rs.getString("pstatus");
					entry.scType = rs.getString("sctype");
					entry.scOption = rs.getString("scoption");
					entry.mtsId = rs.getString("mts_id");
					entry.a1 = rs.getString("a1");
					entry.a1a = rs.getString("a1a");
					entry.a1b = rs.getString("a1b");
					entry.a1c = rs.getString("a1c");
					entry.scCmd = rs.getString("sccmd");
					
					schedules.add(entry);
				}	
				rs.close();
				rs = null;
			}
			catch(SQLException ex)
			{
				throw new GenericException(ex);
			}
			int count = schedules.size();
			for(int i = 0; i < count; i++)
			{
				ScheduleEntry entry = (ScheduleEntry) schedules.get(i);
				// Repeats the SQL type filter for each entry.
				if(entry.scType.equals("C1"))
				{
					continue;
				}
				// Only checks whether at least one queued ("Q") run exists; the rows themselves
				// are not read.
				sql = "SELECT  jid, sid, crtdate, upddate, executeid, message, pstatus, nexec_time, jobkeyname ";
				sql += " FROM igcsj ";
				sql += " WHERE sid=? AND pstatus=? ORDER BY nexec_time DESC";
				// The check must come before the delete below, which removes those very "Q" rows
				// and would otherwise leave nothing to find.
				boolean reschedule = false;
				try(PreparedStatement ps = con.prepareStatement(sql))
				{
					ps.setString(1, entry.sid);
					ps.setString(2, "Q");
					ResultSet rs = ps.executeQuery();
					if(rs.next())
					{
						reschedule = true;						
					}
					rs.close();
					rs = null;
				}
				catch(SQLException ex)
				{
					throw new GenericException(ex);
				}
				
				// Clears both queued and "I" runs of the schedule, whether or not a reload
				// follows.
				sql = "DELETE FROM igcsj WHERE sid=? AND pstatus IN (?, ?)";				
				try(PreparedStatement ps = con.prepareStatement(sql))
				{
					ps.setString(1, entry.sid);
					ps.setString(2, "Q");
					ps.setString(3, "I");
					ps.executeUpdate();
				}
				catch(SQLException ex)
				{
					throw new GenericException(ex);
				}
				// Only schedules that had a queued run are registered again, through
				// JobSkipHandler on this same connection.
				if(reschedule)
				{
					LOG.info("** reloading pending job ({})", entry.scName);					
					JobSkipHandler handler = new JobSkipHandler(server, server.getAppHome());
					handler.reload(con, entry.sid);
				}
			}
		}
		catch(Exception ex)
		{
			LOG.error("error on reloading schedule", ex);
			server.connectionManager.releaseConnection("IGCBASE", con);
			con = null;
		}
		finally
		{
			// Releases with mode 2, the same value the writing request methods set in releaseMode.
			server.connectionManager.releaseConnection("IGCBASE", con, 2);
			con = null;
		}
	}
	
}
