/*
 * Content of a REST service item (type RestService, 109): the address of its Swagger document and
 * the document as BpmnController's test_swagger read it.
 */
package com.quatalor.model;

import com.quatalor.model.swagger.SwaggerSpec;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestService extends ConnectionSettings {

	@JsonProperty("url")
	public String url;

	@JsonProperty("swagger")
	public SwaggerSpec swaggerSpec;
}
