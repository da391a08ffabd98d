/*
 * Base of the objects the server stores and hands back to the client without reading most of
 * their settings (the options of an analysis sheet, a report style, a screen template). Every JSON
 * property a subclass does not declare is kept here in its order and written out again, so loading
 * and saving one loses none of them.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonOptions {
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
