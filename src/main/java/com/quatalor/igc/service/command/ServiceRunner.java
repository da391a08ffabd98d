package com.quatalor.igc.service.command;

import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;

import java.sql.Connection;

/**
 * Runs the "webservice" option of ContentHandler. No line of the program says what the service
 * does: it answers as for an unknown request (300), as ContentHandler does for an unknown option.
 */
public class ServiceRunner {

	private final UserSession session;

	public ServiceRunner(Connection conn, UserSession session) {
		this.session = session;
	}

	public ActionResult run(ActionRequest request) {
		return ErrorResponses.create(300, igcServer.getInstance(), null, session != null ? session.getMtsCode() : null, null);
	}
}
