/*
 * Kinds of task MyConveyor uses to choose a request's queue.
 */
package com.dalvarel.MyConveyor.core;

/**
 * 任务类型，用于任务分类送除理队列
 */
public enum TaskType {
	TASK_TEXT_HTML,
	TASK_IMG_DOWNLOAD,
	TASK_IMG_UPLOAD,
	TASK_LOG
}
