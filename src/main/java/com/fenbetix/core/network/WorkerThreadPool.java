package com.fenbetix.core.network;

import com.fenbetix.core.thread.ThreadPool;

/**
 * The pool that runs a TcpSocketServer's clients, one thread each.
 */
class WorkerThreadPool extends ThreadPool {
}
