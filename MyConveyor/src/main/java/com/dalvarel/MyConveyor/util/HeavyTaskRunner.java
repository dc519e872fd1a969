/*
 * Wraps a Tasker as a TASK_TEXT_HTML request for the shared MyConveyor. That type is queued at the
 * tail for a single worker, so these tasks run one at a time, in submission order.
 */
package com.dalvarel.MyConveyor.util;

import com.dalvarel.MyConveyor.core.MyConveyor;
import com.dalvarel.MyConveyor.core.TaskRequest;
import com.dalvarel.MyConveyor.core.TaskType;
import com.dalvarel.MyConveyor.core.Tasker;

/**
 * <p>启动重任务处理线程</p>
 */
public class HeavyTaskRunner {
	/**
	 * 开始运行任务
	 * @param tasker 任务类
	 */
	public static void runTask(final Tasker tasker) {
		MyConveyor.getInstance().execute(new TaskRequest() {

			public TaskType getTaskType() {
				return TaskType.TASK_TEXT_HTML;
			}

			public Tasker getTask() {
				return tasker;
			}
			
		});
	}
}
