package com.quatalor.workflow.engine;

import com.quatalor.model.workflow.ProcessModel;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;

/**
 * Turns a process item into the BPMN model the engine deploys: one process, keyed by the item's
 * name, that runs from its start through its user tasks, in order, to its end.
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
		String previous = "start";
		for (int i = 0; i < model.tasks.size(); i++) {
			UserTask task = new UserTask();
			task.setId("task" + i);
			task.setName(model.tasks.get(i));
			process.addFlowElement(task);
			SequenceFlow flow = new SequenceFlow(previous, task.getId());
			flow.setId("flow" + i);
			process.addFlowElement(flow);
			previous = task.getId();
		}
		SequenceFlow last = new SequenceFlow(previous, "end");
		last.setId("flow" + model.tasks.size());
		process.addFlowElement(last);

		BpmnModel bpmnModel = new BpmnModel();
		bpmnModel.addProcess(process);
		return bpmnModel;
	}
}
