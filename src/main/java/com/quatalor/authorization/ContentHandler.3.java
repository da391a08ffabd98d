package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.ConfigItem;
import com.quatalor.igc.meta.DatabaseAccess;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.MailSummary;
import com.quatalor.model.SyncUser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

// Reads form fields from a DOM tree and carries out content, mail and folder operations against the database.
public class ContentHandler extends BaseHandler {

	private static final Logger log = LoggerFactory.getLogger(ContentHandler.class);
	// Last checkbox field seen; a following span supplies its caption.
	private DatabaseAccess database = null;

	public void collectFormFields(Node node, List<DatabaseAccess> fields, Map<String, ConfigItem> labels)
	{
		if (node == null)
			return;
		List<Node> children = com.quatalor.utility.NodeUtil.getChildren(node);
		int size = children.size();
		for (int i = 0; i < size; i++)
		{
			String tagName = com.quatalor.utility.NodeUtil.getNodeName(children.get(i));
			if (tagName.equals("label")) {
				String forId = com.quatalor.utility.NodeUtil.getAttribute(children.get(i), "for");
				if (forId != null && forId.isEmpty() == false) {
					ConfigItem item = new ConfigItem();
					item.id = forId;
					item.label = com.quatalor.utility.NodeUtil.getText(children.get(i));
					labels.put(item.id, item);
				}
			}
			if (tagName.equals("span") && database != null)
				database.caption = com.quatalor.utility.NodeUtil.getText(children.get(i));
			if (tagName.equals("input") || tagName.equals("select") || tagName.equals("textarea") || tagName.equals("iframe") || tagName.equals("script")) {
				DatabaseAccess info = new DatabaseAccess(children.get(i));
				fields.add(info);
				if (info.type != null && info.type.equals("checkbox"))
					database = info;
				else
					database = null;
			} else if (!tagName.equals("noscript"))
				collectFormFields(children.get(i), fields, labels);
		}
	}

