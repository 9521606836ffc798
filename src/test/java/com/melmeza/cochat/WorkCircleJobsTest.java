/*
 * Drives the work-circle screens of the running app against a server started once for the class,
 * seeded with an owner, a member and the work-circle tile. The helpers chain together:
 * createCircle logs the owner in, opens the circle list through openCircles, fills the create
 * screen one row at a time with edit, then saves. openCircle then finds a circle's row by name and
 * opens its feed. Other phones are played by serverCall requests made as the member or the owner,
 * and switchUser moves the same app over to the member so the test can check what reached them.
 * Each test uses its own circle name because every test in the class shares the one server.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.melmeza.cochat.jobtask.activity.CreateDetailActivity;
import com.melmeza.cochat.jobtask.activity.CreateTaskActivityActivity;
import com.melmeza.cochat.jobtask.activity.TaskActivity;
import com.melmeza.cochat.jobtask.activity.TaskDetailMsgActivity;
import com.melmeza.cochat.jobtask.activity.TaskMomentsActivity;
import com.melmeza.cochat.jobtask.activity.TaskMomentsDetailActivity;
import com.melmeza.cochat.jobtask.activity.TaskMomentsMsgActivity;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.library.PullToRefreshListView;
import com.melmeza.echat.R;
import com.soundcloud.android.crop.Crop;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;

/** Work circles: created with a member, who then sees the circle and its posts, through the running app. */
@RunWith(AppHost.class)
public class WorkCircleJobsTest extends AppJobs {

    /**
     * The one password both seeded accounts use for logIn, switchUser and serverCall.
     */
    private static final String PASSWORD = "abc12345";
    /**
     * The member's code as returned by addUser; tests pass it as the picked colleague's id, the
     * expected TO_CODE of a reply and the REMOVE_MEMBERS value.
     */
    private static String member;

    /**
     * Runs once for the whole class, so circles, posts and comments from earlier tests stay on the
     * server for later ones.
     */
    @BeforeClass
    public static void startServer() {
        // The owner's code is not kept, because tests address the owner only by phone number and
        // password.
        server = StandInServer.start();
        server.addUser("13800000021", PASSWORD, "孙七", "总部");
        member = server.addUser("13800000022", PASSWORD, "周八", "总部");
        // Registers the tile that openTile later finds by its label 工作圈.
        server.addApp(AppHost.app("工作圈", "TASK", "/task/list", "办公"));
    }

    private static TaskActivity openCircles(Activity main) {
        // Requires that the caller is on the main screen; the screen's string form is the failure
        // message, so a failure shows which screen came up instead.
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity circles = AppHost.openTile(main, "工作圈");
        assertTrue(String.valueOf(circles), circles instanceof TaskActivity);
        // Gives the list time to load from the server before callers read its adapter.
        AppHost.run(1500);
        return (TaskActivity) circles;
    }

