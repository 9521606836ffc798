/*
 * Stores mail bodies in their own table, keyed by MAIL_ID, apart from the header rows. On bulk
 * save it turns each mail bean into a content row and rewrites the HTML the same way MailDao.save
 * does.
 */
package com.melmeza.function.mail.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MailContentDao extends BaseDao {
    private static final String TABLE_NAME = "cc_open_mail_content";

    public static MailContentDao newInstance() {
        return new MailContentDao();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Several rows may share a MAIL_ID. The first row with a non-empty CONTENT wins; if none has
     * one, the first row is returned; if there are no rows, the result is null.
     */
    @Override
    public Bean find(String id) {
        // The lookup matches on MAIL_ID, not on the table's own key, which is why more than one
        // row can come back.
        SqlBean con = new SqlBean().and(EMMail.MAIL_ID, id);
        List<Bean> list = finds(con);
        if (list.size() > 0) {
            for (Bean bean : list) {
                if (bean.isNotEmpty("CONTENT")) {
                    return bean;
                }
            }
        }
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }


    @Override
    public void batchSaveEfficient(List<Bean> beans) {
        List<Bean> beanList = new ArrayList<>();
        for (Bean bean : beans) {
            // Beans with neither body field are dropped from the batch. CONTENT takes precedence,
            // and MAIL_CONTENT is used only when CONTENT is empty.
            if (bean.isNotEmpty(EMMail.CONTENT) || bean.isNotEmpty("MAIL_CONTENT")) {
                String content = bean.getStr(EMMail.CONTENT);
                if (StringUtils.isEmpty(content)) {
                    content = bean.getStr("MAIL_CONTENT");
                }
                content = content.replaceAll("<pre>", "<div>");
                content = content.replaceAll("</pre>", "</div>");
                // replaceAll treats the placeholder as a regex, but its characters are all
                // literal. For example, "@CURRENT_HOST@/img/a.png" becomes the HTTP server address
                // followed by "img/a.png".
                content = content.replaceAll(MailDao.MAIL_CONTENT_IMG_HOST, ServiceContext.getHttpServer());
                Bean contentBean = new Bean();
                // Each row built for the batch stores the mail's id as CID as well as MAIL_ID, and
                // copies CONTENT_MIME_TYPE and S_ATIME from the source bean.
                contentBean.set("CID", bean.getStr("MAIL_ID")).set(EMMail.CONTENT, content);
                contentBean.copyFrom(bean, new String[]{"MAIL_ID", "CONTENT_MIME_TYPE", "S_ATIME"});
                beanList.add(contentBean);
            }
        }
        super.batchSaveEfficient(beanList);
    }
}
