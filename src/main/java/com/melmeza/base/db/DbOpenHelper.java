package com.melmeza.base.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melmeza.base.utils.EchatAppUtil;

import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app database (one file, "echat.db"), opened with the application context that EChatApp gives
 * EchatAppUtil. Each DAO table is defined here by its name and primary key and created with the
 * database; every column is TEXT. The other columns of a table are not fixed: BaseDao adds a
 * column the first time a row or a query names it, the way rows from the server carry whatever
 * fields the server sends.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "echat.db";
    /**
     * Kept at 1, so SQLiteOpenHelper never calls onUpgrade. Tables still change through
     * addColumns, at run time.
     */
    private static final int DB_VERSION = 1;

    /** Primary key of a table created here without a definition. */
    private static final String DEFAULT_PK = "ID";
    /** Primary key of tables made by createTableDef (DynamicTableDao). */
    private static final String DYNAMIC_PK = "_PK_";

    /**
     * Filled only by define, which only the static block calls, so it does not change afterwards.
     * Each helper copies it into its own defines map, and onCreate walks it to build a new
     * database.
     */
    private static final Map<String, TableDef> APP_TABLES = new HashMap<String, TableDef>();

    static {
        // 会话、消息、通讯录、群组
        define(new TableDef("user_conversation", "CHATTER"));
        // CHATTER is stored unindexed in the FTS table beside BODY. It can filter rows, but it is
        // never matched as search text.
        define(new TableDef("user_message", "LOCAL_MESSAGE_ID").fullText(new String[]{"BODY"}, "CHATTER"));
        // The three strings after the array are filter columns. They land in
        // org_address_list_virtual as stored, unindexed columns.
        define(new TableDef("org_address_list", "ID").fullText(new String[]{"NAME", "DEPT_NAME", "MOBILE", "POST"},
                "UF_FLAG", "OTYPE", "BLACKLIST"));
        define(new TableDef("org_address_list_private", "ID"));
        define(new TableDef("org_address_attention_org", "ID"));
        define(new TableDef("org_groups", "GROUP_CODE").fullText(new String[]{"GROUP_NAME", "EN_NAME"}));
        define(new TableDef("user_group_memberlist", "ID"));
        define(new TableDef("user_good_friends", "FRIEND_USER_CODE"));
        define(new TableDef("user_friends", "USER_CODE"));
        define(new TableDef("address_tags", "ID"));
        define(new TableDef("user_tags", "ID"));
        define(new TableDef("user_tags_relation", "ID"));
        define(new TableDef("red_flag_event", "ID"));
        // 应用
        define(new TableDef("CC_OPEN_APP_DEF", "APP_ID").fullText(new String[]{"NAME", "APP_DESC", "DEPT_NAME", "USER_NAME"}));
        define(new TableDef("cc_open_app_category", "ID"));
        define(new TableDef("serv_def", "key"));
        // 任务、同事圈
        define(new TableDef("tasks", "ID"));
        define(new TableDef("task_feed", "ID"));
        define(new TableDef("task_member", "ID"));
        define(new TableDef("task_message", "ID"));
        define(new TableDef("colleague_feed", "ID"));
        define(new TableDef("colleague_comment", "ID"));
        define(new TableDef("colleague_like", "ID"));
        define(new TableDef("colleague_cover", "ID"));
        define(new TableDef("colleague_message", "ID"));
        define(new TableDef("share_feed", "ID"));
        // 日程、笔记、收藏、文件
        define(new TableDef("calendar", "CAL_ID"));
        define(new TableDef("calendar_notice", "ID"));
        define(new TableDef("CC_OPEN_NOTE", "NOTE_ID"));
        define(new TableDef("CC_OPEN_NOTE_FOLDER", "FOLDER_ID"));
        define(new TableDef("favorites", "CLIENT_ID"));
        define(new TableDef("favorites_tag", "CLIENT_ID"));
        define(new TableDef("favorites_tag_relation", "ID"));
        define(new TableDef("sy_comm_file", "FILE_ID"));
        define(new TableDef("FILE_CACHE", "ID"));
        define(new TableDef("rich_editor_file", "LOCAL_PATH"));
        // 邮件
        define(new TableDef("cc_open_mail", "MAIL_ID"));
        define(new TableDef("cc_open_mail_content", "CID"));
        define(new TableDef("cc_open_mail_folder", "FID"));
        define(new TableDef("user_mail_bind", "ID"));
        // 流程、待办
        define(new TableDef("finished_todo", "ID"));
        define(new TableDef("todo_notice", "ID"));
        define(new TableDef("flow_category", "ID"));
        define(new TableDef("flow_comm", "ID"));
        define(new TableDef("flow_mind", "ID"));
        // 资讯
        define(new TableDef("news_channel", "id"));
        define(new TableDef("user_protal_channel", "ID"));
        // 其他
        define(new TableDef("search_full_text_history", "ID"));
        define(new TableDef("cc_video_conference", "CONFERENCE_ID"));
        // This is the only definition that lists a column up front, so ITEM_VALUE is created with
        // the table rather than on the first save.
        define(new TableDef(KeyValueDao.TABLE_NAME, KeyValueDao.KEY, Arrays.asList(KeyValueDao.VALUE)));
        define(new TableDef("FULL_SEARCH_TEST", "id").fullText(new String[]{"name", "title", "content"}));
    }

    /**
     * The entry is stored under the lower-case name, so lookups in any capitalisation find it. A
     * second define for the same name would replace the first.
     */
    private static void define(TableDef def) {
        APP_TABLES.put(key(def.getName()), def);
    }

    /**
     * Every map key goes through here, which keeps the maps case-insensitive the way SQLite table
     * names are.
     */
    private static String key(String table) {
        return table.toLowerCase();
    }

    /**
     * getInstance replaces it whenever the application context changes, and deleteDatabase clears
     * it.
     */
    private static DbOpenHelper instance = null;

    /**
     * Counts the schema changes. SQLiteDatabase keeps prepared statements by their SQL text, and a
     * "SELECT *" prepared before a column was added keeps reporting the old columns; BaseDao tags
     * its queries with this number so they are prepared again after a change.
     */
    private static final AtomicInteger schemaVersion = new AtomicInteger();

    static int getSchemaVersion() {
        return schemaVersion.get();
    }

    /** Definitions of the tables this instance knows, by lower-case name. */
    private final Map<String, TableDef> defines = new ConcurrentHashMap<String, TableDef>(APP_TABLES);
    /**
     * Columns of the existing tables, read once per table and kept up to date by addColumns. No
     * lock is held while SQL runs (a DAO transaction on another thread holds the connection), so
     * two threads may add the same column; the second ALTER is then ignored.
     */
    private final Map<String, Set<String>> tableColumns = new ConcurrentHashMap<String, Set<String>>();

    /**
     * getInstance compares it by identity to tell whether this helper still belongs to the current
     * application context.
     */
    private final Context context;

    /**
     * Only getInstance creates instances. SQLiteOpenHelper opens the file lazily, so onCreate runs
     * on the first getWritableDatabase call, not here.
     */
    private DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * The helper of the application context set in EchatAppUtil; a new context gets a new helper.
     */
    public static synchronized DbOpenHelper getInstance() {
        Context context = EchatAppUtil.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new DbOpenHelper(context);
        }
        return instance;
    }

    /**
     * Deletes the database file (remote wipe); the next getInstance() starts a new, empty one.
     */
    public static synchronized void deleteDatabase() {
        // Closing first releases the open connection before the file is removed. Clearing instance
        // makes the next getInstance build a helper that runs onCreate on a new file.
        if (instance != null) {
            instance.close();
            instance = null;
        }
        // Context.deleteDatabase also removes the journal files kept beside the database.
        EchatAppUtil.getAppContext().deleteDatabase(DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs inside the transaction SQLiteOpenHelper opens for a new file. Only APP_TABLES
        // are created here; tables defined later through createTableWithDefine are created when
        // first used.
        for (TableDef def : APP_TABLES.values()) {
            createTableWithDefine(db, def);
        }
    }

    /**
     * Left empty: raising DB_VERSION alone would leave the existing tables exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Definition of a table keyed by _PK_ with the given columns (DynamicTableDao).
     */
    public TableDef createTableDef(String tableName, List<String> columns) {
        // The key is the fixed column _PK_, and the given columns are created with the table. The
        // definition is not registered until it is passed to createTableWithDefine.
        return new TableDef(tableName, DYNAMIC_PK, columns);
    }

    /**
     * Creates the table (and its full-text table) if it does not exist, adds the defined columns
     * it lacks and remembers the definition.
     */
    public void createTableWithDefine(SQLiteDatabase db, TableDef def) {
        // Example: serv_def with key "key" runs CREATE TABLE IF NOT EXISTS "serv_def" ("key" TEXT
        // PRIMARY KEY). For a table that already exists the statement does nothing, yet the
        // counter below still rises, which only makes BaseDao prepare its queries once more.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(def.getName()) + " (" + quote(def.getPK()) + " TEXT PRIMARY KEY)");
        schemaVersion.incrementAndGet();
        // The table exists at this point, so the getColumns call inside addColumns caches its real
        // column list. On an existing table only the defined columns it lacks are added.
        addColumns(db, def.getName(), def.getColumns());
        if (def.hasVirtual()) {
            // cols collects the FTS4 column names and options collects the notindexed options. All
            // options are appended after all columns.
            List<String> cols = new ArrayList<String>();
            List<String> options = new ArrayList<String>();
            cols.add(quote(def.getPK()));
            // The key is copied into the FTS table as a stored, unindexed column, so search terms
            // never match it.
            options.add("notindexed=" + quote(def.getPK()));
            for (String col : def.getFullTextColumns()) {
                cols.add(quote(col));
            }
            for (String col : def.getFilterColumns()) {
                cols.add(quote(col));
                options.add("notindexed=" + quote(col));
            }
            cols.addAll(options);
            // Example for user_message: CREATE VIRTUAL TABLE IF NOT EXISTS "user_message_virtual"
            // USING fts4("LOCAL_MESSAGE_ID", "BODY", "CHATTER", notindexed="LOCAL_MESSAGE_ID",
            // notindexed="CHATTER"). Because of IF NOT EXISTS, a changed definition does not
            // reshape an FTS table that is already there.
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + quote(def.getVirtualName()) + " USING fts4(" + join(cols) + ")");
        }
        // Recording the definition lets later getTableDef calls return it without querying the
        // database.
        defines.put(key(def.getName()), def);
    }

    public boolean tableIsExist(SQLiteDatabase db, String tableName) {
        // COLLATE NOCASE matches the name in any case, in line with the lower-case map keys. Only
        // rows of type 'table' count, so views and indexes do not.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE",
                new String[]{tableName});
        try {
            // count(*) always yields exactly one row. The value is greater than zero only when the
            // table exists.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The definition of a table: the app's own, the one given to createTableWithDefine, or for
     * another existing table its primary key as found in the database; a table that does not exist
     * yet gets "ID".
     */
    public TableDef getTableDef(String tableName) {
        // Example: getTableDef("USER_MESSAGE") finds the entry stored as user_message and returns
        // its LOCAL_MESSAGE_ID definition without touching the database.
        TableDef def = defines.get(key(tableName));
        if (def != null) {
            return def;
        }
        // Only reached for a name this helper has neither defined nor looked up before.
        SQLiteDatabase db = getWritableDatabase();
        if (!tableIsExist(db, tableName)) {
            // This result is not cached. Once the table has been created, the next call reads its
            // real key from the database.
            return new TableDef(tableName, DEFAULT_PK);
        }
        // The key stays ID if the table has no column marked as a primary key.
        String pk = DEFAULT_PK;
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null);
        try {
            while (cursor.moveToNext()) {
                // table_info reports pk greater than zero for key columns. When there are several,
                // the last one read is kept.
                if (cursor.getInt(cursor.getColumnIndex("pk")) > 0) {
                    pk = cursor.getString(cursor.getColumnIndex("name"));
                }
            }
        } finally {
            cursor.close();
        }
        def = new TableDef(tableName, pk);
        defines.put(key(tableName), def);
        return def;
    }

    /**
     * Creates the table from its definition unless it exists.
     */
    void ensureTable(SQLiteDatabase db, TableDef def) {
        // A cached column set means this helper has already seen the table, so neither the
        // existence check nor creation is repeated.
        if (!tableColumns.containsKey(key(def.getName()))) {
            if (tableIsExist(db, def.getName())) {
                // An existing table is left as it is; reading its columns only fills the cache.
                getColumns(db, def.getName());
            } else {
                // Creates the table with the definition's key, columns and FTS table, and caches
                // its columns through addColumns.
                createTableWithDefine(db, def);
            }
        }
    }

    /**
     * Adds the given columns the table lacks (TEXT, empty in the existing rows).
     */
    void addColumns(SQLiteDatabase db, String tableName, Collection<String> columns) {
        // The cached set is changed in place below, so it stays the one record of this table's
        // columns for all later calls.
        Set<String> existing = getColumns(db, tableName);
        for (String column : columns) {
            // The set compares case-insensitively, so NAME and name count as one column, as they
            // do in SQLite.
            if (!existing.contains(column)) {
                try {
                    // Example: column BODY on user_message runs ALTER TABLE "user_message" ADD
                    // COLUMN "BODY" TEXT. Rows already in the table read NULL in the new column.
                    db.execSQL("ALTER TABLE " + quote(tableName) + " ADD COLUMN " + quote(column) + " TEXT");
                    schemaVersion.incrementAndGet();
                } catch (SQLiteException e) {
                    // Another thread adding the same column first shows up as a "duplicate column"
                    // error, which is swallowed. Any other failure is rethrown, including one with
                    // a null message, which valueOf turns into "null".
                    if (!String.valueOf(e.getMessage()).contains("duplicate column")) {
                        throw e;
                    }
                }
                // The column is recorded after a swallowed duplicate as well, since it exists
                // either way.
                existing.add(column);
            }
        }
    }

    private Set<String> getColumns(SQLiteDatabase db, String tableName) {
        Set<String> columns = tableColumns.get(key(tableName));
        if (columns == null) {
            // The set is case-insensitive and synchronized because several DAO threads read and
            // add to it.
            columns = Collections.synchronizedSet(new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null);
            try {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            } finally {
                cursor.close();
            }
            tableColumns.put(key(tableName), columns);
        }
        return columns;
    }

    static String quote(String name) {
        // Double quotes make any name a valid identifier. An embedded quote is doubled, so a"b
        // becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds the comma-separated FTS4 column and option list. An empty list gives an empty string.
     */
    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
