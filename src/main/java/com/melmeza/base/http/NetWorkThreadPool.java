/*
 * Runs network work off the calling thread on two kinds of executor: a shared pool of five daemon
 * threads, reached through the eager singleton, and a single-thread executor made on first use
 * that runs its tasks one at a time in submission order. Both name their threads from a counter
 * kept per executor, so each thread can be told apart in traces.
 */
package com.melmeza.base.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络请求线程池：共享的多线程池，以及按提交顺序逐个执行的单线程池
 */
public class NetWorkThreadPool {

    private static final int POOL_SIZE = 5;

    private static final NetWorkThreadPool instance = new NetWorkThreadPool();

    private static ExecutorService singleThread;

    private final ThreadPoolExecutor pool;

    private NetWorkThreadPool() {
        // Core and maximum are both five and the queue is unbounded, so a sixth concurrent task
        // waits in the queue instead of starting a new thread, and execute never rejects for lack
        // of room.
        pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), newThreadFactory("NetWorkThreadPool"));
        // Idle threads end after a minute, so an app in the background keeps no network threads.
        pool.allowCoreThreadTimeOut(true);
    }

    public static NetWorkThreadPool getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * Tasks given to this executor run one after another in the order they were submitted.
     */
    public static synchronized ExecutorService getSingleThread() {
        if (singleThread == null) {
            singleThread = Executors.newSingleThreadExecutor(newThreadFactory("NetWorkSingleThread"));
        }
        return singleThread;
    }

    private static ThreadFactory newThreadFactory(final String name) {
        // Each factory has its own counter, so the pool's threads and the single thread are
        // numbered from 1 separately.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
