package com.fenbetix.core.thread;

import com.fenbetix.util.Logger;

import java.util.LinkedList;

/**
 * Runs PooledTasks on reused threads, at most maxThreads at once. runIt waits while that many
 * tasks are running.
 */
public class ThreadPool {
    protected int maxThreads = 10;
    /** Tasks running or waiting for a thread. */
    private int activeCount = 0;
    /** Live pool threads. */
    private int threadCount = 0;
    private LinkedList tasks = new LinkedList();
    private boolean running = false;
    private int threadNumber = 0;

    /**
     * Lets the pool take tasks.
     */
    public synchronized void start() {
        running = true;
    }

    /**
     * A limit of 0 or less makes runIt wait until shutdown.
     */
    public synchronized void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
        notifyAll();
    }

    /**
     * Returns the number of tasks running.
     */
    public synchronized int getActiveThreadCount() {
        return activeCount;
    }

    /**
     * Runs task.runIt(task.getInitData()) on a pool thread. Waits while maxThreads tasks are
     * running; a task given after shutdown is dropped.
     */
    public synchronized void runIt(PooledTask task) {
        // wait releases the monitor, so finishing tasks, setMaxThreads and shutdown can wake this
        // caller.
        while (running && activeCount >= maxThreads) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt while waiting drops the task.
                return;
            }
        }
        if (!running) {
            return;
        }
        // A task counts from queueing, so queued tasks already hold slots against maxThreads.
        activeCount++;
        tasks.addLast(task);
        // Every thread not running a task takes one from the queue, so a new thread is needed
        // only when the tasks outnumber the threads.
        if (threadCount < activeCount) {
            threadCount++;
            Thread t = new Thread("Pool Thread-" + (++threadNumber)) {
                public void run() {
                    work();
                }
            };
            t.setDaemon(true);
            t.start();
        } else {
            // Wakes the idle threads; one takes the task, the rest wait again.
            notifyAll();
        }
    }

    /**
     * Stops taking tasks and ends the idle threads; running tasks finish on their own.
     */
    public synchronized void shutdown() {
        running = false;
        notifyAll();
    }

    private void work() {
        while (true) {
            PooledTask task;
            synchronized (this) {
                // After shutdown the queue is still drained: a thread ends only once it is empty.
                // Interrupts are ignored and the loop checks again.
                while (running && tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (tasks.isEmpty()) {
                    // The count drops as the thread leaves, so a later runIt starts a new one.
                    threadCount--;
                    return;
                }
                task = (PooledTask) tasks.removeFirst();
            }
            try {
                task.runIt(task.getInitData());
            } catch (Throwable t) {
                Logger.error(t);
            } finally {
                synchronized (this) {
                    // Frees a slot for a runIt caller waiting on the limit.
                    activeCount--;
                    notifyAll();
                }
            }
        }
    }
}
