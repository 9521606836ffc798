/*
 * Uses the user_mail_bind table and sets UN_BIND to 1 on every bean before saving it.
 */
package com.melmeza.function.mail.dao;

import android.content.Context;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.BaseDao;

public class MailTypeDao extends BaseDao {
    private static final String TABLE_NAME = "user_mail_bind";

    /**
     * The Context argument is ignored; this constructor behaves like the no-argument one.
     */
    public MailTypeDao(Context context) {
        super();
    }

    public MailTypeDao() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void save(Bean bean) {
        bean.set("UN_BIND",1);
        super.save(bean);
    }

    @Override
    public Bean find(String id) {
        return super.find(id);
    }
}
