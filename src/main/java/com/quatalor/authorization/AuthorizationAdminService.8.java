package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.model.ActionResult;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.SyncUser;
import com.quatalor.model.UsageRecord;
import com.quatalor.utility.NodeUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AuthorizationAdminService extends AdminServiceBase {
	private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);
	// igcduty columns beyond the fixed ones, read once from the result set metadata
	private static List<String> extraColumns = null;

	private ActionResult deleteDuty(Connection connection, String sid) throws GenericException {
		log.info("remove auth information");
		ActionResult actionResult = null;
		String query = "SELECT dname, pstatus FROM igcduty WHERE sid=? AND mts=?";
		String dutyName = null;
		String status = null;
		int par = 0;

		try (PreparedStatement pStatement = connection.prepareStatement(query)) {
			pStatement.setString(++par, sid);
			pStatement.setString(++par, TenantContext.getTenantId());

			ResultSet rs = pStatement.executeQuery();

			if (rs.next()) {
				dutyName = rs.getString("dname");
				status = rs.getString("pstatus");
			}
			rs.close();
			rs = null;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		do {
			if (dutyName != null) {
				if (status.equals("A")) {
					actionResult = fail(900, dutyName + " cannot be deleted", null);
					break;
				}

				if (dutyName.equals("LocalAdmin")) {
					actionResult = fail(900, dutyName + " cannot be deleted", null);
					break;
				}
			} else {
				actionResult = fail(900, "The duty name does not exists", null);
				break;
			}

			query = "DELETE FROM igcobjectauth WHERE sid=? AND mts=?";
			par = 0;

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(++par, sid);
				pStatement.setString(++par, this.TenantContext.getTenantId());
				pStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			modificationLevel = 2;

			query = "DELETE FROM igcuserduty WHERE sid=? AND mts=?";
			par = 0;
			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(++par, sid);
				pStatement.setString(++par, this.TenantContext.getTenantId());
				pStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			modificationLevel = 2;

			query = "DELETE FROM igcduty WHERE sid=? AND mts=?";
			par = 0;
			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(++par, sid);
				pStatement.setString(++par, this.TenantContext.getTenantId());
				pStatement.executeUpdate();
			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			modificationLevel = 2;
			actionResult = new ActionResult();
		} while (false);

		return actionResult;
	}

	private ActionResult createDuty(Connection connection, String dutyName, String description, String ssoMode) throws GenericException {
		log.info("creating auth information");
		ActionResult actionResult = new ActionResult();
		UserSession userSession = this.TenantContext;
		
		boolean creatable = true;
		String query = "SELECT sid, dutytype FROM igcduty WHERE dname=? AND mts=?";

		try (PreparedStatement pStatement = connection.prepareStatement(query)) {
			pStatement.setString(1, dutyName);
			pStatement.setString(2, this.TenantContext.getTenantId());

			ResultSet rs = pStatement.executeQuery();

			while (rs.next()) {
				String dutyType = rs.getString("dutytype");
				if (dutyType.equals("A"))
					actionResult = fail(900, dutyName + " is not available for use", null);
				else
					actionResult = fail(900, "The duty name already exists", null);
				creatable = false;
				break;
			}
			rs.close();
			rs = null;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		if (creatable) {

			query = "INSERT INTO igcduty (sid, dname, pstatus, dutytype, mdate, description, node, mts, ssomod) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
			int par = 0;

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				String sid = com.quatalor.utility.CommonUtil.newUuidText();
				String nodeName = "";

				if (!userSession.hasDuty())
					nodeName = userSession.nodeName;

				pStatement.setString(++par, sid);
				pStatement.setString(++par, dutyName);
				pStatement.setInt(++par, 1);
				pStatement.setString(++par, "C");
				pStatement.setLong(++par, com.quatalor.utility.CommonUtil.currentMillis());
				pStatement.setString(++par, description);
				pStatement.setString(++par, nodeName);
				pStatement.setString(++par, this.TenantContext.getTenantId());
				pStatement.setString(++par, ssoMode);
				pStatement.executeUpdate();

			} catch (SQLException ex) {
				throw new GenericException(ex);
			}
			modificationLevel = 2;
		}

		return actionResult;
	}

	private ActionResult saveDuty(Connection connection, DutyRecord duty) throws GenericException {
		log.info("creating auth information");
		ActionResult actionResult = new ActionResult();

		if (duty.sid == null)
			createDuty(connection, duty.name, duty.description, duty.ssoMode);

		actionResult = updateDutyAttributes(connection, duty);
		return actionResult;
	}

	private ActionResult updateDutyAttributes(Connection connection, DutyRecord duty) throws GenericException {
		String query;
		int par;

		ActionResult actionResult;
		UserSession userSession = this.TenantContext;
		Set<String> ignoreCols = new HashSet<>();
		ignoreCols.add("sid");
		ignoreCols.add("mts");
		ignoreCols.add("dname");
		ignoreCols.add("pstatus");
		ignoreCols.add("dutytype");
		ignoreCols.add("mdate");
		ignoreCols.add("description");
		ignoreCols.add("node");
		ignoreCols.add("ssomod");
		ignoreCols.add("ssodsr");

		do {
			query = "SELECT * FROM igcduty WHERE sid=?";

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				pStatement.setString(1, duty.sid);
				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					if (extraColumns == null) {
						extraColumns = new ArrayList<>();
						ResultSetMetaData meta = rs.getMetaData();
						int count = meta.getColumnCount();
						for (int i = 0; i < count; i++) {
							String colName = meta.getColumnName(i+1).toLowerCase();
							if (ignoreCols.contains(colName))
								continue;
							extraColumns.add(colName);
						}
					}
					break;
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}

			if (extraColumns.isEmpty())
				break;

			int count = extraColumns.size();
			query = "UPDATE igcduty SET ";
			for (int i = 0; i < count; i++) {
				if (i > 0) query += ",";
				query += extraColumns.get(i) + "=?";
			}
			query += " WHERE sid=?";

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				par = 0;
				for (int i = 0; i < count; i++) {
					String key = extraColumns.get(i);
					String value = null;

					if (duty.attributes != null && duty.attributes.containsKey(key))
						value = duty.attributes.get(key);

					pStatement.setString(++par, value);
				}
				pStatement.setString(++par, duty.sid);
				pStatement.executeUpdate();
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			modificationLevel = 2;
		} while (false);

		actionResult = new ActionResult();
		actionResult.success = true;

		return actionResult;
	}

	private ActionResult getUsageList(Connection connection, UserSession userSession) throws GenericException {
		log.info("get usage lists");
		ActionResult actionResult = new ActionResult();
		List<UsageRecord> usageList = new ArrayList<UsageRecord>();
		actionResult.items = usageList;

		String query = "";
		String selectClause = "igcctl.sid AS sid, igcctl.dname AS dname, igcctl.pstatus AS pstatus, igcctl.usagetype AS usagetype";
		List<Object> paramList = new ArrayList<Object>();

		do {

			if (userSession.hasDuty())
				query = "SELECT " + selectClause + " FROM igcctl ORDER BY igcctl.dname, igcctl.usagetype ASC";
			else if (userSession.hasDutyId("0125a1a8-01d413a0"))
			{
				query = "SELECT sid, dname, pstatus, usagetype FROM (SELECT " + selectClause + " FROM igcctl WHERE node LIKE ? ";
				paramList.add(userSession.nodeName + "%");
				query += "UNION SELECT " + selectClause + " FROM igcctl INNER JOIN igcctlduty ON igcctlduty.sid=igcctl.sid WHERE igcctlduty.iuid=? AND igcctl.node NOT LIKE ?) TB1 ";
				paramList.add(userSession.internalId);
				paramList.add(userSession.nodeName + "%");
				query += "ORDER BY dname, usagetype ASC";
			} else {
				query = "SELECT " + selectClause + " FROM igcctl INNER JOIN igcctlduty ON igcctlduty.sid=igcctl.sid WHERE igcctlduty.iuid=? ";
				paramList.add(userSession.internalId);
				query += "ORDER BY igcctl.dname, igcctl.usagetype ASC";
			}

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				SqlUtil.bindParams(pStatement, paramList, 0);

				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					String usageType = rs.getString("usagetype");
					String usageTypeName = "";
					if (usageType.equals("A"))
						usageTypeName = "PreDefined";
					else if (usageType.equals("G"))
						usageTypeName = "Group";
					else if (usageType.equals("C"))
						usageTypeName = "Custom";
					else if (usageType.equals("U"))
						usageTypeName = "User";

					UsageRecord record = new UsageRecord();
					usageList.add(record);
					record.sid = rs.getString("sid");
					record.dname = rs.getString("dname");
					record.usageType = usageType;
					record.status = rs.getString("pstatus");
					record.typeLabel = usageTypeName;
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}
		} while (false);

		return actionResult;
	}

	private List<DutyRecord> getDutyList(Connection connection, UserSession userSession) throws GenericException {
		log.info("get auth lists");
		List<DutyRecord> dutyList = new ArrayList<>();

		String query = "";
		String selectClause =
				"igcduty.sid AS sid, igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcduty.dutytype AS dutytype, "
				+ "igcduty.ssomod AS dutyssomod, igcduty.description ";
		List<Object> paramList = new ArrayList<Object>();

		do {

			if (userSession.hasDuty())
			{
				query = "SELECT " + selectClause + " FROM igcduty WHERE (igcduty.mts=? OR igcduty.dutytype='A') ORDER BY igcduty.dutytype, igcduty.dname ASC";
				paramList.add(this.TenantContext.getTenantId());
			} else if (userSession.hasDutyId("0125a1a8-01d413a0"))
			{
				query += "SELECT DISTINCT sid, dname, pstatus, dutytype, dutyssomod, description FROM (SELECT "
						+ selectClause
						+ " FROM igcduty WHERE (igcduty.mts=?) OR (igcduty.dutytype='A' AND igcduty.sid <> '" 
						+ "4fce8d2e-6d5144d0" 
						+ "')) TB1 ";

				paramList.add(this.TenantContext.getTenantId());
				query += "ORDER BY dutytype, dname ASC";
			} else {
				query = "SELECT " + selectClause
						+ " FROM igcduty INNER JOIN igcuserduty ON igcuserduty.sid=igcduty.sid WHERE igcduty.mts=? AND igcuserduty.iuid=? ";
				paramList.add(this.TenantContext.getTenantId());
				paramList.add(userSession.internalId);
				query += "ORDER BY igcduty.dutytype, igcduty.dname ASC";
			}

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				SqlUtil.bindParams(pStatement, paramList, 0);

				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					String dutyType = rs.getString("dutytype");
					String dutyTypeName = "";
					if (dutyType.equals("A"))
						dutyTypeName = "PreDefined";
					else if (dutyType.equals("G"))
						dutyTypeName = "Group";
					else if (dutyType.equals("C"))
						dutyTypeName = "Custom";
					else if (dutyType.equals("U"))
						dutyTypeName = "User";

					DutyRecord record = new DutyRecord();
					record.sid = rs.getString("sid");
					record.originalSid = record.sid;
					dutyList.add(record);

					record.name = rs.getString("dname");
					record.dutyType = dutyType;
					record.status = rs.getString("pstatus");
					record.typeLabel = dutyTypeName;
					record.ssoMode = rs.getString("dutyssomod");
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}
		} while (false);

		loadDutyAttributes(connection, dutyList);

		return dutyList;
	}

	public static void loadDutyAttributes(Connection connection, List<DutyRecord> dutyList)
			throws GenericException {
		String query = "SELECT * FROM igcduty WHERE sid=? AND dname=?";

		try (PreparedStatement pStatement = connection.prepareStatement(query)) {
			DutyRecord duty;
			List<String> cols = extraColumns;
			Set<String> ignoreCols = new HashSet<>();
			ignoreCols.add("sid");
			ignoreCols.add("mts");
			ignoreCols.add("dname");
			ignoreCols.add("pstatus");
			ignoreCols.add("dutytype");
			ignoreCols.add("mdate");
			ignoreCols.add("description");
			ignoreCols.add("node");
			ignoreCols.add("ssomod");
			ignoreCols.add("ssodsr");

			int count = dutyList.size();
			int i;
			for (i = 0; i < count; i++) {
				duty = dutyList.get(i);
				duty.attributes = new HashMap<>();

				pStatement.setString(1, duty.sid);
				pStatement.setString(2, duty.name);
				ResultSet rs = pStatement.executeQuery();

				if (rs.next()) {
					if (cols == null) {
						cols = new ArrayList<>();
						ResultSetMetaData meta = rs.getMetaData();
						int colCount = meta.getColumnCount();

						for (int j = 0; j < colCount; j++) {
							String colName = meta.getColumnName(j+1).toLowerCase();
							if (ignoreCols.contains(colName))
								continue;
							cols.add(colName);
						}
						extraColumns = cols;
					}

					if (cols.isEmpty())
						break;

					int colCount = cols.size();
					for (int j = 0; j < colCount; j++) {
						String colName = cols.get(j);
						duty.attributes.put(colName, rs.getString(colName));
					}
				}
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
	}

	private ActionResult getUserList(Connection connection, String filterValue, String filterType)
			throws GenericException {
		log.info("get user lists");
		ActionResult actionResult = new ActionResult();
		List<SyncUser> userList = new ArrayList<>();
		actionResult.items = userList;

		String query = "";
		List<Object> paramList = new ArrayList<>();

		do {
			query = "SELECT igcusers.iuid AS iuid, igcusers.gid AS gid, igcusers.userid AS userid, "
					+ "igcusers.uname AS username, igcusers.email AS email, "
					+ "igcusers.active AS active, igcdepts.dname AS deptname, "
					+ "igcusers.mdate AS mdate, igcusers.ssomod AS u_ssomod, "
					+ "igcusers.description AS description " + " FROM igcusers LEFT OUTER JOIN igcdepts ON igcdepts.gid=igcusers.gid ";

			if (filterType.equals("duty") && filterValue != null && !filterValue.isEmpty()) {
				query += " INNER JOIN igcuserduty ON igcuserduty.iuid=igcusers.iuid ";
				query += " WHERE igcuserduty.sid = ? AND igcusers.mts=?";
				paramList.add(filterValue);
				paramList.add(this.TenantContext.getTenantId());
			} else if (filterValue != null && !filterValue.isEmpty() && filterType.equals("group")) {
				query += " WHERE igcusers.node LIKE ? AND igcusers.mts=?";
				String nodeTemp = "";
				String tempQuery = "SELECT node FROM igcdepts WHERE gid=? AND igcdepts.mts=?";

				try (PreparedStatement pStatement = connection.prepareStatement(tempQuery)) {
					int par = 0;
					pStatement.setString(++par, filterValue);
					pStatement.setString(++par, this.TenantContext.getTenantId());
					ResultSet rs = pStatement.executeQuery();

					while (rs.next()) {
						nodeTemp = rs.getString(1);
						break;
					}
					rs.close();
					rs = null;
				} catch (SQLException e) {
					throw new GenericException(e);
				}

				paramList.add(nodeTemp + "%");
				paramList.add(this.TenantContext.getTenantId());
			}

			query += " ORDER BY igcusers.userid";

			try (PreparedStatement pStatement = connection.prepareStatement(query)) {
				SqlUtil.bindParams(pStatement, paramList, 0);

				ResultSet rs = pStatement.executeQuery();
				while (rs.next()) {
					String internalID = rs.getString("iuid");
					String groupID = rs.getString("gid");

					SyncUser record = new SyncUser();
					record.internalId = internalID;
					record.groupId = groupID;
					record.loginId = rs.getString("userid");
					record.name = rs.getString("username");
					record.modifiedDate = rs.getLong("mdate");
					record.email = rs.getString("email");
					record.active = rs.getInt("active");
					record.deptName = rs.getString("deptname");
					record.ssoMode = rs.getString("u_ssomod");
					record.description = rs.getString("description");
					userList.add(record);
				}
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new GenericException(e);
			}

		} while (false);

		return actionResult;
	}

	private List<FormField> readRegistrationForm() {
		log.info("reading user registeration form");
		String relPath = AppConfig.settings.dataDirectory() + "extra_userform.xml";
		File filePath = new File(relPath);

		if (!filePath.exists()) {
			return null;
		}

		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			NodeUtil.hardenFactory(factory);
			DocumentBuilder dBuilder = factory.newDocumentBuilder();
			doc = dBuilder.parse(filePath);
			doc.getDocumentElement().normalize();
			Node topNode = doc.getDocumentElement();

			List<FormField> formFields = new ArrayList<FormField>();
			for (int i = 0; i < topNode.getChildNodes().getLength(); i++) {
				Node current = topNode.getChildNodes().item(i);
				if (current.getNodeName().equals("item")) {
					FormField item = new FormField(current);
					formFields.add(item);
				}
			}
			return formFields;
		} catch (Exception e) {
		}

		return null;
	}

	private ActionResult getUserInputForms() {
		log.info("get user input forms");
		ActionResult actionResult = new ActionResult();
		List<FormField> records = readRegistrationForm();

		if (records != null && !records.isEmpty())
			actionResult.items = records;

		return actionResult;
	}
}
