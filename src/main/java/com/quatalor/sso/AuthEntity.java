/*
 * An option field an authorization module offers (its getOptionFields answer): the name of the
 * field and its information by key ("label", "type", "description" as text, "required" as Boolean).
 */
package com.quatalor.sso;

import java.util.HashMap;
import java.util.Map;

public class AuthEntity {

	public String name;

	public final Map<String, Object> info = new HashMap<String, Object>();

	/** the information of the key, null when the module gives none */
	public Object getInfo(String key) {
		return info.get(key);
	}
}
