/*
 * Manages mail header rows in cc_open_mail. Each saved mail is split into a header row, a content
 * row through MailContentDao and file records through MailFileMgr, and find puts them back
 * together. Saves normalise the data first: a sent mail in the "已发送邮件" folder is moved to OUTBOX,
 * and address fields are URI-decoded. Every query goes through finds, which drops rows whose
 * S_FLAG is 2 and sorts newest RECEIVE_TIME first; count and the min/max helpers pass through it
 * too. delete removes content and files before the header.
 */
package com.melmeza.function.mail.dao;

import android.net.Uri;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.FileDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.service.MailFileMgr;

import java.util.ArrayList;
import java.util.List;

public class MailDao extends BaseDao {
    private static final String TAG = "mail";
    public static final String TABLE_NAME = "cc_open_mail";
    /**
     * Placeholder for the host in stored mail HTML. It is replaced with
     * ServiceContext.getHttpServer() both when content is saved and when it is read.
     */
    public static final String MAIL_CONTENT_IMG_HOST = "@CURRENT_HOST@/";

    public static MailDao newInstance() {
        return new MailDao();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Saves one bean at a time through save so that content and attachments are split out for each
     * mail, unlike batchSaveEfficient.
     */
    @Override
    public void batchSave(final List<Bean> beans) {
        for (Bean bean : beans) {
            save(bean);
        }
    }

    /**
     * Returns the MAIL_IDs of rows that have no MAIL_UID, joined by Lang.arrayJoin. Because it
     * goes through finds, rows whose S_FLAG is 2 are left out.
     */
    public String getMailIdsWithNotUid() {
        SqlBean conMailBean = new SqlBean();
        conMailBean.selects(EMMail.MAIL_ID).andNull(EMMail.MAIL_UID);
        List<Bean> mailIDList = finds(conMailBean);
        List<String> mailIDStrList = new ArrayList<>();
        for (Bean bean : mailIDList) {
            mailIDStrList.add(bean.getStr(EMMail.MAIL_ID));
        }
        return Lang.arrayJoin(mailIDStrList);
    }

    public Bean findByUid(String uid, String folder) {
        long timeStart = System.currentTimeMillis();
        // The receiver is compared with the logged-in user's email in upper case, so a stored
        // RECEIVER only matches when it is upper case too. Only MAIL_ID, OPEN_FLAG and R_FLAG are
        // loaded.
        SqlBean conMailBean = new SqlBean().selects(EMMail.MAIL_ID, EMMail.OPEN_FLAG, EMMail.R_FLAG).and(EMMail.MAIL_UID, uid).and(EMMail.FOLDER, folder).and(EMMail.RECEIVER, EMSessionManager.getLoginInfo().getUserCurrentEmail().toUpperCase());
        List<Bean> list = finds(conMailBean);
        EMLog.i(TAG, "findByUid_time==" + (System.currentTimeMillis() - timeStart));
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public void save(Bean bean) {
        // A sent mail (SEND_FLAG 2) filed under "已发送邮件" is stored under OUTBOX.
        if (bean.equals(EMMail.SEND_FLAG, 2) && bean.equals(EMMail.FOLDER, "已发送邮件")) {
            bean.set(EMMail.FOLDER, "OUTBOX");
        }
        String[] fields = new String[]{EMMail.MAIL_FROM, EMMail.MAIL_TO, EMMail.CC, EMMail.BCC};
        for (String field : fields) {
            if (bean.isNotEmpty(field)) {
                bean.set(field, Uri.decode(bean.getStr(field)));
            }
        }
        if (bean.isNotEmpty(EMMail.ERROR_DESC)) {
            EMLog.d(TABLE_NAME, bean.toString());
        }
        super.save(bean);
        // After the header is saved, the body goes into the content table with the same fallback
        // and HTML rewriting as MailContentDao.batchSaveEfficient.
        if (bean.isNotEmpty(EMMail.CONTENT) || bean.isNotEmpty("MAIL_CONTENT")) {
            String content = bean.getStr(EMMail.CONTENT);
            if (StringUtils.isEmpty(content)) {
                content = bean.getStr("MAIL_CONTENT");
            }
            content = content.replaceAll("<pre>", "<div>");
            content = content.replaceAll("</pre>", "</div>");
            content = content.replaceAll(MAIL_CONTENT_IMG_HOST, ServiceContext.getHttpServer());
            Bean contentBean = new Bean();
            contentBean.set("CID", bean.getStr("MAIL_ID")).set(EMMail.CONTENT, content);
            contentBean.copyFrom(bean, new String[]{"MAIL_ID", "CONTENT_MIME_TYPE", "S_ATIME"});
            MailContentDao.newInstance().save(contentBean);
        }
        if (bean.isNotEmpty(EMMail.FILE_LIST)) {
            // Existing file rows for this mail are removed first, so saving the mail again
            // replaces its attachments instead of adding them twice. Each file gets the path
            // <storage>/cc_open_mail/<FILE_ID> and a FILE_SORT that starts at 1 and follows list
            // order.
            MailFileMgr.deleteFilesFromMail(bean.getStr(EMMail.MAIL_ID));
            String mailID = bean.getStr(EMMail.MAIL_ID);
            List<Bean> list = bean.getList(EMMail.FILE_LIST);
            for (int i = 0; i < list.size(); i++) {
                Bean fileBean = list.get(i);
                String fileID = fileBean.getStr("FILE_ID");
                fileBean.set("CLIENT_DATA_ID", mailID).set("CLIENT_SERV_ID", TABLE_NAME).set("FILE_PATH", StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/" + TABLE_NAME + "/" + fileID);
                fileBean.set("FILE_SORT", i + 1);
            }
            MailFileMgr.batchSave(list);
        }
    }

    /**
     * Applies the same folder and address normalisation as save, but writes headers only. Content
     * and files are not split out, so they must be stored separately, for example with
     * MailContentDao.batchSaveEfficient.
     */
    @Override
    public void batchSaveEfficient(List<Bean> beans) {
        List<Bean> beanList = new ArrayList<>();
        for (Bean bean : beans) {
            if (bean.equals(EMMail.SEND_FLAG, 2) && bean.equals(EMMail.FOLDER, "已发送邮件")) {
                bean.set(EMMail.FOLDER, "OUTBOX");
            }
            String[] fields = new String[]{EMMail.MAIL_FROM, EMMail.MAIL_TO, EMMail.CC, EMMail.BCC};
            for (String field : fields) {
                if (bean.isNotEmpty(field)) {
                    bean.set(field, Uri.decode(bean.getStr(field)));
                }
            }
            if (bean.isNotEmpty(EMMail.ERROR_DESC)) {
                EMLog.d(TABLE_NAME, bean.toString());
            }
            beanList.add(bean);
        }
        super.batchSaveEfficient(beanList);
    }

    @Override
    public int delete(String id) {
        // Dependent rows go first: content by MAIL_ID, then file rows by CLIENT_DATA_ID, and the
        // header last.
        SqlBean contentCon = new SqlBean().and(EMMail.MAIL_ID, id);
        MailContentDao.newInstance().delete(contentCon);
        SqlBean fileCon = new SqlBean().and("CLIENT_DATA_ID", id);
        FileDao.newInstance().delete(fileCon);
        return super.delete(id);
    }

    @Override
    public Bean find(String id) {
        Bean rtnBean = super.find(id);
        if (rtnBean != null) {
            // Newlines are removed from the subject so that it displays on a single line.
            rtnBean.set(EMMail.SUBJECT, rtnBean.getStr(EMMail.SUBJECT).replaceAll("\n", ""));
            findContentAndFiles(id, rtnBean);


        }
        return rtnBean;
    }

    /**
     * Adds the body and the attachment list to a found mail. Empty content becomes "", and without
     * a content row CONTENT is left unset. FILE_LIST is always set.
     */
    private void findContentAndFiles(String id, Bean rtnBean) {
        Bean contentBean = MailContentDao.newInstance().find(id);
        if (contentBean != null) {
            if (contentBean.isEmpty(EMMail.CONTENT)) {
                rtnBean.set(EMMail.CONTENT, "");
            } else {
                String content = contentBean.getStr(EMMail.CONTENT).replaceAll("<pre>", "<div>");
                content = content.replaceAll("</pre>", "</div>");
                content = content.replaceAll(MAIL_CONTENT_IMG_HOST, ServiceContext.getHttpServer());
                rtnBean.set(EMMail.CONTENT, content);
            }
        }
        rtnBean.set(EMMail.FILE_LIST, MailFileMgr.getListForMail(id));
    }

    /**
     * 查询列表
     */
    @Override
    public List<Bean> finds(SqlBean con) {
        // Mutates the caller's SqlBean, so reusing the same con adds the conditions again. Every
        // query made through this DAO's finds, including count and the min/max helpers, inherits
        // this filter and ordering.
        con.andNot(EMMail.S_FLAG, 2).desc(EMMail.RECEIVE_TIME);//收件时间
        return super.finds(con);
    }


    @Override
    public int count(SqlBean con) {
        // The count is read from the _COUNT_ alias on the first row; with no rows the method
        // returns 0.
        con.selects("count(*) as _COUNT_").andNot(EMMail.S_FLAG, 2);
        List<Bean> list = finds(con);
        if (list.isEmpty()) {
            return 0;
        } else {
            return list.get(0).getInt("_COUNT_");
        }
    }

    /**
     * s_mtime最大值
     *
     * @param FOLDER 文件夹
     * @return 最大值
     */
    public String getMaxS_MTime(String FOLDER) {
        // Returns the newest S_MTIME in the folder, skipping nulls, or "" when the query returns
        // no row.
        SqlBean con = new SqlBean().selects("max(S_MTIME) as S_MTIME").and(EMMail.FOLDER, FOLDER).andNotNull(EMMail.S_MTIME);
        List<Bean> list = finds(con);
        if (list.isEmpty()) {
            return "";
        } else {
            return list.get(0).getStr(EMMail.S_MTIME);
        }
    }

    /**
     * s_mtime最小值
     *
     * @param FOLDER 文件夹
     * @return 最小值
     */
    public String getMinS_MTime(String FOLDER) {
        // Returns the oldest S_MTIME in the folder, skipping nulls, or "" when the query returns
        // no row.
        SqlBean con = new SqlBean().selects("min(S_MTIME) as S_MTIME").and(EMMail.FOLDER, FOLDER).andNotNull(EMMail.S_MTIME);
        List<Bean> list = finds(con);
        if (list.isEmpty()) {
            return "";
        } else {
            return list.get(0).getStr(EMMail.S_MTIME);
        }
    }

    /**
     * s_atime最大值
     *
     * @param FOLDER 文件夹
     * @return 最大值
     */
    public String getMaxCreateTime(String FOLDER) {
        // Returns the largest S_ATIME in the folder, skipping nulls, or "" when the query returns
        // no row.
        SqlBean con = new SqlBean().selects("max(S_ATIME) as S_ATIME").and(EMMail.FOLDER, FOLDER).andNotNull(EMMail.S_ATIME);
        List<Bean> list = finds(con);
        if (list.isEmpty()) {
            return "";
        } else {
            return list.get(0).getStr(EMMail.S_ATIME);
        }
    }

    /**
     * s_atime最小值
     *
     * @param FOLDER 文件夹
     * @return 最小值
     */
    public String getMinCreateTime(String FOLDER) {
        // Returns the smallest S_ATIME in the folder, skipping nulls, or "" when the query returns
        // no row.
        SqlBean con = new SqlBean().selects("min(S_ATIME) as S_ATIME").and(EMMail.FOLDER, FOLDER).andNotNull(EMMail.S_ATIME);
        List<Bean> list = finds(con);
        if (list.isEmpty()) {
            return "";
        } else {
            return list.get(0).getStr(EMMail.S_ATIME);
        }
    }

    /**
     * 批量保存实时提醒，实时刷新数据
     */
    public void batchSaveModifyData(List<Bean> modifyList, final CmdCallback callback) {
        // Beans without a MAIL_ID are skipped. A bean with S_FLAG 2 deletes its mail with all
        // content and files; any other bean updates only a mail that already exists locally. An
        // exception stops the remaining beans, keeps the changes already made and reports onError;
        // the callback may be null.
        try {
            for (Bean bean : modifyList) {
                String mailID = bean.getStr(EMMail.MAIL_ID);
                if (StringUtils.isNotEmpty(mailID)) {
                    if (bean.equals(EMMail.S_FLAG, 2)) {
                        delete(mailID);
                    } else {
                        // super.find is used only to check that the mail exists, without the
                        // subject cleanup and the content and file loading done by this class's
                        // find.
                        Bean localBean = super.find(mailID);
                        if (localBean != null) {
                            // The pushed CONTENT becomes SUMMARY and is removed before save, so
                            // save writes no content row and the stored full body is kept.
                            bean.set("SUMMARY", bean.getStr(EMMail.CONTENT));
                            bean.remove(EMMail.CONTENT);
                            save(bean);
                        }
                    }
                }
            }
            if (callback != null) {
                EMLog.d(TABLE_NAME, "batchSaveModifyData success");
                callback.onSuccess(new OutBean());
            }
        } catch (Exception e) {
            EMLog.d(TABLE_NAME, "batchSaveModifyData error");
            if (callback != null) {
                callback.onError(new OutBean());
            }
        }
    }

}
