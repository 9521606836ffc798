/*
 * Drives the logged-in app through the workbench, app centre, app search, official-account and
 * function screens, and checks both what they show and what AppDefMgr, RedFlagEventMgr or the
 * shared server end up holding. startServer seeds one user, a category and a fixed set of apps
 * once for the whole class, and keeps the returned ids in statics. Each test logs in again through
 * loggedIn, finds views by their visible text with find, taps them with tapItem and lets the app
 * run through AppHost.run before checking. Because the server is shared, records one test adds
 * remain for the tests after it.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.cochat.app.activity.AppForSubDetailActivity;
import com.melmeza.cochat.app.activity.AppForServActivity;
import com.melmeza.cochat.app.activity.AppForServDetailActivity;
import com.melmeza.cochat.app.activity.AppForSubCategoryActivity;
import com.melmeza.cochat.app.activity.AppForSubConversationActivity;
import com.melmeza.cochat.app.activity.AppForSubDisableActivity;
import com.melmeza.cochat.app.activity.AppForSubDisableCategoryActivity;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.discovery.APPCenterActivity;
import com.melmeza.cochat.discovery.APPSearchActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMSessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The workbench, the app centre and official accounts, through the running app and the stand-in server. */
@RunWith(AppHost.class)
public class AppsJobsTest extends AppJobs {

