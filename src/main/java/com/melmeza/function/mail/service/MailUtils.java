/*
 * Static helpers shared by the mail screens and listeners. They parse and rebuild address lists,
 * map folder keys to shown names, pull server file ids out of mail bodies, and apply account
 * changes from the server. Every helper that changes local data ends the same way:
 * sendDataRefreshBroadcast makes the lists reload and sendUnreadBroadcast recounts the INBOX red
 * flag of the current account. The current account comes from the login info, so
 * changeBindMailEvent saves it before that recount runs.
 */
package com.melmeza.function.mail.service;

import android.content.Intent;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.R;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.dao.MailBindDao;
import com.melmeza.function.mail.dao.MailDao;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mail helpers: address lists ("name<mail>,mail2"), folder names, inline image ids, bound-account
 * changes and the broadcasts the mail screens listen to.
 */
public class MailUtils {

    public static final String BROADCAST_MAIL_DATA_REFRESH = "BROADCAST_MAIL_DATA_REFRESH";
    public static final String BROADCAST_SYNC_MAIL_ERROR = "BROADCAST_SYNC_MAIL_ERROR";
    public static final String BEAN_NAME = "BEAN_NAME";
    public static final String BEAN_MAIL = "BEAN_MAIL";
    public static final String BEAN_FROM = "BEAN_FROM";

    private static final String APP_MAIL = "MAIL";
    private static final String IMG_BROWSER = "cochatImgBrowser:";
    /**
     * Matches a whole address with a top-level part of 2 to 4 letters; isRightfulMail applies it
     * with matches(), so extra text fails.
     */
    private static final Pattern MAIL_PATTERN = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
    /**
     * Group 1 is the value of the src attribute of each img tag, in single or double quotes, in
     * any letter case.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the path segment after "file/", ending at a quote, ?, #, / or &.
     */
    private static final Pattern FILE_ID = Pattern.compile("file/([^\"'?#/&]+)");

    /**
     * The shown name of a folder; an unknown folder is shown as it is.
     */
    public static String getFolderName(String folder) {
        int res;
        // The folder must not be null, because a switch on a null String throws
        // NullPointerException. The known keys map to string resources, and any other name is
        // returned unchanged.
        switch (folder) {
            case "INBOX":
                res = R.string.mail_folder_inbox;
                break;
            case "草稿":
                res = R.string.mail_folder_draft;
                break;
            case "已发送邮件":
                res = R.string.mail_folder_sent;
                break;
            case "OUTBOX":
                res = R.string.mail_folder_outbox;
                break;
            case "已删除邮件":
                res = R.string.mail_folder_deleted;
                break;
            case "/mail/detail":
                res = R.string.mail_folder_setting;
                break;
            default:
                return folder;
        }
        return EchatAppUtil.getAppContext().getString(res);
    }

    /**
     * One address, "name<mail>", "\"name\" <mail>" or "mail", as BEAN_NAME/BEAN_MAIL/BEAN_FROM;
     * without a name the address is the name.
     */
    public static Bean parseMail(String text, String from) {
        String name = "";
        String mail = text == null ? "" : text.trim();
        // lastIndexOf means the final angle-bracket pair holds the address. If there is no pair,
        // or '>' comes before '<', the whole trimmed text is both the mail and the name.
        int start = mail.lastIndexOf('<');
        int end = mail.lastIndexOf('>');
        if (start >= 0 && end > start) {
            // Quotes are stripped from the name, so for "Ops" <m> the name is Ops and the mail is
            // m. Null text gives empty name and mail.
            name = mail.substring(0, start).trim().replace("\"", "");
            mail = mail.substring(start + 1, end).trim();
        }
        if (TextUtils.isEmpty(name)) {
            name = mail;
        }
        return getFormBean(from, name, mail);
    }

