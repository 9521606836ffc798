/*
 * Exercises the app's news features through the UI against one server seeded once in startServer
 * with two portals, their channels and articles, all saved by a publisher account. Each test first
 * calls newsTab, which signs in a new reader and opens the news tab. It then clicks views,
 * advances the app with AppHost.run and asserts on tab titles, visible texts, activity results or
 * server replies. Robolectric does not return activity results by itself here, so tests take the
 * intent the caller started and the callee's result intent and pass them to receiveResult. The
 * static server, reader counter and colleague id are shared by every test.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.cochat.inforportal.activity.ChannelActivity;
import com.melmeza.cochat.inforportal.activity.ChannelDetailsActivity;
import com.melmeza.cochat.inforportal.activity.ChannelListCreateActivity;
import com.melmeza.cochat.inforportal.activity.NewsInterestActivity;
import com.melmeza.cochat.inforportal.activity.SecondChangeGatewayActivity;
import com.melmeza.cochat.inforportal.fragment.BaseNewsFragment;
import com.melmeza.cochat.inforportal.fragment.NewsInfoFragment;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.cochat.news.activity.NewsChannelActivity;
import com.melmeza.cochat.newsinfo.NewsActivity;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.inforportal.activity.NewsImageViewActivity;
import com.melmeza.cochat.souyisou.activity.SearchNewsActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The news tab and the portal screens, on portals, channels and articles that a publisher saved on the server. */
@RunWith(AppHost.class)
public class NewsJobsTest extends AppJobs {

    /** Each test's reader: a user of its own, so what one test chooses does not change another's tab. */
    private static int readers;
    /**
     * Set by newsTab on every call, so server calls made as the reader only work after newsTab has
     * run in the same test.
     */
    private String user;
    /**
     * Every account, publisher, colleague and readers alike, signs in with this one password.
     */
    private static final String PASSWORD = "abc12345";
    /**
     * Every publish call authenticates as this account, so it must be added before the first
     * publish.
     */
    private static final String PUBLISHER = "editor";
    private static final String COLLEAGUE = "wangwu";
    /**
     * Id returned by addUser, which is not the login name; tests put it in the selector's "ids"
     * extra and use it to find the colleague's conversation.
     */
    private static String colleague;

