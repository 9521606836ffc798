package com.melmeza.cochat;

import android.app.Activity;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.favorite.activity.FavoritesActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.favorite.service.FavDataService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Favourites collected by a signed-in user, the screens that list, open, edit, tag, find and delete them. */
@RunWith(AppHost.class)
public class FavoritesSearchJobsTest {

    private static final String PASSWORD = "abc12345";
    private static int users;
    private static StandInServer server;
    private String user;
    private Activity main;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        AppHost.grantPermissions();
        user = "1390000020" + ++users;
        server.addUser(user, PASSWORD, "收藏者" + users, "总部");
        main = AppHost.logIn(AppHost.firstStart(), server, user, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
    }

    @After
    public void endApp() {
        AppHost.run(500);
        LongConnection.getInstance().disconnect();
    }

    /** Collects a text the way a chat message's "collect" does: a text favourite saved through FavDataService. */
    private void collectText(String text) {
        Bean content = new Bean();
        content.set("author", "u__" + user);
        content.set("authorName", "收藏者");
        content.set("text", text);
        Bean fav = new Bean();
        fav.set("TYPE", "text");
        fav.set("CONTENT", content.toString());
        FavDataService.sava(fav, null);
        AppHost.run(1500);
    }

    /** Opens the favourites the way an app tile with the /app/favorites address does. */
    private FavoritesActivity favourites() {
        WebviewParam param = new WebviewParam();
        param.url = "/app/favorites";
        OpenUrlUtils.open(main, param);
        Activity fav = AppHost.next(main, 5000);
        assertTrue(String.valueOf(fav), fav instanceof FavoritesActivity);
        AppHost.run(1500);
        return (FavoritesActivity) fav;
    }

    private static List<String> rows(Activity fav) {
        ListView list = (ListView) fav.findViewById(R.id.show_fav_lsitview);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            AppHost.visibleTexts(list.getChildAt(i), texts);
        }
        return texts;
    }

    @Test
    public void collectedTextIsStoredOnTheServerAndListedInFavourites() {
        collectText("季度报表已发出");
        List<String> texts = rows(favourites());
        assertTrue(texts.toString(), texts.contains("季度报表已发出"));
        String stored = AppHost.serverCall(server, user, PASSWORD, "CC_COMM_FAVORITES.getMyFavarites", "{\"COUNT\":100}");
        assertTrue(stored, stored.contains("季度报表已发出"));
    }
}
