package com.quatalor.action.data.bizop;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;

import javax.servlet.http.HttpSession;

/**
 * The handler of action 3 (bizop). No line of the program says what it does: the base answers it as an
 * unknown request.
 */
public class BizOpAction extends RequestHandler {

	public BizOpAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}
}
