package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The answer to one request, written to the client as JSON (igcServer.jsonMapper).
 * Handlers set the public fields directly; fields left null are not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionResult {

	// outcome
	public boolean success = true;
	public String code;
	public String status;
	public String errorCode;
	public String errorMessage;
	public String error;
	public String message;
	public String detail;

	// session information for the client
	public String sessionKey;
	public int sessionTimeout;
	public String customer;

	// what the request produced
	public Object data;
	public Object items;
	public Object rows;
	public Object output;
	public Object payload;
	public Object content;
	public Object result;
	public Object model;
}
