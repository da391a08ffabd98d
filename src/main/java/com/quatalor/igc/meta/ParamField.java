/*
 * A named parameter of a query or script: its kind (1 a report header value, 2 a query variable,
 * 3 the sheet name), and the values given to it, in the order they were set. Variables (kind 2)
 * are written into SQL through getFormattedValue, the other kinds are used as their raw text.
 */
package com.quatalor.igc.meta;

import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ParamField {

    private final int type;
    private String name;
    private final List<String> values = new ArrayList<String>();
    /**
     * "sql" marks values that are SQL text themselves (a table alias, ...); they are written
     * unquoted and unescaped.
     */
    private String format;
    /**
     * Set for parameters that take several values from a multi-value filter.
     */
    private boolean required = false;
    /**
     * Text shown for the parameter; set by the caller apart from the values.
     */
    public String displayValue;

    public ParamField(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parameters are kept in maps under their name.
     */
    public String getKey() {
        return name;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Adds one more value; a parameter given several values stands for a list (SQL IN). Null is
     * ignored.
     */
    public void setValue(String value) {
        if (value != null) {
            values.add(value);
        }
    }

    /**
     * Replaces all values by this one.
     */
    public void setStringValue(String value) {
        values.clear();
        setValue(value);
    }

    public void reset() {
        values.clear();
    }

    /**
     * The values as given, joined by ","; null when there is none.
     */
    public String getRawValue() {
        if (values.isEmpty()) {
            return null;
        }
        return String.join(",", values);
    }

    /**
     * The values for SQL of the dialect: escaped, each in single quotes when quoted is set (values
     * of format "sql" are written as they are), the one at index or, with index -1, all of them
     * joined by ",". Without any value the result is null, or the empty literal '' when the value
     * goes into a query set, whose SQL must stay complete.
     */
    public String getFormattedValue(boolean quoted, int index, int dialect, boolean forQuerySet) {
        List<String> formatted = new ArrayList<String>();
        boolean sql = "sql".equals(format);
        for (String v : values) {
            String s = sql ? v : CommonUtil.escapeForDialect(dialect, v);
            if (quoted && !sql) {
                s = "'" + s + "'";
            }
            formatted.add(s);
        }
        String ret = null;
        if (index > -1 && index < formatted.size()) {
            ret = formatted.get(index);
        } else if (index < 0 && !formatted.isEmpty()) {
            ret = String.join(",", formatted);
        }
        if (ret == null && forQuerySet) {
            ret = "''";
        }
        return ret;
    }
}
