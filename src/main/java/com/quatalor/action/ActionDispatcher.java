/*
 * Routes incoming server requests to the handler objects that do the work, and wraps their results
 * or failures as ActionResult values. dispatchAction is the main path. After an access check it
 * switches on the numeric action code from ActionCodes, builds one handler with the caller's
 * session, IP and request, and runs it. It then drops any one-time session token the handler left
 * and clears its mts override. processUpload, processOption and handleRequest cover uploads,
 * option requests such as password reset and shared-report access, and downloads. Database work
 * borrows an IGCBASE connection from svr.connectionManager and gives it back in finally blocks.
 */
package com.quatalor.action;

import com.quatalor.jdbc.ShareMailAction;
import com.quatalor.jdbc.UserSyncService;
import com.quatalor.authorization.AppConfig;
import com.quatalor.authorization.ServerMaintenanceService;
import com.quatalor.authorization.AuthorizationAdminService;
import com.quatalor.authorization.AuthorizationHandler;
import com.quatalor.authorization.ContentHandler;
import com.quatalor.authorization.EmailOptionAction;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.workflow.BpmnController;
import com.quatalor.collab.CollaborationHandler;
import com.quatalor.action.content.BatchContentAction;
import com.quatalor.export.ContentExportAction;
import com.quatalor.export.DeployAction;
import com.quatalor.action.content.ExportDataAction;
import com.quatalor.action.content.ExportMiscAction;
import com.quatalor.export.RevisionService;
import com.quatalor.action.data.bizop.BizOpAction;
import com.quatalor.board.service.BoardService;
import com.quatalor.board.service.NoticeBoardAction;
import com.quatalor.geocode.GeocodeRequestHandler;
import com.quatalor.hadoop.log.HadoopLogAction;
import com.quatalor.mapreduce.MapReduceAction;
import com.quatalor.action.data.ml.MachineLearningAction;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.query.execution.SqlQueryExecutor;
import com.quatalor.report.export.PublishChartAction;
import com.quatalor.report.export.ReportExporter2;
import com.quatalor.action.data.table.ColumnTypes;
import com.quatalor.action.data.upload.UploadAction;
import com.quatalor.action.database.BridgeAction;
import com.quatalor.dbmeta.DbMetaHandler;
import com.quatalor.action.database.DbSearchAction;
import com.quatalor.core.data.meta.MetaImporter;
import com.quatalor.dbmeta.ScheduleService;
import com.quatalor.dbmeta.ScriptActionHandler;
import com.quatalor.action.job.JobAction;
import com.quatalor.action.plugin.PluginLoader;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.ErrorResponses;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionDispatcher
{
    private static final Logger logger = LoggerFactory.getLogger(ActionDispatcher.class);
    
    /**
     * Serves a download by handing the raw request and response to a ContentHandler built without
     * a user session, and returns that handler's boolean result. The HTTP session is taken from
     * the request when there is one; otherwise null is passed.
     */
    public static boolean handleRequest(final igcServer svr, final String ip, final String method, final String func, final HttpServletRequest request, final HttpServletResponse response, final ActionRequest actionRequest) {
        final HttpSession session = (request != null) ? request.getSession() : null;
        final ContentHandler handler = new ContentHandler(svr, null, ip, actionRequest, false, session, false);
        return handler.downloadFile(request, response);
    }
    
    /**
     * Resolves the caller's session, makes sure the session directory exists, then runs
     * UploadAction with an IGCBASE connection and insists that the upload produced a token. Every
     * failure, including a missing token, comes back as an error ActionResult instead of an
     * exception.
     */
    public static ActionResult processUpload(final igcServer svr, final String ip, final String method, final String func, final HttpServletRequest request, final HttpServletResponse response, final ActionRequest actionRequest) {
        ActionResult output = new ActionResult();
        final HttpSession session = (request != null) ? request.getSession() : null;
        String mtsCode = null;
        // The session may be absent. mtsCode then stays null; it is only used to label an error
        // response.
        final UserSession userSession = RequestHandler.getUserSession(svr, ip, session);
        if (userSession != null) {
            mtsCode = userSession.mtsCode;
        }
        // mkdir creates only the last directory of the path. The same path is passed to
        // handler.upload below.
        final File fSessionPath = new File(svr.paths.getSessionPath());
        if (!fSessionPath.exists()) {
            fSessionPath.mkdir();
        }
        final UploadAction handler = new UploadAction(svr, userSession, ip, actionRequest, false, session, false);
        Connection conn = null;
        try {
            conn = svr.connectionManager.getConnection("IGCBASE");
            output = handler.upload(conn, svr.paths.getSessionPath(), request, response);
            // A missing token counts as a failure. Throwing AMPERR_210 here sends it through the
            // catch below, so the caller gets error 210 instead of the upload result.
            if (handler.token == null) {
                throw new GenericException("AMPERR_210");
            }
        }
        catch (Exception e) {
            ActionDispatcher.logger.error("error on upload processing", e);
            int errCode = 900;
            // the upload may have established a session token of its own
            if (userSession == null && handler.token != null && !handler.token.isEmpty()) {
                // This lookup only supplies the mts code for the error response; the session found
                // is not kept.
                final UserSession tempSession = RequestHandler.getUserSession(svr, handler.token, session);
                if (tempSession != null) {
                    mtsCode = tempSession.mtsCode;
                }
            }
            final String em = e.getMessage();
            // Messages of the form AMPERR_<n> carry their own error code: "AMPERR_210" gives
            // errCode 210, and the response text is a single space. Any other message keeps code
            // 900 and is passed through as the text.
            if (em != null && em.startsWith("AMPERR_")) {
                errCode = CommonUtil.parseIntOrMinusOne(em.substring("AMPERR_".length()));
                output = ErrorResponses.create(errCode, svr, " ", mtsCode, e);
            }
            else {
                output = ErrorResponses.create(errCode, svr, e.getMessage(), mtsCode, e);
            }
            // On failure the connection is released here and set to null, so the finally block
            // does not release it again. The finally block's release with flag 2 therefore only
            // acts on the success path.
            if (conn != null) {
                svr.connectionManager.releaseConnection("IGCBASE", conn);
                conn = null;
            }
            return output;
        }
        finally {
            if (conn != null) {
                svr.connectionManager.releaseConnection("IGCBASE", conn, 2);
                conn = null;
            }
        }
        return output;
    }
    
    /**
     * Handles requests chosen by the "option" parameter, which is matched case-insensitively; a
     * missing option behaves like an empty string. Any exception thrown inside becomes error 900
     * with the exception's message. Only the get_share_sec path takes a database connection.
     */
    public static ActionResult processOption(final igcServer svr, final ActionRequest actionRequest, final HttpSession session) {
        ActionResult output = null;
        Connection conn = null;
        try {
            final String optionValue = actionRequest.params.get("option");
            final String opt = (optionValue == null) ? "" : optionValue.toLowerCase();
            if ("helpcontent".equals(opt)) {
                // The request's action code is rewritten before the handler is built. Option
                // helpcontent runs ContentExportAction under CONTENT, while mobileconfig below
                // runs ContentHandler under HELPCONTENT. Neither handler gets a user session or
                // IP.
                actionRequest.action = ActionCodes.CONTENT;
                final ContentExportAction exportHandler = new ContentExportAction(svr, null, null, actionRequest, false, null, false);
                output = exportHandler.execute();
            }
            else if ("mobileconfig".equals(opt)) {
                actionRequest.action = ActionCodes.HELPCONTENT;
                final ContentHandler contentHandler = new ContentHandler(svr, null, null, actionRequest, false, null, false);
                output = contentHandler.execute();
            }
            else if ("resetpassword".equals(opt)) {
                // The address comes from the request fields, not from params where the option
                // itself is read.
                final String email = actionRequest.fields.get("email");
                output = resetPassword(svr, email);
            }
            else if ("get_share_key".equals(opt) || "get_share_sec".equals(opt)) {
                final Map<String, String> map = new HashMap<String, String>();
                // obj_key carries an encoded "name=value&..." list of share parameters
                final String inputValue = CommonUtil.decryptSecret(CommonUtil.decodeUrlBase64(actionRequest.params.get("obj_key")));
                // Entries are split on "&", then at their first "=". For example, "suid=a=b"
                // stores key suid with value "a=b". An entry with no "=", or one starting with
                // "=", is skipped, and a repeated name keeps its last value.
                final String[] pars = inputValue.split("&");
                for (int i = 0; i < pars.length; ++i) {
                    if (pars[i].indexOf("=") > 0) {
                        map.put(pars[i].substring(0, pars[i].indexOf("=")), pars[i].substring(pars[i].indexOf("=") + 1));
                    }
                }
                // get_share_key returns the decoded parameters as they are, with no database
                // check.
                if ("get_share_key".equals(opt)) {
                    (output = new ActionResult()).data = map;
                }
                else {
                    final String mtsCode = map.get("mts");
                    String token = null;
                    // get_share_sec needs a non-empty mts value; without one the request fails
                    // with AMPERR_210.
                    if (mtsCode == null || (mtsCode != null && mtsCode.isEmpty())) {
                        throw new GenericException("AMPERR_210");
                    }
                    // The token is read from the HTTP session attribute "__token_<mts>". When that
                    // attribute is absent, the token stays null and userSession below may be null.
                    if (session.getAttribute("__token_" + mtsCode) != null) {
                        token = session.getAttribute("__token_" + mtsCode).toString();
                    }
                    conn = svr.connectionManager.getConnection("IGCBASE");
                    UserSession userSession = RequestHandler.getUserSession(svr, token, session);
                    final String query = "SELECT suid, mtu, muid, p_status, b_public FROM igcshare WHERE suid=? AND mtu=? AND muid=?";
                    // Three checks run here. The share row must exist (else AMPERR_213), its
                    // b_public must equal the decoded "public" value (else AMPERR_211), and its
                    // p_status must be "C" (else AMPERR_212). The catch wraps each failure in a
                    // new GenericException, which the outer catch turns into error 900.
                    try (PreparedStatement ps = conn.prepareStatement(query)) {
                        ps.setString(1, map.get("suid"));
                        ps.setString(2, mtsCode);
                        ps.setString(3, map.get("uid"));
                        final ResultSet rs = ps.executeQuery();
                        if (!rs.next()) {
                            throw new GenericException("AMPERR_213");
                        }
                        final String status = rs.getString("b_public");
                        if (!status.equals(map.get("public"))) {
                            throw new GenericException("AMPERR_211");
                        }
                        if (!rs.getString("p_status").equals("C")) {
                            throw new GenericException("AMPERR_212");
                        }
                        if (rs != null) {
                            rs.close();
                        }
                    }
                    catch (Exception e) {
                        throw new GenericException(e);
                    }
                    // Each request that passes the checks adds one to acc_count and stamps ldate
                    // with the current time in milliseconds. This happens before the session rule
                    // below, so an access later refused with 304 is still counted.
                    final String query2 = "UPDATE igcshare SET acc_count=acc_count+1, ldate=? WHERE suid=? AND mtu=? AND muid=?";
                    try (PreparedStatement ps = conn.prepareStatement(query2)) {
                        ps.setLong(1, CommonUtil.currentMillis());
                        ps.setString(2, map.get("suid"));
                        ps.setString(3, mtsCode);
                        ps.setString(4, map.get("uid"));
                        ps.executeUpdate();
                    }
                    catch (Exception e) {
                        ActionDispatcher.logger.error("Error on update shared report information", e);
                        throw new GenericException(e);
                    }
                    // "public" cannot be null here, because it has already matched b_public. A
                    // non-public share ("F") needs a resolved session that is not in mts mode.
                    // Otherwise error 304 is returned and no token is issued.
                    if (map.get("public").equals("F")) {
                        if (userSession == null) {
                            output = ErrorResponses.create(304, svr, "UnAuthorized Access (Session Invalid)", null, null);
                        }
                        else if (userSession.mtsMode) {
                            output = ErrorResponses.create(304, svr, "UnAuthorized Access (Session Invalid)", null, null);
                        }
                    }
                    if (output == null) {
                        String realToken = null;
                        // With no session, a new one is built for the share's mts and given a
                        // fresh lowercase UUID as its token. It is registered in svr.userSessions
                        // under that token. Its generated key links the HTTP session to it through
                        // the "__token_<key>" and "__token_uid_<key>" attributes. A null or empty
                        // key aborts with AMPERR_210 before anything is registered.
                        if (userSession == null) {
                            userSession = new UserSession(svr, null, null, actionRequest, null, false);
                            userSession.loadMtsById(conn, mtsCode, true);
                            userSession.setMtsCode(mtsCode);
                            realToken = CommonUtil.newUuidText().toLowerCase();
                            userSession.token = realToken;
                            userSession.loginDate = new Date();
                            final String tempToken = userSession.generateKey();
                            if (tempToken == null || (tempToken != null && tempToken.isEmpty())) {
                                throw new GenericException("AMPERR_210");
                            }
                            session.setAttribute("__token_" + tempToken, realToken);
                            session.setAttribute("__token_uid_" + tempToken, userSession.internalId);
                            svr.userSessions.put(realToken.toLowerCase(), userSession);
                        }
                        else {
                            realToken = userSession.token;
                        }
                        // In mts mode the share's uid is added to allowedMts, and the share id is
                        // returned as _share_uid_. The token and the mts code are returned in
                        // every case.
                        if (userSession.mtsMode) {
                            userSession.allowedMts.add(map.get("uid"));
                        }
                        final Map<String, String> outputMap = new HashMap<String, String>();
                        outputMap.put("token", realToken);
                        outputMap.put("_mts_", mtsCode);
                        if (userSession.mtsMode) {
                            outputMap.put("_share_uid_", map.get("suid"));
                        }
                        (output = new ActionResult()).data = outputMap;
                    }
                }
            }
        }
        catch (Exception e) {
            ActionDispatcher.logger.error("error on process help content", e);
            output = ErrorResponses.create(900, svr, e.getMessage(), null, e);
        }
        finally {
            // Runs on every path, including options that never opened a connection; there conn is
            // still null.
            svr.connectionManager.releaseConnection("IGCBASE", conn, 2);
            conn = null;
        }
        // An unrecognised option passes every branch with output still null and is answered with
        // error 200.
        if (output == null) {
            output = ErrorResponses.create(200, svr, null, null, null);
        }
        return output;
    }
    
    /**
     * Looks the user up by email and examines only the first matching row. For an active account
     * other than admin, it mails a validation code and records the code-to-userid pair in
     * UserSession.resetCodes; the response data holds the userid. Inactive accounts, the admin
     * account and unknown addresses get error 900 with a message.
     */
    private static ActionResult resetPassword(final igcServer svr, final String email) {
        Connection conn = null;
        ActionResult output = null;
        try {
            conn = svr.connectionManager.getConnection("IGCBASE");
            final String query = "SELECT userid, email, active FROM igcusers WHERE email=?";
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1, email);
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    final int active = rs.getInt("active");
                    if (active != 1) {
                        output = ErrorResponses.create(900, svr, "The account is not active to use system.", svr.defaultMts, null);
                    }
                    else if (rs.getString("userid").equals("admin")) {
                        output = ErrorResponses.create(900, svr, "The account cannot be reset password for security reason.", svr.defaultMts, null);
                    }
                    else {
                        // CommonUtil.newUid is used first; a random UUID string is used only when
                        // it returns null.
                        String vKey = CommonUtil.newUid();
                        if (vKey == null) {
                            vKey = UUID.randomUUID().toString();
                        }
                        final Map<String, String> setMap = new HashMap<String, String>();
                        setMap.put("VALIDATE_CODE", vKey);
                        final RequestHandler h = new RequestHandler();
                        // The mail is sent before the code is stored. If sendMail throws, the code
                        // is never recorded and the caller gets error 900.
                        h.sendMail(conn, null, "password_validate", email, setMap);
                        // resetCodes is a static field created on first use, so all requests in
                        // this JVM share it.
                        if (UserSession.resetCodes == null) {
                            UserSession.resetCodes = new HashMap<String, String>();
                        }
                        UserSession.resetCodes.put(vKey, rs.getString("userid"));
                        final Map<String, String> resMap = new HashMap<String, String>();
                        resMap.put("userid", rs.getString("userid"));
                        (output = new ActionResult()).data = resMap;
                    }
                }
                else {
                    output = ErrorResponses.create(900, svr, "The email is not registered user.", svr.defaultMts, null);
                }
            }
            catch (SQLException e) {
                // Only SQL errors are wrapped here. They, and every other exception, end in the
                // outer catch as error 900.
                throw new GenericException(e);
            }
        }
        catch (Exception e2) {
            output = ErrorResponses.create(900, svr, e2.getMessage(), null, e2);
            ActionDispatcher.logger.error("error on check reset password", e2);
            return output;
        }
        finally {
            // Released with flag 1, whereas the option and upload paths use flag 2.
            svr.connectionManager.releaseConnection("IGCBASE", conn, 1);
            conn = null;
        }
        return output;
    }
    
    /**
     * Runs the handler chosen by actionRequest.action and returns its result. svr.buildAccessError
     * is checked first, and a non-null result is returned at once without any handler running.
     * Most cases build their handler with the same seven arguments and call execute. Nothing here
     * is caught, so whatever a handler throws reaches the caller.
     */
    public static ActionResult dispatchAction(final UserSession userSession, final igcServer svr, final String ip, final String method, final String func, final String callback, final HttpServletRequest request, final HttpServletResponse response, final ActionRequest actionRequest, final boolean utf8, final boolean gzip, final Logger staticLogger) throws GenericException {
        RequestHandler ih = null;
        ActionResult output = null;
        output = svr.buildAccessError();
        if (output != null) {
            return output;
        }
        final HttpSession session = (request != null) ? request.getSession() : null;
        String mtsCode = null;
        switch (actionRequest.action) {
            case ActionCodes.APPOPTION: {
                ih = new EmailOptionAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            // AUTHCONTENT always passes the request details, whereas CONTENT below passes them
            // only when there is no user session.
            case ActionCodes.AUTHCONTENT: {
                ih = new AuthorizationHandler(svr, userSession, ip, actionRequest, utf8, session, gzip);
                ih.setRequestInfo(method, callback, func);
                output = ih.execute();
                break;
            }
            case ActionCodes.BIZOP: {
                ih = new BizOpAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.CONTENT: {
                ih = new ContentExportAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                if (userSession == null) {
                    ih.setRequestInfo(method, callback, func);
                }
                output = ih.execute();
                break;
            }
            case ActionCodes.CUBECONTENT: {
                ih = new DbSearchAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.HADOOPHELPER: {
                ih = new HadoopLogAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            // DELETECONTENT shares ExportDataAction with WRITECONTENT, but calls deleteContent
            // instead of execute.
            case ActionCodes.DELETECONTENT: {
                ih = new ExportDataAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ((ExportDataAction)ih).deleteContent();
                break;
            }
            case ActionCodes.GEOSERVICE: {
                // The geocode handler is held in a local variable, not in ih. For GEOSERVICE, the
                // token cleanup and mts-override reset after the switch therefore do not run, and
                // a null result is answered with a null mts code.
                final GeocodeRequestHandler sr = new GeocodeRequestHandler(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = sr.execute();
                break;
            }
            case ActionCodes.HELPCONTENT: {
                ih = new ContentHandler(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.OLAPSERVICE: {
                ih = new DataLoader(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            // INFOSVR, SERVERINFO and, further down, RECOVERY are all served by
            // ServerMaintenanceService.
            case ActionCodes.INFOSVR:
            case ActionCodes.SERVERINFO: {
                ih = new ServerMaintenanceService(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.PRINT: {
                // PRINT is the only case whose handler receives the HTTP response object.
                ih = new ReportExporter2(svr, userSession, ip, response, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.SCHEDULE: {
                ih = new ScheduleService(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.USERCONTENT: {
                ih = new AuthorizationAdminService(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.TABLECONTENT: {
                ih = new ColumnTypes(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.USERDB: {
                ih = new DbMetaHandler(svr, userSession, ip, actionRequest, utf8, session, gzip);
                ((DbMetaHandler)ih).setLogger(staticLogger);
                output = ih.execute();
                break;
            }
            case ActionCodes.BATCHCONTENT: {
                ih = new BatchContentAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.WRITECONTENT: {
                ih = new ExportDataAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.A_EXECUTE: {
                // The SQL executor takes extra constructor arguments; here they are three nulls
                // and 0.
                ih = new SqlQueryExecutor(svr, userSession, ip, actionRequest, null, null, null, utf8, 0, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.RELATION: {
                ih = new ExportMiscAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.BRIDGE:
            case ActionCodes.BRIDGEPOST: {
                ih = new BridgeAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.DEPLOY: {
                ih = new DeployAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.IMPORT: {
                ih = new MetaImporter(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.ML: {
                ih = new MachineLearningAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            // Login, login status, logout and subscribe do nothing in this method, so output stays
            // null.
            case ActionCodes.LOGIN:
            case ActionCodes.LOGINSTATUS:
            case ActionCodes.LOGOUT:
            case ActionCodes.SUBSCRIBE: {
                break;
            }
            case ActionCodes.SERVERCONFIG: {
                ih = new AppConfig(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.PUBLISH: {
                ih = new PublishChartAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.RECOVERY: {
                ih = new ServerMaintenanceService(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.BPMN: {
                ih = new BpmnController(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.REVISION: {
                ih = new RevisionService(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            // PLUGIN is served by ScriptActionHandler, COLLABORATE below by PluginLoader, and
            // SCIPKG by CollaborationHandler.
            case ActionCodes.PLUGIN: {
                ih = new ScriptActionHandler(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.SYNCUSER: {
                ih = new UserSyncService(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.SENDMAIL: {
                ih = new ShareMailAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.MIGRATION: {
                ih = new JobAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.COLLABORATE: {
                ih = new PluginLoader(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.SCIPKG: {
                ih = new CollaborationHandler(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.BBS: {
                ih = new BoardService(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.NOTICE: {
                ih = new NoticeBoardAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.MAPREDUCE: {
                ih = new MapReduceAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            case ActionCodes.UPLOAD:
            case ActionCodes.UPLOADCONTENT: {
                // UPLOAD and UPLOADCONTENT run UploadAction through execute, unlike processUpload,
                // which calls its upload method directly.
                ih = new UploadAction(svr, userSession, ip, actionRequest, utf8, session, gzip);
                output = ih.execute();
                break;
            }
            default: {
                // Every code without a case gets error 200 with the server's default mts code.
                // This includes UNKNOWN and several defined codes such as CHECKDBINFO.
                output = ErrorResponses.create(200, svr, null, svr.defaultMts, null);
                break;
            }
        }
        // a handler may leave a one-time session that has to be dropped again
        if (ih != null && ih.sessionToken != null) {
            // The token is removed from svr.userSessions in lowercase form, matching how
            // processOption stores new tokens there.
            UserSession.logoutClient(svr, ih.sessionToken, (String) null);
            svr.userSessions.remove(ih.sessionToken.toLowerCase());
        }
        if (ih != null && ih.userSession != null) {
            // The override is cleared after every request that ran a handler. The session's mts
            // code is kept for the fallback error below.
            ih.userSession.clearMtsOverride();
            mtsCode = ih.userSession.mtsCode;
        }
        if (output == null) {
            // A null result is answered with error 200 carrying that mts code. The code is null
            // when no handler ran, as for the no-op login cases.
            output = ErrorResponses.create(200, svr, null, mtsCode, null);
        }
        return output;
    }
}
