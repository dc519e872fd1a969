/*
 * Routes each TaskRequest by its TaskType to one of five Vector queues. Each queue has its own
 * ConveyorThread workers: six for logs, nine for text, nine for image downloads, one for uploads
 * and one for text-html. Workers start lazily on the first execute, and stop resets them so a
 * later execute starts fresh ones. Submitters append or insert under the queue's monitor and
 * notify a worker waiting on that monitor. Workers pop the head and run the task's onTask.
 */
package com.dalvarel.MyConveyor.core;

import java.util.Vector;

/**
 * 任务中间人，负责将外部任务分类转给各个自己的工作线程执行。
 * <p>程序入口，用户请求这里进去</p>
 */
public class MyConveyor implements ConveyorProvider {
	/*
	 ** 唯一实例
	 */
	private static final ConveyorProvider instance = new MyConveyor();
	private static final Object lock = new Object();
	/**
	 * The private constructor and the eager static instance mean every caller shares the same
	 * queues and workers.
	 */
	private MyConveyor() {}; 
	/*
	 ** 返回唯一实例
	 */
	public static ConveyorProvider getInstance() {
		return instance;
	}
	/*
	 ** 创建任务队列
	 */
	private final Vector<TaskRequest> reqTxtVec = new Vector<TaskRequest>();
	private final Vector<TaskRequest> reqImgVec = new Vector<TaskRequest>();
	private final Vector<TaskRequest> reqPostImgVec = new Vector<TaskRequest>();
	private final Vector<TaskRequest> reqEnquireVec = new Vector<TaskRequest>();
	private final Vector<TaskRequest> reqLogVec = new Vector<TaskRequest>();
	/*
	 ** 创建任务队列工作线程
	 */
	private ConveyorThread[] txtThreads = null;
	private ConveyorThread[] imgThreads = null;
	private ConveyorThread[] logThreads = null;
	private ConveyorThread postImgThreads = null;
	private ConveyorThread enquireThreads = null;
	/**
	 * 检查线程是否创建，未创建的则创建并启动
	 */
	private void checkThreads() {
		if (logThreads == null) {
			logThreads = new ConveyorThread[6];
			for (int i = 0; i < logThreads.length; i++) {
				logThreads[i] = new ConveyorThread(reqLogVec);
				logThreads[i].start();
			}
		}
		if (txtThreads == null) {
			txtThreads = new ConveyorThread[9];
			for (int i = 0; i < txtThreads.length; i++) {
				txtThreads[i] = new ConveyorThread(reqTxtVec);
				txtThreads[i].start();
			}
		}
		if (null == imgThreads) {
			imgThreads = new ConveyorThread[9];
			for (int i = 0; i < imgThreads.length; i++) {
				imgThreads[i] = new ConveyorThread(reqImgVec);
				imgThreads[i].setPriority(Thread.NORM_PRIORITY);
				imgThreads[i].start();
			}
		}
		if (null == postImgThreads) {
			postImgThreads = new ConveyorThread(reqPostImgVec);
			postImgThreads.start();
		}
		if (null == enquireThreads) {
			enquireThreads = new ConveyorThread(reqEnquireVec);
			enquireThreads.start();
		}
	}
	/**
	 * 按优先级提交任务：priority 为 1 时插到队首，为 2 时追加到队尾，其他值忽略。
	 * TASK_IMG_UPLOAD 与 TASK_TEXT_HTML 类型总是追加到队尾。
	 */
	public void execute(TaskRequest req, int priority) {
		// Routing runs under the instance lock, so it cannot interleave with stop; both take this
		// lock before a queue monitor, in the same order.
		synchronized (this) {
			checkThreads();
			if (TaskType.TASK_LOG == req.getTaskType()) {
				synchronized (reqLogVec) {
					switch (priority) {
					case PRIORITY_HIGH_PRIORITY:
						// Inserting at 0 jumps ahead of earlier high-priority requests too: high A
						// then high B means B runs first.
						reqLogVec.insertElementAt(req, 0);
						// One task was added, so waking a single waiting worker is enough.
						reqLogVec.notify();
						break;
					case PRIORITY_LOW_PRIORITY:
						reqLogVec.addElement(req);
						reqLogVec.notify();
						break;
					}
				}
			} else if (TaskType.TASK_IMG_DOWNLOAD == req.getTaskType()) {
				synchronized (reqImgVec) {
					switch (priority) {
					case PRIORITY_HIGH_PRIORITY:
						reqImgVec.insertElementAt(req, 0);
						reqImgVec.notify();
						break;
					case PRIORITY_LOW_PRIORITY:
						reqImgVec.addElement(req);
						reqImgVec.notify();
						break;
					}
				}
			} else if (TaskType.TASK_IMG_UPLOAD == req.getTaskType()) {
				synchronized (reqPostImgVec) {
					reqPostImgVec.addElement(req);
					reqPostImgVec.notify();
				}
			} else if (TaskType.TASK_TEXT_HTML == req.getTaskType()) {
				synchronized (reqEnquireVec) {
					reqEnquireVec.addElement(req);
					reqEnquireVec.notify();
				}
			} else {
				synchronized (reqTxtVec) {
					switch (priority) {
					case PRIORITY_HIGH_PRIORITY:
						reqTxtVec.insertElementAt(req, 0);
						reqTxtVec.notify();
						break;
					case PRIORITY_LOW_PRIORITY:
						reqTxtVec.addElement(req);
						reqTxtVec.notify();
						break;
					}
				}
			}
		}
	}
	/**
	 * 请求任务，按类型放入对应队列；其余类型插到文本队列的队首。
	 */
	public void execute(TaskRequest req) {
		// Only thread setup holds the instance lock; the insert below takes just the queue's
		// monitor.
		synchronized (this) {
			checkThreads();
		}
		if (TaskType.TASK_LOG == req.getTaskType()) {
			synchronized (reqLogVec) {
				reqLogVec.addElement(req);
				reqLogVec.notify();
			}
		} else if (TaskType.TASK_IMG_DOWNLOAD == req.getTaskType()) {
			synchronized (reqImgVec) {
				reqImgVec.addElement(req);
				reqImgVec.notify();
			}
		} else if (TaskType.TASK_IMG_UPLOAD == req.getTaskType()) {
			synchronized (reqPostImgVec) {
				reqPostImgVec.addElement(req);
				reqPostImgVec.notify();
			}
		} else if (TaskType.TASK_TEXT_HTML == req.getTaskType()) {
			synchronized (reqEnquireVec) {
				reqEnquireVec.addElement(req);
				reqEnquireVec.notify();
			}
		} else {
			synchronized (reqTxtVec) {
				// Text requests go to the head here, so with busy workers A, B, C submitted in
				// that order run as C, B, A.
				reqTxtVec.insertElementAt(req, 0);
				reqTxtVec.notify();
			}
		}
	}
	/**
	 * 取消下载任务
	 */
	public void cancel() {
		// Only pending downloads are removed; a task a worker has already taken keeps running.
		synchronized (reqImgVec) {
			reqImgVec.clear();
		}
	}
	/**
	 * 停止任务处理
	 */
	public void stop() {
		synchronized (this) {
			if (null != logThreads) {
				synchronized (reqLogVec) {
					for (int i = 0; i < logThreads.length; i++) {
						if (null != logThreads[i]) {
							// A worker leaves its loop at the next flag check; one inside onTask
							// finishes that task first.
							logThreads[i].running = false;
						}
					}
					// notifyAll wakes every waiting log worker so it rechecks the flags and
					// returns.
					reqLogVec.notifyAll();
					logThreads = null;
				}
			}
			if (null != txtThreads) {
				synchronized (reqTxtVec) {
					for (int i = 0; i < txtThreads.length; i++) {
						if (null != txtThreads[i]) {
							txtThreads[i].running = false;
						}
					}
					reqTxtVec.clear();
					reqTxtVec.notifyAll();
					txtThreads = null;
				}
			}
			if (null != imgThreads) {
				synchronized (reqImgVec) {
					for (int i = 0; i < imgThreads.length; i++) {
						if (null != imgThreads[i]) {
							imgThreads[i].running = false;
							// With draining false, image workers exit without emptying their
							// queue.
							imgThreads[i].draining = false;
						}
					}
					reqImgVec.clear();	//给出主动清除所有的图片下载请求
					reqImgVec.notifyAll();	//叫醒所有线程，以让它们退出 run
					imgThreads = null;
				}
			}
			if (null != postImgThreads) {
				// This is the same monitor as reqPostImgVec, which the worker waits on.
				synchronized (postImgThreads.reqVec) {
					postImgThreads.running = false;
					// With draining true, the single upload thread keeps taking queued uploads
					// after running is cleared. It exits only once the queue is empty, so no
					// pending upload is dropped.
					postImgThreads.draining = true; //确保提交文件不被废弃
					// There is only one upload worker, so notify reaches it if it is waiting.
					postImgThreads.reqVec.notify();
				}
				postImgThreads = null;
			}
			if (null != enquireThreads) {
				synchronized (enquireThreads.reqVec) {
					enquireThreads.running = false;
					enquireThreads.draining = false;
					enquireThreads.reqVec.notify();
				}
				enquireThreads = null;
			}
		}
	}
	/**
	 * Worker that takes the head of its shared queue and runs it; the running and draining flags,
	 * set by stop under the queue's monitor, decide when it exits.
	 */
	static class ConveyorThread extends Thread {
		/**
		 * Several workers can share one queue, so every access below holds its monitor.
		 */
		private Vector<TaskRequest> reqVec = null;

