/*
 * Represents a node of a filter tree read from JSON: groups hold child nodes, and conditions
 * compare the first linked field against a list of ElementValue entries with an operator.
 * toSqlOperator maps the stored operator and negation flag to an SQL operator, toExpression and
 * collectClauses walk groups recursively to render conditions as text or as ColumnHeader entries,
 * and matchesValue tests a single value in memory. Parent links, column references, bindings,
 * names and position are runtime-only and never serialized.
 */
package com.quatalor.model;

import com.quatalor.igc.meta.ParamField;
import com.quatalor.igc.query.parser.ScriptEvaluator;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterCondition {

	/**
	 * Node kinds stored in nodeType; getNodeName and setFtype translate between these numbers and
	 * lowercase names.
	 */
	public static final int TYPE_CONDITION = 1;
	
	public static final int TYPE_GROUP = 2;
	
    public static final int TYPE_FILTER_DATA = 3;
	
	public static final int TYPE_CELL = 4;
	
	public static final int TYPE_FILTER_ROW = 5;
	
	public static final int TYPE_FILTER_COLUMN = 6;

	public static final int TYPE_MEASURE = 7;

    public static final int TYPE_REPORT_FILTER = 8;

    @JsonProperty("active")
	public boolean active;
	
	private List<DutyRecord> auth;
	
    /**
     * Can be set directly as a number or through the ftype or nodename keys; whichever Jackson
     * applies last wins, and 0 has no name.
     */
    @JsonProperty("type")	
	public int nodeType;
	
	public @JsonProperty("udgtype") String udgType;
	
	private String conjunction;
	
	public @JsonProperty("operator") String operator;
	
	public @JsonProperty("name") String name;
	
	public @JsonProperty("opisnot") boolean opNot;

    public @JsonProperty("issqlvalue") boolean isSqlValue;

    public @JsonProperty("iscustom") boolean isCustom;
	
	private List<FieldLinkRecord> fields;
	
	@JsonIgnore	
	private List<ColumnInfo2> columnRefs;
	
	private List<FieldLinkRecord> rightFields;
	
	/**
	 * Not filled by setChildren; callers that need upward links must set it on each child
	 * themselves.
	 */
	@JsonIgnore	
	private FilterCondition parent;
	
	private List<FilterCondition> children;
    
	/**
	 * Defaults to a semicolon when the JSON has no delimiter key.
	 */
	public @JsonProperty("delimiter") String delimiter = ";";
		
    public @JsonProperty("valuetype") String valueType;
    
	private List<ElementValue> values;
	

	public @JsonProperty("ptype") String parameterType;
    
	public @JsonProperty("useprompt") boolean usePrompt;
	
    public @JsonProperty("expression") String expression;

	public @JsonProperty("left_expression") String leftExpression;

    @JsonIgnore 
	private LinkFieldEntry binding;
	
	public @JsonProperty("source") String source;
	
	@JsonIgnore 
	private Set<String> names;	
	
	@JsonIgnore 
	private int position;	
	

	@JsonProperty("auth")
	public List<DutyRecord> getAuth() {
		return auth;
	}

	@JsonProperty("auth")
	public void setAuth(List<DutyRecord> auth) {
		this.auth = auth;
	}
	
	
	@JsonProperty("ftype")	
	public String getFtype() {
		return getNodeName();
	}
	/**
	 * Matching ignores case, so FilterRow and filterrow both map to TYPE_FILTER_ROW; unknown names
	 * leave nodeType unchanged and a null value throws NullPointerException.
	 */
	@JsonProperty("ftype")	
	public void setFtype(String value) {
		String ftype = value.toLowerCase();
		if (ftype.equals("condition")) {
			nodeType = TYPE_CONDITION;
		}
		else
		if (ftype.equals("group")) {
			nodeType = TYPE_GROUP;
		}
		else
		if (ftype.equals("cell")) {
			nodeType = TYPE_CELL;
		}
		else
		if (ftype.equals("filterdata"))	{
			nodeType = TYPE_FILTER_DATA;
		}
		else
		if (ftype.equals("filterrow"))	{
			nodeType = TYPE_FILTER_ROW;
		}
		else
		if (ftype.equals("filtercolumn"))	{
			nodeType = TYPE_FILTER_COLUMN;
		}
		else
		if (ftype.equals("measure"))	{
			nodeType = TYPE_MEASURE;
		}
		else
		if (ftype.equals("reportfilter"))	{
			nodeType = TYPE_REPORT_FILTER;
		}
	}
	
	/**
	 * An unset conjunction reads as AND. The setter accepts only the exact uppercase AND or OR, so
	 * "and" or null is ignored and the previous value stays.
	 */
	@JsonProperty("conjunction")	
	public String getConjunction() {
		return conjunction == null ? "AND" : conjunction;
	}

	@JsonProperty("conjunction")	
	public void setConjunction(String v) {
		if (v != null && (v.equals("AND") || v.equals("OR")))
			conjunction = v;
	}
	
    @JsonProperty("fields")	
	public List<FieldLinkRecord> getFields() {
		return fields;
	}
	@JsonProperty("fields")	
	public void setFields(List<FieldLinkRecord> value) {
		fields = value;
	}
	

	@JsonIgnore	
	public List<ColumnInfo2> getColumnRefs() {
		return columnRefs;
	}

	@JsonIgnore	
	public void setColumnRefs(List<ColumnInfo2> value) {
		columnRefs = value;
	}

    @JsonProperty("right_fields")	
	public List<FieldLinkRecord> getRightFields() {
		return rightFields;
	}
	@JsonProperty("right_fields")	
	public void setRightFields(List<FieldLinkRecord> value) {
		rightFields = value;
	}

	@JsonIgnore	
	public FilterCondition getParent() {
		return parent;
	}

	@JsonIgnore	
	public void setParent(FilterCondition v) {
		parent = v;
	}

	@JsonProperty("children")	
	public List<FilterCondition> getChildren() {
		return children;
	}
	@JsonProperty("children")	
	public void setChildren(List<FilterCondition> v) {
		children = v;
	}	

	@JsonProperty("values")	
	public List<ElementValue> getValues() {
		return values;
	}

	@JsonProperty("values")	
	public void setValues(List<ElementValue> v) {
		values = v;
	}

	@JsonIgnore	
	public LinkFieldEntry getBinding() {
		return binding;
	}

	@JsonIgnore	
	public void setBinding(LinkFieldEntry v) {
		binding = v;
	}

	
	/**
	 * Returns null for any nodeType outside the eight constants, including the default 0, so
	 * NON_NULL output then drops both nodename and ftype.
	 */
	@JsonProperty("nodename")	
	public String getNodeName() {
		String name = null;
	    switch(nodeType) {
            case TYPE_CONDITION: {
            	name = "condition";
            }
            break;
            case TYPE_GROUP: {
            	name = "group";
            }
            break;
            case TYPE_FILTER_DATA: {
            	name = "filterdata";
            }
            break;
            case TYPE_CELL: {
            	name = "cell";
            }
            break;
            case TYPE_FILTER_ROW: {
            	name = "filterrow";
            }
            break;
            case TYPE_FILTER_COLUMN: {
            	name = "filtercolumn";
            }
            break;
            case TYPE_MEASURE: {
            	name = "measure";
            }
			break;
            case TYPE_REPORT_FILTER: {
            	name = "reportfilter";
            }
			break;
        }
		return name;
	}

	/**
	 * Shares setFtype, so nodename and ftype are interchangeable on input.
	 */
	@JsonProperty("nodename")	
	public void setNodeName(String value) {
		setFtype(value);		
	}

	
	/**
	 * Creates the values list on first use; setCode and setValue also fill the normalized copies
	 * used by matching and rendering.
	 */
	@JsonIgnore	
	public ElementValue addValue(String code, String value, String valueFormat) {
		ElementValue v = new ElementValue();
		v.setCode(code);
		v.setValue(value);
		v.valueFormat = valueFormat;
		if (values == null) 
			values = new ArrayList<ElementValue>();
		values.add(v);
		return v;
	}	
	

	
	/**
	 * A missing operator counts as EQ, and any name not listed below is returned unchanged with
	 * opNot ignored.
	 */
	@JsonIgnore	
	public String toSqlOperator(Map<String, ParamField> parameters) { 
		String op = operator == null ? "EQ" : operator;
		
		// EQ becomes IN when there are several values or the referenced parameter holds several values
		if (op.equals("EQ") && values != null) { 
			
			boolean isIn = false;
			
			// Example: operator EQ with codes A and B gives IN, and opNot true then gives NOT IN.
			// With one value, IN is used only when its code names a parameter in the map whose
			// values list has more than one entry; a null map keeps EQ.
			if (values.size() > 1) {
				isIn = true;
			}
			else			
			if (values.size() == 1 && 
					   values.get(0).getNormalizedCode() != null) {
				String paramName = ScriptEvaluator.extractVariableName(values.get(0).getNormalizedCode(), true);
				if (paramName != null && parameters != null && parameters.containsKey(paramName)) {
					if (parameters.get(paramName).getValues().size() > 1) {
						isIn = true;
					}						
				}			
			}
			
			if (isIn) {
				op = "IN";
			}
			
		}
		
		// Each opNot case maps to the logical opposite, e.g. GT with opNot gives <=; NOTIN is
		// inverted the same way, so with opNot it yields IN.
		if (op.equals("EQ")) 
			op = opNot ? "<>" : "=";
		else
		if (op.equals("NE"))
			op = opNot ? "=" : "<>";
		else
		if (op.equals("GTE"))
			op = opNot ? "<" : ">=";
		else
		if (op.equals("GT"))
			op = opNot ? "<=" : ">";
		else
		if (op.equals("LTE"))
			op = opNot ? ">" : "<=";
		else
		if (op.equals("LT"))
			op = opNot ? ">=" : "<";
		else
		if (op.equals("IN"))
			op = opNot ? "NOT IN" : "IN";
		else
		if (op.equals("BETWEEN"))
			op = opNot ? "NOT BETWEEN" : "BETWEEN";
		else
        if (op.equals("EXISTS"))
            op = opNot ? "NOT EXISTS" : "EXISTS";
		else
        if (op.equals("NOTIN"))
            op = opNot ? "IN" : "NOT IN";
		return op;
	}			
	
	/**
	 * Numeric operators compare against the first value's normalized code and need isNumeric true,
	 * else they return false. in compares strings with every value, and any other operator,
	 * including null and eq, compares with the first value only; on those two paths normalizedVal
	 * must not be null.
	 */
	@JsonIgnore	
	public boolean matchesValue(boolean isNumeric, String normalizedVal) {
		if (values == null || values.isEmpty())
			return false;		
		
		boolean r = false;
		
		double dVal = CommonUtil.toDouble(normalizedVal);
		double dVal1 = CommonUtil.toDouble(values.get(0).getNormalizedCode());
		
		double dVal2 = Double.NaN;
		
		// Example: between with a single value leaves dVal2 as NaN, and any comparison with NaN is
		// false, so the result is false.
		if (values.size() > 1)
			dVal2 = CommonUtil.toDouble(values.get(1).getNormalizedCode());
				
		if ("gt".equalsIgnoreCase(operator))
			r = isNumeric && dVal != Double.NaN && dVal1 != Double.NaN && dVal > dVal1;
		else
		if ("gte".equalsIgnoreCase(operator))
			r = isNumeric && dVal != Double.NaN && dVal1 != Double.NaN && dVal >= dVal1;
		else
		if ("lt".equalsIgnoreCase(operator))
			r = isNumeric && dVal != Double.NaN && dVal1 != Double.NaN && dVal < dVal1;			
		else
		if ("lte".equalsIgnoreCase(operator))
			r = isNumeric && dVal != Double.NaN && dVal1 != Double.NaN && dVal <= dVal1;
		else
		if ("in".equalsIgnoreCase(operator)) {
			for (int i = 0, S = values.size(); i < S; i++) 
				if (normalizedVal.equals(values.get(i).getNormalizedCode())) {
					r = true;
					break;
				}					
		}
		else
		if ("between".equalsIgnoreCase(operator)) 
			r = isNumeric && dVal != Double.NaN && dVal1 != Double.NaN && dVal2 != Double.NaN && dVal >= dVal1 &&
 			    dVal <= dVal2;
        else
        if (!values.isEmpty())
            r = normalizedVal.equals(values.get(0).getNormalizedCode());
		return r;
	}			

	@JsonIgnore
	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}
	
	/**
	 * Groups join their children's non-empty results with a comma and newline; an empty group or a
	 * node of any other type returns null. Example: a condition on column REGION with no operator
	 * and two values whose normalized text is A and B renders "REGION IN (A,B)".
	 */
	@JsonIgnore	
	public String toExpression() {
		String r = null;
		if (this.nodeType == TYPE_GROUP && children != null && !children.isEmpty()) {
			for (int i = 0, S = children.size(); i < S; i++) {
				String subResult = children.get(i).toExpression();
				if (subResult != null && !subResult.isEmpty()) {
					if (r == null) {
						r = subResult;
					} 
					else {
						r += ",\n ";
						r += subResult;
					}
				}
			}			
		} 
		else 
		if (this.nodeType == TYPE_CONDITION && values != null && !values.isEmpty() && fields != null && !fields.isEmpty()) { 		
			r = fields.get(0).columnName;
			// Passing null means a single value that names a multi-valued parameter still renders
			// as =.
			r += " " + toSqlOperator(null) + " ";
			int S = values.size();
			if (S > 1)
				r += "(";
			for (int i = 0; i < S; i++) {
				// The normalized display value is preferred; an empty or null one falls back to
				// the normalized code.
				String val = values.get(i).getNormalizedValue();
				if (val == null || (val != null && val.isEmpty()))	 
					val = values.get(i).getNormalizedCode();
				if (i > 0)
					r += ",";
				r += val;
			}
			if (S > 1)
				r += ")";						
		}
		return r;
	}
	
	/**
	 * Walks the tree like toExpression but emits one ColumnHeader per condition, named after the
	 * first field's column, into the caller's list, which must not be null.
	 */
	@JsonIgnore	
	public void collectClauses(List<ColumnHeader> result) {
		if (this.nodeType == TYPE_GROUP && children != null && !children.isEmpty()) {
			for (int i = 0, S = children.size(); i < S; i++) {
				children.get(i).collectClauses(result);
			}			
		} 
		else 
		if (this.nodeType == TYPE_CONDITION && values != null && !values.isEmpty() && fields != null && !fields.isEmpty()) { 		
			ColumnHeader ch = new ColumnHeader();
			ch.name = fields.get(0).columnName;
			
			String r = "";
			
			int S = values.size();
			if (S > 1)
				r += "(";
			for (int i = 0; i < S; i++) {
				String val = values.get(i).getNormalizedValue();
				if (val == null || (val != null && val.isEmpty()))	 
					val = values.get(i).getNormalizedCode();
				if (i > 0)
					r += ",";
				r += val;
			}
			if (S > 1)
				r += ")";
			ch.setValue(r);
			result.add(ch);
		}
	}

	@JsonIgnore
	public Set<String> getNames() {
		return names;
	}

	@JsonIgnore
	public void setNames(Set<String> v) {
		names = v;
	}

	@JsonIgnore
	public int getPosition() {
		return position;
	}

	@JsonIgnore
	public void setPosition(int v) {
		position = v;
	}
	
}
