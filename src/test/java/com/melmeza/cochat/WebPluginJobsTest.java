package com.melmeza.cochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.cochat.app.activity.AppForServDetailActivity;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.tree.activity.TreeAcitivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.ui.activity.ScanActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.user.activity.AdviceActivity;
import com.melmeza.cochat.app.activity.AppForSubDetailActivity;
import com.melmeza.cochat.flowtrack.activity.FlowTrackMainActivity;
import com.melmeza.cochat.webview.activity.ChangeMelmezaWebViewActivity;
import com.melmeza.cochat.newflow.activity.DisplayFlowSettingActivity;
import com.melmeza.cochat.newflow.activity.MindListActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.em.EMGroupManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.net.Uri;
import android.webkit.WebView;

import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.function.em.EMSessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The web page's plug-in actions, each called as a page calls it: through the web view's bridge object
 * (_cordovaNative.exec → PluginManager → MelmezaWebviewPlugin), its answer read from the script the app
 * sends back into the page. Robolectric's WebView runs no script, so the test plays the page's part.
 */
@RunWith(AppHost.class)
public class WebPluginJobsTest extends AppJobs {

    /**
     * Login of the user every test signs in as. startServer registers this exact pair, so
     * AppHost.logIn in openApp only succeeds because both sides use these constants.
     */
    private static final String USER = "13800000031";
    private static final String PASSWORD = "abc12345";
    /**
     * Id the server returns for the expense app. Tests compare it with the client_id of the single
     * sign-on redirect, the APP_ID sent to showAppDetail and the data handed to the flow-setting
     * screen.
     */
    private static String appId;
    /**
     * User codes the server assigns to the two other users. They serve as group members, chat
     * partners and picker results, so tests never hard-code the server's code format.
     */
    private static String colleague1;
    private static String colleague2;
    /**
     * Static and never reset, so callback ids are unique across all tests in a run (cb1, cb2,
     * ...). answer looks only at the last evaluated script, and a fresh id keeps an older call's
     * answer from being mistaken for the current one.
     */
    private static int calls;

