/*
 * A call of an operation of a REST service item (BpmnController option rest_call): the item, the
 * path template with {name} placeholders, the HTTP method and the parameter values.
 */
package com.quatalor.model.workflow;

import com.quatalor.model.swagger.Parameter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestRequest {

	public String uid;
	public String urlTemplate;
	public String method;
	public Map<String, Parameter> parameters;
	public Map<String, String> headers;
}
