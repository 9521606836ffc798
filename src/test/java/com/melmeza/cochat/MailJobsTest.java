/*
 * Robolectric tests drive the app's mail screens through AppHost, against the server that
 * startServer starts once and stores in the inherited static field server. Most tests seed that
 * server directly, binding mail accounts with CC_OPEN_EMAIL_USER.save and sending mails with
 * CC_OPEN_EMAIL.sendMail. They then act in the UI and check either a box's list text or the
 * server's answers and records. open is the route from a main screen to a box; mails, rowOf and
 * openMail read and act on its list, and tapMenu and tapInDialog search view trees. workbench is
 * shared state: openReceivedMailWith sets it, and the tests that call openReceivedMail read it
 * afterwards.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.cochat.mail.activity.AbstractMailActivity;
import com.melmeza.cochat.mail.activity.AbstractSendActivity;
import com.melmeza.cochat.mail.activity.InBoxMailActivity;
import com.melmeza.cochat.mail.activity.MailDetailActivity;
import com.melmeza.cochat.mail.activity.MailNumberActivity;
import com.melmeza.cochat.mail.activity.PersonDetailActivity;
import com.melmeza.cochat.mail.activity.MailsDetailActivity;
import com.melmeza.cochat.mail.activity.OutBoxMailActivity;
import com.melmeza.cochat.mail.activity.SendReplyActivity;
import com.melmeza.cochat.mail.activity.SendReplyForwardActivity;
import com.melmeza.cochat.mail.activity.SentBoxMailActivity;
import com.melmeza.cochat.ui.activity.ShowFileDownloadActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.widget.CommonMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Mail: binding an account, sending a mail with an attachment, the sent box, the recipient's inbox and deleted box. */
@RunWith(AppHost.class)
public class MailJobsTest extends AppJobs {

    /**
     * Every user in this class signs in and makes server calls with this password; the mail
     * account bindings use their own separate password values.
     */
    private static final String PASSWORD = "abc12345";

    /**
     * Runs once before any test, so the two users and two tiles added here exist for every test;
     * other tests add their own users with distinct numbers.
     */
    @BeforeClass
    public static void startServer() {
        // server belongs to AppJobs and is static, so all tests share this one instance and every
        // record it keeps.
        server = StandInServer.start();
        server.addUser("13800000031", PASSWORD, "吴九", "总部");
        server.addUser("13800000032", PASSWORD, "郑十", "总部");
        // The 邮件 tile is the one open() taps; the 企业邮箱 tile is used only by the web-mail test.
        server.addApp(AppHost.app("邮件", "MAIL", "/mail/menu/inbox", "办公"));
        server.addApp(AppHost.app("企业邮箱", "EXMAIL", "/app/mail", "办公"));
    }

    /** The main screen of the recipient whom openReceivedMail signed in. */
    private static Activity workbench;

