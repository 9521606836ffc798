/*
 * Decides by class name whether a message passes, after LoggerFilter's level check. The allowed
 * names are one static string shared by all instances: a "*" anywhere in it allows every class,
 * and otherwise a class passes when its name occurs as a substring. The string starts as the
 * KeyValueMgr value for CLAZZ_NAME_FILTER, with "*" as fallback, and each constructor call
 * overwrites it.
 */
package com.melmeza.base.log;

import com.melmeza.base.services.KeyValueMgr;

/**
 * 默认的logger过滤器
 */
public class DefaultLoggerFilter extends LoggerFilter {

    // * 代表全部支持
    protected static String enableClasses = KeyValueMgr.getValue("CLAZZ_NAME_FILTER","*");

    /**
     * Set only in the constructor, so later changes to enableClasses do not update it.
     */
    protected boolean isEnableAll = false;

    public DefaultLoggerFilter(int level, String enableClasses) {
        super(level);
        // Assigning the static field changes the list for earlier instances too, but their
        // isEnableAll flags keep their old values.
        DefaultLoggerFilter.enableClasses = enableClasses;
        if (DefaultLoggerFilter.enableClasses != null
                && DefaultLoggerFilter.enableClasses.indexOf("*") != -1) {
            isEnableAll = true;
        }
    }

    public DefaultLoggerFilter() {
        // Uses INFO as the minimum level and whatever enableClasses holds at this moment.
        this(Logger.INFO, enableClasses);
    }

    public boolean isLoggable(int level, String clazz, String message, Throwable t, Object[] params) {

        if (isEnableAll) {
            return true;
        }

        // Example: with "com.a.Foo;com.a.Bar" and clazz "com.a.Foo", indexOf finds a match and the
        // method returns true; a null or empty list rejects every class.
        if (enableClasses != null && enableClasses.length() != 0) {
            if (enableClasses.indexOf(clazz) != -1)
                return true;
        } else {
            return false;
        }
        return false;
    }
}
