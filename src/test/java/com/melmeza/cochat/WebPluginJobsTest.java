package com.melmeza.cochat;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.LongConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The web page's plug-in actions, each called as a page calls it: through the web view's bridge object
 * (_cordovaNative.exec → PluginManager → MelmezaWebviewPlugin), its answer read from the script the app
 * sends back into the page. Robolectric's WebView runs no script, so the test plays the page's part.
 */
@RunWith(AppHost.class)
public class WebPluginJobsTest {

    private static final String USER = "13800000031";
    private static final String PASSWORD = "abc12345";
    private static StandInServer server;
    private static String appId;
    private static int calls;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        server.addUser(USER, PASSWORD, "王五", "总部");
        Map<String, Object> app = new HashMap<>();
        app.put("NAME", "报销");
        app.put("APP_CODE", "EXPENSE");
        app.put("ACCESS_URL", server.httpBase() + "/apps/expense/index.html");
        app.put("CLASS_NAME", "办公");
        appId = server.addApp(app);
    }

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
        LongConnection.getInstance().disconnect();
    }

    /** Logs in and opens the app's page the way its workbench tile does. */
    private static MelmezaWebViewActivity openApp() {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, USER, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        AppHost.run(1000);
        EMAppDef app = AppDefMgr.instance().getAppInCache(appId);
        assertNotNull("the app came with the login's sync", app);
        OpenUrlUtils.openInSso(main, WebviewParam.toParam2(app));
        Activity web = AppHost.next(main, 5000);
        assertTrue(String.valueOf(web), web instanceof MelmezaWebViewActivity);
        return (MelmezaWebViewActivity) web;
    }

    private static WebView webView(Activity web) {
        return (WebView) web.findViewById(100);
    }

    /** The page's exec(service, action, callbackId, args); returns the script the app answers with. */
    private static String exec(Activity web, String action, String args) {
        ShadowWebView shadow = Shadows.shadowOf(webView(web));
        Object bridge = shadow.getJavascriptInterface("_cordovaNative");
        assertNotNull("the engine exposes its bridge", bridge);
        String callbackId = "cb" + (++calls);
        try {
            Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
            exec.setAccessible(true);
            exec.invoke(bridge, "MelmezaWebviewPlugin", action, callbackId, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < 50; i++) {
            AppHost.run(100);
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"" + callbackId + "\"")) {
                return js.replace("\\/", "/");
            }
        }
        return null;
    }

    @Test
    public void localDataTablesAreSavedQueriedCountedAndRemoved() {
        MelmezaWebViewActivity web = openApp();
        String saved = exec(web, "saveData", "[\"T_TRIP\",{\"CITY\":\"上海\",\"DAYS\":\"3\"}]");
        assertTrue(saved, saved.contains(",true,1,") && saved.contains("上海"));
        exec(web, "saveDataArray", "[\"T_TRIP\",[{\"CITY\":\"北京\",\"DAYS\":\"2\"},{\"CITY\":\"广州\",\"DAYS\":\"5\"}]]");
        String found = exec(web, "getData", "[\"T_TRIP\",{\"CITY\":\"北京\"}]");
        assertTrue(found, found.contains("北京") && !found.contains("上海"));
        assertTrue(exec(web, "getDataCount", "[\"T_TRIP\",{}]").contains(",[3],"));
        exec(web, "removeData", "[\"T_TRIP\",{\"CITY\":\"上海\"}]");
        assertTrue(exec(web, "getDataCount", "[\"T_TRIP\",{}]").contains(",[2],"));
    }

    @Test
    public void singleSignOnLinkGetsATokenThatNamesTheUser() {
        MelmezaWebViewActivity web = openApp();
        String sso = server.httpBase() + "/melmeza_sso_listener.html?redirect_uri="
                + Uri.encode("#CURRENT_HOST#apps/expense/home.html");
        WebView view = webView(web);
        assertTrue(Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, sso));
        String loaded = null;
        for (int i = 0; i < 50 && (loaded == null || !loaded.contains("access_token")); i++) {
            AppHost.run(100);
            loaded = Shadows.shadowOf(view).getLastLoadedUrl();
        }
        assertTrue(loaded, loaded.startsWith(server.httpBase() + "/apps/expense/home.html?access_token="));
        Uri uri = Uri.parse(loaded);
        assertEquals(appId, uri.getQueryParameter("client_id"));
        assertEquals(EMSessionManager.getUserCode(), server.ssoUser(uri.getQueryParameter("access_token")));
    }

    @Test
    public void sessionDataComesFromTheLoggedInSession() {
        MelmezaWebViewActivity web = openApp();
        assertTrue(exec(web, "getServer", "[]").contains(server.httpBase()));
        String info = exec(web, "getUserInfo", "[]");
        assertTrue(info, info.contains("王五") && info.contains(EMSessionManager.getUserCode()));
        String icons = exec(web, "getUserIconUrl", "[{\"userCodes\":\"[\\\"" + EMSessionManager.getUserCode() + "\\\"]\"}]");
        assertTrue(icons, icons.contains(",true,1,") && icons.contains(EMSessionManager.getUserCode()));
    }
}
