// Stand-in for the app's backend (office/chat server): users, their organisations, passwords and sessions.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users are records of SY_ORG_USER (key USER_CODE) and organisations records of SY_ORG_DEPT (key
 * DEPT_CODE), so the address-book services read them like any stored record; passwords and
 * sessions are kept here only.
 */
final class Accounts {

    static final String USERS = "SY_ORG_USER";
    static final String DEPTS = "SY_ORG_DEPT";

    private final RecordStore store;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** users who have set a password of their own since theirs was issued */
    private final Set<String> changedPasswords = ConcurrentHashMap.newKeySet();
    /** session token to user code */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    Accounts(RecordStore store) {
        this.store = store;
    }

    synchronized String addUser(String loginName, String password, String name, String org) {
        if (findByLogin(loginName, null) != null) {
            throw new IllegalArgumentException("login name already taken: " + loginName);
        }
        Map<String, Object> dept = dept(org);
        String deptCode = Json.str(dept.get("DEPT_CODE"));
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("LOGIN_NAME", loginName);
        user.put("USER_NAME", name);
        user.put("NICK_NAME", "");
        user.put("USER_SHORT_NAME", name);
        user.put("DEPT_CODE", deptCode);
        user.put("DEPT_NAME", org);
        user.put("ODEPT_CODE", deptCode);
        user.put("CMPY_NAME", org);
        // a login name made of digits is a mobile number (mobile login and SMS sign-in look it up)
        boolean mobile = loginName.matches("\\+?\\d{5,}");
        user.put("USER_MOBILE", mobile ? loginName : "");
        user.put("USER_ROOM", "");
        // any other login name is a work number (the remembered-user screen logs in with it)
        user.put("USER_WORK_NUM", mobile ? "" : loginName);
        user.put("USER_POST", "");
        user.put("USER_EMAIL", "");
        user.put("USER_SEX", "");
        user.put("USER_IMG_SRC", "");
        user.put("USER_OFFICE_PHONE", "");
        user.put("USER_SORT", store.all(USERS).size() + 1);
        String code = RecordStore.newId().substring(0, 12);
        Map<String, Object> saved = store.upsert(USERS, "USER_CODE", code, user, null);
        passwords.put(code, password);
        return Json.str(saved.get("USER_CODE"));
    }

    /** The organisation of that name, made when it is new. */
    private Map<String, Object> dept(String org) {
        for (Map<String, Object> d : store.all(DEPTS)) {
            if (org.equals(d.get("DEPT_NAME"))) {
                return d;
            }
        }
        Map<String, Object> dept = new LinkedHashMap<>();
        dept.put("DEPT_NAME", org);
        dept.put("DEPT_PCODE", "");
        dept.put("CMPY_NAME", org);
        dept.put("DEPT_SORT", store.all(DEPTS).size() + 1);
        return store.upsert(DEPTS, "DEPT_CODE", RecordStore.newId().substring(0, 12), dept, null);
    }

    Map<String, Object> user(String code) {
        return store.get(USERS, code);
    }

    List<Map<String, Object>> users() {
        return store.all(USERS);
    }

    /**
     * The user whose login name, mobile number or work number is the given name; for a mobile
     * login with a room (area code) given, a user with another room does not match.
     */
    Map<String, Object> findByLogin(String name, String room) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (Map<String, Object> u : store.all(USERS)) {
            if (name.equals(u.get("LOGIN_NAME")) || name.equals(u.get("USER_WORK_NUM"))) {
                return u;
            }
            if (name.equals(u.get("USER_MOBILE"))) {
                String userRoom = Json.str(u.get("USER_ROOM"));
                if (room == null || room.isEmpty() || userRoom.isEmpty() || room.equals(userRoom)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Whether the password matches: as sent at login (MD5 hex of it, any case) or as plain text. */
    boolean checkPassword(String userCode, String given) {
        String pw = passwords.get(userCode);
        if (pw == null || given == null) {
            return false;
        }
        return pw.equals(given) || md5(pw).equalsIgnoreCase(given);
    }

    void setPassword(String userCode, String password) {
        passwords.put(userCode, password);
        changedPasswords.add(userCode);
    }

    boolean passwordChanged(String userCode) {
        return changedPasswords.contains(userCode);
    }

    String openSession(String userCode) {
        String token = RecordStore.newId();
        sessions.put(token, userCode);
        return token;
    }

    void closeSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    String sessionUser(String token) {
        return token == null ? null : sessions.get(token);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
