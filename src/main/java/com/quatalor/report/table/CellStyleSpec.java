/*
 * Carries one named cell style read from JSON (font size, colours, alignment, number format) and
 * can also hold a POI workbook style, which is kept out of JSON in both directions.
 */
package com.quatalor.report.table;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CellStyleSpec {
    @JsonProperty("fontsize")
    public int fontSize;

    @JsonProperty("forecolor")
    public String foreColor;

    @JsonProperty("backcolor")
    public String backColor;

    @JsonProperty("textalign")
    public String textAlign;

    @JsonProperty("formatstring")
    public String formatString;

    /**
     * Excluded from JSON, so a workbook style can be attached to a spec without being serialized;
     * it stays null until setPoiStyle is called.
     */
    @JsonIgnore
    private XSSFCellStyle poiStyle;

    @JsonIgnore
    public XSSFCellStyle getPoiStyle() {
        return this.poiStyle;
    }

    @JsonIgnore
    public void setPoiStyle(XSSFCellStyle value) {
        this.poiStyle = value;
    }
}
