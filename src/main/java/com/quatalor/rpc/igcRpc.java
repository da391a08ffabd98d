package com.quatalor.rpc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of the RPC layer: its start initializes QuatalorRpcServlet on the servlet context and
 * hands the server to the websocket endpoint, a GET is a plain request (handleRequest) and a POST an action request (handleRpc).
 */
public class igcRpc extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		QuatalorRpcServlet.getInstance().initialize(getServletContext());
		MainEndpoint.setServer(igcServer.getInstance());
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		QuatalorRpcServlet.getInstance().handleRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		QuatalorRpcServlet.getInstance().handleRpc(request, response);
	}
}
