package com.quatalor.plugin;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plug-in of the servlet: a class of the plug-in package that the servlet loads at start and
 * hands the requests that name it (ActionRequest.pluginName).
 */
public interface IPlugin {

	void init(HttpServletRequest request, HttpServletResponse response, igcServer server, String token);

	/**
	 * @param mts     the tenant of the session (null without one)
	 * @param request the request (null for a plain GET)
	 */
	ActionResult processRequest(Connection conn, String mts, ActionRequest request) throws GenericException;
}
