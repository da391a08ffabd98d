/*
 * Starts the BPMN process engine when the server starts with bpmn enabled. ProcessEngineService
 * builds its engine on the first getEngine call and its deploy and start methods use that engine
 * directly, so registerEngine makes that first call at startup.
 */
package com.quatalor.bpmn;

import com.quatalor.workflow.engine.ProcessEngineService;

import org.flowable.engine.ProcessEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmnHelper {
	private static final Logger LOG = LoggerFactory.getLogger(BpmnHelper.class);

	public static void registerEngine() {
		ProcessEngine engine = ProcessEngineService.getEngine();
		LOG.info("bpmn process engine {} registered", engine.getName());
	}
}
