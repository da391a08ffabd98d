package com.quatalor.model;

import com.quatalor.db.pool.SqlStatement;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A report whose sheets read named SQL statements of their own instead of a data model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SqlReportModel extends ReportModel {
    @JsonProperty("source")
    public FieldLink source;

    @JsonProperty("statements")
    public List<SqlStatement> statements = new ArrayList<SqlStatement>();
}
