/*
 * Tests the conveyor singleton through its public calls. Most tests fill a pool with tasks that
 * block on a semaphore gate, queue recorder tasks behind them, then free the gate and check the
 * run order and the threads used. The recorder tasks report through three shared collections: ran
 * holds the order, ranOn maps each name to its thread, and done counts finished runs. Every gate
 * is also kept in a list so that tearDown can free any worker still blocked.
 */
package com.dalvarel.MyConveyor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.dalvarel.MyConveyor.util.HeavyTaskRunner;

/**
 * The library's jobs through MyConveyor.getInstance(), as a caller uses it. Workers are held by
 * tasks waiting on a gate; tasks record what they see and the test thread asserts it.
 */
public class MyConveyorTest {
	/**
	 * Index-aligned with POOL_SIZES, so TYPES[1], the download type, is tested with 9 workers;
	 * null stands for an untyped request.
	 */
	private static final TaskType[] TYPES = { TaskType.TASK_LOG, TaskType.TASK_IMG_DOWNLOAD,
			TaskType.TASK_IMG_UPLOAD, TaskType.TASK_TEXT_HTML, null };
	private static final int[] POOL_SIZES = { 6, 9, 1, 1, 9 };

	/**
	 * The same instance serves every test, so each test relies on tearDown to stop it and free its
	 * workers.
	 */
	private final ConveyorProvider conveyor = MyConveyor.getInstance();
	/**
	 * Synchronized because recorder tasks on several worker threads append to it at once.
	 */
	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Thread> ranOn = new ConcurrentHashMap<String, Thread>();
	/**
	 * Starts with no permits; each finished recorder task adds one, and awaitRuns takes them back.
	 */
	private final Semaphore done = new Semaphore(0);
	private final List<Semaphore> gates = new ArrayList<Semaphore>();

	@After
	public void tearDown() {
		conveyor.stop();
		for (Semaphore gate : gates) {
			// 100 permits is more than the largest pool, which has 9 workers, so every task
			// blocked on this gate gets through.
			gate.release(100);
		}
	}

	private static TaskRequest request(final TaskType type, final Tasker task) {
		return new TaskRequest() {
			public TaskType getTaskType() {
				return type;
			}

			public Tasker getTask() {
				return task;
			}
		};
	}

	/**
	 * The thread and the name are recorded before done is released, so once awaitRuns returns, ran
	 * and ranOn already hold every counted task.
	 */
	private Tasker task(final String name) {
		return () -> {
			ranOn.put(name, Thread.currentThread());
			ran.add(name);
			done.release();
		};
	}

	private TaskRequest recorder(TaskType type, String name) {
		return request(type, task(name));
	}

	private void awaitRuns(int count) throws InterruptedException {
		// Waits at most 5 seconds, so a task that is dropped or lost fails the test instead of
		// hanging it.
		assertTrue("tasks did not run", done.tryAcquire(count, 5, TimeUnit.SECONDS));
	}

	/**
	 * Appends tasks that each hold a worker of the type's pool until the gate lets them go, and
	 * waits until all of them hold one. Returns the held threads.
	 */
	private Set<Thread> occupy(TaskType type, int workers, final Semaphore gate) throws InterruptedException {
		// Each holder blocks its thread, so no thread can hold two of them. The set therefore ends
		// up with exactly workers distinct threads, or the latch below never reaches zero.
		final Set<Thread> held = ConcurrentHashMap.newKeySet();
		final CountDownLatch started = new CountDownLatch(workers);
		gates.add(gate);
		for (int i = 0; i < workers; i++) {
			conveyor.execute(request(type, () -> {
				held.add(Thread.currentThread());
				started.countDown();
				// The wait ignores interrupts, so only a permit from the gate ends it.
				gate.acquireUninterruptibly();
			}), ConveyorProvider.PRIORITY_LOW_PRIORITY);
		}
		// Every worker of the pool must be blocked before the test queues more requests; otherwise
		// those requests could start at once.
		assertTrue(type + " workers did not all start", started.await(5, TimeUnit.SECONDS));
		return held;
	}

	@Test
	public void executeRunsEachTypeOnItsOwnPool() throws InterruptedException {
		Semaphore gate = new Semaphore(0);
		List<Set<Thread>> pools = new ArrayList<Set<Thread>>();
		for (int i = 0; i < TYPES.length; i++) {
			pools.add(occupy(TYPES[i], POOL_SIZES[i], gate));
		}
		for (int i = 0; i < TYPES.length; i++) {
			// Each of these requests can only wait in its queue, because every worker is held.
			conveyor.execute(recorder(TYPES[i], "extra" + i));
		}
		gate.release(100);
		awaitRuns(TYPES.length);
		for (int i = 0; i < TYPES.length; i++) {
			// Every worker of the pool was held, so the extra request waited for one of them.
			assertTrue(TYPES[i] + " ran outside its pool", pools.get(i).contains(ranOn.get("extra" + i)));
		}
	}

	@Test
	public void priorityOneGoesToTheHeadTwoToTheTailOthersAreDropped() throws InterruptedException {
		// Log, download and untyped requests: the queues that take a priority.
		for (int i : new int[] { 0, 1, 4 }) {
			TaskType type = TYPES[i];
			ran.clear();
			Semaphore gate = new Semaphore(0);
			occupy(type, POOL_SIZES[i], gate);
			// Traced: tail is appended, dropped with priority 3 never enters, head goes in front,
			// and last is appended. The queue then reads head, tail, last.
			conveyor.execute(recorder(type, "tail"), 2);
			conveyor.execute(recorder(type, "dropped"), 3);
			conveyor.execute(recorder(type, "head"), 1);
			conveyor.execute(recorder(type, "last"), 2);
			// One freed worker drains the queue alone, in the queue's order.
			gate.release(1);
			awaitRuns(3);
			assertEquals(type + " order", Arrays.asList("head", "tail", "last"), ran);
			// Frees the rest of this pool before the loop moves on to the next type.
			gate.release(100);
		}
	}

