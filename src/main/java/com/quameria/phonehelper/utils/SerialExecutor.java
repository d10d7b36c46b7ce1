package com.quameria.phonehelper.utils;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialExecutor {
    final Queue<Thread> tasks = new LinkedBlockingQueue<>();
    final Executor executor ;
    Thread active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }


    public void addrun(Thread task) {
        tasks.add(task);
    }

    /**
     * start does not wait for the thread to end, so queued threads start back to back and may run
     * at once. Each queued thread adds one level of recursion.
     */
    public void execute( Thread thread) {

        try {
            thread.start();
        } finally {
            // The queue keeps draining even if start throws, e.g. for a thread already started.
            scheduleNext();
        }
    }

    public void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            execute(active);
        }
    }
}
