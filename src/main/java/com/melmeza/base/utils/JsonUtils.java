/*
 * Converts between JSON text and Beans, Lists and org.json values in both directions. On reading,
 * text is parsed by org.json, and fromJson turns every nested JSONObject into a Bean and every
 * JSONArray into a List. On writing, toJsonValue walks maps, collections and arrays recursively
 * into JSONObject and JSONArray. The String entry points never throw: parse failures are logged
 * and give an empty result, except toJSONArray(String), which gives null.
 */
package com.melmeza.base.utils;

import android.util.Log;

import com.melmeza.base.bean.Bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to Bean/List and back; JSON objects become Beans and arrays Lists, at every depth.
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * The bean of a JSON object text; an empty bean for null or text that is not a JSON object.
     */
    public static Bean toBean(String json) {
        // Null or blank text such as "  " skips parsing and gives an empty Bean, so callers never
        // see null.
        if (json == null || json.trim().length() == 0) {
            return new Bean();
        }
        try {
            // JSONObject throws for malformed text and also for a top-level array like "[1]",
            // which both land in the catch.
            return toBean(new JSONObject(json));
        } catch (JSONException e) {
            Log.w(TAG, "not a JSON object: " + json);
            return new Bean();
        }
    }

    /**
     * Copies every key; each value goes through fromJson, so JSON null is stored as a Java null
     * and nested objects and arrays are converted at every depth.
     */
    public static Bean toBean(JSONObject json) {
        Bean bean = new Bean();
        if (json == null) {
            return bean;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            bean.put(key, fromJson(json.opt(key)));
        }
        return bean;
    }

    /**
     * The list of a JSON array text (objects as beans); an empty list for null or other text.
     */
    public static List<Bean> toBeanList(String json) {
        if (json == null || json.trim().length() == 0) {
            return new ArrayList<Bean>();
        }
        try {
            return toBeanList(new JSONArray(json));
        } catch (JSONException e) {
            Log.w(TAG, "not a JSON array: " + json);
            return new ArrayList<Bean>();
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Bean> toBeanList(JSONArray json) {
        // Holds whatever fromJson returns, so an array like [1,"a"] yields a list of an Integer
        // and a String even though the declared element type is Bean.
        List<Object> list = new ArrayList<Object>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                list.add(fromJson(json.opt(i)));
            }
        }
        return (List<Bean>) (List<?>) list;
    }

    /**
     * JSON text of a bean/map, a list/array or a single value, without whitespace.
     */
    public static String toJson(Object obj) {
        // A map or collection gives compact JSON text, null gives "null", and a bare String is
        // returned as itself without quotes.
        return String.valueOf(toJsonValue(obj));
    }

    public static String mapsToJson(Map<?, ?> map) {
        return toJSONObject(map).toString();
    }

    /**
     * Keys are written with String.valueOf, so a null key becomes "null", and two keys with the
     * same text keep only the later value.
     */
    public static JSONObject toJSONObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            } catch (JSONException e) {
                // A failing entry is dropped with a warning, and the rest of the map is still
                // converted.
                Log.w(TAG, "skipped " + entry.getKey() + ": " + e.getMessage());
            }
        }
        return json;
    }

    /**
     * Keeps the collection's iteration order; a null collection gives an empty array.
     */
    public static JSONArray toJSONArray(Collection<?> list) {
        JSONArray json = new JSONArray();
        if (list != null) {
            for (Object item : list) {
                json.put(toJsonValue(item));
            }
        }
        return json;
    }

    /**
     * The JSON array of the text; null when it is not a JSON array.
     */
    public static JSONArray toJSONArray(String json) {
        // Unlike toBeanList, failure here gives null, including for blank text, which JSONArray
        // rejects.
        if (json == null) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Whether the text is a JSON object or array.
     */
    public static boolean isJson(String str) {
        if (str == null) {
            return false;
        }
        String text = str.trim();
        // A cheap prefix test that rejects plain strings and numbers before any parsing.
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return false;
        }
        try {
            // nextValue reads only the first complete value, so text following it, as in "{} x",
            // is not examined.
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Maps JSONObject.NULL to null, objects to Beans and arrays to Lists; strings, numbers and
     * booleans pass through unchanged.
     */
    private static Object fromJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toBean((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toBeanList((JSONArray) value);
        }
        return value;
    }

    /**
     * The order of checks matters: JSON types pass first, then Map before Collection, then arrays;
     * any other object becomes its String.valueOf text.
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // JSON cannot hold NaN or infinity, so Double.NaN is written as the string "NaN" while
            // 2.5 stays a number.
            return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(value) : value;
        }
        if (value instanceof Map) {
            return toJSONObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJSONArray((Collection<?>) value);
        }
        // Reflection covers primitive arrays too, so an int[] {1,2} becomes [1,2].
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.put(toJsonValue(Array.get(value, i)));
            }
            return json;
        }
        return String.valueOf(value);
    }
}
