package com.quatalor.action.job;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.migration.MigrationService;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import javax.servlet.http.HttpSession;

/**
 * The migration job (dispatcher action 77): runs MigrationService on the request, with this
 * handler as the store of the items and its session.
 */
public class JobAction extends RequestHandler {

	public JobAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	@Override
	public ActionResult execute() throws GenericException {
		MigrationService service = new MigrationService();
		service.init(server, this, userSession);
		service.setRequest(requestContext);
		return service.execute();
	}
}
