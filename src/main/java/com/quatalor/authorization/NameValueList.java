/*
 * Collects values under one fixed name as a list of pairs, each pair using the list's name as its
 * key.
 */
package com.quatalor.authorization;

import java.util.ArrayList;
import java.util.List;

public class NameValueList {
	
	public class NameValuePair {
		public String key;
		public String value;
		public NameValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
	}
	
	private List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	private String name;
	public NameValueList(String name) {
		this.name = name;
	}
	
	public void add(String value) {
		// Every call appends a new pair, so a repeated value is kept again.
		NameValuePair pair = new NameValuePair(name, value);
		pairs.add(pair);
	}


}
