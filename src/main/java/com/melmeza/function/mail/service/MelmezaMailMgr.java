/*
 * Keeps a local mail store in step with a remote mail service and sends local actions such as read
 * flags, deletion, restore and sending back to that service. Each remote call goes through
 * ShortConnection with SERV_ID, and its success callback writes the results into MailDao,
 * MailContentDao, MailFolderDao or MailFileMgr before it notifies the caller's handler or
 * callback, often with a MailUtils broadcast. Sync watermarks (newest receive time, oldest receive
 * time and last modify time) are stored per folder in KeyValueMgr under keys that include the
 * current account, so the login info must hold a current email before they are read or written.
 * There are two sync paths: the timestamp-based doSync and syncOldMail, and the uid-based
 * newSyncMail, then getAllMailStat, then getMailByUID, which requests uids in batches of up to 50.
 * Sending scales and uploads any attachments before the plain sendMail is called, and any failure
 * stores the mail as OUTBOX with SEND_FLAG 2.
 */
package com.melmeza.function.mail.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.NetWorkThreadPool;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.mail.dao.MailContentDao;
import com.melmeza.function.mail.dao.MailDao;
import com.melmeza.function.mail.dao.MailFolderDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Single shared IMail implementation, reached through getInstance; its only instance state is the
 * playing MediaPlayer and the id of the mail currently being loaded by id.
 */
public class MelmezaMailMgr extends IMail {

    private static final String TAG = "MelmezaMailMgr";
    /**
     * Request key whose value tells the server which call made the request: syncMail sends "3" and
     * fetchMail sends "1".
     */
    private static final String FETCH = "fetch";
    /**
     * Used both as a request/response field name and as a key prefix in getTimeKey; it holds the
     * newest receive-time watermark of a folder.
     */
    public static final String MAIL_TIMESTAMP_NEW = "mail_timestamp";
    /**
     * Field name and key prefix for the oldest receive-time watermark, which syncOldMail reads to
     * page backwards.
     */
    public static final String MAIL_TIMESTAMP_OLD = "timestamp";
    /**
     * Filled by doSync and getNeedDeleteMail with the folder's local minimum create time;
     * MAIL_END_TIME carries the maximum.
     */
    public static final String MAIL_START_TIME = "mail_start_time";
    public static final String MAIL_END_TIME = "mail_end_time";
    /**
     * Number of local mails in the folder whose S_ATIME lies between the start and end times, sent
     * with each doSync request.
     */
    public static final String MAIL_NUMBER = "mail_number";
    /**
     * Field name and key prefix for the folder's last modify watermark, stored only after the
     * modify list was saved.
     */
    public static final String MAIL_TIMESTAMP_MODIFY = "modify_timestamp";
    public static final String FOLDER_NAME = "FOLDER_NAME";
    /**
     * Global folder-list timestamp; it is stored under this fixed key, with no folder or account
     * part.
     */
    public static final String FOLDER_TIMESTAMP = "folder_timestamp";
    /**
     * Service id passed to every ShortConnection call; it is also written as SERV_ID on local file
     * records and passed to MailFileMgr.delete.
     */
    public static final String SERV_ID = "CC_OPEN_EMAIL";
    /**
     * Response flag; when it equals 1, doSync chains into getNeedDeleteMail before the caller's
     * handler is notified.
     */
    public static final String CHECK_MAIL = "check_mail";
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static MelmezaMailMgr instance;

    /**
     * Request key for the page size; every timestamp-based sync sends ROW_NUM_DEFAULT, which is
     * 30.
     */
    private static final String ROW_NUM = "_ROWNUM_";
    private static final int ROW_NUM_DEFAULT = 30;
    /**
     * Player for the sent-mail sound; it is released and set to null when playback completes or
     * when setup throws.
     */
    MediaPlayer mediaPlayer;
    /**
     * Id of the mail whose byId request is in flight, or empty when none is; getMailFromRemote
     * uses it to drop repeated requests for the same id.
     */
    String isLoadMailId = "";

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private MelmezaMailMgr() {
    }

    public static MelmezaMailMgr getInstance() {
        if (instance == null) {
            instance = new MelmezaMailMgr();
        }
        return instance;
    }

    /**
     * Returns an empty string when no modify watermark has been stored for this folder and
     * account.
     */
    public String getMaxModifyTimeLocal(String folder) {
        return KeyValueMgr.getValue(getTimeKey(folder, MAIL_TIMESTAMP_MODIFY), "");
    }

    /**
     * An empty or null time is ignored, so a response that lacks the field never wipes the stored
     * watermark; the two setters below follow the same rule.
     */
    public void setMaxModifyTimeLocal(String folder, String time) {
        if (!TextUtils.isEmpty(time)) {
            KeyValueMgr.saveValue(getTimeKey(folder, MAIL_TIMESTAMP_MODIFY), time);
        }
    }

    /**
     * Newest receive-time watermark of the folder, or empty before the first successful sync.
     */
    public String getMaxReceiveTimeLocal(String folder) {
        return KeyValueMgr.getValue(getTimeKey(folder, MAIL_TIMESTAMP_NEW), "");
    }

    public void setMaxReceiveTimeLocal(String folder, String time) {
        if (!TextUtils.isEmpty(time)) {
            KeyValueMgr.saveValue(getTimeKey(folder, MAIL_TIMESTAMP_NEW), time);
        }
    }

