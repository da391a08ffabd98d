package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The result tables of the analyses of a sheet, in the order they were requested.
 */
public class ReportTables {
    @JsonProperty("tables")
    public List<ReportTable> tables = new ArrayList<ReportTable>();
}
