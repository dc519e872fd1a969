import java.util.concurrent.CountDownLatch;

import com.dalvarel.MyConveyor.core.ConveyorProvider;
import com.dalvarel.MyConveyor.core.MyConveyor;
import com.dalvarel.MyConveyor.core.TaskRequest;
import com.dalvarel.MyConveyor.core.TaskType;
import com.dalvarel.MyConveyor.core.Tasker;
import com.dalvarel.MyConveyor.util.HeavyTaskRunner;

/**
 * Submits a few requests of each task type and one HeavyTaskRunner task, prints the thread that
 * ran each, then stops the conveyor so the program ends.
 */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		ConveyorProvider conveyor = MyConveyor.getInstance();
		TaskType[] types = TaskType.values();
		// Two requests per type plus the heavy task. For example, four types give 9.
		CountDownLatch done = new CountDownLatch(types.length * 2 + 1);
		for (TaskType type : types) {
			for (int i = 1; i <= 2; i++) {
				conveyor.execute(request(type, task(type + " #" + i, done)));
			}
		}
		HeavyTaskRunner.runTask(task("heavy task", done));
		// Waits first because stop clears queued text and download requests.
		done.await();
		// Without stop, the idle workers keep waiting on their queues.
		conveyor.stop();
	}

	static Tasker task(final String name, final CountDownLatch done) {
		return () -> {
			System.out.println(name + " ran on " + Thread.currentThread().getName());
			done.countDown();
		};
	}

	static TaskRequest request(final TaskType type, final Tasker task) {
		return new TaskRequest() {
			public TaskType getTaskType() {
				return type;
			}

			public Tasker getTask() {
				return task;
			}
		};
	}
}