    /**
     * Oldest receive-time watermark; doSync seeds it once and syncOldMail moves it afterwards.
     */
    public String getMinReceiveTimeLocal(String folder) {
        return KeyValueMgr.getValue(getTimeKey(folder, MAIL_TIMESTAMP_OLD), "");
    }

    public void setMinReceiveTimeLocal(String folder, String time) {
        if (!TextUtils.isEmpty(time)) {
            KeyValueMgr.saveValue(getTimeKey(folder, MAIL_TIMESTAMP_OLD), time);
        }
    }

    //key is built from the prefix, the folder and the current mail account
    private String getTimeKey(String folder, String pre) {
        return String.format("%s_%s_%s", pre, folder, EMSessionManager.getLoginInfo().getUserCurrentEmail().replace(".", "_"));
    }

    /**
     * Returns an empty string until a sync response has stored a folder timestamp.
     */
    public String getFolderTimestamp() {
        return KeyValueMgr.getValue(FOLDER_TIMESTAMP, "");
    }

    /**
     * Unlike the per-folder setters, this stores the value even when it is empty.
     */
    public void setFolderTimestamp(String folderTimestamp) {
        KeyValueMgr.saveValue(FOLDER_TIMESTAMP, folderTimestamp);

    }


    @Override
    public void syncMail(String folder, ShortConnHandler handler) {
        // Builds an incremental request from the stored watermarks for this folder, with a page
        // size of 30 and FETCH set to "3".
        Bean params = new Bean().set(ROW_NUM, ROW_NUM_DEFAULT)
                .set(MAIL_TIMESTAMP_NEW, getMaxReceiveTimeLocal(folder))
                .set(MAIL_TIMESTAMP_MODIFY, getMaxModifyTimeLocal(folder))
                .set(FOLDER_TIMESTAMP, getFolderTimestamp())
                .set(FOLDER_NAME, folder).set(FETCH, "3");
        // refresh is false, so a successful syncMail sends only the unread broadcast and not the
        // data refresh broadcast.
        doSync("syncMail", params, handler, false);
    }

