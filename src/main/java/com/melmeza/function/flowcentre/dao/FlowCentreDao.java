/*
 * Data access for the flow_category table, built on BaseDao. It adds one query that loads records
 * and sorts them in place by their numeric TAP_COUNT, largest first.
 */
package com.melmeza.function.flowcentre.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Description: 流程中台Dao<br>
 */
public class FlowCentreDao extends BaseDao {
    /**
     * getTableName returns this, and BaseDao is given the table through it.
     */
    private static final String TABLE_NAME = "flow_category";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * 查询全部记录，按TAP_COUNT降序排列
     *
     * @return 排序后的记录列表
     */
    public List<Bean> findTapCount() {
        // A fresh SqlBean is passed with no conditions set on it.
        SqlBean sqlBean = new SqlBean();
        List<Bean> beanList = super.finds(sqlBean);
        // TAP_COUNT is compared as a number, largest first; a missing count counts as zero.
        Collections.sort(beanList, new Comparator<Bean>() {
            @Override
            public int compare(Bean o1, Bean o2) {
                // Arguments are swapped to get descending order, so counts 12 and 3 sort 12 first;
                // comparing text would put "3" ahead.
                return tapCount(o2).compareTo(tapCount(o1));
            }
        });
        return beanList;
    }

    private static BigDecimal tapCount(Bean bean) {
        String value = bean.getStr("TAP_COUNT");
        // Text that is not a number makes the BigDecimal constructor throw, and that stops the
        // sort.
        return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }
}
