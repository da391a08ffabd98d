/*
 * Describes one header entry for JSON, keeping the raw value text next to a parsed number that is
 * excluded from JSON; for min and max types the number, not the text, is written back as value.
 */
package com.quatalor.model;

import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnHeader {

    public @JsonProperty("uid") String uid;
	
	public @JsonProperty("name") String name;
	
	private String value;
	
	public @JsonProperty("type") String type;
	
	@JsonIgnore
	public double numericValue;
	
	public @JsonProperty("isdefault") boolean isDefault;

    public @JsonProperty("$ref") String ref;
	
	/**
	 * For min or max the stored text is replaced by numericValue run through
	 * CommonUtil.formatNumber; every other type returns the text unchanged.
	 */
	public @JsonProperty("value") String getValue() {
		if ("min".equals(type) || "max".equals(type))
			return CommonUtil.formatNumber(numericValue);
		else
		return value;
	}
	
	
	public @JsonProperty("value") void setValue(String v) {
		// A null or empty value leaves numericValue at its previous number while value itself is
		// still replaced.
		value = v;
		if (value != null && !value.isEmpty())
			numericValue = CommonUtil.toDouble(v);
	}
		
}
