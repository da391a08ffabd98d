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
    /** an item to deploy or deployed: its path of uids, type name, path of names, modification date, and the deploy's status */
    @JsonProperty("fqp")
    public String fqp;
    /** type name of the item (MetadataObject.getTypeName; "Hierarchy" a hierarchy) */
    @JsonProperty("type")
    public String type;
    @JsonProperty("path")
    public String path;
    @JsonProperty("mdate")
    public long modifiedDate;
    @JsonProperty("status_code")
    public int statusCode;
    @JsonProperty("status_message")
    public String statusMessage;
    /** the item the field refers to: its uid, name, type name, path of names and the path in the reference repository */
    @JsonProperty("ref_uid")
    public String refUid;
    @JsonProperty("ref_name")
    public String refName;
    @JsonProperty("ref_type")
    public String refType;
    @JsonProperty("ref_fullpath")
    public String refFullPath;
    @JsonProperty("ref_path")
    public String refPath;

    /** type code of the item (MetadataObject.TYPE_*; 90 a hierarchy) */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public int getType() {
        return com.quatalor.igc.meta.MetadataObject.getTypeCode(type);
    }
}
