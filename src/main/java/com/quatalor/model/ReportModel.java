package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A report as its queries are built from it: the sheets, the data sources they read and the
 * header values published to the queries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportModel {
    @JsonProperty("sheets")
    private List<ReportSheet> sheets = new ArrayList<ReportSheet>();

    @JsonProperty("datasources")
    private List<FieldLink> dataSourceLinks = new ArrayList<FieldLink>();

    @JsonProperty("header")
    private HeaderInfo headerInfo;

    public List getSheets() {
        return sheets;
    }

    public List getDataSourceLinks() {
        return dataSourceLinks;
    }

    public HeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HeaderInfo {
        @JsonProperty("headers")
        public List<HeaderItem> headers;
    }
}