    /**
     * Shared body of syncMail and fetchMail. It adds the local time range and count to params,
     * calls act, saves the new mails, modifications and folders from the response, moves the
     * watermarks forward, and then either runs the deletion check or notifies the handler.
     */
    private void doSync(String act, Bean params, final ShortConnHandler handler, final boolean refresh) {

        EMLog.d(TAG, "------doSync start-----");
        final String folder = params.getStr(FOLDER_NAME);
        MailDao maildao = MailDao.newInstance();

        // The local min and max create times go into params first, because the count query on the
        // next line reads them back as its S_ATIME bounds.
        params.set(MAIL_START_TIME, maildao.getMinCreateTime(folder)).set(MAIL_END_TIME, maildao.getMaxCreateTime(folder));
        SqlBean sqlBean = new SqlBean().and("FOLDER", folder).andGTE("S_ATIME", params.getStr(MAIL_START_TIME)).andLTE("S_ATIME", params.getStr(MAIL_END_TIME));
        params.set(MAIL_NUMBER, maildao.count(sqlBean));

        ShortConnection.doAct(SERV_ID, act, params, new ShortConnHandler() {

            @Override
            public void onSuccess(final OutBean outBean) {
                EMLog.d(TAG, "------doSync onSuccess-----");
                // The login name from the response replaces the saved current email, so every
                // watermark key written later in this callback uses that account.
                EMSessionManager.getLoginInfo().saveUserCurrentEmail(outBean.getStr("LOGIN_NAME"));

                // All three lists are read with getList and iterated directly, so the response
                // must carry them.
                List<Bean> mailList = outBean.getList("MAIL_LIST");
                for (Bean bean : mailList) {
                    // A mail with no CONTENT_MIME_TYPE but with CONTENT has that text moved into
                    // SUMMARY and CONTENT removed, so only the summary column is filled for it.
                    if (bean.isEmpty("CONTENT_MIME_TYPE") && bean.isNotEmpty("CONTENT")) {
                        bean.set("SUMMARY", bean.getStr("CONTENT"));
                        bean.remove("CONTENT");
                    }
                    // A mail with no folder is stored as INBOX.
                    if (bean.isEmpty("FOLDER")) {
                        bean.set("FOLDER", "INBOX");
                    }

                }
                MailDao.newInstance().batchSave(mailList);

                List<Bean> modifyList = outBean.getList("MODIFY_LIST");
                // The modify watermark moves only after the modify list has been saved; on error
                // it stays, and the next request sends the same modify timestamp again.
                MailDao.newInstance().batchSaveModifyData(modifyList, new CmdCallback() {

                    @Override
                    public void onSuccess(OutBean out) {
                        // This reads the sync response captured as outBean, not the callback's own
                        // out argument.
                        setMaxModifyTimeLocal(folder, outBean.getStr(MAIL_TIMESTAMP_MODIFY));
                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });

                List<Bean> folderList = outBean.getList("FOLDER_LIST");
                MailFolderDao.newInstance().batchSave(folderList);

                // Only fetchMail passes refresh true; the unread broadcast is sent on every
                // successful sync.
                if (refresh) {
                    MailUtils.sendDataRefreshBroadcast();
                }
                MailUtils.sendUnreadBroadcast();

                // The oldest watermark is seeded only once, from the local minimum create time
                // after the batch save, so syncOldMail has a point from which to page backwards.
                if (TextUtils.isEmpty(getMinReceiveTimeLocal(folder))) {
                    setMinReceiveTimeLocal(folder, MailDao.newInstance().getMinCreateTime(folder));
                }
                // The newest watermark and the folder timestamp are taken from the response on
                // every success, and an empty receive time leaves the old one in place.
                setMaxReceiveTimeLocal(folder, outBean.getStr(MAIL_TIMESTAMP_NEW));
                setFolderTimestamp(outBean.getStr(FOLDER_TIMESTAMP));

                //server asks for a check of locally kept mails that were deleted remotely
                if (outBean.equals(CHECK_MAIL, 1)) {
                    // In this case getNeedDeleteMail calls the handler with its own response,
                    // after it has applied the deletions.
                    getNeedDeleteMail(folder, handler);
                } else if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure nothing is saved and no watermark changes, so a retry sends the same
                // request.
                EMLog.d(TAG, "------doSync onError-----" + outBean.getRealErrorMsg());
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }


    /**
     * Plays the bundled sent_message.mp3 asset unless the voice setting is "NO"; the setting must
     * be non-null because equals is called on it.
     */
    private void playVoice(Context context) {
        String voice = MailSettingMgr.getMailSettingVoice();
        if (voice.equals("NO")) return;
        try {
            AssetFileDescriptor fileDescriptor = context.getAssets().openFd("sent_message.mp3");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            mediaPlayer.prepare();
            // The listener frees the native player once playback ends, so a finished sound holds
            // no resources.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            // Any failure while opening, preparing or starting is swallowed after the partly built
            // player is released, so the send flow that called this goes on.
            if (null != mediaPlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

    }


    @Override
    public void markOpen(String mailId, boolean openFlag) {
        // OPEN_FLAG 1 marks a mail as opened and 2 as not opened; the server receives the boolean
        // in SEEN.
        int openF = openFlag ? 1 : 2;
        Bean mail = new Bean().set("MAIL_ID", mailId).set("OPEN_FLAG", openF);
        // The local flag is saved first and does not depend on the server result, because the
        // remote update below has no handler.
        saveMail(mail);

        Bean updateBean = new Bean().set("MAIL_IDS", mailId).set("SEEN", openFlag);
        ShortConnection.doAct(SERV_ID, "setSeenFlag", updateBean, null);
    }

    @Override
    public void markOpen(Collection<String> mailIds, boolean openFlag) {
        int openF = openFlag ? 1 : 2;
        for (String mailId : mailIds) {
            Bean mail = new Bean().set("MAIL_ID", mailId).set("OPEN_FLAG", openF);
            saveMail(mail);
        }

        // All ids are joined into one setSeenFlag request, while the local rows are updated one by
        // one above.
        Bean updateBean = new Bean().set("MAIL_IDS", Lang.arrayJoin(mailIds.toArray(new String[mailIds.size()]))).set("SEEN", openFlag);
        ShortConnection.doAct(SERV_ID, "setSeenFlag", updateBean, null);
    }

    @Override
    public void markOpenAll(String folder) {
        // Selects the folder's mails that are not opened (OPEN_FLAG 2) and hands them to the list
        // overload.
        SqlBean sqlBean = new SqlBean().and("FOLDER", folder).and("OPEN_FLAG", 2);
        List<Bean> list = getMailList(sqlBean);
        markOpenAll(list);
    }

    @Override
    public void markOpenAll(List<Bean> list) {
        // For each mail it saves a copy holding only MAIL_ID and OPEN_FLAG 1, then sends one SEEN
        // true request with all ids; an empty list still sends a request with no ids.
        List<String> idList = new ArrayList<>();
        for (Bean bean : list) {
            idList.add(bean.getStr("MAIL_ID"));

            //save only the id and the flag, not the whole bean
            Bean saveBean = bean.copyOf("MAIL_ID");
            saveBean.set("OPEN_FLAG", 1);
            saveMail(saveBean);
        }

        Bean updateBean = new Bean().set("MAIL_IDS", Lang.arrayJoin(idList)).set("SEEN", true);
        ShortConnection.doAct(SERV_ID, "setSeenFlag", updateBean, null);
    }

    @Override
    public void delete(final CmdCallback callback, final String... mailId) {
        // TRUE_DELETE false asks the server for a non-permanent delete; the local rows are removed
        // only after the server reports success.
        Bean updateBean = new Bean().set("DELETE_IDS", Lang.arrayJoin(mailId)).set("TRUE_DELETE", false);
        ShortConnection.doAct(SERV_ID, "deleteMail", updateBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                for (String id : mailId) {
                    MailDao.newInstance().delete(id);
                }
                if (callback != null) callback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (callback != null) callback.onError(outBean);
            }
        });
    }

    @Override
    public void delete(final CmdCallback callback, Collection<String> mailId) {
        // Converts the collection to an array and uses the varargs overload, so both share the
        // same callback handling.
        delete(callback, mailId.toArray(new String[mailId.size()]));
    }

    @Override
    public void destroy(final CmdCallback callback, final String... mailId) {
        // Same as delete but with TRUE_DELETE true, and on success the stored files of each mail
        // are removed as well.
        Bean updateBean = new Bean().set("DELETE_IDS", Lang.arrayJoin(mailId)).set("TRUE_DELETE", true);
        ShortConnection.doAct(SERV_ID, "deleteMail", updateBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                for (String id : mailId) {
                    MailDao.newInstance().delete(id);
                    MailFileMgr.delete(SERV_ID, id);
                }
                if (callback != null) callback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (callback != null) callback.onError(outBean);
            }
        });
    }

    @Override
    public void destroy(final CmdCallback callback, Collection<String> mailId) {
        destroy(callback, mailId.toArray(new String[mailId.size()]));
    }

    @Override
    public void revert(final CmdCallback callback, final String mailId, String folder) {
        // Asks the server to move the mail to folder; on success the local row is deleted, and
        // nothing here inserts it into the target folder.
        Bean updateBean = new Bean().set("MAIL_ID", mailId).set("TOFOLDER", folder);
        ShortConnection.doAct(SERV_ID, "reduction", updateBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                MailDao.newInstance().delete(mailId);
                if (callback != null) callback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (callback != null) callback.onError(outBean);
            }
        });
    }

