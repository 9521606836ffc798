/*
 * Checks the app's start path against a StandInServer holding one user. A first start lands on the
 * login screen, and a correct login reaches MainActivity, where each of six tabs shows one
 * fragment. Wrong or empty input stays on login with a toast. A remembered login skips login on
 * the next SplashActivity launch, and the login call on EChatApp takes the main screen back to a
 * login screen. The small helpers only bind AppHost's calls to this class's server.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.melmeza.cochat.login.activity.LoginSecondActivity;
import com.melmeza.cochat.login.activity.MultiLoginActivity;
import com.melmeza.cochat.setting.activity.SplashActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: from SplashActivity through login to the main screen and back, against the stand-in server. */
@RunWith(AppHost.class)
public class StartTest extends AppJobs {

    private static final String USER = "13800000001";
    private static final String PASSWORD = "abc12345";

    @BeforeClass
    public static void startServer() throws Exception {
        // Replaces the inherited static server before any test runs; the single user lives for the
        // whole class.
        server = StandInServer.start();
        server.addUser(USER, PASSWORD, "张三", "总部");
    }

    private static Activity firstStart() {
        return AppHost.firstStart();
    }

    private static Activity logIn(Activity login, String user, String password) {
        return AppHost.logIn(login, server, user, password);
    }

    /**
     * Fails the test unless the login lands on MainActivity, so callers can use the cast result
     * directly.
     */
    private MainActivity loggedIn() {
        Activity main = logIn(firstStart(), USER, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    @Test
    public void firstStartShowsTheLoginScreen() {
        Activity login = firstStart();
        assertTrue(String.valueOf(login), login instanceof MultiLoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void loginReachesTheMainScreenAndEachTabShows() {
        MainActivity main = loggedIn();
        int[] tabs = {R.id.btn_conversation, R.id.btn_address_list, R.id.btn_discovery, R.id.btn_news, R.id.btn_setting,
                R.id.btn_information};
        for (int tab : tabs) {
            main.findViewById(tab).performClick();
            AppHost.run(300);
            // After each tab click exactly one fragment must be visible and must have built its
            // view; a count of 0 or 2 means the switch missed or another tab stayed shown.
            List<Fragment> shown = new ArrayList<Fragment>();
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    shown.add(fragment);
                }
            }
            assertEquals("tab " + main.getResources().getResourceEntryName(tab), 1, shown.size());
            assertNotNull(shown.get(0).getView());
        }
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnLogin() {
        Activity login = firstStart();
        // A null result is the failed-login case: no next screen came from the login screen.
        assertNull(logIn(login, USER, "wrong-password"));
        // The toast must carry the server's own error text, not a message of the app's.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("密码错误"));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void emptyNameOrPasswordGetsTheCodesOwnMessage() {
        Activity login = firstStart();
        // An empty name is refused with the app's own string resource, compared exactly.
        assertNull(logIn(login, "", PASSWORD));
        assertEquals(login.getString(R.string.User_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.username)).setText(USER);
        // The button is pressed again with the name now filled, so the answer must move on to the
        // password rule.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.Password_cannot_be_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondStartWithTheLoginRememberedGoesToTheMainScreen() {
        MainActivity main = loggedIn();
        // Finishing main without logging out keeps the login stored, so the next SplashActivity
        // launch must lead to MainActivity within 8000 ms.
        main.finish();
        AppHost.run(200);
        Activity activity = AppHost.next(AppHost.launch(SplashActivity.class, null), 8000);
        assertTrue(String.valueOf(activity), activity instanceof MainActivity);
    }

    @Test
    public void logoutBroadcastReturnsToLogin() {
        MainActivity main = loggedIn();
        // The login call with true and null arguments must move the main screen to a login screen;
        // either login activity is accepted.
        EChatApp.getInstance().gotoLoginActivity(null, true, null, null);
        Activity login = AppHost.next(main, 8000);
        assertTrue(String.valueOf(login), login instanceof LoginSecondActivity || login instanceof MultiLoginActivity);
    }
}
