package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A link from a sheet, filter or data set to a metadata item by its uid: a field placed on a
 * sheet (FieldLoader.load loads the column it names), the cube or data set a sheet reads, or a
 * file of an imported table. columnName is the name the linked field is selected under in
 * queries and filter expressions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FieldLinkRecord {
    @JsonProperty("uid")
    public String uid;

    @JsonProperty("name")
    public String name;

    @JsonProperty("columnname")
    public String columnName;

    /** type code of the linked item (MetadataObject.TYPE_*; 90 a hierarchy) */
    @JsonProperty("type")
    public int type;

    public int getType() {
        return type;
    }
}
