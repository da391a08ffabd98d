/*
 * Copies a Flowable task's id, name, assignee, process instance and creation time into plain
 * fields, which stay null until populate runs.
 */
package com.quatalor.model.workflow;

import com.quatalor.authorization.UserSession;

import java.util.Date;

import org.flowable.task.api.Task;

/**
 * One open task of a tenant's processes, as ProcessEngineService.listTasks answers it.
 */
public class TaskItem {

	public String id;
	public String name;
	public String assignee;
	public String processInstanceId;
	public Date createTime;

	/**
	 * Each call overwrites all five fields from the given task.
	 */
	public void populate(UserSession session, Task task) {
		this.id = task.getId();
		this.name = task.getName();
		this.assignee = task.getAssignee();
		this.processInstanceId = task.getProcessInstanceId();
		this.createTime = task.getCreateTime();
	}
}
