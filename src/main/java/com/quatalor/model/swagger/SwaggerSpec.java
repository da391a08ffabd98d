/*
 * Models the root of a Swagger 2 document: host, basePath, schemes, definitions, paths keyed first
 * by path and then by HTTP method, security definitions, and info. getBaseUrl joins scheme, host
 * and basePath into the root URL of the API and is kept out of JSON by JsonIgnore.
 */
package com.quatalor.model.swagger;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.StringUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SwaggerSpec {

	@JsonProperty("basePath")
	public String basePath;
	
	@JsonProperty("host")
	public String host;
	
	@JsonProperty("schemes")
	public List<String> schemes;
	
	@JsonProperty("swagger")
	public String swagger;
	
	@JsonProperty("definitions")
	public Map<String, Schema> definitions;

	@JsonProperty("paths")
	public Map<String, Map<String, Operation>> paths;
	
	@JsonProperty("securityDefinitions")
	public Map<String, SecurityScheme> securityDefinitions;
	
	@JsonProperty("info")
	public Map<String, Object> info;
	
	/**
	 * https 스킴이 있으면 우선 사용하여 host 와 basePath 로 기본 URL 구성
	 */
	@JsonIgnore
	public String getBaseUrl() {
		// Requires a non-empty schemes list; the first entry is the fallback when no "https" entry
		// is found.
		String scheme = schemes.get(0);
		for (int i=0; i<schemes.size(); i++) {
			if(schemes.get(i).equals("https")) {
				scheme = schemes.get(i);
				break;
			}
		}
		
		String url = scheme + "://" + host;
		// A null or empty basePath leaves the result as just scheme and host.
		if (!StringUtil.isEmpty(basePath)) {
			// Drops a trailing slash on the host part so joining with basePath never yields a
			// double slash.
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			// Writes the slash-prefixed form back into the field, so later calls and serialization
			// see "/v2" rather than "v2".
			if (!basePath.startsWith("/")) {
				basePath = "/" + basePath;
			}
			url += basePath;

		}

		return url;

	}

}
