package com.quatalor.server.action;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ClientInfo;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.MailItem;
import com.quatalor.model.MailSummary;
import com.quatalor.model.TempFileData;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.ResponseUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionHandler extends BaseActionHandler {
	private static final Logger log = LoggerFactory.getLogger(ActionHandler.class);

	private ActionResult moveItems(Connection conn, UserSession e, String targetUid, Map<String, String> queryParams) throws GenericException {
		ActionResult r = new ActionResult();
		String errMsg = null;

		// look up the target item
		MetadataObject tmto = findItem(conn, e, targetUid, -1);
		// if not exist send error to client
		if (tmto == null && !targetUid.equals("/")) {
			errMsg = "Target address not found";
		} else if (tmto != null && tmto.metaType != 1 && !targetUid.equals("/")) {
			// if exist but type not FOLDER send error to client
			if (tmto == null || tmto.metaType != 3) {
				errMsg = "Target must be folder";
			}
		}

		if (errMsg == null) {
			ResultSet rs=null;
			String targetKey = "NODE@";

			if (tmto != null) {
				targetKey = tmto.node + "@";
			}

			String qryu = "UPDATE igcms SET pid=?, node=? WHERE iuid=? AND mts=?";
			String qrys = "SELECT iuid, pid, node FROM igcms WHERE node LIKE ? AND mts=? ORDER BY node";
			try (
					PreparedStatement psu = conn.prepareStatement(qryu);
					PreparedStatement psa = conn.prepareStatement(qrys);
					) {
				psu.setString(4, SessionUtil.getMtsName());
				psa.setString(2, SessionUtil.getMtsName());
				int sz1 = RequestParams.items.size();
				for (int l = 0; l < sz1; l++) {
					Map<String, String> w_q = RequestParams.items.get(l);
					String uid = w_q.get("uid");
					MetadataObject tmt_m = getItem(conn, e, uid, false);
					if (tmt_m != null) {
						String key = tmt_m.itemUid;
						int sqpoint = tmt_m.node.indexOf(key) + key.length() + 1;

						psa.setString(1, tmt_m.node+"%");

						rs = psa.executeQuery();
						while (rs.next()) {
							String _pid = rs.getString("pid");
							String _iuid = rs.getString("iuid");
							String node = rs.getString("node");

							String valNode = null;
							if (node.equals(tmt_m.node)) {
								_pid = tmto != null ? tmto.itemUid : _iuid;
								valNode = targetKey + uid;
							} else {
								String ss1 = node.substring(sqpoint);
								valNode = targetKey + uid + "@" + ss1;
							}

							// upd db
							if (valNode != null) {
								psu.setString(1, _pid);
								psu.setString(2, valNode);
								psu.setString(3, _iuid);
								psu.executeUpdate();
								modifyState = 2;
							}
						}
						rs.close();
						rs = null;
					}
				}
			} catch (Exception ex) {
				throw new GenericException(ex);
			}
		}

		if (errMsg != null) {
			r = errorResult(900, errMsg, null);
		}

		return r;
	}
	/**
	 * Get information about the user from this session and return to client.
	 *
	 * @param qprms
	 *            Request parameters; "lang" changes the session language
	 * @return a new {@link ActionResult}
	 */
	private ActionResult getClientInfo(Map<String, String> qprms) {
		UserSession e = SessionUtil;
		ActionResult r = new ActionResult();

		if (e != null) {

			if (qprms.containsKey("lang") && qprms.get("lang") != null && !qprms.get("lang").isEmpty()) {
				e.language = qprms.get("lang");
			}

			ClientInfo ci = new ClientInfo();
			r.data = ci;
			ci.userName = e.userName;
			ci.userId = e.internalId;
			ci.mtsName = e.getMtsName();
			ci.serverName = e.getServerName();
			ci.language = e.language;
			ci.sessionLabel = e.sessionLabel != null ? e.sessionLabel : "";
			ci.remoteAddr = e.remoteAddr != null ? e.remoteAddr : "";
			ci.remoteHost = e.remoteHost != null ? e.remoteHost : "";
			ci.lastLoginTime = e.lastLoginTime != null ? e.lastLoginTime : "";
			ci.lastHost = e.lastHost != null ? e.lastHost : "";
			ci.lastIp = e.lastIp != null ? e.lastIp : "";

			ci.buildDate = "202407070701";
			ci.version = "3406-ver5.01-280-gab4163b5";

		} else {
			r = ResponseUtil.createError(123, AppConfig, null, errorContext, null);
		}

		return r;
	}
	/**
	 * Return the server date time to client.
	 *
	 * @return a new {@link ActionResult}
	 */
	private ActionResult getServerTime() {
		ActionResult r = new ActionResult();

		Map<String, String> map = new HashMap<>();
		map.put("servertime", CommonUtil.formatNow("yyyyMMddHHmmss"));

		r.data = map;

		return r;
	}
	/**
	 * Return the nearest ancestor of the requested item whose type is one of the requested parent types.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getParentItem(Connection conn, UserSession e, Map<String, String> qprms) throws GenericException {
		ActionResult r = new ActionResult();

		MetadataObject mt = getItem(conn, e, RequestParams.item.get("uid"), true);
		String parentTypes = RequestParams.item.get("parenttype");
		String[] parList = parentTypes.split(";");
		int rd = 1;

		if (RequestParams.item.get("read") != null && RequestParams.item.get("read").equals("F")) {
			rd = 0;
		}

		Map<Integer, String> parMap = new HashMap<>();
		for (int i = 0; i < parList.length; i++) {
			int itype = MetadataObject.getTypeCode(parList[i]);
			parMap.put(itype, parList[i]);
		}

		if (mt != null && mt.node != null) {
			List<MetadataObject> mts = new ArrayList<>();
			r.data = mts;

			String[] mtsn = mt.node.split("@");
			for (int i = mtsn.length - 1; i > 0; i--) {
				String node = mtsn[i];
				if (node != null && !node.isEmpty()) {
					MetadataObject imt = getItem(conn, e, node, true);

					if (imt != null && parMap.containsKey(imt.metaType)) {
						mts.add(imt);

						// ------------Received Parameters------------
						if (rd == 1) {
							imt.fillContent(conn, e, this, loadParameters(conn, e, imt, 0));
						}
						// -------------------------------------------

						break;
					}
				}
			}
		}

		return r;
	}
	/**
	 * Get the requested items and return them to client.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getItems(Connection conn, UserSession e) throws GenericException {
		ActionResult r = new ActionResult();

		List<Map<String, String>> listItems = RequestParams.items;

		List<MetadataObject> mts = new ArrayList<>();
		r.data = mts;

		if (listItems != null) {
			int sz1 = listItems.size();

			for (int l = 0; l < sz1; l++) {
				Map<String, String> w_q = listItems.get(l);
				MetadataObject tmt = getItem(conn, e, w_q.get("uid"), true);
				if (tmt != null) {
					// ------------Received Parameters------------
					tmt.fillContent(conn, e, this, loadParameters(conn, e, tmt, 0));
					// -------------------------------------------
					mts.add(tmt);
				}
			}
		}

		return r;
	}
	/**
	 * Get a item from client and return item detail to client.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 */
	private ActionResult getMetaItem(Connection conn, UserSession e, Map<String, String> qprms) {
		String address = qprms.get("address");
		if (address == null) {
			address = qprms.get("uid");
		}

		ActionResult r = new ActionResult();

		MetadataObject tmt = findMetaItem(conn, e, address);
		if (tmt != null) {
			r.data = tmt;
		} else {
			r = errorResult(900, "MetaItem is not exist on server", null);
		}
		return r;
	}
	/**
	 * Returns the meta information of the requested items, creating a missing item when asked to.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getMetaInformation(Connection conn, UserSession e) throws GenericException {
		ActionResult r = new ActionResult();
		MetadataObject tmt;

		List<MetadataObject> mts = new ArrayList<>();
		r.data = mts;

		boolean isNotRet = false;

		List<Map<String, String>> listItems = null;

		if (RequestParams.items != null) {
			listItems = RequestParams.items;
		} else if (RequestParams.item != null) {
			listItems = new ArrayList<Map<String, String>>();
			listItems.add(RequestParams.item);
		}
		int swSz = listItems.size();
		for (int l = 0; l < swSz; l++) {
			Map<String, String> w_q = listItems.get(l);
			String address = w_q.get("address");
			if (address == null) {
				address = w_q.get("uid");
			}
			String itp = w_q.get("type");

			if(e.mtsMode && !e.allowedMts.contains(address)) {
				throw new GenericException("Security error! You are not authorized for the request!");
			}

			try {
				if(address == null && w_q.get("eid") != null) {
					tmt = getItemByEid(conn, e, w_q.get("eid"));
				} else {
					if (itp == null) {
						tmt = findItem(conn, e, address, -1);
					} else {
						tmt = findItem(conn, e, address, MetadataObject.getTypeCode(itp));
					}
				}

				if (tmt != null) {
					tmt.loadAccess(conn, AppConfig, e);
					mts.add(tmt);

				} else {
					if ("create".equals(w_q.get("post"))) {
						String duty = w_q.get("duty");
						String itemuid = CommonUtil.generateUid();
						int itemmode = 0;
						String parentuid = w_q.get("pid");

						if ("s".equals(w_q.get("mode"))) {
							itemmode = 2;
						}

						createItem(conn, e, itemuid, parentuid, MetadataObject.getTypeCode(itp), w_q.get("name"), null, new ConnectionSettings(), null, itemmode, false, e.internalId, e.internalId, false, 0);

						tmt = getItem(conn, e, itemuid, true);

						if ("everyone".equals(duty)) {
							String egduid = "0122483f-0155fb4d";
							if (egduid != null) {
								addGroupAccess(conn, e, tmt.itemUid, egduid, true, true);
							}
						}
						if (tmt != null) {
							tmt.loadAccess(conn, AppConfig, e);
							mts.add(tmt);
						}
					}

					if (tmt == null) {
						isNotRet = true;
						r = errorResult(900, "MetaItem is not exist on server", null);
						break;
					}
				}
			} catch (Exception ex) {
				log.error("error on get meta information", ex);
				throw new GenericException(ex);
			} finally {
			}
		}

		return r;
	}
	/**
	 * Return the email status that is sent by server to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param headers
	 *            Http headers from connected client
	 * @param qprms
	 *            Http parameter from client
	 * @param e
	 *            User's session information
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getEmailStatus(Connection conn, Map<String, String> headers, Map<String, String> qprms, UserSession e) throws GenericException {
		ActionResult r = new ActionResult();

		List<Object> params = new ArrayList<>();
		String query = "SELECT iuid, sid, snder, sndem, email, cdate, mdate, mstat, subj, msgtype FROM igcsm WHERE seq=?";
		params.add(0);

		String prm1 = headers.get("stat");
		if (prm1 != null && !prm1.isEmpty()) {
			query += " AND mstat=?";
			params.add(prm1);
		}

		if(!e.hasDuty()) {
			query += " AND (iuid=? OR email=?)";
			params.add(e.internalId);
			params.add(e.email);
		}

		query += " ORDER BY cdate DESC";

		try (PreparedStatement ps = conn.prepareStatement(query)) {
			SqlUtil.bindParams(ps, params, 0);

			ResultSet rs = ps.executeQuery();
			List<MailItem> mls = new ArrayList<>();
			r.data = mls;
			while (rs.next()) {
				MailItem ml = new MailItem();
				mls.add(ml);
				ml.sid = rs.getString("sid");
				ml.iuid = rs.getString("iuid");
				ml.sender = rs.getString("snder");
				ml.email = rs.getString("email");
				ml.createDate = rs.getString("cdate");
				ml.modDate = rs.getLong("mdate");
				ml.status = rs.getString("mstat");
				ml.msgType = rs.getString("msgtype");
				ml.subject = rs.getString("subj");
			}

			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on get email status", ex);
			throw new GenericException(ex);
		}

		return r;
	}
	/**
	 * Reads the sequential parts of a sent email from the igcsm table and joins their content
	 * to return it to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param headers
	 *            Http headers from connected client
	 * @param qprms
	 *            Http parameter from client
	 * @param e
	 *            User's session information
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getEmailContent(Connection conn, Map<String, String> headers, Map<String, String> qprms, UserSession e) throws GenericException {
		ActionResult r = new ActionResult();
		List<Object> params = new ArrayList<>();
		String query = "SELECT iuid, sid, seq, snder, sndem, email, cdate, mdate, mstat, subj, msgtype, cnts FROM igcsm WHERE sid=? ";
		params.add(headers.get("sid"));

		if(!e.hasDuty()) {
			query += " AND (iuid=? OR email=?)";
			params.add(e.internalId);
			params.add(e.email);
		}

		query += " ORDER BY seq ASC";

		try (PreparedStatement ps = conn.prepareStatement(query)) {
			SqlUtil.bindParams(ps, params, 0);
			ResultSet rs = ps.executeQuery();
			StringBuilder bsf = new StringBuilder();
			boolean iscep = true;
			MailSummary ml = null;
			while (rs.next()) {
				int iseq = rs.getInt("seq");
				if (iseq == 0) {
					ml = new MailSummary();
					r.data = ml;
					ml.sid = rs.getString("sid");
					ml.iuid = rs.getString("iuid");
					ml.sender = rs.getString("snder");
					ml.email = rs.getString("email");
					ml.createDate = rs.getString("cdate");
					ml.modDate = rs.getLong("mdate");
					ml.status = rs.getString("mstat");
					ml.msgType = rs.getString("msgtype");
					ml.subject = rs.getString("subj");
				}
				bsf.append(rs.getString("cnts"));
				iscep = false;
			}

			if (ml != null && !iscep) {
				ml.content = BaseActionHandler.decodeContent(bsf.toString());
			}

			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on get email content", ex);
			throw new GenericException(ex);
		}

		return r;
	}
	/**
	 * Decrypts the shared link and returns its options to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param qprms
	 *            Request parameters sent from client
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getSharedLinkOptions(Connection conn, Map<String, String> qprms, UserSession e) throws GenericException {

		String enclink = RequestParams.item.get("slink");
		ActionResult r = new ActionResult();

		if (enclink != null && !enclink.isEmpty()) {
			try {
				String par = CommonUtil.decrypt(enclink);
				String[] op = par.split("\\|");
				Map<String, String> map = new HashMap<>();
				r.data = map;
				for (int i = 0; i < op.length; i++) {
					map.put("opt_" + i, op[i]);
				}
			} catch (Exception ex) {
				log.error("Error while decrypt content {}", ex.getMessage(), ex);
				throw new GenericException(ex);
			}
		}

		return r;
	}
	/**
	 * Associate a file into the certain item and move it into resource storage.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @param headers
	 *            Request parameter from the client
	 * @param qparams
	 *            Query parameter from the client
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult saveAttachments(Connection conn, UserSession e, Map<String, String> headers, Map<String, String> qparams) throws GenericException {
		ActionResult r = new ActionResult();
		boolean bfal = false;
		String buid = headers.get("buid");

		List<MetadataObject> mllp = new ArrayList<>();

		int xs = RequestParams.items.size();
		for (int i = 0; i < xs; i++) {
			Map<String, String> li = RequestParams.items.get(i);

			String luid = li.get("uid");
			String fname = li.get("name");
			String rfuid = li.get("ouid");
			String tmpPath = AppConfig.storage.getTempPath();
			String rdbName = tmpPath + luid;

			File fbrdb = new File(rdbName);
			String rpath = AppConfig.storage.getResourcePath();
			String ldname = null;

			String qry = "SELECT lname, fext FROM igclimp WHERE luid=?";
			try (PreparedStatement ps = conn.prepareStatement(qry)) {
				ps.setString(1, luid);
				ResultSet res = ps.executeQuery();
				if (res.next()) {
					ldname = res.getString("lname");
					if (ldname.startsWith("{ENC}")) {
						ldname = ldname.substring("{ENC}".length());
						byte[] bs = CommonUtil.decodeBytes(ldname);
						ldname = new String(bs, StandardCharsets.UTF_8);
					}
				}
				res.close();
				res = null;
			} catch (Exception ex) {
				bfal = true;
				log.error("Error while get file information({})", ldname, ex);
				r = errorResult(900, ex.getMessage(), ex);
			}

			if (isInTempFolder(tmpPath, fbrdb) && fbrdb.exists() && fbrdb.isFile() && fbrdb.canRead()) {
				log.info(">> file reading start");
				String _uidf = null;

				if (rfuid != null && !rfuid.isEmpty()) {
					MetadataObject rf_mt = getItem(conn, e, rfuid, false);
					if (rf_mt != null) {
						_uidf = rf_mt.itemUid;
					}
				}

				if (_uidf == null) {
					_uidf = CommonUtil.generateUid();
				}

				File pfd = new File(rpath);
				if (!pfd.exists()) {
					pfd.mkdir();
				}

				if (!pfd.exists()) {
					String errMsg = "Failed to make resource folder.";
					r = ResponseUtil.createError(900, AppConfig, errMsg, errorContext, null);
					bfal = true;
				} else {
					String fname_s = _uidf + ".brcs";

					File ft = new File(rpath + "/" + fname_s);
					try (FileInputStream fin = new FileInputStream(fbrdb); FileOutputStream fot = new FileOutputStream(ft);) {
						byte[] buffer = new byte[1024];

						int lsz = 0;
						while ((lsz = fin.read(buffer)) > 0) {
							fot.write(buffer, 0, lsz);
						}
					} catch (Exception ed) {
						throw new GenericException(ed);
					}

					TempFileData ld = new TempFileData();
					ld.fileName = fname_s;

					createItem(conn, e, _uidf, buid, 86, fname, ldname, ld, ldname, 0, true, e.internalId, e.internalId, false, 0);

					MetadataObject tmt = getItem(conn, e, _uidf, false);
					mllp.add(tmt);

					OSUtil.deleteFile(rdbName);
				}
			} else {
				String errMsg = "File cannot be readable or not exists on server";
				r = ResponseUtil.createError(900, AppConfig, errMsg, errorContext, null);
				bfal = true;
			}

			if (bfal) {
				break;
			}
		}

		if (!bfal) {
			r.data = mllp;
			r.success = true;
		}

		return r;
	}
	/**
	 * Checks that a file named relative to the temp path lies inside the temp folder.
	 */
	private static boolean isInTempFolder(String tempPath, File file) {
		try {
			File base = new File(tempPath + "_").getAbsoluteFile().getParentFile();
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}
	/**
	 * Returns the recent items of every requested uid to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param qprms
	 *            Query parameter from the client
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getRecentContent(Connection conn, Map<String, String> qprms) throws GenericException {
		ActionResult r = new ActionResult();
		try {
			List<MetadataObject> lr = new ArrayList<>();
			r.data = lr;
			int sz = RequestParams.items.size();
			for (int sx = 0; sx < sz; sx++) {
				Map<String, String> w_qs = RequestParams.items.get(sx);
				String qu = w_qs.get("uid");
				List<MetadataObject> ar = getRecentItems(conn, qu);

				int lsz1 = ar.size();
				for (int i = 0; i < lsz1; i++) {
					lr.add(ar.get(i));
				}
			}

		} catch (Exception ex) {
			log.error("error on get recent content", ex);
			throw ex;
		} finally {
		}

		return r;
	}

}
