package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.docview.activity.DocViewActivity;
import com.melmeza.cochat.docview.adapter.DocViewAdapter;
import com.melmeza.cochat.docview.fragment.DocViewFragment;
import com.melmeza.cochat.favorite.activity.EditFavoritesTagActivity;
import com.melmeza.cochat.favorite.activity.FavoritesActivity;
import com.melmeza.cochat.favorite.activity.FavoritesDetailActivity;
import com.melmeza.cochat.favorite.activity.FavoritesEditActivity;
import com.melmeza.cochat.favorite.activity.FavoritesFindActivity;
import com.melmeza.cochat.fullsearch.activity.FullTextSearchShowMoreActivity;
import com.melmeza.cochat.fullsearch.activity.FullTextSerachActivity;
import com.melmeza.cochat.souyisou.activity.SearchAllActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.fragment.ConversationFragment;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.favorite.dao.FavoritesTagDao;
import com.melmeza.function.favorite.dao.FavoritesTagRelationDao;
import com.melmeza.function.favorite.manager.FavoritesTagManager;
import com.melmeza.function.favorite.service.FavDataService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Favourites collected by a signed-in user, the screens that list, open, edit, tag, find and delete them. */
@RunWith(AppHost.class)
public class FavoritesSearchJobsTest extends AppJobs {

