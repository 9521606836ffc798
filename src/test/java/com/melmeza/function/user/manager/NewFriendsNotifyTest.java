package com.melmeza.function.user.manager;

import android.app.Application;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.dao.UserDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The new-friends notice (contacts tab badge): its count follows the pending applications in
 * the local friends table.
 */
@RunWith(AppHost.class)
public class NewFriendsNotifyTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        ServiceContext.initBaseInfo(app);
        DbOpenHelper.deleteDatabase();
        KeyValueMgr.init();
    }

    private static Bean friend(String code, int flag) {
        return new Bean().set("FRIEND_USER_CODE", code).set("USER_CODE", code).set("UF_FLAG", flag);
    }

    @Test
    public void noticeCountFollowsPendingApplications() {
        UserDao dao = new UserDao();
        dao.save(friend("lisi", 3));       // applied, waiting for my answer
        dao.save(friend("wangwu", 3));
        dao.save(friend("zhaoliu", 1));    // already a friend

        // a known contact applies again: the pending rows plus this one
        NewFriendsMgr.appendNotify("lisi", "李四", "我是李四");
        Bean notice = NewFriendsMgr.getNotify();
        assertEquals(3, notice.getInt(NewFriendsMgr.MSG_COUNT));
        assertEquals("我是李四", notice.getStr(NewFriendsMgr.MSG_CONTENT));

        // a new applicant is already saved as pending: the count is the pending rows
        NewFriendsMgr.refreshNotify("wangwu", "王五", "你好");
        assertEquals(2, NewFriendsMgr.getNotify().getInt(NewFriendsMgr.MSG_COUNT));
        assertEquals("wangwu", NewFriendsMgr.getNotify().getStr(NewFriendsMgr.USER_CODE));

        // deleting applications lowers the count, never below zero
        NewFriendsMgr.delNotify("wangwu", "王五", "");
        NewFriendsMgr.delNotify("lisi", "李四", "");
        NewFriendsMgr.delNotify("lisi", "李四", "");
        assertEquals(0, NewFriendsMgr.getNotify().getInt(NewFriendsMgr.MSG_COUNT));

        NewFriendsMgr.clearNotify();
        assertNull(NewFriendsMgr.getNotify());
    }
}
