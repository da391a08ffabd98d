package com.quatalor.igc.action;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

/**
 * A service that runs one request with a handler of the base repository lent to it:
 * init gives the server, the handler whose repository methods the service uses and the
 * session it works for, setRequest the request, and execute runs it.
 */
public interface ActionService {

	void init(igcServer server, RequestHandler itemStore, UserSession env);

	void setRequest(ActionRequest request);

	ActionResult execute() throws GenericException;
}
