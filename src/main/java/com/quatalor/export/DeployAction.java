/*
 * Runs a deploy request chosen by the "option" parameter. For "validate" and "execute" it logs in
 * to a remote server through ServerBridge, then handles each item listed in the request content.
 * It fetches the item's remote definition, compares its modification time with the local metadata,
 * and appends one FieldLinkRecord status per item to the result data. "execute" also saves each
 * fetched item under its local parent, while "validate" walks folders and cubes recursively.
 * "bridge" forwards one envelope after login and "testconnection" only logs in. An IGCBASE pooled
 * connection and the bridge live for one request and are released in finally.
 */
package com.quatalor.export;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.ItemList;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployAction extends RequestHandler {

  private static final Logger logger = LoggerFactory.getLogger(DeployAction.class);

  /**
   * The sixth superclass argument is always false here, whatever the caller passes.
   */
  public DeployAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
      boolean scheduled, HttpSession httpSession, boolean flag) {
    super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
  }

  @Override
  public ActionResult execute() {
    ActionResult result = new ActionResult();

    // Declared outside the try so the finally block can release whatever was acquired, even when
    // setup fails partway.
    Connection g = null;
    ServerBridge p = null;
    try {
      g = server.connectionManager.getConnection("IGCBASE");

      p = new ServerBridge(server);
      // The option and the login settings come from the request params, except for testconnection,
      // which logs in with the body map.
      Map<String, String> requestParams = requestContext.params;
      String option = requestParams.get("option");
      Map<String, String> requestBody = requestContext.body;

      if ("validate".equals(option) || "execute".equals(option)) {
        boolean validate = "validate".equals(option);
        // Login has to come first because it sets the bridge, URL, endpoint and token that every
        // later send and fetchContent relies on.
        ActionResult res = p.login(requestParams);
        if (res.error != null) {
          throw new GenericException("error on deploy server connection! \n" + res.message);
        }
        // Holds every fqp listed at the top level of the request, so the recursive walk skips
        // children that were requested themselves. Children reached by recursion are not added.
        Map<String, String> uMap = new HashMap<String, String>();
        result.data = new ArrayList<>();
        // sinfo is the same list as result.data, so records appended by syncTree and syncItem
        // become the response data.
        @SuppressWarnings("unchecked")
        List<FieldLinkRecord> sinfo = (List<FieldLinkRecord>) result.data;

        ItemList contL = ActionRequest.readAs(requestContext.content, ItemList.class);
        List<FieldLinkRecord> contIter = contL.items;
        int iterSz = contIter.size();
        for (int i = 0; i < iterSz; i++) {

          String conFQP = contIter.get(i).fqp;
          long modifiedDate = contIter.get(i).modifiedDate;
          String conType = contIter.get(i).type;

          if (!uMap.containsKey(conFQP)) {
            uMap.put(conFQP, conFQP);
          }
          RequestEnvelope req = new RequestEnvelope();

          // In execute mode a "content" envelope goes out before each item is synced, and its
          // reply is not inspected.
          if (!validate) {
            req.ack = "content";
            p.send(req);
            syncItem(g, sinfo, contIter.get(i), p, modifiedDate);
          } else {
            syncTree(g, userSession, sinfo, uMap, contIter.get(i), p, modifiedDate);
          }

        }
      } else if ("bridge".equals(option)) {
        ActionResult res = p.login(requestParams);
        if (res.error != null) {
          throw new GenericException("error on deploy server connection! \n" + res.message);
        }
        // Parses the request content as an envelope and returns the remote reply unchanged as this
        // action's result.
        result = p.send(ActionRequest.readAs(requestContext.content, RequestEnvelope.class));
      } else if ("testconnection".equals(option)) {
        result = p.login(requestBody);
      }
    } catch (Exception e) {
      logger.error("Error while deploy content", e);
      return errorResult(400, e.getMessage(), e);
    } finally {
      // releaseMode is inherited from RequestHandler and is passed unchanged when the connection
      // goes back to the pool.
      server.connectionManager.releaseConnection("IGCBASE", g, releaseMode);
      if (p != null) {
        try {
          p.close();
        } catch (Exception ex) {
          logger.error("Error while closing deploy server connection", ex);
        }
      }
      g = null;
      p = null;
    }

    return result;
  }


  /**
   * Adds a status record for obr and, for Folder, CubeFolder and Cube types, recurses into the
   * fetched children using each child's own modifiedDate as its serial. If the fetch returns null,
   * nothing is recorded and no children are visited. Status is 1 NewItem when there is no local
   * object; otherwise the local updateDate is compared with serial. For example, local 500 and
   * serial 400 give 2 Updated, equal values give 3 Same, and local 300 gives 4 Old. Children
   * lacking an fqp or type are skipped.
   */
  private void syncTree(Connection g, UserSession session, List<FieldLinkRecord> sinfo, Map<String, String> uMap,
      FieldLinkRecord obr, ServerBridge p, long serial) throws GenericException {
    String fqp = obr.fqp;

    ConnectionSettings gcm = p.fetchContent(obr, "Content");

    if (gcm != null) {
      MetadataObject gotObj = findMetadata(g, session, fqp, false);

      int statusCode = 0;
      String statusMsg = "";

      if (gotObj == null) {
        statusCode = 1;
        statusMsg = "NewItem";
      } else if (gotObj.updateDate > serial) {
        statusCode = 2;
        statusMsg = "Updated";
      } else if (gotObj.updateDate == serial) {
        statusCode = 3;
        statusMsg = "Same";
      } else {
        statusCode = 4;
        statusMsg = "Old";
      }

      String type = gcm.getTypeName();

      FieldLinkRecord record = new FieldLinkRecord();
      record.fqp = obr.fqp;
      record.path = gcm.path;
      record.type = type;
      record.name = gcm.name;
      record.modifiedDate = serial;
      record.statusCode = statusCode;
      record.statusMessage = statusMsg;

      sinfo.add(record);

      // containers are walked recursively
      if (type.equals("Folder") || type.equals("CubeFolder") || type.equals("Cube")) {

        if (gcm.children != null) {

          int sz = gcm.children.size();
          for (int i = 0; i < sz; i++) {

            record = gcm.children.get(i);
            String conFQP = record.fqp;
            String conType = record.type;

            if (uMap.containsKey(conFQP)) {
              continue;
            }

            serial = record.modifiedDate;

            if (conFQP == null || conType == null)
              continue;
            syncTree(g, session, sinfo, uMap, record, p, serial);

          }
        }
      }
    }
  }



  /**
   * Fetches one item, computes the same status code as syncTree, and saves the item only when its
   * parent already exists locally. The message then reports "Success" or "Parent Error" instead of
   * the comparison label.
   */
  private void syncItem(Connection g, List<FieldLinkRecord> sinfo,
      FieldLinkRecord obr, ServerBridge p, long serial) throws GenericException {
    String fqp = obr.fqp;

    ConnectionSettings gcm = p.fetchContent(obr, "Content");

    if (gcm != null) {
      MetadataObject gotObj = findMetadata(g, userSession, fqp, false);

      int statusCode = 0;
      String statusMsg = "";

      if (gotObj == null) {
        statusCode = 1;
        statusMsg = "NewItem";
      } else if (gotObj.updateDate > serial) {
        statusCode = 2;
        statusMsg = "Updated";
      } else if (gotObj.updateDate == serial) {
        statusCode = 3;
        statusMsg = "Same";
      } else {
        statusCode = 4;
        statusMsg = "Old";
      }

      String type = gcm.getTypeName();

      String descr = gcm.path;

      String gcont = "";

      // The parent path is everything before the last '/' of the remote path, so "/a/b/c" gives
      // "/a/b". A path must contain '/', or substring throws and execute returns a 400 error.
      String parFQP = descr.substring(0, descr.lastIndexOf("/"));
      String parId = null;
      MetadataObject parObj = findMetadata(g, userSession, parFQP, -1);
      if (parObj == null) {
        parId = null;
      } else {
        parId = parObj.itemUid;
      }
      String rr = "Parent Error";
      if (parId != null) {

        // The status code recorded below reflects the comparison made before this save, not the
        // state after it.
        saveContent(g, userSession, fqp, parId, MetadataObject.getTypeCode(obr.type), gcm.name, "", gcm, gcont, 0,
            false, userSession.internalId, userSession.internalId, false, 0);
        rr = "Success";
      }

      FieldLinkRecord record = new FieldLinkRecord();
      record.fqp = obr.fqp;
      record.path = gcm.path;
      record.type = type;
      record.name = gcm.name;
      record.modifiedDate = serial;
      record.statusCode = statusCode;
      record.statusMessage = rr;

      sinfo.add(record);
    }
  }
}
