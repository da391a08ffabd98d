package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A style rule applied to cells of the sheet (styles).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StyleRequest extends JsonOptions {
    /** the cells it applies to: a code, or the field of a name and index with a formula */
    @JsonProperty("code")
    public String code;

    @JsonProperty("fieldname")
    public String fieldName;

    @JsonProperty("fieldindex")
    public int fieldIndex = -1;

    @JsonProperty("formula")
    public String formula;

    /** the style it takes the settings of that it does not set itself */
    @JsonProperty("stylename")
    public String styleName;

    @JsonProperty("header")
    public ColumnInfo header;

    @JsonProperty("data")
    public ColumnInfo data;

    /**
     * Takes from the other rule each setting this one does not have (a null rule gives none).
     */
    public void merge(StyleRequest other) {
        if (other == null) {
            return;
        }
        if (styleName == null) {
            styleName = other.styleName;
        }
        if (header == null) {
            header = other.header;
        }
        if (data == null) {
            data = other.data;
        }
        for (Map.Entry<String, Object> e : other.getProperties().entrySet()) {
            if (!getProperties().containsKey(e.getKey())) {
                setProperty(e.getKey(), e.getValue());
            }
        }
    }
}
