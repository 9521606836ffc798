package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.friends.fragment.FrequentContactsFragment;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.echat.R;
import com.melmeza.function.eventlistener.LongConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The contacts area's jobs through the running app, against the stand-in server. */
@RunWith(AppHost.class)
public class ContactsJobsTest {

    private static final String PASSWORD = "abc12345";
    private static StandInServer server;
    private static String zhang;
    private static String li;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        zhang = server.addUser("13800000011", PASSWORD, "张三", "总部");
        li = server.addUser("13800000012", PASSWORD, "李四", "总部");
        server.addUser("13800000013", PASSWORD, "王五", "总部");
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

    private static MainActivity logIn(String login) {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, login, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        AppHost.run(1500);
        return (MainActivity) main;
    }

    /** The rows (Beans) of the first list under the view that has any. */
    private static List<Bean> rows(View view) {
        List<Bean> rows = new ArrayList<Bean>();
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof Bean) {
                    rows.add((Bean) adapter.getItem(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && rows.isEmpty(); i++) {
                rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }

    private static List<String> names(List<Bean> rows) {
        List<String> names = new ArrayList<String>();
        for (Bean row : rows) {
            names.add(row.getStr("NAME"));
        }
        return names;
    }

    /** Jobs 32 and 192: a colleague's profile opened from a row saves the contact; the contacts tab lists it after its sync. */
    @Test
    public void profileOpensChatAndTheColleagueShowsInTheContactsTab() {
        MainActivity main = logIn("13800000011");
        UserDetailActivity detail = AppHost.launch(UserDetailActivity.class,
                new Intent(main, UserDetailActivity.class).putExtra("userId", li));
        AppHost.run(2000);
        assertEquals("李四", ((android.widget.TextView) detail.findViewById(R.id.name_details)).getText().toString());
        detail.findViewById(R.id.sendMsg).performClick();
        Activity chat = AppHost.next(detail, 3000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        assertTrue(chat.getIntent().getStringExtra("id").endsWith(li));

        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(3000);
        FrequentContactsFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FrequentContactsFragment) {
                tab = (FrequentContactsFragment) f;
            }
        }
        tab.ContactlistpullRefresh();
        AppHost.run(3000);
        assertTrue(names(rows(tab.getView())).toString(), names(rows(tab.getView())).contains("李四"));
    }
}
