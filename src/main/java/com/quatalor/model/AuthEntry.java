/*
 * One duty's access to an item, or one tenant's subscription of it, as the client changes it
 * (AuthorizationHandler's options update and update_subscript).
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthEntry {

	/** the duty (igcduty.sid) */
	public String sid;

	// the access the duty gets
	public boolean readable;
	public boolean writable;
	public boolean manageable;

	/** the duty loses its access */
	public boolean removed;

	/** the duty loses its write access */
	public boolean writeRevoked;

	/** the tenant (igcmts.mtu) that subscribes the item */
	public String targetMts;
	public boolean subscribed;
}
