/*
 * Builds a WHERE fragment and its bound values side by side. Every condition call appends " and
 * condition" to where and adds its values to vars in the same order, so the n-th '?' takes the
 * n-th value. The select list, order and paging are stored as keys of the map itself and read back
 * by the getters. lastStart, lastEnd and lastIsGroup remember the latest condition so that orLike
 * can widen it into an OR group. put keeps the bound values of and() columns and any _WHERE_ text
 * in step with the map.
 */
package com.melmeza.base.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query conditions for BaseDao: WHERE fragments with '?' placeholders and their values, plus the
 * select columns, order and paging. An empty SqlBean adds no condition.
 */
public class SqlBean extends Bean {

    private static final long serialVersionUID = 1L;

    private static final String SELECT = "_SELECT_";
    private static final String ORDER = "_ORDER_";
    /** Raw WHERE text set by callers, e.g. "and UF_FLAG = '1'". */
    private static final String WHERE = "_WHERE_";
    private static final String SHOWNUM = "SHOWNUM";
    private static final String NOWPAGE = "NOWPAGE";

    /**
     * Grows only by appends, plus the inserts done by orLike. getWhere hands out this same
     * builder, so caller edits become part of the query.
     */
    private final StringBuilder where = new StringBuilder();
    private final List<Object> vars = new ArrayList<Object>();
    /** Index in vars of each and(column, value), so set(column, value) changes the bound value. */
    private final Map<Object, Integer> equalVars = new HashMap<Object, Integer>();
    /** Where the last condition starts in where and where it ends; orLike joins that condition. */
    private int lastStart = -1;
    /**
     * orLike joins the last condition only while this still equals where.length(). Any text
     * appended afterwards, through put(_WHERE_) or getWhere(), makes the next orLike start a new
     * condition.
     */
    private int lastEnd = -1;
    /**
     * True once the last condition is already wrapped as "(... or ...)". Further orLike terms then
     * go just before its closing parenthesis.
     */
    private boolean lastIsGroup;

    /**
     * Also keeps the query in step with the map: a column given to and() gets its bound value
     * replaced, and _WHERE_ text is added to the WHERE conditions.
     */
    @Override
    public SqlBean put(Object key, Object value) {
        // The map is updated first, so the bean and the bound value never disagree.
        super.put(key, value);
        Integer index = equalVars.get(key);
        // Example: and("A", 1) records index 0. A later put("A", 2) sets vars[0] to 2, while the
        // SQL text stays " and A = ?".
        if (index != null) {
            vars.set(index, value);
        }
        // No " and " is added, so the text must bring its own. Each put of _WHERE_ appends again,
        // so putting the same text twice adds it twice. lastStart and lastEnd are left alone here.
        if (WHERE.equals(key) && value != null) {
            where.append(" ").append(value);
        }
        return this;
    }

    @Override
    public SqlBean set(Object key, Object value) {
        return put(key, value);
    }

    /** column = value; the value is also kept in the bean under the column name. */
    public SqlBean and(String column, Object value) {
        // addCondition adds the value last, so vars.size() - 1 is the index of its placeholder.
        addCondition(column + " = ?", value);
        equalVars.put(column, vars.size() - 1);
        // super.put stores the value without running the put() step above, which would only write
        // the same value into vars again.
        super.put(column, value);
        return this;
    }

    public SqlBean putCondition(String column, String value) {
        return and(column, value);
    }

    public SqlBean andNot(String column, Object value) {
        return addCondition(column + " <> ?", value);
    }

    public SqlBean andLT(String column, Object value) {
        return addCondition(column + " < ?", value);
    }

    public SqlBean andLTE(String column, Object value) {
        return addCondition(column + " <= ?", value);
    }

    public SqlBean andGT(String column, Object value) {
        return addCondition(column + " > ?", value);
    }

    public SqlBean andGTE(String column, Object value) {
        return addCondition(column + " >= ?", value);
    }

    /** column like %value%. */
    public SqlBean andLike(String column, String value) {
        // The value is wrapped in % on both sides by string concatenation, so a null value becomes
        // "%null%".
        return addCondition(column + " like ?", "%" + value + "%");
    }

    /**
     * column like %value%, OR-ed with the condition added just before it:
     * and("A", 1).andLike("B", x).orLike("C", x) gives " and A = ? and (B like ? or C like ?)".
     */
    public SqlBean orLike(String column, String value) {
        // With no earlier condition, or with text appended after it, this behaves exactly like
        // andLike.
        if (lastStart < 0 || lastEnd != where.length()) {
            return andLike(column, value);
        }
        String term = " or " + column + " like ?";
        if (lastIsGroup) {
            where.insert(where.length() - 1, term);
        } else {
            // " and X" becomes " and (X or column like ?)"
            where.insert(lastStart + " and ".length(), "(");
            where.append(term).append(")");
            lastIsGroup = true;
        }
        // Moving lastEnd to the new end lets a further orLike join the same group.
        lastEnd = where.length();
        // The last condition sits at the end of where, so the new placeholder is the last '?' in
        // the text and its value goes last in vars.
        vars.add("%" + value + "%");
        return this;
    }

