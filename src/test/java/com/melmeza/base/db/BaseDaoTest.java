/*
 * Runs the data layer against a real SQLite database under Robolectric: saves that merge by key,
 * SqlBean queries, a beforeSave guard, the full-text index, the key-value cache and stored file
 * paths. setUp gives the application context to EchatAppUtil and ServiceContext before each test,
 * the way app start-up does. Each test seeds the rows it checks and reads them back through the
 * DAO or manager under test.
 */
package com.melmeza.base.db;

import android.app.Application;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.file.FileMgr;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * BaseDao and KeyValueMgr on the real SQLite database, with the context handed over the way
 * EChatApp.onCreate does.
 */
@RunWith(AppHost.class)
public class BaseDaoTest {

    /** Saves a group only when it is newer than the stored one, like GroupDao. */
    static class GroupTestDao extends BaseDao {
        /**
         * Writes to org_groups; the save guard below is its only added behaviour.
         */
        @Override
        public String getTableName() {
            return "org_groups";
        }

        @Override
        protected boolean beforeSave(Bean saveBean, Bean oldBean) {
            // Plain string comparison: zero-padded timestamps sort in time order, so an equal or
            // older S_MTIME returns false and the stored row is kept.
            return saveBean.getStr("S_MTIME").compareTo(oldBean.getStr("S_MTIME")) > 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        // as EChatApp.onCreate hands the application to the base layer
        app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        ServiceContext.initBaseInfo(app);
    }

    /**
     * Builds a user_conversation row; CHATTER is the key the DAO merges and finds by.
     */
    private static Bean conversation(String chatter, int unread, long modified) {
        return new Bean().set("CHATTER", chatter).set("UNREAD_COUNT", unread).set("LAST_MODIFIED", modified);
    }

    @Test
    public void saveMergesByKeyAndSqlBeanSelectsOrdersAndDeletes() {
        AnyDao dao = new AnyDao("user_conversation");
        dao.save(conversation("u__a", 2, 1000L));
        dao.save(conversation("u__b", 0, 3000L));
        dao.save(conversation("g__c", 5, 2000L));
        // a second save with the same key merges into the stored row
        dao.save(new Bean().set("CHATTER", "u__a").set("CHATTER_DRAFT", "草稿"));

        // The merged row keeps the first save's UNREAD_COUNT and LAST_MODIFIED and gains the
        // draft.
        Bean a = dao.find("u__a");
        assertEquals(2, a.getInt("UNREAD_COUNT"));
        assertEquals("草稿", a.getStr("CHATTER_DRAFT"));
        assertEquals(1000L, a.getLong("LAST_MODIFIED"));
        assertNull(dao.find("u__x"));
        // A null SqlBean applies no condition, so all three rows come back.
        assertEquals(3, dao.finds(null).size());

        // Two chatters start with u__, and newest first gives u__b (3000) before u__a (1000).
        List<Bean> users = dao.finds(new SqlBean().andLike("CHATTER", "u__").orders("LAST_MODIFIED DESC"));
        assertEquals(Arrays.asList("u__b", "u__a"), Arrays.asList(users.get(0).getStr("CHATTER"), users.get(1).getStr("CHATTER")));
        // Ascending by time the order is u__a, g__c, u__b; with one row per page, page 2 holds
        // g__c.
        List<Bean> page2 = dao.finds(new SqlBean().asc("LAST_MODIFIED").limit(1).page(2));
        assertEquals("g__c", page2.get(0).getStr("CHATTER"));
        // u__a (2) and g__c (5) have non-zero counts, while u__b has 0.
        assertEquals(2, dao.count(new SqlBean().andNot("UNREAD_COUNT", 0)));
        // a column no row has yet can be queried
        assertTrue(dao.finds(new SqlBean().and("redFlag", true)).isEmpty());

        // With g__c set to 0, both it and u__b match the delete, hence 2; the delete by key then
        // removes the last row.
        dao.update(new Bean().set("CHATTER", "g__c").set("UNREAD_COUNT", 0));
        assertEquals(2, dao.delete(new SqlBean().and("UNREAD_COUNT", 0)));
        assertEquals(1, dao.delete("u__a"));
        assertEquals(0, dao.count(new SqlBean()));
    }

