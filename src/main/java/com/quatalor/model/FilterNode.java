package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter of a report sheet: a condition on one field (kind 1: the field, the operator and its
 * values) or a group of filters (kind 2) joined by AND or OR (field).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterNode {
    @JsonProperty("kind")
    public int kind;

    /** AND or OR for a group */
    @JsonProperty("field")
    public String field;

    /** the condition is negated */
    @JsonProperty("flag")
    public boolean flag;

    /** comparison: EQ, LT, LTE, GT, GTE, IN, NOTIN, LIKE, BETWEEN, IS (or its symbol) */
    @JsonProperty("op")
    public String op;

    private List<Object> params;
    private List<FilterElement> elements;
    private List<FilterNode> children;
    private List<FieldLink> fieldLinks = new ArrayList<FieldLink>();
    private List<DutyRef> dutyIds;

    @JsonProperty("params")
    public List getParams() {
        return params;
    }

    @JsonProperty("params")
    public void setParams(List params) {
        this.params = params;
    }

    @JsonProperty("elements")
    public List getElements() {
        return elements;
    }

    @JsonProperty("elements")
    public void setElements(List<FilterElement> elements) {
        this.elements = elements;
    }

    @JsonProperty("children")
    public List getChildren() {
        return children;
    }

    @JsonProperty("children")
    public void setChildren(List<FilterNode> children) {
        this.children = children;
    }

    @JsonProperty("fields")
    public List<FieldLink> getFieldLinks() {
        return fieldLinks;
    }

    @JsonProperty("fields")
    public void setFieldLinks(List<FieldLink> fieldLinks) {
        this.fieldLinks = fieldLinks;
    }

    @JsonProperty("auth")
    public List getDutyIds() {
        return dutyIds;
    }

    @JsonProperty("auth")
    public void setDutyIds(List<DutyRef> dutyIds) {
        this.dutyIds = dutyIds;
    }
}
