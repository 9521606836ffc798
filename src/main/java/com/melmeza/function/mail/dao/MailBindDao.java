/*
 * Gives access to the user_mail_bind table, using the base DAO's behaviour unchanged. MailTypeDao
 * works on the same table.
 */
package com.melmeza.function.mail.dao;

import com.melmeza.base.db.BaseDao;

public class MailBindDao extends BaseDao {
    private static final String TABLE_NAME = "user_mail_bind";

    public static MailBindDao newInstance() {
        return new MailBindDao();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
