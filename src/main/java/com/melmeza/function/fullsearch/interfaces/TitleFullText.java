/*
 * Returns the TITLE search type with every text field null, so a list can tell heading rows from
 * result rows by type alone.
 */
package com.melmeza.function.fullsearch.interfaces;

/**
 * Section heading row of the search results; the heading text comes from the kind of the row
 * after it, so it carries no name, image or content.
 */
public class TitleFullText implements FullTextSerachInterface {

    @Override
    public SearchType getSearchType() {
        // The only non-null value; adapters must branch on it before reading the null fields.
        return SearchType.TITLE;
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
