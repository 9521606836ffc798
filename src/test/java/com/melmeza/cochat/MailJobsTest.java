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
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.cochat.mail.activity.AbstractMailActivity;
import com.melmeza.cochat.mail.activity.InBoxMailActivity;
import com.melmeza.cochat.mail.activity.MailDetailActivity;
import com.melmeza.cochat.mail.activity.MailsDetailActivity;
import com.melmeza.cochat.mail.activity.SendReplyActivity;
import com.melmeza.cochat.mail.activity.SentBoxMailActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.mail.service.MailFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;

/** Mail: binding an account, sending a mail with an attachment, the sent box, the recipient's inbox and deleted box. */
@RunWith(AppHost.class)
public class MailJobsTest {

    private static final String PASSWORD = "abc12345";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        server.addUser("13800000031", PASSWORD, "吴九", "总部");
        server.addUser("13800000032", PASSWORD, "郑十", "总部");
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

    private static Activity open(Activity from, String url) {
        OpenUrlUtils.open(from, WebviewParam.toParam("", "邮件", url, CommTypeUtils.NULL));
        Activity opened = AppHost.next(from, 8000);
        AppHost.run(1500);
        return opened;
    }

    /** Taps the shown text in the latest dialog that starts with the given words. */
    private static boolean tapInDialog(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapInDialog(((ViewGroup) view).getChildAt(i), start)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The mail box opens, offers to bind an account; the person binds the address. */
    private static InBoxMailActivity bind(Activity main, String address) {
        Activity inbox = open(main, "/app/mail");
        assertTrue(String.valueOf(inbox), inbox instanceof InBoxMailActivity);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(tapInDialog(offer.getWindow().getDecorView(), inbox.getString(R.string.go_to_bind)));
        Activity detail = AppHost.next(inbox, 8000);
        assertTrue(String.valueOf(detail), detail instanceof MailsDetailActivity);
        ((EditText) detail.findViewById(R.id.et_set_count)).setText(address);
        ((EditText) detail.findViewById(R.id.et_confirm_psd)).setText("mail-pass");
        detail.findViewById(R.id.btn_commit).performClick();
        AppHost.run(1500);
        return (InBoxMailActivity) inbox;
    }

    private static String mails(Activity box) {
        box.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        AppHost.run(2000);
        Adapter adapter = ((PullToRefreshListView) box.findViewById(R.id.email_list)).getRefreshableView().getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            all.append(adapter.getItem(i)).append('\n');
        }
        return all.toString();
    }

    @Test
    public void aMailWithAnAttachmentReachesTheSentBoxAndTheRecipientsInbox() throws Exception {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000032", PASSWORD);
        bind(main, "zheng@company.com");

        main = AppHost.switchUser(main, server, "13800000031", PASSWORD);
        bind(main, "wu@company.com");
        Activity write = open(main, "/mail/menu/writeMail");
        assertTrue(String.valueOf(write), write instanceof SendReplyActivity);
        write.findViewById(R.id.receiver_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.receiver_edittext)).setText("zheng@company.com");
        write.findViewById(R.id.theme_edittext).requestFocus();
        ((EditText) write.findViewById(R.id.theme_edittext)).setText("本周周报");
        long now = SystemClock.uptimeMillis();
        write.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        File report = new File(write.getCacheDir(), "周报.png");
        try (FileOutputStream out = new FileOutputStream(report)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the album picker's answer
        ((SendReplyActivity) write).onActivityResult(28888, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(Collections.singletonList(report.getAbsolutePath()))));
        assertTrue(AppHost.tapText(write.getWindow().getDecorView(), write.getString(R.string.hybirdtext_send)));
        tapInDialog(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "原图");
        AppHost.run(4000);

        Activity sent = open(main, "/mail/menu/sent");
        assertTrue(String.valueOf(sent), sent instanceof SentBoxMailActivity);
        assertTrue(mails(sent), mails(sent).contains("本周周报"));

        Activity other = AppHost.switchUser(main, server, "13800000032", PASSWORD);
        Activity first = open(other, "/app/mail"); // the first opening syncs the box; the mails are saved as it shows
        AppHost.run(4000);
        first.finish();
        Activity inbox = open(other, "/app/mail");
        assertTrue(mails(inbox), mails(inbox).contains("本周周报"));
        assertTrue(mails(inbox), mails(inbox).contains("周报.png"));

        // the inbox's delete (its batch menu's call) moves the mail to the deleted box, on the server too
        String mailId = MailFactory.getMaiMgr()
                .getMailList(new SqlBean().and("FOLDER", "INBOX")).get(0).getStr("MAIL_ID");
        MailFactory.getMaiMgr().delete(null, mailId);
        AppHost.run(1500);
        ((AbstractMailActivity) inbox).loadLocalData(); // as the menu's callback does
        assertTrue(mails(inbox), !mails(inbox).contains("本周周报"));
        open(other, "/mail/menu/deleted");
        AppHost.run(3000);
        Activity deleted = open(other, "/mail/menu/deleted");
        assertTrue(mails(deleted), mails(deleted).contains("本周周报"));
    }

    @Test
    public void openingAMailMarksItRead() throws Exception {
        server.addUser("13800000033", PASSWORD, "周一", "总部");
        server.addUser("13800000034", PASSWORD, "钱二", "总部");
        AppHost.serverCall(server, "13800000033", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"zhou@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        AppHost.serverCall(server, "13800000034", PASSWORD, "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"qian@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        AppHost.serverCall(server, "13800000033", PASSWORD, "CC_OPEN_EMAIL.sendMail",
                "{\"MAIL_ID\":\"read-1\",\"SUBJECT\":\"请阅读\",\"MAIL_TO\":\"qian@company.com\",\"CONTENT\":\"正文\"}");

        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000034", PASSWORD);
        open(main, "/app/mail").finish(); // the first opening syncs the box
        AppHost.run(3000);
        Activity inbox = open(main, "/app/mail");
        assertTrue(mails(inbox), mails(inbox).contains("\"OPEN_FLAG\":\"2\""));
        android.widget.ListView list = ((PullToRefreshListView) inbox.findViewById(R.id.email_list)).getRefreshableView();
        int row = 0;
        while (!String.valueOf(list.getAdapter().getItem(row)).contains("请阅读")) {
            row++;
        }
        list.getAdapter().getView(row, null, list).findViewById(R.id.content_width).performClick();
        Activity detail = AppHost.next(inbox, 8000);
        assertTrue(String.valueOf(detail), detail instanceof MailDetailActivity);
        AppHost.run(3000);
        String stat = AppHost.serverCall(server, "13800000034", PASSWORD, "CC_OPEN_EMAIL.getAllMailStat", "{\"FOLDER_NAME\":\"INBOX\"}");
        assertTrue(stat, stat.contains("\"S\":\"1\""));
    }
}
