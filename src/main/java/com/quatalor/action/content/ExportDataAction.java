package com.quatalor.action.content;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes items into the trash bin (action 7, deletecontent) and writes the content of an item
 * (action 31, writecontent), the counterpart of the content export of action 5.
 */
public class ExportDataAction extends RequestHandler {
	private static final Logger log = LoggerFactory.getLogger(ExportDataAction.class);

	private static final String ITEM_COLUMNS = "mts, iuid, pid, mctype, cname, mdate, pstatus, node, description, memo, sid, mid, "
			+ "objinfo, revise, mrevise, trid, qdes, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq";

	public ExportDataAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	/**
	 * Moves the items of the request (items: "uid") and everything below them from igcms into
	 * igctrashbin, with the deleting user as their sid and the time of deletion as their mdate,
	 * where ContentHandler's trash options list, restore and purge them.
	 */
	public ActionResult deleteContent() {
		Connection conn = null;
		try {
			conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
			List<String> deleted = new ArrayList<String>();
			List<Map<String, String>> items = requestContext.items != null ? requestContext.items : new ArrayList<Map<String, String>>();
			for (Map<String, String> entry : items) {
				MetadataObject item = findMetadata(conn, userSession, entry.get("uid"), true);
				if (item == null) {
					return errorResult(321, null, null);
				}
				if (!item.hasWriteAccess(conn, server, userSession)) {
					return errorResult(250, null, null);
				}
				String mts = userSession.getMtsCode();
				String subtree = " FROM igcms WHERE mts=? AND (iuid=? OR node LIKE ?)";
				String copy = "INSERT INTO igctrashbin (" + ITEM_COLUMNS + ") SELECT "
						+ ITEM_COLUMNS.replace(" mdate,", " ?,").replace(" sid,", " ?,") + subtree;
				try (PreparedStatement ins = conn.prepareStatement(copy);
						PreparedStatement del = conn.prepareStatement("DELETE" + subtree)) {
					ins.setLong(1, CommonUtil.currentMillis());
					ins.setString(2, userSession.internalId);
					ins.setString(3, mts);
					ins.setString(4, item.itemUid);
					ins.setString(5, item.node + "@%");
					ins.executeUpdate();
					del.setString(1, mts);
					del.setString(2, item.itemUid);
					del.setString(3, item.node + "@%");
					del.executeUpdate();
				}
				releaseMode = 2;
				deleted.add(item.itemUid);
			}
			ActionResult result = new ActionResult();
			result.data = deleted;
			return result;
		} catch (GenericException | SQLException e) {
			log.error("error on deleting content", e);
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn);
			conn = null;
			return errorResult(900, e.getMessage(), e);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, releaseMode);
		}
	}

	/**
	 * Writes the item the request carries as its content (read as the content class of its
	 * meta_type, as the settings every item content has for a type without one): a new item
	 * without uid gets one, an existing item is replaced by a new revision.
	 * Answers the item as it is stored.
	 */
	@Override
	public ActionResult execute() {
		if (requestContext.content == null) {
			return errorResult(321, "no content to write", null);
		}
		ConnectionSettings item = ActionRequest.readAs(requestContext.content, ConnectionSettings.class);
		if (item.uid == null || item.uid.isEmpty()) {
			item.uid = CommonUtil.newUid();
		}
		Connection conn = null;
		try {
			conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
			MetadataObject existing = findMetadata(conn, userSession, item.uid, true);
			if (existing != null && !existing.hasWriteAccess(conn, server, userSession)) {
				return errorResult(250, null, null);
			}
			applySettings(conn, userSession, item, true, 0);
			ActionResult result = new ActionResult();
			result.data = findMetadata(conn, userSession, item.uid, true);
			return result;
		} catch (GenericException e) {
			log.error("error on writing content", e);
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn);
			conn = null;
			return errorResult(900, e.getMessage(), e);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, releaseMode);
		}
	}
}
