package com.melmeza.base.bean;

import com.melmeza.base.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key/value record used for DB rows, JSON objects and request/response payloads; toString() is its JSON text.
 */
public class Bean extends HashMap<Object, Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Key of the record id read by getId()/setId(). */
    private static final String PK = "_PK_";

    public Bean() {
        super();
    }

    /**
     * A JSON object text is parsed into the bean; any other text is taken as the id (_PK_).
     */
    public Bean(String id) {
        super();
        if (id != null && id.trim().startsWith("{")) {
            putAll(JsonUtils.toBean(id));
        } else {
            setId(id);
        }
    }

    /** A copy of the map; like HashMap's copy constructor it throws NullPointerException for null (SendReplyActivity counts on it). */
    public Bean(Map<?, ?> map) {
        super();
        putAll(map);
    }

    @Override
    public Bean put(Object key, Object value) {
        super.put(key, value);
        return this;
    }

    public Bean set(Object key, Object value) {
        put(key, value);
        return this;
    }

    public Bean setBoolean(String key, boolean value) {
        return set(key, value);
    }

    /**
     * Removes the key and returns this bean, so removals can be chained.
     */
    public Bean remove(String key) {
        super.remove(key);
        return this;
    }

    public String getId() {
        return getStr(PK);
    }

    public Bean setId(String id) {
        return set(PK, id);
    }

    public boolean contains(Object key) {
        return containsKey(key);
    }

    /**
     * The value as text: "" when absent or null, JSON for nested beans, maps and lists.
     */
    public String getStr(Object key) {
        Object value = get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
            return JsonUtils.toJson(value);
        }
        return String.valueOf(value);
    }

    public String getStr(Object key, String defaultValue) {
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        }
        return getStr(key);
    }

    public int getInt(Object key) {
        return (int) toLong(get(key), 0);
    }

    public int getInt(Object key, int defaultValue) {
        return (int) toLong(get(key), defaultValue);
    }

    public long getLong(Object key) {
        return toLong(get(key), 0);
    }

    public long getLong(Object key, long defaultValue) {
        return toLong(get(key), defaultValue);
    }

    public double getDouble(Object key) {
        return toDouble(get(key), 0);
    }

    public double getDouble(Object key, double defaultValue) {
        return toDouble(get(key), defaultValue);
    }

    public boolean getBoolean(Object key) {
        return toBoolean(get(key), false);
    }

    public boolean getBoolean(Object key, boolean defaultValue) {
        return toBoolean(get(key), defaultValue);
    }

    /**
     * The value converted to the type of defaultValue (Integer, Long, Double, Boolean, String);
     * defaultValue when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object value = get(key);
        if (value == null || defaultValue == null) {
            return value == null ? defaultValue : (T) value;
        }
        Object result;
        if (defaultValue instanceof String) {
            result = getStr(key);
        } else if (defaultValue instanceof Integer) {
            result = (int) toLong(value, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            result = toLong(value, (Long) defaultValue);
        } else if (defaultValue instanceof Double) {
            result = toDouble(value, (Double) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            result = toBoolean(value, (Boolean) defaultValue);
        } else if (defaultValue.getClass().isInstance(value)) {
            result = value;
        } else {
            result = defaultValue;
        }
        return (T) result;
    }

    /**
     * A nested bean: a Map value is turned into a Bean (and kept), a JSON text is parsed; an
     * empty bean when absent.
     */
    public Bean getBean(Object key) {
        Object value = get(key);
        if (value instanceof Bean) {
            return (Bean) value;
        }
        if (value instanceof Map) {
            Bean bean = new Bean((Map<?, ?>) value);
            super.put(key, bean);
            return bean;
        }
        if (value instanceof String) {
            return JsonUtils.toBean((String) value);
        }
        return new Bean();
    }

    /**
     * A nested list: a JSON array text is parsed; an empty list when absent. Raw, as callers
     * read it as List<Bean>, List<String> or cast its elements.
     */
    @SuppressWarnings("rawtypes")
    public List getList(Object key) {
        Object value = get(key);
        if (value instanceof List) {
            return (List) value;
        }
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            return JsonUtils.toBeanList((String) value);
        }
        return new ArrayList<Object>();
    }

    /**
     * False for an absent or null value, an empty text and an empty list or map.
     */
    public boolean isNotEmpty(Object key) {
        Object value = get(key);
        if (value == null) {
            return false;
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return value.toString().length() > 0;
    }

    public boolean isEmpty(Object key) {
        return !isNotEmpty(key);
    }

    /**
     * Whether the value's text equals the given value's text, e.g. equals("S_FLAG", 2) for "2".
     */
    public boolean equals(Object key, Object value) {
        return getStr(key).equals(value == null ? "" : String.valueOf(value));
    }

    public void copyFrom(Map<?, ?> src) {
        if (src != null) {
            putAll(src);
        }
    }

    /**
     * Copies only the given keys that src holds.
     */
    public void copyFrom(Map<?, ?> src, String[] keys) {
        if (src == null) {
            return;
        }
        for (String key : keys) {
            if (src.containsKey(key)) {
                put(key, src.get(key));
            }
        }
    }

    public Bean copyOf() {
        return new Bean(this);
    }

    /**
     * A new bean holding only the given keys that this bean holds.
     */
    public Bean copyOf(String... keys) {
        Bean bean = new Bean();
        bean.copyFrom(this, keys);
        return bean;
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    private static long toLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(text);
                } catch (NumberFormatException e2) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    private static double toDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.length() == 0) {
                return defaultValue;
            }
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        return defaultValue;
    }
}
