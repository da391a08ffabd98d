/*
 * Handles workflow requests for the web layer: execute reads an "option" value and dispatches to
 * one private operation that deploys or starts a process model, lists engine tasks, lists or tests
 * REST service definitions, or performs an outgoing REST call. Each request borrows a connection
 * from the "IGCBASE" pool, which the operations use to look up and load stored metadata objects,
 * and releases it in the finally block. Process work is delegated to ProcessEngineService, and
 * HTTP traffic goes through an HttpBridge built on a base url. Results come back as an
 * ActionResult whose content holds the response, the service or the task list.
 */
package com.quatalor.workflow;

import com.quatalor.authorization.AuthorizationHandler;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ElementValue;
import com.quatalor.model.RestService;
import com.quatalor.model.swagger.Parameter;
import com.quatalor.model.swagger.SwaggerSpec;
import com.quatalor.model.workflow.ProcessModel;
import com.quatalor.model.workflow.RestRequest;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.HttpBridge;
import com.quatalor.utility.HttpResponse;
import com.quatalor.workflow.engine.ProcessEngineService;
import com.microsoft.sqlserver.jdbc.StringUtils;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmnController extends RequestHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(BpmnController.class);

    public BpmnController(igcServer server, UserSession session, String tableName, ActionRequest requestContext, boolean login, HttpSession httpSession, boolean apiCall) {
        super(server, session, tableName, requestContext, login, false, httpSession, apiCall);
    }

    @Override
    public ActionResult execute() {
        Connection con = null;
        ActionResult result = null;
        String option = null;
        // The option is taken from the body parameters first; the query string is consulted only
        // when the body has no "option" key, so a body value wins when both are present.
        if (requestContext.params.containsKey("option")) {
            option = requestContext.params.get("option");
        } else if ((requestContext.queryParams != null) && (requestContext.queryParams.containsKey("option"))) {
            option = requestContext.queryParams.get("option");
        }
        try {
            // The connection is acquired before dispatch, even for options such as tasks or
            // test_swagger that never use it.
            con = server.connectionManager.getConnection("IGCBASE");
            // A missing, empty or unrecognised option falls through every branch, and execute
            // returns null.
            if (option != null && !option.isEmpty()) {
              if (option.equals("activate")) {
                    result = activate(con, requestContext.params.get("uid"));
                } else if (option.equals("execute")) {
                    result = runProcess(con, requestContext.params.get("uid"));
                } else if (option.equals("tasks")) {
                    result = listTasks();
                } else if (option.equals("list")) {
                    result = listRestServices(con);
                } else if (option.equals("test_swagger")) {
                    result = testSwagger();
                } else if (option.equals("rest_call")) {
                    result = restCall(con);
                }
            }
        } catch (Exception e) {
            LOGGER.error("error on bpmn controller", e);
            // An exception from any operation is turned into an error result with code 900 and the
            // exception's message instead of propagating to the caller.
            result = errorResult(900, e.getMessage(), e);
            server.connectionManager.releaseConnection("IGCBASE", con);
            con = null;
        } finally {
            // On every path the finally block returns the connection with the handler's release
            // mode.
            server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
            con = null;
        }
        return result;
    }

    /**
     * Builds a concrete URL from the payload's template and parameters, relative to the stored
     * service's base url. Path placeholders are filled first, then query parameters are appended,
     * then the request is sent according to the method.
     */
    private ActionResult restCall(Connection con) throws GenericException {
        ActionResult result = new ActionResult();
        try {
            // The payload is mapped onto RestRequest by the shared Jackson object mapper, so its
            // fields follow the JSON property names of the request body.
            RestRequest req = igcServer.objectMapper.convertValue(requestContext.payload, RestRequest.class);
            String serviceId = req.uid;
            String path = req.urlTemplate;
            String method = req.method;
            Map<String, Parameter> parameters = req.parameters;
            Map<String, String> headers = req.headers == null ? new HashMap<>() : req.headers;
            MetadataObject base = findMetadata(con, userSession, serviceId, false);
            // The service definition is loaded by the uid from the request; its swagger spec
            // supplies the base url that the built path is relative to.
            RestService service = (RestService) loadObject(con, userSession, base, 3);
            HttpBridge bridge = new HttpBridge(server, service.swaggerSpec.getBaseUrl(), null, 0,0, 0);
            HttpResponse resp = null;
            StringBuilder builder = new StringBuilder();
            int pos = 0;
            // replace {name} placeholders in the path with the first parameter value
            Matcher matcher = com.quatalor.utility.CommonUtil.PLACEHOLDER_PATTERN.matcher(path);
            while (matcher.find()) {
                String group = matcher.group();
                // Strips the surrounding delimiters from the match, so "{id}" yields the parameter
                // name "id".
                String paramName = group.substring(1, group.length() - 1);
                int startPos = matcher.start();
                int endPos = matcher.end();
                LOGGER.debug(">> group {} {} {}", paramName, startPos, endPos);
                // Copies the literal text between the end of the previous placeholder and the
                // start of this one.
                builder.append(path, pos, startPos);
                // When no parameter has this name, nothing is appended, so the placeholder simply
                // disappears from the path.
                if (parameters != null) {
                    if (parameters.containsKey(paramName)) {
                        Parameter swp = parameters.get(paramName);
                        List<ElementValue> list = swp.value;
                        // URLEncoder produces form encoding, which turns a space into "+", so "+"
                        // is rewritten to "%20" for a path segment: "a b" becomes "a+b" and then
                        // "a%20b".
                        builder.append((list != null && list.size() > 0) ? URLEncoder.encode(list.get(0).getCode().toString(), "UTF-8").replace("+", "%20") : "");
                    }
                }
                pos = endPos;
            }
            // Appends any text after the last placeholder, or the whole template when it has no
            // placeholders.
            if (pos < path.length()) {
                builder.append(path, pos, path.length());
            }
            // Tracks whether the next query pair needs "&" rather than "?"; it is set to true once
            // the first pair is written.
            boolean hasQuestionMark = builder.toString().indexOf("?") > 0;
            // add query parameters
            if (parameters != null && !parameters.isEmpty()) {
                for (String pname : parameters.keySet()) {
                    Parameter p = parameters.get(pname);
                    // Only parameters located in the query string are appended here; path
                    // parameters were consumed above.
                    if ("query".equals(p.location)) {
                        if (p.value != null && !p.value.isEmpty()) {
                            String pvalue = null;
                            List<ElementValue> vvalues = null;
                            // An array parameter contributes one pair per value with the name
                            // repeated, e.g. ids with values 1 and 2 gives "?ids=1&ids=2"; any
                            // other type sends only its first value.
                            if ("array".equals(p.type)) {
                                vvalues = p.value;
                            } else {
                                vvalues = new ArrayList<>();
                                vvalues.add(p.value.get(0));
                            }
                            for (int i = 0; i < vvalues.size(); i++) {
                                // todo delimiter might be different
                                if (hasQuestionMark) {
                                    builder.append("&");
                                } else {
                                    builder.append("?");
                                }
                                hasQuestionMark = true;
                                builder.append(URLEncoder.encode(pname, "UTF-8")+"=");
                                builder.append(URLEncoder.encode(String.valueOf(vvalues.get(i).getCode()), "UTF-8"));
                            }
                        } else if (p.required) {
                            throw new GenericException("Parameter not enough");
                        }
                    }
                }
            }
            // The method must be exactly "get" or "post" in lower case; for any other value no
            // request is sent and the result content stays null.
            if (method.equals("get")) {
                resp = bridge.sendGet(builder.toString(), null);
            } else if (method.equals("post")) {
                resp = bridge.sendPost(builder.toString(), "");
            }
            result.content = resp;
        } catch (Exception ex) {
            LOGGER.error("Error on rest call", ex);
            throw new GenericException(ex);
        }
        return result;
    }

    /**
     * Returns the "/RESTservices" folder, creating it on first use, with the items the user is
     * subscribed to appended to its children.
     */
    private ActionResult listRestServices(Connection con) throws GenericException {
        MetadataObject res = null;
        String detectedConfigId = "0122483f-0155fb4d";
        UserSession session = userSession;
        /* read content */
        res = findMetadata(con, session, "/RESTservices", 1);
        // If the folder does not exist yet, it is saved under a fresh uid, access is granted to
        // the fixed config id, and the folder is read again so that res is the stored object.
        if (res == null) {
            String uid = com.quatalor.utility.CommonUtil.newUuidText();
            saveContent(con, session, uid, uid, 1, "RESTservices", "", new ConnectionSettings(), "", 2, true, userSession.internalId, userSession.internalId, false, 0);
            if (detectedConfigId != null) {
                grantAccess(con, session, uid, detectedConfigId, true, true);
            }
            res = findMetadata(con, session, "/RESTservices", 1);
        }
        ActionResult result = renderObject(con, session, res, 0, null);
        // children may be null on a freshly loaded object, so it is initialised before the
        // subscribed items are added.
        if (res.children == null) {
            res.children = new ArrayList<>();
        }
        res.children.addAll(AuthorizationHandler.findSubscribedItems(con, session, this, 109));
        return result;
    }

    private ActionResult testSwagger() throws GenericException {
        // The payload must already be a RestService; any other payload type fails here with a
        // ClassCastException.
        RestService serviceToTest = (RestService) requestContext.payload;
        return loadSwagger(serviceToTest);
    }

    /**
     * Downloads the swagger document at the service url and attaches the parsed spec to the same
     * service object, which is returned as the content.
     */
    private ActionResult loadSwagger(RestService serviceToTest) throws GenericException {
        ActionResult result = new ActionResult();
        String url = serviceToTest.url;
        // The search for a slash starts at index 9, past the "//" that follows a scheme such as
        // http or https, so the first slash after the host separates the base url from the path;
        // with no such slash, the whole url is the base and the path is empty.
        int pos = url.indexOf('/', 9);
        if (pos < 0) {
            pos = url.length();
        }
        // determine base url
        String baseUrl = url.substring(0, pos);
        String newUrl = url.substring(pos);
        HttpBridge bridge = new HttpBridge(server, baseUrl, null, 0,0,0);
        HttpResponse response = bridge.sendGet(newUrl);
        try {
            // Only failures while parsing the JSON body are wrapped in GenericException here; the
            // request itself is sent outside this try block.
            SwaggerSpec swaggerSpec = igcServer.objectMapper.treeToValue(response.getJson(), SwaggerSpec.class);
            serviceToTest.swaggerSpec = swaggerSpec;
            result.content = serviceToTest;
        } catch (Exception e) {
            throw new GenericException(e);
        }
        return result;
    }

    /**
     * Deploys a process model, taking it from the payload when that is a ProcessModel and
     * otherwise loading the stored model by uid; ProcessEngineService.deploy also starts one
     * instance of the deployed definition.
     */
    private ActionResult activate(Connection con, String uid) throws GenericException {
        MetadataObject obj = null;
        ProcessModel model = (requestContext.payload instanceof ProcessModel) ? (ProcessModel) requestContext.payload : null;
        if (model == null && !StringUtils.isEmpty(uid)) {
            obj = findMetadata(con, userSession, uid, false);
            model = (ProcessModel) loadObject(con, userSession, obj, 3);
        }
        new ProcessEngineService(userSession).deploy(model);
        return new ActionResult();
    }

    /**
     * Starts a new instance of a model that was deployed before; startProcess receives a null
     * definition, so it uses the model only for its name, looking up the latest definition with
     * that key in the user's tenant.
     */
    private ActionResult runProcess(Connection con, String uid) throws GenericException {
        MetadataObject obj = null;
        ProcessModel model = null;
        if (requestContext.payload instanceof ProcessModel) {
            model = (ProcessModel) requestContext.payload;
        } else {
            obj = findMetadata(con, userSession, uid, false);
            model = (ProcessModel) loadObject(con, userSession, obj, 3);
        }
        new ProcessEngineService(userSession).startProcess(null, model);
        return new ActionResult();
    }

    /**
     * Returns every task of the user's tenant as TaskItems, newest first.
     */
    private ActionResult listTasks() {
        ActionResult result = new ActionResult();
        ProcessEngineService service = new ProcessEngineService(userSession);
        result.content = service.listTasks();
        return result;
    }
}
