/*
 * Logs a user in, writes an error log, then pushes the server's REMOTE_DESTORY event. The test
 * checks that the app goes back to a login screen, that the log directory is emptied and that an
 * alert gives the reason. endApp then closes the long connection and stops the test's server.
 */
package com.melmeza.cochat;

import android.app.Activity;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.cochat.login.activity.LoginBaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.function.eventlistener.LongConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The server's remote destroy. It wipes the app's data in the running process, so it
 * runs in a JVM of its own (each test class does), apart from the settings tests.
 */
@RunWith(AppHost.class)
public class RemoteDestroyJobTest {

    /**
     * Started inside the test and stopped in endApp, so each run has a server of its own.
     */
    private StandInServer server;

    @After
    public void endApp() {
        AppHost.run(500);
        LongConnection.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void remoteDestroyWipesTheLocalDataAndReturnsToLogin() {
        AppHost.grantPermissions();
        server = StandInServer.start();
        String userCode = server.addUser("13800000008", "abc12345", "吴九", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000008", "abc12345");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // Writes a log and waits, so the log directory holds a file for the wipe to remove.
        WriteErrorLogUtil.writeErrorLog("before the wipe");
        AppHost.run(1500);
        File logs = StorageHelper.getInstance().getLogPath();
        assertTrue(logs.list().length > 0);
        server.pushEvent(userCode, "REMOTE_DESTORY", Collections.<String, Object>emptyMap());
        Activity login = AppHost.next(main, 8000);
        assertTrue(String.valueOf(login), login instanceof LoginBaseActivity);
        // After the wipe the directory may be gone, which gives a null list, or it may be empty.
        String[] left = logs.list();
        assertTrue(left == null || left.length == 0);
        AppHost.run(300);
        assertEquals("本设备上的数据已被远程销毁，请重新登录",
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
