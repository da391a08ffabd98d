/*
 * Models one selectable value of a filter or field, pairing a display value with a code and
 * keeping a normalized copy of each for comparison. The type key sets an internal kind, and
 * formatValue turns the normalized code into output text either through a JEXL expression or a
 * ${value} substitution. The date helpers read valuetype and dateseltype to pick a format.
 */
package com.quatalor.model;

import com.quatalor.igc.query.parser.ScriptEvaluator;
import com.quatalor.igc.query.parser.StrictArithmetic;
import com.quatalor.plugin.EvalHelper;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.ErrorResponses;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ElementValue {
	
	public static final int KIND_NONE = 0;
	
	public static final int KIND_DATE = 1;
	
	public static final int KIND_CHAR = 2;
	
	/**
	 * Shared by every instance; the strict, non-silent settings make bad expressions throw instead
	 * of yielding null, and up to 512 parsed expressions are cached.
	 */
	private static final JexlEngine jexlEngine;
	
	static {
		jexlEngine = new JexlEngine(null, new StrictArithmetic(), null, null);
		jexlEngine.setCache(512);
		jexlEngine.setLenient(false);
		jexlEngine.setSilent(false);
		jexlEngine.setStrict(true);
	}
	
	private String value;
	
	private String normalizedValue;
	
	private String code;
	
	private String normalizedCode;
	
	public @JsonProperty("valueformat") String valueFormat;
	
	public @JsonProperty("dateseltype") String dateSelType;
	
	public @JsonProperty("valuetype") String valueType;
	
	public @JsonProperty("color") String color;
	
	private int kind = KIND_NONE;
	
	public @JsonProperty("depth") int depth;
	
	public @JsonProperty("uid") String uid;
	
	public @JsonIgnore boolean needsFormat = false;
	
	public @JsonProperty("value") String getValue() {
		return value;
	}

	public @JsonProperty("value") void setValue(String v) {
		value = v;
		// The normalized form is recomputed on every set, so value and normalizedValue stay in
		// step as long as only this setter writes them.
		normalizedValue = CommonUtil.normalize(v);
	}	
	
	@JsonIgnore
	public String getNormalizedValue() {
		return normalizedValue;
	}

	public @JsonProperty("code") String getCode() {
		return code;
	}
	
	public @JsonProperty("code") void setCode(String v) {
		code = v;
		normalizedCode = CommonUtil.normalize(v);
	}	
	
	@JsonIgnore
	public String getNormalizedCode() {
		return normalizedCode;
	}
	
	
	/**
	 * Only D and C are recognized; null resets kind to none, and any other string leaves the
	 * previous kind in place. There is no getter, so type is never written out.
	 */
	public @JsonProperty("type") void setType(String v) {
		if (v == null) {
			kind = KIND_NONE;
		}
		if ("D".equals(v)) {
			kind = KIND_DATE;
		} else
		if ("C".equals(v)) {
			kind = KIND_CHAR;
		}
		
	}
	
	@JsonIgnore
	public int getKind() {
		return kind;
	}	
	
	/**
	 * With no valueformat the normalized code is returned as is. Example of the plain branch:
	 * valueformat "Q-${value}" with normalized code "3" yields "Q-3".
	 */
	@JsonIgnore
	public String formatValue(igcServer server, int reportId) {
		String r = normalizedCode;
		if (valueFormat != null && !valueFormat.isEmpty()) {  
			String fTemplate = valueFormat;
			if (fTemplate.startsWith("#")) {
				// A leading # marks a script; the rest is converted and evaluated with value and
				// VALUE both bound to the normalized code. A null result keeps the normalized
				// code, and only a non-null result clears needsFormat.
				String expression = ScriptEvaluator.toJexlExpression(fTemplate.substring(1));
                Expression e = jexlEngine.createExpression(expression);				
				JexlContext jc = new MapContext();			
                jc.set("value", normalizedCode);
                jc.set("VALUE", normalizedCode);
                jc.set("helper", new EvalHelper());
				Object oResult = e.evaluate(jc);
				if (oResult != null) {
					r = oResult.toString();
					needsFormat = false;
				}
			} else {
				r = CommonUtil.replacePattern(valueFormat, "\\$\\{value\\}", r);
			}
		}
		return r;
	}	

	@JsonIgnore
	public boolean isDate() {
		return valueType != null && valueType.equals("date");
	}	
	
	@JsonIgnore
	public String getDateFormat() {
		String result = null;
		if (valueType != null && valueType.equals("date") && dateSelType != null) {
            if (dateSelType.equals("year")) {
		          result = "yyyy";
		    } else
            if (dateSelType.equals("month")) {
                  result = "month";
            }
		}
		return result; 
	}

	@SuppressWarnings({"unused", "null"})
	public static String lookupText(igcServer server, String code, int reportId) {
        Object igc = null;
		return ErrorResponses.getMessage(server, reportId, code);
	}
}