    /**
     * Runs once for the whole class, so every test reads the same portals; changes one test makes
     * to its reader's choices stay with that reader.
     */
    @BeforeClass
    public static void startServer() {
        // Fills the inherited static server field that newsTab, publish and the assertions all
        // use.
        server = StandInServer.start();
        // Must come before any publish, because publish signs in as this account.
        server.addUser(PUBLISHER, PASSWORD, "编辑", "总部");
        publish("CC_OPEN_PORTAL", "{\"PORTAL_ID\":\"P1\",\"PORTAL_NAME\":\"集团门户\",\"PORTAL_TYPE\":\"1\"}");
        // The tab bar follows SORT, giving the order asserted throughout: [推荐, 公司新闻, 通知公告, 图集,
        // 视频]. This channel, with code COMMEND_CODE, is tab 0, where the top-story tests look.
        publish("CC_OPEN_PORTAL_CHANNEL", "{\"CHANNEL_ID\":\"C0\",\"PORTAL_ID\":\"P1\",\"CHANNEL_NAME\":\"推荐\",\"CHANNEL_CODE\":\"COMMEND_CODE\",\"SORT\":1}");
        publish("CC_OPEN_PORTAL_CHANNEL", "{\"CHANNEL_ID\":\"C1\",\"PORTAL_ID\":\"P1\",\"CHANNEL_NAME\":\"公司新闻\",\"CHANNEL_CODE\":\"GSXW\",\"SORT\":2}");
        publish("CC_OPEN_PORTAL_CHANNEL", "{\"CHANNEL_ID\":\"C2\",\"PORTAL_ID\":\"P1\",\"CHANNEL_NAME\":\"通知公告\",\"CHANNEL_CODE\":\"TZGG\",\"SORT\":3}");
        publish("CC_OPEN_PORTAL_CHANNEL", "{\"CHANNEL_ID\":\"C3\",\"PORTAL_ID\":\"P1\",\"CHANNEL_NAME\":\"图集\",\"CHANNEL_CODE\":\"PHOTOS\",\"SORT\":4}");
        // The only picture set; pictureSetMenuItem finds it by subject after switching to tab 3,
        // this channel's position.
        publish("CC_OPEN_PORTAL_NEWS", "{\"PORTAL_ID\":\"P1\",\"CHANNEL_ID\":\"C3\",\"SUBJECT\":\"运动会图集\",\"MSG_TYPE\":\"PHOTOS\","
                + "\"PUBLISH_TIME\":\"2026-11-01 09:00:00\",\"LIST\":[{\"FILE_ID\":\"f1\",\"DESCRIPTION\":\"开幕式\"}]}");
        publish("CC_OPEN_PORTAL_CHANNEL", "{\"CHANNEL_ID\":\"C4\",\"PORTAL_ID\":\"P1\",\"CHANNEL_NAME\":\"视频\",\"CHANNEL_CODE\":\"VIDEOS\",\"SORT\":5}");
        // The video's FILE_JSON imgId "i1" is what videoSetForwardedToAColleagueIsSent later finds
        // as "imageUrl" in the sent card.
        publish("CC_OPEN_PORTAL_NEWS", "{\"PORTAL_ID\":\"P1\",\"CHANNEL_ID\":\"C4\",\"SUBJECT\":\"年会视频\",\"MSG_TYPE\":\"VIDEOS\","
                + "\"PUBLISH_TIME\":\"2026-10-01 09:00:00\",\"LIST\":[{\"FILE_ID\":\"v1\",\"FILE_JSON\":{\"imgId\":\"i1\",\"duration\":30}}]}");
        // Only its id is kept; any point before the tests run would do.
        colleague = server.addUser(COLLEAGUE, PASSWORD, "王五", "总部");
        // The second portal has a single channel, so switching to it must leave exactly one tab,
        // [分公司动态].
        publish("CC_OPEN_PORTAL", "{\"PORTAL_ID\":\"P2\",\"PORTAL_NAME\":\"分公司门户\",\"PORTAL_TYPE\":\"2\"}");
        publish("CC_OPEN_PORTAL_CHANNEL", "{\"CHANNEL_ID\":\"C9\",\"PORTAL_ID\":\"P2\",\"CHANNEL_NAME\":\"分公司动态\",\"CHANNEL_CODE\":\"FGS\",\"SORT\":1}");
        // Published to C1, so tab 1 must list it, while the notice on the next line, in C2, must
        // not appear there.
        publish("CC_OPEN_PORTAL_NEWS", "{\"PORTAL_ID\":\"P1\",\"CHANNEL_ID\":\"C1\",\"SUBJECT\":\"季度工作会议召开\",\"MSG_TYPE\":\"PLAINTEXT\",\"PUBLISH_TIME\":\"2026-12-01 09:00:00\"}");
        publish("CC_OPEN_PORTAL_NEWS", "{\"PORTAL_ID\":\"P1\",\"CHANNEL_ID\":\"C2\",\"SUBJECT\":\"元旦放假通知\",\"MSG_TYPE\":\"PLAINTEXT\",\"PUBLISH_TIME\":\"2026-12-02 09:00:00\"}");
        // TOP_FLAG "1" makes this the top story that heads the recommended channel; its CONTENT is
        // checked in the served article page.
        publish("CC_OPEN_PORTAL_NEWS", "{\"PORTAL_ID\":\"P1\",\"CHANNEL_ID\":\"C1\",\"SUBJECT\":\"新年致辞\",\"MSG_TYPE\":\"PLAINTEXT\",\"TOP_FLAG\":\"1\",\"CONTENT\":\"祝全体员工新年快乐\",\"PUBLISH_TIME\":\"2026-12-03 09:00:00\"}");
    }

    /**
     * Saves one record through the service's ".save" call as the publisher. A reply without "OK,"
     * fails the assertion with the reply as its message and stops the class setup.
     */
    private static void publish(String serv, String record) {
        String answer = AppHost.serverCall(server, PUBLISHER, PASSWORD, serv + ".save", record);
        assertTrue(answer, answer.contains("OK,"));
    }

