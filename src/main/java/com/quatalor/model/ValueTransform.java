/*
 * Applies one configured transformation to a string: regex replacement, Base64 encoding, a SHA-1
 * digest rendered as text, or AES encryption with a passphrase. Setting type resolves and stores
 * the kind, and transform switches on that kind; it returns null for an unset or unknown type, for
 * null or empty input, or when the chosen kind lacks its pattern or passphrase.
 */
package com.quatalor.model;

import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValueTransform {

	public static final int KIND_NONE = 0;
	
	public static final int KIND_PATTERN = 1;
	
	public static final int KIND_BASE64 = 2;

	public static final int KIND_SHA1 = 3;

	public static final int KIND_AES = 4;
	
	private String type;
	
	private int kind;
	
	public @JsonProperty("pattern") String pattern;
	
	/**
	 * Defaults to empty, so a pattern with no replacement deletes every match.
	 */
	public @JsonProperty("pattern_replace") String replacement = "";
	
	public @JsonProperty("aes_pp") String aesPassphrase;
	
	/**
	 * Compiled on the first pattern transform and reused; changing pattern afterwards does not
	 * recompile.
	 */
	@JsonIgnore
	private Pattern compiledPattern = null;
	
	public @JsonProperty("type") String getType() {
		return type;
	}
	
	public @JsonProperty("type") void setType(String v) {
		type = v;
		kind = resolveKind();
	}	
	
	@JsonIgnore
	public int resolveKind() {
	    int kind = KIND_NONE;
	    String sType = type;
		if ("pattern".equals(sType)) { 
			kind = KIND_PATTERN;
		} else
		if ("base64".equals(sType)) { 
			kind = KIND_BASE64;
		} else 
		if ("sha1".equals(sType)) { 
			kind = KIND_SHA1;
		} else 
		if ("aes".equals(sType)) { 
			kind = KIND_AES;
		}
		return kind;		
	}
	
	@JsonIgnore
	public String transform(String v) {
		String result = null;
		if (kind > 0 && v != null && !v.isEmpty()) {
			switch (kind) {
				case KIND_PATTERN:
					if (pattern != null && !pattern.isEmpty()) {
						if (compiledPattern == null) 
							compiledPattern = Pattern.compile(pattern);
						if (compiledPattern != null) {
							Matcher m = compiledPattern.matcher(v);
							result = m.replaceAll(replacement);
						}
					}						
					break;
				case KIND_BASE64:
					// getBytes uses the platform default charset, so output can differ between
					// hosts for non-ASCII input.
					result = CommonUtil.encodeBase64(v.getBytes());
					break;					
				case KIND_SHA1:
					result = CommonUtil.digestToString(CommonUtil.sha1(v));
					break;
				case KIND_AES:
					if (aesPassphrase != null && !aesPassphrase.isEmpty()) {
						result = CommonUtil.encryptAes(v, aesPassphrase);
					}
					break;
			}			
		}
		return result;
	}
}
