/*
 * Describes one single sign-on provider for JSON: id, name, description, enabled flag and optional
 * authentication and authorization configs. Null fields are left out on writing and unknown fields
 * are ignored on reading. The no-argument constructor serves JSON reading; the other builds the
 * module from a settings sub group, which is how Environment2 fills its provider map.
 */
package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.utility.ApplPropertyGroup;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SsoModule {

	@JsonProperty(value = "id")
	public String id;

	@com.fasterxml.jackson.annotation.JsonProperty(value = "name")
	public String name;

	@JsonProperty(value="desc")
	public String description;
	
	@JsonProperty(value="enabled")
	public boolean enabled;
	
	
	@JsonProperty(value="authentication")
	public SsoAuthConfig authentication;
	
	@JsonProperty(value="authorization")
	public SsoAuthConfig authorization;
	
	public SsoModule() {
		// for json parse.
	}
	
	
	/**
	 * The name is lower-cased, and enabled is true only for "true" in any case. Each auth config
	 * stays null when its sub group is absent, so it is then left out of the JSON; id and
	 * description are not set.
	 */
	public SsoModule(ApplPropertyGroup applPropertyGroup) throws GenericException {
		this.name = applPropertyGroup.groupname.toLowerCase();
		this.enabled = "true".equalsIgnoreCase(applPropertyGroup.getProperty("enabled"));
		
		ApplPropertyGroup auth = applPropertyGroup.getPropertyGroup("authentication");
		if (auth != null )
			authentication = new SsoAuthConfig(auth);
		
		ApplPropertyGroup authz = applPropertyGroup.getPropertyGroup("authorization");
		if (authz != null)
			authorization = new SsoAuthConfig(authz);
	}
	
}
