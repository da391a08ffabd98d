package com.quatalor.model;

/**
 * Payload handed to a handler with an internal request (ActionRequest.payload):
 * the data to work on and a switch of the handler.
 */
public class ActionPayload {
	public Object data;
	public boolean flag;
}
