package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionResult;
import com.quatalor.utility.DateUtil;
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

public class ContentHandler extends BaseHandler
{
	private final static Logger log = LoggerFactory.getLogger(ContentHandler.class);

	private final static int ACTION_MOVE = 17;
	private final static int ACTION_EMAIL_HISTORY = 21;
	private final static int ACTION_RECOVER_TRASH = 46;
	private final static int ACTION_CUBE_STYLE_INFO = 66;
	private final static int ACTION_CUDDLE_DATA = 71;
	
	private boolean restoreItem(final Connection connection, final UserContext ctx, final String uid) throws GenericException
	{
		String sqlMain;
		List<Object> params = new ArrayList<>();

		sqlMain = "SELECT iuid FROM igcms WHERE iuid=? AND mts=?";
		params.clear();
		params.add(uid);
		params.add(userContext.getMts());

		boolean itemExists = false;
		
		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);

			try (ResultSet rs = pStatement.executeQuery())
			{
				if (rs.next())
				{
					itemExists = true;
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}
		
		if (itemExists)
		{
			log.error("Recovery command failed for the existing item!");
			throw new GenericException("Item already existing on content folder!");
		}

		// Look for item on trash bin
		sqlMain = "SELECT pid AS pid, iuid AS iuid,  mctype AS mctype, is_sub, pstatus,  " +
				"cname,  mdate AS mdate, 'T' AS writable, 'T' AS c_manage,  node AS node, " +
				"memo AS memo, description AS description, sid AS sid, mid AS mid, " +
				"revise AS revise, mrevise AS mrevise, objinfo AS objinfo,  attrb1, attrb2, attrb3, attrb4, attrb5  " +
				"FROM igctrashbin  WHERE mts=? ";

		if (!userContext.isSuperUser())
		{
			// Non super users only see their own deleted items
			sqlMain += "AND sid=? ";
		}

		sqlMain += "AND iuid=? ORDER BY mdate DESC";

		params.clear();
		params.add(userContext.getMts());

		if (!userContext.isSuperUser())
		{
			params.add(ctx.internalId);
		}

		params.add(uid);

		MetadataObject mo = null;
		
		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);

			try (ResultSet rs = pStatement.executeQuery())
			{
				if (rs.next())
				{
					mo = new MetadataObject(connection, this, ctx, sessionMap, rs);
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		// Revert item

		params.clear();

		sqlMain = "INSERT INTO igcms (mts, iuid, pid, mctype, cname," +
			"mdate, pstatus, node, description, memo," +
			"sid, mid, objinfo, revise, mrevise," +
			"trid, qdes, attrb1, attrb2, attrb3," +
			"attrb4, attrb5, is_sub) VALUES (?, ?, ?, ?, ?," +
			"?, ?, ?, ?, ?," +
			"?, ?, ?, ?, ?," +
			"?, ?, ?, ?, ?," +
			"?, ?, ?)";

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			params.add(userContext.getMts());
			params.add(mo.itemUid);  // Important same iuid as in trash
			params.add(mo.projectId);
			params.add(mo.metaType);
			params.add(mo.name);
			params.add(DateUtil.currentMillis());  // New date!
			params.add(mo.getStatus());
			params.add(mo.node);
			params.add(mo.description);
			params.add(mo.memo);
			params.add(mo.securityId);
			params.add(userContext.sid);
			params.add(mo.objInfo);
			params.add(mo.revision);
			params.add(mo.mRevision);
			params.add(null); // trid
			params.add(null); // qdes
			params.add(mo.attributes.get("attrb1"));
			params.add(mo.attributes.get("attrb2"));
			params.add(mo.attributes.get("attrb3"));
			params.add(mo.attributes.get("attrb4"));
			params.add(mo.attributes.get("attrb5"));
			params.add(mo.isSub ? 1 : 0);
			SqlUtil.bindParams(pStatement, params, 0);
			pStatement.executeUpdate();
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		params.clear();

		sqlMain = "DELETE FROM igctrashbin WHERE iuid=? AND mts=?";

		params.add(uid);
		params.add(userContext.getMts());

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);
			pStatement.executeUpdate();
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		state = 2;

		return true;
	}


