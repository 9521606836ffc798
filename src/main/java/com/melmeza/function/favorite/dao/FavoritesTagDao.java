/*
 * Serves the "favorites_tag" table. findAll returns only the tags that still have a live link in
 * favorites_tag_relation, while findByName and findData look tags up by NAME.
 */
package com.melmeza.function.favorite.dao;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.db.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class FavoritesTagDao extends BaseDao
{

    private static final String TABLE_NAME = "favorites_tag";

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    public List<Bean> findAll()
    {
        // Each tag's relations are matched by using its CLIENT_ID as FAVORITES_TAG_ID. A tag is
        // kept if at least one relation has a TAG_ACTION other than "2". A tag with no relations
        // at all is dropped, because t stays true.
        List<Bean> favlist = super.finds(null);
        List<Bean> list = new ArrayList<Bean>();
        FavoritesTagRelationDao relationTag = new FavoritesTagRelationDao();
        for (Bean bean : favlist)
        {
            String favTagId = bean.getStr("CLIENT_ID");
            List<Bean> gxlist = relationTag.findRelationByFavoriteTagId(favTagId);
            boolean t = true;
            for (Bean bean1 : gxlist)
            {

                if (!bean1.getStr("TAG_ACTION").equals("2") )
                {
                    // 该标签下有一条未被删除的关联
                    t = false;
                }
            }
            if (!t)
            {
                // 存在未删除关联的标签才返回
                list.add(bean);
            }
        }
        return list;
    }

    public Bean findByName(String NAME)
    {
        SqlBean sqlBean = new SqlBean();
        sqlBean.and("NAME", NAME);
        if (finds(sqlBean).size() == 0)
        {
            // The method returns an empty Bean instead of null when the name is not found.
            return new Bean();
        }
        return finds(sqlBean).get(0);
    }

    public List<Bean> findData(String value)
    {
        SqlBean sqlBean = new SqlBean();
        sqlBean.andLike("NAME", value);
        return finds(sqlBean);
    }
}
