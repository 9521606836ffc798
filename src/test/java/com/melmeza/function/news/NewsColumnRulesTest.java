package com.melmeza.function.news;

import android.app.Application;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.db.DbOpenHelper;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.utils.NewsCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The news columns as NewsCacheUtils keeps them: the group's fixed column always heads the chosen
 * columns, and the columns the user chose are kept while the column data stays the same.
 */
@RunWith(AppHost.class)
public class NewsColumnRulesTest {

    /** The group's fixed column (partType 0), one more group column, and a column of another org. */
    private static final String COLUMNS = "[{\"OrgNoName\":\"总行\",\"OrgNo\":\"00000000\",\"parts\":["
            + "{\"partName\":\"要闻\",\"partType\":0,\"uuId\":\"u1\",\"partID\":[\"p1\"]},"
            + "{\"partName\":\"头条\",\"partType\":1,\"uuId\":\"u2\",\"partID\":[\"p2\"]}]},"
            + "{\"OrgNoName\":\"万象分行\",\"OrgNo\":\"01000000\",\"parts\":["
            + "{\"partName\":\"分行动态\",\"partType\":1,\"uuId\":\"u3\",\"partID\":[\"p3\"]}]}]";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        ServiceContext.initBaseInfo(app);
        DbOpenHelper.deleteDatabase();
        KeyValueMgr.init();
    }

    private static List<String> names(List<Bean> columns) {
        List<String> names = new ArrayList<>();
        for (Bean column : columns) {
            names.add(column.getStr("partName"));
        }
        return names;
    }

    /** The first list, with no choice stored, is the group's columns, the fixed one first, and it is stored as the choice. */
    @Test
    public void theFixedColumnHeadsTheFirstColumnList() {
        assertEquals("[要闻, 头条]", names(NewsCacheUtils.getColmnlist(COLUMNS)).toString());
        assertEquals("[要闻, 头条]", names(JsonUtils.toBeanList(KeyValueMgr.getValue(NewsMgr.SELECT_TAB))).toString());
    }

    /** The user drops 头条 and takes the other org's column; the same column data again gives that choice. */
    @Test
    public void theStoredChoiceIsKeptForTheSameColumnData() {
        NewsCacheUtils.getColmnlist(COLUMNS);
        Map<?, ?> all = (Map<?, ?>) NewsCacheUtils.getTabsWithType(COLUMNS).get("all");
        KeyValueMgr.saveValue(NewsMgr.SELECT_TAB, Arrays.asList(all.get("u1"), all.get("u3")).toString());
        KeyValueMgr.saveValue(NewsMgr.UNSELECT_TAB, Arrays.asList(all.get("u2")).toString());
        assertEquals("[要闻, 分行动态]", names(NewsCacheUtils.getColmnlist(COLUMNS)).toString());
    }
}
