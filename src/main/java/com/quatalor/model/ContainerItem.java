package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Content of a report item, the container of the analysis sheets whose cells are loaded for it
 * (AnalysisPlan.cellFactory, passed on to FieldLoader.load).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContainerItem extends ConnectionSettings {
}