    @Test
    public void beforeSaveGuardsStoredRowsAndFullTextFollowsWrites() {
        GroupTestDao dao = new GroupTestDao();
        // a server record without GROUP_CODE is keyed by its _PK_
        dao.save(new Bean().setId("g1").set("GROUP_NAME", "alpha team").set("S_MTIME", "2024-01-02"));
        // Same key g1 with an older S_MTIME, so beforeSave refuses it and the name saved first
        // stays.
        dao.save(new Bean().set("GROUP_CODE", "g1").set("GROUP_NAME", "old").set("S_MTIME", "2024-01-01"));
        assertEquals("alpha team", dao.find("g1").getStr("GROUP_NAME"));
        // batchSave also goes through beforeSave, and the newer timestamp lets this row replace
        // the name.
        dao.batchSave(Arrays.asList(new Bean().set("GROUP_CODE", "g1").set("GROUP_NAME", "beta team").set("S_MTIME", "2024-01-03")));
        assertEquals("beta team", dao.find("g1").getStr("GROUP_NAME"));

        // batchSaveEfficient writes whole rows: fields it does not carry are dropped
        dao.save(new Bean().set("GROUP_CODE", "g2").set("GROUP_NAME", "gamma").set("MEMBER_COUNT", 3));
        dao.batchSaveEfficient(Arrays.asList(new Bean().set("GROUP_CODE", "g2").set("GROUP_NAME", "gamma team")));
        // MEMBER_COUNT was saved for g2, but the batch bean lacks it, so the rewritten row has
        // none.
        assertFalse(dao.find("g2").isNotEmpty("MEMBER_COUNT"));

        // the full-text table follows saves and deletes
        assertEquals(2, dao.Match("team", 0).size());
        dao.delete("g1");
        List<Bean> left = dao.Match("team", 0);
        // Deleting g1 also removes its full-text entry, leaving only g2's.
        assertEquals(1, left.size());
        assertEquals("gamma team", left.get(0).getStr("GROUP_NAME"));
    }

    @Test
    public void keyValueMgrWritesThroughAndReloadsFromTheTable() {
        KeyValueMgr.saveValue(KeyValueMgr.GROUPS_LASTMODIFIED, "2024-01-01 10:00:00");
        KeyValueMgr.saveValue("CAL_MonthViewIsShow", 1L);
        // A fresh KeyValueDao reads the table, so this shows that saveValue wrote through instead
        // of only caching.
        assertEquals("2024-01-01 10:00:00", new KeyValueDao(app).getValue(KeyValueMgr.GROUPS_LASTMODIFIED));

        // a value stored by an earlier run is read once the cache is reloaded, as after login
        new KeyValueDao(app).save(KeyValueMgr.FRIENDS_SORT_TYPE, "DEPT");
        // The value was written past the cache; init reloads the cache from the table, which makes
        // it visible.
        KeyValueMgr.init();
        assertEquals("DEPT", KeyValueMgr.getValue(KeyValueMgr.FRIENDS_SORT_TYPE));
        // A stored long reads back as a long, and a key never saved returns the given default.
        assertEquals(1L, KeyValueMgr.getValue("CAL_MonthViewIsShow", 0L));
        assertEquals("false", KeyValueMgr.getValue("safe_state", "false"));

        KeyValueMgr.delete(KeyValueMgr.GROUPS_LASTMODIFIED);
        KeyValueMgr.init();
        // Once deleted from the table and reloaded, the key reads back as "".
        assertEquals("", KeyValueMgr.getValue(KeyValueMgr.GROUPS_LASTMODIFIED));
    }

    @Test
    public void cachedFilePathsComeBackAsSavedInsideAndOutsideTheStorageFolder() {
        // One path under the storage helper's image folder and one under the app cache, so both
        // cases are saved and must read back exactly as given.
        String inside = new File(StorageHelper.getInstance().getImagePath(), "a.png").getPath();
        String outside = new File(app.getCacheDir(), "b.png").getPath();
        FileMgr.save(null, "f1", "MESSAGE", "m1", "10", inside);
        FileMgr.save(null, "f2", "MESSAGE", "m1", "20", outside);
        assertEquals(inside, FileMgr.find("MESSAGE", "m1", "f1").getPATH());
        assertEquals(outside, FileMgr.find("MESSAGE", "m1", "f2").getPATH());
    }

    @Test
    public void contactMatchWithACountFindsOnlyShownContacts() {
        OrgAddrDao dao = new OrgAddrDao();
        // All three contacts share the searched character; u2 is blacklisted and u3 has a
        // different UF_FLAG, and searchByMatch with a count of 5 must return only u1.
        dao.save(new Bean().set("ID", "u1").set("NAME", "张三").set("UF_FLAG", "1").set("OTYPE", "3").set("BLACKLIST", "0"));
        dao.save(new Bean().set("ID", "u2").set("NAME", "张四").set("UF_FLAG", "1").set("OTYPE", "3").set("BLACKLIST", "1"));
        dao.save(new Bean().set("ID", "u3").set("NAME", "张五").set("UF_FLAG", "2").set("OTYPE", "3").set("BLACKLIST", "0"));
        List<Bean> found = dao.searchByMatch("张", 5);
        assertEquals(1, found.size());
        assertEquals("u1", found.get(0).getStr("ID"));
    }
}
