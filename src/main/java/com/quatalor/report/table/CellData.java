/*
 * Holds one table cell exchanged as JSON through Jackson: unknown keys are ignored when reading
 * and null fields are left out when writing, so a missing text, code or style list does not appear
 * in the output. colspan and rowspan are plain ints, so an absent span reads as zero.
 */
package com.quatalor.report.table;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CellData {
    private String text;
    private String code;
    @JsonProperty("style")
    public List<String> styles;

    @JsonProperty("colspan")
    public int colSpan;
    @JsonProperty("rowspan")
    public int rowSpan;

    @JsonProperty("text")
    public void setText(String value) {
        this.text = value;
    }

    @JsonProperty("text")
    public String getText() {
        return this.text;
    }

    @JsonProperty("code")
    public void setCode(String value) {
        this.code = value;
    }

    @JsonProperty("code")
    public String getCode() {
        return this.code;
    }
}
