package com.quatalor.authorization;

import com.quatalor.model.FieldEntry;
import com.quatalor.utility.ApplPropertyGroup;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The authentication or the authorization part of a single sign-on module: its settings as
 * name and value.
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SsoAuthConfig {

	@com.fasterxml.jackson.annotation.JsonProperty(value = "properties")
	public Map<String, String> properties;

	/** the option fields the module's class offers (its getOptionFields) with the values set for them (igcsso) */
	@com.fasterxml.jackson.annotation.JsonProperty(value = "entries")
	public List<FieldEntry<Object>> entries = new ArrayList<FieldEntry<Object>>();

	public SsoAuthConfig() {
		properties = new HashMap<String, String>();
	}

	public SsoAuthConfig(ApplPropertyGroup applPropertyGroup) {
		this.properties = applPropertyGroup.getPropertyMap();
	}
}
