package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A column that links to the field of another table, as a filter condition is bound to it
 * (FilterCondition.getBinding). It is described like any other column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LinkFieldEntry extends ColumnInfo2 {
}
