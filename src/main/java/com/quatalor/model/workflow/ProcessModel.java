package com.quatalor.model.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quatalor.model.ConnectionSettings;

/**
 * Content of a BPMN item: the process that ProcessEngineService deploys and starts under the
 * item's name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessModel extends ConnectionSettings {
}