	private ActionResult purgeUids(final Connection connection) throws GenericException
	{
		ActionResult pr = new ActionResult();
		final UserContext ctx = userContext;
		final Map<String, Object> h = new HashMap<>();
		pr.data = h;

		final List<String> successUids = new ArrayList<>();
		final List<String> errorUids = new ArrayList<>();

		h.put("successitems", successUids);
		h.put("erroritems", errorUids);
		final int recordCount = requestContext.rows.size();
		for (int i = 0; i < recordCount; i++)
		{
			final Map<String, String> rowData = requestContext.rows.get(i);
			final String uid = rowData.get("uid");
			if (!purgeUid(connection, ctx, uid))
			{
				successUids.add(uid);
			}
			else
			{
				errorUids.add(uid);
			}
		}

		return pr;
	}

	/**
	 * Purge action.
	 *
	 * @param uid
	 *            Item iuid
	 * @return false if the item is no longer on the trash bin, else the result of purging it
	 */
	private boolean purgeUid(final Connection connection, final UserContext ctx, final String uid) throws GenericException
	{
		String sqlMain;
		List<Object> params = new ArrayList<>();

		// Look for item on trash bin
		sqlMain = "SELECT iuid, pid, node, mctype FROM igctrashbin WHERE iuid=? AND mts=?";

		if (!ctx.isSuperUser())
			sqlMain += " AND sid=?";

		params.add(uid);
		params.add(userContext.getMts());

		if (!ctx.isSuperUser())
			params.add(userContext.internalId);

		final List<Entry> entries = new ArrayList<>();

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain) )
		{
			SqlUtil.bindParams(pStatement, params, 0);

			try (ResultSet rs = pStatement.executeQuery())
			{
				if (rs.next())
				{
					entries.add(new Entry(rs.getString("iuid"), rs.getString("pid"), rs.getString("node"), rs.getInt("mctype")));
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}
		
		if (entries.isEmpty())
		{
			log.debug("item already purged!");
			return false;
		}

		boolean hasError = purgeEntries(connection, ctx, entries);

		return hasError;
	}

	private boolean purgeEntries(final Connection connection, final UserContext ctx, final List<Entry> entries) throws GenericException
	{
		final List<Object> params = new ArrayList<>();
		final boolean hasError = false;
		String sql = "";

		for (int k = 0, size = entries.size(); k < size; k++)
		{
			final Entry entry = entries.get(k);
			final List<Entry> children = new ArrayList<>();

			params.clear();
			sql = "SELECT iuid, pid, node, mctype FROM igctrashbin WHERE pid=? AND mts=?";

			if (!ctx.isSuperUser())
				sql += " AND sid=?";

			params.add(entry.alias);
			params.add(userContext.getMts());

			if (!ctx.isSuperUser())
				params.add(userContext.internalId);

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				SqlUtil.bindParams(pStatement, params, 0);
				try (ResultSet rs = pStatement.executeQuery())
				{
					while (rs.next())
					{
						children.add(new Entry(rs.getString("iuid"), rs.getString("pid"), rs.getString("node"), rs.getInt("mctype")));
					}
				}
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			sql = "DELETE FROM igctrashbin WHERE iuid=? AND mts=?";

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				pStatement.setString(2, userContext.getMts());
				pStatement.setString(1, entry.name);
				pStatement.executeUpdate();
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			state = 2;

			sql = "DELETE FROM igcmcc WHERE iuid=? AND mts=?";

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				pStatement.setString(2, userContext.getMts());
				pStatement.setString(1, entry.name);
				pStatement.executeUpdate();
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			state = 2;

			// Remove authorization
			sql = "DELETE FROM igcobjectauth WHERE iuid=? AND mts=?";

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				pStatement.setString(2, userContext.getMts());
				pStatement.setString(1, entry.name);
				pStatement.executeUpdate();
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			state = 2;

			// If deleting data model also delete its joins
			if (entry.index == 15)
			{
				sql = "DELETE FROM igcjoins WHERE fr_model=? OR to_model=?";

				try (PreparedStatement pStatement = connection.prepareStatement(sql))
				{
					pStatement.setString(1, entry.name);
					pStatement.setString(2, entry.name);
					pStatement.executeUpdate();
				}
				catch (SQLException sql1)
				{
					throw new GenericException(sql1);
				}

				sql = "DELETE FROM igctablejoin WHERE model_id=?";

				try (PreparedStatement pStatement = connection.prepareStatement(sql))
				{
					pStatement.setString(1, entry.name);
					pStatement.executeUpdate();
				}
				catch (SQLException sql1)
				{
					throw new GenericException(sql1);
				}

				state = 2;
			}

			// Process child items
			if (!children.isEmpty())
			{
				purgeEntries(connection, userContext, children);
			}
		}

		return !hasError;
	}

	/**
	 * Loads trash bin items.
	 */
	private ActionResult listTrash(final Connection connection) throws GenericException
	{
		ActionResult pr = new ActionResult();

		final UserContext ctx = userContext;
		final List<MetadataObject> result = new ArrayList<>();
		pr.data = result;
		String sqlMain = "";
		List<Object> params = new ArrayList<>();

		sqlMain = "SELECT pid AS pid, iuid AS iuid,  mctype AS mctype, is_sub, pstatus,  " +
			"cname,  mdate AS mdate, 'T' AS writable, 'T' AS c_manage,  node AS node, " +
			"memo AS memo, description AS description, sid AS sid, mid AS mid, " +
			"revise AS revise, mrevise AS mrevise, objinfo AS objinfo,  attrb1, attrb2, attrb3, attrb4, attrb5, sortseq " +
			" FROM igctrashbin  WHERE mts=? ";

		if (!userContext.isSuperUser())
		{
			// Non super users only see their own deleted items
			sqlMain += "AND sid=? ";
		}

		sqlMain += "ORDER BY mdate DESC";

		params.add(userContext.getMts());

		if (!userContext.isSuperUser())
		{
			params.add(ctx.internalId);
		}

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);
			try (ResultSet rs1 = pStatement.executeQuery())
			{
				while (rs1.next())
				{
					result.add(new MetadataObject(connection, this, ctx, sessionMap, rs1));
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		return pr;
	}

	/**
	 * Lists content items.
	 *
	 * @param faType
	 *            Use to filter the type of results
	 * @param includeContainer
	 *            Loads the container given by the "uid" entry of models instead
	 */
	private ActionResult listContent(final Connection connection, final String faType, final boolean includeContainer, final Map<String, String> models) throws GenericException
	{
		ActionResult pr = new ActionResult();

		final UserContext ctx = userContext;
		String sqlMain = "";
		List<Object> params = new ArrayList<>();

		if (includeContainer)
		{
			final String containerUid = models.get("uid");
			if ((containerUid != null) && !containerUid.isEmpty())
			{
				// Load actual container
				final MetadataObject container = loadItem(connection, ctx, containerUid, true);
				if (container != null)
				{
					loadAccess(connection, container, faType);
				}
			}
		}
		else
		{
			// Standard content query
			String faTypePlaceholder = "igcfab.fatype=?";
			if (faType.equals("B"))
			{
				faTypePlaceholder = "igcfab.fatype IN (?, ?)";
			}

			if (ctx.isSuperUser() || ctx.hasDutyId("0125a1a8-01d413a0")) // System Administrator or Site Administrator
			{
				sqlMain = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcfab.fatype, igcfab.mdate AS fab_mdate, CASE WHEN igcsubscript.scid IS NOT NULL THEN 'F' ELSE 'T' END AS writable, CASE WHEN igcsubscript.scid IS NOT NULL THEN 'F' ELSE 'T' END AS c_manage " +
								   " FROM igcms " +
								   " INNER JOIN igcfab ON igcms.iuid=igcfab.pid " +
								   " LEFT OUTER JOIN igcsubscript ON igcsubscript.iuid=igcms.iuid AND igcsubscript.from_mts=igcms.mts AND igcsubscript.to_mts=igcfab.mts" +
								   " WHERE igcfab.iuid=? AND igcfab.mts=? " +
								   " AND igcms.pstatus=? " +
								   " AND " + faTypePlaceholder + " AND igcms.mctype IN (";

				sqlMain += MetadataObject.getSqlPlaceholders();
				sqlMain += ")";
				sqlMain += " ORDER BY igcfab.mdate DESC";

				params.add(ctx.internalId); // User UID
				params.add(userContext.getMts());
				params.add(1);
				if (faType.equals("B"))
				{
					params.add("H");
					params.add("F");
				}
				else
				{
					params.add(faType);
				}

				MetadataObject.addContainerTypes(params);
			} else
			{
				// Other users only see items they are authorized for
				sqlMain = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , fatype, fab_mdate, CASE WHEN SUM(writable) > 0 THEN 'T' ELSE 'F' END AS writable , CASE WHEN SUM(c_manage) > 0 THEN 'T' ELSE 'F' END AS c_manage  FROM (SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcfab.fatype, igcfab.mdate AS fab_mdate, CASE WHEN igcobjectauth.writable = 'T' THEN 1 ELSE 0 END AS writable, CASE WHEN igcobjectauth.c_manage = 'T' THEN 1 ELSE 0 END AS c_manage" +
					" FROM igcms INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +
					" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid " +
					" INNER JOIN igcfab ON igcms.iuid=igcfab.pid " +
					" LEFT OUTER JOIN igcsubscript ON igcsubscript.iuid=igcms.iuid AND igcsubscript.from_mts=igcms.mts AND igcsubscript.to_mts=igcfab.mts " +
					" WHERE  igcfab.iuid=? AND igcfab.mts=? AND " + faTypePlaceholder +
					"  AND igcms.pstatus=? " +
					" AND igcuserduty.iuid=? " +
					" AND igcms.mctype IN (";
				sqlMain += MetadataObject.getSqlPlaceholders();
				sqlMain += ") ) TB01 ";
				sqlMain += " GROUP BY ";
				sqlMain += "iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq ";
				sqlMain += ", fatype, fab_mdate ";
				sqlMain += "  ORDER BY mdate DESC";

				params.add(ctx.internalId); // User UID
				params.add(userContext.getMts());
				if (faType.equals("B"))
				{
					params.add("H");
					params.add("F");
				}
				else
				{
					params.add(faType);
				}
				params.add(1);
				params.add(ctx.internalId);

				MetadataObject.addContainerTypes(params);
			}

			try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
			{
				SqlUtil.bindParams(pStatement, params, 0);
				final ResultSet rs = pStatement.executeQuery();

				final List<MetadataObject> supportingContainers = new ArrayList<>();
				pr.data = supportingContainers;
				final long now = DateUtil.currentMillis();
				while (rs.next())
				{
					final MetadataObject mo = new MetadataObject(connection, this, ctx, sessionMap, rs);
					final long fabMdate = rs.getLong("fab_mdate");
					final String fabMdateFmt = DateUtil.formatWithConfig(ctx, fabMdate);
					mo.setModDate(fabMdate);
					mo.setFabMdateFmt(fabMdateFmt);
					mo.setFaType(rs.getString("fatype"));
					mo.setFabMdatePrd((now - fabMdate) / 1000);
					supportingContainers.add(mo);
				}
				rs.close();
			}
			catch (SQLException sql)
			{
				throw new GenericException(sql);
			}
		}
		return pr;
	}

	public class Entry
	{
		public final String name;
		public final String alias;
		public final String label;
		public final int index;

		public Entry(final String name, final String alias, final String label, final int index)
		{
			super();
			this.name = name;
			this.alias = alias;
			this.label = label;
			this.index = index;
		}
	}

}
