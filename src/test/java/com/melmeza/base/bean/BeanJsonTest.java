/*
 * Checks the bean layer's contracts. Bean survives a JSON round trip with nested beans and lists,
 * and OutBean reads its status and data from the _MSG_ and _DATA_ keys. SqlBean turns its calls
 * into a where clause whose ? placeholders line up with getVars in call order.
 */
package com.melmeza.base.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melmeza.base.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AppHost runs the tests under Robolectric with its thread-handler and permission setup.
 */
@RunWith(AppHost.class)
public class BeanJsonTest {

    @Test
    public void beanSurvivesJsonRoundTripWithNestedBeanAndList() {
        List<Bean> members = new ArrayList<Bean>();
        members.add(new Bean().set("USER_CODE", "u1").set("SORT", 2));
        members.add(new Bean().set("USER_CODE", "u2").set("ADMIN", true));
        Bean group = new Bean("g1").set("NAME", "研发部")
                .set("_PAGE_", new Bean().set("NOWPAGE", 1).set("SHOWNUM", 20))
                .set("MEMBERS", members)
                .set("TAGS", Arrays.asList("a", "b"));

        // toString gives JSON text and JsonUtils.toBean parses it back; the equality below
        // compares the whole tree.
        Bean back = JsonUtils.toBean(group.toString());

        assertEquals(group, back);
        assertEquals("g1", back.getId());
        assertEquals(20, back.getBean("_PAGE_").getInt("SHOWNUM"));
        // List items come back as Bean instances, so the cast holds.
        assertEquals("u2", ((Bean) back.getList("MEMBERS").get(1)).getStr("USER_CODE"));
        assertTrue(((Bean) back.getList("MEMBERS").get(1)).getBoolean("ADMIN"));
        // a nested bean kept as JSON text (e.g. a favourite's CONTENT) still reads as a bean
        Bean fav = new Bean().set("CONTENT", new Bean().set("author", "u1").toString());
        assertEquals("u1", fav.getBean("CONTENT").getStr("author"));
        // absent keys: "" / default / empty containers; text numbers convert
        assertEquals("", back.getStr("NONE"));
        assertEquals("x", back.getStr("NONE", "x"));
        assertTrue(back.getList("NONE").isEmpty());
        // A numeric string read with getInt converts, and equals(key, value) matches the stored
        // int 2 against the text 2.
        assertEquals(7, new Bean().set("N", "7").getInt("N"));
        assertTrue(new Bean().set("S_FLAG", 2).equals("S_FLAG", "2"));
    }

    @Test
    public void outBeanStatusAndDataFollowMsgAndDataKeys() {
        // _MSG_ is a status word, a comma and a message; getRealErrorMsg returns everything after
        // the first comma, keeping later commas.
        OutBean error = new OutBean(JsonUtils.toBean("{\"_MSG_\":\"ERROR,密码错误,请重试\"}"));
        assertTrue(error.isError());
        assertFalse(error.isOkOrWarn());
        assertEquals("密码错误,请重试", error.getRealErrorMsg());

        Bean record = new Bean("n1");
        OutBean ok = new OutBean().setOk().setData(record);
        assertTrue(ok.isOk());
        assertFalse(ok.isError());
        // setData keeps the very instance it was given.
        assertSame(record, ok.getData());

        // A WARN status counts as ok-or-warn, and a _DATA_ array reads back through getDataList as
        // beans.
        OutBean list = new OutBean(JsonUtils.toBean("{\"_MSG_\":\"WARN,部分成功\",\"_DATA_\":[{\"FILE_ID\":\"f1\"}]}"));
        assertTrue(list.isOkOrWarn());
        assertEquals("f1", list.getDataList().get(0).getStr("FILE_ID"));

        // setError writes the same status,message form that parsing reads.
        assertEquals("ERROR,网络异常", new OutBean().setError("网络异常").getMsg());
    }

    @Test
    public void sqlBeanBuildsWhereWithPlaceholdersInOrder() {
        SqlBean sql = new SqlBean().and("OTYPE", "3");
        // andLike opens a parenthesised group that each orLike joins, and like values get % on
        // both sides.
        sql.andLike("NAME", "张").orLike("ENAME", "zh").orLike("EMAIL", "zh");
        sql.andNotIn("APP_ID", Arrays.asList("a1", "a2")).andNotNull("S_MTIME");
        // page is 1-based: page 2 with limit 100 gives offset (2 - 1) * 100 = 100.
        sql.desc("SORT").limit(100).page(2);

        assertEquals(" and OTYPE = ? and (NAME like ? or ENAME like ? or EMAIL like ?)"
                + " and APP_ID not in (?,?) and S_MTIME is not null", sql.getWhere().toString());
        assertEquals(Arrays.<Object>asList("3", "%张%", "%zh%", "%zh%", "a1", "a2"), sql.getVars());
        assertEquals("SORT desc", sql.getOrders());
        assertEquals(100, sql.getLimit());
        assertEquals(100, sql.getOffset());

        // a DAO rewriting an and() column (FileCacheDao's PATH) changes the bound value
        SqlBean byPath = new SqlBean().and("PATH", "/sdcard/app/img/a.png");
        // set on a column already given to and() replaces the value bound to its placeholder.
        byPath.set("PATH", "/img/a.png");
        assertEquals(Arrays.<Object>asList("/img/a.png"), byPath.getVars());
        // With no column list the select defaults to *.
        assertEquals("*", byPath.getSelects());
    }
}
