/*
 * Exercises the TaskManager singleton with tasks whose doTask logs name@connectModel into a
 * thread-safe list. A task named blocker holds the worker on a latch so that later tasks queue up
 * behind it. The test checks that queued tasks then run one at a time, by priority and then by
 * arrival, under the model set when they run, while an UNNEED_RESPONSE task runs at once.
 */
package com.quameria.phonehelper;

import static org.junit.Assert.assertEquals;

import com.quameria.phonehelper.taskManager.BaseTask;
import com.quameria.phonehelper.taskManager.TaskManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);

    private BaseTask task(String name, int priority, TaskManager.TaskType type) {
        BaseTask task = new BaseTask(RuntimeEnvironment.getApplication(), "USB") {
            @Override
            protected Object doTask() {
                ran.add(name + "@" + connectModel);
                if ("blocker".equals(name)) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the catch cleared, so the worker thread
                        // can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
                return name;
            }
        };
        task.setPriority(priority);
        task.setTaskType(type);
        return task;
    }

    /**
     * Polls every 10 ms for at most 500 rounds (about 5 seconds) and returns quietly on timeout,
     * leaving the following assertion to fail.
     */
    private void awaitRan(int count) throws InterruptedException {
        for (int i = 0; i < 500 && ran.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void queuedTasksRunOneByOneByPriorityThenArrivalAndUnneededOnesAtOnce() throws Exception {
        TaskManager manager = TaskManager.getInstance();
        manager.start(false, "USB");
        List<Object> finished = Collections.synchronizedList(new CopyOnWriteArrayList<>());
        BaseTask blocker = task("blocker", 5, TaskManager.TaskType.NEED_RESPONSE);
        blocker.setTaskFinishListener(finished::add);
        manager.add(blocker);
        // Waits until blocker is running, so every task added below has to queue behind it.
        awaitRan(1);

        // dropped is added while blocker runs and before start(true, "USB"), and it never appears
        // in ran.
        manager.add(task("dropped", 5, TaskManager.TaskType.NEED_RESPONSE));
        manager.start(true, "USB");
        manager.add(task("low1", 1, TaskManager.TaskType.NEED_RESPONSE));
        manager.add(task("high", 9, TaskManager.TaskType.NEED_RESPONSE));
        manager.add(task("low2", 1, TaskManager.TaskType.NEED_RESPONSE));
        // The model switches to WIFI before release, so the queued tasks log @WIFI, while now, an
        // UNNEED_RESPONSE task, runs beside the blocked one and still logs @USB.
        manager.start(false, "WIFI");
        manager.add(task("now", 1, TaskManager.TaskType.UNNEED_RESPONSE));
        awaitRan(2);
        assertEquals(List.of("blocker@USB", "now@USB"), ran);

        release.countDown();
        awaitRan(5);
        // high (priority 9) runs before low1 and low2 (priority 1), and low1 runs before low2
        // because it arrived first.
        assertEquals(List.of("blocker@USB", "now@USB", "high@WIFI", "low1@WIFI", "low2@WIFI"), ran);
        // Only blocker has a finish listener, so finished holds just its result, the name string
        // it returned.
        assertEquals(List.of("blocker"), finished);
    }
}
