// Stand-in for the app's backend (office/chat server): JSON reading and writing for the stand-in server.
package stubs.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON text to plain maps and lists and back, plus the loose value readers the handlers share. */
final class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /** The value of a JSON text: a Map, a List, a String, a Number, a Boolean or null; null when it is no JSON. */
    static Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return MAPPER.readValue(text, Object.class);
        } catch (Exception e) {
            return null;
        }
    }

    static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A map from a map value or from a JSON object text; an empty map otherwise. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        if (value instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                m.put(String.valueOf(e.getKey()), e.getValue());
            }
            return m;
        }
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            Object parsed = parse((String) value);
            if (parsed instanceof Map) {
                return (Map<String, Object>) parsed;
            }
        }
        return new LinkedHashMap<>();
    }

    /** A list from a collection, a JSON array text or a comma-joined text; an empty list otherwise. */
    static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.startsWith("[")) {
                Object parsed = parse(s);
                if (parsed instanceof List) {
                    return new ArrayList<>((List<?>) parsed);
                }
            }
            List<Object> out = new ArrayList<>();
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
            return out;
        }
        return new ArrayList<>();
    }

    /** The text of a value: "" for null, JSON for maps and lists. */
    static String str(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Map || value instanceof Collection) {
            return write(value);
        }
        return String.valueOf(value);
    }

    static long num(Object value, long dflt) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(str(value).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A deep copy of a JSON-like value, so stored records never share maps with answers. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return (T) m;
        }
        if (value instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                l.add(copy(o));
            }
            return (T) l;
        }
        return value;
    }
}
