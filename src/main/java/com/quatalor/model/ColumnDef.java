package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One field of a TableDef.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnDef {
    @JsonProperty("name")
    public String name;

    @JsonProperty("dbname")
    public String dbName;

    @JsonProperty("length")
    public int length;

    @JsonProperty("sourcetype")
    public String sourceType;

    /** the field is (part of) the key of its table */
    @JsonProperty("key")
    public boolean key;

    /** the column type a target database of the type (ConnectionManager.toDbType) keeps the field's values in */
    public String getSqlType(int dbType) {
        switch (String.valueOf(sourceType)) {
        case "double":
        case "currency":
        case "percent":
            return "DOUBLE PRECISION";
        case "int":
            return "INTEGER";
        case "boolean":
            return "BOOLEAN";
        case "date":
            return "DATE";
        case "datetime":
            return "TIMESTAMP";
        default:
            return "VARCHAR(" + (length > 0 ? length : 255) + ")";
        }
    }
}