	@Test
	public void untypedRequestsRunNewestFirst() throws InterruptedException {
		Semaphore gate = new Semaphore(0);
		occupy(null, 9, gate);
		conveyor.execute(recorder(null, "first"));
		conveyor.execute(recorder(null, "second"));
		conveyor.execute(recorder(null, "third"));
		gate.release(1);
		awaitRuns(3);
		// With no priority given, each untyped request goes in front of the earlier ones.
		assertEquals(Arrays.asList("third", "second", "first"), ran);
	}

	@Test
	public void uploadAndEnquireRequestsAppendWhateverThePriority() throws InterruptedException {
		for (TaskType type : new TaskType[] { TaskType.TASK_IMG_UPLOAD, TaskType.TASK_TEXT_HTML }) {
			ran.clear();
			Semaphore gate = new Semaphore(0);
			occupy(type, 1, gate);
			// Priorities 2, 1 and 3 make no difference here; even the 3 request runs, so all three
			// count.
			conveyor.execute(recorder(type, "first"), 2);
			conveyor.execute(recorder(type, "second"), 1);
			conveyor.execute(recorder(type, "third"), 3);
			gate.release(1);
			awaitRuns(3);
			assertEquals(type + " order", Arrays.asList("first", "second", "third"), ran);
		}
	}

	@Test
	public void cancelDropsQueuedDownloadsWhileRunningOnesFinish() throws InterruptedException {
		Semaphore gate = new Semaphore(0);
		Set<Thread> running = occupy(TaskType.TASK_IMG_DOWNLOAD, 9, gate);
		conveyor.execute(recorder(TaskType.TASK_IMG_DOWNLOAD, "queued"));
		conveyor.execute(recorder(TaskType.TASK_IMG_DOWNLOAD, "queued too"), 1);
		// Clears both queued downloads while the nine held tasks are still running.
		conveyor.cancel();
		gate.release(100);
		conveyor.execute(recorder(TaskType.TASK_IMG_DOWNLOAD, "after"));
		awaitRuns(1);
		// Only after counts, so neither queued request ran, even after the gate freed the workers.
		assertEquals(Arrays.asList("after"), ran);
		// A worker whose task was running at cancel() finished it and went on.
		assertTrue(running.contains(ranOn.get("after")));
	}

	@Test
	public void stopEndsTheWorkersAndTheNextExecuteStartsFreshOnes() throws InterruptedException {
		for (int i = 0; i < TYPES.length; i++) {
			conveyor.execute(recorder(TYPES[i], "before" + i));
		}
		awaitRuns(TYPES.length);
		conveyor.stop();
		for (int i = 0; i < TYPES.length; i++) {
			Thread worker = ranOn.get("before" + i);
			// Waits up to 5 seconds for the worker to end after stop().
			worker.join(5000);
			assertFalse(TYPES[i] + " worker still alive after stop()", worker.isAlive());
		}
		for (int i = 0; i < TYPES.length; i++) {
			// The same singleton must accept new work after stop().
			conveyor.execute(recorder(TYPES[i], "after" + i));
		}
		awaitRuns(TYPES.length);
	}

	@Test
	public void stopDropsQueuedTextAndDownloadsButQueuedUploadsStillRun() throws InterruptedException {
		Semaphore gate = new Semaphore(0);
		occupy(TaskType.TASK_IMG_UPLOAD, 1, gate);
		occupy(TaskType.TASK_IMG_DOWNLOAD, 9, gate);
		occupy(null, 9, gate);
		conveyor.execute(recorder(TaskType.TASK_IMG_UPLOAD, "upload"));
		conveyor.execute(recorder(TaskType.TASK_IMG_DOWNLOAD, "download"));
		conveyor.execute(recorder(null, "text"));
		conveyor.stop();
		gate.release(100);
		awaitRuns(1);
		// Fresh workers take whatever was left queued before the tasks appended here hold them.
		occupy(TaskType.TASK_IMG_DOWNLOAD, 9, new Semaphore(0));
		occupy(null, 9, new Semaphore(0));
		// Checked only after the fresh workers are held, so a leftover download or text task would
		// already have run.
		assertEquals(Arrays.asList("upload"), ran);
	}

	@Test
	public void heavyTaskRunnerRunsTasksOnTheEnquireThreadInOrder() throws InterruptedException {
		// Runs first, so that the enquire thread is known and has recorded its task ahead of the
		// heavy tasks.
		conveyor.execute(recorder(TaskType.TASK_TEXT_HTML, "enquire"));
		HeavyTaskRunner.runTask(task("first"));
		HeavyTaskRunner.runTask(task("second"));
		HeavyTaskRunner.runTask(task("third"));
		awaitRuns(4);
		assertEquals(Arrays.asList("enquire", "first", "second", "third"), ran);
		for (String name : ran) {
			assertSame(ranOn.get("enquire"), ranOn.get(name));
		}
	}

	@Test
	public void absTaskSubclassGoesToTheEnquireQueue() throws InterruptedException {
		conveyor.execute(recorder(TaskType.TASK_TEXT_HTML, "enquire"));
		// Only getTask is overridden, and the assertion below expects the enquire thread to run
		// it.
		conveyor.execute(new AbsTask() {
			public Tasker getTask() {
				return task("abs");
			}
		});
		awaitRuns(2);
		assertSame(ranOn.get("enquire"), ranOn.get("abs"));
	}
}
