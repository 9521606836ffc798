/*
 * Tests mail storage and parsing through the IMail manager from MailFactory and through MailUtils.
 * setUp sets the server address and a current account email, and the first test depends on both.
 * Folder lists hold the current account's mails, and image links are rewritten with the server
 * address when a mail is read. The first test saves mails, lists folders, counts unread mails for
 * the badge, then unbinds the account; the second parses recipient strings.
 */
package com.melmeza.function.mail;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.dao.MailBindDao;
import com.melmeza.function.mail.service.IMail;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The mail folders as the mail screens read them: what the mail manager stores lands in its folder
 * for the current account, the unread count feeds the workbench badge, unbinding an account takes
 * its mails away; recipients are parsed for reply-all and the header list.
 */
@RunWith(AppHost.class)
public class MailFolderRulesTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        EchatAppUtil.setHandler(new Handler(Looper.getMainLooper()));
        // as EChatApp.onCreate: the session helper exists (nobody is logged in here)
        new DemoHXSDKHelper().onInit(app);
        ServiceContext.initBaseInfo(app);
        DbOpenHelper.deleteDatabase();
        KeyValueMgr.init();
        ServiceContext.setServer("oa.test:8080");
        // Stored in lower case; the unread query below passes the address in upper case and still
        // finds the mail.
        EMSessionManager.getLoginInfo().saveUserCurrentEmail("zs@corp.test");
    }

    /**
     * Per the assertions below, OPEN_FLAG 2 counts as unread and 1 as read.
     */
    private static Bean mail(String id, String folder, int openFlag, String time) {
        // S_FLAG 1: a live mail, as the server and the composer send it
        return new Bean().set("MAIL_ID", id).set("FOLDER", folder).set("OPEN_FLAG", openFlag).set("RECEIVE_TIME", time)
                .set("S_FLAG", 1);
    }

    private static List<String> ids(List<Bean> mails) {
        String[] ids = new String[mails.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mails.get(i).getStr("MAIL_ID");
        }
        return Arrays.asList(ids);
    }

    @Test
    public void storedMailsFillTheFoldersOfTheCurrentAccountAndItsUnreadBadge() {
        IMail mgr = MailFactory.getMaiMgr();
        mgr.saveMail(mail("m1", "INBOX", 2, "2024-05-01 09:00:00"));
        mgr.saveMail(mail("m2", "INBOX", 1, "2024-05-02 09:00:00")
                .set("CONTENT", "<pre><img src=\"@CURRENT_HOST@/file/F1\"></pre>"));
        // S_FLAG 2 keeps m3 out of both the INBOX list and the unread count.
        mgr.saveMail(mail("m3", "INBOX", 2, "2024-05-03 09:00:00").set("S_FLAG", 2));
        // a mail that failed to send is filed in the outbox, not under sent mail
        mgr.saveMail(mail("m4", "已发送邮件", 1, "2024-05-04 09:00:00").set("SEND_FLAG", 2));

        // Newest RECEIVE_TIME first, without m3.
        assertEquals(Arrays.asList("m2", "m1"), ids(mgr.getMailList("", "INBOX")));
        assertEquals(Arrays.asList("m4"), ids(mgr.getMailList("", "OUTBOX")));
        // Only m1 counts: OPEN_FLAG 2 with S_FLAG 1.
        assertEquals(1, mgr.getUnReadNumByFolder("INBOX", "ZS@CORP.TEST"));
        Bean read = mgr.getMail("m2");
        // On read, the pre tags become div and the host placeholder becomes the server address.
        assertEquals("<div><img src=\"http://oa.test:8080/file/F1\"></div>", read.getStr("CONTENT"));
        // The id after "/file/" in an image link is extracted.
        assertEquals(Arrays.asList("F1"), MailUtils.parseMailImageId(read.getStr("CONTENT")));

        MailUtils.sendUnreadBroadcast();
        assertEquals(1, RedFlagEventMgr.instance().find("MAIL").getUnread());
        // opening a mail stores OPEN_FLAG 1 locally (as markOpen does before telling the server)
        mgr.saveMail(new Bean().set("MAIL_ID", "m1").set("OPEN_FLAG", 1));
        MailUtils.sendUnreadBroadcast();
        assertEquals(0, RedFlagEventMgr.instance().find("MAIL").getUnread());

        // unbinding the account removes its binding, its mails and makes it no longer current
        MailBindDao.newInstance().save(new Bean().set("ID", "b1").set("LOGIN_NAME", "zs@corp.test").set("DEFAULT_FLAG", "1"));
        // finds(null) returns every binding, and each one is unbound.
        MailUtils.deleteBindMailEvent(MailBindDao.newInstance().finds(null));
        assertTrue(mgr.getMailList("", "INBOX").isEmpty());
        assertNull(MailBindDao.newInstance().find("b1"));
        assertEquals("", EMSessionManager.getLoginInfo().getUserCurrentEmail());
    }

    @Test
    public void recipientListsSplitIntoNamesAndAddresses() {
        // Comma and semicolon both separate recipients; the quotes around a name are removed, and
        // a bare address is used as its own name.
        List<Bean> to = MailUtils.parseMailList("张三<zs@corp.test>, \"李四\" <ls@corp.test>;ww@corp.test", "收件人");
        assertEquals(3, to.size());
        assertEquals("李四", to.get(1).getStr("BEAN_NAME"));
        assertEquals("ls@corp.test", to.get(1).getStr("BEAN_MAIL"));
        assertEquals("ww@corp.test", to.get(2).getStr("BEAN_NAME"));
        assertEquals("收件人", to.get(0).getStr("BEAN_FROM"));
        // The space between a name and its angle-bracketed address is dropped.
        assertEquals("张三<zs@corp.test>,李四<ls@corp.test>,ww@corp.test",
                MailUtils.parseMailId("张三<zs@corp.test>,李四 <ls@corp.test>,ww@corp.test"));
        assertTrue(MailUtils.isRightfulMail("ls@corp.test"));
        assertTrue(!MailUtils.isRightfulMail("李四"));
    }
}
