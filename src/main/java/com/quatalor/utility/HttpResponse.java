package com.quatalor.utility;

import com.quatalor.exceptions.GenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The answer to one HttpBridge request: the HTTP status and the body as text.
 */
public class HttpResponse {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public int status;
	public String body;

	HttpResponse(int status, String body) {
		this.status = status;
		this.body = body;
	}

	/** The body read as JSON. */
	public JsonNode getJson() throws GenericException {
		try {
			return MAPPER.readTree(body == null ? "" : body);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}
}
