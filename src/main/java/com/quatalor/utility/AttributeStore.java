package com.quatalor.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attributes a client keeps under its session key (the tokens of its tenants, its RSA key)
 * when it sends a session key instead of relying on the HTTP session. A store belongs to the
 * address it was made for.
 */
public class AttributeStore {

	private final String key;
	private final String address;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public AttributeStore(String key, String address) {
		this.key = key;
		this.address = address;
	}

	public String getKey() {
		return key;
	}

	/** the store was made for a request from this address */
	public boolean matchesAddress(String remoteAddress) {
		return address == null ? remoteAddress == null : address.equals(remoteAddress);
	}

	public Object get(String name) {
		return attributes.get(name);
	}

	public void put(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}
}
