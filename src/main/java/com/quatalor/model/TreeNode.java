/*
 * Describes one node of a result tree for JSON transfer under one- or two-letter keys, omitting
 * null fields. It also holds a back-reference to its owning ResultRow, which is never serialized.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeNode{
    /**
     * -1 marks a row or column that has not been assigned; column uses the same default.
     */
    @JsonProperty(value="r")
    public int row=-1;

    @JsonProperty(value="c")
    public int column=-1;

    @JsonProperty(value="d")
    public int depth;

    @JsonProperty(value="p")
    public String prefix;

    @JsonProperty(value="m")
    public List<Integer> memberIndexes;

    @JsonProperty(value="po")
    public boolean pivotOnly;

    @JsonProperty(value="pc")
    public boolean pivotCollapsed;

    @JsonProperty(value="h")
    public boolean hidden;

    @JsonProperty(value="hm")
    public int hideMode;

    /**
     * Excluded from JSON and set only through setOwner, so a deserialized node has no owner until
     * one is assigned.
     */
    @JsonIgnore
    private ResultRow owner;

    @JsonIgnore
    public void setOwner(ResultRow owner){
        this.owner=owner;
    }

    @JsonIgnore
    public ResultRow getOwner(){
        return owner;
    }
}
