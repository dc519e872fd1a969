/*
 * Task kinds; each value selects one of the conveyor's worker queues.
 */
package com.dalvarel.MyConveyor.core;

public enum TaskType {
	TASK_TEXT_HTML, TASK_IMG_DOWNLOAD, TASK_IMG_UPLOAD;
}
