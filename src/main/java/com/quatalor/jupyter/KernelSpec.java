/*
 * Default kernelspec entry for notebook metadata: a kernel named python3, shown as Python 3.
 */
package com.quatalor.jupyter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class KernelSpec {

    @JsonProperty("display_name")
    public String displayName = "Python 3";

    @JsonProperty("language")
    public String language = "python";

    @JsonProperty("name")
    public String name = "python3";
}
