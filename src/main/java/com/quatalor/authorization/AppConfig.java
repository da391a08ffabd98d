package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.OSUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The server settings (dispatcher action 66, serverconfig), by the request's params option:
 * "get" answers the settings of config/quatalor.properties (its parameters and the sections of
 * APPLICATION); "save" sets params name = value in params section and saves the file; "savedb" sets
 * each of the request's values in META_DATABASE, saves the file and gives the base repository's pool
 * the saved database settings.
 */
public class AppConfig extends RequestHandler {

	public AppConfig(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	@Override
	public ActionResult execute() throws GenericException {
		if (userSession.mtsMode) {
			throw new GenericException("Security error! You are not authorized for the request!");
		}
		Environment2 environment = server.environment;
		Map<String, String> params = requestContext.params;
		String option = params.get("option");
		ActionResult result = new ActionResult();
		if ("get".equals(option)) {
			Map<String, Object> settings = new LinkedHashMap<String, Object>();
			settings.put("parameters", environment.getParameters());
			settings.put("sections", environment.sections);
			result.data = settings;
		} else if ("save".equals(option)) {
			environment.setApplicationProperty(params.get("section"), params.get("name"), params.get("value"));
			environment.saveConfig(false);
		} else if ("savedb".equals(option)) {
			for (Map.Entry<String, String> entry : requestContext.values.entrySet()) {
				environment.setApplicationProperty("META_DATABASE", entry.getKey(), entry.getValue());
			}
			environment.saveConfig(false);
			File file = new File(server.paths.getConfigPath(), "quatalor.properties");
			server.updateDbConfig(new Environment2(server, OSUtil.readProperties(file), false).getDatabaseConfigs());
		} else {
			return errorResult(200, null, null);
		}
		return result;
	}
}
