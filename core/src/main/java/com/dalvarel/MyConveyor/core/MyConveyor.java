/*
 * Runs submitted task requests on background worker threads, routing each request into one of four
 * shared queues by its task type. The first execute call starts the workers: three for reqTxtVec,
 * three for reqImgVec, and one each for reqPostImgVec and reqEnquireVec. Callers add a request and
 * notify under that queue's monitor. Each worker waits on its queue, removes the head and calls
 * onTask outside the lock. stop tells the workers to end, and a later execute starts a fresh set.
 */
package com.dalvarel.MyConveyor.core;

import java.util.Vector;

public class MyConveyor implements ConveyorProvider {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final ConveyorProvider instance = new MyConveyor();

	private static final Object lock = new Object();

	// 隐藏创建实例的方法
	private MyConveyor() {
	}

	/**
	 * 获取单例
	 * 
	 */
	public static ConveyorProvider getInstance() {
		return instance;
	}

	/**
	 * Each worker keeps a reference to its queue and locks it, so the queue's head is the next
	 * request a worker takes.
	 */
	private final Vector<TaskRequest> reqTxtVec = new Vector<TaskRequest>();
	private final Vector<TaskRequest> reqImgVec = new Vector<TaskRequest>();
	private final Vector<TaskRequest> reqPostImgVec = new Vector<TaskRequest>();
	private final Vector<TaskRequest> reqEnquireVec = new Vector<TaskRequest>();

	private ConveyorThread txtThreads[] = null;
	private ConveyorThread imgThreads[] = null;
	private ConveyorThread postImgThreads = null;
	private ConveyorThread enquireThreads = null;

