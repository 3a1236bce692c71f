package com.fenbetix.core.thread;

import com.fenbetix.util.Logger;

import java.util.LinkedList;

/**
 * A fixed set of daemon threads taking Runnables from one queue in order.
 */
public class TaskExecutor {
    private LinkedList queue = new LinkedList();

    /**
     * Starts the threads, named name-1 ... name-threads.
     */
    public TaskExecutor(String name, int threads) {
        for (int i = 1; i <= threads; i++) {
            Thread t = new Thread(name + "-" + i) {
                public void run() {
                    work();
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Queues the task; a free thread runs it.
     */
    public void execute(Runnable task) {
        synchronized (queue) {
            queue.addLast(task);
            queue.notify();
        }
    }

    private void work() {
        while (true) {
            Runnable task;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                task = (Runnable) queue.removeFirst();
            }
            try {
                task.run();
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
    }
}
