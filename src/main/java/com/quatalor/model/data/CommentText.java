/*
 * Wraps a comment's text together with a showWhenOpeningNetwork flag. The text is the element's
 * own XML content and the JSON comment property, while the flag is an XML attribute.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommentText {
    @JsonProperty("showWhenOpeningNetwork")
    @JacksonXmlProperty(localName = "showWhenOpeningNetwork", isAttribute = true)
    public boolean showWhenOpeningNetwork;

    private String text;

    @JacksonXmlText
    @JsonProperty("comment")
    public void setText(String text) {
        this.text = text;
    }

    @JacksonXmlText
    @JsonProperty("comment")
    public String getText() {
        // Every read goes through CommonUtil.normalizeText, so serialised output carries the normalised
        // text while the field keeps exactly what setText stored.
        return com.quatalor.utility.CommonUtil.normalizeText(text);
    }
}
