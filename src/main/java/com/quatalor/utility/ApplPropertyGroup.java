package com.quatalor.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A section of config/quatalor.properties: the "key=value" lines below a "[NAME]" header, and
 * the sub sections of the next depth ("[[name]]" below "[NAME]", "[[[name]]]" below that).
 * Group names are looked up without regard to case, keys as they are written.
 */
public class ApplPropertyGroup {

	public String groupname;
	final int level;
	String comment;

	private final List<ApplProperty> properties = new ArrayList<ApplProperty>();
	private final List<ApplPropertyGroup> subProperties = new ArrayList<ApplPropertyGroup>();

	ApplPropertyGroup(String groupname, int level, String comment) {
		this.groupname = groupname;
		this.level = level;
		this.comment = comment;
	}

	private ApplProperty find(String key) {
		for (ApplProperty p : properties) {
			if (p.name.equals(key))
				return p;
		}
		return null;
	}

	public boolean containsKey(String key) {
		return find(key) != null;
	}

	/** The value of the key, or null when the section has no such key. */
	public String getProperty(String key) {
		ApplProperty p = find(key);
		return p == null ? null : p.value;
	}

	/** Replaces the value of the key, or adds the key at the end of the section. */
	public void setProperty(String key, String value) {
		ApplProperty p = find(key);
		if (p == null)
			properties.add(new ApplProperty(key, value, null));
		else
			p.value = value;
	}

	/** The value, or defaultValue when the key is missing. */
	public String getString(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	/** The value as a number, or defaultValue when the key is missing, empty or not a number. */
	public int getInt(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty())
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * True for "T", "TRUE", "Y", "YES" and "1" in any case; the default is given in the same
	 * form ("T", "F", ""), and a missing key takes it.
	 */
	public boolean getBoolean(String key, String defaultValue) {
		String value = getString(key, defaultValue);
		if (value == null)
			return false;
		value = value.trim();
		return value.equalsIgnoreCase("T") || value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("Y")
				|| value.equalsIgnoreCase("YES") || value.equals("1");
	}

	/** The keys and values of this section in file order (sub sections not included). */
	public Map<String, String> getPropertyMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (ApplProperty p : properties)
			map.put(p.name, p.value);
		return map;
	}

	public Properties toProperties() {
		Properties props = new Properties();
		for (ApplProperty p : properties) {
			if (p.value != null)
				props.setProperty(p.name, p.value);
		}
		return props;
	}

	public List<ApplPropertyGroup> getSubProperties() {
		return subProperties;
	}

	/** The sub section of that name, or null. */
	public ApplPropertyGroup getPropertyGroup(String name) {
		for (ApplPropertyGroup g : subProperties) {
			if (g.groupname.equalsIgnoreCase(name))
				return g;
		}
		return null;
	}

	List<ApplProperty> getProperties() {
		return properties;
	}
}
