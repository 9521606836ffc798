/*
 * Keeps two static caches of chat users and reads them from, and writes them back to, the local
 * database and the server. allUserMap holds every stored user. contactList holds only users whose
 * UF_FLAG is 0 or 1, plus two fixed list entries. getContactList loads both caches lazily and
 * reloads them when needRefresh is set. loadContactFromRemote fetches one user, blocks a second
 * parallel fetch of the same code, and hands the result to saveToLocal. saveToLocal merges it into
 * whichever caches are loaded and persists it through UserDao.
 */
package com.melmeza.function.friends.manager;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.UserDao;
import com.melmeza.function.domain.User;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.em.EMContact;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.user.manager.UserMgr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMFriendManager {

    private static final String TAG = "EMContactManager";
    public static final String BROADCAST_ACT_NICKNAME_CHANGE = "melmeza_chat_nickname_change";

    /**
     * Setting this to true makes the next getContactList call rebuild both caches from the
     * database.
     */
    public static boolean needRefresh = false;

    /**
     * 用户信息Map，无论是好友还是非好友
     */
    private static Map<String, User> allUserMap;
    private static Map<String, User> contactList;//好友
    /**
     * One lock covers two things: the check-and-mark step in loadContactFromRemote and the cache
     * rebuild in getContactList.
     */
    private static final Object locked = new Object();
    /**
     * Holds the codes of users whose fetch is still in flight; the stored value is always 1. Every
     * completion path removes the code again, so a later fetch of the same user can proceed.
     */
    private static final Map<String, Integer> loadingUserCodes = new ConcurrentHashMap<>();

    private static EMContactManager instance = null;

    /**
     * Creates one shared EMContactManager on first call and returns it on every call after that.
     */
    public static EMContactManager getInstance() {
        if (instance == null) {
            instance = new EMContactManager();
        }
        return instance;
    }

    /**
     * Empties both maps in place without setting them to null. Because contactList stays non-null,
     * getContactList reloads only if needRefresh is set, whereas cleanCache forces a reload.
     */
    public void reset() {
        if (contactList != null) {
            contactList.clear();
        }
        if (allUserMap != null) {
            allUserMap.clear();
        }
    }

    /**
     * Builds both maps in one pass keyed by user id. Every user goes into allUsers, but only flags
     * 0 and 1 go into the result. As a side effect it replaces allUserMap, so it must run before
     * any lookups that rely on fresh data.
     */
    private static Map<String, User> loadContactFromDB() {
        Map<String, User> result = new ConcurrentHashMap<>();
        Map<String, User> allUsers = new ConcurrentHashMap<>();
        List<User> list = UserMgr.findAllUsers();
        for (User bean : list) {
            int flag = bean.getUfFlag();
            if (flag == 1 || flag == 0) {
                result.put(bean.getId(), bean);
            }
            allUsers.put(bean.getId(), bean);
        }
        allUserMap = allUsers;
        return result;
    }

    /**
     * A null user or an empty code returns without calling the callback at all.
     */
    public static void loadContactFromRemote(final EMContact user, final CmdCallback callBack) {
        if (user == null) {
            return;
        }

        final String userCode = user.getCode();
        if (StringUtils.isEmpty(userCode)) {
            return;
        }

        // The check and the insert happen under one lock, so two parallel calls for the same code
        // cannot both send a request. The second caller gets an immediate error instead.
        synchronized (locked) {
            if (loadingUserCodes.containsKey(userCode)) {
                CmdCallbackUtils.error(callBack, "User was loadding.");
                return;
            } else {
                loadingUserCodes.put(userCode, 1);
            }
        }

        Bean param = new Bean();
        param.set("USER_CODE", userCode);
        if (user.isNotEmpty("S_MTIME")) {
            param.set("S_MTIME", user.getStr("S_MTIME"));
        }
        ShortConnection.doAct("CC_ADDRESS_LIST", "findUser", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                Bean bean = (Bean) outBean.getData();
                // A reply with no UF_FLAG is rejected before anything is cached or saved.
                if (bean == null || bean.isEmpty("UF_FLAG")) {
                    loadingUserCodes.remove(userCode);
                    CmdCallbackUtils.error(callBack, "Invalid data.");
                    return;
                }
                // An empty NICK_NAME is dropped so that saveToLocal does not copy an empty value
                // into the cached user.
                if (bean.contains("NICK_NAME") && bean.isEmpty("NICK_NAME")) {
                    bean.remove("NICK_NAME");
                }
                try {
                    EMFriendManager.saveToLocal(bean);
                    CmdCallbackUtils.success(callBack, outBean);
                } catch (Exception e) {
                    EMLog.e(TAG, e.getMessage(), e);
                    CmdCallbackUtils.error(callBack, e.getMessage());
                } finally {
                    loadingUserCodes.remove(userCode);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                loadingUserCodes.remove(userCode);
                CmdCallbackUtils.error(callBack, outBean);
            }
        });
    }

    /**
     * 获取联系人列表，需要时从数据库重新加载
     */
    public static Map<String, User> getContactList() {
        // If there is no logged-in user code, nothing is loaded and the current value is returned,
        // which may be null.
        if (contactList == null || needRefresh) {
            synchronized (locked) {
                //如果用户没退出
                String userCode = DemoHXSDKHelper.getInstance().getUserCode();
                if (userCode != null) {
                    // 从db获取联系人列表
                    contactList = loadContactFromDB();
                    // 添加默认条目
                    EMFriendManager.addDefaultItems(contactList);
                    needRefresh = false;
                }
            }
        }

        return contactList;
    }

    /**
     * Sets both caches to null so the next getContactList reloads them. Until then, saveToLocal
     * skips the allUserMap insert and addToFriendsCache does nothing.
     */
    public static void cleanCache() {
        contactList = null;
        allUserMap = null;
    }

    public static User getContact(String code) {
        return getContact(code, false);
    }

    /**
     * Lookup goes only through allUserMap, so the two fixed entries, which live only in
     * contactList, are never found here. On a miss with needBroadcast set, it returns a
     * placeholder User that is not cached. A background thread then fetches the real record and,
     * on success, sends the nickname-change broadcasts. The public overload passes false and never
     * fetches.
     */
    private static User getContact(String code, boolean needBroadcast) {
        getContactList();

        User user = null;
        if (allUserMap != null && allUserMap.containsKey(code)) {
            user = allUserMap.get(code);
        }
        if (user == null && needBroadcast) {
            final EMContact contact = user = new User();
            user.setCode(code);
            user.setId(code);
            new Thread() {
                @Override
                public void run() {
                    EMFriendManager.loadContactFromRemote(contact, new CmdCallback() {

                        @Override
                        public void onSuccess(OutBean outBean) {
                            if (outBean == null) {
                                return;
                            }
                            Bean bean = outBean.getBean("_DATA_");
                            if (bean == null || bean.isEmpty("USER_CODE")) {
                                return;
                            }
                            emitConversationNicknameChange(code);
                            emitChatNicknameChange(code);
                        }

                        @Override
                        public void onError(OutBean outBean) {

                        }
                    });
                }
            }.start();
        }
        return user;
    }

    /**
     * 通知会话列表界面刷新昵称
     */
    private static void emitConversationNicknameChange(String code) {
        // Sends the nickname-change action with FULL_ID set to the code expanded as a user-type
        // full id.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACT_NICKNAME_CHANGE);
        String fullId = IDUtils.getFullId(code, IDUtils.IDType.TYPE_USER);
        intent.putExtra("FULL_ID", fullId);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }

    private static void emitChatNicknameChange(String code) {
        // Builds the same action and extra as the conversation variant, so each successful fetch
        // broadcasts that intent twice.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACT_NICKNAME_CHANGE);
        String fullId = IDUtils.getFullId(code, IDUtils.IDType.TYPE_USER);
        intent.putExtra("FULL_ID", fullId);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }

    /**
     * Does nothing for non-friend flags or when contactList has not been loaded. Otherwise it
     * merges into the entry stored under the user's code, or inserts the user if there is none.
     */
    private static void addToFriendsCache(User user) {
        if (user == null) {
            return;
        }
        int flag = user.getUfFlag();
        if (flag != 1 && flag != 0) {//非好友
            return;
        }
        if (contactList == null) {
            return;
        }

        User old = contactList.get(user.getCode());
        if (old == null) {
            contactList.put(user.getCode(), user);
        } else {
            old.putAll(user);
        }
    }

    /**
     * 添加"好友认证"和"群组"两个默认条目
     */
    private static void addDefaultItems(Map<String, User> userMap) {
        // Adds two pseudo-users under the fixed keys item_new_friends and item_groups, with header
        // "#" and Chinese labels for friend verification and groups.
        String strChat = "好友认证";
        User newFriends = new User();
        newFriends.setHeader("#");
        newFriends.setCode("item_new_friends");
        newFriends.setNick(strChat);
        userMap.put("item_new_friends", newFriends);
        String strGroup = "群组";
        User groupUser = new User();
        groupUser.setHeader("#");
        groupUser.setCode("item_groups");
        groupUser.setNick(strGroup);
        userMap.put("item_groups", groupUser);
    }

    /**
     * USER_SHORT_NAME is upper-cased before anything else, so the caches and the database store
     * the same form. The getContact call also triggers a lazy cache load. An existing cached user
     * is updated in place, and the cached icon is dropped when a USER_IMG_SRC comes in. A new user
     * is added only to caches that are loaded. The database save runs in both branches, and any
     * exception propagates to the caller.
     */
    public static void saveToLocal(Bean saveBean) {
        if (saveBean.isNotEmpty("USER_SHORT_NAME")) {
            saveBean.set("USER_SHORT_NAME", saveBean.getStr("USER_SHORT_NAME").toUpperCase());
        }

        User contact = getContact(saveBean.getId(), false);
        if (contact != null) {
            contact.putAll(saveBean);
            addToFriendsCache(contact);
            if (saveBean.isNotEmpty("USER_IMG_SRC")) {
                ImagebaseUtils.removeUserIcon(saveBean.getId());
            }
        } else {
            contact = new User(saveBean);
            if (allUserMap != null) {
                allUserMap.put(contact.getCode(), contact);
            }
            addToFriendsCache(contact);
        }
        UserDao userDao = new UserDao();
        userDao.save(saveBean);
    }

    /**
     * Copies only the listed keys. It returns early for a null key list or an empty copy. Id and
     * USER_CODE are set to the user's code so the lookup in saveToLocal finds the same entry.
     */
    public static void saveToLocal(EMContact user, String... items) {
        if (items == null) {
            return;
        }
        Bean bean = user.copyOf(items);
        if (bean.isEmpty()) {
            return;
        }
        bean.setId(user.getCode());
        bean.set("USER_CODE", user.getCode());
        saveToLocal(bean);
    }

}
