package com.fenbetix.core.thread;

/**
 * A task run by a ThreadPool with the data it was made with.
 */
public interface PooledTask {
    /**
     * Runs the task on a pool thread.
     */
    void runIt(Object[] initData);

    /**
     * Returns the data passed to runIt.
     */
    Object[] getInitData();
}
