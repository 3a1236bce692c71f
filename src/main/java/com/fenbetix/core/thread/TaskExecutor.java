package com.fenbetix.core.thread;

import com.fenbetix.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A fixed set of daemon threads taking Runnables from one queue in order.
 */
public class TaskExecutor {
    /**
     * One queue for all threads; its monitor guards it and each execute wakes one waiting thread.
     */
    private LinkedList queue = new LinkedList();
    /**
     * The waiting tasks of each key whose tasks are running, by key.
     */
    private HashMap keyQueues = new HashMap();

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

    /**
     * Queues the task behind the earlier tasks of the same key: the tasks of one key run one at a
     * time, in the order they were queued, beside the tasks of other keys.
     */
    public void execute(final Object key, Runnable task) {
        synchronized (keyQueues) {
            LinkedList tasks = (LinkedList) keyQueues.get(key);
            // The key already has a runner, which picks this task up, so no second runner starts.
            if (tasks != null) {
                tasks.addLast(task);
                return;
            }
            tasks = new LinkedList();
            tasks.addLast(task);
            // The key stays mapped until its runner finds the list empty; that is what keeps a
            // key's tasks one at a time.
            keyQueues.put(key, tasks);
        }
        // One runner per key takes one pool thread for all of that key's tasks.
        execute(new Runnable() {
            public void run() {
                runAll(key);
            }
        });
    }

    /**
     * Runs the key's tasks until none is left, then drops the key.
     */
    private void runAll(Object key) {
        while (true) {
            Runnable task;
            synchronized (keyQueues) {
                LinkedList tasks = (LinkedList) keyQueues.get(key);
                // The empty check and the removal happen under the lock execute adds with, so no
                // added task is left without a runner.
                if (tasks.isEmpty()) {
                    keyQueues.remove(key);
                    // Wakes every waitFor; each rechecks its own key.
                    keyQueues.notifyAll();
                    return;
                }
                task = (Runnable) tasks.removeFirst();
            }
            try {
                // Run outside the lock so execute and the other keys are not blocked.
                task.run();
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
    }

    /**
     * Waits until the tasks queued under the key have all run.
     */
    public void waitFor(Object key) throws InterruptedException {
        synchronized (keyQueues) {
            while (keyQueues.containsKey(key)) {
                keyQueues.wait();
            }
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
                        // An interrupt ends the thread.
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
