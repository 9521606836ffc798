/*
 * Contract for searching Beans by a string, either like-style or match-style, narrowed by an
 * integer search type.
 */
package com.melmeza.base.db;

import com.melmeza.base.bean.Bean;

import java.util.List;

public interface FullSearchInter {

    /**
     * 按照like的方式来进行查询
     * @param likeStr
     * @param searchType 查询类型
     */
    public List<Bean> searchByLike(String likeStr,int searchType);

    public List<Bean> searchByMatch(String matchStr,int searchType);

}
