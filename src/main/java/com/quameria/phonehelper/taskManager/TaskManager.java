package com.quameria.phonehelper.taskManager;

import android.util.Log;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runs the tasks. NEED_RESPONSE tasks wait in a queue and run one at a time on one worker, highest
 * priority first and first come among equals, once start has been called; UNNEED_RESPONSE tasks
 * start at once on their own thread.
 */
public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();
    private static TaskManager instance;

    public enum TaskType {
        NEED_RESPONSE, UNNEED_RESPONSE
    }

    private final PriorityBlockingQueue<BaseTask> queue = new PriorityBlockingQueue<>(11, (task1, task2) -> {
        if (task1.getPriority() != task2.getPriority()) {
            return task2.getPriority() - task1.getPriority();
        }
        return Long.compare(task1.sequence, task2.sequence);
    });
    private long sequence = 0;
    private Thread worker;

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public synchronized void add(BaseTask task) {
        if (task.getTaskType() == TaskType.UNNEED_RESPONSE) {
            new Thread(task, task.getClass().getSimpleName()).start();
            return;
        }
        task.sequence = sequence++;
        queue.add(task);
    }

    /**
     * The queued tasks take connectModel and the worker runs; clearQueue first drops them.
     */
    public synchronized void start(boolean clearQueue, String connectModel) {
        if (clearQueue) {
            queue.clear();
        }
        for (BaseTask task : queue) {
            task.setConnectModel(connectModel);
        }
        if (worker == null) {
            worker = new Thread(this::work, TAG);
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void work() {
        while (true) {
            try {
                BaseTask task = queue.take();
                task.run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                Log.e(TAG, "work: ", e);
            }
        }
    }
}