	/**
	 * Runs under the monitor of this, so concurrent first calls start only one set of workers;
	 * fields that stop nulls are filled again here.
	 */
	private void checkThreads() {
		if (txtThreads == null) {
			txtThreads = new ConveyorThread[3];
			for (int i = 0; i < txtThreads.length; i++) {
				txtThreads[i] = new ConveyorThread(reqTxtVec);
				txtThreads[i].start();
			}
		}
		if (null == imgThreads) {
			imgThreads = new ConveyorThread[3];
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
	 * Priority matters only for downloads and the final branch. HIGH inserts at index 0 so the
	 * next free worker takes the request before older ones, LOW appends it, and any other value
	 * queues nothing. Uploads and TASK_TEXT_HTML requests are always appended.
	 */
	public void execute(TaskRequest req, int priority) {
		synchronized (this) {
			this.checkThreads();
			if (TaskType.TASK_IMG_DOWNLOAD == req.getTaskType()) {
				synchronized (reqImgVec) {
					switch (priority) {
					case PRIORITY_HIGH_PRIORITY:
						this.reqImgVec.insertElementAt(req, 0);
						reqImgVec.notify();
						break;
					case PRIORITY_LOW_PRIORITY:
						this.reqImgVec.addElement(req);
						reqImgVec.notify();
						break;

					default:
						break;
					}
				}
			} else if (TaskType.TASK_IMG_UPLOAD == req.getTaskType()) {
				synchronized (this.reqPostImgVec) {
					// add to post IMG
					this.reqPostImgVec.addElement(req);
					this.reqPostImgVec.notify();
				}
			} else if (TaskType.TASK_TEXT_HTML == req.getTaskType()) {
				synchronized (this.reqEnquireVec) {
					// add to txt html
					this.reqEnquireVec.addElement(req);
					this.reqEnquireVec.notify();
				}
			} else {

				synchronized (reqTxtVec) {
					switch (priority) {
					case PRIORITY_HIGH_PRIORITY:
						this.reqTxtVec.insertElementAt(req, 0);
						reqTxtVec.notify();
						break;
					case PRIORITY_LOW_PRIORITY:
						this.reqTxtVec.addElement(req);
						reqTxtVec.notify();
						break;

					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Without a priority, downloads are appended while the final branch inserts at the head. The
	 * monitor of this is released before the request is queued.
	 */
	public void execute(TaskRequest req) {
		synchronized (this) {
			this.checkThreads();
		}

		if (TaskType.TASK_IMG_DOWNLOAD == req.getTaskType()) {
			synchronized (reqImgVec) {
				this.reqImgVec.addElement(req);
				reqImgVec.notify();
			}
		} else if (TaskType.TASK_IMG_UPLOAD == req.getTaskType()) {
			synchronized (this.reqPostImgVec) {
				// add to post IMG
				this.reqPostImgVec.addElement(req);
				this.reqPostImgVec.notify();
			}
		} else if (TaskType.TASK_TEXT_HTML == req.getTaskType()) {
			synchronized (this.reqEnquireVec) {
				// add to txt html
				this.reqEnquireVec.addElement(req);
				this.reqEnquireVec.notify();
			}
		} else {

			synchronized (reqTxtVec) {
				this.reqTxtVec.insertElementAt(req, 0);
				reqTxtVec.notify();
			}
		}
	}

	/**
	 * Drops only requests still waiting; a download a worker has already taken keeps running.
	 */
	public void cancel() {
		// 清空图片下载列队
		synchronized (reqImgVec) {
			this.reqImgVec.clear();
		}

	}

	/**
	 * Text and download workers get both flags cleared and their queues emptied, so each ends at
	 * its next loop check. The upload worker gets draining set and keeps its queue, so it runs the
	 * remaining uploads before exiting. The enquiry worker exits on its next wake without running
	 * what is left in its queue.
	 */
	public void stop() {

		synchronized (this) {
			if (null != txtThreads) {
				synchronized (reqTxtVec) {
					for (int i = 0; i < txtThreads.length; i++) {
						if (null != txtThreads[i]) {
							txtThreads[i].running = false;
						}
					}
					this.reqTxtVec.clear();
					reqTxtVec.notifyAll();
					txtThreads = null;
				}
			}

			if (null != imgThreads) {
				synchronized (reqImgVec) {
					for (int i = 0; i < imgThreads.length; i++) {
						if (null != imgThreads[i]) {
							imgThreads[i].running = false;
							imgThreads[i].draining = false;
						}
					}
					this.reqImgVec.clear();
					reqImgVec.notifyAll();
					imgThreads = null;
				}
			}

			if (null != postImgThreads) {
				synchronized (postImgThreads.reqVec) {
					postImgThreads.running = false;
					postImgThreads.draining = true;
					postImgThreads.reqVec.notify();
				}
				postImgThreads = null;
			}

			if (null != this.enquireThreads) {
				synchronized (enquireThreads.reqVec) {
					enquireThreads.running = false;
					enquireThreads.draining = false;
					enquireThreads.reqVec.notify();
				}
				enquireThreads = null;
			}
		}
	}

	static class ConveyorThread extends Thread {
		private Vector<TaskRequest> reqVec = null;

		public ConveyorThread(Vector<TaskRequest> reqVec) {
			this.reqVec = reqVec;
			this.setPriority(Thread.NORM_PRIORITY);
		}

		protected boolean running = true;
		// 为true时，停止后仍继续处理列队中剩余的请求，列队为空再退出
		protected boolean draining = false;

		public void run() {
			TaskRequest currentRequest = null;
			boolean again = false;
			// With draining set, a worker exits only when its queue is empty; for example, two
			// uploads still queued at stop both run before it returns.
			while (running || draining) {
				if (!again) {
					synchronized (reqVec) {
						if (reqVec.size() <= 0) {
							if (draining || !running) {
								draining = false;
								return;
							}
							try {
								// Woken by notify from execute or stop; continue rechecks the
								// flags before a request is taken.
								reqVec.wait();
								continue;
							} catch (InterruptedException e) {

							}

						} else {
							currentRequest = reqVec.firstElement();
							reqVec.removeElementAt(0);
						}
					}
				}
				// An interrupted wait on an empty queue reruns the task left in currentRequest.
				if (currentRequest != null) {
					// Runs outside the queue lock so callers and other workers can use the queue
					// meanwhile.
					currentRequest.getTask().onTask();

				}
			}
		}
	}
}