    /**
     * The addresses of a list separated by ',' or ';', each as parseMail gives it.
     */
    public static List<Bean> parseMailList(String text, String from) {
        List<Bean> list = new ArrayList<Bean>();
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        // Both separators are accepted, and blank items such as those from a trailing comma are
        // skipped; empty or null text gives an empty list.
        for (String item : text.split("[,;]")) {
            if (item.trim().length() > 0) {
                list.add(parseMail(item, from));
            }
        }
        return list;
    }

    /**
     * The names of an address list, joined with ','.
     */
    public static String parseMailName(String text) {
        List<String> names = new ArrayList<String>();
        for (Bean bean : parseMailList(text, "")) {
            names.add(bean.getStr(BEAN_NAME));
        }
        return TextUtils.join(",", names);
    }

    /**
     * An address list written out again as "name<mail>" (or "mail" alone), joined with ','.
     */
    public static String parseMailId(String text) {
        List<String> items = new ArrayList<String>();
        for (Bean bean : parseMailList(text, "")) {
            String name = bean.getStr(BEAN_NAME);
            String mail = bean.getStr(BEAN_MAIL);
            // A name equal to its address is written bare. For example, "a;B<b>" becomes "a,B<b>",
            // so the output parses back to the same rows.
            items.add(name.equals(mail) ? mail : name + "<" + mail + ">");
        }
        return TextUtils.join(",", items);
    }

    /**
     * A row of the mail header list: group label, name and address (or other value).
     */
    public static Bean getFormBean(String from, String name, String mail) {
        // Keys are BEAN_FROM, BEAN_NAME and BEAN_MAIL, the same keys that parseMailName and
        // parseMailId read.
        return new Bean().set(BEAN_FROM, from).set(BEAN_NAME, name).set(BEAN_MAIL, mail);
    }

    public static boolean isRightfulMail(String mail) {
        return mail != null && MAIL_PATTERN.matcher(mail.trim()).matches();
    }

    /**
     * The server file ids of the images of a mail body (img src ".../file/&lt;id&gt;"), in order.
     */
    public static List<String> parseMailImageId(String content) {
        List<String> ids = new ArrayList<String>();
        if (TextUtils.isEmpty(content)) {
            return ids;
        }
        Matcher matcher = IMG_SRC.matcher(content);
        // Images whose src has no file/ segment are skipped. For a src ending in file/abc?x=1 the
        // id is abc.
        while (matcher.find()) {
            Matcher id = FILE_ID.matcher(matcher.group(1));
            if (id.find()) {
                ids.add(id.group(1));
            }
        }
        return ids;
    }

    /**
     * The file id of an image link "cochatImgBrowser:&lt;id or file url&gt;" of a mail body.
     */
    public static String getRealMailImageId(String url) {
        String value = url;
        // The prefix is checked without case and then cut by its length. Both
        // "cochatImgBrowser:file/abc" and "cochatImgBrowser:abc" give abc.
        if (url.toLowerCase().startsWith(IMG_BROWSER.toLowerCase())) {
            value = url.substring(IMG_BROWSER.length());
        }
        Matcher id = FILE_ID.matcher(value);
        if (id.find()) {
            return id.group(1);
        }
        // With no file/ segment, the text after the prefix is taken as the id itself.
        return value;
    }

    public static List<String> getRealMailImageUrl(List<String> ids) {
        List<String> urls = new ArrayList<String>();
        // One URL per id, in the same order, so indexes line up with the ids list.
        for (String id : ids) {
            urls.add(ImagebaseUtils.getImageUrl(id));
        }
        return urls;
    }

    /**
     * The mail list screens reload their local data.
     */
    public static void sendDataRefreshBroadcast() {
        EchatAppUtil.getAppContext().sendBroadcast(new Intent(BROADCAST_MAIL_DATA_REFRESH));
    }

