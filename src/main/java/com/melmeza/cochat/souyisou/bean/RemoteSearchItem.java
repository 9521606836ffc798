/*
 * Wraps a Bean as a full-text search result of the remote type. Only its content comes from the
 * Bean, read from the searchContent key; the ID, name and image URL are null.
 */
package com.melmeza.cochat.souyisou.bean;

import com.melmeza.base.bean.Bean;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;

/**
 * 描    述：远程搜索实体(全文搜索用)
 */

public class RemoteSearchItem extends Bean implements FullTextSerachInterface {

    /**
     * Bean key whose value getContent returns.
     */
    public static final String SEARCH_CONTENT = "searchContent";

    public RemoteSearchItem(Bean bean) {
        super(bean);
    }

    @Override
    public SearchType getSearchType() {
        return SearchType.SEARCH_REMOTE_ITEM;
    }

    @Override
    public String getID() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getContent() {
        return getStr(SEARCH_CONTENT);
    }

    @Override
    public String getImageUrl() {
        return null;
    }
}