    public SqlBean andNull(String column) {
        // Adds no value, so vars stays aligned with a condition that has no placeholder.
        return addCondition(column + " is null");
    }

    public SqlBean andNotNull(String column) {
        return addCondition(column + " is not null");
    }

    public SqlBean andIn(String column, Object... values) {
        return andIn(column, Arrays.asList(values));
    }

    public SqlBean andIn(String column, Collection<?> values) {
        return addInCondition(column + " in ", values);
    }

    public SqlBean andNotIn(String column, Object... values) {
        return andNotIn(column, Arrays.asList(values));
    }

    public SqlBean andNotIn(String column, Collection<?> values) {
        return addInCondition(column + " not in ", values);
    }

    /** Selected columns or expressions, e.g. selects("MAIL_ID", "max(S_MTIME) as S_MTIME"). */
    public SqlBean selects(String... columns) {
        StringBuilder text = new StringBuilder();
        for (String column : columns) {
            if (text.length() > 0) {
                text.append(",");
            }
            text.append(column);
        }
        // Replaces the whole list each call: selects("A") followed by selects("B") leaves just
        // "B".
        super.put(SELECT, text.toString());
        return this;
    }

    /** Adds an ORDER BY term, e.g. orders("SORT") or orders("TIME_MILLIS DESC"). */
    public SqlBean orders(String order) {
        String old = getStr(ORDER);
        // Terms accumulate: orders("SORT") followed by desc("S_MTIME") gives "SORT, S_MTIME desc".
        super.put(ORDER, old.length() == 0 ? order.trim() : old + ", " + order.trim());
        return this;
    }

    public SqlBean asc(String column) {
        return orders(column + " asc");
    }

    public SqlBean desc(String column) {
        return orders(column + " desc");
    }

    /** At most count rows (the page size). */
    public SqlBean limit(int count) {
        // Goes through set and therefore put, so the count is stored as a map key like any other
        // value.
        return set(SHOWNUM, count);
    }

    /** The 1-based page of limit() rows to read. */
    public SqlBean page(int page) {
        return set(NOWPAGE, page);
    }

    /**
     * The WHERE conditions, each starting with " and ", with '?' for every value in getVars();
     * BaseDao puts it after "WHERE 1=1". Callers may append their own " and ..." text.
     */
    public StringBuilder getWhere() {
        return where;
    }

    /**
     * The values of the '?' placeholders of getWhere(), in order. Callers may add to it.
     */
    public List<Object> getVars() {
        return vars;
    }

    /**
     * The SELECT list: the columns given to selects(), or "*".
     */
    public String getSelects() {
        String select = getStr(SELECT);
        return select.length() == 0 ? "*" : select;
    }

    /**
     * The ORDER BY text without the keywords, e.g. "SORT, S_MTIME desc"; "" when none.
     */
    public String getOrders() {
        return getStr(ORDER);
    }

    /**
     * The LIMIT row count; 0 means no limit.
     */
    public int getLimit() {
        return getInt(SHOWNUM);
    }

    /**
     * The OFFSET in rows for page(): (page - 1) * limit; 0 without a limit or for page 1.
     */
    public int getOffset() {
        int page = getInt(NOWPAGE);
        int limit = getLimit();
        // Example: page 3 with limit 20 gives (3 - 1) * 20 = 40. Page 0, page 1 or a limit of 0
        // gives 0.
        return page > 1 && limit > 0 ? (page - 1) * limit : 0;
    }

    private SqlBean addCondition(String condition, Object value) {
        addCondition(condition);
        vars.add(value);
        return this;
    }

    private SqlBean addCondition(String condition) {
        // Recorded before the append, so lastStart points at the leading space of " and ".
        lastStart = where.length();
        where.append(" and ").append(condition);
        lastEnd = where.length();
        // A new plain condition is never an OR group, even when the one before it was.
        lastIsGroup = false;
        return this;
    }

    private SqlBean addInCondition(String condition, Collection<?> values) {
        StringBuilder marks = new StringBuilder("(");
        // One mark per value: three values give "(?,?,?)", and an empty collection gives "()" with
        // no values added.
        for (int i = 0; i < values.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        marks.append(")");
        addCondition(condition + marks);
        // Values are added in the collection's iteration order, the same order the marks were
        // counted in.
        vars.addAll(values);
        return this;
    }
}
