// Stand-in for the app's backend (office/chat server): the in-memory record store behind its services.
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Tables of records keyed by service id and record id (kept in _PK_ and in the table's own id
 * column), and a change log with one ascending sequence: the sync watermark (VERSION) the client
 * sends back to get later changes.
 */
final class RecordStore {

    static final String ADD = "ADD";
    static final String DELETE = "DELETE";

    /** One entry of the change log: the last change of one record. */
    static final class Change {
        final long seq;
        final String serv;
        final String action;
        final String id;
        final Map<String, Object> data;

        Change(long seq, String serv, String action, String id, Map<String, Object> data) {
            this.seq = seq;
            this.serv = serv;
            this.action = action;
            this.id = id;
            this.data = data;
        }
    }

    private final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private long seq;

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The time text of S_MTIME and the like. */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date());
    }

    synchronized long version() {
        return seq;
    }

    private LinkedHashMap<String, Map<String, Object>> table(String serv) {
        return tables.computeIfAbsent(serv, k -> new LinkedHashMap<>());
    }

    synchronized Map<String, Object> get(String serv, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        Map<String, Object> r = table(serv).get(id);
        return r == null ? null : Json.copy(r);
    }

    synchronized List<Map<String, Object>> all(String serv) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table(serv).values()) {
            out.add(Json.copy(r));
        }
        return out;
    }

    synchronized List<Map<String, Object>> find(String serv, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table(serv).values()) {
            if (filter.test(r)) {
                out.add(Json.copy(r));
            }
        }
        return out;
    }

    /** The column names the table's records hold. */
    synchronized Set<String> columns(String serv) {
        Set<String> cols = new LinkedHashSet<>();
        for (Map<String, Object> r : table(serv).values()) {
            cols.addAll(r.keySet());
        }
        return cols;
    }

    /**
     * Inserts or merges the fields into the record with the given id (a new id when empty); sets
     * _PK_, the id column, S_MTIME, and S_USER/S_ATIME on insert. Returns a copy of the stored record.
     */
    synchronized Map<String, Object> upsert(String serv, String pkCol, String id, Map<String, Object> fields, String user) {
        if (id == null || id.isEmpty()) {
            id = newId();
        }
        LinkedHashMap<String, Map<String, Object>> t = table(serv);
        Map<String, Object> r = t.get(id);
        String now = now();
        if (r == null) {
            r = new LinkedHashMap<>();
            r.put("S_ATIME", now);
            if (user != null) {
                r.put("S_USER", user);
            }
            r.put("S_FLAG", 1);
            t.put(id, r);
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            r.put(e.getKey(), Json.copy(e.getValue()));
        }
        r.put("_PK_", id);
        if (pkCol != null && !pkCol.isEmpty()) {
            r.put(pkCol, id);
        }
        r.put("S_MTIME", now);
        log(serv, ADD, id, r);
        return Json.copy(r);
    }

    /** Removes the record; returns it, or null when there was none. */
    synchronized Map<String, Object> delete(String serv, String id) {
        Map<String, Object> r = table(serv).remove(id);
        if (r == null) {
            return null;
        }
        r.put("S_FLAG", 2);
        r.put("S_MTIME", now());
        log(serv, DELETE, id, r);
        return Json.copy(r);
    }

    private void log(String serv, String action, String id, Map<String, Object> record) {
        for (Iterator<Change> it = changes.iterator(); it.hasNext(); ) {
            Change c = it.next();
            if (c.serv.equals(serv) && c.id.equals(id)) {
                it.remove();
            }
        }
        seq++;
        Map<String, Object> data = Json.copy(record);
        data.put("LAST_MODIFIED", seq);
        changes.add(new Change(seq, serv, action, id, data));
    }

    /** The changes of the given tables after the watermark, oldest first, at most limit of them. */
    synchronized List<Change> changesSince(Collection<String> servs, long since, int limit,
                                           Predicate<Map<String, Object>> visible) {
        List<Change> out = new ArrayList<>();
        for (Change c : changes) {
            if (c.seq > since && servs.contains(c.serv) && visible.test(c.data)) {
                out.add(new Change(c.seq, c.serv, c.action, c.id, Json.copy(c.data)));
                if (limit > 0 && out.size() >= limit) {
                    break;
                }
            }
        }
        return out;
    }
}
