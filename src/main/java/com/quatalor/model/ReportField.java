/*
 * Describes one report field or prompt as a flat JSON bean: identity and tree keys, display and
 * layout flags, date selection bounds, initial values and free-form options. Only addInitialValue
 * carries logic; the defaultvalue pair discards input and always reads null, so that key never
 * appears in output because of NON_NULL.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportField {

	public @JsonProperty("operator") String operator;

	public @JsonProperty("name") String name;
	
	public @JsonProperty("objectid") String objectId;
	
	public @JsonProperty("nodepath") String nodePath;
	
	public @JsonProperty("fuid") String fuid;

    public @JsonProperty("parent_fuid") String parentFuid;

    public @JsonProperty("uid") String uid;
	
	public @JsonProperty("objtype") String objType;

    public @JsonProperty("title") String title;

	public @JsonProperty("type") String type;
	
	public @JsonProperty("isnecessary") boolean necessary;
	
	public @JsonProperty("f_t_dir") String fTDir;

    public @JsonProperty("description") String description;

    /**
     * Filled from JSON or through addInitialValue, which also normalizes each entry's code and
     * value.
     */
    public @JsonProperty("initial_values") List<ElementValue> initialValues;

	public @JsonProperty("objmerge") int objMerge = 0;
	
	public @JsonProperty("useprompt") boolean usePrompt;
	
	public @JsonProperty("showallvalue") boolean showAllValue;

	public @JsonProperty("hfilter") String hFilter;

	public @JsonProperty("valueformat") String valueFormat;

	public @JsonProperty("aname") String aName;

	public @JsonProperty("showpopup") boolean showPopup;

	public @JsonProperty("readonly") boolean readOnly;
	
	public @JsonProperty("ishidden") boolean hidden;

	public @JsonProperty("caseinsensitive") boolean caseInsensitive;
	
	public @JsonProperty("rangevalue") boolean rangeValue;

	public @JsonProperty("label") String label;

	public @JsonProperty("rangelabel") String rangeLabel;
	
	public @JsonProperty("defaultvalue") String getDefaultValue() {
		return null;
	}
	
	public @JsonProperty("defaultvalue") void setDefaultValue(String v) {		
	}
		
	/**
	 * Non-null defaults here and below are written out even when the input never set them, since
	 * NON_NULL excludes only nulls.
	 */
	public @JsonProperty("smode") String selectMode = "codevalue";	
	
	public @JsonProperty("crowindex") int crosstabIndex;		
	
	public @JsonProperty("start_row") boolean startRow;
	
	public @JsonProperty("merge_left") boolean mergeLeft;
	
	public @JsonProperty("auto_width") boolean autoWidth;
	
	public @JsonProperty("compcss") String compCss;

	public @JsonProperty("dateseltype") String dateSelType = "date";
	
	/**
	 * Stored as text and not evaluated in this class.
	 */
	public @JsonProperty("yearfrom") String yearFrom = "cyear-5";
	
	public @JsonProperty("yearto") String yearTo = "cyear";     
	
	public @JsonProperty("startdate") String startDate;
	
	public @JsonProperty("enddate") String endDate;

    public @JsonProperty("invokejs") String invokeJs;

    /**
     * Declared double, so fractional spans are kept; the default spans one column, while rowSpan
     * starts at 0.
     */
    public @JsonProperty("colspan") double colSpan = 1; //col span
	
	public @JsonProperty("colfullwidth") boolean colFullWidth = false; //full column width

	public @JsonProperty("rowspan") double rowSpan = 0; //row span
	
	public @JsonProperty("rowfullheight") boolean rowFullHeight = false; //full row height

    public @JsonProperty("showcondition") String showCondition;
	
	public @JsonProperty("pvalues") String pValues;

    public @JsonProperty("checkbuttonhor") boolean checkButtonHor;

    public @JsonProperty("showperiodselector") boolean showPeriodSelector;
	
	public @JsonProperty("tabid") String tabId;
	
	/**
	 * Three selector strings mapped from the s1a, s1b and s1c keys.
	 */
	public @JsonProperty("s1a") String selectorA;
	
	public @JsonProperty("s1b") String selectorB;
	
	public @JsonProperty("s1c") String selectorC;

    public @JsonProperty("codemapping") FieldLinkRecord codeMapping;

    public @JsonProperty("periodlist") List<ColumnHeader> periodList;

    public @JsonProperty("propagation") boolean propagation;

	/**
	 * Starts as an empty map so callers can add entries without a null check, unless JSON
	 * explicitly sets it to null.
	 */
	public @JsonProperty("options") Map<String, String> options = new HashMap<String, String>();

    public @JsonProperty("tabnames") String tabNames;

    /**
     * Creates the list even when code is null, so a call with a null code still leaves an empty
     * list behind.
     */
    @JsonIgnore
    public void addInitialValue(String code, String value) {
        if (initialValues == null) {
            initialValues = new ArrayList<ElementValue>();
        }
        // value may be null; only the code decides whether an entry is added.
        if (code != null) {
            ElementValue ev = new ElementValue();
            ev.setCode(code);
            ev.setValue(value);
            initialValues.add(ev);
        }        
    }

}
