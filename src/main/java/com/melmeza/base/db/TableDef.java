/*
 * Holds a table's name, key and column lists for DbOpenHelper, which turns them into CREATE TABLE,
 * ALTER TABLE and FTS4 statements. The name and key are fixed at construction. fullText adds to
 * the two full-text lists and returns the same object, so it can be chained onto the constructor.
 */
package com.melmeza.base.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Definition of one table: its name, primary key column and the columns created with it. A table
 * with full-text columns also has a companion FTS table "<name>_virtual" holding the primary key,
 * the full-text columns (indexed) and the filter columns (stored, not indexed).
 */
public class TableDef {

    private final String name;
    private final String pk;
    private final List<String> columns;
    private final List<String> fullTextColumns = new ArrayList<String>();
    private final List<String> filterColumns = new ArrayList<String>();

    public TableDef(String name, String pk, List<String> columns) {
        this.name = name;
        this.pk = pk;
        // Copied, so later changes to the caller's list do not reach the definition.
        this.columns = new ArrayList<String>(columns);
    }

    public TableDef(String name, String pk) {
        this(name, pk, new ArrayList<String>());
    }

    /**
     * Gives the table a "<name>_virtual" full-text table searched on fullText and filtered on
     * filters.
     */
    public TableDef fullText(String[] fullText, String... filters) {
        // Appends rather than replaces, so a second call adds more columns. An empty fullText
        // array leaves hasVirtual false even when filters are given.
        fullTextColumns.addAll(Arrays.asList(fullText));
        filterColumns.addAll(Arrays.asList(filters));
        return this;
    }

    public String getName() {
        return name;
    }

    public String getPK() {
        return pk;
    }

    public List<String> getColumns() {
        // Returned live, not copied, as are the two full-text lists below; a caller's change
        // alters the definition itself.
        return columns;
    }

    public boolean hasVirtual() {
        return !fullTextColumns.isEmpty();
    }

    public String getVirtualName() {
        return name + "_virtual";
    }

    public List<String> getFullTextColumns() {
        return fullTextColumns;
    }

    public List<String> getFilterColumns() {
        return filterColumns;
    }
}
