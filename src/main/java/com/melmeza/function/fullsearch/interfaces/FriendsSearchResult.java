/*
 * Presents an organisation address as a FRIENDS search row. The icon URL is built from the bean's
 * "ID" field, the ID comes from getId(), and content is always null.
 */
package com.melmeza.function.fullsearch.interfaces;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.em.EMOrgAddress;

public class FriendsSearchResult extends EMOrgAddress implements FullTextSerachInterface {

    public FriendsSearchResult(Bean bean) {
        super(bean);
    }

    @Override
    public SearchType getSearchType() {
        return SearchType.FRIENDS;
    }

    @Override
    public String getImageUrl() {
        return ImagebaseUtils.getUserIconUrl(getStr("ID"));
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getID() {
        return getId();
    }

}