    private static final String USER = "13800000021";
    private static final String PASSWORD = "abc12345";
    /**
     * These statics are filled once in startServer from what addUser and addApp return, and are
     * read by the tests to match intents, records and AppDefMgr entries.
     */
    private static String oaUrl;
    private static String calendarId;
    private static String newsId;
    private static String travelId;
    private static String attendId;
    /**
     * This is the user code that addUser returned; it serves as the KPI record's USER_CODE and as
     * both sender and receiver of the to-read item.
     */
    private static String me;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        me = server.addUser(USER, PASSWORD, "李四", "总部");
        oaUrl = server.httpBase() + "/apps/oa/index.html";
        // This app's address is a full http URL, CALENDAR's is a native path and OA_TODO's is a
        // path under /apps/; the tile and routing tests rely on these three forms.
        server.addApp(AppHost.app("办公系统", "OA", oaUrl, "办公"));
        calendarId = server.addApp(AppHost.app("日程", "CALENDAR", "/app/calendar", "办公"));
        Map<String, Object> news = AppHost.app("公司新闻", "NEWS_SUB", "", "");
        // ACCESS_TYPE SUB makes this an account that the subscription screens list, rather than a
        // workbench tile.
        news.put("ACCESS_TYPE", "SUB");
        news.put("APP_DESC", "每日要闻");
        newsId = server.addApp(news);
        travelId = server.addApp(AppHost.app("差旅申请", "TRAVEL", server.httpBase() + "/apps/travel/index.html", "办公"));
        Map<String, Object> category = new HashMap<>();
        category.put("CATEGORY_ID", "C_WEATHER");
        category.put("CATEGORY_NAME", "生活服务");
        // The weather account below points at this category id through APP_CATEGORY, so it is the
        // account the category browsing test expects under 生活服务.
        server.addRecord("CC_OPEN_APP_CATEGORY", "CATEGORY_ID", category);
        Map<String, Object> weather = AppHost.app("天气预报", "WEATHER_SUB", "", "");
        weather.put("ACCESS_TYPE", "SUB");
        weather.put("APP_CATEGORY", "C_WEATHER");
        server.addApp(weather);
        Map<String, Object> attend = AppHost.app("考勤打卡", "ATTEND", server.httpBase() + "/apps/attend/index.html", "");
        // ACCESS_TYPE SERV puts this app in the function list that
        // functionIsTurnedOffAfterTheConfirmDialog opens.
        attend.put("ACCESS_TYPE", "SERV");
        attendId = server.addApp(attend);
        // The address is a relative path under /apps/ with a query; the tile test expects it in
        // the web view without the leading slash and with the query kept.
        server.addApp(AppHost.app("审批待办", "OA_TODO", "/apps/oa/todo.html?TAB=mine", "办公"));
    }

    private static MainActivity loggedIn() {
        // Starts the app from scratch and logs in; if login does not land on MainActivity, the
        // assert message names the activity that was reached instead.
        Activity main = AppHost.logIn(AppHost.firstStart(), server, USER, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** Taps the shown row or cell that holds this text (the nearest clickable view around it). */
    private static boolean tapItem(View view, String text) {
        // Walks up from the matching TextView. The first ancestor with its own click listener is
        // clicked. Failing that, an ancestor that is a direct child of an AdapterView is clicked
        // through performItemClick with its position and item id, so the list's item listener
        // runs. Returns false when no shown text matches or the walk reaches the root without
        // either.
        for (View v = find(view, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                return v.performClick();
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Workbench: its 添加应用 tile opens the app centre; an app added there is saved and its tile opens it. */
    @Test
    public void appAddedInTheAppCentreShowsOnTheWorkbenchAndItsTileOpensTheWebView() {
        MainActivity main = loggedIn();
        Activity centre = AppHost.openFromWorkbench(main, "添加应用");
        assertTrue(String.valueOf(centre), centre instanceof APPCenterActivity);
        // Gives the centre time to load its app list before the tap.
        AppHost.run(1500);
        assertTrue(tapItem(screen(centre), "办公系统"));
        AppHost.run(300);
        assertTrue(AppHost.tapText(screen(centre), "保存"));
        AppHost.run(2000);
        // Finishing the centre brings the main activity back, and its workbench should now carry
        // the saved tile.
        centre.finish();
        AppHost.run(500);

        assertTrue(tapItem(screen(main), "办公系统"));
        Activity web = AppHost.next(main, 5000);
        assertTrue(String.valueOf(web), web instanceof MelmezaWebViewActivity);
        // The full http address reaches the web view unchanged, unlike the /apps/ path in
        // appsPathTileOpensTheWebViewWithItsQuery, which loses its leading slash.
        assertEquals(oaUrl, web.getIntent().getStringExtra(MelmezaWebViewActivity.PARAM_URL));
    }

    /** Workbench header: the newest tip an administrator saved, the user's KPI score and its rank among all users. */
    @Test
    public void workbenchHeaderShowsTheStoredTipScoreAndRank() {
        Map<String, Object> tip = new HashMap<>();
        tip.put("CONTENT", "今天也要加油");
        // This record goes to the class's shared server, so it is still there for tests that run
        // later.
        server.addRecord("CC_OPEN_SOULTIPS", "ID", tip);
        Map<String, Object> kpi = new HashMap<>();
        kpi.put("USER_CODE", me);
        kpi.put("KPI_SCORE", "88");
        server.addRecord("CC_USER_KPI", "ID", kpi);
        Map<String, Object> other = new HashMap<>();
        other.put("USER_CODE", "someone_else");
        // Another user's higher score (95 against 88) puts this user second, hence the expected
        // rank of 2.
        other.put("KPI_SCORE", "95");
        server.addRecord("CC_USER_KPI", "ID", other);
        MainActivity main = loggedIn();
        // Switches to the workbench tab so its header views are shown before they are read.
        main.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(1500);
        assertEquals("今天也要加油", ((TextView) main.findViewById(R.id.fgt_apps_tvContent)).getText().toString());
        assertEquals("88", ((TextView) main.findViewById(R.id.fgt_apps_tvAchievement)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.fgt_apps_new_tvRanking)).getText().toString());
    }

    /** A badge the app's backend pushes (APP_RED_FLAG) shows on its workbench tile; the tile opens its native screen, whose notices clear it. */
    @Test
    public void pushedBadgeShowsOnTheTileAndOpeningTheAppClearsIt() {
        MainActivity main = loggedIn();
        main.findViewById(R.id.btn_discovery).performClick();
        // Saves the calendar app to the user's workbench; the badge is pushed only from onSuccess,
        // that is, after the save has been accepted.
        AppDefMgr.instance().saveAppsCenterData("", calendarId, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Pushes a count of 3 for CALENDAR to the user now logged in.
                server.appRedFlag(EMSessionManager.getUserCode(), "CALENDAR", 3);
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
        View tile = null;
        // Polls up to 40 short runs until the tile is shown, instead of waiting once for a fixed
        // time.
        for (int i = 0; i < 40 && tile == null; i++) {
            AppHost.run(100);
            tile = find(screen(main), "日程");
        }
        assertNotNull("the tile shows", tile);
        // The badge is found through the label's parent cell, as a sibling of the label.
        View cell = (View) tile.getParent();
        TextView badge = (TextView) cell.findViewById(R.id.item_work_app_unread);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        assertTrue(tapItem(screen(main), "日程"));
        Activity index = AppHost.next(main, 5000);
        assertTrue(String.valueOf(index), index instanceof CalendarIndexActivity);
        AppHost.run(500);
        // Opening the calendar screen must remove CALENDAR's entry, so find returns null.
        assertEquals(null, RedFlagEventMgr.instance().find("CALENDAR"));
    }

    /**
     * Depth-first search in child order of shown views only, so views that are hidden or gone, and
     * everything under them, never match. Returns the first TextView whose whole text equals the
     * given text, or null.
     */
    private static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares characters with any CharSequence, so styled text matches, but a
        // partial text never does.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Official accounts: one not yet subscribed is listed, subscribing is saved, then mute and unsubscribe take effect. */
    @Test
    public void officialAccountIsSubscribedMutedAndUnsubscribed() {
        MainActivity main = loggedIn();
        // Precondition: no account is subscribed, so get(0) below can only be the news account.
        assertTrue(AppDefMgr.instance().findEnabledSubApps().isEmpty());
        AppForSubDisableActivity.startActivity(main);
        Activity list = AppHost.next(main, 5000);
        AppHost.run(1500);
        assertTrue(tapItem(screen(list), "公司新闻"));
        Activity detail = AppHost.next(list, 5000);
        assertTrue(String.valueOf(detail), detail instanceof AppForSubDetailActivity);
        AppHost.run(1500);
        detail.findViewById(R.id.to_use).performClick();
        AppHost.run(1500);
        // Subscribing finishes the detail page.
        assertTrue(detail.isFinishing());
        assertEquals(newsId, AppDefMgr.instance().findEnabledSubApps().get(0).getId());

        // The detail page is opened again directly by APP_ID, because the first one has finished.
        detail = AppHost.launch(AppForSubDetailActivity.class, new Intent(main, AppForSubDetailActivity.class).putExtra("APP_ID", newsId));
        AppHost.run(1500);
        detail.findViewById(R.id.iv_notice).performClick();
        AppHost.run(1500);
        // Tapping the notice icon must store 2 in the account's NEW_MSG_NOTIFY.
        assertEquals(2, AppDefMgr.instance().getApp(newsId).getInt("NEW_MSG_NOTIFY"));
        // The account is now enabled, and this same button must unsubscribe it, which the empty
        // list below proves.
        detail.findViewById(R.id.to_use).performClick();
        AppHost.run(1500);
        assertTrue(AppDefMgr.instance().findEnabledSubApps().isEmpty());
    }

    /** My official accounts: the subscribed account is listed; its long-press menu's 取消关注 unsubscribes it. */
    @Test
    public void subscribedAccountIsListedAndUnsubscribedFromTheList() {
        MainActivity main = loggedIn();
        // Loads the account's definition before enabling it; with a null callback nothing waits
        // for it except the run that follows.
        AppDefMgr.instance().loadFromRemote(newsId, null);
        AppHost.run(1000);
        AppDefMgr.instance().setAppEnabled(newsId, true, new CmdCallback() {
            @Override
            public void onSuccess(OutBean out) {
            }

            @Override
            public void onError(OutBean out) {
            }
        });
        AppHost.run(1500);
        main.startActivity(new Intent(main, com.melmeza.cochat.app.activity.AppForSubEnableActivity.class));
        Activity mine = AppHost.next(main, 5000);
        AppHost.run(500);
        View row = find(screen(mine), "公司新闻");
        assertNotNull("the subscribed account is listed", row);
        ListView list = (ListView) mine.findViewById(R.id.list);
        // Climbs from the label to the list's direct child, which is the row view
        // getPositionForView expects.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        // Calls the long-click listener directly instead of simulating a press; the dialog it
        // shows is read on the next line.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消关注"));
        AppHost.run(1500);
        assertTrue(AppDefMgr.instance().findEnabledSubApps().isEmpty());
        // The row must also be gone from the shown list, not only from AppDefMgr.
        assertEquals(null, find(screen(mine), "公司新闻"));
    }

    /** Workbench: a to-read item sent to me is counted on the 待阅 tab, which lists it. */
    @Test
    public void toReadItemIsCountedAndListedOnTheWorkbench() {
        Map<String, Object> item = new HashMap<>();
        item.put("todoTitle", "年度总结通知");
        item.put("todoCatalog", 2);
        server.sendTodo(me, me, item);
        MainActivity main = loggedIn();
        main.findViewById(R.id.btn_discovery).performClick();
        AppHost.run(2000);
        // (1) is the count for the single item that was sent.
        assertEquals("(1)", ((TextView) main.findViewById(R.id.select_daiyue_count)).getText().toString());
        // The item is not found before its tab is chosen, because find skips views that are not
        // shown.
        assertEquals(null, find(screen(main), "年度总结通知"));
        main.findViewById(R.id.select_tv_daiyue).performClick();
        AppHost.run(300);
        assertNotNull(find(screen(main), "年度总结通知"));
    }

    /** An app whose address is a path under apps/ with a query: its tile opens the web view on that path with the query. */
    @Test
    public void appsPathTileOpensTheWebViewWithItsQuery() {
        Activity web = AppHost.openTile(loggedIn(), "审批待办");
        assertTrue(String.valueOf(web), web instanceof MelmezaWebViewActivity);
        // The leading slash of the configured path is dropped and the query TAB=mine is kept as
        // given.
        assertEquals("apps/oa/todo.html?TAB=mine", web.getIntent().getStringExtra(MelmezaWebViewActivity.PARAM_URL));
    }

    /** OpenUrlUtils' routes: a native path with its query as extras, an apps/ path to the web view, openserv:// to the server, else a refusal. */
    @Test
    public void openUrlRoutesByPathAndScheme() {
        Map<String, String> params = new HashMap<>();
        // parseUrlParams returns the part before '?' and fills the map with decoded values:
        // t=a%20b becomes "a b".
        assertEquals("/task/list", OpenUrlUtils.parseUrlParams("/task/list?id=5&t=a%20b", params));
        assertEquals("a b", params.get("t"));

        // A bare activity whose started intents can be read back from its Robolectric shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebviewParam calendar = new WebviewParam();
        calendar.url = "/app/calendar?CAL_ID=9";
        OpenUrlUtils.open(from, calendar);
        // getNextStartedActivity takes the intent off the shadow's queue, so each check sees only
        // the intent from the open just before it.
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(CalendarIndexActivity.class.getName(), started.getComponent().getClassName());
        // CAL_ID=9 from the query arrives as the string extra "9".
        assertEquals("9", started.getStringExtra("CAL_ID"));

        WebviewParam page = new WebviewParam();
        page.url = "/apps/oa/list.html";
        OpenUrlUtils.open(from, page);
        started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals("apps/oa/list.html", started.getStringExtra(MelmezaWebViewActivity.PARAM_URL));

        WebviewParam unknown = new WebviewParam();
        unknown.url = "/nowhere";
        OpenUrlUtils.open(from, unknown);
        // An unknown path starts nothing, and a toast reports the failure instead.
        assertEquals(null, Shadows.shadowOf(from).getNextStartedActivity());
        assertEquals("打开失败...", ShadowToast.getTextOfLatestToast());
    }

    /** App search: from the workbench's 添加应用, an app found by name and saved shows in the 常用应用 row and on the workbench. */
    @Test
    public void appFoundBySearchShowsInTheCommonAppsAndOnTheWorkbench() {
        MainActivity main = loggedIn();
        Activity centre = AppHost.openFromWorkbench(main, "添加应用");
        AppHost.run(1500);
        centre.findViewById(R.id.aty_app_center_llSearch).performClick();
        Activity search = AppHost.next(centre, 5000);
        assertTrue(String.valueOf(search), search instanceof APPSearchActivity);
        ((android.widget.EditText) search.findViewById(R.id.aty_app_search_et)).setText("差旅");
        AppHost.run(500);
        assertTrue(tapItem(screen(search), "差旅申请"));
        search.findViewById(R.id.aty_app_search_tvSave).performClick();
        AppHost.run(1500);
        search.onBackPressed();
        // The search's result is handed to the centre before the centre's list is checked.
        AppHost.returnResult(search, centre);
        AppHost.run(1000);
        View common = find(screen(centre), "常用应用");
        // Climbs to the recycler's direct child, so only the 常用应用 section is searched for the app
        // and not the whole centre.
        while (common.getParent() != centre.findViewById(R.id.aty_app_center_rv)) {
            common = (View) common.getParent();
        }
        assertNotNull("in the 常用应用 row", find(common, "差旅申请"));
        // Leaving through the centre's back view must update the workbench as well.
        centre.findViewById(R.id.aty_app_center_rl_back).performClick();
        AppHost.run(1500);
        assertNotNull("on the workbench", find(screen(main), "差旅申请"));
    }

    /** Official accounts by category: the category list comes from the server, a category lists only its accounts. */
    @Test
    public void accountsNotSubscribedAreBrowsedByCategory() {
        MainActivity main = loggedIn();
        AppForSubDisableActivity.startActivity(main);
        Activity all = AppHost.next(main, 5000);
        AppHost.run(1500);
        assertTrue(AppHost.tapText(screen(all), "分类"));
        Activity categories = AppHost.next(all, 5000);
        assertTrue(String.valueOf(categories), categories instanceof AppForSubCategoryActivity);
        AppHost.run(1500);
        assertTrue(tapItem(screen(categories), "生活服务"));
        Activity one = AppHost.next(categories, 5000);
        assertTrue(String.valueOf(one), one instanceof AppForSubDisableCategoryActivity);
        AppHost.run(1500);
        assertNotNull(find(screen(one), "天气预报"));
        // 公司新闻 has no category, so it must not appear under 生活服务.
        assertEquals(null, find(screen(one), "公司新闻"));
    }

    /** An official account's message shows as 订阅号 in the information tab, which lists the account's conversation and opens it. */
    @Test
    public void officialAccountMessageShowsInTheInformationTabAndOpensItsConversation() {
        MainActivity main = loggedIn();
        AppDefMgr.instance().loadFromRemote(newsId, null); // the account's definition, as its detail page loads it
        // Waits up to 40 short runs for the definition to be in AppDefMgr before the message is
        // sent.
        for (int i = 0; i < 40 && AppDefMgr.instance().getApp(newsId, false) == null; i++) {
            AppHost.run(100);
        }
        server.appMessage(newsId, "公司新闻", EMSessionManager.getUserCode(), "今日要闻");
        // Then waits in the same way until the message has produced a subscription conversation.
        for (int i = 0; i < 40 && EMConversationManager.getInstance().getSubConversations().isEmpty(); i++) {
            AppHost.run(100);
        }
        main.findViewById(R.id.btn_information).performClick();
        AppHost.run(1000);
        // Official-account conversations are gathered under a single 订阅号 entry.
        assertTrue(tapItem(screen(main), "订阅号"));
        Activity subs = AppHost.next(main, 5000);
        assertTrue(String.valueOf(subs), subs instanceof AppForSubConversationActivity);
        AppHost.run(500);
        assertTrue(tapItem(screen(subs), "公司新闻"));
        // Tapping the account starts ChatActivity, whose intent is read from the shadow rather
        // than followed.
        Intent chat = Shadows.shadowOf(subs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The conversation id is the app id with the prefix a__.
        assertEquals("a__" + newsId, chat.getStringExtra("id"));
    }

    /** Function list: a function's switch asks first; confirmed, the function is turned off. */
    @Test
    public void functionIsTurnedOffAfterTheConfirmDialog() {
        MainActivity main = loggedIn();
        AppForServActivity.startActivity(main);
        Activity list = AppHost.next(main, 5000);
        AppHost.run(1500);
        assertTrue(tapItem(screen(list), "考勤打卡"));
        Activity detail = AppHost.next(list, 5000);
        assertTrue(String.valueOf(detail), detail instanceof AppForServDetailActivity);
        AppHost.run(1000);
        // The switch only opens a confirm dialog; AU_FLAG is still 1 until the dialog is
        // confirmed.
        detail.findViewById(R.id.bt_click).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("1", AppDefMgr.instance().getApp(attendId).getStr("AU_FLAG"));
        confirm.findViewById(R.id.confirm).performClick();
        AppHost.run(1500);
        // Once turned off, the app is no longer in AppDefMgr's cache.
        assertEquals(null, AppDefMgr.instance().getAppInCache(attendId));
        boolean off = false;
        for (Map<String, Object> mine : server.records("CC_OPEN_APP_USER")) {
            // Any server row that links this app to AU_FLAG 2 counts; String.valueOf lets the flag
            // match whether it is stored as a number or a string.
            off |= attendId.equals(mine.get("APP_ID")) && "2".equals(String.valueOf(mine.get("AU_FLAG")));
        }
        assertTrue("turned off on the server", off);
    }
}
