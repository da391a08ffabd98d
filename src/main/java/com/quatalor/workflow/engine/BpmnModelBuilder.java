package com.quatalor.workflow.engine;

import com.quatalor.model.workflow.ProcessModel;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;

/**
 * Turns a process item into the BPMN model the engine deploys: one process, keyed by the item's
 * name, that runs from its start to its end.
 */
public class BpmnModelBuilder {

	public static BpmnModel build(ProcessModel model) {
		Process process = new Process();
		process.setId(model.name);
		process.setName(model.name);

		StartEvent start = new StartEvent();
		start.setId("start");
		EndEvent end = new EndEvent();
		end.setId("end");
		process.addFlowElement(start);
		process.addFlowElement(end);
		process.addFlowElement(new SequenceFlow("start", "end"));

		BpmnModel bpmnModel = new BpmnModel();
		bpmnModel.addProcess(process);
		return bpmnModel;
	}
}
