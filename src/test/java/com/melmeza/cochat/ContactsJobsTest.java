/*
 * Drives the contacts area of the app end to end under Robolectric: each test logs in through
 * AppHost against the server that startServer starts once for the class, then taps views and
 * checks screens, local DAOs and the server's records. Helpers find the first shown list under a
 * view (listOf), read its Bean rows (rows, names, nameOf), tap a row by name (tapRow, tapInRow)
 * and poll (waitFor, waitForRow), because screens fill in only after the app has run for a while.
 * The server and the five user codes are static and shared. Records one test adds stay for every
 * test JUnit runs after it.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.friends.fragment.FrequentContactsFragment;
import com.melmeza.cochat.friends.activity.FriendsActivity;
import com.melmeza.cochat.login.activity.LoginSecondActivity;
import com.melmeza.cochat.setting.activity.SettingActivity;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.calendar.fragment.ShareFragment;
import com.melmeza.cochat.tag.activity.CalEditTagActivity;
import com.melmeza.cochat.tag.activity.CalTagActivity;
import com.melmeza.cochat.tag.activity.EditTagActivity;
import com.melmeza.cochat.tree.activity.TreeAcitivity;
import com.melmeza.cochat.ui.activity.ContactDetailActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.PersonHistoryActivity;
import com.melmeza.cochat.ui.activity.NewFriendsMsgActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.ui.activity.VerificationActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserDetailSettingActivity;
import com.melmeza.cochat.user.activity.CompanyFavoritesActivity;
import com.melmeza.cochat.user.activity.SearchActivity;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.dao.OrgAddressAttentionOrgDao;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.echat.R;
import com.melmeza.function.eventlistener.LongConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The contacts area's jobs through the running app, against the stand-in server. */
@RunWith(AppHost.class)
public class ContactsJobsTest extends AppJobs {

    /**
     * One password for all five seeded users; logIn, switchUser and every AppHost.serverCall pass
     * it, so the seeded accounts and the logins must change together.
     */
    private static final String PASSWORD = "abc12345";
    /**
     * User codes returned by addUser, set once in startServer. Tests use them for intent extras,
     * server-call JSON and record fields, while logins go by the phone number given to addUser.
     */
    private static String zhang;
    private static String li;
    private static String wang;
    private static String qi;
    private static String zhao;

