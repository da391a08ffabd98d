/*
 * Base of the content objects of metadata items (tables, columns, data models, data sets). The
 * content is read from the item's stored JSON; MetadataObject.fillContent then copies the item's
 * own fields (name, uid, type, path, access flags) onto it, and its attributes, the metadata
 * columns attrb1 to attrb5. Subclasses read and write those as numbered slots through
 * getAttrSafe and setAttr.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.quatalor.igc.meta.MetadataObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConnectionSettings {
    @JsonProperty("name")
    public String name;

    @JsonProperty("locale_name")
    public String localeName;

    /**
     * Metadata type code of the item (MetadataObject.metaType).
     */
    @JsonProperty("type")
    public int type;

    @JsonProperty("nodepath")
    public String nodePath;

    /** the path of names of the item and, for a folder, its items (as a deploy server answers them) */
    @JsonProperty("path")
    public String path;

    @JsonProperty("children")
    public List<FieldLinkRecord> children;

    /** the duties with access to the item (ItemSummary), written when content is exported with its security */
    @JsonProperty("permissions")
    public List<Object> permissions;

    @JsonProperty("description")
    public String description;

    @JsonProperty("uid")
    public String uid;

    @JsonProperty("pid")
    public String projectId;

    @JsonProperty("memo")
    public String memo;

    @JsonProperty("writable")
    public boolean writable;

    @JsonProperty("manage")
    public boolean manage;

    @JsonProperty("is_sub")
    public boolean isSub;

    @JsonProperty("sortseq")
    public int sortSeq;

    /**
     * Attribute slots keyed as in the metadata table: attrb1 to attrb5. Subclasses publish the
     * slots they use under their own JSON names, so the map itself is not written.
     */
    @JsonIgnore
    private Map<String, String> attributes;

    /** the type name of the item (MetadataObject) */
    @JsonIgnore
    public String getTypeName() {
        return MetadataObject.getTypeName(type);
    }

    public String getName() {
        return name;
    }

    /**
     * Takes a copy, so setAttr on this content does not change the metadata item's map. Null
     * clears all slots.
     */
    @JsonIgnore
    public void setAttributes(Map<String, String> attributes) {
        if (attributes == null) {
            this.attributes = null;
        } else {
            this.attributes = new HashMap<String, String>(attributes);
        }
    }

    /**
     * Value of slot index (attrb + index), or null when the slot or the whole map is not set.
     */
    @JsonIgnore
    public String getAttrSafe(int index) {
        if (attributes == null) {
            return null;
        }
        return attributes.get("attrb" + index);
    }

    @JsonIgnore
    public void setAttr(int index, String value) {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put("attrb" + index, value);
    }
}
