/*
 * Serves revision-history operations on one stored metadata item, chosen by the body's "option":
 * list revisions, edit a revision's description, make a revision current, or delete revisions. The
 * item id, revision number and type come from the request params. Revision rows are the seq=0 rows
 * of igcmcc, and the current revision is kept in igcms. Write paths set releaseMode to 2 before
 * the pooled connection is released in finally. Failures become a code 900 error result.
 */
package com.quatalor.export;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.Revision;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevisionService extends RequestHandler {

  private static final Logger   logger = LoggerFactory.getLogger(RevisionService.class);

  public RevisionService(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
      boolean scheduled, HttpSession httpSession, boolean flag) {
    super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
  }

  @Override
  public ActionResult execute() throws GenericException {
    ActionResult res = new ActionResult();
    Connection g = null;
    UserSession su = userSession;

    try {

      g = server.connectionManager.getConnection("IGCBASE");

      Map<String, String> bbody = requestContext.body;
      String option = bbody.get("option");

      Map<String, String> params = requestContext.params;
      String iobjid, revisionNo, desc;

      iobjid = params.get("uid");

      revisionNo = params.get("revision");

      // A type code of zero or below is treated as "no type given" by the get option.
      int mctype = MetadataObject.getTypeCode(params.get("type"));

      // An unrecognised or missing option falls through and returns an empty ActionResult.
      if ("get".equals(option)) {

        // no type given: take it from the stored object
        if (mctype <= 0) {
          MetadataObject gcm = findMetadata(g, su, iobjid, true);
          if (gcm != null) {
            mctype = gcm.metaType;
          }
        }

        res = loadRevisions(g, su, iobjid, mctype);

      } else if ("updatedesc".equals(option)) {
        desc = bbody.get("description");

        res = updateDescription(g, iobjid, revisionNo, desc, mctype);

      } else if ("setrevision".equals(option)) {

        res = setRevision(g, su, iobjid, revisionNo, mctype);

      } else if ("clear_hist".equals(option) || "clear_rev".equals(option)) {

        // clear_hist also clears every child recursively, while clear_rev clears only this item.
        // Depth 0 marks the top-level call.
        res = clearRevisions(g, iobjid, su, option.equals("clear_hist"), 0);

      }
    } catch (Exception e) {
      logger.error("error on revision control service", e);
      res = ErrorResponses.build(900, server, e.getLocalizedMessage(), requestKey, e);
      // Setting g to null right after this release means the finally block does not hand the same
      // connection back a second time.
      server.connectionManager.releaseConnection("IGCBASE", g);
      g = null;
    } finally {
      server.connectionManager.releaseConnection("IGCBASE", g, releaseMode);
      g = null;
    }

    return res;
  }

  /**
   * Returns the item's metadata as the result data, with its revisions attached newest first, or
   * throws AMPERR_234 when the item is not found. The left outer join keeps revisions whose user
   * row is gone; their user id and name become blank.
   */
  private ActionResult loadRevisions(Connection g, UserSession su, String iobjid, int mctype)
      throws GenericException {

    String rquery = "SELECT n10.mdate, n10.revise, n10.description, n11.userid, n11.uname FROM "
        + "igcmcc n10 LEFT OUTER JOIN igcusers n11 on n11.iuid=n10.sid WHERE n10.seq=0 AND n10.iuid=? AND n10.mctype=? ORDER BY n10.revise DESC";

    MetadataObject met = findMetadata(g, su, iobjid, true);
    if (met == null) {
      throw new GenericException("AMPERR_234");
    }
    ActionResult res = new ActionResult();
    res.data = met;
    try (PreparedStatement ps = g.prepareStatement(rquery)) {

      ps.setString(1, iobjid);
      ps.setInt(2, mctype);
      ResultSet rs = ps.executeQuery();

      met.revisions = new ArrayList<Revision>();

      while (rs.next()) {

        long pmodDate = rs.getLong("mdate");
        Revision cr = new Revision();
        met.revisions.add(cr);

        cr.modifiedDate = pmodDate;
        // Formatted with the user's configured date settings, then HTML-escaped before it reaches
        // the client.
        cr.modifiedDateText = CommonUtil.escapeHtml(CommonUtil.formatWithConfig(su, pmodDate));
        cr.revision = rs.getInt("revise");
        cr.userId = CommonUtil.blankIfNull(rs.getString("userid"));

        cr.userName = CommonUtil.blankIfNull(rs.getString("uname"));

        cr.description = CommonUtil.blankIfNull(rs.getString("description"));
      }

      rs.close();
      rs = null;
    } catch (SQLException ex) {
      throw new GenericException(ex);
    }

    return res;

  }

  /**
   * Makes revNo the item's current revision in igcms and audits the change. An unknown item
   * returns an empty result without error. A number above mRevision is rejected; for example,
   * mRevision 5 and request 7 give AMPERR_236. A number with no matching seq=0 row of this type is
   * also rejected. A missing or non-numeric revision makes parseInt throw, which execute turns
   * into a 900 error.
   */
  private ActionResult setRevision(Connection g, UserSession su, String iobjid, String revisionNo, int mctype)
      throws GenericException {

    ActionResult res = new ActionResult();
    MetadataObject met = null;
    met = findMetadata(g, su, iobjid, true);

    if (met != null) {

      int revNo = Integer.parseInt(revisionNo);

      if (revNo > met.mRevision) {
        throw new GenericException("AMPERR_236");
      }

      int rtval = 0;
      String finder = "SELECT n10.revise FROM igcmcc n10 WHERE n10.revise=? AND n10.iuid=? AND seq=0 AND n10.mctype=?";

      try (PreparedStatement ps = g.prepareStatement(finder)) {
        ps.setInt(1, revNo);
        ps.setString(2, iobjid);
        ps.setInt(3, mctype);
        ResultSet re2 = ps.executeQuery();
        if (re2.next())
          rtval = 1;
        re2.close();
        re2 = null;
      } catch (SQLException ex) {
        throw new GenericException(ex);
      }

      if (rtval != 1) {
        throw new GenericException("AMPERR_236");
      } else {
        String query = "UPDATE igcms SET revise=? WHERE iuid=?";
        try (PreparedStatement ps = g.prepareStatement(query)) {
          ps.setInt(1, revNo);
          ps.setString(2, iobjid);
          ps.executeUpdate();

        } catch (SQLException ex) {
          throw new GenericException(ex);
        }

        // Written only after a successful update, so the connection is released with mode 2 only
        // when data changed.
        releaseMode = 2;
        logAudit(g, su, "S", null, "Revision : " + met.name + " -> revision (" + revNo + ")");

      }
    }
    return res;
  }

  /**
   * Updates the description of one revision row. A revision that does not exist matches no rows
   * and still returns success.
   */
  private ActionResult updateDescription(Connection g, String iobjid, String revisionNo, String desc, int mctype)
      throws GenericException {

    ActionResult res = new ActionResult();
    String query = "UPDATE igcmcc SET description=? WHERE iuid=? AND revise=? AND seq=0 AND mctype=?";
    try (PreparedStatement ps = g.prepareStatement(query)) {

      ps.setString(1, desc);
      ps.setString(2, iobjid);
      ps.setInt(3, Integer.parseInt(revisionNo));
      ps.setInt(4, mctype);

      ps.executeUpdate();

    } catch (SQLException ex) {
      throw new GenericException(ex);
    }

    releaseMode = 2;
    return res;
  }

  /**
   * Deletes every igcmcc row of the item except its current revision. For example, current
   * revision 3 with rows 1 to 4 leaves only 3. At depth 0 with clear_rev, the extra filter limits
   * the delete to the one requested revision, and asking for the current revision throws
   * AMPERR_237 before anything is deleted. Recursive calls run with depth above 0, so children
   * always lose their whole history. An item that cannot be found throws AMPERR_234, which also
   * stops the remaining siblings.
   */
  private ActionResult clearRevisions(Connection g, String iobjid, UserSession su, boolean includeChildren, int depth)
      throws GenericException {

    ActionResult res = new ActionResult();

    MetadataObject met = findMetadata(g, su, iobjid, false);

    if (met != null) {

      List sqlParams = null;

      sqlParams = new ArrayList<Object>();
      // The parameters are added in the same order as the placeholders, item id, type, current
      // revision, then the optional revision.
      String query = "DELETE FROM igcmcc WHERE iuid=? AND mctype=?" + " AND revise <> ?";

      sqlParams.add(met.itemUid);
      sqlParams.add(met.metaType);
      sqlParams.add(met.revision);

      if (depth == 0) {
        String option = requestContext.body.get("option");
        if (option.equals("clear_rev")) {
          Map<String, String> params = requestContext.params;
          int revNo = Integer.parseInt(params.get("revision"));
          query += " AND revise=?";
          sqlParams.add(revNo);

          if (revNo == met.revision) {
            throw new GenericException("AMPERR_237");
          }
        }
      }

      try (PreparedStatement ps = g.prepareStatement(query)) {

        SqlUtil.bindParams(ps, sqlParams, 0);
        ps.executeUpdate();
      } catch (SQLException ex) {
        throw new GenericException(ex);
      }

      releaseMode = 2;

      if (includeChildren) {
        List children = listChildren(g, su, met, true);
        int sz = children.size();
        for (int i = 0; i < sz; i++) {
          MetadataObject ev = (MetadataObject) children.get(i);
          clearRevisions(g, ev.itemUid, su, includeChildren, depth + 1);
        }
      }

      // One audit entry is written per cleared item, children included.
      logAudit(g, su, "S", null, "Revision Clear : " + met.name + "");
    } else {
      throw new GenericException("AMPERR_234");
    }
    return res;
  }

}
