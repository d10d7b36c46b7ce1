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
     * The thread's work runs on the executor, and the next queued thread goes only when it ends, so
     * queued threads run one after another.
     */
    public void execute( Thread thread) {

        executor.execute(() -> {
            try {
                thread.run();
            } finally {
                // The queue keeps draining even if the thread's work throws.
                scheduleNext();
            }
        });
    }

    public void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            execute(active);
        }
    }
}
