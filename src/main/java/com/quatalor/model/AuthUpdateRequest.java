/*
 * A change of the access to an item or of its subscriptions (the payload of AuthorizationHandler).
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthUpdateRequest {

	/** update or update_subscript */
	public String option;

	/** the items below the item get the change too */
	public boolean includeChildren;

	/** with includeChildren: the entries change the access the items have; otherwise they replace it */
	public boolean applyChanges;

	public List<AuthEntry> entries = new ArrayList<AuthEntry>();
}
