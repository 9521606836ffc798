/*
 * Runs RhTask objects one at a time, in submission order, on a single pool thread with an
 * unbounded queue, and gives each task that queue so it can check for pending work.
 */
package com.melmeza.base.utils.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncTaskQueue {

    private ThreadPoolExecutor pool = null;

    public SyncTaskQueue() {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        pool = new ThreadPoolExecutor(1, 1, 3600, TimeUnit.SECONDS, queue);
    }

    public void run(RhTask task) {
        task.setQueue(pool.getQueue());
        pool.execute(task);
    }

}
