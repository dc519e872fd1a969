package com.dalvarel.MyConveyor.core;

/**
 * Queue selection depends only on the request's task type; priority applies to download and
 * fallback queues.
 */
public interface ConveyorProvider {

	/**
	 * 高优先级：请求插入列队头部
	 */
	public static final int PRIORITY_HIGH_PRIORITY = 1;
	/**
	 * 普通优先级：请求追加到列队尾部
	 */
	public static final int PRIORITY_LOW_PRIORITY = 2;

	/**
	 * 按任务类型把请求加入对应的列队执行
	 * 
	 * @param req
	 */
	public void execute(TaskRequest req);
	/**
	 * 添加有优先级的请求执行
	 * 
	 * @param req
	 * @param priority
	 *            1为紧急，2为普通
	 */
	public void execute(TaskRequest req, int priority);

	/**
	 * 取消所有待处理的图片下载请求
	 */
	public void cancel();
	/**
	 * 停止任务调度线程，并清空文本与图片下载列队中的任务请求
	 */
	public void stop();
}
