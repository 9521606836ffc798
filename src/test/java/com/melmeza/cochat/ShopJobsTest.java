/*
 * Drives the app store screens end to end against a StandInServer seeded once per class. A
 * publisher account saves two categories and 51 apps through the server's save service. Each test
 * then signs in a fresh user whose workbench holds the store tile. Tests reach ShopManagerActivity
 * through store(), and detail() builds on it to reach ApplyDetailActivity; texts() and rowOf()
 * read the rendered view tree, so assertions see only what is on screen. The static counter users
 * gives every store() call its own account, while user and main keep the latest one for server
 * queries and the workbench check.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melmeza.cochat.shopcenter.ui.ApplyDetailActivity;
import com.melmeza.cochat.shopcenter.ui.ShopManagerActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app store, opened from its workbench tile, on categories and apps that a publisher saved on the server. */
@RunWith(AppHost.class)
public class ShopJobsTest extends AppJobs {

    /**
     * Shared by the publisher and every test user, so publish, serverCall and logIn can sign in as
     * any of them.
     */
    private static final String PASSWORD = "abc12345";
    private static final String PUBLISHER = "appadmin";
    /**
     * Counts the accounts made by store(); it is static so numbers keep growing across the class's
     * test methods and no two logins collide.
     */
    private static int users;
    /**
     * Server id of the store app, returned by addApp; store() puts it on each new user's
     * workbench.
     */
    private static String storeId;
    /**
     * Account of the latest store() call; the comment test queries the server as this same user.
     */
    private String user;
    /**
     * Main screen of that login, read again after the store is finished to check its workbench
     * tiles.
     */
    private Activity main;

    @BeforeClass
    public static void startServer() {
        // server is not declared here, so it is the static field inherited from AppJobs, set once
        // before any test of the class runs.
        server = StandInServer.start();
        server.addUser(PUBLISHER, PASSWORD, "管理员", "总部");
        Map<String, Object> store = new HashMap<>();
        store.put("NAME", "应用商店");
        store.put("APP_CODE", "APPSTORE");
        store.put("ACCESS_URL", "/app/applyedit");
        // The returned id is what the workbench record in store() refers to.
        storeId = server.addApp(store);
        // Two categories, T1 and T2, that apps point at through APP_TYPE_ID; the filter test taps
        // 生活 (T2) and expects only A2.
        publish("CC_APP_APPSTORE_TYPE", "{\"ID\":\"T1\",\"TYPE_NAME\":\"办公\"}");
        publish("CC_APP_APPSTORE_TYPE", "{\"ID\":\"T2\",\"TYPE_NAME\":\"生活\"}");
        // A1 carries INFO_CTX, which its detail page must show, and belongs to T1.
        publish("CC_APP_APPSTORE", "{\"ID\":\"A1\",\"APP_NAME\":\"考勤打卡\",\"DESCRIBE\":\"上下班打卡\",\"APP_TYPE_ID\":\"T1\","
                + "\"APP_SORT\":1,\"APP_URL\":\"http://127.0.0.1/kq\",\"DOWN_TOTAL\":\"3\",\"INFO_CTX\":\"按公司考勤制度打卡\"}");
        // A2 belongs to T2 and starts with DOWN_TOTAL 0, which the like test reads back as 下载0次.
        publish("CC_APP_APPSTORE", "{\"ID\":\"A2\",\"APP_NAME\":\"班车查询\",\"DESCRIBE\":\"班车时刻\",\"APP_TYPE_ID\":\"T2\","
                + "\"APP_SORT\":2,\"APP_URL\":\"http://127.0.0.1/bc\",\"DOWN_TOTAL\":\"0\"}");
        // A3 to A51 bring the total to 51, one more than a page of 50, so the paging test sees 50
        // rows and then 51.
        for (int i = 3; i <= 51; i++) {
            publish("CC_APP_APPSTORE", "{\"ID\":\"A" + i + "\",\"APP_NAME\":\"应用" + i + "\",\"APP_TYPE_ID\":\"T1\",\"APP_SORT\":" + i + "}");
        }
    }