    /**
     * Runs once before all tests, so the users and any record a test adds stay on the server for
     * the rest of the class. For example, 财务部 from the tree test and 质检部 from the
     * nested-department test both end up under 分部, and the nested-department assertion uses
     * containsAll, which tolerates such extra rows.
     */
    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        // The fourth argument splits the users into two departments: the first three under 总部 and
        // the last two under 分部. The department sort, org-tree, org-search and nested-department
        // tests all rely on this split.
        zhang = server.addUser("13800000011", PASSWORD, "张三", "总部");
        li = server.addUser("13800000012", PASSWORD, "李四", "总部");
        wang = server.addUser("13800000013", PASSWORD, "王五", "总部");
        qi = server.addUser("13800000014", PASSWORD, "阿七", "分部");
        zhao = server.addUser("13800000015", PASSWORD, "赵六", "分部");
        // Each pair is a user code and a mail value. Writing it as a SY_ORG_USER record keyed by
        // USER_CODE gives li and zhao a USER_EMAIL, which the contact-details test later expects
        // inside the mail screen's RECEIVER extra for zhao.
        for (String[] mail : new String[][]{{li, "lisi@example.com"}, {zhao, "zhaoliu@example.com"}}) {
            // A fresh map on each pass, so the second record carries only its own code and mail.
            java.util.Map<String, Object> fields = new java.util.HashMap<String, Object>();
            fields.put("USER_CODE", mail[0]);
            fields.put("USER_EMAIL", mail[1]);
            server.addRecord("SY_ORG_USER", "USER_CODE", fields);
        }
    }

    /**
     * Starts the app from its first screen and logs in with the shared password. It fails at once,
     * with the reached screen in the message, if the login does not end on MainActivity.
     */
    private static MainActivity logIn(String login) {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, login, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // Lets the app run another 1500 ms after login, before the caller starts clicking on the
        // main screen.
        AppHost.run(1500);
        return (MainActivity) main;
    }

    /** The rows (Beans) of the first list under the view that has any. */
    private static List<Bean> rows(View view) {
        // Depth-first search. A ListView gives its adapter's Bean items, and any ViewGroup hands
        // the search on to its children. Visibility is not checked here, unlike listOf. A null
        // view matches neither branch and yields an empty list, so rows(listOf(...)) is safe when
        // no list is found.
        List<Bean> rows = new ArrayList<Bean>();
        if (view instanceof ListView) {
            // A ListView with header views has a wrapping adapter, so header items show up here
            // too. They are kept only when they are Beans.
            Adapter adapter = ((ListView) view).getAdapter();
            // A ListView whose adapter is still null gives no rows. The search then goes on to
            // later siblings, because the caller's loop only stops once rows is non-empty.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof Bean) {
                    rows.add((Bean) adapter.getItem(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            // The rows.isEmpty() check stops at the first child subtree that yields any Bean. With
            // two lists side by side, only the first non-empty one in child order is read.
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && rows.isEmpty(); i++) {
                rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }

    /**
     * Takes the first non-empty field in the order NAME, USER_NAME, NICK_NAME, TAG_NAME. A tag row
     * with only TAG_NAME gives that, while a row with both NAME and USER_NAME gives NAME.
     */
    private static String nameOf(Bean row) {
        for (String key : new String[]{"NAME", "USER_NAME", "NICK_NAME", "TAG_NAME"}) {
            if (row.isNotEmpty(key)) {
                return row.getStr(key);
            }
        }
        // A row with none of the four fields maps to the empty string. names therefore always
        // returns one entry per row, and such rows never match a real name.
        return "";
    }

    /**
     * Keeps row order and duplicates, so exact-list assertions on the result also check the order
     * the adapter shows.
     */
    private static List<String> names(List<Bean> rows) {
        List<String> names = new ArrayList<String>();
        for (Bean row : rows) {
            names.add(nameOf(row));
        }
        return names;
    }

    /**
     * The view it is first called with is returned if it is a shown ListView, even with an empty
     * or null adapter. A ListView found below it counts only when its adapter has at least one
     * item; otherwise the search moves on to the next child.
     */
    private static ListView listOf(View view) {
        // isShown needs this view and all its ancestors to be visible, so lists in hidden tabs or
        // pages are passed over.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listOf(((ViewGroup) view).getChildAt(i));
                // Skipping empty lists matters on screens with several lists, such as a search
                // page whose first list has not filled yet. The search then settles on the first
                // one that has rows.
                if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                    return list;
                }
            }
        }
        // Null when no shown, non-empty list exists. Callers that go straight to getAdapter() fail
        // with a NullPointerException in that case.
        return null;
    }

    /** Waits for a shown list row with this name and taps it, as a person would. */
    private static void tapRow(Activity activity, String name) {
        // Holds the names from the latest pass only, so the failure message shows what the screen
        // listed at the end of the wait.
        List<String> seen = new ArrayList<String>();
        // Up to 40 passes of 200 ms each, about 8000 ms of app time. The list is looked up again
        // on every pass because the screen may swap its list or adapter while loading.
        for (int t = 0; t < 40; t++) {
            AppHost.run(200);
            ListView list = listOf(activity.getWindow().getDecorView());
            seen = names(rows(list));
            // Positions come from the list's own adapter, header rows included. The index passed
            // to performItemClick therefore matches what the list's item listener expects.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Bean && name.equals(nameOf((Bean) item))) {
                    // The clicked view is built fresh by getView rather than taken from the
                    // screen. Only the list's item-click listener fires, and the position doubles
                    // as the row id.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    // Gives the tap 300 ms to act, for example to start a new screen or load a
                    // sub-level, before the caller goes on.
                    AppHost.run(300);
                    return;
                }
            }
        }
        // Reached only when no pass found a Bean row whose nameOf equals the name exactly. Partial
        // or differently spaced names never match.
        throw new AssertionError("no row " + name + " in " + seen);
    }

    /** The callee's result goes back to its caller, as Android hands it on when the callee finishes. */
    private static void giveResult(Activity caller, Activity callee) {
        // The callee's starting intent is passed as the request, along with the result code and
        // intent the callee set. The callee must already have set its result, for instance by its
        // back button, before this runs.
        Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
                Shadows.shadowOf(callee).getResultIntent());
        AppHost.run(300);
    }

    /** Logs out from the settings screen and logs in as another user through the login screens. */
    private static MainActivity switchUser(MainActivity main, String login) {
        // The settings screen is launched directly rather than reached by taps. Its exit button
        // then opens a confirmation dialog, which the next line answers.
        SettingActivity settings = AppHost.launch(SettingActivity.class, new Intent(main, SettingActivity.class));
        settings.findViewById(R.id.exit_btn).performClick();
        AppHost.run(300);
        // Takes the latest dialog Robolectric recorded, so nothing else may open a dialog between
        // the exit click and this line.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Activity screen = AppHost.next(settings, 8000);
        // The logout can land on LoginSecondActivity. Its change-account link leads to the screen
        // that AppHost.logIn expects, so that extra step is taken only in this case.
        if (screen instanceof LoginSecondActivity) {
            screen.findViewById(R.id.tv_change_account_second).performClick();
            screen = AppHost.next(screen, 8000);
        }
        // Logs in from whichever login screen was reached, and checks that the new user ends on a
        // fresh MainActivity.
        Activity next = AppHost.logIn(screen, server, login, PASSWORD);
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        AppHost.run(1500);
        return (MainActivity) next;
    }

    /** A colleague's profile opens chat, the dialer on the mobile, their calendar and moments, and mail (its setup, with no mailbox yet); the contacts tab lists them after its sync. */
    @Test
    public void profileOpensChatAndTheColleagueShowsInTheContactsTab() {
        // Logs in as zhang; every later step acts from zhang's side on li's profile.
        MainActivity main = logIn("13800000011");
        UserDetailActivity detail = AppHost.launch(UserDetailActivity.class,
                new Intent(main, UserDetailActivity.class).putExtra("userId", li));
        // The profile fills in asynchronously, so 2000 ms are allowed before the name field is
        // read.
        AppHost.run(2000);
        assertEquals("李四", ((TextView) detail.findViewById(R.id.name_details)).getText().toString());
        detail.findViewById(R.id.sendMsg).performClick();
        Activity chat = AppHost.next(detail, 3000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        // Only the ending is checked: the chat id carries li's code at its end, possibly after a
        // prefix.
        assertTrue(chat.getIntent().getStringExtra("id").endsWith(li));
        // Calling needs CALL_PHONE. It is granted before the tap so the dialog's call item goes
        // through.
        Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.teleph).performClick();
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拨打电话"));
        AppHost.run(300);
        // The dial intent is read from the application, not the detail screen, so it counts
        // whichever component started it.
        Intent dial = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("tel:13800000012", dial.getDataString());
        // Each pair is a view id name and the simple class name of the screen it should start. Ids
        // are resolved by name at run time with getIdentifier.
        String[][] opens = {{"rl_calendar", "ShareCalDetailActivity"}, {"ll_album", "MomentsMeActivity"}, {"emile", "MailSettingActivity"}};
        for (String[] open : opens) {
            detail.findViewById(detail.getResources().getIdentifier(open[0], "id", detail.getPackageName())).performClick();
            // getNextStartedActivity consumes the intent, so each pass checks only the screen
            // started by its own click.
            Intent started = Shadows.shadowOf(detail).getNextStartedActivity();
            assertTrue(open[1] + " " + started, started.getComponent().getClassName().endsWith("." + open[1]));
        }

        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(3000);
        // Keeps the last FrequentContactsFragment in the manager's list. If none exists, tab stays
        // null and the refresh call below fails.
        FrequentContactsFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FrequentContactsFragment) {
                tab = (FrequentContactsFragment) f;
            }
        }
        // A pull refresh forces the tab to sync, so li, just viewed, appears after it.
        tab.ContactlistpullRefresh();
        AppHost.run(3000);
        // rows on the fragment's view takes the first list with Bean rows.
        assertTrue(names(rows(tab.getView())).toString(), names(rows(tab.getView())).contains("李四"));
    }

    /** A asks B from "my friends" through the selector; B gets the request, accepts; both are friends. */
    @Test
    public void friendRequestIsAcceptedAndBothSeeTheFriend() {
        // Zhang sends the request; switchUser later logs li in on the same app to answer it.
        MainActivity main = logIn("13800000011");
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(500);
        main.findViewById(R.id.myfriend).performClick();
        Activity friends = AppHost.next(main, 3000);
        assertTrue(String.valueOf(friends), friends instanceof FriendsActivity);
        friends.findViewById(R.id.right_text).performClick();
        Activity selector = AppHost.next(friends, 3000);
        assertTrue(String.valueOf(selector), selector instanceof UserSelectorActivity);
        // Drills down the selector one level per tap: the top organisation, then 总部, then li's
        // row. Each tapRow waits for its row to appear, so no extra waits are needed between
        // levels.
        tapRow(selector, "我们集团");
        tapRow(selector, "总部");
        tapRow(selector, "李四");
        // The selector's back button hands the pick on; here it leads to the verification screen,
        // where right_text sends the request.
        selector.findViewById(R.id.selecttor_back).performClick();
        Activity verify = AppHost.next(selector, 3000);
        assertTrue(String.valueOf(verify), verify instanceof VerificationActivity);
        verify.findViewById(R.id.right_text).performClick();
        AppHost.run(2000);
        // The toast text is the only sign the request reached the server at this point.
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());

        MainActivity other = switchUser(main, "13800000012");
        other.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(1000);
        other.findViewById(R.id.myfriend).performClick();
        friends = AppHost.next(other, 3000);
        AppHost.run(1000);
        // The new-friend badge must be visible for li before anything is opened, so the request
        // has reached li's side after the login.
        assertEquals(View.VISIBLE, friends.findViewById(R.id.newfriend_alert).getVisibility());
        friends.findViewById(R.id.friend_cert).performClick();
        Activity applies = AppHost.next(friends, 3000);
        assertTrue(String.valueOf(applies), applies instanceof NewFriendsMsgActivity);
        ListView list = listOf(applies.getWindow().getDecorView());
        // Position 0 is read directly, so the request list must hold zhang's request first, with
        // no header row ahead of it.
        assertEquals("张三", nameOf((Bean) list.getAdapter().getItem(0)));
        // The accept control lives inside the row. It is clicked on a freshly built row view,
        // whose click listener getView binds.
        list.getAdapter().getView(0, null, list).findViewById(R.id.user_state_v).performClick();
        AppHost.run(2000);
        // Both screens are closed and the friends list is reopened from the main screen, so the
        // list loads again instead of showing the earlier state.
        applies.finish();
        friends.finish();
        other.findViewById(R.id.myfriend).performClick();
        friends = AppHost.next(other, 3000);
        AppHost.run(1500);
        assertTrue(rows(friends.getWindow().getDecorView()).toString(),
                names(rows(friends.getWindow().getDecorView())).contains("张三"));
    }

    /** Opens the contacts tab's tags and taps 新建 there; the tags screen is returned, the selector opens over it. */
    private static Activity tagsWithNewTapped(MainActivity main) {
        // Switches to the contacts tab first, because the tag entry is looked up on the main
        // screen after that tab is shown.
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(500);
        main.findViewById(R.id.tag_icon).performClick();
        Activity tags = AppHost.next(main, 3000);
        // Only taps the new-tag button; the caller fetches the selector with AppHost.next on the
        // returned tags screen.
        tags.findViewById(R.id.tag_new_btn).performClick();
        return tags;
    }

    /** A tag made with members picked in the selector takes a mass message, which each member gets once and its history shows. */
    @Test
    public void tagMadeInTheSelectorTakesAMassMessageShownInItsHistory() {
        MainActivity main = logIn("13800000011");
        Activity tags = tagsWithNewTapped(main);
        Activity selector = AppHost.next(tags, 3000);
        assertTrue(String.valueOf(selector), selector instanceof UserSelectorActivity);
        // Switches the selector to the current organisation, where li's row is listed directly, so
        // no drilling is needed.
        selector.findViewById(R.id.icbc_current_org).performClick();
        tapRow(selector, "李四");
        selector.findViewById(R.id.selecttor_back).performClick();
        // The result is read before giveResult because that call moves it to the tags screen. The
        // check pins the names extra to the single pick.
        assertEquals(Arrays.asList("李四"), Shadows.shadowOf(selector).getResultIntent().getStringArrayListExtra("names"));
        // The tags screen opens the tag editor only once it has the selector's result, which is
        // why the editor is fetched from tags afterwards.
        giveResult(tags, selector);
        Activity edit = AppHost.next(tags, 3000);
        assertTrue(String.valueOf(edit), edit instanceof EditTagActivity);
        ((EditText) edit.findViewById(R.id.groupName)).setText("项目组");
        edit.findViewById(R.id.right_text).performClick();
        AppHost.run(2000);
        // A saved tag closes its editor, so isFinishing confirms the save went through.
        assertTrue(edit.isFinishing());
        // The tags screen is closed and reopened so the new tag's row comes from a fresh load.
        tags.finish();

        main.findViewById(R.id.tag_icon).performClick();
        tags = AppHost.next(main, 3000);
        tapRow(tags, "项目组");
        edit = AppHost.next(tags, 3000);
        edit.findViewById(R.id.sendGroup).performClick();
        Activity history = AppHost.next(edit, 3000);
        history.findViewById(R.id.tv_newMessage).performClick();
        Activity mass = AppHost.next(history, 3000);
        ((EditText) mass.findViewById(R.id.et_sendmessage)).setText("周五开会");
        mass.findViewById(R.id.btn_send).performClick();
        AppHost.run(2000);
        assertTrue(mass.isFinishing());
        // Counts CC_MESSAGE records addressed to "u__" plus li's code whose body holds the sent
        // text. Each match adds 1 through the ternary; two records for li would make got 2 and
        // fail the single-delivery check.
        int got = 0;
        for (java.util.Map<String, Object> m : server.records("CC_MESSAGE")) {
            got += ("u__" + li).equals(m.get("TO_ID")) && String.valueOf(m.get("BODY")).contains("周五开会") ? 1 : 0;
        }
        assertEquals("李四 gets it once", 1, got);
        // The history screen is closed and opened again from the editor, so the sent message must
        // come from a reload.
        history.finish();
        edit.findViewById(R.id.sendGroup).performClick();
        history = AppHost.next(edit, 3000);
        AppHost.run(1500);
        List<String> texts = new ArrayList<String>();
        // visibleTexts collects texts under the history screen, and the exact sent text must be
        // among them.
        AppHost.visibleTexts(history.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("周五开会"));
    }

    /** An address-book contact's details come from the server; add and delete are saved; the mobile row dials, the mail row writes to them, the partner IM app is missing. */
    @Test
    public void contactDetailsShowTheColleagueAndAddDeleteAndDial() {
        MainActivity main = logIn("13800000011");
        // Opened by USER_CODE rather than userId, so the details come from the server by code.
        ContactDetailActivity detail = AppHost.launch(ContactDetailActivity.class,
                new Intent(main, ContactDetailActivity.class).putExtra("USER_CODE", zhao));
        AppHost.run(3000);
        assertEquals("赵六", ((TextView) detail.findViewById(R.id.name_details)).getText().toString());
        TextView upgrade = (TextView) detail.findViewById(R.id.Upgrade);
        // Upgrade shows the add label while zhao is not a saved contact. The right_img toggle
        // flips it to delete, and the second toggle at the end flips it back, so zhao is left
        // unsaved.
        assertEquals(detail.getString(R.string.add), upgrade.getText().toString());
        detail.findViewById(R.id.right_img).performClick();
        AppHost.run(2000);
        assertEquals(detail.getString(R.string.delete), upgrade.getText().toString());
        detail.findViewById(R.id.detail_phone).performClick();
        // No permission grant is needed here because this dial intent is read straight off the
        // detail screen.
        Intent dial = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals("tel:13800000015", dial.getDataString());
        detail.findViewById(R.id.detail_notesId).performClick();
        // The mail screen gets a RECEIVER of the form name<mail>, built from the name and the
        // USER_EMAIL seeded in startServer.
        assertEquals("赵六<zhaoliu@example.com>", Shadows.shadowOf(detail).getNextStartedActivity().getStringExtra("RECEIVER"));
        detail.findViewById(R.id.toMims).performClick();
        assertEquals("抱歉，您尚未安装融e联。", ShadowToast.getTextOfLatestToast());
        // The second toggle must undo the first: the label returns to add after the same 2000 ms
        // wait.
        detail.findViewById(R.id.right_img).performClick();
        AppHost.run(2000);
        assertEquals(detail.getString(R.string.add), upgrade.getText().toString());
    }

    /** The business card's page asks to call a number; the menu's call item opens the dialer with it, its SMS item the messages app. */
    @Test
    public void businessCardCallsTheNumberThePageGives() throws Exception {
        MainActivity main = logIn("13800000011");
        // Both CALL_PHONE and SEND_SMS are granted up front, since the loop reaches each through
        // the same page callback.
        Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.SEND_SMS);
        PersonHistoryActivity card = AppHost.launch(PersonHistoryActivity.class,
                new Intent(main, PersonHistoryActivity.class).putExtra("CURRENT_USER_CODE", li));
        // Fetches the object the web view exposes to its page under the name "android", and calls
        // its method by reflection, as the page's script would.
        Object page = Shadows.shadowOf((WebView) card.findViewById(R.id.webView)).getJavascriptInterface("android");
        // Each entry is the dialog item to tap, the intent action expected, and the URI scheme
        // that must prefix the number.
        for (String[] item : new String[][]{{"拨打电话", Intent.ACTION_DIAL, "tel:"}, {"发送短信", Intent.ACTION_SENDTO, "smsto:"}}) {
            // Each pass calls the page callback afresh, so every pass taps its item in a newly
            // shown dialog.
            page.getClass().getMethod("jsActionToCallPhone", String.class).invoke(page, "13800000012");
            AppHost.run(300);
            assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item[0]));
            AppHost.run(300);
            Intent sent = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
            // Skips started intents with other actions, for example ones left from earlier, until
            // the expected action turns up. If none has it, sent ends null and the test fails on
            // the next line.
            while (sent != null && !item[1].equals(sent.getAction())) {
                sent = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
            }
            assertEquals(item[2] + "13800000012", sent.getDataString());
        }
    }

    /**
     * Unlike the loop in the first test, this throws an AssertionError with a message when the
     * fragment is absent.
     */
    private static FrequentContactsFragment contactsTab(MainActivity main) {
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FrequentContactsFragment) {
                return (FrequentContactsFragment) f;
            }
        }
        throw new AssertionError("no contacts tab");
    }

    /**
     * Only rows with a NAME field count, so list rows without one, such as the row holding the
     * sort switch, are left out, unlike nameOf, which falls back to other fields.
     */
    private static List<String> people(FrequentContactsFragment tab) {
        List<String> people = new ArrayList<String>();
        for (Bean row : rows(tab.getView())) {
            if (row.isNotEmpty("NAME")) {
                people.add(row.getStr("NAME"));
            }
        }
        return people;
    }

    /** The contacts tab sorts by the name's letter, and after the sort switch by department order, then the person's. */
    @Test
    public void contactsTabSortsByLetterThenByDepartment() {
        MainActivity main = logIn("13800000011");
        // Opening each profile for 2000 ms is what makes these three frequent contacts of zhang
        // before the tab syncs.
        for (String code : new String[]{li, qi, wang}) {
            AppHost.launch(UserDetailActivity.class, new Intent(main, UserDetailActivity.class).putExtra("userId", code));
            AppHost.run(2000);
        }
        FrequentContactsFragment tab = contactsTab(main);
        tab.ContactlistpullRefresh();
        AppHost.run(3000);
        // An exact list, so by letter the order follows the names' pinyin initials A, L, W. Any
        // other person in zhang's contacts would break it.
        assertEquals(Arrays.asList("阿七", "李四", "王五"), people(tab));
        ListView list = listOf(tab.getView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // The sort switch sits in the row whose ID is "pai_xu". It is clicked through that
            // row's freshly built view.
            if (row instanceof Bean && "pai_xu".equals(((Bean) row).getStr("ID"))) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.btn_type_org).performClick();
            }
        }
        AppHost.run(1500);
        // After the switch, li and wang of 总部 come before qi of 分部, so the test relies on 总部
        // ranking ahead of 分部 in department order, and li ahead of wang within 总部.
        assertEquals(Arrays.asList("李四", "王五", "阿七"), people(tab));
    }

    /** A tap on the contacts tab's top block beside its entries opens nothing and leaves the tab as it was. */
    @Test
    public void tappingTheContactsTabsTopBlockBesideItsEntriesKeepsTheTab() {
        MainActivity main = logIn("13800000011");
        ListView list = listOf(contactsTab(main).getView());
        // Header views take the first getHeaderViewsCount() positions of a ListView's adapter.
        // Every header is clicked, and only headers.
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        AppHost.run(300);
        // Checks that no header click started any screen and the main screen stayed open.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    /** The shown text view with this text under the view, or null. */
    private static TextView textView(View view, String text) {
        // contentEquals compares the whole text exactly, so a label with extra characters such as
        // a count does not match.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The loop runs only for ViewGroups, searching children in order and returning the first
        // match found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The dictionary tree picker loads the organisations' top level from the server, a
     * department opens to its sub-departments, and a checked department shows among the picked.
     */
    @Test
    public void treePickerShowsTheTopLevelOpensADepartmentAndShowsThePicked() throws Exception {
        // Adds 财务部 under each department named 分部, using its DEPT_CODE as the parent code, so that
        // opening 分部 in the tree has something to show.
        for (java.util.Map<String, Object> dept : server.records("SY_ORG_DEPT")) {
            if ("分部".equals(dept.get("DEPT_NAME"))) {
                java.util.Map<String, Object> sub = new java.util.HashMap<String, Object>();
                sub.put("DEPT_NAME", "财务部");
                sub.put("DEPT_PCODE", dept.get("DEPT_CODE"));
                server.addRecord("SY_ORG_DEPT", "DEPT_CODE", sub);
            }
        }
        MainActivity main = logIn("13800000011");
        TreeAcitivity tree = AppHost.launch(TreeAcitivity.class, new Intent(main, TreeAcitivity.class));
        final View screen = tree.getWindow().getDecorView();
        // The top level counts as loaded only when both department names are shown.
        assertTrue(waitFor(() -> textView(screen, "总部") != null && textView(screen, "分部") != null));
        assertTrue(AppHost.tapText(screen, "分部"));
        assertTrue(waitFor(() -> textView(screen, "财务部") != null));
        ((View) textView(screen, "财务部").getParent()).findViewById(R.id.tree_right_check).performClick();
        AppHost.run(300);
        List<String> picked = new ArrayList<String>();
        AppHost.visibleTexts(tree.findViewById(R.id.add_view_container), picked);
        // An exact list: the picked area must show only 财务部, with no other text.
        assertEquals(Arrays.asList("财务部"), picked);
    }

    /** Waits until a shown list of the screen has a row with this name; gives the names then seen. */
    private static List<String> waitForRow(Activity activity, String name) {
        // Starts empty so the loop runs at least once.
        List<String> seen = new ArrayList<String>();
        // Up to 50 passes of 100 ms, about 5000 ms of app time. It stops early once the name
        // shows, and otherwise returns the last names seen so the caller can assert on them.
        for (int t = 0; t < 50 && !seen.contains(name); t++) {
            AppHost.run(100);
            // listOf may give null, and rows then gives an empty list rather than failing.
            seen = names(rows(listOf(activity.getWindow().getDecorView())));
        }
        return seen;
    }

    /** The address-book search finds a seeded colleague (a saved contact) locally, then on the server through the last row. */
    @Test
    public void searchFindsTheColleagueLocallyThenOnTheServer() {
        MainActivity main = logIn("13800000011");
        // Viewing li's profile first is what makes li show up in the local search.
        AppHost.launch(UserDetailActivity.class, new Intent(main, UserDetailActivity.class).putExtra("userId", li));
        AppHost.run(2000);
        SearchActivity search = AppHost.launch(SearchActivity.class, new Intent(main, SearchActivity.class));
        ((EditText) search.findViewById(R.id.query)).setText("李四");
        // Waits for the row that asks the server, which the search lists after local hits, then
        // checks li was already among the local hits.
        List<String> seen = waitForRow(search, "查询服务器端数据");
        assertTrue(seen.toString(), seen.contains("李四"));
        tapRow(search, "查询服务器端数据");
        // waitForRow returns as soon as li is listed, so this loop is what keeps polling until the
        // server row is gone, up to 50 more passes.
        for (int t = 0; t < 50 && waitForRow(search, "李四").contains("查询服务器端数据"); t++) {
            AppHost.run(100);
        }
        // The server's results must replace the list entirely: only li's row remains.
        assertEquals(Arrays.asList("李四"), waitForRow(search, "李四"));
    }

    /** Taps the view with this id in the favourites screen's row with this name, once the row shows. */
    private static void tapInRow(Activity fav, String name, int id) {
        // waitForRow is called twice, once for the check and once for the message. Each returns as
        // soon as the row is listed.
        assertTrue(waitForRow(fav, name).toString(), waitForRow(fav, name).contains(name));
        ListView list = listOf(fav.getWindow().getDecorView());
        // Every row with the name gets its control clicked, on a fresh row view, so duplicate
        // names would click each one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Bean && name.equals(nameOf((Bean) row))) {
                list.getAdapter().getView(i, null, list).findViewById(id).performClick();
            }
        }
    }

    /** Taps the check of the favourites screen's row with this name, then waits until the local favourites hold it or not. */
    private static void toggleFavourite(Activity fav, String name, boolean held) {
        // The check is tapped on a fresh row view, so its listener must be bound in getView.
        tapInRow(fav, name, R.id.right_check);
        List<String> saved = new ArrayList<String>();
        // Polls the local favourites store, not the screen, until the name's presence equals held,
        // for up to 50 passes of 100 ms.
        for (int t = 0; t < 50 && saved.contains(name) != held; t++) {
            AppHost.run(100);
            // finds(null) reads every saved favourite, and names maps them with nameOf.
            saved = names(new OrgAddressAttentionOrgDao().finds(null));
        }
        assertEquals(held, saved.contains(name));
        AppHost.run(300);
        ((CompanyFavoritesActivity) fav).back(null);
    }

    /** From the contacts tab's common organisations, a department of the top organisation marked as favourite is saved and listed there; opened again, it is unmarked and dropped. */
    @Test
    public void favouriteOrganisationIsSavedThenDropped() throws Exception {
        // Adds 研发部 under 总部 so that the favourites screen has a department to mark below the top
        // organisation.
        for (java.util.Map<String, Object> dept : server.records("SY_ORG_DEPT")) {
            if ("总部".equals(dept.get("DEPT_NAME"))) {
                java.util.Map<String, Object> sub = new java.util.HashMap<String, Object>();
                sub.put("DEPT_NAME", "研发部");
                sub.put("DEPT_PCODE", dept.get("DEPT_CODE"));
                server.addRecord("SY_ORG_DEPT", "DEPT_CODE", sub);
            }
        }
        MainActivity main = logIn("13800000011");
        contactsTab(main);
        main.findViewById(R.id.icbc_top_org).performClick();
        final Activity book = AppHost.next(main, 3000);
        // First pass marks the department, second pass unmarks it, both through the same steps.
        // The final wait checks the book list against held each time.
        for (boolean held : new boolean[]{true, false}) {
            AppHost.run(1000);
            book.findViewById(R.id.right_text).performClick();
            Activity fav = AppHost.next(book, 3000);
            assertTrue(String.valueOf(fav), fav instanceof CompanyFavoritesActivity);
            tapInRow(fav, "总部", R.id.ll_next); // from the top organisations down to the departments
            toggleFavourite(fav, "研发部", held);
            ((CompanyFavoritesActivity) fav).back(null); // up to the top, then out
            // Hands the favourites screen's result to the book screen, after which the book's list
            // must gain or lose 研发部.
            AppHost.returnResult(fav, book);
            assertTrue(waitFor(() -> names(rows(book.getWindow().getDecorView())).contains("研发部") == held));
        }
    }

    /** The shared-calendar groups screen lists the user's calendar groups from the tag sync, and no address-book tag. */
    @Test
    public void calendarGroupsListTheUsersCalendarTags() {
        // Two tags for zhang that differ only in SERV_ID. The calendar groups screen must list the
        // CC_OPEN_CAL_TAG one and not the CC_ADDRESS_TAG one.
        for (String[] tag : new String[][]{{"日历组", "CC_OPEN_CAL_TAG"}, {"通讯组", "CC_ADDRESS_TAG"}}) {
            java.util.Map<String, Object> fields = new java.util.HashMap<String, Object>();
            // TAG_ID is built from the SERV_ID, so the two records get different keys.
            fields.put("TAG_ID", "cal-" + tag[1]);
            fields.put("TAG_NAME", tag[0]);
            fields.put("SERV_ID", tag[1]);
            fields.put("IS_PUBLIC", "2");
            fields.put("USER_CODE", zhang);
            fields.put("S_USER", zhang);
            server.addRecord("CC_COMM_TAGS", "TAG_ID", fields);
        }
        MainActivity main = logIn("13800000011");
        Activity groups = AppHost.launch(CalTagActivity.class, new Intent(main, CalTagActivity.class).putExtra("TITLE", "共享日历"));
        List<String> shown = waitForRow(groups, "日历组");
        // Both checks read one snapshot: the calendar group present and the address-book tag
        // absent at the same moment.
        assertTrue(shown.toString(), shown.contains("日历组") && !shown.contains("通讯组"));
    }
    /** Waits until the condition holds, the app running meanwhile; false if it never came. */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 200 passes of 100 ms, about 20000 ms of app time. The condition is first checked
        // after one run, and any exception it throws ends the wait and the test.
        for (int t = 0; t < 200; t++) {
            AppHost.run(100);
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    /** The colleague's settings save a remark name and the blacklist on the server, seen again when reopened without the local copy; delete and add. */
    @Test
    public void colleagueSettingsSaveRemarkAndBlacklist() throws Exception {
        MainActivity main = logIn("13800000011");
        UserDetailActivity detail = AppHost.launch(UserDetailActivity.class,
                new Intent(main, UserDetailActivity.class).putExtra("userId", wang));
        final View more = detail.findViewById(R.id.right_image);
        // The more button alone is not enough: the local contact store must also hold flag "1" for
        // wang, the value this test later expects after an add.
        assertTrue(waitFor(() -> more.isShown() && "1".equals(new OrgAddrDao().getUfFlag(wang))));
        more.performClick();
        final Activity settings = AppHost.next(detail, 3000);
        final TextView remark = (TextView) settings.findViewById(R.id.beizhu);
        final View delete = settings.findViewById(R.id.rl_del_user);
        // The settings are ready when the remark shows wang's name and the delete row is visible.
        assertTrue(waitFor(() -> "王五".equals(remark.getText().toString()) && delete.getVisibility() == View.VISIBLE));
        settings.findViewById(R.id.ph_view_beizhi).performClick();
        Activity editor = AppHost.next(settings, 3000);
        ((EditText) editor.findViewById(R.id.shuru_name_cha)).setText("小王");
        editor.findViewById(R.id.right_text).performClick();
        // The editor's result goes back to the settings screen, which then shows the new remark.
        AppHost.returnResult(editor, settings);
        assertTrue(waitFor(() -> "小王".equals(remark.getText().toString())));
        settings.findViewById(R.id.close_item_xingbiao_blick_list_fick).performClick();
        // Confirms the blacklist dialog. Blacklisting then shows the open switch and hides the
        // delete row.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        final View blacklisted = settings.findViewById(R.id.open_item_xingbiao_blick_list_fick);
        assertTrue(waitFor(() -> blacklisted.isShown() && delete.getVisibility() == View.GONE));
        settings.finish();
        // Drops wang from the local store, so the reopened settings screen must take the remark
        // and blacklist from the server.
        OrgAddressMgr.delete(wang);
        final Activity again = AppHost.launch(UserDetailSettingActivity.class,
                new Intent(main, UserDetailSettingActivity.class).putExtra("userId", wang));
        final TextView remark2 = (TextView) again.findViewById(R.id.beizhu);
        final View blacklisted2 = again.findViewById(R.id.open_item_xingbiao_blick_list_fick);
        assertTrue(waitFor(() -> "小王".equals(remark2.getText().toString()) && blacklisted2.isShown()));
        // Tapping the open switch takes wang off the blacklist, after which the delete row shows
        // again.
        blacklisted2.performClick();
        final View delete2 = again.findViewById(R.id.rl_del_user);
        assertTrue(waitFor(() -> !blacklisted2.isShown() && delete2.getVisibility() == View.VISIBLE));
        again.findViewById(R.id.del_user).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        final View add2 = again.findViewById(R.id.rl_add_user);
        // After the delete is confirmed, the add row shows and the local flag becomes "2". The add
        // below turns it back to "1", leaving wang saved as before.
        assertTrue(waitFor(() -> add2.getVisibility() == View.VISIBLE && "2".equals(new OrgAddrDao().getUfFlag(wang))));
        assertEquals("the deleted colleague's delete row hides", View.GONE, delete2.getVisibility());
        again.findViewById(R.id.add_user).performClick();
        assertTrue(waitFor(() -> add2.getVisibility() == View.GONE && "1".equals(new OrgAddrDao().getUfFlag(wang))));
    }
    /** The server's TAGS event reaches the app and is handled (its listener does nothing more); the connection stays up. */
    @Test
    public void tagsEventIsHandledWithoutHarm() throws Exception {
        logIn("13800000011");
        // Timestamp taken before the event is pushed, so the stored login time has to be written
        // after the push.
        final long sent = System.currentTimeMillis();
        server.pushEvent(zhang, "TAGS", java.util.Collections.<String, Object>singletonMap("TAG_ID", "t1"));
        // LAST_LOGIN_TIME and the millisecond timestamp are compared as strings. For digit strings
        // of equal length, compareTo orders them like the numbers. A null stored value would throw
        // inside the condition and end the wait.
        assertTrue(waitFor(() -> com.melmeza.base.services.KeyValueMgr.getValue(
                com.melmeza.base.services.KeyValueMgr.LAST_LOGIN_TIME).compareTo(String.valueOf(sent)) >= 0));
        assertTrue(LongConnection.getInstance().isConnected());
    }
    /**
     * From the shared-calendar tab, a calendar group opened for editing takes a member among those who
     * share their calendar with the user; the saved member reaches the server.
     */
    @Test
    public void calendarGroupTakesAMemberWhoSharesTheirCalendar() throws Exception {
        // Logged in as li through the server API, li grants zhang calendar access, which makes li
        // one of the users who share their calendar with zhang.
        AppHost.serverCall(server, "13800000012", PASSWORD, "CC_OPEN_CAL.saveAuth", "{\"TO_PERSONs\":[\"" + zhang + "\"]}");
        java.util.Map<String, Object> fields = new java.util.HashMap<String, Object>();
        fields.put("TAG_ID", "cal-trip");
        fields.put("TAG_NAME", "出差组");
        fields.put("SERV_ID", "CC_OPEN_CAL_TAG");
        fields.put("IS_PUBLIC", "2");
        fields.put("USER_CODE", zhang);
        server.addRecord("CC_COMM_TAGS", "TAG_ID", fields);
        // wang is already a member of the calendar group before the app opens it. The final check
        // expects wang kept alongside the added li.
        java.util.Map<String, Object> member = new java.util.HashMap<String, Object>();
        member.put("ID", "cal-trip_" + wang);
        member.put("TAG_ID", "cal-trip");
        member.put("USER_CODE", wang);
        member.put("SERV_ID", "CC_OPEN_CAL_TAG");
        member.put("OWNER", zhang);
        server.addRecord("CC_COMM_TAGS_REFERENCE", "ID", member);
        MainActivity main = logIn("13800000011");
        Activity index = AppHost.launch(CalendarIndexActivity.class, new Intent(main, CalendarIndexActivity.class));
        index.findViewById(R.id.btn_discovery).performClick();
        // ShareFragment.contacList is a static field, checked here for its two entries once the
        // tab has loaded.
        assertTrue(waitFor(() -> ShareFragment.contacList != null && ShareFragment.contacList.size() == 2));
        index.findViewById(R.id.ll_cal_tag).performClick();
        Activity groups = AppHost.next(index, 3000);
        waitForRow(groups, "出差组");
        ListView list = listOf(groups.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("出差组".equals(nameOf((Bean) list.getAdapter().getItem(i)))) {
                // Calls the list's long-click listener directly with a fresh row view; the
                // listener opens the dialog whose edit item is tapped next.
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "编辑"));
        Activity edit = AppHost.next(groups, 3000);
        assertTrue(String.valueOf(edit), edit instanceof CalEditTagActivity);
        edit.findViewById(R.id.addUser).performClick();
        Activity selector = AppHost.next(edit, 3000);
        tapRow(selector, "李四");
        selector.findViewById(R.id.selecttor_back).performClick();
        // The selector's pick goes back to the calendar tag editor before it is saved.
        AppHost.returnResult(selector, edit);
        edit.findViewById(R.id.right_text).performClick();
        assertTrue(waitFor(edit::isFinishing));
        List<Object> members = new ArrayList<Object>();
        for (java.util.Map<String, Object> r : server.records("CC_COMM_TAGS_REFERENCE")) {
            if ("cal-trip".equals(r.get("TAG_ID"))) {
                members.add(r.get("USER_CODE"));
            }
        }
        // Compared as sets, so the order of the server's records and any duplicate member records
        // do not matter.
        assertEquals(new java.util.HashSet<Object>(Arrays.asList(wang, li)), new java.util.HashSet<Object>(members));
    }
    /** A friend who drops the user on the server sends FRIEND_RELOAD; the open friends list drops them. */
    @Test
    public void friendReloadEventRefreshesTheOpenFriendsList() throws Exception {
        // zhao asks qi and qi accepts, both through the server API, so qi's friends list has zhao
        // as soon as qi logs in.
        AppHost.serverCall(server, "13800000015", PASSWORD, "CC_USER_FRIENDS.apply", "{\"FRIEND_USER_CODE\":\"" + qi + "\"}");
        AppHost.serverCall(server, "13800000014", PASSWORD, "CC_USER_FRIENDS.accept", "{\"applyUser\":\"" + zhao + "\"}");
        MainActivity main = logIn("13800000014");
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(500);
        main.findViewById(R.id.myfriend).performClick();
        final Activity friends = AppHost.next(main, 3000);
        assertTrue(waitFor(() -> names(rows(friends.getWindow().getDecorView())).contains("赵六")));
        // zhao removes qi through the server. The open friends screen must drop zhao without being
        // reopened or refreshed by the test.
        AppHost.serverCall(server, "13800000015", PASSWORD, "CC_USER_FRIENDS.delFriends", "{\"friendUser\":\"" + qi + "\"}");
        assertTrue(waitFor(() -> !names(rows(friends.getWindow().getDecorView())).contains("赵六")));
    }
    /** A member added to a group by another client sends GROUP_RELOAD; the group's open details show them. */
    @Test
    public void groupReloadEventRefreshesTheOpenGroupDetails() throws Exception {
        // zhao creates a group with qi through the server; the group code is read from the _DATA_
        // object of the JSON reply.
        String made = AppHost.serverCall(server, "13800000015", PASSWORD, "CC_ORG_GROUP.createTempGroup", "{\"userCodes\":[\"" + qi + "\"]}");
        String code = new org.json.JSONObject(made).getJSONObject("_DATA_").getString("GROUP_CODE");
        MainActivity main = logIn("13800000014");
        Activity details = AppHost.launch(com.melmeza.cochat.ui.activity.GroupDetailsActivity.class,
                new Intent(main, com.melmeza.cochat.ui.activity.GroupDetailsActivity.class).putExtra("groupId", code));
        final ViewGroup gridView = (ViewGroup) details.findViewById(R.id.gridview);
        // Builds every grid cell afresh and reads its name label. A hidden label gives "", so the
        // list length always equals the grid's item count.
        java.util.concurrent.Callable<List<String>> shown = () -> {
            Adapter grid = ((android.widget.AdapterView<?>) gridView).getAdapter();
            List<String> out = new ArrayList<String>();
            for (int i = 0; i < grid.getCount(); i++) {
                TextView name = (TextView) grid.getView(i, null, gridView).findViewById(R.id.buttom_name);
                out.add(name.getVisibility() == View.VISIBLE ? String.valueOf(name.getText()) : "");
            }
            return out;
        };
        // The creator zhao shows in the grid first; li must then appear after the server adds li,
        // with the details screen left open.
        assertTrue(waitFor(() -> shown.call().contains("赵六")));
        AppHost.serverCall(server, "13800000015", PASSWORD, "CC_ORG_GROUP.addGroupUser", "{\"_PK_\":\"" + code + "\",\"userCodes\":[\"" + li + "\"]}");
        assertTrue(waitFor(() -> shown.call().contains("李四")));
    }
    /** Frequent contacts (the /app/address route) open the org address book, whose add saves a colleague; the list shows them, and its delete drops them. */
    @Test
    public void orgAddressBookAddsAFrequentContactThatTheTabDeletes() throws Exception {
        // zhao adds li from 总部 in the org book, and the returned tab belongs to the frequent
        // contacts screen that is still open.
        final FrequentContactsFragment tab = addFromOrgBook("13800000015", "总部", "李四", li);
        // The tab is refreshed once so that li, added from another screen, is listed.
        tab.ContactlistpullRefresh();
        assertTrue(waitFor(() -> people(tab).contains("李四")));
        final ListView shown = listOf(tab.getView());
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            Object row = shown.getAdapter().getItem(i);
            if (row instanceof Bean && "李四".equals(nameOf((Bean) row))) {
                // The long-click listener is called for every row named li, and the delete item is
                // then tapped in the latest dialog.
                shown.getOnItemLongClickListener().onItemLongClick(shown, shown.getAdapter().getView(i, null, shown), i, i);
            }
        }
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除联系人"));
        // The delete must act both on the list and in the local store, where li's flag becomes
        // "2".
        assertTrue(waitFor(() -> !people(tab).contains("李四") && "2".equals(new OrgAddrDao().getUfFlag(li))));
    }
    /** A colleague added from the org book shows in the open frequent contacts when a friend request comes in. */
    @Test
    public void openFrequentContactsRefreshWhenAFriendRequestComesIn() throws Exception {
        // wang adds qi from 分部. Unlike the previous test, no refresh is called: the friend request
        // zhao sends next must be what brings qi into the open list.
        final FrequentContactsFragment tab = addFromOrgBook("13800000013", "分部", "阿七", qi);
        AppHost.serverCall(server, "13800000015", PASSWORD, "CC_USER_FRIENDS.apply", "{\"FRIEND_USER_CODE\":\"" + wang + "\"}");
        assertTrue(waitFor(() -> people(tab).contains("阿七")));
    }
    /** I log in, open frequent contacts (the /app/address route) and add {@code name} of {@code branch} from the org address book; returns the open list. */
    private FrequentContactsFragment addFromOrgBook(String login, String branch, String name, String code) throws Exception {
        MainActivity main = logIn(login);
        // Opens the frequent contacts page through the /app/address route, the same way the app
        // opens web routes.
        com.melmeza.cochat.webview.utils.OpenUrlUtils.open(main, com.melmeza.cochat.webview.WebviewParam.toParam("address",
                "常用联系人", "/app/address", com.melmeza.base.utils.CommTypeUtils.NULL));
        Activity address = AppHost.next(main, 3000);
        AppHost.run(500);
        // Takes fragment 0 of the opened screen, which must be the frequent contacts fragment.
        final FrequentContactsFragment tab = (FrequentContactsFragment)
                ((android.support.v4.app.FragmentActivity) address).getSupportFragmentManager().getFragments().get(0);
        // right_image in the tab's view opens the org address book, which AppHost.next then
        // fetches.
        tab.getView().findViewById(R.id.right_image).performClick();
        Activity org = AppHost.next(address, 3000);
        // Drills into the top organisation, then the branch, before looking for the person's row.
        tapRow(org, "我们集团");
        tapRow(org, branch);
        ListView list = listOf(org.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Bean && name.equals(nameOf((Bean) row))) {
                // Upgrade is the add control in each person's row; it is clicked on a fresh row
                // view for each row with the name.
                list.getAdapter().getView(i, null, list).findViewById(R.id.Upgrade).performClick();
            }
        }
        // The add counts as done once the local flag for the person's code reads "1". Closing the
        // org book afterwards leaves the tab's screen on top.
        assertTrue(waitFor(() -> "1".equals(new OrgAddrDao().getUfFlag(code))));
        org.finish();
        return tab;
    }
    /** A contact picked in the selector's contacts tab and a colleague found in its search tab are handed back to the caller. */
    @Test
    public void selectorContactsAndSearchTabsReturnThePicked() throws Exception {
        MainActivity main = logIn("13800000011");
        // Viewing both profiles puts qi and li among zhang's contacts, so li is listed in the
        // selector's contacts tab and qi can be found by search.
        for (String code : new String[]{qi, li}) {
            AppHost.launch(UserDetailActivity.class, new Intent(main, UserDetailActivity.class).putExtra("userId", code));
            AppHost.run(2000);
        }
        UserSelectorActivity selector = (UserSelectorActivity) AppHost.next(tagsWithNewTapped(main), 3000);
        tapRow(selector, "李四");
        selector.findViewById(R.id.query).performClick();
        AppHost.run(500);
        // Fragment 1 in the manager must be the search fragment, and it must be visible after the
        // query box is tapped.
        Fragment search = selector.getSupportFragmentManager().getFragments().get(1);
        assertTrue(String.valueOf(search), search instanceof com.melmeza.cochat.user.fragment.SearchFragment && search.isVisible());
        ((EditText) search.getView().findViewById(R.id.query)).setText("阿七");
        final View found = search.getView();
        assertTrue(waitFor(() -> names(rows(listOf(found))).contains("阿七")));
        ListView list = listOf(found);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Bean && "阿七".equals(nameOf((Bean) row))) {
                // Each matching search row is clicked through the list, as a person's tap would
                // be.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        AppHost.run(300);
        selector.findViewById(R.id.selecttor_back).performClick();
        // ids and names keep the order of picking: li from the contacts tab first, then qi from
        // search.
        assertEquals(Arrays.asList(li, qi), Shadows.shadowOf(selector).getResultIntent().getStringArrayListExtra("ids"));
        assertEquals(Arrays.asList("李四", "阿七"), Shadows.shadowOf(selector).getResultIntent().getStringArrayListExtra("names"));
    }

    /** Members shown in the open tag editor. */
    private static List<String> members(Activity edit) {
        List<String> shown = new ArrayList<String>();
        // Reads each child's userName label; children without one are skipped, so only member
        // cells count.
        ViewGroup row = (ViewGroup) edit.findViewById(R.id.userList);
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView name = (TextView) row.getChildAt(i).findViewById(R.id.userName);
            if (name != null) {
                shown.add(name.getText().toString());
            }
        }
        return shown;
    }

    /** A tag's members are edited (one added, one removed), saved and seen again; its list's delete drops it. */
    @Test
    public void tagMembersAreEditedThenTheTagIsDeletedFromTheList() throws Exception {
        // wang creates tag 值班组 with li as its member through the server, so the list already holds
        // it when wang logs in.
        AppHost.serverCall(server, "13800000013", PASSWORD, "CC_COMM_TAGS.editTag",
                "{\"TAG_NAME\":\"值班组\",\"ADD_MEMBERS\":\"" + li + "\",\"SERV_ID\":\"CC_ADDRESS_TAG\",\"IS_PUBLIC\":\"2\"}");
        MainActivity main = logIn("13800000013");
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(500);
        main.findViewById(R.id.tag_icon).performClick();
        Activity tags = AppHost.next(main, 3000);
        tapRow(tags, "值班组");
        Activity edit = AppHost.next(tags, 3000);
        // The editor must open with li as the only member.
        assertEquals(Arrays.asList("李四"), members(edit));
        edit.findViewById(R.id.addUser).performClick();
        Activity selector = AppHost.next(edit, 3000);
        // Switches to the current organisation, where zhang is listed directly.
        selector.findViewById(R.id.icbc_current_org).performClick();
        tapRow(selector, "张三");
        selector.findViewById(R.id.selecttor_back).performClick();
        AppHost.returnResult(selector, edit);
        // Puts the editor into delete mode; clicking a member cell then removes that member.
        edit.findViewById(R.id.deleteUser).performClick();
        ViewGroup row = (ViewGroup) edit.findViewById(R.id.userList);
        // Walks the children from last to first, so removing a clicked child leaves the indexes
        // still to be visited unchanged.
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            TextView name = (TextView) row.getChildAt(i).findViewById(R.id.userName);
            if (name != null && "李四".contentEquals(name.getText())) {
                row.getChildAt(i).performClick();
            }
        }
        edit.findViewById(R.id.right_text).performClick();
        assertTrue(waitFor(edit::isFinishing));
        // The tags screen must show the member count "(1)": zhang in, li out.
        assertTrue(waitFor(() -> textView(tags.getWindow().getDecorView(), "(1)") != null));
        tapRow(tags, "值班组");
        edit = AppHost.next(tags, 3000);
        assertEquals(Arrays.asList("张三"), members(edit));
        edit.finish();

        // After the editor closes, the tag is deleted from the list by long-click and the 删除 item.
        ListView list = listOf(tags.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("值班组".equals(nameOf((Bean) list.getAdapter().getItem(i)))) {
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除"));
        assertTrue(waitFor(() -> !names(rows(tags.getWindow().getDecorView())).contains("值班组")));
        // Every CC_COMM_TAGS record on the server is checked, so the deleted tag's record must be
        // gone entirely.
        for (java.util.Map<String, Object> tag : server.records("CC_COMM_TAGS")) {
            assertTrue(String.valueOf(tag), !"值班组".equals(tag.get("TAG_NAME")));
        }
    }

    /** From the org address book's search, an organisation found on the server lists everyone in it; a person there opens their profile. */
    @Test
    public void searchedOrganisationListsItsPeople() {
        MainActivity main = logIn("13800000011");
        // right_image in the contacts tab opens the org address book, and its search entry opens
        // SearchActivity.
        contactsTab(main).getView().findViewById(R.id.right_image).performClick();
        Activity book = AppHost.next(main, 3000);
        book.findViewById(R.id.queryOrgAdress).performClick();
        Activity search = AppHost.next(book, 3000);
        assertTrue(String.valueOf(search), search instanceof SearchActivity);
        ((EditText) search.findViewById(R.id.query)).setText("分部");
        tapRow(search, "查询服务器端数据");
        // The organisation 分部 is found only through the server row tapped just before.
        tapRow(search, "分部");
        Activity org = AppHost.next(search, 3000);
        assertTrue(String.valueOf(org), org instanceof com.melmeza.cochat.user.activity.FindsOrgUserActivity);
        List<String> shown = waitForRow(org, "赵六");
        // Both members of 分部 must be listed; other rows, such as sub-departments added by other
        // tests, may also appear.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("阿七", "赵六")));
        tapRow(org, "阿七");
        Activity profile = AppHost.next(org, 3000);
        assertTrue(String.valueOf(profile), profile instanceof UserDetailActivity);
    }

    /** "save to phone" hands the colleague to the contacts app's insert screen, leaving the chat; "clear chat history" empties it; the white list drops them. */
    @Test
    public void colleagueSettingsSaveToPhoneAndClearTheChat() throws Exception {
        // Gives zhao's user record a PERMISSION_CODE, and the next server call puts zhao on
        // zhang's white list.
        java.util.Map<String, Object> permitted = new java.util.HashMap<String, Object>();
        permitted.put("USER_CODE", zhao);
        permitted.put("PERMISSION_CODE", "1111");
        server.addRecord("SY_ORG_USER", "USER_CODE", permitted);
        AppHost.serverCall(server, "13800000011", PASSWORD, "CC_CT_CONTACT_WHITELIST.addWhiteList", "{\"USER_CODE\":\"" + zhao + "\"}");
        MainActivity main = logIn("13800000011");
        UserDetailActivity detail = AppHost.launch(UserDetailActivity.class,
                new Intent(main, UserDetailActivity.class).putExtra("userId", zhao));
        final View more = detail.findViewById(R.id.right_image);
        assertTrue(waitFor(more::isShown));
        detail.findViewById(R.id.sendMsg).performClick();
        ChatActivity chat = (ChatActivity) AppHost.next(detail, 3000);
        // The conversation id comes from the chat screen, so the message counts below read that
        // exact conversation.
        final String conversation = chat.getToChatObjId();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("明天见");
        chat.findViewById(R.id.btn_send).performClick();
        final com.melmeza.function.em.EMMessageManager messages = com.melmeza.function.em.EMMessageManager.getInstance();
        // The sent message is stored locally; exactly one must be there before the settings are
        // tried.
        assertTrue(waitFor(() -> messages.getMessageList(conversation).size() == 1));
        chat.finish();
        more.performClick();
        Activity settings = AppHost.next(detail, 3000);
        AppHost.run(1000);
        settings.findViewById(R.id.save_phone_address_list).performClick();
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "新建联系人"));
        // The contacts insert screen is started for a result, and its intent carries zhao's name
        // and phone number.
        org.robolectric.shadows.ShadowActivity.IntentForResult insert = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
        assertEquals("赵六", insert.intent.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
        assertEquals("13800000015", insert.intent.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
        // A RESULT_OK back from the insert screen must leave the chat as it was: still one
        // message.
        Shadows.shadowOf(settings).receiveResult(insert.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, messages.getMessageList(conversation).size());
        settings.findViewById(R.id.Empty_chat_record).performClick();
        // Clearing the history opens a confirm screen whose result the settings screen then gets.
        Activity confirm = AppHost.next(settings, 3000);
        assertTrue(AppHost.tapText(confirm.getWindow().getDecorView(), "确定"));
        AppHost.returnResult(confirm, settings);
        assertTrue(waitFor(() -> messages.getMessageList(conversation).isEmpty()));
        final View whiteList = settings.findViewById(R.id.white_list_fick);
        assertTrue(whiteList.isShown());
        settings.findViewById(R.id.open_item_white_list_fick).performClick();
        assertTrue(waitFor(() -> whiteList.getVisibility() == View.GONE));
        // Checks every white-list record on the server, so no other test's white-list entry may
        // remain either.
        assertTrue(server.records("CC_CT_CONTACT_WHITELIST").isEmpty());
    }

    /** The contacts tab's "groups" entry lists the group the user saved to contacts, its "subscriptions" entry the account subscribed to; its search box finds a colleague. */
    @Test
    public void contactsTabOpensTheSavedGroupsAndTheSubscribedAccounts() throws Exception {
        // li creates a group with wang and sets GROUP_SHOW on it, which makes it one of li's saved
        // groups.
        String made = AppHost.serverCall(server, "13800000012", PASSWORD, "CC_ORG_GROUP.createTempGroup", "{\"userCodes\":[\"" + wang + "\"]}");
        org.json.JSONObject group = new org.json.JSONObject(made).getJSONObject("_DATA_");
        AppHost.serverCall(server, "13800000012", PASSWORD, "CC_ORG_GROUP_USER.updateSetting",
                "{\"GROUP_CODE\":\"" + group.getString("GROUP_CODE") + "\",\"GROUP_SHOW\":1}");
        java.util.Map<String, Object> app = new java.util.HashMap<String, Object>();
        app.put("NAME", "通知公告");
        app.put("APP_CODE", "NOTICE_SUB");
        app.put("ACCESS_TYPE", "SUB");
        // addApp returns the new app's id, which li then uses to subscribe.
        String appId = server.addApp(app);
        AppHost.serverCall(server, "13800000012", PASSWORD, "CC_OPEN_APP_USER.enableApp", "{\"appId\":\"" + appId + "\",\"AU_FLAG\":1}");
        MainActivity main = logIn("13800000012");
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(500);
        // Each entry pairs the view id on the main screen with the name its opened screen must
        // show. The Integer stored in the Object array is cast back to the id.
        for (Object[] entry : new Object[][]{{R.id.group_icon, group.getString("GROUP_NAME")}, {R.id.default_brand_contact, "通知公告"}}) {
            main.findViewById((Integer) entry[0]).performClick();
            final Activity opened = AppHost.next(main, 3000);
            final String name = (String) entry[1];
            assertTrue(name + " in " + opened, waitFor(() -> textView(opened.getWindow().getDecorView(), name) != null));
            // Each opened screen is closed before the next entry, so AppHost.next then fetches the
            // screen from the next click.
            opened.finish();
        }
        contactsTab(main).getView().findViewById(R.id.query).performClick();
        final Activity search = AppHost.next(main, 3000);
        assertTrue(String.valueOf(search), search instanceof com.melmeza.cochat.fullsearch.activity.FullTextSerachActivity);
        ((EditText) search.findViewById(R.id.query)).setText("王五");
        // The full-text search must list wang's name in its result list.
        assertTrue(waitFor(() -> textView(search.findViewById(R.id.search_listview), "王五") != null));
    }

    /** In the whole organisation, three departments opened one inside another and left again with back twice show the first one's people. */
    @Test
    public void nestedDepartmentsOpenedThenLeftWithBackTwice() {
        String branch = null;
        // Takes the code of the last department named 分部. The new 质检部 goes under it, and 质检一组
        // under 质检部.
        for (java.util.Map<String, Object> dept : server.records("SY_ORG_DEPT")) {
            if ("分部".equals(dept.get("DEPT_NAME"))) {
                branch = String.valueOf(dept.get("DEPT_CODE"));
            }
        }
        java.util.Map<String, Object> qc = new java.util.HashMap<String, Object>();
        qc.put("DEPT_NAME", "质检部");
        qc.put("DEPT_PCODE", branch);
        java.util.Map<String, Object> team = new java.util.HashMap<String, Object>();
        team.put("DEPT_NAME", "质检一组");
        // addRecord returns the stored record, whose DEPT_CODE is used as the parent code of the
        // team added next.
        team.put("DEPT_PCODE", server.addRecord("SY_ORG_DEPT", "DEPT_CODE", qc).get("DEPT_CODE"));
        server.addRecord("SY_ORG_DEPT", "DEPT_CODE", team);
        MainActivity main = logIn("13800000014");
        contactsTab(main);
        main.findViewById(R.id.icbc_all_org).performClick();
        Activity org = AppHost.next(main, 3000);
        tapRow(org, "分部");
        tapRow(org, "质检部");
        // Three levels deep: 分部, then 质检部, then 质检一组.
        tapRow(org, "质检一组");
        AppHost.run(1000);
        org.findViewById(R.id.lay_back).performClick();
        AppHost.run(500);
        // Two backs lead from 质检一组 up to 分部, which must list its people and the 质检部
        // sub-department.
        org.findViewById(R.id.lay_back).performClick();
        List<String> shown = waitForRow(org, "赵六");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("阿七", "赵六", "质检部")));
    }

    /** Turned with the phone while the colleague picker is open, the picker is made again and still hands back the colleague picked. */
    @Test
    public void pickerTurnedWithThePhoneStillHandsBackThePicked() {
        MainActivity main = logIn("13800000011");
        AppHost.launch(UserDetailActivity.class, new Intent(main, UserDetailActivity.class).putExtra("userId", li));
        AppHost.run(2000);
        // AppHost.rotate gives back the selector made again after turning. Every later step acts
        // on that new instance.
        Activity selector = AppHost.rotate(AppHost.next(tagsWithNewTapped(main), 3000));
        tapRow(selector, "李四");
        selector.findViewById(R.id.selecttor_back).performClick();
        // The picked name must still come back after the turn, through the rebuilt selector's
        // result intent.
        assertEquals(Arrays.asList("李四"), Shadows.shadowOf(selector).getResultIntent().getStringArrayListExtra("names"));
    }
}