    /** Opens one row of the create screen, lets the detail screen do its part and hands its result back. */
    private static void edit(CreateTaskActivityActivity create, int row, String name, String memberCode, String memberName) {
        // The click makes the create screen start the detail screen, but Robolectric only records
        // the intent, so the detail screen is launched by hand from that captured intent.
        create.findViewById(row).performClick();
        Intent started = Shadows.shadowOf(create).getNextStartedActivity();
        CreateDetailActivity detail = AppHost.launch(CreateDetailActivity.class, started);
        // A non-null name means the name row, typed straight into the field; otherwise the detail
        // screen gets the picker's result directly, with one-element id and name lists built from
        // the single member.
        if (name != null) {
            ((EditText) detail.findViewById(R.id.name)).setText(name);
        } else {
            // the colleague picker's answer
            detail.onActivityResult(1, Activity.RESULT_OK, new Intent()
                    .putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList(memberCode)))
                    .putStringArrayListExtra("names", new ArrayList<>(Arrays.asList(memberName))));
        }
        // Tapping 完成 sets the detail screen's result. The next line hands that code and intent to
        // the create screen as if the detail screen had finished, which is how the create screen
        // records the row's value.
        assertTrue(AppHost.tapText(detail.getWindow().getDecorView(), "完成"));
        Shadows.shadowOf(create).receiveResult(started, Shadows.shadowOf(detail).getResultCode(),
                Shadows.shadowOf(detail).getResultIntent());
    }

    /**
     * Without this, the create screen would never see the row's value.
     */
    private static TaskMomentsActivity openCircle(TaskActivity circles, String name) {
        // Compares each adapter item's string form with the name. There is no break, so the last
        // match wins: if rows 2 and 5 both contain the name, row 5 is opened.
        ListView list = ((PullToRefreshListView) circles.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(name)) {
                position = i;
            }
        }
        assertTrue("no circle " + name, position >= 0);
        // ListView children only cover the rows on screen, so the child index is the adapter
        // position minus the first visible position; this only works if the matched row is on
        // screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // Waits up to 8000 ms for the feed to start, then lets the feed load for 2500 ms before
        // callers read it.
        Activity feed = AppHost.next(circles, 8000);
        assertTrue(String.valueOf(feed), feed instanceof TaskMomentsActivity);
        AppHost.run(2500);
        return (TaskMomentsActivity) feed;
    }

    /** The owner logs in and creates a circle with the member; returns the main screen. */
    private static MainActivity createCircle(String name) {
        // Starts the app fresh and logs in as the owner, the account whose code the server kept to
        // itself.
        MainActivity main = (MainActivity) AppHost.logIn(AppHost.firstStart(), server, "13800000021", PASSWORD);
        TaskActivity circles = openCircles(main);
        assertTrue(AppHost.tapText(circles.getWindow().getDecorView(), "新建"));
        CreateTaskActivityActivity create = (CreateTaskActivityActivity) AppHost.next(circles, 8000);
        // The name row goes first and the member row second, each through its own detail screen
        // round trip.
        edit(create, R.id.name, name, null, null);
        edit(create, R.id.member, null, member, "周八");
        // The save label is read from the base module's string resource, so the tap follows
        // whatever that text is.
        assertTrue(AppHost.tapText(create.getWindow().getDecorView(), create.getString(com.melmeza.base.R.string.task_save)));
        AppHost.run(2000);
        // The create screen finishing is the only sign here that the save went through.
        assertTrue(create.isFinishing());
        return main;
    }

    /** A picture the crop screen hands back (the album and the crop screen are the device's). */
    private static Intent cropped(Activity activity, String name) throws Exception {
        // Writes a 40×40 PNG into the activity's cache directory and returns an intent carrying
        // the file's Uri under EXTRA_OUTPUT.
        File photo = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The callers below read the picture from this extra.
        return new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
    }

    /**
     * The owner posts in a new circle. Then the same app, switched to the member, must show that
     * post in the member's view of the circle.
     */
    @Test
    public void aCircleCreatedWithAMemberCarriesItsPostsToThem() throws Exception {
        MainActivity main = createCircle("项目一部");
        TaskActivity circles = openCircles(main);
        TaskMomentsActivity feed = openCircle(circles, "项目一部");
        MomentsJobsTest.postPhoto(feed, "本周进度已上传", false);
        assertTrue(MomentsJobsTest.feed(feed), MomentsJobsTest.feed(feed).contains("本周进度已上传"));

        // After switchUser, the list and the circle are opened again, so the member's feed is
        // loaded fresh from the server.
        TaskMomentsActivity seen = openCircle(openCircles(AppHost.switchUser(main, server, "13800000022", PASSWORD)), "项目一部");
        assertTrue(MomentsJobsTest.feed(seen), MomentsJobsTest.feed(seen).contains("本周进度已上传"));
    }

    @Test
    public void theCreatorsOwnAvatarStaysInTheMembersWhenDeleting() {
        TaskActivity circles = openCircles(AppHost.logIn(AppHost.firstStart(), server, "13800000021", PASSWORD));
        assertTrue(AppHost.tapText(circles.getWindow().getDecorView(), "新建"));
        CreateTaskActivityActivity create = (CreateTaskActivityActivity) AppHost.next(circles, 8000);
        create.findViewById(R.id.member).performClick();
        CreateDetailActivity detail = AppHost.launch(CreateDetailActivity.class, Shadows.shadowOf(create).getNextStartedActivity());
        android.widget.GridView grid = detail.findViewById(R.id.gridview);
        int cells = grid.getAdapter().getCount();
        // A null convertView makes the adapter build a fresh cell, and clicking its button_avatar
        // runs the adapter's own click handling. The last cell is tapped first to enter deleting.
        grid.getAdapter().getView(cells - 1, null, grid).findViewById(R.id.button_avatar).performClick(); // the delete button
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.button_avatar).performClick(); // the creator's own avatar
        AppHost.run(1000);
        // An unchanged count shows that tapping cell 0 while deleting removed no one.
        assertTrue(grid.getAdapter().getCount() == cells);
    }

    @Test
    public void aCircleGivenADescriptionCoverAndLogoShowsThemToItsMembers() throws Exception {
        TaskMomentsActivity feed = openCircle(openCircles(createCircle("项目二部")), "项目二部");
        // Opens the description screen and saves a description.
        feed.findViewById(R.id.task_desc).performClick();
        Activity detail = AppHost.next(feed, 8000);
        ((EditText) detail.findViewById(R.id.desc)).setText("负责二期工程");
        // The member's query at the end must find this description.
        assertTrue(AppHost.tapText(detail.getWindow().getDecorView(), "保存"));
        AppHost.run(1500);

        feed.findViewById(R.id.moments_cover).performClick();
        feed.findViewById(R.id.moments_cover).performClick(); // the first tap sets the cover's menu
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更换封面"));
        Activity cover = AppHost.next(feed, 8000);
        ((com.melmeza.cochat.ui.activity.BaseActivity) cover).onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, cropped(cover, "cover.png"));
        AppHost.run(2000);
        // Passes the cover screen's result back to the feed, as finishing it would.
        AppHost.returnResult(cover, feed);
        // The logo goes the same way, as a crop result delivered straight to the feed.
        feed.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, cropped(feed, "logo.png"));
        AppHost.run(2000);

        // Asks the server as the member, so the check covers what reaches members rather than the
        // owner's local state. The check needs the description and both image id keys, each
        // followed by a string value.
        String seen = AppHost.serverCall(server, "13800000022", PASSWORD, "CC_COMM_TASK_SERV.querySync", "{}");
        assertTrue(seen, seen.contains("负责二期工程") && seen.contains("\"ICON_ID\":\"") && seen.contains("\"COVER_IMAGE_ID\":\""));
    }

    /** A logo picked from the album while the circle is being created keeps the name already entered. */
    @Test
    public void aLogoPickedWhileCreatingACircleKeepsItsName() throws Exception {
        TaskActivity circles = openCircles(AppHost.logIn(AppHost.firstStart(), server, "13800000021", PASSWORD));
        assertTrue(AppHost.tapText(circles.getWindow().getDecorView(), "新建"));
        CreateTaskActivityActivity create = (CreateTaskActivityActivity) AppHost.next(circles, 8000);
        edit(create, R.id.name, "项目八部", null, null);
        create.findViewById(R.id.moment_header_userImg).performClick();
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更换LOGO"));
        Intent album = Shadows.shadowOf(create).getNextStartedActivity();
        // The album answers with the PNG's Uri as its data, which is the same file Uri cropped
        // stores under EXTRA_OUTPUT.
        Shadows.shadowOf(create).receiveResult(album, Activity.RESULT_OK, new Intent()
                .setData((Uri) cropped(create, "logo8.png").getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // Lets the app handle the picked logo before saving.
        AppHost.run(2000);
        assertTrue(AppHost.tapText(create.getWindow().getDecorView(), create.getString(com.melmeza.base.R.string.task_save)));
        AppHost.run(2000);
        assertTrue(create.isFinishing());
        // Queries as the owner: the name typed before picking the logo must still be in the saved
        // circle.
        String saved = AppHost.serverCall(server, "13800000021", PASSWORD, "CC_COMM_TASK_SERV.querySync", "{}");
        assertTrue(saved, saved.contains("项目八部"));
    }

    @Test
    public void aMembersLikeCommentAndEditReachTheCirclesMessageLists() throws Exception {
        MainActivity main = createCircle("项目三部");
        TaskMomentsActivity feed = openCircle(openCircles(main), "项目三部");
        MomentsJobsTest.postPhoto(feed, "请大家看看进度", false);
        // The leading "{" or "," makes this match only an ID key, not the text "ID" inside a
        // value. For a feed string starting with {"ID":"abc", the first group is abc, the post the
        // member acts on.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("[{,]\"ID\":\"([^\"]+)\"").matcher(MomentsJobsTest.feed(feed));
        assertTrue(id.find());
        // the member's phone (a client of the server) likes and comments on the post and edits the circle
        AppHost.serverCall(server, "13800000022", PASSWORD, "CC_OPEN_TASK_FEED.like", "{\"ID\":\"l1\",\"FEED_ID\":\"" + id.group(1) + "\"}");
        AppHost.serverCall(server, "13800000022", PASSWORD, "CC_OPEN_TASK_FEED.addComment", "{\"ID\":\"c1\",\"FEED_ID\":\""
                + id.group(1) + "\",\"CONTENT\":\"进度不错\",\"TO_CODE\":\"\"}");
        // taskId from the feed's intent is the circle's id, so this edit changes the circle's
        // content.
        AppHost.serverCall(server, "13800000022", PASSWORD, "CC_OPEN_TASK.save", "{\"ID\":\"" + feed.getIntent().getStringExtra("taskId")
                + "\",\"CONTENT\":\"下周验收\"}");
        // Lets the app receive what the server sends after these calls before the feed is
        // reopened.
        AppHost.run(2000);

        // Reopening the feed makes it show the message headers raised by the member's actions.
        TaskMomentsActivity mine = openCircle(openCircles(main), "项目三部");
        ((ViewGroup) mine.findViewById(R.id.ll_msg)).getChildAt(0).performClick(); // the header of new messages
        Activity messages = AppHost.next(mine, 8000);
        assertTrue(String.valueOf(messages), messages instanceof TaskMomentsMsgActivity);
        AppHost.run(500);
        // The like must show as a message whose string form holds "ACTION":"like", and the comment
        // as one holding its text.
        assertTrue(items(messages, R.id.feedMessage), items(messages, R.id.feedMessage).contains("\"ACTION\":\"like\"")
                && items(messages, R.id.feedMessage).contains("进度不错"));
        ListView list = messages.findViewById(R.id.feedMessage); // a message opens its post, with its comments
        // Clicking the first message must open the post it belongs to, and that post's comment
        // list must hold the member's comment.
        list.getAdapter().getView(0, null, list).performClick();
        Activity post = AppHost.next(messages, 8000);
        assertTrue(String.valueOf(post), post instanceof TaskMomentsDetailActivity);
        AppHost.run(1500);
        assertTrue(items(post, R.id.feedComments), items(post, R.id.feedComments).contains("进度不错"));

        ((ViewGroup) mine.findViewById(R.id.ll_msg)).getChildAt(1).performClick(); // the header of detail changes
        // The second header leads to the circle's detail changes; the member's edit must appear as
        // MODIFIED_TASK_TEXT.
        Activity changes = AppHost.next(mine, 8000);
        assertTrue(String.valueOf(changes), changes instanceof TaskDetailMsgActivity);
        AppHost.run(1000);
        assertTrue(items(changes, R.id.listView), items(changes, R.id.listView).contains("MODIFIED_TASK_TEXT"));

        // in the app, the member comments too, and the circle's feed holds it for its members
        TaskMomentsActivity seen = openCircle(openCircles(AppHost.switchUser(main, server, "13800000022", PASSWORD)), "项目三部");
        // row from MomentsJobsTest finds the post's row by its text; tapping its comment button
        // opens the input at the foot of the feed.
        MomentsJobsTest.row(seen, "请大家看看进度").findViewById(R.id.showMyCommentLayout).performClick();
        EditFrameView input = seen.findViewById(R.id.myCommentInputLayout);
        input.getEditText().setText("收到");
        input.findViewById(R.id.btn_send).performClick();
        AppHost.run(1500);
        // Queried as the owner, so this shows the comment reached the circle's other member.
        String all = AppHost.serverCall(server, "13800000021", PASSWORD, "CC_OPEN_TASK_FEED.querySync", "{}");
        assertTrue(all, all.contains("\"CONTENT\":\"收到\""));
    }

    @Test
    public void aMembersNewPostShowsOnTheOpenCircleListAsItsLastNotice() throws Exception {
        TaskActivity circles = openCircles(createCircle("项目四部"));
        TaskMomentsActivity feed = openCircle(circles, "项目四部");
        // Keeps the circle's id for the member's post, then finishes the feed so only the circle
        // list is checked afterward.
        String circle = feed.getIntent().getStringExtra("taskId");
        feed.finish();
        // the member's phone (a client of the server) posts; the server sends the circle's members the CC_OPEN_FEED event
        AppHost.serverCall(server, "13800000022", PASSWORD, "CC_OPEN_TASK_FEED.addFeed", "{\"ID\":\"f4\",\"DATA_ID\":\"" + circle
                + "\",\"CONTENT\":\"明早九点开会\",\"TYPE\":\"text\"}");
        // The server's event has to reach the app and update the list's last notice before the
        // rows are read.
        AppHost.run(2000);
        ListView list = ((PullToRefreshListView) circles.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        StringBuilder shown = new StringBuilder();
        // The adapter counts header views too, and they have no message field, so reading starts
        // after them; with one header, at index 1.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            shown.append(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message)).getText()).append('\n');
        }
        // The notice line is made of the poster's name, a full-width colon, the [文本] tag and the
        // post's text.
        assertTrue(shown.toString(), shown.toString().contains("周八：[文本]明早九点开会"));
    }

    /** A note forwarded into a circle (the forward screen's 工作圈 entry, then the circle picker) puts its link in the circle's feed. */
    @Test
    public void aNoteSharedIntoACircleShowsInItsFeed() throws Exception {
        MainActivity main = createCircle("项目五部");
        // a note saved in the default folder and opened from it, as the notes' screens do
        Activity save = AppHost.launch(com.melmeza.cochat.note.activity.SaveSelectFolderActivity.class, new Intent(main,
                com.melmeza.cochat.note.activity.SaveSelectFolderActivity.class).putExtra("note", "{\"parags\":[{\"type\":\"text\",\"content\":\"验收清单\\n三项\"}]}"));
        // tapListRow chooses the 笔记 folder, which saves the note there.
        CalendarJobsTest.tapListRow(save, "笔记");
        // The folder list is launched directly, then the 笔记 folder and the note are opened by
        // tapping, each followed by a wait for loading.
        Activity folders = AppHost.launch(com.melmeza.cochat.note.activity.NoteMainActivity.class,
                new Intent(main, com.melmeza.cochat.note.activity.NoteMainActivity.class));
        AppHost.run(1500);
        assertTrue(CalendarJobsTest.tapRow(folders.getWindow().getDecorView(), "笔记"));
        Activity notes = AppHost.next(folders, 5000);
        AppHost.run(1000);
        assertTrue(CalendarJobsTest.tapRow(notes.getWindow().getDecorView(), "验收清单"));
        Activity note = AppHost.next(notes, 5000);
        AppHost.run(1500);
        // The top-right button opens a dialog whose 转发 entry starts the forward screen.
        note.findViewById(R.id.right_image).performClick();
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转发"));
        Activity forward = AppHost.next(note, 5000);
        // The 工作圈 entry starts the circle picker, and tapping the circle by its name picks it.
        forward.findViewById(R.id.moments_layout).performClick();
        Activity pick = AppHost.next(forward, 5000);
        AppHost.run(1500);
        assertTrue(AppHost.tapText(pick.getWindow().getDecorView(), "项目五部"));
        // The share screen is looked for as the next screen after the note, not after the picker.
        Activity share = AppHost.next(note, 5000);
        ((EditText) share.findViewById(R.id.share_msg)).setText("请按清单验收");
        assertTrue(AppHost.tapText(share.getWindow().getDecorView(), share.getString(com.melmeza.base.R.string.button_send)));
        AppHost.run(3000);

        TaskMomentsActivity feed = openCircle(openCircles(main), "项目五部");
        // The post must hold the note's link, recognised by viewNote.jsp?ID=, and the message
        // typed on the share screen.
        assertTrue(MomentsJobsTest.feed(feed), MomentsJobsTest.feed(feed).contains("viewNote.jsp?ID=")
                && MomentsJobsTest.feed(feed).contains("请按清单验收"));
    }

    @Test
    public void aMemberTakenOutOfACircleSeesItLeaveTheOpenList() throws Exception {
        MainActivity main = createCircle("项目六部");
        TaskActivity circles = openCircles(AppHost.switchUser(main, server, "13800000022", PASSWORD));
        String circle = "";
        // Looks up the circle's id in the member's own task list from TaskService. The last match
        // wins, and the empty default makes the assert fail if there is no match.
        for (com.melmeza.base.bean.Bean b : com.melmeza.function.jobTask.services.TaskService.instance().getMyTaskList()) {
            circle = "项目六部".equals(b.getStr("NAME")) ? b.getStr("ID") : circle;
        }
        assertTrue(!circle.isEmpty());
        // the owner's phone (a client of the server) takes the member out
        AppHost.serverCall(server, "13800000021", PASSWORD, "CC_OPEN_TASK.save", "{\"ID\":\"" + circle + "\",\"REMOVE_MEMBERS\":\"" + member + "\"}");
        // The member's open list has to get the change before it is read.
        AppHost.run(2000);
        ListView list = ((PullToRefreshListView) circles.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        StringBuilder shown = new StringBuilder();
        // Every item, headers included, is joined by its string form; the circle's name must be
        // absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(list.getAdapter().getItem(i)).append('\n');
        }
        assertTrue(shown.toString(), !shown.toString().contains("项目六部"));
    }

    /**
     * Joins each item's string form, one per line, so assertions can search it with contains and
     * print the whole list when they fail.
     */
    private static String items(Activity screen, int list) {
        StringBuilder shown = new StringBuilder();
        Adapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.append(adapter.getItem(i)).append('\n');
        }
        return shown.toString();
    }

    @Test
    public void theOwnerRepliesToAMembersCommentAndViewsTheMembers() throws Exception {
        MainActivity main = createCircle("项目七部");
        TaskMomentsActivity feed = openCircle(openCircles(main), "项目七部");
        MomentsJobsTest.postPhoto(feed, "图纸已更新", false);
        // Same first-ID match as in the like test, giving the post the member comments on.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("[{,]\"ID\":\"([^\"]+)\"").matcher(MomentsJobsTest.feed(feed));
        assertTrue(id.find());
        AppHost.serverCall(server, "13800000022", PASSWORD, "CC_OPEN_TASK_FEED.addComment", "{\"ID\":\"c6\",\"FEED_ID\":\""
                + id.group(1) + "\",\"CONTENT\":\"哪一版\",\"TO_CODE\":\"\"}"); // the member's phone
        AppHost.run(2000);
        TaskMomentsActivity mine = openCircle(openCircles(main), "项目七部");
        // The first child of the post's comment container is the member's comment as rendered
        // text.
        android.widget.TextView comment = (android.widget.TextView) ((ViewGroup) MomentsJobsTest.row(mine, "图纸已更新").findViewById(R.id.comment_container)).getChildAt(0);
        android.text.Spanned text = (android.text.Spanned) comment.getText();
        // Invokes the ClickableSpan covering the text's last character. The check below expects
        // the reply it opens to carry the member's code as TO_CODE.
        text.getSpans(text.length() - 1, text.length(), android.text.style.ClickableSpan.class)[0].onClick(comment);
        EditFrameView input = mine.findViewById(R.id.myCommentInputLayout);
        input.getEditText().setText("第三版");
        input.findViewById(R.id.btn_send).performClick();
        AppHost.run(1500);
        String all = AppHost.serverCall(server, "13800000022", PASSWORD, "CC_OPEN_TASK_FEED.querySync", "{}");
        // Matches TO_CODE either before or after 第三版. Because [^}]* cannot cross a closing brace,
        // both must sit in the same JSON object, and (?s) lets . cross line breaks.
        assertTrue(all, all.matches("(?s).*\"TO_CODE\":\"" + member + "\"[^}]*第三版.*|(?s).*第三版[^}]*\"TO_CODE\":\"" + member + "\".*"));

        // The members screen is a CreateDetailActivity; its EXCHANGE_DATA extra must name the
        // member.
        mine.findViewById(R.id.ll_user).performClick(); // the circle's members
        Activity members = AppHost.next(mine, 8000);
        assertTrue(String.valueOf(members), members instanceof com.melmeza.cochat.jobtask.activity.CreateDetailActivity);
        assertTrue(members.getIntent().getStringExtra("EXCHANGE_DATA"), members.getIntent().getStringExtra("EXCHANGE_DATA").contains("周八"));
    }
}