		public ConveyorThread(Vector<TaskRequest> reqVec) {
			this.reqVec = reqVec;
			this.setPriority(NORM_PRIORITY);
		}

		protected boolean running = true;
		protected boolean draining = false;

		@Override
		public void run() {
			TaskRequest currentRequest = null;
			boolean reconnect = false;

			// The loop continues while draining is set even after running is false, which drains
			// the queue before exit.
			while (running || draining) {
				if (!reconnect) {
					synchronized (reqVec) {
						// An empty queue either ends the thread, when it is stopped or draining,
						// or makes it wait for a notify from execute or stop.
						if (reqVec.size() <= 0) {
							if (draining || !running) {
								// A stopped thread ends here even if stop's notify came before it
								// waited. draining is cleared before returning, so a draining
								// thread ends once the queue is empty.
								draining = false;
								return;
							} else {
								try {
									reqVec.wait();
									// Re-checks the flags and the queue after waking, since
									// another worker may have taken the task first.
									continue;
								} catch (InterruptedException e) {
									// ignore
								}
							}
						} else {
							// The read and the removal happen under one monitor hold, so each task
							// goes to exactly one worker.
							currentRequest = reqVec.firstElement();
							reqVec.removeElementAt(0);
						}
					}
				}
				if (currentRequest != null) {
					// onTask runs outside the monitor, so submitters and other workers are not
					// blocked; an exception escaping it ends this thread.
					currentRequest.getTask().onTask();
				}
			} // end of while
		} // End of run
	} // End of ConveyorThread
}
