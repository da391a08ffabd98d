package com.quatalor.model;

import com.quatalor.authorization.UserSession;
import com.quatalor.query.execution.DataLoader;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Content of a data model (a cube model too, which ModelBuilder reads as the ModelTable it is):
 * its tables and the joins between their columns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataModel extends ModelTable {
    @JsonProperty("name")
    private String modelName;

    @JsonProperty("tables")
    public List<IndexInfo> tables = new ArrayList<IndexInfo>();

    @JsonProperty("joins")
    public List<ModelJoin> joins = new ArrayList<ModelJoin>();

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String resolveModelName(Connection con, DataLoader loader, UserSession em) {
        return modelName;
    }
}
