/*
 * Placeholder READ_MORE row that carries no text, id or icon; every string getter returns null.
 * contentType records which result section the row expands, and callers set it through
 * setContentType.
 */
package com.melmeza.function.fullsearch.interfaces;

public class ReadMoreFullText implements FullTextSerachInterface {

    public SearchType contentType;

    @Override
    public SearchType getSearchType() {
        return SearchType.READ_MORE;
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

    public void setContentType(SearchType type) {
        contentType = type;
    }

    public SearchType getContentType() {
        return contentType;
    }

}