    @Override
    public void cleanDraft(final CmdCallback callback, Collection<String> mailId) {
        // Converts to an array and uses the varargs overload.
        cleanDraft(callback, mailId.toArray(new String[mailId.size()]));
    }

    @Override
    public void cleanDraft(final CmdCallback callback, final String... mailId) {
        // Sends the ids to mailTrashClean with no TRUE_DELETE flag, and deletes the local rows
        // only on success.
        Bean updateBean = new Bean().set("DELETE_IDS", Lang.arrayJoin(mailId));
        ShortConnection.doAct(SERV_ID, "mailTrashClean", updateBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                for (String id : mailId) {
                    MailDao.newInstance().delete(id);
                }
                if (callback != null) callback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (callback != null) callback.onError(outBean);
            }
        });
    }


    @Override
    public void fetchMail(String folder, ShortConnHandler handler) {
        // Same request shape as syncMail, but with FETCH "1", the fetchMail action, and refresh
        // true so that the list views are told to reload.
        Bean params = new Bean().set(ROW_NUM, ROW_NUM_DEFAULT)
                .set(MAIL_TIMESTAMP_NEW, getMaxReceiveTimeLocal(folder))
                .set(MAIL_TIMESTAMP_MODIFY, getMaxModifyTimeLocal(folder))
                .set(FOLDER_TIMESTAMP, getFolderTimestamp())
                .set(FOLDER_NAME, folder).set(FETCH, "1");
        doSync("fetchMail", params, handler, true);
    }


    @Override
    public void syncOldMail(final String folder, final ShortConnHandler handler) {
        // Pages backwards: it sends the oldest watermark and a page size of 30, and the server
        // returns older mails for the folder.
        Bean params = new Bean().set(ROW_NUM, ROW_NUM_DEFAULT).set(MAIL_TIMESTAMP_OLD, getMinReceiveTimeLocal(folder)).set(FOLDER_NAME, folder);
        ShortConnection.doAct(SERV_ID, "syncOldMail", params, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {

                // Applies the same CONTENT-to-SUMMARY and default-INBOX normalisation as doSync
                // before the batch save.
                List<Bean> list = outBean.getList("MAIL_LIST");
                for (Bean bean : list) {
                    if (bean.isEmpty("CONTENT_MIME_TYPE") && bean.isNotEmpty("CONTENT")) {
                        bean.set("SUMMARY", bean.getStr("CONTENT"));
                        bean.remove("CONTENT");
                    }
                    if (bean.isEmpty("FOLDER")) {
                        bean.set("FOLDER", "INBOX");
                    }
                }
                MailDao.newInstance().batchSave(list);

                // After the save, every local row with S_FLAG 2 is deleted; the condition has no
                // folder term, so this covers all folders.
                SqlBean s_flag = new SqlBean();

                s_flag.and("S_FLAG", 2);
                MailDao.newInstance().delete(s_flag);

                // The oldest watermark moves to the response value; an empty value leaves it
                // unchanged.
                setMinReceiveTimeLocal(folder, outBean.getStr(MAIL_TIMESTAMP_OLD));
                // The handler is notified before the refresh broadcast is sent.
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
                MailUtils.sendDataRefreshBroadcast();
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e(TAG, outBean.getRealErrorMsg());
                if (handler != null)
                    handler.onError(outBean);
            }
        });
    }


    @Override
    public void newSyncMail(final String folder, final ShortConnHandler handler) {

        final Bean params = new Bean();
        final MailDao mailDao = MailDao.newInstance();

        //local mails that have no uid yet
        String mailIds = mailDao.getMailIdsWithNotUid();
        if (StringUtils.isEmpty(mailIds)) {
            getAllMailStat(folder, handler);
        } else {
            params.set("MAIL_IDS", mailIds);
            ShortConnection.doAct(SERV_ID, "getAllUIdWithMailId", params, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // Saving the returned data list writes the uids onto the existing local mails
                    // before the stat comparison reads them back by uid.
                    mailDao.batchSave(outBean.getDataList());
                    getAllMailStat(folder, handler);
                }

                @Override
                public void onError(OutBean outBean) {
                    // The server error is replaced by an empty OutBean, so the handler gets no
                    // error detail from this step.
                    handler.onError(new OutBean());
                }
            });
        }

    }

    /**
     * Fetches every uid (U) and status string (S) of the folder from the server. It then fetches
     * the unknown uids, updates the changed read flags, and deletes the local mails that are no
     * longer listed; handler must be non-null.
     */
    public void getAllMailStat(final String folder, final ShortConnHandler handler) {
        Bean params = new Bean();
        params.set("FOLDER_NAME", folder);
        ShortConnection.doAct(SERV_ID, "getAllMailStat", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {

                final MailDao mailDao = MailDao.newInstance();
                List<Bean> dataList = outBean.getDataList();
                final Set<String> needSyncList = new HashSet<>();

                //nothing stored locally: fetch every uid
                if (mailDao.count(new SqlBean()) == 0) {
                    for (Bean bean : dataList) {
                        String uid = bean.getStr("U");
                        needSyncList.add(uid);
                    }
                    getMailByUID(folder, needSyncList, handler);
                } else {
                    // Collects every uid that the server reports; the cleanup below keeps only the
                    // local mails whose uid is in this set.
                    final Set<String> needDel = new HashSet<>();
                    long startTime = System.currentTimeMillis();
                    for (Bean bean : dataList) {
                        String uid = bean.getStr("U");
                        needDel.add(uid);
                        // One lookup for each server uid; the loop time is logged below as
                        // findByUid_for_time.
                        Bean existingBean = mailDao.findByUid(uid, folder);
                        if (existingBean != null) {
                            String s = bean.getStr("S");
                            if (StringUtils.isNotEmpty(s)) {
                                //update the read flag when it changed
                                boolean isNeedSave = existingBean.equals("OPEN_FLAG", s.substring(0, 1));
                                if (!isNeedSave) {
                                    existingBean.set("OPEN_FLAG", s.substring(0, 1));
                                    saveMail(existingBean);
                                }
                            }

                        } else {
                            needSyncList.add(uid);
                        }
                    }
                    long endTime = System.currentTimeMillis();
                    EMLog.i("mail", "findByUid_for_time==" + (endTime - startTime));

                    //remove local mails whose uid the server no longer reports
                    List<Bean> needDelList = mailDao.finds(new SqlBean().and("FOLDER", folder).andNotIn("MAIL_UID", needDel.toArray()));
                    for (Bean del : needDelList) {
                        mailDao.delete(del.getId());

                    }
                    // This is called even when the set is empty; getMailByUID then just stamps the
                    // watermark and reports success.
                    getMailByUID(folder, needSyncList, handler);
                }

            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }


    //at most 50 uids per request
    public String getUidsFromList(Set<String> uidSet) {
        // The set comes from a HashSet, so which 50 uids make up a batch is not ordered. For
        // example, 120 uids give 50 for this request and 70 left for the next ones.
        List<String> uidsList = new ArrayList<>(uidSet);
        if (uidsList.size() > 50) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < 50; i++) {
                list.add(uidsList.get(i));
            }
            return Lang.arrayJoin(list);
        } else {
            return Lang.arrayJoin(uidsList);
        }
    }

    /**
     * Recursive pager. Each call sends one batch of up to 50 uids, removes them from uidsList,
     * adds back the uids the server did not return, and calls itself again. It stops only when the
     * set is empty, and the caller's set is changed in place.
     */
    public void getMailByUID(final String folder, final Set<String> uidsList, final ShortConnHandler handler) {
        final String uids = getUidsFromList(uidsList);
        if (StringUtils.isEmpty(uids)) {
            // When no uid is left, the newest receive watermark becomes the current time in
            // milliseconds, and the handler gets an empty OutBean.
            setMaxReceiveTimeLocal(folder, System.currentTimeMillis() + "");
            handler.onSuccess(new OutBean());
            return;
        }
        Bean params = new Bean();
        params.set("FOLDER_NAME", folder);
        params.set("UIDS", uids);
        ShortConnection.doAct(SERV_ID, "getMailByUID", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The response data must be a Bean carrying MAIL_LIST and UNRTN_UIDS; the cast
                // fails otherwise.
                Bean bean1 = (Bean) outBean.getData();
                List<Bean> mailList = bean1.getList("MAIL_LIST");
                for (Bean bean : mailList) {
                    if (bean.isEmpty("CONTENT_MIME_TYPE") && bean.isNotEmpty("CONTENT")) {
                        bean.set("SUMMARY", bean.getStr("CONTENT"));
                        bean.remove("CONTENT");
                    }
                    if (bean.isEmpty("FOLDER")) {
                        bean.set("FOLDER", "INBOX");
                    }
                }
                // The save runs on a pool thread, so the next batch, and the final onSuccess, can
                // start before the rows of this batch are written.
                batchSaveData(mailList);
                List<String> UNRTN_UIDS = bean1.getList("UNRTN_UIDS");

                // The sent batch is removed by splitting the joined string on commas. For example,
                // 120 uids with 2 unreturned give 70 plus 2, so 72 go into the next call.
                String[] oldUids = uids.split(",");
                for (String old : oldUids) {
                    uidsList.remove(old);
                }
                //uids the server did not return are requested again
                uidsList.addAll(UNRTN_UIDS);
                getMailByUID(folder, uidsList, handler);

            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    /**
     * Runs on NetWorkThreadPool: it drops beans whose MAIL_UID was already seen in this list,
     * keeping the first, then saves the mails, their contents and their attachment records. For
     * example, uids a, b, a save two beans.
     */
    private void batchSaveData(final List<Bean> mailList) {
        NetWorkThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                List<String> ids = new ArrayList<>();
                List<Bean> beans = new ArrayList<>();
                for (Bean bean : mailList) {
                    String mailUid = bean.getStr("MAIL_UID");
                    if (ids.contains(mailUid)) {
                        continue;
                    }
                    ids.add(mailUid);
                    beans.add(bean);
                }
                MailDao.newInstance().batchSaveEfficient(beans);

                // The same deduplicated list goes to both DAOs, so every mail row saved here has a
                // content row saved from the same bean.
                MailContentDao.newInstance().batchSaveEfficient(beans);
                keepFile(beans);
                long endTime = System.currentTimeMillis();
                Log.e("\u65f6\u95f4\u4e3a=====", (endTime - startTime) + "");
            }
        });
    }

    /**
     * For each mail with a FILE_LIST, the stored file records of that mail are deleted first, so a
     * repeated sync does not add duplicates. Each file entry then gets the client ids, a local
     * path under cc_open_mail named by its FILE_ID, and a 1-based FILE_SORT before the batch save.
     */
    private void keepFile(List<Bean> mailList) {
        for (Bean bean : mailList) {
            if (bean.isNotEmpty("FILE_LIST")) {
                MailFileMgr.deleteFilesFromMail(bean.getStr("MAIL_ID"));
                String mailId = bean.getStr("MAIL_ID");

                List<Bean> beans = bean.getList("FILE_LIST");
                for (int i = 0; i < beans.size(); i++) {
                    Bean data = beans.get(i);
                    String fileId = data.getStr("FILE_ID");
                    data.set("CLIENT_DATA_ID", mailId);
                    data.set("CLIENT_SERV_ID", "cc_open_mail");
                    data.set("SERV_FILE_ID", fileId);
                    data.set("FILE_PATH", StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cc_open_mail/" + fileId);
                    // The order follows the list: three files get FILE_SORT 1, 2 and 3.
                    data.set("FILE_SORT", i + 1);
                }
                MailFileMgr.batchSave(beans);
            }
        }
    }

    @Override
    public void getNeedDeleteMail(final String folder, final ShortConnHandler handler) {
        EMLog.d(TAG, "\u5f00\u59cb\u6267\u884c\u65b9\u6cd5\u2014\u2014getNeedDeleteMail");
        final MailDao mailDao = MailDao.newInstance();
        Bean params = new Bean().set(FOLDER_NAME, folder).set(MAIL_START_TIME, mailDao.getMinCreateTime(folder))
                .set(MAIL_END_TIME, mailDao.getMaxCreateTime(folder));

        SqlBean sqlBean = new SqlBean().and("FOLDER", folder).andGTE("S_ATIME", params.getStr(MAIL_START_TIME)).andLTE("S_ATIME", params.getStr(MAIL_END_TIME));
        List<Bean> mailList = mailDao.finds(sqlBean);
        params.set("mail_ids", Lang.arrayJoin(getColumnStr(mailList, "MAIL_ID")));
        ShortConnection.doAct(SERV_ID, "getNeedDeleteMail", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                EMLog.d(TAG, JsonUtils.toJson(outBean));
                // The list is treated as strings, each one a MAIL_ID to delete.
                List<String> ids = outBean.getList("need_delete_ids");
                for (String id : ids) {
                    mailDao.delete(id);
                }
                if (handler != null)
                    handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (handler != null)
                    handler.onError(outBean);
            }
        });
    }

    @Override
    public void getMailFromRemote(String mailId, final ShortConnHandler handler) {
        //skip empty ids and a request already in progress for the same mail
        if (TextUtils.isEmpty(mailId) || mailId.equals(isLoadMailId)) {
            EMLog.d(TAG, "\u6b63\u5728\u8bf7\u6c42mail\u6570\u636e, mailId:" + mailId);
            return;
        }
        // Only one id is tracked: a request for another mail replaces it, and both callbacks clear
        // it so the same id can be requested again.
        isLoadMailId = mailId;
        EMLog.d(TAG, "byId\u53d6\u5f97mail\u6570\u636e:" + mailId);
        ShortConnection.byId(SERV_ID, mailId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                isLoadMailId = "";
                // Each attachment entry gets CLIENT_DATA_ID from DATA_ID, a fixed client service
                // name, and SERV_FILE_ID from FILE_ID before the whole response is saved as the
                // mail row.
                if (outBean.isNotEmpty("FILE_LIST")) {
                    List<Bean> beans = outBean.getList("FILE_LIST");
                    for (Bean bean : beans) {
                        bean.set("CLIENT_DATA_ID", bean.getStr("DATA_ID"));
                        bean.set("CLIENT_SERV_ID", "cc_open_mail");
                        bean.set("SERV_FILE_ID", bean.getStr("FILE_ID"));
                    }
                }
                MailDao.newInstance().save(outBean);
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                isLoadMailId = "";
                EMLog.e(TAG, outBean.getRealErrorMsg());
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }


    @Override
    public void sendMail(final Bean mail, final Context context, final String id, float scale, final int OPERATION_FLAG, final CmdCallback cmdCallback) {
        final String mailId = mail.getStr("MAIL_ID");
        final List<Bean> list = mail.getList("FILE_LIST");

        String toPath = StorageHelper.getInstance().getFilePath().getAbsolutePath();
        // The scale is matched against exact float literals: 0.5f gives .../cc_open_mail/MIDDLE,
        // while any value not listed leaves toPath at the base storage directory.
        if (scale == 0.3f) {
            toPath = toPath + "/cc_open_mail/SMALL";
        } else if (scale == 0.5f) {
            toPath = toPath + "/cc_open_mail/MIDDLE";
        } else if (scale == 0.8f) {
            toPath = toPath + "/cc_open_mail/BIG";
        } else if (scale == 1.0f) {
            toPath = toPath + "/cc_open_mail/ORIGN";
        }
        ImagebaseUtils.batchScaledImage(list, toPath, scale, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                // FILE_LIST must yield a list, even an empty one, because size() is called on it;
                // an empty list skips the upload.
                final boolean isIncludeAnnex = list.size() > 0;
                if (isIncludeAnnex) {
                    mail.set("FILE_FLAG", 1);
                    ShortConnection.batchUploadFile(list, new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            List<String> fileIds = new ArrayList<>();
                            // For each uploaded file, the local record matching data id and path
                            // is reused, or a new one is built, and SERVER_FILEID is set from the
                            // upload so the record points to the server copy.
                            for (Bean file : list) {
                                fileIds.add(file.getStr("SERV_FILE_ID"));
                                String dataId = file.getStr("CLIENT_DATA_ID");
                                LocalFileBean localFileBean = FileMgr.findByDataIdAndPath(dataId, file.getStr("FILE_PATH"));
                                if (localFileBean == null) {
                                    localFileBean = new LocalFileBean();
                                    localFileBean.put("ID", Lang.getUUID());
                                    localFileBean.put("SERV_ID", SERV_ID);
                                    localFileBean.put("DATA_ID", dataId);
                                    localFileBean.put("FILE_SIZE", file.getStr("FILE_SIZE"));
                                    localFileBean.put("S_ATIME", System.currentTimeMillis());
                                    localFileBean.put("S_MTIME", System.currentTimeMillis());
                                    localFileBean.put("PATH", file.getStr("FILE_PATH"));
                                }
                                localFileBean.put("SERVER_FILEID", file.getStr("SERV_FILE_ID"));
                                FileMgr.save(localFileBean);
                            }
                            // The server file ids are joined with commas in list order into
                            // FILE_IDS for the send request.
                            mail.set("FILE_IDS", Lang.arrayJoin(fileIds, ","));
                            sendMail(mail, new ShortConnHandler() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    AudioManager audioManager =
                                            (AudioManager) EchatAppUtil.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                                    int streamVolume = audioManager
                                            .getStreamVolume(AudioManager.STREAM_RING);
                                    // The sent sound plays only when the ring stream volume is
                                    // above zero.
                                    if (streamVolume > 0) {
                                        playVoice(context);
                                    }
                                    cmdCallback.onSuccess(outBean);
                                    // The operation flag is saved against id, and only when the
                                    // mail already had a MAIL_ID.
                                    if (StringUtils.isNotEmpty(mailId)) {
                                        MelmezaMailMgr.this.setOPERATION_FLAG(id, OPERATION_FLAG + "");
                                    }
                                }

                                @Override
                                public void onError(OutBean outBean) {
                                    EMLog.e(TAG, outBean.getRealErrorMsg());
                                    cmdCallback.onError(outBean);
                                    MailUtils.sendErrorTipBroadcast(EchatAppUtil.getAppContext().getString(R.string.first_page_tip));
                                }
                            });
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            //upload failed: keep the mail in the outbox
                            mail.set("SEND_FLAG", 2);
                            mail.set("FOLDER", "OUTBOX");
                            // Each file gets a new local record with an empty SERVER_FILEID and
                            // its local path, so the files stay linked to the unsent mail.
                            mail.set("ERROR_DESC", context.getString(R.string.mail_upload_fail));
                            MailFactory.getMaiMgr().saveMail(mail);
                            for (Bean file : list) {
                                LocalFileBean localFileBean = new LocalFileBean();
                                localFileBean.put("ID", Lang.getUUID());
                                localFileBean.put("SERV_ID", SERV_ID);
                                localFileBean.put("DATA_ID", file.get("CLIENT_DATA_ID"));
                                localFileBean.put("SERVER_FILEID", "");
                                localFileBean.put("FILE_SIZE", file.getStr("FILE_SIZE"));
                                localFileBean.put("S_ATIME", System.currentTimeMillis());
                                localFileBean.put("S_MTIME", System.currentTimeMillis());
                                localFileBean.put("PATH", file.get("FILE_PATH"));
                                FileMgr.save(localFileBean);
                            }
                            EMLog.e(TAG, outBean.getRealErrorMsg());
                            cmdCallback.onError(outBean);
                            MailUtils.sendErrorTipBroadcast(EchatAppUtil.getAppContext().getString(R.string.first_page_tip));
                        }
                    });
                } else {
                    // With no attachments the mail is sent directly; here cmdCallback is called
                    // before the flag update and the sound, the reverse of the upload branch.
                    sendMail(mail, new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            cmdCallback.onSuccess(outBean);
                            if (StringUtils.isNotEmpty(mailId))
                                MailFactory.getMaiMgr().setOPERATION_FLAG(id, OPERATION_FLAG + "");

                            AudioManager audioManager =
                                    (AudioManager) EchatAppUtil.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                            int streamVolume = audioManager
                                    .getStreamVolume(AudioManager.STREAM_RING);
                            if (streamVolume > 0) {
                                playVoice(context);
                            }
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            EMLog.e(TAG, outBean.getRealErrorMsg());
                            cmdCallback.onError(outBean);
                            MailUtils.sendErrorTipBroadcast(EchatAppUtil.getAppContext().getString(R.string.first_page_tip));
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {
                //attachment processing failed: keep the mail in the outbox
                mail.set("SEND_FLAG", 2);
                mail.set("FOLDER", "OUTBOX");
                // ERROR_DESC uses the attachment-handling message, not the upload message.
                mail.set("ERROR_DESC", context.getString(R.string.handle_atta_fail));
                MailFactory.getMaiMgr().saveMail(mail);
                EMLog.e(TAG, outBean.getRealErrorMsg());
                cmdCallback.onError(outBean);
                MailUtils.sendErrorTipBroadcast(EchatAppUtil.getAppContext().getString(R.string.first_page_tip));
            }
        });
    }

    @Override
    public void sendMail(Bean data, ShortConnHandler handler) {
        data.set("NAME", EMSessionManager.getUserName());
        ShortConnection.doAct(SERV_ID, "sendMail", data, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The response must contain a _DATA_ bean, because isNotEmpty is called on it; the
                // receive time is copied only when the server sent one.
                Bean dataBean = outBean.getBean("_DATA_");
                data.set("SEND_FLAG", 3);
                data.set("FOLDER", "OUTBOX");

                if (dataBean.isNotEmpty("RECEIVE_TIME")) {
                    data.set("RECEIVE_TIME", dataBean.getStr("RECEIVE_TIME"));
                }
                saveMail(data);
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
                MailUtils.sendDataRefreshBroadcast();
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e(TAG, outBean.getRealErrorMsg());
                String errorMsg = outBean.getRealErrorMsg();
                // An empty server message is replaced by the network_error string, so a failed
                // mail always gets an error text.
                if (TextUtils.isEmpty(errorMsg))
                    errorMsg = EchatAppUtil.getAppContext().getString(R.string.network_error);
                data.set("SEND_FLAG", 2);
                data.set("FOLDER", "OUTBOX");
                data.set("ERROR_DESC", errorMsg);
                MailFactory.getMaiMgr().saveMail(data);
                if (handler != null) {
                    handler.onError(outBean);
                }
                MailUtils.sendDataRefreshBroadcast();
            }
        });
    }

    /**
     * Returns the greater of two strings by comparing text, with an empty argument treated as
     * absent. For example, "1700" and "999" give "999", because '9' sorts after '1'.
     */
    private String getMaxStr(String str1, String str2) {
        if (TextUtils.isEmpty(str1)) return str2;
        if (TextUtils.isEmpty(str2)) return str1;
        if (str1.compareTo(str2) > 0) {
            return str1;
        } else {
            return str2;
        }
    }

    /**
     * Mirror of getMaxStr: it returns the smaller string by comparing text, or the non-empty one
     * when the other is empty.
     */
    private String getMinStr(String str1, String str2) {
        if (TextUtils.isEmpty(str1)) return str2;
        if (TextUtils.isEmpty(str2)) return str1;
        if (str1.compareTo(str2) > 0) {
            return str2;
        } else {
            return str1;
        }
    }

    /**
     * For each folder it collects the local MAIL_IDs with S_FLAG 1 and a set S_ATIME, plus the
     * folder's min and max create times, and asks the server in one request for the mails missing
     * locally.
     */
    public void getMissMail(final String[] folders, final CmdCallback callback) {
        final List<Bean> paramsList = new ArrayList<>();
        Bean params = new Bean().set("params", paramsList);
        final MailDao mailDao = MailDao.newInstance();
        for (String folder : folders) {
            SqlBean sqlBean = new SqlBean().selects("MAIL_ID").and("FOLDER", folder).and("S_FLAG", 1).andNotNull("S_ATIME");
            List<Bean> beanList = mailDao.finds(sqlBean);
            Bean bean = new Bean().set("folder", folder)
                    .set("min_time", mailDao.getMinCreateTime(folder))
                    .set("max_time", mailDao.getMaxCreateTime(folder))
                    .set("mail_ids", Lang.arrayJoin(getColumnStr(beanList, "MAIL_ID")));
            // A folder is sent only when its time range and id list are all non-empty, so empty
            // folders are left out.
            if (bean.isNotEmpty("min_time") && bean.isNotEmpty("max_time") && bean.isNotEmpty("mail_ids")) {
                paramsList.add(bean);
            }
        }

        // When no folder qualifies, it returns without a request and without calling the callback.
        if (paramsList.isEmpty())
            return;

        ShortConnection.doAct(SERV_ID, "getMissMail", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The response groups mails by folder name; each list is saved only when present,
                // and INBOX plus two further named keys are checked.
                if (outBean.isNotEmpty("INBOX")) {
                    mailDao.batchSave(outBean.getList("INBOX"));
                }
                if (outBean.isNotEmpty("\u5df2\u53d1\u9001\u90ae\u4ef6")) {
                    mailDao.batchSave(outBean.getList("\u5df2\u53d1\u9001\u90ae\u4ef6"));
                }
                if (outBean.isNotEmpty("\u5df2\u5220\u9664\u90ae\u4ef6")) {
                    mailDao.batchSave(outBean.getList("\u5df2\u5220\u9664\u90ae\u4ef6"));
                }
                if (callback != null)
                    callback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                if (callback != null)
                    callback.onError(outBean);
            }
        });
    }


    /**
     * Builds an array parallel to beanList with the given column of each bean: three beans give a
     * three-element array.
     */
    private String[] getColumnStr(List<Bean> beanList, String column) {
        String[] strArr = new String[beanList.size()];
        for (int i = 0; i < beanList.size(); i++) {
            strArr[i] = beanList.get(i).getStr(column);
        }
        return strArr;
    }

    public void deleteLocal(String userCurrentEmail) {
        String key = userCurrentEmail.replace(".", "_");
        KeyValueMgr.delete(key);
        EMSessionManager.getLoginInfo().saveUserCurrentEmail("");
    }
}
