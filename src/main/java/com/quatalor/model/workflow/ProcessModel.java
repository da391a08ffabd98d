package com.quatalor.model.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quatalor.model.ConnectionSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a BPMN item: the process that ProcessEngineService deploys and starts under the
 * item's name, its user tasks (names) one after the other.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessModel extends ConnectionSettings {

	public List<String> tasks = new ArrayList<String>();
}
