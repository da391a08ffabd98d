/*
 * Notebook metadata holding the kernelspec and language_info blocks, both created with defaults so
 * a new Notebook writes complete metadata.
 */
package com.quatalor.jupyter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Metadata {

    @JsonProperty("kernelspec")
    public KernelSpec kernelspec = new KernelSpec();

    @JsonProperty("language_info")
    public LanguageInfo languageInfo = new LanguageInfo();
}
