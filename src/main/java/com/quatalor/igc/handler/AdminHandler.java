package com.quatalor.igc.handler;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.Handler;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ColumnHeader;
import com.quatalor.model.DbConnectionInfo;
import com.quatalor.model.ReportLog;
import com.quatalor.model.ReportLogDetail;
import com.quatalor.model.ReportStyle;
import com.quatalor.model.ReportTemplateInfo;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.OSUtil;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminHandler extends BaseHandler {
	private static final Logger log = LoggerFactory.getLogger(AdminHandler.class);

	private ActionResult loadMonitorList(Connection dbc) throws GenericException {
		ActionResult res = new ActionResult();
		String status = request.params.get("status");
		String tempEls = request.params.get("ellapsetime");
		String objName = request.params.get("rptname");
		int duration = CommonUtil.toInt(tempEls);
		if (status != null && status.isEmpty()) {
			status = null;
		}

		List binds = new ArrayList();
		String sql = "SELECT  igcrptlogs.luid, igcrptlogs.jobid, igcrptlogs.userid, igcrptlogs.hostaddr, igcrptlogs.hostname, igcrptlogs.objpath, "
				+ " igcms.cname AS objname, igcms.iuid, igcrptlogs.pstatus, igcrptlogs.crttime, igcrptlogs.pellapsed, "
				+ " igcrptlogs.updtime, igcrptlogs.lmsg " + " FROM igcrptlogs "
				+ " INNER JOIN igcms ON igcms.iuid=igcrptlogs.iuid " + " WHERE "
				+ " igcrptlogs.mts=? ";
		binds.add(tenantContext.getTenantId());
		if (status != null) {
			int statusCode = Handler.statusCode(status);
			if (statusCode > -1) {
				sql += " AND igcrptlogs.pstatus=? ";
				binds.add(statusCode);
			}
		}
		if (duration > 0) {
			int newDuration = duration * 1;
			sql += " AND igcrptlogs.pellapsed >= ? ";
			binds.add(newDuration);
		}
		if (objName != null && !(objName.isEmpty())) {
			sql += " AND igcms.cname LIKE ? ";
			if (objName.indexOf("%") < 0) {
				objName = objName + "%";
			}
			binds.add(objName);
		}
		sql += " ORDER BY igcrptlogs.crttime DESC, igcrptlogs.iuid, igcrptlogs.luid";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			SqlUtil.bindParams(stmt, binds, 0);
			ResultSet rs = stmt.executeQuery();
			List<ReportLog> logs = new ArrayList<ReportLog>();
			res.data = logs;
			while (rs.next()) {
				boolean req = false;
				long ellapse = 0;
				String dbStartTime = rs.getString("crttime");
				String dbEndTime = rs.getString("updtime");
				long startTime = CommonUtil.toMillis(dbStartTime);
				long endTime = CommonUtil.toMillis(dbEndTime);
				ellapse = (endTime - startTime);
				String objId = rs.getString("iuid");
				int statusCodeL = rs.getInt("pstatus");

				String statusL = Handler.statusName(statusCodeL);
				ReportLog glog = new ReportLog();
				glog.logId = rs.getString("luid");
				glog.jobId = rs.getString("jobid");
				glog.userId = rs.getString("userid");
				glog.status = statusL;
				glog.statusCode = rs.getString("pstatus");
				glog.elapsed = rs.getLong("pellapsed");
				glog.required = req;
				glog.objectId = rs.getString("iuid");
				glog.objectName = rs.getString("objname");
				glog.objectPath = rs.getString("objpath");
				glog.createTime = rs.getString("crttime");
				glog.updateTime = rs.getString("updtime");
				glog.message = rs.getString("lmsg");
				logs.add(glog);
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on monitoring list", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	private ActionResult loadMonitorDetail(Connection dbc, Map<String, String> urlParams) throws GenericException {
		String jobid = urlParams.get("jobid");
		ActionResult res = new ActionResult();
		String sql = "SELECT  igcrptlogs.luid, igcrptlogs.jobid, igcrptlogs.userid, igcrptlogs.hostaddr, igcrptlogs.hostname, igcrptlogs.objpath, "
				+ " igcrptlogs.objname, igcrptlogs.iuid, igcrptlogs.pstatus, igcrptlogs.crttime, "
				+ " igcrptlogs.updtime, igcrptlogs.lmsg " + " FROM igcrptlogs " + " WHERE 1=1 "
				+ " AND igcrptlogs.jobid=? AND igcrptlogs.mts=? ORDER BY igcrptlogs.updtime ASC";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, jobid);
			stmt.setString(2, tenantContext.getTenantId());
			ResultSet rs = stmt.executeQuery();
			int i = 0;
			List<ReportLog> logs = new ArrayList<ReportLog>();
			res.data = logs;
			ReportLog glog = new ReportLog();
			// the first row fills the summary entry; every row adds a detail step to it
			while (rs.next()) {
				int statusCodeL = rs.getInt("pstatus");
				String statusL = Handler.statusName(statusCodeL);
				String dbStartTime = rs.getString("crttime");
				String dbEndTime = rs.getString("updtime");
				long startTime = CommonUtil.toMillis(dbStartTime);
				long endTime = CommonUtil.toMillis(dbEndTime);
				long ellapse = (endTime - startTime);
				if (i == 0) {
					boolean req = false;
					glog.logId = rs.getString("luid");
					glog.jobId = rs.getString("jobid");
					glog.userId = rs.getString("userid");
					glog.status = statusL;
					glog.statusCode = rs.getString("pstatus");
					glog.elapsed = ellapse;
					glog.required = req;
					glog.objectId = rs.getString("iuid");
					glog.objectName = rs.getString("objname");
					glog.objectPath = rs.getString("objpath");
					glog.createTime = rs.getString("crttime");
					glog.updateTime = rs.getString("updtime");
					glog.message = rs.getString("lmsg");
					glog.details = new ArrayList<>();
					logs.add(glog);
				}
				ReportLogDetail glogD = new ReportLogDetail();
				glog.details.add(glogD);
				glogD.status = statusL;
				glogD.statusCode = rs.getInt("pstatus");
				glogD.elapsed = ellapse;
				i++;
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on monitoring detail information", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	private ActionResult loadPluginInfo(Map<String, String> urlParams) throws GenericException {
		String detail = urlParams.get("detail");
		ActionResult res = new ActionResult();
		try {
			List list = null;
			if (detail.equals("pl")) {
				list = OSUtil.getDirectoryList(appConfig.paths.getPluginPath(), "jar");
				List jars = new ArrayList();
				res.data = jars;
				int i = 0, max = list.size();
				for (i = 0; i < max; i++) {
					jars.add(list.get(i));
				}
			} else if (detail.equals("p2")) {
				String plugName = urlParams.get("pname");
				plugName = resolvePluginFile(plugName);
				list = OSUtil.loadJarInterface(plugName);
				List jars = new ArrayList();
				res.data = jars;
				int i = 0, max = list.size();
				for (i = 0; i < max; i++) {
					jars.add(list.get(i));
				}
			} else if (detail.equals("p3")) {
				String plugName = urlParams.get("pname");
				plugName = resolvePluginFile(plugName);
				String pname = urlParams.get("jcname");
				Class pClass = OSUtil.loadJavaClasses(appConfig.getClassLoader(), plugName, pname);
				Method m1 = pClass.getMethod("getMethodLists");
				m1.setAccessible(true);
				Object racersObj = pClass.newInstance();
				list = (List) m1.invoke(racersObj);
				ArrayList methods = new ArrayList();
				res.data = methods;
				int i = 0, max = list.size();
				for (i = 0; i < max; i++) {
					methods.add(list.get(i));
				}
			}
		} catch (Exception ex) {
			log.error("error on process plugin", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	private String resolvePluginFile(String plugName) throws IOException {
		String base = appConfig.paths.getPluginPath();
		String fullName = base + plugName;
		File baseDir = new File(base.isEmpty() ? "." : base).getCanonicalFile();
		File target = new File(fullName).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir)) {
			throw new IOException("plugin file is outside the plugin folder: " + plugName);
		}
		return fullName;
	}

	private ActionResult loadReportTemplates(Connection dbc, UserSession us) throws GenericException {
		ActionResult res = new ActionResult();
		ReportTemplateInfo docTemplate = new ReportTemplateInfo();
		res.data = docTemplate;
		docTemplate.defaultTemplate = CommonUtil.getDefaultTemplate();
		List<ColumnHeader> tempList = new ArrayList<ColumnHeader>();
		String templatePath = appConfig.paths.getRootPath() + "templates";
		File templateRoot = new File(templatePath);
		if (templateRoot.canRead() == true && templateRoot.exists() == true && templateRoot.isDirectory() == true) {
			File[] templates = templateRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.canRead() == true && file.isFile() == true && file.getName().endsWith(".json")) {
						return true;
					}
					return false;
				}
			});
			for (int i = 0; i < templates.length; i++) {
				File template = templates[i];
				String name = template.getName();
				if (name.indexOf(".") > -1) {
					name = name.substring(0, name.lastIndexOf("."));
				}
				ColumnHeader chrd = new ColumnHeader();
				chrd.name = name;
				chrd.setLabel(name);
				tempList.add(chrd);
			}
		}
		docTemplate.templates = tempList;
		ReportStyle rpTheme = (ReportStyle) BaseHandler.loadResource(dbc, appConfig, "ReportStyle", us.getTenantId()).data;
		List<ColumnHeader> tempThemeList = new ArrayList<ColumnHeader>();
		if (rpTheme != null) {
			int i = 0, max = rpTheme.themes.size();
			while (i < max) {
				String themeName = rpTheme.themes.get(i).name;
				ColumnHeader chrd = new ColumnHeader();
				chrd.name = "theme";
				chrd.setLabel(themeName);
				tempThemeList.add(chrd);
				i++;
			}
		}
		docTemplate.themes = tempThemeList;
		return res;
	}

	private ActionResult loadOfficeFiles() {
		ActionResult res = new ActionResult();
		String xlsPath = appConfig.paths.getDataPath() + "office";
		File xlsRoot = new File(xlsPath);
		if (xlsRoot.canRead() == true && xlsRoot.exists() == true && xlsRoot.isDirectory() == true) {
			File[] xlsList = xlsRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.canRead() == true && file.isFile() == true) {
						String flname = file.getName();
						int pt = flname.lastIndexOf(".");
						if (pt > 0) {
							String ext = flname.substring(pt + 1).toLowerCase();
							if (ext.equals("xls") == true || ext.equals("xlsx") == true || ext.equals("doc") == true
									|| ext.equals("docx") == true || ext.equals("ppt") == true
									|| ext.equals("pptx") == true) {
								return true;
							}
						}
					}
					return false;
				}
			});
			List<ColumnHeader> tempList = new ArrayList<ColumnHeader>();
			res.data = tempList;
			for (int i = 0; i < xlsList.length; i++) {
				File xlFile = xlsList[i];
				String name = xlFile.getName();
				int pt = name.lastIndexOf(".");
				if (pt > 0) {
					String oldXl = name;
					name = name.substring(pt + 1);
					ColumnHeader chrd = new ColumnHeader();
					chrd.name = oldXl;
					chrd.type = name;
					tempList.add(chrd);
				}
			}
		}
		return res;
	}

	private ActionResult loadJasperFiles() {
		ActionResult res = new ActionResult();
		String jasperPath = appConfig.paths.getDataPath() + "jasper";
		File jasperRoot = new File(jasperPath);
		if (jasperRoot.canRead() == true && jasperRoot.exists() == true && jasperRoot.isDirectory() == true) {
			File[] jasperList = jasperRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.canRead() == true && file.isFile() == true && file.getName().endsWith(".jrxml") == true) {
						return true;
					}
					return false;
				}
			});
			List<ColumnHeader> tempList = new ArrayList<ColumnHeader>();
			res.data = tempList;
			for (int i = 0; i < jasperList.length; i++) {
				File jasFile = jasperList[i];
				String name = jasFile.getName();
				if (name.indexOf(".") > -1) {
					name = name.substring(0, name.lastIndexOf("."));
				}
				ColumnHeader chrd = new ColumnHeader();
				chrd.name = name;
				chrd.type = "jasper";
				tempList.add(chrd);
			}
		}
		return res;
	}

	private ActionResult loadResourceFiles(Connection dbc) throws GenericException {
		ActionResult res = new ActionResult();
		String sql = "SELECT lc_type, lc_name, lc_desc FROM igclc ORDER BY lc_type";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			ResultSet rs = stmt.executeQuery();
			String typeName = null;
			List lct = null;
			Map lcs = new HashMap();
			res.data = lcs;
			while (rs.next()) {
				typeName = rs.getString("lc_type");
				lct = null;
				if (lcs.containsKey(typeName) == false) {
					lct = new ArrayList();
					lcs.put(typeName, lct);
				} else {
					lct = (List) lcs.get(typeName);
				}
				ColumnHeader chrd = new ColumnHeader();
				chrd.name = rs.getString("lc_name");
				chrd.setLabel(rs.getString("lc_desc"));
				lct.add(chrd);
			}
		} catch (Exception ex) {
			log.error("error on load resource file", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	private ActionResult loadDbList(Connection dbc) throws GenericException {
		ActionResult res = new ActionResult();
		Map out = new HashMap();
		res.data = out;
		List dbHdrs = new ArrayList();
		out.put("items", dbHdrs);
		String sql = "SELECT n10.tid, n10.drvcls, n10.drvname, n10.surl, n10.mstat, n11.seq, n11.tname FROM igcdbh n10 INNER JOIN igcdbhgrp n11 ON n10.gid=n11.seq WHERE n10.mstat=1 AND n11.mstat=1 ORDER BY n10.seq";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				DbConnectionInfo dbh = new DbConnectionInfo();
				dbh.typeId = rs.getString("tid");
				dbh.driverName = rs.getString("drvname");
				dbh.driverClass = rs.getString("drvcls");
				dbh.url = rs.getString("surl");
				dbh.groupId = rs.getInt("seq");
				dbh.groupName = rs.getString("tname");
				if (dbh.typeId.equals("quatalor") == true) {
					if (tenantContext.getTenantName().equals("ROOT") == true && tenantContext.isAdmin() == true) {
						// ok
					} else {
						// don't add
						continue;
					}
				}
				dbHdrs.add(dbh);
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on get db list info", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	private ActionResult loadCacheInfo(Connection dbc, UserSession us, Map<String, String> urlParams)
			throws GenericException {
		ActionResult res = new ActionResult();
		String sourceID = urlParams.get("uid");
		String sql = "SELECT igccache.fid, igccache.sid, " + "igccache.duid, " + "igccache.mts, "
				+ "igccache.checksum, " + "igccache.pstatus, " + "igccache.udate, " + "igcms.cname "
				+ "FROM igccache " + "INNER JOIN igcms ON igccache.sid=igcms.iuid "
				+ "WHERE igccache.duid=? AND igccache.mts=? " + "ORDER BY igccache.udate DESC";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, sourceID);
			stmt.setString(2, us.getTenantId());
			ResultSet rs = stmt.executeQuery();
			String cachePath = appConfig.paths.getCachePath();
			List ls = new ArrayList();
			while (rs.next()) {
				Map ent = new HashMap();
				String fileName = rs.getString("fid");
				ent.put("fid", fileName);
				ent.put("sid", rs.getString("sid"));
				ent.put("checksum", rs.getString("checksum"));
				ent.put("pstatus", Integer.toString(rs.getInt("pstatus")));
				ent.put("name", rs.getString("cname"));
				File fl = new File(cachePath + fileName);
				if (fl.exists() == true && fl.canWrite() == true) {
					long fileSize = fl.length();
					ent.put("file_size", Long.toString(fileSize));
				}
				long dateU = rs.getLong("udate");
				ent.put("udate", Long.toString(dateU));
				ent.put("udate_fm", CommonUtil.formatDate(us, dateU));
				ls.add(ent);
			}
			res.data = ls;
			if (rs != null) {
				rs.close();
			}
			rs = null;

		} catch (Exception ex) {
			log.error("error on getting cache info", ex);
			throw new GenericException(ex);
		}

		return res;
	}

	private ActionResult deleteCacheEntries(Connection dbc, UserSession us, Map<String, String> urlParams)
			throws GenericException {
		ActionResult res = new ActionResult();
		String sourceID = urlParams.get("uid");
		String sql = "SELECT igccache.fid, igccache.sid, " + "igccache.duid, " + "igccache.mts, "
				+ "igccache.checksum, " + "igccache.pstatus, " + "igccache.udate " + "FROM igccache "
				+ "WHERE igccache.duid=? AND igccache.mts=?";
		List allReports = new ArrayList();
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, sourceID);
			stmt.setString(2, us.getTenantId());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String fileName = rs.getString("fid");
				allReports.add(fileName);
			}
			rs.close();
			rs = null;

		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		sql = "DELETE FROM igccache " + "WHERE duid=? AND mts=?";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, sourceID);
			stmt.setString(2, us.getTenantId());
			stmt.executeUpdate();
			actionState = 2;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		// delete physical file
		String cacheD = appConfig.paths.getCachePath();
		int i = 0, max = allReports.size();
		while (i < max) {
			String fidX = (String) allReports.get(i);
			File fileO = new File(cacheD + fidX);
			if (fileO.exists() == true && fileO.canWrite() == true) {
				fileO.delete();
			}
			i++;
		}
		return res;
	}

	private ActionResult clearQueryCache(Connection dbc, UserSession us) throws GenericException {
		ActionResult ares = new ActionResult();
		List binds = new ArrayList();
		String fxSql = "SELECT fid, checksum FROM igccache WHERE pstatus=? AND mts=? AND sid IN (";
		binds.add(1);
		binds.add(us.getTenantId());
		Set ks = new HashSet();
		int s = 0;
		int i = 0, max = request.items.size();
		while (i < max) {
			Map<String, String> q = request.items.get(i);
			String sid = q.get("uid");
			if (ks.contains(sid) == false) {
				if (s > 0) {
					fxSql += ",";
				}
				fxSql += "?";
				ks.add(sid);
				binds.add(sid);
				s++;
			}
			i++;
		}
		fxSql += ")";
		List cfids = new ArrayList();
		try (PreparedStatement stmt = dbc.prepareStatement(fxSql);) {
			SqlUtil.bindParams(stmt, binds, 0);
			ResultSet rs1 = stmt.executeQuery();
			while (rs1.next()) {
				String fid = rs1.getString("fid");
				cfids.add(fid);
			}
			rs1.close();
			rs1 = null;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		String cachePath = appConfig.paths.getCachePath();
		String sql = "UPDATE igccache SET pstatus=? WHERE fid=?";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			i = 0;
			max = cfids.size();
			while (i < max) {
				String fid = (String) cfids.get(i);
				stmt.setInt(1, 2);
				stmt.setString(2, fid);
				stmt.executeUpdate();
				actionState = 2;
				File fxL = new File(cachePath + fid);
				if (fxL.exists() == true && fxL.canWrite() == true) {
					fxL.delete();
				}
				i++;
			}
		} catch (Exception ex) {
			log.error("error on clear query cache", ex);
			throw new GenericException(ex);
		}
		return ares;
	}

}
