package com.quatalor.analysis.report;

import com.quatalor.utility.CommonUtil;

/**
 * One named statistic of a Summary: its value and what it means.
 */
public class Statistic {
    private final String name;
    private double value = Double.NaN;
    private String description;

    Statistic(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public double numericValue() {
        return value;
    }

    /** the value as plain text, as the result tables show it */
    public String displayValue() {
        return CommonUtil.formatPlainNumber(value);
    }

    public String description() {
        return description;
    }

    void setValue(double value) {
        this.value = value;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
