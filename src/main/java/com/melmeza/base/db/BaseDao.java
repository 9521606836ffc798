/*
 * All SQL runs through query and exec, which retry after adding a column that an error names, and
 * through read and write, which bind and convert the values. Writes first resolve the row's rowid
 * by primary key, then insert or update, then call syncVirtual to rewrite the full-text entry
 * whose docid is that rowid. Subclasses supply getTableName and may veto merges in beforeSave. The
 * table definition comes from the DbOpenHelper singleton on every call.
 */
package com.melmeza.base.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.MatchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DAO over the table named by getTableName(), keyed by the primary key of its TableDef. Rows are
 * Beans: every key of a saved bean is stored in a column of that name (added when missing; nested
 * beans and lists as JSON text) and read back as text. save() merges into the stored row with the
 * same key, after beforeSave() accepted it. Queries take a SqlBean (WHERE text with '?' values,
 * select list, order, limit/page); a column a query names before any row has it is created empty.
 * A table with full-text columns keeps its "<table>_virtual" FTS table in step on every write.
 */
public abstract class BaseDao {

    /** Key of the record id in beans from the server (Bean.getId()). */
    private static final String RECORD_ID = "_PK_";
    /**
     * Captures the column name from SQLite's "no such column" message, quoted or not. Names may
     * use word characters and @, $ or #.
     */
    private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: \"?([\\w@$#]+)\"?");

    public abstract String getTableName();

    public TableDef getTblDefine() {
        return DbOpenHelper.getInstance().getTableDef(getTableName());
    }

    /**
     * Whether a row about to be saved over oldBean (the stored row with the same key) is written;
     * saveBean may still be changed here. Not called for new rows.
     */
    protected boolean beforeSave(Bean saveBean, Bean oldBean) {
        return true;
    }

    // ---------------------------------------------------------------- queries

    /** The row with this primary key, or null. */
    public Bean find(String id) {
        TableDef def = getTblDefine();
        // Goes through query, so a missing key column is added and the query retried, and the row
        // found gets its _PK_ set.
        List<Bean> list = query("SELECT * FROM " + DbOpenHelper.quote(def.getName()) + " WHERE "
                + DbOpenHelper.quote(def.getPK()) + " = ?", new Object[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    /** The rows matching the conditions; all rows for null or an empty SqlBean. */
    public List<Bean> finds(SqlBean sql) {
        if (sql == null) {
            sql = new SqlBean();
        }
        // "WHERE 1=1" lets every SqlBean condition begin with " and ". Example: and("A",
        // 1).limit(10).page(2) gives "SELECT * FROM <table> WHERE 1=1 and A = ? LIMIT 10 OFFSET
        // 10" with the argument list [1].
        StringBuilder sb = new StringBuilder("SELECT ").append(sql.getSelects()).append(" FROM ")
                .append(DbOpenHelper.quote(getTableName())).append(" WHERE 1=1").append(sql.getWhere());
        appendOrder(sb, sql);
        appendLimit(sb, sql);
        return query(sb.toString(), sql.getVars().toArray());
    }

    public int count(SqlBean sql) {
        if (sql == null) {
            sql = new SqlBean();
        }
        String text = "SELECT count(*) AS _COUNT_ FROM " + DbOpenHelper.quote(getTableName()) + " WHERE 1=1" + sql.getWhere();
        List<Bean> list = query(text, sql.getVars().toArray());
        // Reads the aliased count, and returns 0 if no row came back.
        return list.isEmpty() ? 0 : list.get(0).getInt("_COUNT_");
    }

    /**
     * Full rows whose "<table>_virtual" entry matches the conditions; the conditions (a MATCH and
     * filters) and the limit apply to the full-text table, the order to the rows.
     */
    public List<Bean> match(SqlBean sql) {
        TableDef def = getTblDefine();
        String pk = DbOpenHelper.quote(def.getPK());
        StringBuilder sb = new StringBuilder("SELECT ").append(sql.getSelects()).append(" FROM ")
                .append(DbOpenHelper.quote(def.getName())).append(" WHERE ").append(pk).append(" IN (SELECT ")
                .append(pk).append(" FROM ").append(DbOpenHelper.quote(def.getVirtualName())).append(" WHERE 1=1")
                .append(sql.getWhere());
        // The limit goes inside the subquery, so it caps the matched keys before the ORDER BY
        // outside sorts the resulting rows.
        appendLimit(sb, sql);
        sb.append(")");
        appendOrder(sb, sql);
        return query(sb.toString(), sql.getVars().toArray());
    }

    /** Rows whose full-text columns hold the words of value (the last one as a prefix). */
    public List<Bean> Match(String value, int count) {
        SqlBean sql = new SqlBean();
        // Added straight to the where text rather than through and(). Using the FTS table's own
        // name as the MATCH target searches all of its columns.
        sql.getWhere().append(" and ").append(DbOpenHelper.quote(getTblDefine().getVirtualName())).append(" MATCH ?");
        // The trailing "*" makes the last term a prefix match.
        sql.getVars().add(MatchUtils.tokenizeBySmart(value) + "*");
        // A count of 0 or less leaves the search unlimited.
        if (count > 0) {
            sql.limit(count);
        }
        return match(sql);
    }

    public List<Bean> fullSearch(String key) {
        return fullSearch(key, 0);
    }

    /**
     * Keyword search of a DAO that implements FullSearchInter (its LIKE search); at most count rows,
     * all for 0. Other DAOs find nothing.
     */
    public List<Bean> fullSearch(String key, int count) {
        if (this instanceof FullSearchInter) {
            return ((FullSearchInter) this).searchByLike(key, count);
        }
        return new ArrayList<Bean>();
    }

    public List<Bean> rawQueryForResult(StringBuilder sql) {
        // Runs with no bound values but still gets the missing-column retry and the _PK_ filling.
        return query(sql.toString(), new Object[0]);
    }

    // ---------------------------------------------------------------- writes

    /**
     * Inserts the bean, or merges its keys into the stored row with the same primary key when
     * beforeSave allows. A bean without the key column takes its _PK_ as the key. One transaction,
     * so two threads saving the same row (a message's send and its ack) don't interleave: the later
     * one merges into the row the first wrote.
     */
    public void save(Bean bean) {
        // The table is created before the transaction starts. If saveRow throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the row back.
        SQLiteDatabase db = getDb();
        TableDef def = prepare(db);
        db.beginTransaction();
        try {
            saveRow(db, def, bean);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Saves each bean as save() does, in one transaction. */
    public void batchSave(List<Bean> beans) {
        SQLiteDatabase db = getDb();
        // One failing bean rolls back every bean of the batch that was saved before it.
        TableDef def = prepare(db);
        db.beginTransaction();
        try {
            for (Bean bean : beans) {
                saveRow(db, def, bean);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes each bean as the whole row (replacing a stored row with the same key, without
     * beforeSave), in one transaction.
     */
    public void batchSaveEfficient(List<Bean> beans) {
        SQLiteDatabase db = getDb();
        TableDef def = prepare(db);
        db.beginTransaction();
        try {
            for (Bean bean : beans) {
                takeRecordId(def, bean);
                // The rowid is read before the write because INSERT OR REPLACE deletes the
                // conflicting row and inserts a new one, which can get another rowid. The old
                // full-text entry is removed by the former rowid.
                long oldRowId = rowIdOf(db, def, bean.getStr(def.getPK()));
                // The whole row is replaced, so columns the bean lacks lose their stored values.
                insertRow(db, def, bean, "INSERT OR REPLACE");
                syncVirtual(db, def, oldRowId, bean.getStr(def.getPK()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the bean's keys into the stored row with its primary key; nothing when there is none. */
    public void update(Bean bean) {
        SQLiteDatabase db = getDb();
        TableDef def = prepare(db);
        String id = bean.getStr(def.getPK());
        long rowId = rowIdOf(db, def, id);
        // An unknown key writes nothing, not even an insert.
        if (rowId >= 0) {
            updateRow(db, def, bean, id);
            syncVirtual(db, def, rowId, id);
        }
    }

    /** Deletes the row with this primary key; the number of rows deleted. */
    public int delete(String id) {
        TableDef def = getTblDefine();
        String where = " WHERE " + DbOpenHelper.quote(def.getPK()) + " = ?";
        // deleteWhere also removes the full-text entries of the deleted rows.
        return deleteWhere(def, where, new Object[]{id});
    }

    /** Deletes the rows matching the conditions (all for null); the number of rows deleted. */
    public int delete(SqlBean sql) {
        if (sql == null) {
            sql = new SqlBean();
        }
        return deleteWhere(getTblDefine(), " WHERE 1=1" + sql.getWhere(), sql.getVars().toArray());
    }

    public void clear() {
        // An empty where clause deletes every row and every full-text entry.
        deleteWhere(getTblDefine(), "", new Object[0]);
    }

    public void execSQL(StringBuilder sql) {
        exec(sql.toString(), new Object[0]);
    }

    // ---------------------------------------------------------------- internals

    private SQLiteDatabase getDb() {
        return DbOpenHelper.getInstance().getWritableDatabase();
    }

    /** The table's definition, creating the table first if it does not exist yet. */
    private TableDef prepare(SQLiteDatabase db) {
        TableDef def = getTblDefine();
        // Runs on every write, so the first save creates the table.
        DbOpenHelper.getInstance().ensureTable(db, def);
        return def;
    }

    private void takeRecordId(TableDef def, Bean bean) {
        // Example: a bean with _PK_ "m1" and no key column gets "m1" copied into its key column
        // from getId().
        if (bean.isEmpty(def.getPK()) && bean.isNotEmpty(RECORD_ID)) {
            bean.set(def.getPK(), bean.getId());
        }
    }

    private void saveRow(SQLiteDatabase db, TableDef def, Bean bean) {
        takeRecordId(def, bean);
        String id = bean.getStr(def.getPK());
        Bean old = null;
        long rowId = -1;
        // An empty key is always treated as a new row. rowId stays -1, so syncVirtual deletes
        // nothing.
        if (id.length() > 0) {
            rowId = rowIdOf(db, def, id);
            if (rowId >= 0) {
                // The full stored row is read only when the rowid lookup found one.
                old = find(db, def, id);
            }
        }
        if (old != null) {
            if (!beforeSave(bean, old)) {
                // When beforeSave refuses, nothing is written and the full-text entry is left as
                // it was.
                return;
            }
            updateRow(db, def, bean, id);
        } else {
            insertRow(db, def, bean, "INSERT");
        }
        // An update keeps its rowid, so the old entry is replaced. After an insert, rowId is -1
        // and only a new entry is added.
        syncVirtual(db, def, rowId, id);
    }

    /**
     * Uses read rather than query: the same database handle inside the caller's transaction, no
     * missing-column retry, and no _PK_ filling.
     */
    private Bean find(SQLiteDatabase db, TableDef def, String id) {
        List<Bean> list = read(db, "SELECT * FROM " + DbOpenHelper.quote(def.getName()) + " WHERE "
                + DbOpenHelper.quote(def.getPK()) + " = ?", new Object[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    /** The rowid of the row with this key, -1 when there is none. */
    private long rowIdOf(SQLiteDatabase db, TableDef def, String id) {
        if (id.length() == 0) {
            return -1;
        }
        List<Bean> list = read(db, "SELECT rowid AS _ROWID_ FROM " + DbOpenHelper.quote(def.getName()) + " WHERE "
                + DbOpenHelper.quote(def.getPK()) + " = ?", new Object[]{id});
        return list.isEmpty() ? -1 : list.get(0).getLong("_ROWID_");
    }

    /** The bean's values by column name, one per column whatever the case of the keys. */
    private Map<String, Object> columnsOf(Bean bean) {
        // The case-insensitive map collapses keys such as "name" and "NAME" into one column, and
        // the later entry in iteration order wins. Columns come out sorted by name, whatever order
        // the bean had.
        Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<Object, Object> entry : bean.entrySet()) {
            String column = String.valueOf(entry.getKey());
            // An empty key cannot name a column, so it is skipped.
            if (column.length() > 0) {
                values.put(column, toDbValue(entry.getValue()));
            }
        }
        return values;
    }

    private void insertRow(SQLiteDatabase db, TableDef def, Bean bean, String verb) {
        Map<String, Object> values = columnsOf(bean);
        // A bean whose keys were all empty writes nothing.
        if (values.isEmpty()) {
            return;
        }
        // Columns are added before the statement is built, so every named column exists when it
        // runs.
        DbOpenHelper.getInstance().addColumns(db, def.getName(), values.keySet());
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // keySet and values iterate the same TreeMap in the same order, so each '?' lines up with
        // its column.
        for (String column : values.keySet()) {
            cols.append(cols.length() == 0 ? "" : ", ").append(DbOpenHelper.quote(column));
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        write(db, verb + " INTO " + DbOpenHelper.quote(def.getName()) + " (" + cols + ") VALUES (" + marks + ")",
                values.values().toArray());
    }

    private void updateRow(SQLiteDatabase db, TableDef def, Bean bean, String id) {
        Map<String, Object> values = columnsOf(bean);
        // The key is never in SET; it is bound only in the WHERE clause.
        values.remove(def.getPK());
        if (values.isEmpty()) {
            // A bean holding only the key changes nothing.
            return;
        }
        DbOpenHelper.getInstance().addColumns(db, def.getName(), values.keySet());
        StringBuilder sets = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            sets.append(sets.length() == 0 ? "" : ", ").append(DbOpenHelper.quote(entry.getKey())).append(" = ?");
            args.add(entry.getValue());
        }
        // The id goes last because the WHERE '?' follows all the SET placeholders.
        args.add(id);
        write(db, "UPDATE " + DbOpenHelper.quote(def.getName()) + " SET " + sets + " WHERE "
                + DbOpenHelper.quote(def.getPK()) + " = ?", args.toArray());
    }

    /**
     * Replaces the full-text entry of a row (old entry by the row's former rowid, new one from the
     * row as stored now, under its rowid).
     */
    private void syncVirtual(SQLiteDatabase db, TableDef def, long oldRowId, String id) {
        if (!def.hasVirtual()) {
            return;
        }
        String virtual = DbOpenHelper.quote(def.getVirtualName());
        if (oldRowId >= 0) {
            write(db, "DELETE FROM " + virtual + " WHERE docid = ?", new Object[]{oldRowId});
        }
        if (id.length() == 0) {
            return;
        }
        // Reads the row back as stored, so the entry reflects the merged values and not just the
        // keys this bean carried.
        List<Bean> rows = read(db, "SELECT rowid AS _ROWID_, * FROM " + DbOpenHelper.quote(def.getName()) + " WHERE "
                + DbOpenHelper.quote(def.getPK()) + " = ?", new Object[]{id});
        if (rows.isEmpty()) {
            return;
        }
        Bean row = rows.get(0);
        // docid is the main row's rowid, which is how deleteWhere and later saves find this entry.
        StringBuilder cols = new StringBuilder("docid, ").append(DbOpenHelper.quote(def.getPK()));
        StringBuilder marks = new StringBuilder("?, ?");
        List<Object> args = new ArrayList<Object>();
        args.add(row.getLong("_ROWID_"));
        args.add(id);
        for (String column : def.getFullTextColumns()) {
            cols.append(", ").append(DbOpenHelper.quote(column));
            marks.append(", ?");
            // Full-text columns are stored as tokenize output. Match searches with tokenizeBySmart
            // output.
            args.add(MatchUtils.tokenize(row.getStr(column)));
        }
        for (String column : def.getFilterColumns()) {
            cols.append(", ").append(DbOpenHelper.quote(column));
            marks.append(", ?");
            // Filter columns are copied unchanged, so MATCH queries can also filter on them.
            args.add(row.get(column));
        }
        write(db, "INSERT INTO " + virtual + " (" + cols + ") VALUES (" + marks + ")", args.toArray());
    }

    private int deleteWhere(TableDef def, String where, Object[] args) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            if (def.hasVirtual()) {
                // Selects the entries through the main table with the same where and args, so it
                // must run before the main delete while those rows still exist. Both deletes share
                // one transaction.
                exec("DELETE FROM " + DbOpenHelper.quote(def.getVirtualName()) + " WHERE docid IN (SELECT rowid FROM "
                        + DbOpenHelper.quote(def.getName()) + where + ")", args);
            }
            int count = exec("DELETE FROM " + DbOpenHelper.quote(def.getName()) + where, args);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    private static void appendOrder(StringBuilder sb, SqlBean sql) {
        if (sql.getOrders().length() > 0) {
            sb.append(" ORDER BY ").append(sql.getOrders());
        }
    }

    private static void appendLimit(StringBuilder sb, SqlBean sql) {
        if (sql.getLimit() > 0) {
            // OFFSET is always written, as 0 for page 1. Example: limit 20, page 2 gives " LIMIT
            // 20 OFFSET 20".
            sb.append(" LIMIT ").append(sql.getLimit()).append(" OFFSET ").append(sql.getOffset());
        }
    }

    /** Runs a query; a column of this table it names that does not exist yet is added first. */
    private List<Bean> query(String sql, Object[] args) {
        // Each column name is added at most once per call. If the same error comes back after
        // that, it is rethrown instead of looping forever.
        Set<String> added = new HashSet<String>();
        while (true) {
            try {
                List<Bean> rows = read(getDb(), sql, args);
                String pk = getTblDefine().getPK();
                for (Bean row : rows) {
                    // Rows that have a key column but no _PK_ get the key as their id, so callers
                    // can use getId(). Rows without the key column, such as count results, are
                    // left alone.
                    if (!row.containsKey(RECORD_ID) && row.containsKey(pk)) {
                        row.setId(row.getStr(pk));
                    }
                }
                return rows;
            } catch (SQLiteException e) {
                // Any other SQLite error, or a column already tried in this call, goes back to the
                // caller.
                if (!addMissingColumn(e, added)) {
                    throw e;
                }
            }
        }
    }

    /** Runs a statement as query() does; the number of rows it changed. */
    private int exec(String sql, Object[] args) {
        Set<String> added = new HashSet<String>();
        while (true) {
            try {
                return write(getDb(), sql, args);
            } catch (SQLiteException e) {
                if (!addMissingColumn(e, added)) {
                    throw e;
                }
            }
        }
    }

    private boolean addMissingColumn(SQLiteException e, Set<String> added) {
        Matcher matcher = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
        // Names are compared in upper case, so "name" and "NAME" count as one attempt.
        if (!matcher.find() || !added.add(matcher.group(1).toUpperCase())) {
            return false;
        }
        SQLiteDatabase db = getDb();
        TableDef def = getTblDefine();
        // Ensures the table exists before addColumns runs against it.
        DbOpenHelper.getInstance().ensureTable(db, def);
        List<String> columns = new ArrayList<String>();
        columns.add(matcher.group(1));
        DbOpenHelper.getInstance().addColumns(db, def.getName(), columns);
        return true;
    }

    private static List<Bean> read(SQLiteDatabase db, String sql, final Object[] args) {
        // the schema tag makes a query written before a column was added be prepared again
        String tagged = sql + " /* schema " + DbOpenHelper.getSchemaVersion() + " */";
        // The factory binds the args when the cursor is created, so long, null and text values all
        // go through bind. That is why selectionArgs is null.
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, tagged, null, null);
        List<Bean> list = new ArrayList<Bean>();
        try {
            int count = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Bean bean = new Bean();
                for (int i = 0; i < count; i++) {
                    switch (cursor.getType(i)) {
                        // NULL columns are left out of the bean, so the key is absent rather than
                        // mapped to null.
                        case Cursor.FIELD_TYPE_NULL:
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            bean.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            bean.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            bean.put(cursor.getColumnName(i), cursor.getBlob(i));
                            break;
                        default:
                            bean.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                list.add(bean);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return list;
    }

    private static int write(SQLiteDatabase db, String sql, Object[] args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            // The statement is closed in finally, even when binding or executing throws.
            statement.close();
        }
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        // SQLite parameters are numbered from 1, hence i + 1.
        for (int i = 0; i < args.length; i++) {
            Object value = toDbValue(args[i]);
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof Long) {
                program.bindLong(i + 1, (Long) value);
            } else {
                // Everything other than null and Long is bound as text.
                program.bindString(i + 1, (String) value);
            }
        }
    }

    /**
     * Values are stored as text (TEXT columns turn whole numbers into text too): beans, maps and
     * lists as JSON, whole numbers as Long, other values as their text.
     */
    private static Object toDbValue(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Integer, Short and Byte are widened to Long. Double, Float and Boolean fall through
            // to String.valueOf, e.g. 1.5 becomes "1.5" and true becomes "true".
            return ((Number) value).longValue();
        }
        // Object arrays are also turned into JSON, like maps and collections.
        if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
            return JsonUtils.toJson(value);
        }
        return String.valueOf(value);
    }
}
