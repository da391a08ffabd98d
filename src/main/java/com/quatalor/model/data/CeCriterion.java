/*
 * Reuses Scale's criterion, value and unit mapping unchanged under its own type.
 */
package com.quatalor.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CeCriterion extends Scale {
}
