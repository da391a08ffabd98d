/*
 * Jackson-bound learning settings whose field initializers act as defaults when a key is absent
 * from the JSON. Unknown keys are ignored, and null fields are skipped on output while primitive
 * fields are always written.
 */
package com.quatalor.learning.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LearningConfig {
    @JsonProperty(value = "algorithm")
    public String algorithm = "Hill climbing";
    @JsonProperty(value = "pfile")
    public String pFile = null;
    @JsonProperty(value = "alg_ind_test")
    public String indTest = null;
    @JsonProperty(value = "alg_metric")
    public String metric = "K2";
    @JsonProperty(value = "alg_alpha")
    public double alpha = 0.5;

    @JsonProperty(value = "learn_mode")
    public String learnMode = null;
    @JsonProperty(value = "model_net")
    public String modelNet = null;
    @JsonProperty(value = "use_model")
    public boolean useModel = false;
    @JsonProperty(value = "use_start_learn")
    public boolean useStartLearn = false;
    @JsonProperty(value = "allow_link_addition")
    public boolean allowLinkAddition = false;
    @JsonProperty(value = "allow_link_removal")
    public boolean allowLinkRemoval = false;
    @JsonProperty(value = "allow_link_inversion")
    public boolean allowLinkInversion = false;
    /**
     * The JSON key is spelled "descretize" and must be sent that way to bind.
     */
    @JsonProperty(value = "descretize")
    public String discretize = null;
    @JsonProperty(value = "treat_missing_val")
    public String treatMissingVal = null;
    @JsonProperty(value = "use_same_num_interval")
    public boolean useSameNumInterval = false;
    @JsonProperty(value = "same_num_interval")
    public int sameNumInterval = 2;
    @JsonProperty(value = "variable_use")
    public String variableUse = "all";
    @JsonProperty(value = "interactive_do")
    public boolean interactiveDo = false;
    @JsonProperty(value = "selected_header")
    public List<SelectedHeader> selectedHeaders;
}
