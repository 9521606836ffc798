/*
 * Subclasses must set the shared static server in their own @BeforeClass, because stopServer
 * dereferences it with no null check. Any records a test adds stay on that server until the class
 * ends.
 */
package com.melmeza.cochat;

import com.melmeza.function.eventlistener.LongConnection;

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

    @After
    public void endApp() {
        AppHost.run(500);
        // This comes after the run so that work still in flight keeps its connection until it has
        // run.
        LongConnection.getInstance().disconnect();
    }
}