    private static final String PASSWORD = "abc12345";
    private static int users;
    private static String colleague;
    private String user;
    private String me;
    private Activity main;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        colleague = server.addUser("13900000999", PASSWORD, "欧阳明远", "总部");
        String app = AppHost.serverCall(server, "13900000999", PASSWORD, "CC_OPEN_APP_DEF.save",
                "{\"APP_ID\":\"A77\",\"NAME\":\"差旅报销\",\"APP_DESC\":\"出差费用报销\",\"ACCESS_URL\":\"/app/favorites\"}");
        assertTrue(app, app.contains("OK,"));
        for (String name : new String[]{"考勤打卡", "考勤统计", "考勤申诉", "考勤设置"}) {
            String one = AppHost.serverCall(server, "13900000999", PASSWORD, "CC_OPEN_APP_DEF.save",
                    "{\"APP_ID\":\"K" + name.hashCode() + "\",\"NAME\":\"" + name + "\"}");
            assertTrue(one, one.contains("OK,"));
        }
        String news = AppHost.serverCall(server, "13900000999", PASSWORD, "CC_OPEN_PORTAL_NEWS.save",
                "{\"PORTAL_ID\":\"P1\",\"SUBJECT\":\"年终总结大会通知\",\"MSG_TYPE\":\"PLAINTEXT\",\"CONTENT\":\"全体员工参加\"}");
        assertTrue(news, news.contains("OK,"));
    }

    @Before
    public void signIn() {
        user = "1390000020" + ++users;
        me = server.addUser(user, PASSWORD, "收藏者" + users, "总部");
        contactOf(me, colleague);
        main = AppHost.logIn(AppHost.firstStart(), server, user, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
    }

    /** The other user is one of the owner's contacts: the address-book sync after the owner's login brings the local copy. */
    private static void contactOf(String owner, String other) {
        java.util.Map<String, Object> contact = new java.util.HashMap<>();
        contact.put("PAIR_ID", owner + "_" + other);
        contact.put("ID", other);
        contact.put("CT_UID", other);
        contact.put("S_USER", owner);
        server.addRecord("CC_CT_CONTACT_MOVE", "PAIR_ID", contact);
    }

    /** Collects a text as a person does: sent to the colleague in their chat, then "collect" in its long-press menu. */
    private void collectText(String text) {
        ChatActivity chat = chatWith(main, "欧阳明远");
        send(chat, text);
        collect(chat, text);
        chat.finish();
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

    /** The search box of the chats tab. */
    private static View chatsSearch(Activity main) {
        for (android.support.v4.app.Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationFragment) {
                return f.getView().findViewById(R.id.query);
            }
        }
        return null;
    }

    /** Opens the chat with a contact as a person does: their row in the contacts tab, their profile's "send message". */
    private static ChatActivity chatWith(Activity main, String name) {
        main.findViewById(R.id.btn_address_list).performClick();
        List<String> texts = shown(main.getWindow().getDecorView(), name);
        assertTrue(texts.toString(), AppHost.tapText(main.getWindow().getDecorView(), name));
        Activity profile = AppHost.next(main, 5000);
        assertTrue(String.valueOf(profile), profile instanceof UserDetailActivity);
        AppHost.run(1000);
        profile.findViewById(R.id.sendMsg).performClick();
        Activity chat = AppHost.next(profile, 5000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        return (ChatActivity) chat;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        AppHost.run(1500);
    }

    /** Long-presses the chat's message with this text and picks "collect" in its menu. */
    private static void collect(ChatActivity chat, String text) {
        View bubble = withText(chat.findViewById(R.id.list), text);
        for (int t = 0; t < 100 && bubble == null; t++) {
            AppHost.run(100);
            bubble = withText(chat.findViewById(R.id.list), text);
        }
        while (!bubble.isLongClickable()) {
            bubble = (View) bubble.getParent();
        }
        bubble.performLongClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "收藏"));
        AppHost.run(1500);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A message the colleague sent and one sent back, each collected in the chat, are stored and listed under their authors. */
    @Test
    public void messagesCollectedInTheChatAreListedUnderTheirAuthors() {
        contactOf(colleague, me);
        Activity theirs = AppHost.switchUser(main, server, "13900000999", PASSWORD);
        ChatActivity chat = chatWith(theirs, "收藏者" + users);
        send(chat, "季度报表已发出");
        main = AppHost.switchUser(chat, server, user, PASSWORD);
        chat = chatWith(main, "欧阳明远");
        send(chat, "收到报表");
        collect(chat, "季度报表已发出");
        collect(chat, "收到报表");
        chat.finish();
        ListView list = (ListView) favourites().findViewById(R.id.show_fav_lsitview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            AppHost.visibleTexts(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("季度报表已发出") && r.contains("欧阳明远")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("收到报表") && r.contains("收藏者" + users)));
        assertTrue(stored(), stored().contains("季度报表已发出") && stored().contains("收到报表"));
    }

    private String stored() {
        return AppHost.serverCall(server, user, PASSWORD, "CC_COMM_FAVORITES.getMyFavarites", "{\"COUNT\":100}");
    }

    /** Taps the favourite's row in the list and returns the detail screen it opens. */
    private static FavoritesDetailActivity detail(Activity fav, String text) {
        assertTrue(AppHost.tapText(fav.findViewById(R.id.show_fav_lsitview), text));
        Activity detail = AppHost.next(fav, 5000);
        assertTrue(String.valueOf(detail), detail instanceof FavoritesDetailActivity);
        return (FavoritesDetailActivity) detail;
    }

    /** Opens the detail's menu (the bar's right button) and picks an entry. */
    private static void menu(Activity detail, String entry) {
        detail.findViewById(R.id.right_image).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry));
        AppHost.run(300);
    }

    @Test
    public void detailShowsTheFavouriteAndItsTextIsEdited() {
        collectText("原来的文字");
        FavoritesDetailActivity detail = detail(favourites(), "原来的文字");
        assertEquals("原来的文字", ((TextView) detail.findViewById(R.id.fav_context_detail)).getText().toString());
        menu(detail, "编辑内容");
        Activity edit = AppHost.next(detail, 5000);
        assertTrue(String.valueOf(edit), edit instanceof FavoritesEditActivity);
        ((EditText) edit.findViewById(R.id.shuru_name_fav)).setText("改过的文字");
        edit.findViewById(R.id.right_text).performClick();
        AppHost.run(1500);
        assertTrue(edit.isFinishing());
        Shadows.shadowOf(detail).receiveResult(Shadows.shadowOf(detail).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
        assertEquals("改过的文字", ((TextView) detail.findViewById(R.id.fav_context_detail)).getText().toString());
        assertTrue(stored(), stored().contains("改过的文字"));
    }

    @Test
    public void tagsEditedFromTheDetailAreStoredAndShown() {
        collectText("带标签的收藏");
        FavoritesDetailActivity detail = detail(favourites(), "带标签的收藏");
        detail.findViewById(R.id.tag_find_detail).performClick();
        Activity tags = AppHost.next(detail, 5000);
        assertTrue(String.valueOf(tags), tags instanceof EditFavoritesTagActivity);
        ((EditText) tags.findViewById(R.id.edit_tag)).setText("项目");
        tags.findViewById(R.id.right_text).performClick();
        AppHost.run(1500);
        assertTrue(tags.isFinishing());
        Activity again = AppHost.launch(FavoritesDetailActivity.class, detail.getIntent());
        assertEquals("项目", ((TextView) again.findViewById(R.id.tag_text)).getText().toString());
        assertTrue(stored(), stored().contains("\"TAGS\":[\"项目\"]"));
    }

    @Test
    public void searchFindsFavouritesByTheirText() {
        collectText("会议纪要第一版");
        collectText("午餐菜单");
        Activity fav = favourites();
        fav.findViewById(R.id.fav_find).performClick();
        Activity find = AppHost.next(fav, 5000);
        assertTrue(String.valueOf(find), find instanceof FavoritesFindActivity);
        ((EditText) find.findViewById(R.id.query)).setText("纪要");
        List<String> texts = shown(find.findViewById(R.id.tag_find_lsitview), "会议纪要第一版");
        assertTrue(texts.toString(), texts.contains("会议纪要第一版"));
        assertFalse(texts.toString(), texts.contains("午餐菜单"));
    }

    /** The find screen lists the favourites of one type (a collected link) and those carrying one tag. */
    @Test
    public void findListsFavouritesByTypeAndByTag() {
        collectText("带标签的文字");
        Bean content = new Bean();
        content.set("link", "/app/news");
        content.set("text", "年终总结链接");
        content.set("media", "none.png");
        FavDataService.sava(new Bean().set("TYPE", "link").set("CONTENT", content.toString()), null);
        AppHost.run(1500);
        String id = new com.melmeza.function.favorite.dao.FavoritesDao().findData("带标签的文字").get(0).getStr("CLIENT_ID");
        FavDataService.saveToNet("周报", id, "", null);
        AppHost.run(1500);
        Activity fav = favourites();
        fav.findViewById(R.id.fav_find).performClick();
        Activity find = AppHost.next(fav, 5000);
        find.findViewById(R.id.link_btn).performClick();
        AppHost.run(500);
        List<String> texts = findRows(find);
        assertTrue(texts.toString(), texts.contains("年终总结链接"));
        assertFalse(texts.toString(), texts.contains("带标签的文字"));
        find.findViewById(R.id.search_clear).performClick();
        assertTrue(AppHost.tapText(find.findViewById(R.id.flow_find), "周报"));
        AppHost.run(500);
        texts = findRows(find);
        assertTrue(texts.toString(), texts.contains("带标签的文字"));
        assertFalse(texts.toString(), texts.contains("年终总结链接"));
    }

    private static List<String> findRows(Activity find) {
        ListView list = (ListView) find.findViewById(R.id.tag_find_lsitview);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            AppHost.visibleTexts(list.getChildAt(i), texts);
        }
        return texts;
    }

    @Test
    public void deletingFromTheDetailRemovesTheFavourite() {
        collectText("要删掉的收藏");
        Activity fav = favourites();
        FavoritesDetailActivity detail = detail(fav, "要删掉的收藏");
        menu(detail, "删除");
        AppHost.run(1500);
        assertTrue(detail.isFinishing());
        assertFalse(stored(), stored().contains("要删掉的收藏"));
        Activity reopened = favourites();
        assertFalse(rows(reopened).toString(), rows(reopened).contains("要删掉的收藏"));
    }

    /** From the chats tab's search box the person types a word of an app's name; the app is found on the device and opens. */
    @Test
    public void onDeviceSearchFindsAnAppAndOpensIt() {
        chatsSearch(main).performClick();
        Activity search = AppHost.next(main, 5000);
        assertTrue(String.valueOf(search), search instanceof FullTextSerachActivity);
        ((EditText) search.findViewById(R.id.query)).setText("报销");
        List<String> texts = shown(search.findViewById(R.id.search_listview), "差旅报销");
        assertTrue(texts.toString(), texts.contains("差旅报销"));
        tapRow(search, "差旅报销");
        Intent chat = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(String.valueOf(chat.getExtras()), String.valueOf(chat.getExtras()).contains("A77"));
    }

    /** The on-device search finds a contact of the synced address book by part of the name; the hit opens their profile. */
    @Test
    public void onDeviceSearchFindsAColleagueAndOpensThem() {
        main.findViewById(R.id.btn_address_list).performClick();
        AppHost.run(3000);
        main.findViewById(R.id.query).performClick();
        Activity search = AppHost.next(main, 5000);
        ((EditText) search.findViewById(R.id.query)).setText("明远");
        List<String> texts = shown(search.findViewById(R.id.search_listview), "欧阳明远");
        assertTrue(texts.toString(), texts.contains("欧阳明远"));
        tapRow(search, "欧阳明远");
        Intent opened = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(colleague, opened.getStringExtra("userId"));
    }

    /** A group the user is in, found on the device by a word of its name, opens its chat. */
    @Test
    public void onDeviceSearchFindsAGroupAndOpensItsChat() {
        String made = AppHost.serverCall(server, user, PASSWORD, "CC_ORG_GROUP.createTempGroup",
                "{\"GROUP_NAME\":\"季度冲刺小组\",\"userCodes\":[\"" + colleague + "\"]}");
        assertTrue(made, made.contains("OK,"));
        AppHost.run(2000);
        main.findViewById(R.id.query).performClick();
        Activity search = AppHost.next(main, 5000);
        ((EditText) search.findViewById(R.id.query)).setText("冲刺");
        shown(search.findViewById(R.id.search_listview), "季度冲刺小组");
        tapRow(search, "季度冲刺小组");
        Intent chat = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("id"), chat.getStringExtra("id").startsWith("g__"));
        assertEquals("季度冲刺小组", chat.getStringExtra("name"));
        assertFalse(chat.hasExtra("contentId"));
    }

    /** A tag is kept while a favourite still carries it and goes with its last one. */
    @Test
    public void aSharedTagStaysUntilItsLastFavouriteLosesIt() {
        FavoritesTagManager.addTags("f1", user, "出差");
        FavoritesTagManager.addTags("f2", user, "出差");
        String tagId = new FavoritesTagDao().findByName("出差").getStr("CLIENT_ID");
        FavoritesTagManager.delTags("f1", "出差");
        assertEquals(1, new FavoritesTagRelationDao().findByFavoriteTagId(tagId).size());
        assertEquals(1, new FavoritesTagDao().findAll().size());
        FavoritesTagManager.deltag("f2");
        assertTrue(new FavoritesTagDao().findAll().isEmpty());
    }

    /** Long-pressed in the list and sent to a colleague picked among "my friends", the favourite arrives in their chat. */
    @Test
    public void favouriteForwardedToAColleagueIsSentToTheirChat() {
        collectText("转给同事的收藏");
        EMMessage sent = forwardTheFirstFavouriteToTheColleague();
        assertEquals("转给同事的收藏", ((TextMessageBody) sent.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
    }

    /** A file favourite whose size is kept as shown ("2.50KB") is sent to a colleague as a file message. */
    @Test
    public void fileFavouriteWithAShownSizeIsForwardedAsAFile() {
        Bean content = new Bean();
        content.set("author", IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER));
        content.set("authorName", "欧阳明远");
        content.set("title", "季度预算.xlsx");
        content.set("text", "2.50KB");
        content.set("fileId", "budget-file");
        FavDataService.sava(new Bean().set("TYPE", "file").set("CONTENT", content.toString()), null);
        AppHost.run(1500);
        EMMessage sent = forwardTheFirstFavouriteToTheColleague();
        assertEquals("季度预算.xlsx", ((NormalFileMessageBody) sent.getBody()).getFileName());
    }

    /** A favourite found in the search and sent to a colleague from its detail's 发送给朋友 arrives in their chat. */
    @Test
    public void favouriteSentFromTheDetailOfASearchResultArrivesInTheirChat() {
        collectText("搜到后转发的收藏");
        Activity fav = favourites();
        fav.findViewById(R.id.fav_find).performClick();
        Activity find = AppHost.next(fav, 5000);
        ((EditText) find.findViewById(R.id.query)).setText("转发");
        shown(find.findViewById(R.id.tag_find_lsitview), "搜到后转发的收藏");
        assertTrue(AppHost.tapText(find.findViewById(R.id.tag_find_lsitview), "搜到后转发的收藏"));
        Activity detail = AppHost.next(find, 5000);
        menu(detail, "发送给朋友");
        sendToTheColleague(detail);
        List<String> texts = new ArrayList<>();
        for (EMMessage m : EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER)).getAllMessages()) {
            texts.add(m.getBody() instanceof TextMessageBody ? ((TextMessageBody) m.getBody()).getMessage() : "");
        }
        // the collected message and the one forwarded
        assertEquals(texts.toString(), 2, java.util.Collections.frequency(texts, "搜到后转发的收藏"));
    }

    /** The first favourite is sent to the colleague through its menu's 发送给朋友; returns the last message of their chat. */
    private EMMessage forwardTheFirstFavouriteToTheColleague() {
        Activity fav = favourites();
        ListView list = (ListView) fav.findViewById(R.id.show_fav_lsitview);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发送给朋友"));
        return sendToTheColleague(fav);
    }

    /** On the forward screen the screen opened, the colleague is picked among "my friends" and confirmed; returns the last message of their chat. */
    private EMMessage sendToTheColleague(Activity from) {
        Activity forward = AppHost.next(from, 5000);
        assertTrue(String.valueOf(forward), forward instanceof ForwardActivity);
        ((ForwardActivity) forward).onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<>(java.util.Collections.singletonList(colleague))));
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AppHost.run(2000);
        EMMessage sent = EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER)).getLastMessage();
        return sent;
    }

    /** From the /app/search tile the person searches a word; the server's news holding it are listed and one opens. */
    @Test
    public void serverSearchListsTheNewsHoldingTheWord() {
        WebviewParam param = new WebviewParam();
        param.url = "/app/search";
        OpenUrlUtils.open(main, param);
        Activity search = AppHost.next(main, 5000);
        assertTrue(String.valueOf(search), search instanceof SearchAllActivity);
        EditText query = (EditText) search.findViewById(R.id.query);
        query.setText("年终");
        // typing fetches suggestions, which would cover the results if they came after them: the person waits for them first
        shown(search.findViewById(R.id.lv_search_recommend), "年终总结大会通知");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        List<String> texts = shown(search.findViewById(R.id.lv_search_content), "年终总结大会通知");
        assertTrue(texts.toString(), texts.contains("年终总结大会通知"));
        ListView results = ((com.library.PullToRefreshListView) search.findViewById(R.id.lv_search_content)).getRefreshableView();
        tapRow(results, "年终总结大会通知");
        Activity page = AppHost.next(search, 5000);
        assertTrue(String.valueOf(page), page instanceof MelmezaWebViewActivity);
        String url = page.getIntent().getStringExtra(MelmezaWebViewActivity.PARAM_URL);
        assertTrue(url, url.contains("open/news/viewSub.jsp"));
    }

    /** Typing offers the server's suggestions; the word typed is kept in the history, which shows once the query is cleared and searches again when picked. */
    @Test
    public void serverSearchSuggestsAndKeepsTheHistory() {
        WebviewParam param = new WebviewParam();
        param.url = "/app/search";
        OpenUrlUtils.open(main, param);
        Activity search = AppHost.next(main, 5000);
        EditText query = (EditText) search.findViewById(R.id.query);
        query.setText("总结");
        List<String> texts = shown(search.findViewById(R.id.lv_search_recommend), "年终总结大会通知");
        assertTrue(texts.toString(), texts.contains("年终总结大会通知"));
        AppHost.run(1000); // the word is kept in the history after a second's pause in typing
        query.setText("");
        AppHost.run(500);
        ListView history = (ListView) search.findViewById(R.id.lv_search_history);
        texts.clear();
        AppHost.visibleTexts(history, texts);
        assertTrue(texts.toString(), texts.contains("总结"));
        history.performItemClick(history.getChildAt(0), 0, 0);
        assertEquals("总结", query.getText().toString());
        // the word put back in the box fetches suggestions too; their answer may come after the results and cover them
        ListView results = ((com.library.PullToRefreshListView) search.findViewById(R.id.lv_search_content)).getRefreshableView();
        for (int t = 0; t < 100 && !rowTexts(results).contains("年终总结大会通知"); t++) {
            AppHost.run(100);
        }
        assertTrue(rowTexts(results).toString(), rowTexts(results).contains("年终总结大会通知"));
    }

    /** Runs the app until the view shows the text, as a person waits for a search's answer (ten seconds at most); the texts shown. */
    private static List<String> shown(android.view.View view, String text) {
        List<String> texts = new ArrayList<>();
        for (int t = 0; t < 100 && !texts.contains(text); t++) {
            AppHost.run(100);
            texts.clear();
            AppHost.visibleTexts(view, texts);
        }
        return texts;
    }

    /** The texts of the list's rows, whether or not the list is shown. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void texts(android.view.View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps the search screen's result row that shows the text (its rows take the clicks). */
    private static void tapRow(Activity search, String text) {
        tapRow((ListView) search.findViewById(R.id.search_listview), text);
    }

    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            AppHost.visibleTexts(list.getChildAt(i), row);
            if (row.contains(text)) {
                list.getChildAt(i).performClick();
            }
        }
    }

    /** Four apps hold the word: the search shows three and "more", which lists all four. */
    @Test
    public void moreResultsOfACategoryListThemAll() {
        main.findViewById(R.id.query).performClick();
        Activity search = AppHost.next(main, 5000);
        ((EditText) search.findViewById(R.id.query)).setText("考勤");
        shown(search.findViewById(R.id.search_listview), "点击查看更多应用");
        tapRow(search, "点击查看更多应用");
        Activity more = AppHost.next(search, 5000);
        assertTrue(String.valueOf(more), more instanceof FullTextSearchShowMoreActivity);
        List<String> texts = shown(more.findViewById(R.id.search_listview), "考勤设置");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("考勤打卡", "考勤统计", "考勤申诉", "考勤设置")));
    }
    /** Two messages to a colleague hold the word: the search shows "2条相关消息", which lists both; a hit opens the chat at it. */
    @Test
    public void allMatchingMessagesOfAConversationAreListedAndOpen() {
        String chatter = IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER);
        Activity search = searchSent("出差", "周五出差去上海", "出差报告已交", "晚上聚餐");
        shown(search.findViewById(R.id.search_listview), "2条相关消息");
        tapRow(search, "2条相关消息");
        Activity all = AppHost.next(search, 5000);
        assertTrue(String.valueOf(all), all instanceof com.melmeza.cochat.fullsearch.activity.FullTextSearchAllMsgfromConActivity);
        ListView list = (ListView) all.findViewById(R.id.list_view);
        List<String> texts = shown(list, "出差报告已交");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("周五出差去上海", "出差报告已交")));
        assertFalse(texts.toString(), texts.contains("晚上聚餐"));
        list.getChildAt(0).performClick();
        Intent chat = Shadows.shadowOf(all).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chatter, chat.getStringExtra("id"));
    }

    /** Sends the texts to the colleague, then opens the main search and types the query. */
    private Activity searchSent(String query, String... texts) {
        String chatter = IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER);
        for (String text : texts) {
            EMMessage message = EMMessage.createSendMessage();
            message.addBody(new TextMessageBody(text));
            message.setTo(chatter);
            message.setConversationChatter(chatter);
            com.melmeza.function.em.EMChatManager.getInstance().saveAndSendMessage(message, false);
        }
        AppHost.run(1500);
        main.findViewById(R.id.query).performClick();
        Activity search = AppHost.next(main, 5000);
        ((EditText) search.findViewById(R.id.query)).setText(query);
        return search;
    }

    /** A message naming a place with a capital dotted İ is found by its last word; the hit shows the message with the word marked. */
    @Test
    public void aMessageWithACapitalDottedIIsFoundByItsLastWord() {
        Activity search = searchSent("office", "Meeting at the İstanbul office");
        List<String> texts = shown(search.findViewById(R.id.search_listview), "Meeting at the İstanbul office");
        assertTrue(texts.toString(), texts.contains("Meeting at the İstanbul office"));
    }
    /** The app's full-text index: each Chinese character is a word, Latin words match by prefix in any case, typed syntax is harmless. */
    @Test
    public void fullTextMatchFindsChineseWordsAndLatinPrefixesAndIgnoresSyntax() {
        com.melmeza.function.fullsearchtest.FullSearchTestDao dao = new com.melmeza.function.fullsearchtest.FullSearchTestDao();
        String[][] rows = {{"1", "少年面无表情", "Quarterly Report"}, {"2", "唇角有着一抹自嘲", "weekly plan"}};
        for (String[] row : rows) {
            Bean bean = new Bean();
            bean.set("id", row[0]);
            bean.set("name", row[1]);
            bean.set("title", row[2]);
            bean.set("content", "");
            dao.save(bean);
        }
        assertEquals("少 年 quarterly report", com.melmeza.base.utils.MatchUtils.tokenize("少年,Quarterly-Report"));
        assertEquals("1", dao.searchByMatch("表情", 0).get(0).getStr("id"));
        assertEquals("2", dao.searchByMatch("week", 0).get(0).getStr("id"));
        assertEquals(1, dao.searchByMatch("quart", 0).size());
        assertEquals(0, dao.searchByMatch("表演", 0).size());
        assertEquals(1, dao.searchByMatch("少年' AND \"面", 0).size());
    }
    /** The settings' debug row opens the full-text test screen: it loads a batch of 5000 rows from sdcard/8823.txt and finds one by MATCH. */
    @Test
    public void debugFullTextScreenLoadsTheSampleFileAndMatchesInIt() throws Exception {
        java.io.File file = new java.io.File("sdcard/8823.txt");
        file.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            text.append("第").append(i).append("行\n标题\n").append(i == 7 ? "测验魔石碑" : "内容").append('\n');
        }
        org.apache.commons.io.FileUtils.writeStringToFile(file, text.toString(), "GBK");
        try {
            Activity setting = AppHost.launch(com.melmeza.cochat.setting.activity.SettingActivity.class, new Intent());
            setting.findViewById(R.id.full_search_test).performClick();
            Activity screen = AppHost.next(setting, 5000);
            screen.findViewById(R.id.load_data).performClick();
            TextView sum = (TextView) screen.findViewById(R.id.data_sum);
            for (long end = System.currentTimeMillis() + 60000; !sum.getText().toString().contains("5000")
                    && System.currentTimeMillis() < end; ) {
                AppHost.run(200);
            }
            assertEquals("数据库数据为：5000条", sum.getText().toString());
            ((EditText) screen.findViewById(R.id.et_key)).setText("魔石");
            screen.findViewById(R.id.search_match).performClick();
            assertEquals("1", ((TextView) screen.findViewById(R.id.search_res)).getText().toString());
        } finally {
            file.delete();
            file.getParentFile().delete();
        }
    }

    /** A stored text document of 45 paragraphs, listed in the Me tab's document list, opens page by page, each page under the reader's watermark. */
    @Test
    public void documentIsReadPageByPageUnderTheReadersWatermark() {
        Activity doc = openDocument("总结", 45);
        assertTrue(String.valueOf(doc), doc instanceof DocViewActivity);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) doc.findViewById(R.id.viewPager);
        assertTrue(String.valueOf(pager.getAdapter().getCount()), pager.getAdapter().getCount() > 1);
        List<String> first = pageTexts(doc, pager, 0);
        assertTrue(first.toString(), first.contains("\t\t\t\t第1段：本季度工作总结与下季度计划。"));
        assertTrue(first.toString(), first.get(first.size() - 1).startsWith(user + "\t收藏者"));
        pager.setCurrentItem(1);
        AppHost.run(1500);
        List<String> second = pageTexts(doc, pager, 1);
        int shown = 0;
        for (String t : first) {
            shown += t.startsWith("\t\t\t\t第") ? 1 : 0;
        }
        assertEquals("\t\t\t\t第" + (shown + 1) + "段：本季度工作总结与下季度计划。", second.get(2));
        assertTrue(second.toString(), second.get(second.size() - 4).startsWith("2/"));
    }

    /** A document that comes in one part but fills more than a screen pages on to its last paragraph. */
    @Test
    public void documentInOnePartLongerThanAScreenPagesOnToItsEnd() {
        Activity doc = openDocument("短结", 20);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) doc.findViewById(R.id.viewPager);
        List<String> shown = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            AppHost.run(1500);
            shown.addAll(pageTexts(doc, pager, page));
        }
        assertTrue(shown.toString(), shown.contains("\t\t\t\t第20段：本季度工作总结与下季度计划。"));
    }

    /** Publishes a text document of the given number of paragraphs and opens it from the Me tab's document list. */
    private Activity openDocument(String title, int paragraphs) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= paragraphs; i++) {
            text.append("第").append(i).append("段：本季度工作总结与下季度计划。\n");
        }
        String name = title + user + ".txt";
        server.publishFile(name, text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        main.findViewById(R.id.btn_setting).performClick();
        AppHost.run(300);
        main.findViewById(R.id.doc_test).performClick();
        Activity list = AppHost.next(main, 5000);
        AppHost.run(1500);
        assertTrue(AppHost.tapText(list.getWindow().getDecorView(), name));
        Activity doc = AppHost.next(list, 5000);
        AppHost.run(2500);
        return doc;
    }

    private static List<String> pageTexts(Activity doc, android.support.v4.view.ViewPager pager, int page) {
        DocViewFragment fragment = (DocViewFragment) ((DocViewAdapter) pager.getAdapter()).instantiateItem(pager, page);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(fragment.getView(), texts);
        return texts;
    }

    /** A text attachment viewed online (the mail attachment's "view online") opens the server's page of it under the reader's watermark. */
    @Test
    public void textDocumentViewedOnlineShowsItsTextUnderTheReadersWatermark() throws Exception {
        String url = server.publishFile("通知.txt", "请各部门周五前提交预算。\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        com.melmeza.cochat.bodyui.MailFileHelper.openFileOnline(main,
                new Bean().set("FILE_ID", url.split("/")[4]).set("FILE_NAME", "通知.txt"));
        Activity web = AppHost.next(main, 5000);
        assertTrue(String.valueOf(web), web instanceof MelmezaWebViewActivity);
        List<String> marks = new ArrayList<>();
        AppHost.visibleTexts(web.findViewById(R.id.ll_water_mark), marks);
        assertEquals(marks.toString(), 3, marks.size());
        assertTrue(marks.toString(), marks.get(0).startsWith(user + "\t收藏者"));
        String page = web.getIntent().getStringExtra(MelmezaWebViewActivity.PARAM_URL);
        assertTrue(page, page.endsWith("docview/" + url.split("/")[4] + "/index.html"));
    }

    /** A downloaded GBK text opens in the document preview as a local page read in its detected charset. */
    @Test
    public void downloadedTextPreviewsInItsOwnCharset() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "旧通知.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(file, "请各部门周五前提交年度预算和工作总结报告，逾期不候。", "GBK");
        com.melmeza.cochat.bodyui.MailFileHelper.openFile(file, "旧通知.txt", main);
        Activity doc = AppHost.next(main, 5000);
        assertTrue(String.valueOf(doc), doc instanceof com.melmeza.cochat.docview.activity.DocWebViewActivity);
        android.webkit.WebView view = (android.webkit.WebView) doc.findViewById(R.id.webView);
        assertEquals(android.net.Uri.fromFile(file).toString(), Shadows.shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getDefaultTextEncodingName(), view.getSettings().getDefaultTextEncodingName().startsWith("GB"));
    }
}