    /**
     * Counts the unread INBOX mails of the current account and publishes them as the MAIL red
     * flag of the workbench.
     */
    public static void sendUnreadBroadcast() {
        // The address is upper-cased because stored mails are matched on an upper-cased RECEIVER,
        // as in deleteBindMail.
        String receiver = EMSessionManager.getLoginInfo().getUserCurrentEmail().toUpperCase();
        EMRedFlagEvent event = new EMRedFlagEvent();
        event.setAppCode(APP_MAIL);
        event.setUnread(MailFactory.getMaiMgr().getUnReadNumByFolder("INBOX", receiver));
        // Saved in the same "discovery" group as the other app red flags, replacing the earlier
        // MAIL count.
        RedFlagEventMgr.instance().save(event, "discovery");
    }

    /**
     * Shows a tip on the mail list screen (as BROADCAST_SYNC_MAIL_ERROR with _TITLE_).
     */
    public static void sendErrorTipBroadcast(String tip) {
        Intent intent = new Intent(BROADCAST_SYNC_MAIL_ERROR);
        // Uses the same action and "data" key as the error branch of MailListener, so one receiver
        // shows both kinds of tip.
        intent.putExtra("data", new Bean().set("_TITLE_", tip).toString());
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }

    /**
     * The account became the default one on the server: it is the current account from now on.
     */
    public static void changeBindMailEvent(Bean bindMail) {
        String loginName = bindMail.getStr("LOGIN_NAME");
        // Saved first, so that the unread recount at the end counts the new current account.
        EMSessionManager.getLoginInfo().saveUserCurrentEmail(loginName);
        MailBindDao dao = MailBindDao.newInstance();
        for (Bean bean : dao.finds(new SqlBean())) {
            // Every binding is rewritten: the matching login name gets DEFAULT_FLAG 1 and all
            // others get 2.
            bean.set("DEFAULT_FLAG", bean.equals("LOGIN_NAME", loginName) ? "1" : "2");
            dao.save(bean);
        }
        sendDataRefreshBroadcast();
        sendUnreadBroadcast();
    }

    /**
     * Removes bound accounts locally: the binding, the account's mails and, for the current
     * account, its sync state.
     */
    public static void deleteBindMail(List<Bean> bindMails) {
        MailBindDao bindDao = MailBindDao.newInstance();
        MailDao mailDao = MailDao.newInstance();
        String current = EMSessionManager.getLoginInfo().getUserCurrentEmail();
        for (Bean bind : bindMails) {
            String loginName = bind.getStr("LOGIN_NAME");
            bindDao.delete(new SqlBean().and("LOGIN_NAME", loginName));
            // Only MAIL_ID is selected because each mail is deleted by id, with RECEIVER matched
            // in upper case.
            for (Bean mail : mailDao.finds(new SqlBean().selects("MAIL_ID").and("RECEIVER", loginName.toUpperCase()))) {
                mailDao.delete(mail.getStr("MAIL_ID"));
            }
            // Sync state is per current account, so it is cleared only when the removed account is
            // the current one, compared without case.
            if (loginName.equalsIgnoreCase(current)) {
                MelmezaMailMgr.getInstance().deleteLocal(loginName);
            }
        }
    }

    /**
     * The server removed these bound accounts: they go locally too and the mail screens reload.
     */
    public static void deleteBindMailEvent(List<Bean> bindMails) {
        // Local data goes first, so the reload and the recount below already exclude the removed
        // accounts.
        deleteBindMail(bindMails);
        sendDataRefreshBroadcast();
        sendUnreadBroadcast();
    }

    /**
     * Asks the server for the login address of the enterprise (Tencent exmail) web mail of this
     * address; the answer carries EMAIL_LOGIN_URL.
     */
    public static void getTencentEmailH5Url(String mail, final CmdCallback callback) {
        Bean param = new Bean().set("MAIL", mail);
        // The server reply is passed to callback unchanged on success and on error.
        ShortConnection.doAct("CC_OPEN_EMAIL_USER", "getEmailLoginUrl", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                callback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                callback.onError(outBean);
            }
        });
    }
}