	private ActionResult removeContent(Connection connection, UserSession userSession) throws GenericException
	{
		ActionResult result = new ActionResult();
		try {
			List<ContainerItem> list = new ArrayList<ContainerItem>();
			result.data = list;
			int param_size = requestParams.items.size();
			for (int j = 0; j < param_size; j++) {
				Map<String, String> props = requestParams.items.get(j);
				if (props.containsKey("uid")) {
					MetadataObject mo = getObject(connection, userSession, props.get("uid"), false);
					if (mo == null)
						continue;
					if (mo.metaType == 12) {
						ContainerItem data = (ContainerItem) loadObjectData(connection, userSession, mo, 0);
						list.add(data);
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while remove content {}", e.getMessage(), e);
			throw new GenericException(e);
		}
		return result;
	}

	private ActionResult hasTemporaryContent(Connection connection, String matchString) throws GenericException
	{
		ActionResult result = new ActionResult();
		String Q = "SELECT COUNT(*) FROM igcms WHERE iuid=? AND pstatus=3 AND mts=?";
		try(PreparedStatement ps = connection.prepareStatement(Q)) {
			ps.setString(1, matchString);
			ps.setString(2, session.getTenantId());
			ResultSet rs = ps.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				Map<String, String> value = new HashMap<String, String>();
				result.data = value;
				value.put("havetemporary", "T");
				value.put("uid", matchString);
			}
		} catch (Exception e) {
			log.error("error on check temporary content", e);
			throw new GenericException(e);
		}
		return result;
	}

	private ActionResult deleteTemporaryContent(Connection connection, String matchString) throws GenericException
	{
		ActionResult result = new ActionResult();
		String Q = "DELETE FROM igcms WHERE iuid=? AND pstatus=? AND mts=?";
		try(PreparedStatement ps = connection.prepareStatement(Q)) {
			ps.setString(1, matchString);
			ps.setInt(2, 3);
			ps.setString(3, session.getTenantId());
			ps.executeUpdate();
			resultStatus = 2;
		} catch (Exception e) {
			log.error("error on remove temporary content", e);
			throw new GenericException(e);
		}
		return result;
	}

	private ActionResult getEmailContent(Connection connection) throws GenericException
	{
		ActionResult result = new ActionResult();
		String uid = requestParams.params.get("uid");
		StringBuilder xml = new StringBuilder();
		String Q = "SELECT allrcpt, title, message, mdate, content FROM igcdlog WHERE eid=? AND pstatus=1 AND userseq=0 AND mts=? ORDER BY seq ASC";
		try (PreparedStatement ps = connection.prepareStatement(Q)){
			ps.setString(1, uid);
			ps.setString(2, session.getTenantId());
			ResultSet rs = ps.executeQuery();
			StringBuilder cnt = new StringBuilder();
			String recipients = null;
			String title = null;
			String message = null;
			int j = 0;
			while (rs.next()) {
				if (j == 0) {
					recipients = rs.getString("allrcpt");
					title = rs.getString("title");
					message = rs.getString("message");
				}
				cnt.append(rs.getString("content"));
				j++;
			}
			String itemInfo = buildItemInfo(cnt.toString());
			xml.append("<smsg>");
			xml.append("<EmailInfo>");
			xml.append("<Title><![CDATA[" + title + "]]></Title>");
			xml.append("<Message><![CDATA[" + message + "]]></Message>");
			xml.append("<Recipient><![CDATA[" + recipients + "]]></Recipient>");
			xml.append("</EmailInfo>");
			xml.append("<ItemInfo>");
			xml.append(itemInfo);
			xml.append("</ItemInfo>");
			if (rs != null)
				rs.close();

			xml.append("</smsg>");
		} catch (Exception e) {
			log.error("error on get email content", e);
			throw new GenericException(e);
		}
		return result;
	}

	private ActionResult getEmailHistory(Connection connection) throws GenericException
	{
		ActionResult result = new ActionResult();
		UserSession user = session;
		Map<String, List<MailSummary>> mails = new HashMap<String, List<MailSummary>>();
		result.data = mails;
		List<MailSummary> input = new ArrayList<MailSummary>();
		List<MailSummary> output = new ArrayList<MailSummary>();
		mails.put("inbox", input);
		mails.put("sent", output);

		try {
			String Q = "SELECT DISTINCT eid, title, orig_title, orig_message, mdate FROM igcdlog WHERE pstatus=1 AND seq=0 AND rcpt=? AND igcdlog.mts=? ORDER BY mdate DESC";
			try (PreparedStatement ps = connection.prepareStatement(Q)){
				ps.setString(1, user.email);
				ps.setString(2, session.getTenantId());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String msg = BaseHandler.toDisplayText(rs.getString("orig_title"));
					if (msg.length() > 15)
						msg = msg.substring(0, 15);

					String eid = rs.getString("eid");
					MailSummary summary = new MailSummary();
					summary.subject = msg;
					summary.id = eid;
					summary.title = rs.getString("title");
					input.add(summary);
				}
				rs.close();
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		try {
			String Q = "SELECT DISTINCT eid, title, orig_title, orig_message, mdate FROM igcdlog WHERE userseq=0 AND pstatus=1 AND seq=0 AND iuid=? AND igcdlog.mts=? ORDER BY mdate DESC";
			try (PreparedStatement ps = connection.prepareStatement(Q)){
				ps.setString(1, user.internalId);
				ps.setString(2, session.getTenantId());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String msg = BaseHandler.toDisplayText(rs.getString("orig_title"));
					if (msg.length() > 15)
						msg = msg.substring(0, 15);

					String eid = rs.getString("eid");
					MailSummary summary = new MailSummary();
					summary.subject = msg;
					summary.id = eid;
					summary.title = rs.getString("title");
					output.add(summary);
				}
				rs.close();
			}
		} catch (Exception e) {
			log.error("error on get email history", e);
			throw new GenericException(e);
		}
		return result;
	}

	private ActionResult getEmailAddressList(Connection connection) throws GenericException
	{
		ActionResult result = new ActionResult();
		String Q = "SELECT uname, email FROM igcusers WHERE active=1 AND igcusers.mts=?";
		try(PreparedStatement ps = connection.prepareStatement(Q);) {
			ps.setString(1, session.getTenantId());
			ResultSet rs = ps.executeQuery();
			List<SyncUser> data = new ArrayList<SyncUser>();
			result.data = data;
			while (rs.next()) {
				SyncUser obj = new SyncUser();
				data.add(obj);
				obj.userName = rs.getString("uname");
				obj.email = rs.getString("EMAIL");
			}
		} catch (Exception e) {
			log.error("error on get email address list", e);
			throw new GenericException(e);
		}
		return result;
	}

	private ActionResult listFolderItems(Connection connection, UserSession userSession, Map<String, String> params) throws GenericException
	{
		ActionResult result = new ActionResult();
		MetadataObject refMto = findObject(connection, userSession, params.get("refid"), -1);
		if (refMto == null) {
			result = errorResult(321, null, null);
			return result;
		}
		MetadataObject targetMto = findObject(connection, userSession, refMto.node.split("@")[1], -1);
		List<MetadataObject> folders = new ArrayList<MetadataObject>();
		result.data = folders;
		if (targetMto == null) {
			return result;
		}

		String typeFilter = params.get("type");
		typeFilter = " AND igcms.mctype IN (" + MetadataObject.getTypeCode(typeFilter) + ") ";
		String Q = null;
		List<Object> queryParams = new ArrayList<Object>();
		if (userSession.hasDuty()) {
			Q = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , 'T' AS writable, 'T' AS c_manage "
					+ " FROM igcms "
					+ " WHERE pstatus=? AND igcms.mts=? " + typeFilter;

			Q+=" AND igcms.node LIKE ?";

			Q+= "ORDER BY igcms.mdate DESC";

			queryParams.add(1);
			queryParams.add(session.getTenantId());
			queryParams.add(targetMto.node + "%");
		} else if (userSession.hasDutyId("0125a1a8-01d413a0"))
		{
			Q = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage "
					+ " FROM (SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) AS writable, , SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END) AS c_manage, node, memo, description, sid, mid, revise, mrevise, objinfo FROM "
					+ " (SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage "
					+ " FROM igcms "
					+ " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
					+ " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
					+ " WHERE  igcms.pstatus=? AND igcms.mts=? AND "
					+ " igcuserduty.iuid=?";

			queryParams.add(1);
			queryParams.add(session.getTenantId());
			queryParams.add(userSession.internalId);

			Q+=typeFilter;

			Q+=" AND igcms.node LIKE ? ";
			queryParams.add(targetMto.node + "%");

			Q+=" UNION"
			+ "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage "
			+ " FROM igcms "
			+ " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
			+ " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
			+ " WHERE igcms.pstatus=? AND igcms.mts=? AND igcduty.node LIKE ?";

			queryParams.add(1);
			queryParams.add(session.getTenantId());
			queryParams.add(userSession.nodeName + "%");

			Q+=typeFilter;

			Q+=" AND igcms.node LIKE ? ";
			queryParams.add(targetMto.node + "%");
			Q+=") TB1 WHERE MCTYPE != ? "
					+ " GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq "
					+ ") TB2 "
					+ " ORDER BY mdate DESC";

			queryParams.add(1);
		}else {
			Q = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END as c_manage"
					+ " FROM ("
					+ "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage "
					+ " FROM igcms "
					+ " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
					+ " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
					+ " WHERE igcms.pstatus=? AND igcms.mts=?"
					+ " AND igcuserduty.iuid=?";
			queryParams.add(1);
			queryParams.add(session.getTenantId());
			queryParams.add(userSession.internalId);

			Q+=typeFilter;

			Q+=" AND igcms.node LIKE ? ";
			queryParams.add(targetMto.node + "%");

			Q+=" GROUP BY igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq  ";

			Q+=") TB1 ";

			Q+= "ORDER BY mdate DESC";
		}

		try (PreparedStatement ps = connection.prepareStatement(Q)){
			SqlUtil.bindParams(ps, queryParams, 0);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				folders.add(new MetadataObject(connection, this, userSession, context, rs));

			rs.close();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		return result;
	}

	private ActionResult copyToFolder(Connection connection, UserSession userSession, String matchString) throws GenericException
	{
		ActionResult result = new ActionResult();
		MetadataObject targetObj = findObject(connection, userSession, matchString, -1);
		if (targetObj == null)
			log.error("Target address not found");
		else if (targetObj.metaType != 1)
			log.error("Target must be folder");
		else {
			int param_size = requestParams.items.size();
			for (int i = 0; i < param_size; i++) {
				Map<String, String> props = requestParams.items.get(i);
				MetadataObject original = getObject(connection, userSession, props.get("uid"), false);
				if (original != null)
					copyItem(connection, userSession, original, targetObj, true);
			}
		}
		return result;
	}
	private void copyItem(Connection connection, UserSession userSession, MetadataObject original, MetadataObject targetObj, boolean copyContent) throws GenericException {
		ConnectionSettings data = loadObjectData(connection, userSession, original, 3);
		String uid = com.quatalor.utility.IdGenerator.newId();
		insertObject(connection, userSession, uid, targetObj.itemUid, original.metaType, original.name, original.description, data, original.memo, 0, true, original.securityId, null, false, 0);
		if (copyContent == true) {
			List<MetadataObject> children = getChildObjects(connection, userSession, original, true);
			if (children != null && children.isEmpty() == false)
			{
				MetadataObject mto = getObject(connection, userSession, uid, false);
				if (mto != null) {
					int sz = children.size();
					for (int i = 0; i < sz; i++)
						copyItem(connection, userSession, children.get(i), mto, copyContent);

				}
			}
		}
	}
}
