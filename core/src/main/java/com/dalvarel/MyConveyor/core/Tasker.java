/*
 * Unit of work whose onTask is called on a conveyor worker thread.
 */
package com.dalvarel.MyConveyor.core;

public interface Tasker {
	/**
	 * 执行任务
	 */
	public void onTask();

}