    /**
     * The 邮件 tile on the workbench opens the inbox (INBOX); its bar's write button the write screen (WRITE), its
     * title's menu the box or settings of that code (已发送邮件, 草稿, OUTBOX, 已删除邮件, /mail/detail).
     */
    private static Activity open(Activity main, String box) {
        // Every route starts from the tile, which lands on the inbox; WRITE and the menu codes
        // then go one screen further from there.
        Activity opened = AppHost.openTile(main, "邮件");
        // Gives the inbox time to start up before its buttons or popup are used.
        AppHost.run(1500);
        // WRITE is not a menu code; it is handled as the bar's right image button, which opens the
        // write screen as the next activity.
        if ("WRITE".equals(box)) {
            opened.findViewById(R.id.right_image).performClick();
            opened = AppHost.next(opened, 8000);
        } else if (!"INBOX".equals(box)) {
            // Tapping the title place shows a popup window; its content is searched by menu code
            // rather than by shown text, and the code is the assertion message so a failure names
            // the box.
            opened.findViewById(R.id.box_place).performClick();
            assertTrue(box, tapMenu(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), box));
            // The activity started by the menu entry replaces the inbox as the result, then gets
            // its own 1500 ms to load.
            opened = AppHost.next(opened, 8000);
            AppHost.run(1500);
        }
        // For INBOX no further step is taken, so the tile's own activity is returned.
        return opened;
    }

    /** Taps the shown text in the latest dialog that starts with the given words. */
    private static boolean tapInDialog(View view, String start) {
        // Depth-first search: the first TextView whose text starts with the words is clicked and
        // its performClick result returned, which is false when the view has no click listener.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return view.performClick();
        }
        // Children are tried in order and the search stops at the first match, so an earlier
        // matching view hides any later one.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapInDialog(((ViewGroup) view).getChildAt(i), start)) {
                    return true;
                }
            }
        }
        // Neither a matching text view nor a group holding one: the caller's assertion, where it
        // makes one, fails.
        return false;
    }

    /** The mail box opens, offers to bind an account; the person binds the address. */
    private static InBoxMailActivity bind(Activity main, String address) {
        // Expects an account with no bound mail, since the binding offer dialog must appear on
        // opening the inbox.
        Activity inbox = open(main, "INBOX");
        assertTrue(String.valueOf(inbox), inbox instanceof InBoxMailActivity);
        // The offer is taken as the latest dialog shown, so no other dialog may appear between
        // opening the inbox and this line.
        Dialog offer = ShadowDialog.getLatestDialog();
        // The button text comes from the go_to_bind resource, so the match follows the app's
        // language setting.
        assertTrue(tapInDialog(offer.getWindow().getDecorView(), inbox.getString(R.string.go_to_bind)));
        Activity detail = AppHost.next(inbox, 8000);
        assertTrue(String.valueOf(detail), detail instanceof MailsDetailActivity);
        ((EditText) detail.findViewById(R.id.et_set_count)).setText(address);
        ((EditText) detail.findViewById(R.id.et_confirm_psd)).setText("mail-pass");
        // The address and password fields are filled above before commit; the commit is sent to
        // the server asynchronously.
        detail.findViewById(R.id.btn_commit).performClick();
        // Polls for at most 40 rounds of 250 ms, 10 seconds of run time in all, and moves on even
        // if the screen never closes.
        for (int i = 0; i < 40 && !detail.isFinishing(); i++) { // the screen closes once the server has saved the account
            AppHost.run(250);
        }
        // Extra time for the inbox to react to the new binding.
        AppHost.run(500);
        // The instanceof assertion above is what lets this cast go through; the caller may use the
        // inbox or, as some tests do, finish it.
        return (InBoxMailActivity) inbox;
    }

    /**
     * Joins the text of every list item, one per line; tests look in it for subjects and for JSON
     * fields such as OPEN_FLAG and SEND_FLAG.
     */
    private static String mails(Activity box) {
        // Delivers a window-focus gain to the box before waiting 2000 ms, so whatever the box does
        // on regaining focus has run before the list is read; each call pays this wait again.
        box.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        AppHost.run(2000);
        // The pull-to-refresh view wraps the real ListView, whose adapter holds the mails.
        Adapter adapter = ((PullToRefreshListView) box.findViewById(R.id.email_list)).getRefreshableView().getAdapter();
        StringBuilder all = new StringBuilder();
        // A null adapter or an empty list gives an empty string, which makes contains checks fail
        // and not-contains checks pass.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            all.append(adapter.getItem(i)).append('\n');
        }
        return all.toString();
    }

    @Test
    public void aMailWithAnAttachmentReachesTheSentBoxAndTheRecipientsInbox() throws Exception {
        // The recipient binds first, so its account exists on the server before the sender writes
        // to it.
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000032", PASSWORD);
        bind(main, "zheng@company.com");

        // switchUser returns the new user's main screen, which every later open() call starts
        // from.
        main = AppHost.switchUser(main, server, "13800000031", PASSWORD);
        bind(main, "wu@company.com");
        Activity write = open(main, "WRITE");
        assertTrue(String.valueOf(write), write instanceof SendReplyActivity);
        // Each field gets focus before its text is set, as a typing user would give it.
        write.findViewById(R.id.receiver_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.receiver_edittext)).setText("zheng@company.com");
        write.findViewById(R.id.theme_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.theme_edittext)).setText("本周周报");
        // One touch-down at (1, 1) with the current uptime as both down and event time; it is
        // dispatched to the whole write screen before the attachment is added.
        long now = SystemClock.uptimeMillis();
        write.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A 20 by 20 blank PNG written into the screen's cache directory is the attachment; its
        // file name is what the inbox check looks for later.
        File report = new File(write.getCacheDir(), "周报.png");
        try (FileOutputStream out = new FileOutputStream(report)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the album picker's answer
        ((SendReplyActivity) write).onActivityResult(28888, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(Collections.singletonList(report.getAbsolutePath()))));
        // Send is found by its shown text from the hybirdtext_send resource, and the assertion
        // fails if no view shows it.
        assertTrue(AppHost.tapText(write.getWindow().getDecorView(), write.getString(R.string.hybirdtext_send)));
        // A dialog then offers picture sizes; the entry whose text starts with 原图 is tapped, and
        // whether it was found is not checked.
        tapInDialog(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "原图");
        // Four seconds of run time for the upload and the send to finish.
        AppHost.run(4000);

        // The sent box is reached through the title menu of a freshly opened inbox.
        Activity sent = open(main, "已发送邮件");
        assertTrue(String.valueOf(sent), sent instanceof SentBoxMailActivity);
        assertTrue(mails(sent), mails(sent).contains("本周周报"));
        // rowOf gives the content child of a fresh row view, so getRootView climbs back to the row
        // to reach its tv_send mark.
        TextView mark = rowOf(sent, "本周周报").getRootView().findViewById(R.id.tv_send); // the mark of a mail this phone sent
        // The mark must be shown and read exactly 已发送.
        assertTrue(mails(sent), mark.getVisibility() == View.VISIBLE && "已发送".contentEquals(mark.getText()));

        // Signs the recipient in again; their inbox still has to sync from the server.
        Activity other = AppHost.switchUser(main, server, "13800000032", PASSWORD);
        Activity first = open(other, "INBOX"); // the first opening syncs the box; the mails are saved as it shows
        AppHost.run(4000);
        first.finish();
        // A second opening shows the mails the first one saved.
        Activity inbox = open(other, "INBOX");
        assertTrue(mails(inbox), mails(inbox).contains("本周周报"));
        // The attachment's file name appears in the item text, so a list that held the subject
        // alone would fail here.
        assertTrue(mails(inbox), mails(inbox).contains("周报.png"));

        // the inbox's delete (its batch menu's call) moves the mail to the deleted box, on the server too
        String mailId = MailFactory.getMaiMgr()
                .getMailList(new SqlBean().and("FOLDER", "INBOX")).get(0).getStr("MAIL_ID");
        // Deletes the first mail of the local INBOX list, the only mail this recipient gets in
        // this test, with a null first argument as the batch menu's call passes it.
        MailFactory.getMaiMgr().delete(null, mailId);
        AppHost.run(1500);
        ((AbstractMailActivity) inbox).loadLocalData(); // as the menu's callback does
        // After the reload the subject must be gone from the inbox list.
        assertTrue(mails(inbox), !mails(inbox).contains("本周周报"));
        // The first opening of the deleted box syncs it; the three seconds let that finish before
        // the second opening lists the mail.
        open(other, "已删除邮件");
        AppHost.run(3000);
        Activity deleted = open(other, "已删除邮件");
        assertTrue(mails(deleted), mails(deleted).contains("本周周报"));
    }

    /** Two pictures of the same name from two folders, sent small in one mail: each reaches the server as its own picture. */
    @Test
    public void twoPicturesOfTheSameNameAreBothSent() throws Exception {
        // A user of its own keeps this test's files apart from other tests' mails, though the
        // server's file records are shared.
        server.addUser("13800000062", PASSWORD, "冯一", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000062", PASSWORD);
        // The user binds an address and later sends the mail to that same address.
        bind(main, "feng@company.com");
        Activity write = open(main, "WRITE");
        write.findViewById(R.id.receiver_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.receiver_edittext)).setText("feng@company.com");
        write.findViewById(R.id.theme_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.theme_edittext)).setText("现场照片");
        long now = SystemClock.uptimeMillis();
        write.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ArrayList<String> picked = new ArrayList<>();
        // Two images 40 and 80 pixels wide and 20 high, each written as photo.png in its own
        // folder, so the names clash while the contents differ.
        for (int width : new int[]{40, 80}) {
            File photo = new File(new File(write.getCacheDir(), "album" + width), "photo.png");
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picked.add(photo.getAbsolutePath());
        }
        // the album picker's answer
        ((SendReplyActivity) write).onActivityResult(28888, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        assertTrue(AppHost.tapText(write.getWindow().getDecorView(), write.getString(R.string.hybirdtext_send)));
        // Picks the size entry starting with 小 in the size dialog, the small size.
        tapInDialog(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "小");
        AppHost.run(4000);

        // Collects the IMG_WIDTH of every file record named photo.png in the server's SY_COMM_FILE
        // table.
        java.util.Set<Object> widths = new java.util.HashSet<>();
        for (java.util.Map<String, Object> file : server.records("SY_COMM_FILE")) {
            if ("photo.png".equals(file.get("FILE_NAME"))) {
                widths.add(file.get("IMG_WIDTH"));
            }
        }
        // Exactly {12, 24} must be found, as strings: 0.3 of 40 and 0.3 of 80. Two distinct widths
        // show both pictures were stored, while one width would mean one replaced the other.
        assertTrue(server.records("SY_COMM_FILE").toString(), widths.equals(new java.util.HashSet<Object>(java.util.Arrays.asList("12", "24"))));
    }

    /** The enterprise web mail's tile opens, in the web view, the sign-in page of the user's bound mailbox. */
    @Test
    public void theWebMailTileOpensTheBoundMailboxsPage() {
        // Binding first lets the server know this user's mailbox address, which the page's URL
        // ends with.
        server.addUser("13800000059", PASSWORD, "褚八", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000059", PASSWORD);
        // The inbox that bind returns is finished so that the tile is opened from the main screen.
        bind(main, "chu@company.com").finish();
        Activity web = AppHost.openTile(main, "企业邮箱");
        assertTrue(String.valueOf(web), web instanceof MelmezaWebViewActivity);
        // The page address is read from the launching intent's PARAM_URL extra rather than from
        // the loaded page.
        String url = web.getIntent().getStringExtra(MelmezaWebViewActivity.PARAM_URL);
        // The URL must lie on the server's HTTP base and end with /webmail/ followed by the bound
        // address.
        assertTrue(url, url.startsWith(server.httpBase()) && url.endsWith("/webmail/chu@company.com"));
    }

    /** A mail from one user's bound address (a client of the server) to another's, opened by its recipient in the app. */
    private static Activity openReceivedMail(String from, String fromMail, String to, String toMail, String subject, String... more) {
        // Same as openReceivedMailWith with an empty file id list, so the mails carry no
        // attachments.
        return openReceivedMailWith("", from, fromMail, to, toMail, subject, more);
    }

    /** The same, the mail holding the server's files of the ids (comma-separated). */
    private static Activity openReceivedMailWith(String fileIds, String from, String fromMail, String to, String toMail, String subject, String... more) {
        // Both users are added here, so each caller must pass numbers no other test has used.
        server.addUser(from, PASSWORD, "发件人", "总部");
        server.addUser(to, PASSWORD, "收件人", "总部");
        // Binds both addresses through the server directly, with no binding screen; the
        // recipient's inbox therefore shows no binding offer.
        AppHost.serverCall(server, from, PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"" + fromMail + "\",\"PASSWORD_TEMP\":\"p\"}");
        AppHost.serverCall(server, to, PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"" + toMail + "\",\"PASSWORD_TEMP\":\"p\"}");
        // Sends the subject and, when given, the first extra subject; any further extras are
        // ignored. MAIL_ID equals the subject, which folderOnServer relies on.
        for (String sent : more.length == 0 ? new String[]{subject} : new String[]{subject, more[0]}) {
            AppHost.serverCall(server, from, PASSWORD, "CC_OPEN_EMAIL.sendMail", "{\"MAIL_ID\":\"" + sent + "\",\"SUBJECT\":\"" + sent
                    + "\",\"MAIL_FROM\":\"" + fromMail + "\",\"MAIL_TO\":\"" + toMail + "\",\"CONTENT\":\"正文\",\"FILE_IDS\":\"" + fileIds + "\"}");
        }

        // A fresh start with the recipient signed in; this main screen is kept in workbench for
        // later steps of the calling test.
        Activity main = AppHost.logIn(AppHost.firstStart(), server, to, PASSWORD);
        workbench = main;
        // The inbox is opened once to sync and finished, then reopened after three seconds to list
        // the synced mails.
        open(main, "INBOX").finish(); // the first opening syncs the box
        AppHost.run(3000);
        Activity inbox = open(main, "INBOX");
        // Before any mail is opened the list must hold a mail whose OPEN_FLAG is 2.
        assertTrue(mails(inbox), mails(inbox).contains("\"OPEN_FLAG\":\"2\""));
        // Returns the detail screen of the subject's mail; an extra subject stays unopened.
        return openMail(inbox, subject);
    }

    @Test
    public void theRecipientOpensAMailsAttachmentAndItIsDownloaded() throws Exception {
        // The attachment's bytes as UTF-8; their count is what the downloaded file's length is
        // compared with.
        byte[] data = "合同正文".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // publishFile returns the file's URL; the id is its path segment after /file/.
        String url = server.publishFile("合同.txt", data);
        // The regex keeps only the segment between /file/ and the next slash, so for a URL ending
        // /file/abc/合同.txt the id passed is abc.
        Activity detail = openReceivedMailWith(url.replaceAll(".*/file/([^/]*)/.*", "$1"),
                "13800000057", "qin@company.com", "13800000058", "you@company.com", "附件请查收");
        ((ViewGroup) detail.findViewById(R.id.file_container)).getChildAt(0).performClick();
        // Tapping the first attachment shows a dialog whose DOWNLOAD entry is chosen by menu code.
        assertTrue(tapMenu(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "DOWNLOAD"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick(); // the host's network is mobile data
        Activity download = AppHost.next(detail, 8000);
        // The download runs in its own screen, which must be the next activity.
        assertTrue(String.valueOf(download), download instanceof ShowFileDownloadActivity);
        AppHost.run(3000);
        // The local mail record's first FILE_LIST entry gives the saved file's path.
        String mailId = MailFactory.getMaiMgr().getMailList(new SqlBean().and("FOLDER", "INBOX")).get(0).getStr("MAIL_ID");
        File got = new File(((Bean) MailFactory.getMaiMgr().getMail(mailId).getList("FILE_LIST").get(0)).getStr("FILE_PATH"));
        // Equal lengths show the whole file was written; an empty or missing file has length 0.
        assertTrue(got + " " + got.length(), got.length() == data.length);
    }

    /** A received attachment sent on through the forward screen's mail entry opens the write screen with it as the subject. */
    @Test
    public void anAttachmentSentOnByMailOpensTheWriteScreenWithIt() throws Exception {
        // Seeds the server as openReceivedMailWith does, but inline, with empty content and with
        // the published file's id.
        String url = server.publishFile("报价.txt", "报价单".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        server.addUser("13800000077", PASSWORD, "发件人", "总部");
        server.addUser("13800000078", PASSWORD, "收件人", "总部");
        AppHost.serverCall(server, "13800000077", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"yu@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        AppHost.serverCall(server, "13800000078", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"shi@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        AppHost.serverCall(server, "13800000077", PASSWORD, "CC_OPEN_EMAIL.sendMail", "{\"MAIL_ID\":\"报价请查收\",\"SUBJECT\":\"报价请查收\",\"MAIL_FROM\":\"yu@company.com\","
                + "\"MAIL_TO\":\"shi@company.com\",\"CONTENT\":\"\",\"FILE_IDS\":\"" + url.replaceAll(".*/file/([^/]*)/.*", "$1") + "\"}");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000078", PASSWORD);
        // First opening syncs the inbox; the second opening lists the mail that is then opened.
        open(main, "INBOX").finish(); // the first opening syncs the box
        AppHost.run(3000);
        Activity detail = openMail(open(main, "INBOX"), "报价请查收"); // its text is fetched from the server on opening
        AppHost.run(2000);
        ((ViewGroup) detail.findViewById(R.id.file_container)).getChildAt(0).performClick();
        // FOR_CONTACT in the attachment's dialog opens the forward screen.
        assertTrue(tapMenu(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "FOR_CONTACT"));
        Activity forward = AppHost.next(detail, 8000);
        assertTrue(String.valueOf(forward), forward instanceof ForwardActivity);
        // The forward screen is launched again from a copy of its intent plus the configStr extra
        // taken from the first instance, and the mail entry is tapped in that relaunched screen.
        Activity withMail = AppHost.launch(ForwardActivity.class, new Intent(forward.getIntent())
                .putExtra(ForwardActivity.configStr, ForwardActivity.getConfigStr(forward)));
        withMail.findViewById(R.id.email_layout).performClick();
        Activity write = AppHost.next(withMail, 8000);
        assertTrue(String.valueOf(write), write instanceof SendReplyForwardActivity);
        AppHost.run(1500);
        // The write screen's subject field must hold the attachment's file name exactly.
        assertEquals("报价.txt", ((EditText) write.findViewById(R.id.theme_edittext)).getText().toString());
    }

    /** Taps the menu entry (a view tagged with its menu item) of the given code. */
    private static boolean tapMenu(View view, String code) {
        // Matches on the CommonMenuItem kept in a view's tag, by its code, not by any shown text,
        // so a change of language does not affect it.
        if (view.getTag() instanceof CommonMenuItem && code.equals(((CommonMenuItem) view.getTag()).getCode())) {
            return view.performClick();
        }
        // The instanceof test in the loop condition makes a plain view end the loop at once;
        // children are searched depth-first in order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapMenu(((ViewGroup) view).getChildAt(i), code)) {
                return true;
            }
        }
        // No tagged view with that code anywhere below: callers assert on this result.
        return false;
    }

    @Test
    public void openingAMailMarksItRead() throws Exception {
        // Opening the mail inside openReceivedMail is the step under test; nothing else acts on it
        // here.
        openReceivedMail("13800000033", "zhou@company.com", "13800000034", "qian@company.com", "请阅读");
        // Asks the server, as the recipient, for the inbox's mail states; S of 1 is what this test
        // expects after opening.
        String stat = AppHost.serverCall(server, "13800000034", PASSWORD, "CC_OPEN_EMAIL.getAllMailStat", "{\"FOLDER_NAME\":\"INBOX\"}");
        assertTrue(stat, stat.contains("\"S\":\"1\""));
    }

    @Test
    public void aReplyReachesTheSender() throws Exception {
        Activity detail = openReceivedMail("13800000035", "sun@company.com", "13800000036", "li@company.com", "请回复");
        assertTrue(tapMenu(detail.findViewById(R.id.todo), "REPLY"));
        assertTrue(tapMenu(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "REPLY_CONTENT"));
        Activity write = AppHost.next(detail, 8000);
        assertTrue(String.valueOf(write), write instanceof SendReplyForwardActivity);
        AppHost.run(1500);
        // The reply is sent as the screen prefilled it, with no change to recipient or subject.
        assertTrue(AppHost.tapText(write.getWindow().getDecorView(), write.getString(R.string.hybirdtext_send)));
        AppHost.run(4000);
        // The sender's inbox is read straight from the server with syncMail; the reply's subject
        // carries the 回复： prefix.
        String inbox = AppHost.serverCall(server, "13800000035", PASSWORD, "CC_OPEN_EMAIL.syncMail", "{\"FOLDER_NAME\":\"INBOX\"}");
        assertTrue(inbox, inbox.contains("回复：请回复"));
    }

    /** Opens the write screen and types a recipient and a subject. */
    private static Activity write(Activity main, String to, String subject) {
        // Ends on the write screen with both fields filled; sending is left to the caller.
        Activity write = open(main, "WRITE");
        assertTrue(String.valueOf(write), write instanceof SendReplyActivity);
        write.findViewById(R.id.receiver_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.receiver_edittext)).setText(to);
        write.findViewById(R.id.theme_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.theme_edittext)).setText(subject);
        return write;
    }

    /** Opens the mail of the box's list that holds the text. */
    private static Activity openMail(Activity box, String text) {
        // rowOf finds the row by list text; clicking its content view opens the mail as the next
        // activity.
        rowOf(box, text).performClick();
        Activity detail = AppHost.next(box, 8000);
        assertTrue(String.valueOf(detail), detail instanceof MailDetailActivity);
        // The two seconds let the detail screen load the mail before the caller reads it.
        AppHost.run(2000);
        return detail;
    }

    @Test
    public void aDraftIsSavedContinuedAndSent() throws Exception {
        // User 13800000031 was added at class start; its address is bound here so the draft's
        // recipient exists on the server whatever the test order.
        server.addUser("13800000037", PASSWORD, "冯一", "总部");
        AppHost.serverCall(server, "13800000031", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"wu@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000037", PASSWORD);
        bind(main, "feng@company.com");
        Activity write = write(main, "wu@company.com", "未写完的报告");
        ((AbstractSendActivity) write).back(null);
        // Going back from the write screen shows a dialog, and its save entry keeps the mail as a
        // draft.
        assertTrue(tapMenu(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "save"));
        AppHost.run(1500);
        Activity drafts = open(main, "草稿");
        assertTrue(mails(drafts), mails(drafts).contains("未写完的报告"));

        Activity detail = openMail(drafts, "未写完的报告");
        // EDIT in the draft's action bar opens the reply and forward screen to go on writing.
        assertTrue(tapMenu(detail.findViewById(R.id.todo), "EDIT"));
        Activity again = AppHost.next(detail, 8000);
        assertTrue(String.valueOf(again), again instanceof SendReplyForwardActivity);
        AppHost.run(1500);
        assertTrue(AppHost.tapText(again.getWindow().getDecorView(), again.getString(R.string.hybirdtext_send)));
        AppHost.run(4000);
        // mails() re-reads the drafts list kept open since before the send; the sent draft must
        // have left it.
        assertTrue(mails(drafts), !mails(drafts).contains("未写完的报告"));
        // The recipient's server inbox must hold the once-drafted subject.
        String inbox = AppHost.serverCall(server, "13800000031", PASSWORD, "CC_OPEN_EMAIL.syncMail", "{\"FOLDER_NAME\":\"INBOX\"}");
        assertTrue(inbox, inbox.contains("未写完的报告"));
    }

    @Test
    public void aForwardedMailReachesItsNewRecipient() throws Exception {
        Activity detail = openReceivedMail("13800000038", "chen@company.com", "13800000039", "chu@company.com", "请转发");
        // FORWARD_DIRECT opens the write screen with the mail already in it, with no dialog in
        // between.
        assertTrue(tapMenu(detail.findViewById(R.id.todo), "FORWARD_DIRECT"));
        Activity write = AppHost.next(detail, 8000);
        assertTrue(String.valueOf(write), write instanceof SendReplyForwardActivity);
        AppHost.run(1500);
        write.findViewById(R.id.receiver_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.receiver_edittext)).setText("chen@company.com");
        write.findViewById(R.id.theme_edittext).requestFocus();
        assertTrue(AppHost.tapText(write.getWindow().getDecorView(), write.getString(R.string.hybirdtext_send)));
        AppHost.run(4000);
        String inbox = AppHost.serverCall(server, "13800000038", PASSWORD, "CC_OPEN_EMAIL.syncMail", "{\"FOLDER_NAME\":\"INBOX\"}");
        // The forwarded copy's subject carries the 转发： prefix.
        assertTrue(inbox, inbox.contains("转发：请转发"));
    }

    /** The folder of the signed-in recipient's copy of the mail on the server ("" when it is gone). */
    private static String folderOnServer(String login, String subject) {
        // The recipient's copy has the id of the subject, an underscore and the signed-in user
        // code; for subject 还要用 and user code U it is 还要用_U.
        String found = AppHost.serverCall(server, login, PASSWORD, "CC_OPEN_EMAIL.getAllUIdWithMailId",
                "{\"MAIL_IDS\":\"" + subject + "_" + com.melmeza.function.em.EMSessionManager.getUserCode() + "\"}");
        // Only the first FOLDER value in the answer is taken.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"FOLDER\":\"([^\"]*)\"").matcher(found);
        // No FOLDER field in the answer gives the empty string, which the tests read as the copy
        // being gone.
        return m.find() ? m.group(1) : "";
    }

    @Test
    public void aDeletedMailIsRestoredOrDeletedForGood() throws Exception {
        // Two mails: the first is restored and the second deleted for good.
        Activity detail = openReceivedMail("13800000040", "he@company.com", "13800000041", "lv@company.com", "还要用", "不要了");
        // The detail screen of the first mail is closed before each mail is reopened from the
        // inbox.
        detail.finish();
        // Each pass starts from workbench, opens a fresh inbox, deletes one mail from its detail
        // screen and checks the server copy is filed under 已删除邮件.
        for (String subject : new String[]{"还要用", "不要了"}) {
            Activity inbox = open(workbench, "INBOX");
            assertTrue(tapMenu(openMail(inbox, subject).findViewById(R.id.todo), "DELETE"));
            AppHost.run(2000);
            assertTrue(folderOnServer("13800000041", subject), "已删除邮件".equals(folderOnServer("13800000041", subject)));
        }
        // First opening syncs the deleted box; the second one lists both mails.
        open(workbench, "已删除邮件").finish(); // the first opening syncs the box
        AppHost.run(3000);
        Activity deleted = open(workbench, "已删除邮件");
        Activity mail = openMail(deleted, "还要用");
        // OTHER opens a dialog whose MORE_REVERT entry restores the mail.
        assertTrue(tapMenu(mail.findViewById(R.id.todo), "OTHER"));
        assertTrue(tapMenu(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "MORE_REVERT"));
        AppHost.run(2000);
        // The restored copy must be back in INBOX on the server.
        assertTrue(folderOnServer("13800000041", "还要用"), "INBOX".equals(folderOnServer("13800000041", "还要用")));

        // The second mail is opened from the same deleted-box screen as the first.
        mail = openMail(deleted, "不要了");
        // MORE_DESTROY sits directly in the action bar; its confirm dialog must be accepted.
        assertTrue(tapMenu(mail.findViewById(R.id.todo), "MORE_DESTROY"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppHost.run(2000);
        // An empty folder means the server no longer has the copy.
        assertTrue(folderOnServer("13800000041", "不要了"), folderOnServer("13800000041", "不要了").isEmpty());
        // The deleted list must have lost both mails, the restored one and the destroyed one.
        assertTrue(mails(deleted), !mails(deleted).contains("还要用") && !mails(deleted).contains("不要了"));
    }

    @Test
    public void theSignatureSetInTheMailSettingsIsAddedWhenWriting() throws Exception {
        server.addUser("13800000042", PASSWORD, "卫二", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000042", PASSWORD);
        bind(main, "wei@company.com");
        // /mail/detail is the menu code of the mail settings screen.
        Activity settings = open(main, "/mail/detail");
        settings.findViewById(R.id.rl_mail_sign).performClick();
        Activity sign = AppHost.next(settings, 8000);
        ((EditText) sign.findViewById(R.id.sign_change)).setText("卫二 总部 分机8001");
        // The save button's text comes from the base module's task_save resource; saving closes
        // the signature screen.
        assertTrue(AppHost.tapText(sign.getWindow().getDecorView(), sign.getString(com.melmeza.base.R.string.task_save)));
        assertTrue(sign.isFinishing());

        // The mail is written without typing any signature; it must come from the setting.
        Activity write = write(main, "wu@company.com", "带签名的邮件");
        assertTrue(AppHost.tapText(write.getWindow().getDecorView(), write.getString(R.string.hybirdtext_send)));
        AppHost.run(4000);
        // The sender's own sent folder on the server must hold the signature text.
        String sent = AppHost.serverCall(server, "13800000042", PASSWORD, "CC_OPEN_EMAIL.syncMail", "{\"FOLDER_NAME\":\"已发送邮件\"}");
        assertTrue(sent, sent.contains("分机8001"));
    }

    @Test
    public void aMailThatCouldNotBeSentWaitsInTheOutbox() throws Exception {
        // A server of its own is used because it is stopped mid-test, which would break the other
        // tests on the shared one.
        StandInServer own = StandInServer.start(); // a server that goes away while the mail is written
        own.addUser("13800000043", PASSWORD, "蒋三", "总部");
        own.addApp(AppHost.app("邮件", "MAIL", "/mail/menu/inbox", "办公"));
        Activity main = AppHost.logIn(AppHost.firstStart(), own, "13800000043", PASSWORD);
        bind(main, "jiang@company.com");
        Activity write = write(main, "wu@company.com", "断网时写的邮件");
        // Stopped after the write screen opened and before sending, so the send fails.
        own.stop();
        assertTrue(AppHost.tapText(write.getWindow().getDecorView(), write.getString(R.string.hybirdtext_send)));
        AppHost.run(4000);
        Activity outbox = open(main, "OUTBOX");
        assertTrue(String.valueOf(outbox), outbox instanceof OutBoxMailActivity);
        // The failed mail must be in the outbox with SEND_FLAG 2.
        assertTrue(mails(outbox), mails(outbox).contains("断网时写的邮件") && mails(outbox).contains("\"SEND_FLAG\":\"2\""));
    }

    /** A new user binds this mail address; the mail settings, once their account list shows the account. */
    private static Activity settingsWithBound(String phone, String name, String address) throws Exception {
        // Adds the user, signs in, binds through the UI and opens the settings.
        server.addUser(phone, PASSWORD, name, "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, phone, PASSWORD);
        bind(main, address);
        Activity settings = open(main, "/mail/detail");
        android.widget.ListView accounts = settings.findViewById(R.id.list);
        // Waits for at most 40 rounds of 250 ms for the account list to fill, then returns
        // whatever it holds.
        for (int i = 0; i < 40 && accounts.getAdapter().getCount() == 0; i++) {
            AppHost.run(250);
        }
        return settings;
    }

    @Test
    public void aBoundAccountIsShownAndDeleted() throws Exception {
        Activity settings = settingsWithBound("13800000044", "沈四", "shen@company.com");
        android.widget.ListView accounts = settings.findViewById(R.id.list);
        // The first account item's text must contain the bound address.
        assertTrue(String.valueOf(accounts.getAdapter().getItem(0)), String.valueOf(accounts.getAdapter().getItem(0)).contains("shen@company.com"));
        // Clicking position 0 with no view opens that account's screen.
        accounts.performItemClick(null, 0, 0);
        Activity account = AppHost.next(settings, 8000);
        assertTrue(String.valueOf(account), account instanceof MailNumberActivity);
        // The delete button is found by the ui3_delete_account text and needs a confirm tap.
        assertTrue(AppHost.tapText(account.getWindow().getDecorView(), account.getString(R.string.ui3_delete_account)));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppHost.run(1500);
        assertTrue(account.isFinishing());
        String bound = AppHost.serverCall(server, "13800000044", PASSWORD, "CC_OPEN_EMAIL_USER.getBindMail", "{}");
        // The server's binding check must answer isBindMail false.
        assertTrue(bound, bound.contains("\"isBindMail\":\"false\""));
    }

    @Test
    public void theFirstBoundAccountIsMarkedAsDefaultInTheSettings() throws Exception {
        Activity settings = settingsWithBound("13800000060", "许六", "xu@company.com");
        android.widget.ListView accounts = settings.findViewById(R.id.list);
        // getView builds the first row on demand, with no need for the list to be laid out.
        View row = accounts.getAdapter().getView(0, null, accounts);
        // tv_email_defalt is the default mark; it must be shown for the only, first bound account.
        assertTrue(row.findViewById(R.id.tv_email_defalt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAccountIsAddedFromTheSettingsProviderList() throws Exception {
        // No binding is done, so the settings are opened with no account.
        server.addUser("13800000061", PASSWORD, "吕七", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000061", PASSWORD);
        Activity settings = open(main, "/mail/detail");
        settings.findViewById(R.id.rl_add_email).performClick();
        Activity add = AppHost.next(settings, 8000);
        android.widget.ListView providers = add.findViewById(R.id.list);
        // Waits for at most 10 seconds of run time for the provider list to load.
        for (int i = 0; i < 40 && providers.getAdapter().getCount() == 0; i++) {
            AppHost.run(250);
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < providers.getAdapter().getCount(); i++) { // each row is drawn as the list draws it
            names.add(((TextView) providers.getAdapter().getView(i, null, providers).findViewById(R.id.tv_mail_name)).getText().toString());
        }
        // indexOf gives -1 when no row shows that name, which the next assertion catches before
        // any click.
        int sina = names.indexOf("新浪邮箱");
        assertTrue(names.toString(), sina >= 0);
        // Choosing a provider opens the account screen bind() fills in.
        providers.performItemClick(null, sina, sina);
        assertTrue(AppHost.next(add, 8000) instanceof MailsDetailActivity);
    }

    @Test
    public void aRecipientsCardShowsTheAddressAndRemovesIt() throws Exception {
        server.addUser("13800000045", PASSWORD, "韩五", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000045", PASSWORD);
        bind(main, "han@company.com");
        Activity write = write(main, "outside@partner.com", "给外部的邮件");
        // The recipient tags sit in this flow layout, with the text input as its last child.
        ViewGroup to = write.findViewById(R.id.flowlayout);
        int tags = to.getChildCount();
        // tags - 2 is the recipient tag just before the input.
        to.getChildAt(tags - 2).performClick(); // the first tap selects the recipient (before the input), the second opens its card
        to.getChildAt(tags - 2).performClick();
        Activity card = AppHost.next(write, 8000);
        assertTrue(String.valueOf(card), card instanceof PersonDetailActivity);
        assertTrue(((TextView) card.findViewById(R.id.show_email)).getText().toString().equals("outside@partner.com"));
        card.findViewById(R.id.del_user).performClick();
        // Hands the card's result back to the write screen, as closing the card would.
        AppHost.returnResult(card, write);
        // Removing the recipient leaves one child fewer in the flow layout.
        assertTrue(to.getChildCount() == tags - 1);
    }

    @Test
    public void aMailSentToAnOpenInboxListsThereAfterTheSyncEvent() throws Exception {
        server.addUser("13800000046", PASSWORD, "杨六", "总部");
        server.addUser("13800000047", PASSWORD, "朱七", "总部");
        AppHost.serverCall(server, "13800000046", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"yang@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        AppHost.serverCall(server, "13800000047", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"zhu@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        // The recipient signs in with an address bound only on the server, so no binding offer
        // appears.
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000047", PASSWORD);
        // The inbox stays open for the whole test; it is never reopened.
        Activity inbox = open(main, "INBOX");
        AppHost.run(3000);
        // Before the send the inbox must not list the new mail.
        assertTrue(mails(inbox), !mails(inbox).contains("刚到的邮件"));
        // sent from another client: the server files it and sends the recipient's app the SYNC_MAIL event
        AppHost.serverCall(server, "13800000046", PASSWORD, "CC_OPEN_EMAIL.sendMail", "{\"MAIL_ID\":\"just-now\",\"SUBJECT\":\"刚到的邮件\","
                + "\"MAIL_FROM\":\"yang@company.com\",\"MAIL_TO\":\"zhu@company.com\",\"CONTENT\":\"正文\"}");
        // Only run time passes here, so the mail can reach the open list only through the server's
        // event.
        AppHost.run(4000);
        assertTrue(mails(inbox), mails(inbox).contains("刚到的邮件"));
    }

    /** The row of the box's list that holds the text (the list counts its search header). */
    private static View rowOf(Activity box, String text) {
        // Searches the inner ListView's adapter, whose positions include the search header.
        android.widget.ListView list = ((PullToRefreshListView) box.findViewById(R.id.email_list)).getRefreshableView();
        int row = 0;
        // Linear search from position 0 with no end check, so the text must be somewhere in the
        // list.
        while (!String.valueOf(list.getAdapter().getItem(row)).contains(text)) {
            row++;
        }
        // A fresh row view from the adapter, not a view on screen; clicks on it act through its
        // listeners.
        View view = list.getAdapter().getView(row, null, list);
        // The content_width child when the row has one, otherwise the row itself.
        return view.findViewById(R.id.content_width) != null ? view.findViewById(R.id.content_width) : view;
    }

    @Test
    public void theInboxIsSearchedAndItsMailsMarkedReadTogether() throws Exception {
        Activity detail = openReceivedMail("13800000048", "cao@company.com", "13800000049", "yan@company.com", "季度预算", "团建通知");
        detail.finish();
        Activity inbox = open(workbench, "INBOX");
        // The search bar opens a dialog that holds the search field and its result list.
        inbox.findViewById(R.id.search_bar).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.search_text)).setText("预算");
        // The 300 ms let the filter run after the text changes.
        AppHost.run(300);
        Adapter found = ((android.widget.ListView) search.findViewById(R.id.list)).getAdapter();
        // Only the mail whose subject holds the search text must be found.
        assertTrue(found.getCount() == 1 && String.valueOf(found.getItem(0)).contains("季度预算"));
        search.findViewById(R.id.search_cancel).performClick();

        String stat = AppHost.serverCall(server, "13800000049", PASSWORD, "CC_OPEN_EMAIL.getAllMailStat", "{\"FOLDER_NAME\":\"INBOX\"}");
        // Both mails start with S of 2 on the server.
        assertTrue(stat, stat.contains("\"S\":\"2\""));
        // A long click starts the batch mode with this mail chosen; the next click adds the second
        // mail.
        rowOf(inbox, "季度预算").performLongClick(); // the batch mode, with this mail chosen
        rowOf(inbox, "团建通知").performClick();
        // FLAG_READ in the batch action bar marks both chosen mails read.
        assertTrue(tapMenu(inbox.findViewById(R.id.action_container), "FLAG_READ"));
        AppHost.run(2000);
        stat = AppHost.serverCall(server, "13800000049", PASSWORD, "CC_OPEN_EMAIL.getAllMailStat", "{\"FOLDER_NAME\":\"INBOX\"}");
        // No mail may keep S of 2, and at least one must show S of 1.
        assertTrue(stat, !stat.contains("\"S\":\"2\"") && stat.contains("\"S\":\"1\""));
    }

    @Test
    public void theArrowsOfAReadMailPageThroughTheInbox() throws Exception {
        Activity detail = openReceivedMail("13800000050", "tao@company.com", "13800000051", "gu@company.com", "第一封", "第二封");
        TextView title = detail.findViewById(R.id.mail_title);
        // The title must show the mail openReceivedMail opened.
        assertTrue(title.getText().toString(), "第一封".contentEquals(title.getText()));
        View down = detail.findViewById(R.id.icon_title_bar_down);
        View up = detail.findViewById(R.id.icon_title_bar_up);
        View other = down.isClickable() ? down : up; // the newest mail is listed first
        // The clickable arrow moves to the other mail; the opposite arrow then moves back.
        other.performClick();
        AppHost.run(2000);
        assertTrue(title.getText().toString(), "第二封".contentEquals(title.getText()));
        (other == down ? up : down).performClick();
        AppHost.run(2000);
        assertTrue(title.getText().toString(), "第一封".contentEquals(title.getText()));
    }

    @Test
    public void theAvatarSettingHidesTheSendersPicturesInTheInbox() throws Exception {
        Activity detail = openReceivedMail("13800000052", "fang@company.com", "13800000053", "ren@company.com", "看头像");
        detail.finish();
        // The row's root holds the sender picture's parent view.
        View row = rowOf(open(workbench, "INBOX"), "看头像").getRootView();
        assertTrue(row.findViewById(R.id.user_icon_parent).getVisibility() == View.VISIBLE);
        Activity settings = open(workbench, "/mail/detail");
        // One tap on the photo setting turns the senders' pictures off.
        settings.findViewById(R.id.iv_photo_below).performClick();
        // The inbox is opened again, so the row is built after the setting changed.
        row = rowOf(open(workbench, "INBOX"), "看头像").getRootView();
        assertTrue(row.findViewById(R.id.user_icon_parent).getVisibility() == View.GONE);
    }

    /** Switching the senders' pictures off in the mail settings leaves the mail app's new-mail notice on. */
    @Test
    public void theAvatarSettingLeavesTheMailNoticeOn() throws Exception {
        // addUser returns the user's code, which picks this user's app records from the server.
        String me = server.addUser("13800000063", PASSWORD, "秦四", "总部");
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000063", PASSWORD);
        bind(main, "qin@company.com");
        Activity settings = open(main, "/mail/detail");
        settings.findViewById(R.id.iv_photo_below).performClick();
        AppHost.run(2000);
        // In each CC_OPEN_APP_USER record of this user, NEW_MSG_NOTIFY must not be 2; other users'
        // records pass.
        for (java.util.Map<String, Object> mine : server.records("CC_OPEN_APP_USER")) {
            assertTrue(String.valueOf(mine), !me.equals(mine.get("USER_CODE")) || !"2".equals(String.valueOf(mine.get("NEW_MSG_NOTIFY"))));
        }
    }

    @Test
    public void aSentMailIsDeletedOrDeletedForGoodFromTheSentBox() throws Exception {
        server.addUser("13800000054", PASSWORD, "夏七", "总部");
        AppHost.serverCall(server, "13800000054", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"xia@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        // Both mails are sent on the server as this same user, so they appear in the account's
        // sent box.
        for (String subject : new String[]{"发错的", "不留了"}) { // sent from another client of the account
            AppHost.serverCall(server, "13800000054", PASSWORD, "CC_OPEN_EMAIL.sendMail", "{\"MAIL_ID\":\"" + subject + "\",\"SUBJECT\":\"" + subject
                    + "\",\"MAIL_FROM\":\"xia@company.com\",\"MAIL_TO\":\"out@partner.com\",\"CONTENT\":\"正文\"}");
        }
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000054", PASSWORD);
        // First opening syncs the sent box; the second one lists the two mails.
        open(main, "已发送邮件").finish(); // the first opening syncs the box
        AppHost.run(3000);
        Activity sent = open(main, "已发送邮件");
        // Long-press starts batch mode with that mail chosen; DELETE moves it to the deleted box.
        rowOf(sent, "发错的").performLongClick();
        assertTrue(tapMenu(sent.findViewById(R.id.action_container), "DELETE"));
        AppHost.run(2000);
        // MORE_DESTROY removes the second mail for good, after the confirm dialog.
        rowOf(sent, "不留了").performLongClick();
        assertTrue(tapMenu(sent.findViewById(R.id.action_container), "MORE_DESTROY"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppHost.run(2000);
        // MAIL_IDS takes several ids, comma-separated.
        String left = AppHost.serverCall(server, "13800000054", PASSWORD, "CC_OPEN_EMAIL.getAllUIdWithMailId", "{\"MAIL_IDS\":\"发错的,不留了\"}");
        // The first mail must be filed under 已删除邮件 and the second must be missing.
        assertTrue(left, left.contains("\"FOLDER\":\"已删除邮件\"") && left.contains("发错的") && !left.contains("不留了"));
        // Neither mail may remain in the sent list.
        assertTrue(mails(sent), !mails(sent).contains("发错的") && !mails(sent).contains("不留了"));
    }

    @Test
    public void aReadMailIsSavedToTheNotes() throws Exception {
        Activity detail = openReceivedMail("13800000055", "lu@company.com", "13800000056", "shi@company.com", "存为笔记");
        // OTHER's dialog holds SAVE_NOTE, which opens a folder chooser.
        assertTrue(tapMenu(detail.findViewById(R.id.todo), "OTHER"));
        assertTrue(tapMenu(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "SAVE_NOTE"));
        Activity folders = AppHost.next(detail, 8000);
        AppHost.run(1500);
        // The chooser row named 笔记 is tapped with CalendarJobsTest's row helper.
        assertTrue(CalendarJobsTest.tapRow(folders.getWindow().getDecorView(), "笔记"));
        AppHost.run(500);
        // The chosen folder goes back to the detail screen as the chooser's result.
        AppHost.returnResult(folders, detail);
        AppHost.run(2000);
        // The server's CC_NOTE_NOTE records must hold the mail's subject.
        assertTrue(String.valueOf(server.records("CC_NOTE_NOTE")), String.valueOf(server.records("CC_NOTE_NOTE")).contains("存为笔记"));
    }
}
