/*
 * Removes a contact locally: its tag relations and user row are deleted, while its org address
 * entry is kept and flagged.
 */
package com.melmeza.function.services;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.dao.UserDao;
import com.melmeza.function.dao.UserTagsRelationDao;

public class UserManager {

    public static final String DELETE_INFO = "delete_info";

    /**
     * 删除联系人手机 通讯录 信息
     * @param usercode  人员id
     */
    public static void deleteUser (String usercode) {
        UserTagsRelationDao userTagsRelationDao = new UserTagsRelationDao();
        userTagsRelationDao.deleteByCode(usercode);

        UserDao userDao = new UserDao();
        userDao.deleteByCode(usercode);

        OrgAddrDao orgAddrDao = new OrgAddrDao();
        Bean bean = orgAddrDao.find(usercode);
        // The org address row is not deleted; find followed by save writes it back with UF_FLAG
        // set to 2.
        bean.set("UF_FLAG", 2);
        orgAddrDao.save(bean);
    }

}
