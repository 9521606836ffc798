// Stand-in for the app's backend (office/chat server): the full ids of chat parties ("u__", "g__", "a__").
package stubs.server;

/** A full id is a type prefix and a code: u__ a user, g__ a group, a__ an app. */
final class Ids {

    static final String USER = "u__";
    static final String GROUP = "g__";
    static final String APP = "a__";

    private Ids() {
    }

    static String full(String code, String type) {
        return code.startsWith(type) ? code : type + code;
    }

    /** The prefix of the full id; a bare code counts as a user. */
    static String type(String fullId) {
        for (String t : new String[]{USER, GROUP, APP}) {
            if (fullId.startsWith(t)) {
                return t;
            }
        }
        return USER;
    }

    static String id(String fullId) {
        for (String t : new String[]{USER, GROUP, APP}) {
            if (fullId.startsWith(t)) {
                return fullId.substring(t.length());
            }
        }
        return fullId;
    }
}
