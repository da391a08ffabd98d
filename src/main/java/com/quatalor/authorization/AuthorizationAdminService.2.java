package com.quatalor.authorization;

import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.PostProcessResult;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.Feature;
import com.quatalor.model.FieldEntry;
import com.quatalor.model.PermissionSet;
import com.quatalor.rpc.igcServer;
import com.quatalor.sso.AuthEntity;
import com.quatalor.utility.CommonUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationAdminService extends BaseService {
	private static final Logger log = LoggerFactory.getLogger(AuthorizationAdminService.class);

	private ActionResult runAuthorizationModule(
			java.sql.Connection con, UserSession userSession, Map<String, String> attr,String operation) throws GenericException {

		ActionResult result = new ActionResult();
		log.info("execute authorization module ({})",operation);
		/*
		 * Initialize input parameters
		 */
		String moduleCode = attr.get("module");
		String keyword = attr.get("keyword");
		if (keyword == null) {
			keyword = "";
		}

		SsoModule ssoModule = null;
		Connection cms1 = null;
		ConnectionPool cmsPool = null;
		try {

			if (server.moduleRegistry.getModules().containsKey(moduleCode) == false) {
				throw new GenericException("AMPERR_255");
			}

			/*
			 * Get SSO (authorization) module
			 */
			ssoModule = (SsoModule) server.moduleRegistry.getModules().get(moduleCode);

			/*
			 * Load field set, if not already loaded
			 */
			loadAuthorizationOptions(con, this, userSession, ssoModule);


			/*
			 * Get data source definition from parameters If no data source is provided
			 * the module execution will relay only on his implementation
			 */
			String dta = null;
			ModuleInvoker inv = new ModuleInvoker();
			HashMap<String, Object> invocationParam = new HashMap<>();

			for (int i = 0, l = ssoModule.settings.entries.size(); i < l; i++) {
				if (ssoModule.fieldSet.entries.get(i).name.equals("datasource")) {
					if (ssoModule.fieldSet.entries.get(i).values != null
							&& ssoModule.fieldSet.entries.get(i).values.isEmpty() == false) {
						dta = ssoModule.fieldSet.entries.get(i).values.get(0).asString();
					}
				} else {

					String name = ssoModule.fieldSet.entries.get(i).name;
					String value = null;

					if (ssoModule.fieldSet.entries.get(i).values != null
							&& ssoModule.fieldSet.entries.get(i).values.isEmpty() == false) {
						value = ssoModule.fieldSet.entries.get(i).values.get(0).asString();
					}
					invocationParam.put(name, value);
				}
			}

			/*
			 * Set data source for module
			 */
			MetadataObject mdo;

			if (dta != null && dta.isEmpty() == false) {

				mdo = getMetadataObject(con, userSession, dta, false);
				if (mdo != null) {
					ConfigSource csig = (ConfigSource) readContent(con, userSession, mdo,
									3);
					mdo.initialize(con, userSession, this, csig);
					cmsPool = csig.getConnectionPool(con, this, userSession, server);
				}

				cms1 = server.connectionManager.getConnection(cmsPool, null);
			}

			/*
			 * Set connection for data source
			 */
			invocationParam.put("datasource", cms1);

			/*
			 * Invoke authentication module
			 */
			Object[] args = { new String(keyword), invocationParam };

			PostProcessResult ppr = inv.invoke(con, null, userSession, server,
					ssoModule.settings.attributes.get("class"), operation, args, null);

			if (ppr.success == false) {
				throw new GenericException("error on execution service (" + ppr.message + ")");
			} else {
				result.payload = ppr.result;
			}

		} catch (Exception ex) {
			server.connectionManager.releaseConnection(cmsPool, cms1, status);
			cms1 = null;
			throw new GenericException(ex);
		} finally {

			server.connectionManager.releaseConnection(cmsPool, cms1, status);
		}

		return result;
	}

	private ActionResult getAuthorizationModules(Connection con, UserSession userSession) {
		ActionResult result = new ActionResult();

		log.info("get authorization modules");
		Map<String, Object> root = new HashMap<>();
		Map<String, Object> authField = new HashMap<>();

		root.put("authorization", authField);
		/*
		 * Add only module specified for authentication
		 */
		Map<String, SsoModule> moduleList = server.moduleRegistry.getModules();
		Iterator<String> iterator = moduleList.keySet().iterator();
		String key;
		SsoModule item;
		while (iterator.hasNext()) {
			key = iterator.next();
			item = moduleList.get(key);
			if (item.fieldSet != null) {
				authField.put(key, item.fieldSet);
				/*
				 * Load or reload authorization options
				 */
				loadAuthorizationOptions(con, this, userSession, item);
			}
		}

		result.payload = root;

		return result;
	}

	private ActionResult setAuthorizationModuleParameters(Connection con, UserSession userSession) throws GenericException {

		log.info("set authorization module parameter");

		/*
		 * Get SSO module
		 */
		String modUid = (String) RequestParams.attributes.get("ssomod");
		SsoModule module = (SsoModule) server.moduleRegistry.getModules().get(modUid);
		Map<String, String> data = RequestParams.params;

		/*
		 * Delete current module parameters
		 */
		String qs1 = "DELETE FROM igcsso WHERE mtu=? AND ssomod=?";
		try (PreparedStatement ps1 = con.prepareStatement(qs1)) {
			ps1.setString(1, userSession.getMtsCode());
			ps1.setString(2, module.id);
			ps1.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		/*
		 * Update SQL Parameters
		 */
		status = 2;
		String qs2 = "INSERT INTO igcsso (mtu, muid, ssomod, fname, seq, svalue, mdate, cdate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

		try (PreparedStatement ps2 = con.prepareStatement(qs2)) {

			FieldEntry<Object> attrItem;
			String value;
			String stringValue;
			for (int i = 0, l = module.settings.entries.size(); i < l; i++) {

				attrItem = module.fieldSet.entries.get(i);

				/*
				 * Get from user provided value (if exists)
				 */
				value = null;
				if (data.containsKey(attrItem.name)) {
					value = data.get(attrItem.name);
				}

				/*
				 * Update instance
				 */
				if (value != null && value.isEmpty() == false) {

					stringValue = CommonUtils.encode(value.getBytes(StandardCharsets.UTF_8));
					String spart = null;
					int index = 0;
					int chunkSize = 250;
					int rest = stringValue.length();
					String uid = CommonUtils.newUid();

					ps2.setString(1, userSession.getMtsCode());
					ps2.setString(2, uid);
					ps2.setString(3, module.id);

					while (rest > 0) {
						/*
						 * Split parameter in chunk
						 */
						if (rest > chunkSize) {
							spart = stringValue.substring(0 + index * chunkSize, chunkSize + index * chunkSize);
						} else {
							spart = stringValue.substring(0 + index * chunkSize, stringValue.length());
						}

						ps2.setString(4, attrItem.name);
						ps2.setInt(5, index);
						ps2.setString(6, spart);
						ps2.setLong(7, CommonUtils.now());
						ps2.setLong(8, CommonUtils.now());

						ps2.addBatch();

						rest -= chunkSize;
						index++;
					}
				}
			}
			ps2.executeBatch();
			ps2.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		status = 2;
		ActionResult rh = new ActionResult();
		return rh;
	}

	/**
	 * Load and refresh additional options for authorization module.
	 */
	public static void loadAuthorizationOptions(java.sql.Connection con, BaseService moduleInstance, UserSession session,
			SsoModule module) {
		try {
			/*
			 * Instantiate service module
			 */
			ModuleInvoker inv = new ModuleInvoker();

			/*
			 * Invoke authentication module
			 */
			Object[] args = {};
			PostProcessResult ppr = inv.invoke(con, null, session, moduleInstance.server,
					module.settings.attributes.get("class"), "getOptionFields", args, null);

			if (ppr.success && ppr.result != null) {

				ArrayList<AuthEntity> providedOptionFields = (ArrayList) ppr.result;
				/*
				 * Add field info from service execution
				 */
				Map<String, FieldEntry<Object>> defOptionFieldsMap = new HashMap<>();
				module.fieldSet.entries.clear();
				int l = providedOptionFields.size();
				for (int i = 0; i < l; i++) {
					FieldEntry<Object> item = new FieldEntry<>();
					item.name = providedOptionFields.get(i).name;
					item.label = providedOptionFields.get(i).getInfo("label") != null
							? providedOptionFields.get(i).getInfo("label").toString() : null;
					item.type = providedOptionFields.get(i).getInfo("type") != null
							? providedOptionFields.get(i).getInfo("type").toString() : null;
					item.description = providedOptionFields.get(i).getInfo("description") != null
							? providedOptionFields.get(i).getInfo("description").toString() : null;
					item.required = providedOptionFields.get(i).getInfo("required") != null
							? ((Boolean) providedOptionFields.get(i).getInfo("required"))
							: false;
					module.fieldSet.entries.add(item);
					defOptionFieldsMap.put(item.name, item);
				}

				/*
				 * Load data from SQL
				 */
				String qst = "SELECT ssomod, fname, seq, svalue FROM igcsso WHERE ssomod=? ORDER BY fname, seq";

				try (PreparedStatement ps = con.prepareStatement(qst)) {
					ps.setString(1, module.id);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						String name = rs.getString("fname");
						int seq = rs.getInt("seq");
						String value = rs.getString("svalue");

						if (defOptionFieldsMap.containsKey(name)) {
							if (seq == 0) {
								(defOptionFieldsMap.get(name)).addValue(value, null);
							} else {
								(defOptionFieldsMap.get(name)).values.get(0)
										.assign((defOptionFieldsMap.get(name)).values.get(0).getValue() + value);
							}

						}
					}
					rs.close();
				} catch (SQLException ex) {
					throw new GenericException(ex);
				}

				/*
				 * Decode values
				 */
				for (int i = 0, k = module.settings.entries.size(); i < k; i++) {
					if (module.fieldSet.entries.get(i).values != null
							&& module.fieldSet.entries.get(i).values.isEmpty() == false) {
						module.fieldSet.entries.get(i)
								.values.get(0).setValue(CommonUtils.decode(module.fieldSet.entries.get(i)
										.values.get(0).getValue()));
					}
				}
			}
		} catch (Exception ex) {
			log.error("error on authorization module {}",module.id,ex);
		}
	}

	private ActionResult getDutyFeatures(Connection con, UserSession userSession, String sid) throws GenericException {
		log.info("get duty features");
		ActionResult rq = new ActionResult();

		String typ = null;
		String mts = null;
		String qs = "SELECT sid, pstatus, mts, dname, dutytype FROM igcduty WHERE sid=?";
		try (PreparedStatement ps = con.prepareStatement(qs)) {
			ps.setString(1, sid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				typ = rs.getString("dutytype");
				mts = rs.getString("mts");
			}
			rs.close();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		/*
		 * Overrid MTS in user session only for duty owner
		 */
		if (typ != null && typ.equals("A")) {
			/*
			 * Set MTS for user in case it is duty owner
			 */
			userSession.mtsOverride = mts;
		}

		/*
		 * Get feature path from object store
		 */
		String fspt = "/SYS_Config/feature/" + sid;

		/*
		 * Get feature folder
		 */
		MetadataObject mt = null;

		mt = findMetadataObject(con, userSession.getMtsCode(), "features",
				1);

		if (mt == null) {
			// Create node

			ConnectionSettings c = new ConnectionSettings();
			c.uid = CommonUtils.newUid();
			c.secondaryUid = CommonUtils.newUid();
			c.flag = 1;

			saveMetadataObject(
					con, userSession, c.uid, c.uid, 1, "features", null,
					c, null, 7,
							true, userSession.internalId, userSession.internalId, false, c.extra);

			mt = findMetadataObject(con, userSession.getMtsCode(), "features",
					1);
		}

		/*
		 * Get or create definition for specified SID
		 */
		MetadataObject mt1 = null;

		mt1 = findChildObject(con, userSession, mt, sid, 7);

		PermissionSet m1 = null;

		if (mt1 == null) {

			/*
			 * If node do not exists get or create node for copy default static
			 * definition
			 */
			m1 = (PermissionSet) loadStaticObject(con, userSession.getMtsCode(),
					fspt, true, true);
			if (m1 == null) {
				m1 = new PermissionSet();
				m1.items = new ArrayList<>();
			}

			/*
			 * Assign element to specific definitions
			 */

			m1.uid = CommonUtils.newUid();
			m1.itemUid = mt.itemUid;

			/*
			 * Update to SQL storage
			 */

			saveMetadataObject(con, userSession, m1.uid, m1.itemUid, 108, sid,
					null, m1, null, 7,
					true, userSession.internalId, userSession.internalId, false,
					0);

		} else {
			/*
			 * Get static object from content stream
			 */

			m1 = (PermissionSet) readContent(con, userSession, mt1,
					3);

		}

		rq.payload = m1;
		userSession.mtsOverride = null;
		return rq;
	}

	private ActionResult getFeaturesInfo() throws IOException {

		log.info("get features info");
		ActionResult rs = new ActionResult();

		String fileName = server.paths.getConfigPath() + "features.json";
		File f = new File(fileName);

		if (!f.exists() || !f.canRead()) {
			return rs;
		}

		JsonNode root = igcServer.objectMapper.readTree(f);
		Feature item = igcServer.objectMapper.treeToValue(root, Feature.class);

		rs.payload = item.features;
		assignFeaturePaths(item, null);
		return rs;
	}

	private void assignFeaturePaths(Feature root, String parent) {
		if (root.features == null) {
			return;
		}
		String key;
		for (int i = 0, l = root.features.size(); i < l; i++) {
			if (parent == null) {
				key = root.features.get(i).id;
			} else {
				key = parent + "-" + root.features.get(i).id;
			}
			root.features.get(i).path = key;
			assignFeaturePaths(root.features.get(i), key);
		}
	}

	private String getLocalAdminEmail(Connection con, String gid) throws GenericException {

		log.info("get local admin email for notification");

		String qsb;
		String email = null;

		qsb = "SELECT node, mid FROM igcdepts WHERE gid=? AND mts=?";

		try (PreparedStatement ps1 = con.prepareStatement(qsb)) {
			ps1.setString(1, gid);
			ps1.setString(2, TenantContext.getMtsCode());
			ResultSet rs = ps1.executeQuery();
			String node = null;
			String[] nodes;

			if (rs.next()) {
				node = rs.getString("node");

				ArrayList<Object> userParams = new ArrayList<>();

				nodes = node.split("@");

				qsb = "SELECT igcdepts.gid AS gid, igcdepts.dname AS name, igcdepts.node AS node, igcusers.email AS email "
						+ "FROM igcdepts INNER JOIN igcusers ON igcdepts.gid=igcusers.gid "
						+ "INNER JOIN igcuserduty ON igcusers.iuid=igcuserduty.iuid "
						+ "INNER JOIN igcduty ON igcuserduty.sid=igcduty.sid "
						+ "WHERE igcduty.mts=? AND (igcduty.dname=? OR igcduty.dname=?) AND (";

				/*
				 * Always add first search params to list for binding
				 */
				userParams.add(TenantContext.getMtsCode());
				userParams.add("LocalAdmin");
				userParams.add("AdminGroup");

				String where1 = null;
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i].equals("node")) {
						continue;
					}
					gid = nodes[i];
					if (where1 == null) {
						where1 = "(igcdepts.gid=?)";
						userParams.add(gid);
					} else {
						where1 = where1 + " OR (igcdepts.gid=?)";
						userParams.add(gid);
					}
				}
				qsb = qsb + where1 + ") ORDER BY igcdepts.node DESC";

				try (PreparedStatement ps = con.prepareStatement(qsb)) {
					SqlUtil.bindParams(ps,
							userParams, 0);
					rs = ps.executeQuery();

					if (rs.next()) {
						email = rs.getString("email");
					}
				} catch (SQLException ex) {
					throw new GenericException(ex);
				}

			}
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		return email;
	}

	private ActionResult updatePrivilegeContent(Connection con, String gid) throws GenericException {
		log.info("updating privilege content");

		ActionResult rslt = null;

		/*
		 * Read parameters
		 */
		Map<String, String> req = RequestParams.params;
		String privilege = RequestParams.params.get("privilege");

		/*
		 * Prepare statement
		 */

		String qsb = "UPDATE igcdepts SET privilege=?";
		ArrayList<Object> userParams = new ArrayList<>();

		userParams.add(privilege);
		if (req.get("lacc") != null) {
			qsb = qsb + ", lacc=?";
			userParams.add(req.get("lacc"));
		}
		if (req.get("cacc") != null) {
			qsb = qsb + ", cacc=?";
			userParams.add(req.get("cacc"));
		}

		qsb = qsb + " WHERE gid=? AND mts=?";
		userParams.add(gid);
		userParams.add(TenantContext.getMtsCode());

		try (PreparedStatement ps = con.prepareStatement(qsb)) {
			SqlUtil.bindParams(ps,
					userParams, 0);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		status = 2;

		return rslt;
	}

	private ActionResult changeUserPreferences(Connection con, UserSession userSession, String iuid) throws GenericException {
		log.info("change user preferences");
		ActionResult rs = new ActionResult();

		/*
		 * Get parameters
		 */
		String tze = null;
		String dfrm = null;
		String a1 = null;

		tze = RequestParams.params.get("dtz");
		dfrm = RequestParams.params.get("dfrm");
		a1 = RequestParams.params.get("a1");

		/*
		 * Assign preferences
		 */
		String qs = "UPDATE igcusers SET dtz=?, dfrm=?, a1=? WHERE iuid=? AND mts=?";
		try (PreparedStatement ps = con.prepareStatement(qs)) {
			ps.setString(1, tze);
			ps.setString(2, dfrm);
			ps.setString(3, a1);
			ps.setString(4, iuid);
			ps.setString(5, TenantContext.getMtsCode());
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		status = 2;

		userSession.dateFormat = dfrm;
		if (tze != null && tze.isEmpty() == false) {
			userSession.timeZone = TimeZone.getTimeZone(tze);
		}
		return rs;
	}

	private ActionResult changeUserStatus(Connection con, String uid, String status) throws GenericException {
		log.info("change user status");

		ActionResult rh = null;

		int active = Integer.parseInt(status);

		String qsb = "UPDATE igcusers SET active=? WHERE iuid=? AND mts=?";

		try (PreparedStatement ps = con.prepareStatement(qsb)) {
			ps.setInt(1, active);
			ps.setString(2, uid);
			ps.setString(3, TenantContext.getMtsCode());
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}

		this.status = 2;

		return rh;
	}
}
