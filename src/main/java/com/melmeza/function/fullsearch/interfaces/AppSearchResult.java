/*
 * Presents an app definition as an APP search row. The icon URL is derived from the app id, the
 * name comes from the parent class, and content is always null, so callers must handle a missing
 * second line.
 */
package com.melmeza.function.fullsearch.interfaces;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.function.app.service.EMAppDef;

public class AppSearchResult extends EMAppDef implements FullTextSerachInterface {

    public AppSearchResult(Bean bean) {
        super(bean);
    }

    @Override
    public SearchType getSearchType() {
        return SearchType.APP;
    }

    @Override
    public String getImageUrl() {
        return ImagebaseUtils.getAppIconUrl(getId());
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