    /**
     * Signs in at the server's plain base address.
     */
    private NewsInfoFragment newsTab() {
        return newsTab(server.httpBase());
    }

    /** Signs a reader of the test's own in at that server address and opens the news tab. */
    private NewsInfoFragment newsTab(String address) {
        // The counter is static and pre-incremented, so readers are numbered 1, 2, 3 across the
        // whole run: the first call makes user "13800000101" and the twelfth makes "138000001012".
        user = "1380000010" + ++readers;
        server.addUser(user, PASSWORD, "读者" + readers, "总部");
        // The address is passed in so a test can sign in under a path below the server's base.
        Activity main = AppHost.logIn(AppHost.firstStart(), address, user, PASSWORD);
        // If sign-in lands on another screen, the message names that activity.
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        main.findViewById(R.id.btn_news).performClick();
        // Gives the tab time to load its portal and channels before its fragment is searched for.
        AppHost.run(1500);
        // Returns the first NewsInfoFragment among the main screen's fragments; with none, the
        // AssertionError below fails the test.
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsInfoFragment) {
                return (NewsInfoFragment) f;
            }
        }
        throw new AssertionError("no news tab");
    }

    /** The tab titles the channel bar shows. */
    private static List<String> tabs(NewsInfoFragment news) {
        // Titles come from the pager's adapter, not from drawn views, so tabs scrolled out of
        // sight are still counted.
        ViewPager pager = (ViewPager) news.getView().findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    /** The texts shown by the list of the channel at that tab. */
    private static List<String> channelTexts(NewsInfoFragment news, int tab) {
        ViewPager pager = (ViewPager) news.getView().findViewById(R.id.pager);
        // Selects the tab and waits so its channel fragment can load its list. The child fragment
        // at index tab is assumed to be that tab's channel.
        pager.setCurrentItem(tab);
        AppHost.run(1500);
        BaseNewsFragment channel = (BaseNewsFragment) news.getChildFragmentManager().getFragments().get(tab);
        ListView list = ((PullToRefreshListView) channel.getView().findViewById(R.id.news_list)).getRefreshableView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows currently laid out in the list are read, so the result is what the person
            // sees, not the whole list.
            AppHost.visibleTexts(list.getChildAt(i), texts);
        }
        return texts;
    }

    @Test
    public void newsTabShowsThePortalsChannelsAndTheirArticles() {
        NewsInfoFragment news = newsTab();
        // Order follows the SORT values published in startServer.
        assertEquals("[推荐, 公司新闻, 通知公告, 图集, 视频]", tabs(news).toString());
        List<String> texts = channelTexts(news, 1);
        assertTrue(texts.toString(), texts.contains("季度工作会议召开"));
        // The notice belongs to C2, so its absence shows the list holds only this channel's
        // articles.
        assertFalse(texts.toString(), texts.contains("元旦放假通知"));
    }

    /** The person taps the channel bar's button, edits "my channels" (drops one) and goes back. */
    @Test
    public void choosingChannelsIsSavedAndChangesTheTabs() {
        NewsInfoFragment news = newsTab();
        Activity main = news.getActivity();
        // Opens the channel editor, ChannelActivity, for a result.
        news.getView().findViewById(R.id.iv_below).performClick();
        Activity channels = AppHost.next(main, 5000);
        assertTrue(String.valueOf(channels), channels instanceof ChannelActivity);
        View root = channels.getWindow().getDecorView();
        // tapText reports whether a view with that text was found and tapped. The sequence enters
        // edit mode, taps a chosen channel to drop it, then confirms.
        assertTrue(AppHost.tapText(root, "编辑"));
        AppHost.run(300);
        assertTrue(AppHost.tapText(root, "通知公告"));
        AppHost.run(300);
        assertTrue(AppHost.tapText(root, "完成"));
        AppHost.run(1500);
        // Going back sets the editor's result. The main screen does not receive it automatically,
        // so the next lines pass the editor's result intent to main under CHANGE CHANNEL_RESULT's
        // code.
        channels.onBackPressed();
        Intent started = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(started, NewsInfoFragment.CHANNEL_RESULT,
                Shadows.shadowOf(channels).getResultIntent());
        AppHost.run(1000);
        assertEquals("[推荐, 公司新闻, 图集, 视频]", tabs(news).toString());
        String portal = AppHost.serverCall(server, user, PASSWORD, "CC_OPEN_PORTAL.getUserPortal", "{}");
        // The dropped channel C2 must come first in the reader's NOT_CHANNEL_LIST on the server,
        // which shows the choice was saved and not only shown.
        assertTrue(portal, portal.matches(".*\"NOT_CHANNEL_LIST\":\\[\\{\"CHANNEL_ID\":\"C2\".*"));
    }

    /** The person taps the title, picks the other portal; the tab shows that portal's channels. */
    @Test
    public void switchingPortalShowsTheOtherPortalsChannels() {
        NewsInfoFragment news = newsTab();
        Activity main = news.getActivity();
        // Opens the portal picker for a result.
        news.getView().findViewById(R.id.down_list_icon).performClick();
        Activity portals = AppHost.next(main, 5000);
        assertTrue(String.valueOf(portals), portals instanceof SecondChangeGatewayActivity);
        AppHost.run(1500);
        assertTrue(AppHost.tapText(portals.getWindow().getDecorView(), "分公司门户"));
        AppHost.run(1500);
        // Picking a portal must close the picker before its result is handed back.
        assertTrue(portals.isFinishing());
        Intent started = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(started, NewsInfoFragment.CHANGE_PORTAL_RESULT,
                Shadows.shadowOf(portals).getResultIntent());
        AppHost.run(1500);
        assertEquals("[分公司动态]", tabs(news).toString());
    }

    /** From the followed channels the person adds one by its portal; it is listed as followed. */
    @Test
    public void followingAChannelByItsPortalListsItAmongTheFollowed() {
        NewsInfoFragment news = newsTab();
        Activity main = news.getActivity();
        // Opens the followed-channels screen; the right_image on that screen then opens the screen
        // that adds a channel.
        news.getView().findViewById(R.id.right_image).performClick();
        Activity followed = AppHost.next(main, 5000);
        assertTrue(String.valueOf(followed), followed instanceof NewsInterestActivity);
        followed.findViewById(R.id.right_image).performClick();
        Activity create = AppHost.next(followed, 5000);
        assertTrue(String.valueOf(create), create instanceof ChannelListCreateActivity);
        AppHost.run(1500);
        // Tapping the portal's name loads that portal's channels into the list below.
        assertTrue(AppHost.tapText(create.getWindow().getDecorView(), "集团门户"));
        AppHost.run(1500);
        ListView rows = ((PullToRefreshListView) create.findViewById(R.id.list)).getRefreshableView();
        boolean tapped = false;
        // Taps 关注 only within the row that shows 公司新闻. If no visible row has it, tapped stays
        // false and the assertion fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppHost.visibleTexts(rows.getChildAt(i), texts);
            if (texts.contains("公司新闻")) {
                tapped = AppHost.tapText(rows.getChildAt(i), "关注");
            }
        }
        assertTrue(tapped);
        AppHost.run(1500);
        // Both screens are closed and the followed screen is opened again, so its list is loaded
        // anew rather than kept from before.
        create.finish();
        followed.finish();
        news.getView().findViewById(R.id.right_image).performClick();
        followed = AppHost.next(main, 5000);
        AppHost.run(1500);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(followed.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("公司新闻"));
    }

    /**
     * The news app, opened by its route, shows the portal's channels as columns and a column's articles. Its
     * calls add a slash to the server's address, so this server is reached under a context path.
     */
    @Test
    public void newsAppShowsColumnsAndTheirArticles() {
        // The reader signs in at an address one path segment below the server's base, and the news
        // app's requests are built on it.
        Activity main = newsTab(server.httpBase() + "/portal").getActivity();
        // Opens the news app through its route "/app/news", passing CommTypeUtils.NULL as the last
        // parameter.
        OpenUrlUtils.open(main, WebviewParam.toParam("news", "新闻", "/app/news", CommTypeUtils.NULL));
        Activity app = AppHost.next(main, 5000);
        assertTrue(String.valueOf(app), app instanceof NewsActivity);
        AppHost.run(1500);
        ViewPager pager = (ViewPager) app.findViewById(R.id.vp);
        // Column 1 carries the same channel as tab 1 of the news tab.
        assertEquals("公司新闻", String.valueOf(pager.getAdapter().getPageTitle(1)));
        pager.setCurrentItem(1);
        AppHost.run(1500);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(app.getWindow().getDecorView(), texts);
        // The row text is matched with its two trailing spaces, so a trimmed title would not
        // match.
        assertTrue(texts.toString(), texts.contains("季度工作会议召开  "));
    }

    /** A picture set opens from its row; forwarded to a colleague picked in the selector, it is sent to the colleague. */
    @Test
    public void pictureSetForwardedToAColleagueIsSent() {
        // The 转发 item starts the user selector for a result from the picture-set screen.
        Activity set = pictureSetMenuItem("转发");
        Intent picker = Shadows.shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(UserSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // The selector's answer is an "ids" list holding just the colleague's id, returned with
        // RESULT_OK.
        Intent picked = new Intent().putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList(colleague)));
        Shadows.shadowOf(set).receiveResult(picker, Activity.RESULT_OK, picked);
        AppHost.run(2000);
        // The conversation is keyed by the colleague's full user id. Its last message must be a
        // photos message whose status reached SUCCESS within the two-second run.
        EMMessage sent = EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER)).getLastMessage();
        assertEquals(EMMessage.Type.photos, sent.getType());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
    }

    /** A video set's row menu shares it to a colleague picked in the selector; the video card is sent to the colleague. */
    @Test
    public void videoSetForwardedToAColleagueIsSent() {
        NewsInfoFragment news = newsTab();
        ((ViewPager) news.getView().findViewById(R.id.pager)).setCurrentItem(4);
        AppHost.run(1500);
        // The dot opens a menu dialog; its 分享 item starts the selector from the main screen, not
        // from a detail screen.
        news.getView().findViewById(R.id.iv_dot).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享"));
        Activity main = news.getActivity();
        Intent picker = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(UserSelectorActivity.class.getName(), picker.getComponent().getClassName());
        Intent picked = new Intent().putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList(colleague)));
        Shadows.shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        AppHost.run(2000);
        EMMessage sent = EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER)).getLastMessage();
        assertEquals(EMMessage.Type.videos, sent.getType());
        // The card's JSON must name the set's subject and carry the video's imgId as imageUrl.
        String set = ((com.melmeza.function.body.VideosMessageBody) sent.getBody()).getBeanJson();
        assertTrue(set, set.contains("年会视频") && set.contains("\"imageUrl\":\"i1\""));
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
    }

    /** From the news tab's search icon the person searches a word of a title; the article is listed. */
    @Test
    public void newsSearchFindsAnArticleByItsTitle() {
        NewsInfoFragment news = newsTab();
        // Opens SearchNewsActivity from the tab's search icon.
        news.getView().findViewById(R.id.right_image_query).performClick();
        Activity search = AppHost.next(news.getActivity(), 5000);
        assertTrue(String.valueOf(search), search instanceof SearchNewsActivity);
        AppHost.run(1500);
        EditText query = (EditText) search.findViewById(R.id.query);
        query.setText("放假");
        List<String> texts = new ArrayList<>();
        // typing fetches suggestions, which would cover the results if they came after them: the person waits for them first
        for (int t = 0; t < 100 && !texts.contains("元旦放假通知"); t++) {
            texts.clear();
            AppHost.run(100);
            AppHost.visibleTexts(search.findViewById(R.id.lv_search_recommend), texts);
        }
        // Sends the search as the keyboard's search key would. The loop below polls the result
        // list up to 100 times, 100 ms apart, clearing the texts each round so only the latest
        // state counts.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        texts.clear();
        for (int t = 0; t < 100 && !texts.contains("元旦放假通知"); t++) {
            texts.clear();
            AppHost.run(100);
            AppHost.visibleTexts(search.findViewById(R.id.lv_search_content), texts);
        }
        assertTrue(texts.toString(), texts.contains("元旦放假通知"));
    }

    /** The names of the channels in that order. */
    private static List<String> names(List<Bean> channels) {
        // Reads each bean's CHANNEL_NAME in list order, so the result also shows the order.
        List<String> names = new ArrayList<>();
        for (Bean channel : channels) {
            names.add(channel.getStr("CHANNEL_NAME"));
        }
        return names;
    }

    /** Dropping a chosen channel keeps the others in their order and lists it among the rest; two empty lists change nothing. */
    @Test
    public void channelChoiceKeepsTheOrderAndTheRest() {
        // Signs in so NewsMgr holds this reader's channels; the returned tab is not needed.
        newsTab();
        NewsMgr mgr = NewsMgr.getInstance();
        // The chosen channels in tab order, and below them the channels not chosen.
        List<Bean> chosen = mgr.getNewChooseChannelTab();
        List<Bean> others = mgr.getNotChannelTab();
        assertEquals("[推荐, 公司新闻, 通知公告, 图集, 视频]", names(chosen).toString());
        // Index 2 is 通知公告; it moves from the chosen list to the end of the others.
        others.add(chosen.remove(2));
        mgr.updateChooseAdd(chosen, others);
        // A second update with two empty lists must not clear what the first one saved, as the
        // assertions then check.
        mgr.updateChooseAdd(new ArrayList<Bean>(), new ArrayList<Bean>());
        assertEquals("[推荐, 公司新闻, 图集, 视频]", names(mgr.getNewChooseChannelTab()).toString());
        assertEquals("[通知公告]", names(mgr.getNotChannelTab()).toString());
    }

    /** Opens the picture set from its row in the news tab and taps that item of its menu. */
    private Activity pictureSetMenuItem(String item) {
        // channelTexts is called only to switch to tab 3 and wait for its rows; its result is not
        // used.
        NewsInfoFragment news = newsTab();
        channelTexts(news, 3);
        // Finds the set by its subject inside the news tab and opens NewsImageViewActivity.
        assertTrue(AppHost.tapText(news.getView(), "运动会图集"));
        Activity set = AppHost.next(news.getActivity(), 5000);
        assertTrue(String.valueOf(set), set instanceof NewsImageViewActivity);
        // iv_more opens the menu dialog, and getLatestDialog returns the dialog shown last, which
        // is that menu.
        set.findViewById(R.id.iv_more).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
        // The set screen stays open, so callers can read what it started or copied.
        return set;
    }

    /** A picture set opened from the news tab, collected from its menu, is among the reader's favourites on the server. */
    @Test
    public void pictureSetCollectedIsSavedAsAFavourite() {
        pictureSetMenuItem("收藏");
        AppHost.run(2000);
        // Asks for up to 100 of the reader's favourites; a collected picture set is saved with
        // TYPE "link".
        String favourites = AppHost.serverCall(server, user, PASSWORD, "CC_COMM_FAVORITES.getMyFavarites", "{\"COUNT\":100}");
        assertTrue(favourites, favourites.contains("\"TYPE\":\"link\""));
    }

    /** The followed-channels screen of a reader who follows the group portal's news and notices. */
    private Activity followedChannels() {
        NewsInfoFragment news = newsTab();
        // Follows C1 and C2 of P1 through the server before the screen opens, so the screen loads
        // both; the reply is not checked.
        AppHost.serverCall(server, user, PASSWORD, "CC_OPEN_PORTAL.attentionToChannel", "{\"CODES\":\"C1,C2\",\"PORTAL_ID\":\"P1\"}");
        news.getView().findViewById(R.id.right_image).performClick();
        Activity followed = AppHost.next(news.getActivity(), 5000);
        assertTrue(String.valueOf(followed), followed instanceof NewsInterestActivity);
        AppHost.run(1500);
        return followed;
    }

    /** The person searches the followed channels, then unfollows the one found from its row's long-press menu. */
    @Test
    public void aFollowedChannelIsFoundAndUnfollowed() {
        Activity followed = followedChannels();
        ((EditText) followed.findViewById(R.id.query)).setText("通知");
        // Setting the query starts the filter, and the loop below waits up to 50 × 100 ms for
        // exactly one row to remain.
        ListView list = (ListView) followed.findViewById(R.id.list);
        for (int i = 0; i < 50 && list.getAdapter().getCount() != 1; i++) { // the list is filtered off the main thread
            AppHost.run(100);
        }
        assertEquals(1, list.getAdapter().getCount());
        // Calls the list's long-click listener directly for row 0, position 0 and id 0, as a long
        // press on the first row would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppHost.run(300);
        // The un_care item of the row menu unfollows the channel.
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), followed.getString(R.string.un_care)));
        AppHost.run(1500);
        String left = AppHost.serverCall(server, user, PASSWORD, "CC_OPEN_PORTAL.getUserAttentionChannels", "{}");
        // Only C2 is unfollowed, so C1 must still be listed for this reader.
        assertTrue(left, left.contains("公司新闻") && !left.contains("通知公告"));
    }

    /** A followed channel's row opens its details: its name and its portal. */
    @Test
    public void aFollowedChannelsDetailsShowItsPortal() {
        Activity followed = followedChannels();
        // Tapping the channel's name in its row opens ChannelDetailsActivity.
        assertTrue(AppHost.tapText(followed.getWindow().getDecorView(), "公司新闻"));
        Activity details = AppHost.next(followed, 5000);
        assertTrue(String.valueOf(details), details instanceof ChannelDetailsActivity);
        assertEquals("集团门户", ((android.widget.TextView) details.findViewById(R.id.tv_belong_to_portal)).getText().toString());
    }

    /** A picture set's link, copied from its menu, is the article's page; the browser item opens that page. */
    @Test
    public void pictureSetLinkIsCopiedAndOpenedInTheBrowser() {
        Activity set = pictureSetMenuItem("复制链接");
        // String.valueOf turns an empty clipboard into "null", which the assertion then prints as
        // its message.
        String link = String.valueOf(((android.content.ClipboardManager) set.getSystemService(Activity.CLIPBOARD_SERVICE)).getText());
        // The link must lie under the server's base and point at the article page for the
        // CC_APP_HISTORY_MSG service.
        assertTrue(link, link.startsWith(server.httpBase()) && link.contains("open/news/viewSub.jsp?serv=CC_APP_HISTORY_MSG&ID="));
        set.findViewById(R.id.iv_more).performClick();
        AppHost.run(300);
        // The item's text comes from the base module's string resources, not from the app's.
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), set.getString(com.melmeza.base.R.string.open_in_browsers)));
        // The browser item must start an ACTION_VIEW intent whose data is exactly the copied link.
        Intent browser = Shadows.shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    /** The recommended channel heads its list with the top stories; tapping one opens the article's page, which the server serves. */
    @Test
    public void aTopStoryHeadsTheRecommendedChannelAndOpens() throws Exception {
        NewsInfoFragment news = newsTab();
        List<String> texts = channelTexts(news, 0);
        // The top story's title must be the first text in the recommended channel's list.
        assertEquals("新年致辞", texts.get(0));
        ViewPager top = (ViewPager) news.getView().findViewById(R.id.vp_topnews);
        // Taps the first page of the top-news pager, which opens MelmezaWebViewActivity.
        top.getChildAt(0).performClick();
        Activity article = AppHost.next(news.getActivity(), 5000);
        assertTrue(String.valueOf(article), article instanceof com.melmeza.cochat.webview.activity.MelmezaWebViewActivity);
        String url = null;
        // Polls up to 30 times, 100 ms apart, for the web view with id 100 to report the URL it
        // loaded.
        for (int i = 0; i < 30 && url == null; i++) {
            AppHost.run(100);
            url = Shadows.shadowOf((android.webkit.WebView) article.findViewById(100)).getLastLoadedUrl();
        }
        assertTrue(url, url.contains("open/news/viewSub.jsp?serv=CC_APP_HISTORY_MSG&ID="));
        // Fetches the page over real HTTP and decodes it as UTF-8, so the server itself must serve
        // the article's title and content.
        try (java.io.InputStream page = new java.net.URL(url).openStream()) {
            String html = new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(html, html.contains("新年致辞") && html.contains("祝全体员工新年快乐"));
        }
    }

    /** In the channel editor the person drags a channel before the one ahead of it; the tabs keep the new order. */
    @Test
    public void draggingAChannelReordersTheTabs() {
        NewsInfoFragment news = newsTab();
        Activity main = news.getActivity();
        news.getView().findViewById(R.id.iv_below).performClick();
        Activity channels = AppHost.next(main, 5000);
        assertTrue(AppHost.tapText(channels.getWindow().getDecorView(), "编辑"));
        AppHost.run(300);
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) channels.findViewById(R.id.recy);
        // Calls the drag callback's onMove directly with the holders at grid positions 3 and 2
        // instead of simulating touches; the order asserted at the end expects 通知公告 to land before
        // 公司新闻.
        assertTrue(new com.melmeza.function.news.helper.ItemDragHelperCallback().onMove(grid,
                grid.findViewHolderForAdapterPosition(3), grid.findViewHolderForAdapterPosition(2)));
        // Confirming and going back return the new order the same way as in
        // choosingChannelsIsSavedAndChangesTheTabs.
        assertTrue(AppHost.tapText(channels.getWindow().getDecorView(), "完成"));
        AppHost.run(1500);
        channels.onBackPressed();
        Intent started = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(started, NewsInfoFragment.CHANNEL_RESULT,
                Shadows.shadowOf(channels).getResultIntent());
        AppHost.run(1000);
        assertEquals("[推荐, 通知公告, 公司新闻, 图集, 视频]", tabs(news).toString());
    }

    /** In the channel editor the person long-presses a channel of theirs: edit mode starts and the channel stays held for the drag. */
    @Test
    public void longPressingAChannelHoldsItForTheDrag() {
        NewsInfoFragment news = newsTab();
        news.getView().findViewById(R.id.iv_below).performClick();
        Activity channels = AppHost.next(news.getActivity(), 5000);
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) channels.findViewById(R.id.recy);
        // The item view at grid position 2 is kept so its state can be checked after the long
        // press.
        View held = grid.findViewHolderForAdapterPosition(2).itemView;
        assertTrue(held.performLongClick());
        AppHost.run(1000);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(channels.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("完成"));
        // The held view must still sit in the grid and be scaled above 1, which is how it shows it
        // is held for the drag.
        assertTrue(held.getParent() == grid && held.getScaleX() > 1f);
    }

    /** The channel screen, handed the channels, shows them in its grid; the one tapped goes back as the pick. */
    @Test
    public void channelScreenShowsTheChannelsAndHandsBackTheTapped() {
        Activity main = newsTab().getActivity();
        // Each channel is built as a HashMap with "title" and a "sort" string, put in a Bundle
        // under its index as key, "0" and "1".
        String[] titles = {"公司新闻", "通知公告"};
        android.os.Bundle channels = new android.os.Bundle();
        for (int i = 0; i < titles.length; i++) {
            java.util.HashMap<String, Object> channel = new java.util.HashMap<>();
            channel.put("title", titles[i]);
            channel.put("sort", String.valueOf(i));
            channels.putSerializable("" + i, channel);
        }
        // Starts NewsChannelActivity directly with the Bundle as its "allChannelTab" extra,
        // without the news tab opening it.
        Activity screen = AppHost.launch(NewsChannelActivity.class,
                new Intent(main, NewsChannelActivity.class).putExtra("allChannelTab", channels));
        AppHost.run(500);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(screen.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(titles)));
        assertTrue(AppHost.tapText(screen.getWindow().getDecorView(), "通知公告"));
        // Tapping 通知公告 must finish with result code 10 and "selected" 1, its index; -1 would mean
        // the extra was missing.
        assertEquals(10, Shadows.shadowOf(screen).getResultCode());
        assertEquals(1, Shadows.shadowOf(screen).getResultIntent().getIntExtra("selected", -1));
    }
}
