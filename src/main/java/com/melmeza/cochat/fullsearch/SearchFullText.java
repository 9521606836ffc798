/*
 * A marker item for the full-text search list whose only meaningful value is its search type;
 * every data getter returns null.
 */
package com.melmeza.cochat.fullsearch;

import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;

/**
 * The "search the network for the query" row at the end of the contacts section; it carries no
 * data of its own (the row shows the query box's text).
 */
public class SearchFullText implements FullTextSerachInterface {

    /**
     * Callers tell this row apart by SearchType.SEARCH, not by its data.
     */
    @Override
    public SearchType getSearchType() {
        return SearchType.SEARCH;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getID() {
        return null;
    }
}
