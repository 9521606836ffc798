package com.melmeza.cochat;

import com.melmeza.base.http.NetWorkThreadPool;
import com.melmeza.function.eventlistener.LongConnection;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;

import stubs.server.StandInServer;

/**
 * What the job tests share: the stand-in server a test class starts (and this stops after the class), the user's
 * grant of the app's permissions before each test, and the end of each test's app (its work in flight let run,
 * its socket closed). Its subclasses run with AppHost.
 */
public abstract class AppJobs {

    protected static StandInServer server;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void allow() {
        AppHost.grantPermissions();
    }

    /**
     * The app's server calls in flight are let finish (for up to 5 s) and their answers handled here: the pool
     * outlives the test, and an answer handled in the next test's start would reach an app that is not yet there.
     */
    @After
    public void endApp() {
        ThreadPoolExecutor pool;
        try {
            java.lang.reflect.Field field = NetWorkThreadPool.class.getDeclaredField("pool");
            field.setAccessible(true);
            pool = (ThreadPoolExecutor) field.get(NetWorkThreadPool.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        long end = System.currentTimeMillis() + 5000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        AppHost.run(500);
        LongConnection.getInstance().disconnect();
    }
}
