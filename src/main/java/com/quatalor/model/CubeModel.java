package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Content of a cube: the data source it reads (primary link), its security filters, each with
 * the duties it applies to, and the measure settings its style request reads (SettingData).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CubeModel extends SettingData {
    @JsonProperty("source")
    private FieldLink primaryLink;

    @JsonProperty("relations")
    private List<FilterNode> relations;

    public FieldLink getPrimaryLink() {
        return primaryLink;
    }

    public List getRelations() {
        return relations;
    }
}
