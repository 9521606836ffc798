/*
 * Adds, strips and reads the three-character type prefixes of chat ids, and maps a type to the
 * numeric kinds of CommTypeUtils. Every method derives the type from getType, which matches the
 * prefixes in enum order. Every prefix must stay three characters long, because getId cuts a fixed
 * three characters.
 */
package com.melmeza.base.utils;

/**
 * Full ids carry the kind of chat object as a prefix: "u__" user, "g__" group, "a__" app.
 */
public class IDUtils {

    public enum IDType {
        TYPE_USER("u__"),
        TYPE_GROUP("g__"),
        TYPE_APP("a__");

        private final String prefix;

        IDType(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * The id with the prefix of its type; an id that already carries a prefix is returned as it
     * is.
     */
    public static String getFullId(String id, IDType type) {
        // An id that already has a type is never re-prefixed, even with another type:
        // getFullId("7", TYPE_GROUP) gives "g__7", but getFullId("u__7", TYPE_GROUP) stays "u__7".
        // Null stays null.
        if (id == null || getType(id) != null) {
            return id;
        }
        return type.getPrefix() + id;
    }

    /**
     * The id without its prefix; an id without a known prefix is returned as it is.
     */
    public static String getId(String fullId) {
        if (getType(fullId) == null) {
            return fullId;
        }
        // Every prefix is three characters, so "g__12" becomes "12"; null and plain ids return
        // unchanged through the check above.
        return fullId.substring(3);
    }

    /**
     * The type named by the prefix, null when the id has none.
     */
    public static IDType getType(String fullId) {
        if (fullId == null) {
            return null;
        }
        for (IDType type : IDType.values()) {
            // Prefixes are matched case-sensitively, so "U__7" has no type.
            if (fullId.startsWith(type.getPrefix())) {
                return type;
            }
        }
        return null;
    }

    /**
     * The chat kind of CommTypeUtils for a type (user 1, group 2, app 3), CommTypeUtils.NULL for
     * none.
     */
    public static int toCommonType(IDType type) {
        if (type == IDType.TYPE_USER) {
            return CommTypeUtils.USER;
        } else if (type == IDType.TYPE_GROUP) {
            return CommTypeUtils.GROUP;
        } else if (type == IDType.TYPE_APP) {
            return CommTypeUtils.APP;
        }
        // A null type also ends here.
        return CommTypeUtils.NULL;
    }
}
