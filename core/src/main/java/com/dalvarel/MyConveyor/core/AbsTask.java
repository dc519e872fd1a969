/*
 * Base task request that reports TASK_TEXT_HTML and leaves subclasses to supply the task.
 */
package com.dalvarel.MyConveyor.core;

public abstract class AbsTask implements TaskRequest{
	public TaskType getTaskType()
	{
		return TaskType.TASK_TEXT_HTML;
	}
	public abstract Tasker getTask();
}