    /**
     * Runs once before any test, so every test shares the same users, app and workbench record;
     * tests only add to server state (groups, files) and must not rely on it being empty.
     */
    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        // Code of the user who logs in; it is only needed to key that user's workbench record
        // below.
        String me = server.addUser(USER, PASSWORD, "王五", "总部");
        colleague1 = server.addUser("13800000032", PASSWORD, "赵六", "总部");
        colleague2 = server.addUser("13800000033", PASSWORD, "钱七", "总部");
        // The app's fields as the server stores them. ACCESS_URL is on the server's own host, and
        // later tests depend on that: session cookies and bridge answers go only to pages of that
        // host.
        Map<String, Object> app = new HashMap<>();
        app.put("NAME", "报销");
        app.put("APP_CODE", "EXPENSE");
        app.put("ACCESS_URL", server.httpBase() + "/apps/expense/index.html");
        app.put("CLASS_NAME", "办公");
        appId = server.addApp(app);
        Map<String, Object> mine = new HashMap<>();
        mine.put("USER_CODE", me);
        mine.put("APP_IDS", Arrays.asList(appId));
        // openApp finds the tile by the app's NAME, so the name stored here and the text openApp
        // taps must match exactly.
        server.addRecord("CC_APP_MOBILE_WORK_USUALLY", "USER_CODE", mine); // an administrator puts it on the workbench
    }

    /** Logs in and opens the app's page from its workbench tile. */
    private static MelmezaWebViewActivity openApp() {
        // firstStart gives the launch screen, and logIn walks the login flow against this server.
        // The assertion message prints whichever activity came back, so a failed login shows the
        // screen it ended on.
        Activity main = AppHost.logIn(AppHost.firstStart(), server, USER, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // Tapping the workbench tile is expected to open the app's ACCESS_URL in a
        // MelmezaWebViewActivity; every test works through the activity returned here.
        Activity web = AppHost.openFromWorkbench(main, "报销");
        assertTrue(String.valueOf(web), web instanceof MelmezaWebViewActivity);
        return (MelmezaWebViewActivity) web;
    }

    /**
     * Every helper finds the page's web view by the view id 100. The cast fails at once if a view
     * with that id is not a WebView.
     */
    private static WebView webView(Activity web) {
        return (WebView) web.findViewById(100);
    }

    /** The page's exec(service, action, callbackId, args) for an action that answers nothing. */
    private static String act(Activity web, String action, String args) {
        // ShadowWebView records each object added with addJavascriptInterface, so this is the same
        // object a page script would reach as _cordovaNative.
        Object bridge = Shadows.shadowOf(webView(web)).getJavascriptInterface("_cordovaNative");
        assertNotNull("the engine exposes its bridge", bridge);
        // Pre-increment makes the first id cb1. The id is returned so callers can match the answer
        // or hand it to pick.
        String callbackId = "cb" + (++calls);
        try {
            // The bridge is called by reflection with the four-string exec signature a page uses.
            // setAccessible lets the call through even when the bridge's class or method is not
            // public.
            Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
            exec.setAccessible(true);
            exec.invoke(bridge, "MelmezaWebviewPlugin", action, callbackId, args);
        } catch (Exception e) {
            // Reflection failures, including an exception thrown inside exec itself, arrive
            // wrapped; rethrowing unchecked fails the test with the cause attached.
            throw new IllegalStateException(e);
        }
        // Gives the app a short run so work the plug-in posts starts before the caller checks for
        // started screens, toasts or dialogs.
        AppHost.run(200);
        return callbackId;
    }

    /** The page's exec for an action that answers; returns the script the app answers with. */
    private static String exec(Activity web, String action, String args) {
        // Only for actions that answer. For one that does not, answer polls its full budget and
        // returns null.
        return answer(web, act(web, action, args));
    }

    /** The script that answers the page's call with this callback id (null if none came). */
    private static String answer(Activity web, String callbackId) {
        // The app answers by evaluating script in the web view; the shadow keeps only the most
        // recent script, so polling it is the only way to see the answer.
        ShadowWebView shadow = Shadows.shadowOf(webView(web));
        // Up to 50 polls with AppHost.run(100) between them. An answer that comes later, or one
        // overwritten by a newer script before a poll, is reported as null.
        for (int i = 0; i < 50; i++) {
            String js = shadow.getLastEvaluatedJavascript();
            // The id is matched with its quotes, so "cb1" does not match inside "cb12". Answers
            // look like "cb7",true,1,[...] on success and "cbX",false,9,[...] on error, and the
            // assertions below test those pieces.
            if (js != null && js.contains("\"" + callbackId + "\"")) {
                return js.replace("\\/", "/");
            }
            AppHost.run(100);
        }
        return null;
    }

    /** The picker screen the last action started for a result hands this result back. */
    private static String pick(Activity web, String callbackId, Class<?> picker, Intent result) {
        // Waits for the action to start its picker. getNextStartedActivityForResult takes the
        // oldest request not yet taken from the shadow's queue.
        AppHost.run(300);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(web).getNextStartedActivityForResult();
        assertNotNull("a picker was started", request);
        // Comparing the component class name checks the action opened the expected picker, not
        // just any screen.
        assertEquals(picker.getName(), request.intent.getComponent().getClassName());
        // receiveResult delivers RESULT_OK with the given intent to the activity's
        // onActivityResult under the request code the action used. The plug-in then answers the
        // page, and that answer is read by the original callback id.
        Shadows.shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, result);
        return answer(web, callbackId);
    }

    @Test
    public void localDataTablesAreSavedQueriedCountedAndRemoved() {
        MelmezaWebViewActivity web = openApp();
        // The table name comes first, then the row as a JSON object; the answer echoes the saved
        // row.
        String saved = exec(web, "saveData", "[\"T_TRIP\",{\"CITY\":\"上海\",\"DAYS\":\"3\"}]");
        assertTrue(saved, saved.contains(",true,1,") && saved.contains("上海"));
        exec(web, "saveDataArray", "[\"T_TRIP\",[{\"CITY\":\"北京\",\"DAYS\":\"2\"},{\"CITY\":\"广州\",\"DAYS\":\"5\"}]]");
        // The filter object selects rows whose CITY equals the value, so only the row saved with
        // that city comes back.
        String found = exec(web, "getData", "[\"T_TRIP\",{\"CITY\":\"北京\"}]");
        assertTrue(found, found.contains("北京") && !found.contains("上海"));
        // Three rows: one from saveData plus two from saveDataArray. The empty filter counts them
        // all, and the count arrives as [3].
        assertTrue(exec(web, "getDataCount", "[\"T_TRIP\",{}]").contains(",[3],"));
        exec(web, "removeData", "[\"T_TRIP\",{\"CITY\":\"上海\"}]");
        // Removing by CITY deletes the single matching row, so the count drops from 3 to 2.
        assertTrue(exec(web, "getDataCount", "[\"T_TRIP\",{}]").contains(",[2],"));
    }

    @Test
    public void singleSignOnLinkGetsATokenThatNamesTheUser() {
        MelmezaWebViewActivity web = openApp();
        // Uri.encode keeps the redirect target, including its #CURRENT_HOST# marker and slashes,
        // as one redirect_uri value.
        String sso = server.httpBase() + "/melmeza_sso_listener.html?redirect_uri="
                + Uri.encode("#CURRENT_HOST#apps/expense/home.html");
        WebView view = webView(web);
        // True means the app handles this address itself instead of letting the web view load it;
        // the token request then runs in the background.
        assertTrue(Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, sso));
        String loaded = null;
        // Polls up to 50 times until the web view is told to load an address carrying the token.
        for (int i = 0; i < 50 && (loaded == null || !loaded.contains("access_token")); i++) {
            AppHost.run(100);
            loaded = Shadows.shadowOf(view).getLastLoadedUrl();
        }
        // #CURRENT_HOST# has been replaced by the server's base address and a slash, and the token
        // is appended as access_token.
        assertTrue(loaded, loaded.startsWith(server.httpBase() + "/apps/expense/home.html?access_token="));
        Uri uri = Uri.parse(loaded);
        assertEquals(appId, uri.getQueryParameter("client_id"));
        assertEquals(EMSessionManager.getUserCode(), server.ssoUser(uri.getQueryParameter("access_token")));
    }

    @Test
    public void sessionDataComesFromTheLoggedInSession() {
        MelmezaWebViewActivity web = openApp();
        // Each of these answers comes from the session set up by the login in openApp, not from
        // arguments.
        assertTrue(exec(web, "getServer", "[]").contains(server.httpBase()));
        String info = exec(web, "getUserInfo", "[]");
        assertTrue(info, info.contains("王五") && info.contains(EMSessionManager.getUserCode()));
        // userCodes is a string holding a JSON array, not an array, hence the doubled escaping.
        // The answer holds one entry, for the user's own code.
        String icons = exec(web, "getUserIconUrl", "[{\"userCodes\":\"[\\\"" + EMSessionManager.getUserCode() + "\\\"]\"}]");
        assertTrue(icons, icons.contains(",true,1,") && icons.contains(EMSessionManager.getUserCode()));
    }

    /** The session's cookies go into the app's own pages as they start, not into a page of another host. */
    @Test
    public void sessionCookiesGoOnlyIntoTheServersPages() {
        MelmezaWebViewActivity web = openApp();
        WebView view = webView(web);
        ShadowWebView shadow = Shadows.shadowOf(view);
        // A page of another host starts. String.valueOf turns a missing script into "null" so the
        // check still runs.
        shadow.getWebViewClient().onPageStarted(view, "https://news.example/today.html", null);
        AppHost.run(200);
        assertFalse(String.valueOf(shadow.getLastEvaluatedJavascript()).contains("setCookie('"));
        // A page under the server's base address gets the session cookie set by script as it
        // starts.
        shadow.getWebViewClient().onPageStarted(view, server.httpBase() + "/apps/expense/detail.html", null);
        AppHost.run(200);
        assertTrue(shadow.getLastEvaluatedJavascript(), shadow.getLastEvaluatedJavascript().contains("setCookie('JSESSIONID'"));
    }

    /** A page of another host, reached by a link on the app's page, opens in the web view but gets nothing through the bridge. */
    @Test
    public void anotherHostsPageGetsNothingThroughTheBridge() {
        MelmezaWebViewActivity web = openApp();
        WebView view = webView(web);
        String other = "https://news.example/today.html";
        // False means the web view loads this address itself; the app does not stop the link.
        assertFalse(Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, other));
        // Loading it makes the other host's page current, so the next bridge call appears to come
        // from that page.
        view.loadUrl(other); // the web view follows the link
        String info = exec(web, "getUserInfo", "[]");
        // The call is refused with the error form false,9 and no session data leaks into the
        // answer.
        assertTrue(info, info.contains(",false,9,") && !info.contains(EMSessionManager.getUserCode()));
    }

    /** The activity the last action started (not launched). */
    private static Intent started(Activity web) {
        // Shadows record started intents without launching them. getNextStartedActivity removes
        // the oldest one from the queue, so consecutive calls see consecutive starts.
        AppHost.run(300);
        Intent intent = Shadows.shadowOf(web).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        return intent;
    }

    private static boolean tapText(View view, String text) {
        // Depth-first search for the first TextView whose text equals the label exactly.
        // contentEquals also handles styled CharSequence text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Returns performClick's result, true only when a click listener ran. An assertion on
            // tapText therefore fails if the label is shown but not clickable.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void redFlagPluginAddsAndClearsTheAppsBadge() {
        MelmezaWebViewActivity web = openApp();
        // UNREAD arrives as the string "5" and is kept as the number 5 on the app's badge entry.
        assertTrue(exec(web, "addRedFlag", "[{\"APP_CODE\":\"EXPENSE\",\"UNREAD\":\"5\",\"RED_FLAG\":\"1\"}]").contains(",true,"));
        assertEquals(5, RedFlagEventMgr.instance().find("EXPENSE").getUnread());
        assertTrue(exec(web, "clearRedFlag", "[{\"APP_CODE\":\"EXPENSE\"}]").contains(",true,"));
        // Clearing removes the app's entry altogether, so the lookup returns null rather than a
        // zero count.
        assertEquals(null, RedFlagEventMgr.instance().find("EXPENSE"));
    }

    @Test
    public void groupIsCreatedOnTheServerAndAChatOpens() {
        MelmezaWebViewActivity web = openApp();
        String me = EMSessionManager.getUserCode();
        // userCodes is one comma-separated string and includes the creator's own code.
        String created = exec(web, "group_create", "[{\"userCodes\":\"" + me + "," + colleague1 + "," + colleague2
                + "\",\"groupName\":\"差旅小组\",\"desc\":\"报销\"}]");
        assertTrue(created, created.contains(",true,1,"));
        // The group code is the payload between the first [" and the first "]. For example,
        // "cb9",true,1,["G1"] yields G1; the callback id has no bracket before it.
        String code = created.substring(created.indexOf("[\"") + 2, created.indexOf("\"]"));
        // Creating the group through the bridge also fills the local group cache under that code.
        EMGroup group = EMGroupManager.getAllCachedGroups().get(code);
        assertNotNull(group);
        assertTrue(exec(web, "group_removeUsers", "[{\"groupId\":\"" + code + "\",\"userCodes\":\"" + colleague2 + "\"}]")
                .contains("true"));

        // Chat ids carry a prefix by kind: g__ plus the group code for a group, u__ plus the user
        // code for a single user.
        act(web, "startGroupChat", "[{\"GROUP_CODE\":\"" + code + "\",\"GROUP_NAME\":\"差旅小组\"}]");
        Intent chat = started(web);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g__" + code, chat.getStringExtra("id"));
        act(web, "startUserChat", "[{\"USER_CODE\":\"" + colleague1 + "\",\"USER_NAME\":\"赵六\"}]");
        assertEquals("u__" + colleague1, started(web).getStringExtra("id"));

        // The colleague removed above is added back, and success arrives as the string "true" in
        // the payload.
        assertTrue(exec(web, "group_addUsers", "[{\"groupId\":\"" + code + "\",\"userCodes\":\"" + colleague2 + "\"}]")
                .contains("[\"true\"]"));
        assertTrue(exec(web, "group_del", "[{\"groupId\":\"" + code + "\"}]").contains("[\"删除成功\"]"));
        // Deleting answers with a success message text and drops the group from the local cache.
        assertEquals(null, EMGroupManager.getAllCachedGroups().get(code));
    }

    @Test
    public void servDefIsCachedAndReadBack() {
        MelmezaWebViewActivity web = openApp();
        // value is a JSON text inside a string, stored as is under key. saveServDef answers with a
        // toast, not a script, so act is used.
        act(web, "saveServDef", "[{\"key\":\"OA_EXPENSE\",\"value\":\"{\\\"fields\\\":[\\\"AMOUNT\\\"]}\",\"digest\":\"d41d8\"}]");
        assertEquals("存储成功", ShadowToast.getTextOfLatestToast());
        // The stored value and its digest are read back separately under the same key.
        assertTrue(exec(web, "getServDefValue", "[{\"key\":\"OA_EXPENSE\"}]").contains("AMOUNT"));
        assertTrue(exec(web, "getServDefDigest", "[{\"key\":\"OA_EXPENSE\"}]").contains("[\"d41d8\"]"));
    }

    @Test
    public void loadingToastTitleMenuAndCloseChangeTheWindow() {
        MelmezaWebViewActivity web = openApp();
        act(web, "displayLoading", "[{\"text\":\"加载中\"}]");
        AppHost.run(300);
        // The latest dialog is the loading indicator shown for displayLoading; hideLoading answers
        // the page and dismisses it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        exec(web, "hideLoading", "[{}]");
        AppHost.run(300);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        act(web, "displayToast", "[{\"text\":\"已提交\"}]");
        assertEquals("已提交", ShadowToast.getTextOfLatestToast());

        act(web, "modifyWebViewTitle", "[{\"webTitle\":\"报销单\"}]");
        // The new title shows in the activity's title bar view, not only in the page.
        assertEquals("报销单", ((TextView) web.findViewById(R.id.title)).getText().toString());
        // The right bar button is enabled before the menu is set, and setRightTopMenu then labels
        // it with rightContent.
        act(web, "enableRightBarButtonItem", "[{\"enable\":true}]");
        exec(web, "setRightTopMenu", "[{\"rightContent\":\"提交\",\"menus\":[{\"eventName\":\"submit\"}]}]");
        assertTrue(tapText(screenOf(web), "提交"));
        AppHost.run(200);
        // Tapping the labelled button sends the menu's eventName back into the page, prefixed with
        // menu:.
        assertTrue(Shadows.shadowOf(webView(web)).getLastEvaluatedJavascript().contains("menu:submit"));

        act(web, "closeWindow", "[]");
        // closeWindow finishes the activity; isFinishing is true at once, before any destroy runs.
        assertTrue(web.isFinishing());
    }

    private static View screenOf(Activity activity) {
        // The decor view holds the whole window, title bar included, so tapText can reach bar
        // buttons as well as page overlays.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void listDialogReturnsTheChosenItem() {
        MelmezaWebViewActivity web = openApp();
        ShadowWebView shadow = Shadows.shadowOf(webView(web));
        // The item list arrives under data. The choice comes back as the one-element array ["退回"],
        // read from the last evaluated script rather than by callback id.
        act(web, "listdialog", "[{\"data\":[\"同意\",\"退回\"]}]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(tapText(dialog.getWindow().getDecorView(), "退回"));
        AppHost.run(300);
        assertTrue(shadow.getLastEvaluatedJavascript(), shadow.getLastEvaluatedJavascript().contains("[\"退回\"]"));

        // sheetNames is a string holding a JSON array of entries with name, key, user and
        // paramObj; the sheet shows each entry's name.
        String sheet = act(web, "showActionSheet", "[{\"sheetNames\":\"[{\\\"name\\\":\\\"转办\\\",\\\"key\\\":\\\"T1\\\","
                + "\\\"userCode\\\":\\\"" + colleague1 + "\\\",\\\"userName\\\":\\\"赵六\\\",\\\"paramObj\\\":\\\"[]\\\"}]\"}]");
        assertTrue(tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转办"));
        String picked = answer(web, sheet);
        // The answer names the tapped entry by its key and by its position in the list, 0 for the
        // first.
        assertTrue(picked, picked.contains("\"key\":\"T1\"") && picked.contains("\"index\":0"));
    }

    @Test
    public void pageOpensOtherWebViewsProfilesAppDetailsAndFlowScreens() {
        MelmezaWebViewActivity web = openApp();
        act(web, "openWebview", "[{\"url\":\"" + server.httpBase() + "/apps/expense/detail.html\",\"title\":\"明细\"}]");
        Intent other = started(web);
        assertEquals(MelmezaWebViewActivity.class.getName(), other.getComponent().getClassName());
        // openWebview starts another web view screen and passes the address through PARAM_URL
        // unchanged.
        assertEquals(server.httpBase() + "/apps/expense/detail.html", other.getStringExtra(MelmezaWebViewActivity.PARAM_URL));
        act(web, "openFile", "[{\"url\":\"" + server.httpBase() + "/file/report.pdf\",\"title\":\"报告\"}]");
        Intent file = started(web);
        assertEquals(MelmezaWebViewActivity.class.getName(), file.getComponent().getClassName());
        // For openFile only the start of the address is checked; the app may add to it.
        assertTrue(file.getStringExtra(MelmezaWebViewActivity.PARAM_URL).startsWith(server.httpBase() + "/file/report.pdf"));

        act(web, "showUserDetail", "[{\"USER_CODE\":\"" + colleague1 + "\"}]");
        Intent user = started(web);
        assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
        // The profile screen gets the user code in its userId extra.
        assertEquals(colleague1, user.getStringExtra("userId"));
        act(web, "showAppDetail", "[{\"APP_ID\":\"" + appId + "\"}]");
        String detail = started(web).getComponent().getClassName();
        // Either detail screen is accepted, since the shown code does not fix which one this app
        // type opens.
        assertTrue(detail, detail.equals(AppForServDetailActivity.class.getName()) || detail.equals(AppForSubDetailActivity.class.getName()));

        act(web, "showMindList", "[{\"mindData\":{\"deptType\":[],\"mindType\":[]}}]");
        assertEquals(MindListActivity.class.getName(), started(web).getComponent().getClassName());
        act(web, "displayFlowSetting", "[{\"NI_ID\":\"1\"}]");
        Intent setting = started(web);
        assertEquals(DisplayFlowSettingActivity.class.getName(), setting.getComponent().getClassName());
        // The flow-setting screen's data extra includes the current app's id even though the page
        // sent only NI_ID.
        assertTrue(setting.getStringExtra("data").contains(appId));
        act(web, "showFlowTrack", "[{\"title\":\"报销流程\"}]");
        assertEquals(FlowTrackMainActivity.class.getName(), started(web).getComponent().getClassName());
    }

    @Test
    public void pickersHandTheChoiceBackToThePage() {
        MelmezaWebViewActivity web = openApp();
        // needResult "1" asks for the scanned text back. The scanner's result extra is answered to
        // the page as a one-element array.
        String scanned = pick(web, act(web, "scanQRCode", "[{\"needResult\":\"1\"}]"), ScanActivity.class,
                new Intent().putExtra("result", "INV-2026-001"));
        assertTrue(scanned, scanned.contains("[\"INV-2026-001\"]"));

        // The selector returns parallel lists: position 0 of ids, names and USER_EMAIL describe
        // the same person.
        Intent people = new Intent().putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList(colleague1)))
                .putStringArrayListExtra("names", new ArrayList<>(Arrays.asList("赵六")))
                .putStringArrayListExtra("USER_EMAIL", new ArrayList<>(Arrays.asList("zhao@example.com")));
        String chosen = pick(web, act(web, "showOrgAddressSection", "[{}]"), UserSelectorActivity.class, people);
        assertTrue(chosen, chosen.contains(colleague1) && chosen.contains("赵六"));

        Intent place = new Intent().putExtra(GaoDeMapActivity.KEY_LATITUDE, 31.23).putExtra(GaoDeMapActivity.KEY_LONGITUDE, 121.47)
                .putExtra(GaoDeMapActivity.KEY_ADDRESS, "上海市黄浦区");
        String located = pick(web, act(web, "getLocation", "[{}]"), GaoDeMapActivity.class, place);
        // The answer carries the picked coordinate and the address as text.
        assertTrue(located, located.contains("经度：31.23") && located.contains("上海市黄浦区"));
    }

    /** The opinion screen opened with the page's recordings: cleared and saved, it hands the page their ids to delete. */
    @Test
    public void opinionClearedAndSavedHandsThePageItsRecordingsToDelete() {
        MelmezaWebViewActivity web = openApp();
        // The page hands in a recording as a file entry with _PK_ and FILE_SIZE, along with the
        // current opinion text.
        String callbackId = act(web, "displayMindInputDialog",
                "[{\"title\":\"审批意见\",\"content\":\"同意\",\"files\":[{\"_PK_\":\"rec-1\",\"FILE_SIZE\":\"7600\"}],\"customMindList\":[]}]");
        // started only records the intent, so the opinion screen is launched from it here to run
        // its buttons.
        Activity advice = AppHost.launch(AdviceActivity.class, started(web));
        // Clearing before saving drops the recording, and saving reports it to the page under
        // delFileIds so the page can delete it on its side.
        advice.findViewById(R.id.btn_clear_messages).performClick();
        advice.findViewById(R.id.btn_save_message).performClick();
        String answer = answer(web, callbackId);
        assertTrue(answer, answer != null && answer.contains("delFileIds") && answer.contains("rec-1"));
    }

    @Test
    public void viewerScreensOpenWithThePagesData() {
        MelmezaWebViewActivity web = openApp();
        act(web, "getDictTree", "[{}]");
        // getDictTree with no arguments opens the tree screen.
        assertEquals(TreeAcitivity.class.getName(), started(web).getComponent().getClassName());
        // the flow's handling history the page hands in
        act(web, "displayWorkFlowHistory", "[{\"title\":\"报销流程\",\"tasks\":[{\"taskName\":\"部门审核\","
                + "\"userName\":\"赵六\",\"opinion\":\"同意\"},{\"taskName\":\"财务复核\",\"userName\":\"钱七\",\"opinion\":\"已阅\"}]}]");
        // The history screen is actually launched, so its contents can be read; AppHost.next waits
        // up to 2000 for it.
        Activity history = AppHost.next(web, 2000);
        List<String> shown = new ArrayList<>();
        AppHost.visibleTexts(history.getWindow().getDecorView(), shown);
        // Both tasks' names, handlers and opinions appear, along with the title the page sent.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("报销流程", "部门审核", "赵六", "财务复核", "已阅")));
        // With only a title and no files, displayMindInputDialog still opens the opinion screen.
        act(web, "displayMindInputDialog", "[{\"title\":\"审批意见\"}]");
        assertEquals(AdviceActivity.class.getName(), started(web).getComponent().getClassName());
        act(web, "openLocation", "[{\"latitude\":\"31.23\",\"longitude\":\"121.47\",\"name\":\"总部\"}]");
        assertEquals(GaoDeMapActivity.class.getName(), started(web).getComponent().getClassName());
        act(web, "previewImage", "[{\"urls\":[\"" + server.httpBase() + "/file/a.png\"],\"currentIndex\":\"0\"}]");
        Intent preview = started(web);
        assertEquals(ImageViewActivity.class.getName(), preview.getComponent().getClassName());
        // The image addresses arrive in the FILE_URL string array in page order; currentIndex "0"
        // picks the first.
        assertEquals(server.httpBase() + "/file/a.png", preview.getStringArrayExtra("FILE_URL")[0]);
    }

    @Test
    public void partnerAppVideoNetworkAndWatermarkAnswerFromTheDevice() {
        MelmezaWebViewActivity web = openApp();
        // Before the partner package is installed, canOpenURL answers "false" and openURL only
        // shows a toast.
        assertTrue(exec(web, "canOpenURL", "[{}]").contains("[\"false\"]"));
        act(web, "openURL", "[{}]");
        assertEquals("抱歉，您尚未安装示例银行。", ShadowToast.getTextOfLatestToast());
        act(web, "playVideo", "[{\"groups\":[{\"name\":\"大门\",\"cameras\":[{\"id\":\"c1\",\"name\":\"东门\"}]}]}]");
        // The camera groups are accepted, but video set-up fails in this environment and the user
        // sees the failure toast.
        assertEquals("视频配置初始化失败!", ShadowToast.getTextOfLatestToast());
        String net = exec(web, "getNetworkType", "[]");
        assertTrue(net, net.contains(",true,1,"));
        // The watermark text is drawn as a view in the activity's window, so it is found among the
        // window's visible texts.
        act(web, "showWaterView", "[{\"showWater\":true,\"content\":\"王五 内部资料\"}]");
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(screenOf(web), texts);
        assertTrue(texts.toString(), texts.contains("王五 内部资料"));
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.example.administrator.cebbank_poc";
        // Installing a package with this name on the shadow package manager is what canOpenURL
        // checks for.
        Shadows.shadowOf(web.getPackageManager()).installPackage(bank);
        assertTrue(exec(web, "canOpenURL", "[{}]").contains("[\"true\"]"));
        act(web, "openURL", "[{}]");
        // openURL then starts the partner app by an action, not by class name.
        assertEquals("android.intent.action.THIRD_PARTY", started(web).getAction());
        AppHost.run(500);
        Intent handed = null;
        // The loop keeps the last broadcast with this action, the one openURL just sent.
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.interprocess".equals(i.getAction())) {
                handed = i;
            }
        }
        assertNotNull("the session is handed to the partner app", handed);
        // The broadcast's DATA extra carries the session, including the user's code, and the
        // page's activity then finishes.
        assertTrue(handed.getStringExtra("DATA").contains(EMSessionManager.getUserCode()));
        assertTrue(web.isFinishing());
    }

    /** The bridge's forms: an object argument is required, a wrong form, action or service is answered with an error. */
    @Test
    public void bridgeAnswersWrongArgumentsActionsAndServicesWithAnError() {
        MelmezaWebViewActivity web = openApp();
        // An empty argument list is refused: actions expect one JSON object.
        String none = exec(web, "displayToast", "[]");
        assertTrue(none, none.contains(",false,9,[\"Invalid Parameter.\"]"));
        // A string where an object is expected is refused with a type error.
        String wrongForm = exec(web, "startUserChat", "[\"u1\"]");
        assertTrue(wrongForm, wrongForm.contains(",false,9,") && wrongForm.contains("Error Parameter Type."));
        // An unknown action is named in the error text.
        String unknown = exec(web, "noSuchAction", "[{}]");
        assertTrue(unknown, unknown.contains(",false,9,[\"Invalid Action:noSuchAction\"]"));
        ShadowWebView shadow = Shadows.shadowOf(webView(web));
        Object bridge = shadow.getJavascriptInterface("_cordovaNative");
        try {
            Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
            exec.setAccessible(true);
            // act always targets MelmezaWebviewPlugin, so an unknown service is sent through the
            // bridge directly here.
            exec.invoke(bridge, "NoSuchPlugin", "getToken", "cbX", "[]");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppHost.run(300);
        // The error answer still carries the caller's callback id, so a page's error handler can
        // find its call.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("\"cbX\",false,9,[\"Class not found: NoSuchPlugin\"]"));
    }

    /** Voice: a recording (the recorder's file) is uploaded to the server and downloaded again with the same bytes. */
    @Test
    public void voiceIsUploadedAndDownloadedAgain() throws Exception {
        MelmezaWebViewActivity web = openApp();
        java.io.File recording = new java.io.File(web.getFilesDir(), "voice.aac");
        byte[] sound = "AAC-voice-bytes".getBytes("UTF-8");
        // Stands in for a recorder's output file: any bytes do, since the round trip is checked
        // byte for byte.
        java.nio.file.Files.write(recording.toPath(), sound);

        // localId is the file's absolute path. The answer's payload is the server's id for the
        // upload.
        String uploaded = exec(web, "uploadVoice", "[{\"localId\":\"" + recording.getAbsolutePath() + "\"}]");
        assertTrue(uploaded, uploaded.contains(",true,1,"));
        String fileId = uploaded.substring(uploaded.indexOf("[\"") + 2, uploaded.indexOf("\"]"));
        // The download key is spelled serveId, and the payload is the absolute path of the
        // downloaded copy.
        String downloaded = exec(web, "downloadVoice", "[{\"serveId\":\"" + fileId + "\"}]");
        assertTrue(downloaded, downloaded.contains(",true,1,"));
        String local = downloaded.substring(downloaded.indexOf("[\"") + 2, downloaded.indexOf("\"]"));
        // Identical bytes show the server stored the upload unchanged and the download wrote it
        // out in full.
        assertTrue(Arrays.equals(sound, java.nio.file.Files.readAllBytes(new java.io.File(local).toPath())));
    }

    /** Voice playback: a recording plays, pauses, resumes and stops; stopping with nothing playing is an error. */
    @Test
    public void voicePlaysPausesAndStops() throws Exception {
        MelmezaWebViewActivity web = openApp();
        java.io.File voice = new java.io.File(web.getFilesDir(), "play.aac");
        java.nio.file.Files.write(voice.toPath(), "AAC-voice-bytes".getBytes("UTF-8"));
        // ShadowMediaPlayer plays only sources registered with media info. This gives the file a
        // 60000 length and no preparation delay, so playback starts without waiting.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(voice.getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        String id = "[{\"localId\":\"" + voice.getAbsolutePath() + "\"}]";
        assertTrue(exec(web, "playVoice", id).contains(",true,"));
        assertTrue(exec(web, "pauseVoice", id).contains(",true,"));
        // A paused voice does not count as playing, so stopping it answers the "nothing playing"
        // message instead of success.
        assertTrue(exec(web, "stopVoice", id).contains("[\"没有资源在播放\"]"));
        // Playing the same localId again resumes it, and the following stop then succeeds.
        act(web, "playVoice", id); // resumes the paused voice
        assertTrue(exec(web, "stopVoice", id).contains(",true,"));
    }

    /** Voice playback: a paused voice plays again after the page played and stopped another one. */
    @Test
    public void pausedVoicePlaysAgainAfterAnotherVoicePlayed() throws Exception {
        MelmezaWebViewActivity web = openApp();
        String[] ids = new String[2];
        // Two distinct files, each registered with the shadow player, give two independent
        // localIds.
        for (int i = 0; i < 2; i++) {
            java.io.File voice = new java.io.File(web.getFilesDir(), "voice" + i + ".aac");
            java.nio.file.Files.write(voice.toPath(), ("AAC-voice-" + i).getBytes("UTF-8"));
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(voice.getAbsolutePath()),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
            ids[i] = "[{\"localId\":\"" + voice.getAbsolutePath() + "\"}]";
        }
        assertTrue(exec(web, "playVoice", ids[0]).contains(",true,"));
        assertTrue(exec(web, "pauseVoice", ids[0]).contains(",true,"));
        // Playing the second voice while the first is paused must not lose the first one's state.
        assertTrue(exec(web, "playVoice", ids[1]).contains(",true,"));
        assertTrue(exec(web, "stopVoice", ids[1]).contains(",true,"));
        // The first voice can still be played after the second was stopped.
        String again = exec(web, "playVoice", ids[0]);
        assertTrue(again, again != null && again.contains(",true,"));
        assertTrue(exec(web, "stopVoice", ids[0]).contains(",true,"));
    }

    /** A file the page names is downloaded from the server through the download screen. */
    @Test
    public void fileIsDownloadedFromTheServer() throws Exception {
        MelmezaWebViewActivity web = openApp();
        java.io.File report = new java.io.File(web.getFilesDir(), "report.txt");
        byte[] content = "出差报告".getBytes("UTF-8");
        java.nio.file.Files.write(report.toPath(), content);
        // uploadVoice serves as a generic upload here, to put a file with known content on the
        // server.
        String uploaded = exec(web, "uploadVoice", "[{\"localId\":\"" + report.getAbsolutePath() + "\"}]");
        String fileId = uploaded.substring(uploaded.indexOf("[\"") + 2, uploaded.indexOf("\"]"));

        // url is relative to the server. The title gives the local file name shown on the download
        // screen.
        act(web, "downloadFile", "[{\"url\":\"/file/" + fileId + "\",\"fileId\":\"" + fileId + "\",\"title\":\"出差报告.txt\"}]");
        AppHost.run(300);
        // on the phone's mobile network the app asks before downloading; the person agrees
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.confirm) != null) {
                d.findViewById(R.id.confirm).performClick();
            }
        }
        // The download screen is launched, and AppHost.next waits up to 5000 for it.
        Activity download = AppHost.next(web, 5000);
        assertNotNull("the download screen opens", download);
        java.io.File local = null;
        // Polls up to 50 times until the file at the bean's PATH exists and holds at least the
        // uploaded length.
        for (int i = 0; i < 50 && (local == null || !local.exists() || local.length() < content.length); i++) {
            AppHost.run(100);
            com.melmeza.function.file_cache.LocalFileBean bean = (com.melmeza.function.file_cache.LocalFileBean)
                    download.getIntent().getSerializableExtra(com.melmeza.cochat.ui.activity.ShowFileDownloadActivity.FIlE_BEAN);
            local = new java.io.File(bean.getPATH());
        }
        // A full byte match shows the download finished and was written to the path the screen's
        // bean names.
        assertTrue(Arrays.equals(content, java.nio.file.Files.readAllBytes(local.toPath())));
    }

    /** A file link on the page is handed to the phone's download manager, into the phone's Download folder. */
    @Test
    public void fileLinkOnThePageIsDownloadedIntoThePhonesDownloadFolder() {
        MelmezaWebViewActivity web = openApp();
        // Installing the download provider's package lets the app treat the system download
        // manager as available.
        PackageInfo downloads = new PackageInfo(); // the phone's own download manager
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new android.content.pm.ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        Shadows.shadowOf(web.getPackageManager()).installPackage(downloads);
        // the web view answers the link with a download and hands it to the app
        Shadows.shadowOf(webView(web)).getDownloadListener().onDownloadStart(server.httpBase() + "/file/plan.pdf",
                "Mozilla/5.0", "", "application/pdf", 100);
        org.robolectric.shadows.ShadowDownloadManager manager = Shadows.shadowOf(
                (android.app.DownloadManager) web.getSystemService(android.content.Context.DOWNLOAD_SERVICE));
        // Exactly one request reaches the system download manager.
        assertEquals(1, manager.getRequestCount());
        // The destination is the public Download folder under the name taken from the link's last
        // path segment.
        assertEquals(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "plan.pdf").getPath(),
                Shadows.shadowOf(manager.getRequest(0)).getDestination().getPath());
    }

    /** The date picker's chosen date goes back to the page in the asked format. */
    @Test
    public void datePickerReturnsTheChosenDate() {
        MelmezaWebViewActivity web = openApp();
        String call = act(web, "datepicker", "[{\"dateMode\":\"DATE\"}]");
        // The picker is an activity that shows a date dialog; AppHost.next waits up to 5000 for
        // it.
        Activity picker = AppHost.next(web, 5000);
        assertNotNull("the picker opens", picker);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.DatePicker date = (android.widget.DatePicker) dialog.findViewById(org.xwalk.core.R.id.date_picker);
        // DatePicker months are zero-based, so month 11 here reaches the page as month 12 in the
        // answer.
        date.updateDate(2026, 11, 24);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        String chosen = answer(web, call);
        // DATE mode formats the answer as year-month-day with two-digit month and day.
        assertTrue(chosen, chosen.contains("[\"2026-12-24\"]"));
        assertTrue(picker.isFinishing());
    }

    /** The flow chart's 流程动画 entry opens the page full screen; turned landscape a tap on it shows the title bar again. */
    @Test
    public void flowChartOpensItsAnimationFullScreenAndATapShowsTheTitleBar() {
        MelmezaWebViewActivity web = openApp();
        String ani = server.httpBase() + "/apps/flow/animation.html";
        // The flow-track screen reads its data from the key ft_bean in the key-value store, so it
        // is saved before that screen launches.
        new com.melmeza.base.db.KeyValueDao(web).save("ft_bean", "{\"title\":\"请假申请\",\"wfeData\":\"[]\",\"aniURL\":\""
                + ani + "\",\"imgURL\":\"" + server.httpBase() + "/file/chart.png\"}");
        FlowTrackMainActivity track = AppHost.launch(FlowTrackMainActivity.class, null);
        // The chart view offers the animation entry, which starts a web view screen on aniURL.
        track.findViewById(R.id.btn_type_chart).performClick();
        AppHost.run(300);
        track.findViewById(R.id.ll_tonext).performClick();
        Intent intent = started(track);
        assertEquals(ChangeMelmezaWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ani, intent.getStringExtra(MelmezaWebViewActivity.PARAM_URL));

        // The landscape qualifier is set before launch so the page starts in landscape, with its
        // header hidden.
        RuntimeEnvironment.setQualifiers("+land");
        ChangeMelmezaWebViewActivity page = AppHost.launch(ChangeMelmezaWebViewActivity.class, intent);
        View header = page.findViewById(R.id.web_view_header);
        assertEquals(View.GONE, header.getVisibility());
        // A down and an up at the same point (50, 50), 10 apart in time, make one tap.
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    /** A picture chosen in the album goes back to the page, is uploaded to the server and downloaded again to a file. */
    @Test
    public void imageIsChosenUploadedAndDownloadedAgain() throws Exception {
        MelmezaWebViewActivity web = openApp();
        java.io.File photo = new java.io.File(web.getFilesDir(), "receipt.jpg");
        byte[] picture = "JPEG-receipt-bytes".getBytes("UTF-8");
        java.nio.file.Files.write(photo.toPath(), picture);
        // The album returns chosen paths in EXTRA_RESULT; one path is returned here.
        Intent album = new Intent().putStringArrayListExtra(com.melmeza.cochat.album.activity.MultiImageSelectorActivity.EXTRA_RESULT,
                new ArrayList<>(Arrays.asList(photo.getAbsolutePath())));
        String chosen = pick(web, act(web, "chooseImage", "[{\"sourceType\":[\"album\"]}]"),
                com.melmeza.cochat.album.activity.MultiImageSelectorActivity.class, album);
        // The answer lists the chosen local paths, the page's localIds for later uploads.
        assertTrue(chosen, chosen.contains("[\"" + photo.getAbsolutePath() + "\"]"));

        String uploaded = exec(web, "uploadImage", "[{\"localId\":\"" + photo.getAbsolutePath() + "\"}]");
        assertTrue(uploaded, uploaded.contains(",true,1,"));
        String fileId = uploaded.substring(uploaded.indexOf("[\"") + 2, uploaded.indexOf("\"]"));
        // The image download key is serverId, and the payload is the local path of the copy.
        String downloaded = exec(web, "downloadImage", "[{\"serverId\":\"" + fileId + "\"}]");
        assertTrue(downloaded, downloaded.contains(",true,1,"));
        String local = downloaded.substring(downloaded.indexOf("[\"") + 2, downloaded.indexOf("\"]"));
        assertTrue(Arrays.equals(picture, java.nio.file.Files.readAllBytes(new java.io.File(local).toPath())));
    }

    /** After a to-do is handled the page removes the previous to-do item (a broadcast) and sets the refresh flag. */
    @Test
    public void pageRemovesThePreviousToDoItemAndSetsTheRefreshFlag() {
        MelmezaWebViewActivity web = openApp();
        // An empty object is enough; the answer reports success.
        assertTrue(exec(web, "removePrePageItem", "[{}]").contains(",true,1,"));
        boolean sent = false;
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The or-assignment scans every recorded broadcast, so unrelated broadcasts before or
            // after do not matter.
            sent |= com.melmeza.function.flow.utils.TodoUtils.REMOVE_PRE_ITEM_DATA.equals(i.getAction());
        }
        assertTrue("the remove-item broadcast went out", sent);
        // The flag arrives as the string "true" and is stored as a boolean on the application
        // object.
        act(web, "saveRefreshIdentifier", "[{\"refreshIdentifier\":\"true\"}]");
        assertTrue(com.melmeza.cochat.ui.EChatApp.getInstance().getWebViewrefresh());
    }

    /** The title bar's option menu (on a page the app's page opens; a LINK app page has none): hiding keeps only the base items, showing brings all back. */
    @Test
    public void optionMenuHidesAndShowsItsNonBaseItems() {
        MelmezaWebViewActivity app = openApp();
        // The option menu is checked on a page opened from the app's page, because the app's own
        // page has none.
        act(app, "openWebview", "[{\"url\":\"" + server.httpBase() + "/apps/expense/detail.html\",\"title\":\"明细\"}]");
        Activity web = AppHost.next(app, 5000);
        assertTrue(String.valueOf(web), web instanceof MelmezaWebViewActivity);
        // After hiding, the menu keeps the refresh item and drops the copy-link item.
        act(web, "hideOptionMenu", "[{}]");
        List<String> hidden = optionMenu(web);
        assertTrue(hidden.toString(), hidden.contains(web.getString(com.melmeza.base.R.string.refresh))
                && !hidden.contains(web.getString(com.melmeza.base.R.string.copy_link)));
        web.findViewById(R.id.right_image).performClick();
        act(web, "showOptionMenu", "[{}]");
        // Showing brings the copy-link item back.
        assertTrue(optionMenu(web).contains(web.getString(com.melmeza.base.R.string.copy_link)));
    }

    /** The title bar's menu: 复制链接 puts the page's address on the clipboard, 刷新 loads the page again, a loaded page opens in the browser. */
    @Test
    public void optionMenuCopiesTheLinkAndRefreshesThePage() {
        MelmezaWebViewActivity app = openApp();
        String detail = server.httpBase() + "/apps/expense/detail.html";
        act(app, "openWebview", "[{\"url\":\"" + detail + "\",\"title\":\"明细\"}]");
        Activity web = AppHost.next(app, 5000);
        // Each optionView call taps the menu button again and returns the newest popup, so every
        // item is tapped in a freshly opened menu.
        assertTrue(AppHost.tapText(optionView(web), "复制链接"));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) web.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(detail, clip.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ShadowWebView page = Shadows.shadowOf(webView(web));
        // The reload count is taken first so the check holds however many reloads happened before.
        int reloads = page.getReloadInvocations();
        assertTrue(AppHost.tapText(optionView(web), "刷新"));
        assertEquals(reloads + 1, page.getReloadInvocations());

        // Progress 100 marks the page as loaded, which enables the open-in-browser item.
        page.getWebChromeClient().onProgressChanged(webView(web), 100); // the page has loaded: it may open in the browser
        assertTrue(AppHost.tapText(optionView(web), web.getString(com.melmeza.base.R.string.open_in_browsers)));
        Intent browser = started(web);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets a plain view intent carrying the page's address as data.
        assertEquals(detail, browser.getDataString());
    }

    /** The option menu that a tap on the title bar's menu button drops down. */
    private static View optionView(Activity web) {
        // Tapping the title bar's menu button shows a popup window; the application shadow tracks
        // the latest one shown.
        web.findViewById(R.id.right_image).performClick();
        AppHost.run(200);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The texts of the option menu that a tap on the title bar's menu button drops down. */
    private static List<String> optionMenu(Activity web) {
        // Only visible texts are collected, so items the page hid are left out of the list.
        web.findViewById(R.id.right_image).performClick();
        AppHost.run(200);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), texts);
        return texts;
    }

    /** The page records a voice: startRecord, then stopRecord answers the recorded file (Robolectric's recorder writes no sound: the test puts it in the file). */
    @Test
    public void voiceRecordingAnswersTheRecordedFile() throws Exception {
        MelmezaWebViewActivity web = openApp();
        assertTrue(exec(web, "startRecord", "[{}]").contains(",true,1,"));
        // The recorder is a private field of the plug-in's singleton, read by reflection to learn
        // where it writes the recording.
        java.lang.reflect.Field field = com.melmeza.cochat.webview.plugin.StartVoiceRecordPlugin.class.getDeclaredField("voiceRecorder");
        field.setAccessible(true);
        java.io.File[] files = {new java.io.File(((com.melmeza.function.utils.VoiceRecorder) field.get(
                com.melmeza.cochat.webview.plugin.StartVoiceRecordPlugin.getInstance())).getVoiceFilePath())};
        // The shadow recorder writes no sound, so bytes are put into the recording's file before
        // stopping.
        java.nio.file.Files.write(files[0].toPath(), "AAC-voice-bytes".getBytes("UTF-8"));
        // Runs the main looper three seconds ahead before the stop.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        String stopped = exec(web, "stopRecord", "[{}]");
        // The answer's payload is the path of the file the recorder was writing.
        assertTrue(stopped, stopped.contains(",true,1,[\"" + files[0].getAbsolutePath() + "\"]"));
    }
}