    /**
     * Saves one record as the publisher through the service's .save call; a reply without "OK,"
     * fails the calling setup or test, with the reply as the message.
     */
    private static void publish(String serv, String record) {
        String answer = AppHost.serverCall(server, PUBLISHER, PASSWORD, serv + ".save", record);
        assertTrue(answer, answer.contains("OK,"));
    }

    /** Opens the named app's detail page from the store's 全部 list. */
    private Activity detail(String app) {
        Activity shop = store();
        // 全部 is opened first so every app, A1 and A2 included, is in the list to tap.
        shop.findViewById(R.id.all_btn).performClick();
        AppHost.run(1500);
        assertTrue(AppHost.tapText(shop.getWindow().getDecorView(), app));
        // Waits up to 5000 ms for the screen started from the store and fails unless it is the
        // detail page.
        Activity detail = AppHost.next(shop, 5000);
        assertTrue(String.valueOf(detail), detail instanceof ApplyDetailActivity);
        AppHost.run(1500);
        return detail;
    }

    /** Signs a user of the test's own in and opens the store from its workbench tile. */
    private Activity store() {
        // Pre-increment, so the first call makes 13900000001 and sets users to 1; the same number
        // also names the display name.
        user = "1390000000" + ++users;
        Map<String, Object> mine = new HashMap<>();
        // addUser returns the user code that the workbench record is keyed by.
        mine.put("USER_CODE", server.addUser(user, PASSWORD, "用户" + users, "总部"));
        mine.put("APP_IDS", Arrays.asList(storeId));
        server.addRecord("CC_APP_MOBILE_WORK_USUALLY", "USER_CODE", mine); // an administrator puts the store on the workbench
        // Each call starts from a new first start, so every test runs its own login session.
        main = AppHost.logIn(AppHost.firstStart(), server, user, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // The tile is found by the NAME saved for the store in startServer.
        Activity shop = AppHost.openFromWorkbench(main, "应用商店");
        assertTrue(String.valueOf(shop), shop instanceof ShopManagerActivity);
        AppHost.run(1500);
        return shop;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The list row that shows this text. */
    private static View rowOf(View view, String text) {
        // On a text match, the loop climbs until the parent is an AdapterView, so the view
        // returned is the whole list row and siblings such as switch_select can be found from it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Depth first, children in order: the first match in layout order wins, and null means no
        // view shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = rowOf(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    @Test
    public void allAppsAreListedByCategory() {
        Activity shop = store();
        shop.findViewById(R.id.all_btn).performClick();
        AppHost.run(1500);
        List<String> texts = texts(shop);
        // Under 全部 both apps and the 生活 category entry are listed before any filter is applied.
        assertTrue(texts.toString(), texts.contains("考勤打卡") && texts.contains("班车查询") && texts.contains("生活"));
        // Picking 生活 (T2) keeps A2 and drops A1, whose APP_TYPE_ID is T1.
        assertTrue(AppHost.tapText(shop.getWindow().getDecorView(), "生活"));
        AppHost.run(500);
        texts = texts(shop);
        assertTrue(texts.toString(), texts.contains("班车查询"));
        assertFalse(texts.toString(), texts.contains("考勤打卡"));
    }

    /** An app switched on in the store is among the selected ones and on the workbench. */
    @Test
    public void anAppSwitchedOnIsAmongTheSelectedOnesAndOnTheWorkbench() {
        Activity shop = store();
        // The store's opening view does not list A1 before the switch, so finding it there
        // afterwards proves the switch took effect.
        assertFalse(texts(shop).contains("考勤打卡"));
        shop.findViewById(R.id.all_btn).performClick();
        AppHost.run(1500);
        View row = rowOf(shop.getWindow().getDecorView(), "考勤打卡");
        // The switch is looked up inside the row found by rowOf, so only A1's switch is clicked.
        row.findViewById(R.id.switch_select).performClick();
        AppHost.run(1500);
        shop.findViewById(R.id.selected_btn).performClick();
        AppHost.run(1500);
        assertTrue(texts(shop).toString(), texts(shop).contains("考勤打卡"));
        // Finishing the store returns to main, whose workbench must now show the switched-on app.
        shop.finish();
        AppHost.run(500);
        assertTrue(texts(main).toString(), texts(main).contains("考勤打卡"));
    }

    @Test
    public void anAppsDetailShowsAndTakesAComment() {
        Activity detail = detail("考勤打卡");
        assertTrue(texts(detail).toString(), texts(detail).contains("按公司考勤制度打卡"));
        detail.findViewById(R.id.discuss_btn).performClick();
        AppHost.run(1000);
        ((EditText) detail.findViewById(R.id.discuss_et)).setText("很好用");
        detail.findViewById(R.id.comment_btn).performClick();
        AppHost.run(2000);
        assertTrue(texts(detail).toString(), texts(detail).contains("很好用"));
        // The comment is checked on the server as well, queried by APPID A1 as the same user who
        // posted it.
        String saved = AppHost.serverCall(server, user, PASSWORD, "CC_APP_BBS.query", "{\"APPID\":\"A1\"}");
        assertTrue(saved, saved.contains("很好用"));
    }

    /** The store lists 50 apps a page; scrolled to its end, the list loads the next page. */
    @Test
    public void theAppListLoadsTheNextPageAtItsEnd() {
        Activity shop = store();
        shop.findViewById(R.id.all_btn).performClick();
        AppHost.run(1500);
        loadsTheNextPageAtItsEnd((com.library.PullToRefreshListView) shop.findViewById(R.id.list_shop));
    }

    /** A list of 51 rows that shows 50 a page, scrolled to its end, shows the 51st. */
    private static void loadsTheNextPageAtItsEnd(com.library.PullToRefreshListView rows) {
        android.widget.ListView list = rows.getRefreshableView();
        // Header and footer views are subtracted so only data rows count; 50 is one full page of
        // the 51 apps.
        assertEquals(50, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Selecting the last adapter position scrolls to the end, and an idle scroll state is then
        // fed to the list by hand to trigger loading page two.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.run(500);
        rows.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppHost.run(1500);
        // 51 means page two added the single remaining row to the 50 already shown.
        assertEquals(51, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    /** An app's comments come 50 a page; scrolled to their end, the next page shows. */
    @Test
    public void anAppsCommentsLoadTheNextPageAtTheirEnd() {
        // 51 comments on A2, one more than a page, are saved before the detail page opens, so its
        // first load already finds them.
        for (int i = 1; i <= 51; i++) {
            publish("CC_APP_BBS", "{\"APP_ID\":\"A2\",\"APPNAME\":\"班车查询\",\"CTX\":\"评论" + i + "\"}");
        }
        Activity detail = detail("班车查询");
        detail.findViewById(R.id.discuss_btn).performClick();
        AppHost.run(1500);
        loadsTheNextPageAtItsEnd((com.library.PullToRefreshListView) detail.findViewById(R.id.list_discuss));
    }

    /** An app's detail page shows its downloads and likes; a like is counted there and on the server. */
    @Test
    public void anAppLikedOnItsDetailPageIsCounted() {
        Activity detail = detail("班车查询");
        // A2 was published with DOWN_TOTAL 0.
        assertTrue(texts(detail).toString(), texts(detail).contains("下载0次"));
        detail.findViewById(R.id.ll_praise).performClick();
        AppHost.run(1500);
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_praise_count)).getText().toString());
        // The list is queried as the liking user. The pattern allows no closing brace between A2's
        // ID and VOTED 1, UPVOTE_TOTAL 1, so the match stays inside A2's own record.
        String apps = AppHost.serverCall(server, user, PASSWORD, "CC_APP_APPSTORE.query", "{\"NOWPAGE\":1,\"SHOWNUM\":50}");
        assertTrue(apps, apps.matches(".*\"ID\":\"A2\"[^}]*\"VOTED\":\"1\",\"UPVOTE_TOTAL\":\"1\".*"));
    }
}
