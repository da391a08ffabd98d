package com.quatalor.action.database;

import com.quatalor.action.ActionCodes;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.DeployServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.export.RequestEnvelope;
import com.quatalor.export.ServerBridge;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actions 60 (bridge) and 61 (bridgepost): relays the request to the deploy server of the [DEPLOY]
 * settings that params "server" names, logged in with its settings (server_url, endpoint, tenant_name,
 * tsvr_userid, tsvr_passwd): 60 sends the request's params as a GET, 61 posts the envelope of the
 * request's content, as DeployAction's option bridge does. The answer is the deploy server's.
 */
public class BridgeAction extends RequestHandler {
	private static final Logger LOG = LoggerFactory.getLogger(BridgeAction.class);

	public BridgeAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	@Override
	public ActionResult execute() throws GenericException {
		DeployServer target = server.environment.getDeployServer(requestContext.params.get("server"));
		if (target == null) {
			return errorResult(900, "deploy server " + requestContext.params.get("server") + " not found!", null);
		}
		ServerBridge bridge = new ServerBridge(server);
		try {
			ActionResult res = bridge.login(target.properties);
			if (res.error != null) {
				throw new GenericException("error on deploy server connection! \n" + res.message);
			}
			return requestContext.action == ActionCodes.BRIDGE ? bridge.sendGet(requestContext.params)
					: bridge.send(igcServer.objectMapper.convertValue(requestContext.content, RequestEnvelope.class));
		} catch (GenericException e) {
			LOG.error("error on relaying to deploy server {}", target.serverName, e);
			return errorResult(400, e.getMessage(), e);
		} finally {
			bridge.close();
		}
	}
}
