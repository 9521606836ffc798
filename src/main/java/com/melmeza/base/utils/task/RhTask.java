/*
 * Base for work submitted to SyncTaskQueue: run() calls execute(), then afterQueueIsEmpty() when
 * no task is waiting in the shared queue, and logs any exception instead of rethrowing it.
 */
package com.melmeza.base.utils.task;

import com.melmeza.base.log.EMLog;

import java.util.concurrent.BlockingQueue;

public abstract class RhTask implements Runnable {

    private BlockingQueue queue = null;

    public void setQueue(BlockingQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        try {
            execute();
            if (queue != null && queue.size() == 0) {
                afterQueueIsEmpty();
            }
        } catch (Exception e) {
            EMLog.e("RhTask", e.getMessage(), e);
        }
    }

    public abstract void afterQueueIsEmpty();

    public abstract void execute();

    public abstract String getType();

}
