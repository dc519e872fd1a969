/*
 * A queued unit of work: its type picks the queue and its task runs.
 */
package com.dalvarel.MyConveyor.core;

public interface TaskRequest {

	public TaskType getTaskType();
	
	public Tasker getTask();
}
