package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A highlight of a relational model: the cells of a column (by its key) take a style.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HighlightRule {
    @JsonProperty("column")
    public ColumnInfo2 column;

    @JsonProperty("columnkey")
    public String columnKey;

    @JsonProperty("style")
    public StyleRequest style;

    /** takes the settings of the template the rule does not set itself */
    public void applyStyle(StyleRequest template) {
        if (style == null) {
            style = new StyleRequest();
        }
        style.merge(template);
    }
}
