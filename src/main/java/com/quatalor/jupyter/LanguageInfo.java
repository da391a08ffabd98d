/*
 * Default language_info block for a new notebook's metadata, describing a Python kernel; a file
 * read through Jackson replaces these values with its own.
 */
package com.quatalor.jupyter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LanguageInfo {

    @JsonProperty("file_extension")
    public String fileExtension = ".py";

    @JsonProperty("mimetype")
    public String mimetype = "text/x-python";

    @JsonProperty("name")
    public String name = "python";

    @JsonProperty("nbconvert_exporter")
    public String nbconvertExporter = "python";

    @JsonProperty("pygments_lexer")
    public String pygmentsLexer = "ipython3";

    @JsonProperty("version")
    public String version = "3.7.3";

    @JsonProperty("codemirror_mode")
    public Map< String, Object > codemirrorMode = new HashMap<>();

    /**
     * codemirror_mode is a nested object, so it is built as a map filled here with name ipython
     * and version 3.
     */
    public LanguageInfo() {

        codemirrorMode.put("name", "ipython");
        codemirrorMode.put("version", 3);
    }
}
