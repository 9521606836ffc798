/*
 * Common contract for full-text search rows: a type tag plus id, name, icon URL and content text.
 */
package com.melmeza.function.fullsearch.interfaces;

public interface FullTextSerachInterface {

    enum SearchType {
        FRIENDS, GROUP, APP, READ_MORE, TITLE, MSG, SEARCH,REMOTE_TITLE,
        SEARCH_REMOTE_ITEM
    }

    String getContent();

    String getID();

    String getImageUrl();

    String getName();

    SearchType getSearchType();
}
