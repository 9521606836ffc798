/*
 * Keeps contacts in two static in-memory maps built from the local user table: one with every
 * user, and one with only friend entries (flag 0 or 1) plus two fixed menu items. getContactList
 * loads both maps lazily and reloads them when needRefresh is set. Lookups read allUserMap, and
 * saveToLocal merges changed fields into the cached objects. Remote fetches go through
 * ShortConnection, and dropUserCodes, guarded by the shared lock, stops a second request for the
 * same user code while one is still in flight. When a missing user is fetched for a chat, a
 * nickname-change broadcast tells the conversation and chat views to redraw.
 */
package com.melmeza.function.em;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TimeIntervalValidator;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.dao.UserDao;
import com.melmeza.function.domain.User;
import com.melmeza.function.user.manager.EMorgManager;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.function.user.manager.UserMgr;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 联系人管理类
 *
 */
public class EMContactManager
{
	public static final String BROADCAST_ACT_NICKNAME_CHANGE = "melmeza_chat_nickname_change";
	private static final String FRIENDS_SERV = "CC_USER_FRIENDS";
	/**
	 * Set this to true to make the next getContactList call rebuild both maps from the database;
	 * the reload clears it again.
	 */
	public static boolean needRefresh = false;
	/**
	 * Guards the check-and-insert on dropUserCodes and the rebuild of contactList, so two threads
	 * cannot both start a fetch or a reload for the same work.
	 */
	private static final Object locked = new Object();// 线程锁
	
	/**
	 * 正在从服务器拉取信息的用户编码
	 */
	private static final Map<String, Integer> dropUserCodes = new ConcurrentHashMap<>();
	private static final String TAG = "EMContactManager";

	/**
	 * Friends map, keyed by user id when loaded from the database; null until the first
	 * getContactList call or after cleanCache.
	 */
	private static Map<String, User> contactList;
	private static Map<String, User> allUserMap; //所有通讯录用户,包含已删除的
	private static EMContactManager instance = null;
	EMContactListener contactListener = null;

	public static EMContactManager getInstance()
	{
		if (instance == null)
			instance = new EMContactManager();
		return instance;
	}

	/**
	 * Marks the contact as deleted (flag 2) in the cached user object; addToFriendsCache then
	 * ignores it, and the friends map drops it. The database row is deleted in every case, even
	 * when the user was not cached.
	 */
	public static void deleteContact(String userCode)
	{
		EMContact user = getContact(userCode);
		if (user != null)
		{
			user.setUfFlag(2);
			saveToLocal(user, EMContact.UF_FLAG);
			removeFromCache(userCode);
		}
		{
			new UserDao().delete(userCode);
		}
	}
	
	/**
	 * Local deletion runs only after the server accepts the delFriends request; on error, the
	 * caches and database are left unchanged and only the callback is told.
	 */
	public static void deleteContact(String userCode,final CmdCallback callback)
	{
		Bean param = new Bean();
		param.set("friendUser", userCode);
		ShortConnection.doAct(FRIENDS_SERV, "delFriends", param, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				deleteContact(userCode);
				String dest = IDUtils.getFullId(userCode, IDUtils.IDType.TYPE_USER);
				CmdCallbackUtils.success(callback, outBean.getRealErrorMsg());
			}

			@Override
			public void onError(OutBean outBean)
			{
				CmdCallbackUtils.error(callback, outBean.getRealErrorMsg());
			}
		});
	}

	/**
	 * 连接成功后重置
	 */
	public void reset()
	{
		// Empties the maps in place rather than nulling them, so a later getContactList returns an
		// empty friends map without reloading unless needRefresh is set; cleanCache is the call
		// that forces a reload.
		if (contactList != null)
		{
			contactList.clear();
		}
		if (allUserMap != null)
		{
			allUserMap.clear();
		}
	}
	
	/**
	 * Builds request parameters from values stored in KeyValueMgr; null keys give an empty bean,
	 * and keys whose stored value is empty are left out, so the server sees only known timestamps.
	 */
	private Bean getAppendAllParams(String[] keys)
	{
		Bean bean = new Bean();
		if (keys == null)
		{
			return bean;
		}
		for (String key : keys)
		{
			String value = KeyValueMgr.getValue(key);
			if(StringUtils.isNotEmpty(value))
				bean.set(key, value);
		}
		return bean;
	}

	public void setContactListener(EMContactListener listener)
	{
		contactListener = listener;
	}

	private static void removeFromCache(String userId)
	{
		if (contactList != null)
		{
			contactList.remove(userId);
		}
	}

	/**
	 * Rebuilds allUserMap as a side effect and returns only the friend entries, so every caller
	 * that assigns contactList also refreshes the full user map.
	 */
	private static Map<String, User> loadContactFromDB()
	{
		Map<String, User> tmpMap = new ConcurrentHashMap<String, User>();
		Map<String, User> allUsers = new ConcurrentHashMap<String, User>();
		List<User> users = UserMgr.findAllUsers();
		for(User user : users)
		{
			int uf = user.getUfFlag();
			if(uf == 1 || uf == 0)
			{
				tmpMap.put(user.getId(), user);	
			}
			
			allUsers.put(user.getId(), user);
		}
        allUserMap = allUsers;
		return tmpMap;
	}

	/**
	 * 从远程服务器取TA的信息, 当需要显示头像、昵称时使用
	 */
	public static void loadContactFromRemote(final EMContact user, final CmdCallback callBack)
	{
		// Null users and users without a code are ignored silently, and the callback is never
		// called in those cases.
		if (user == null)
		{
			return;
		}

		/**
		 * 先检查是否已发送请求
		 */
		final String userCode = user.getCode();
		if (StringUtils.isEmpty(userCode))
		{
			return;
		}
		// Only one fetch per user code may run at a time; a second caller for the same code gets
		// an immediate error with a loading message. The code is removed again on every completion
		// path: finally, else and onError.
		synchronized (locked)
		{
			if (dropUserCodes.containsKey(userCode))
			{
				CmdCallbackUtils.error(callBack, "正在加载...");
				return;
			}
			dropUserCodes.put(userCode, 1);
		}

		Bean parames = new Bean();
		parames.set(EMContact.USER_CODE, userCode);
		// The last modification time is sent when known.
		if (user.isNotEmpty("S_MTIME"))
		{
			parames.set("S_MTIME", user.getStr("S_MTIME"));
		}
		ShortConnection.doAct("CC_ADDRESS_LIST", "findUser", parames, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				Bean data = (Bean) outBean.getData();
				// 更新昵称和头像
				if (data != null && data.isNotEmpty("UF_FLAG")) // UF_FLAG可能是0,表示用户未生效
				{
					// An empty nickname is dropped so that merging does not overwrite a cached
					// nickname with an empty one.
					if (data.contains(EMContact.NICK_NAME) && data.isEmpty(EMContact.NICK_NAME))
					{
						data.remove(EMContact.NICK_NAME);
					}
					try
					{
						EMContactManager.saveToLocal(data);
						CmdCallbackUtils.success(callBack, outBean);
					}
					catch (Exception e)
					{
						EMLog.e(TAG, e.getMessage(), e);
						CmdCallbackUtils.error(callBack, e.getMessage());
					}
					finally
					{
						dropUserCodes.remove(userCode);
					}
				}
				else
				{
					dropUserCodes.remove(userCode);
					CmdCallbackUtils.error(callBack, "Invalid data.");
				}
			}

			@Override
			public void onError(OutBean outBean)
			{
				dropUserCodes.remove(userCode);
				CmdCallbackUtils.error(callBack, outBean);
			}
		});
	}
	
	/**
	 * The database is read only while a logged-in user code is available; otherwise the current
	 * contactList is returned as is, which may be null.
	 */
	public static Map<String, User> getContactList()
	{
		if (contactList == null || needRefresh)
		{
			synchronized (locked)
			{
				String loginUsername = DemoHXSDKHelper.getInstance().getUserCode();
				if(loginUsername!=null)
				{
					Map<String, User> contactList1 = loadContactFromDB();
					contactList = contactList1;					
					addDefaultItems(contactList);
					needRefresh = false;
				}
			}
		}
		return contactList;
	}

	/**
	 * Accepts only flags 0 and 1, and does nothing before contactList has been loaded. An existing
	 * entry is updated in place, so objects already handed out see the new fields.
	 */
	private static void addToFriendsCache(User friend)
	{
		if (friend == null)
		{
			return;
		}

		int uf = friend.getUfFlag();
		if (uf != 0 && uf != 1) // 既不是好友也不暂存好友，忽略掉
		{
			return;
		}
		
		if (null == contactList)
		{
			return;
		}
		
		User old = contactList.get(friend.getCode());
		if (old == null)
		{
			contactList.put(friend.getCode(), friend);
		}
		else
		{
			old.putAll(friend); // 更新缓存
		}
	}

	/**
	 * 删除所有
	 */
	public static void cleanCache()
	{
		// Nulling both maps makes the next getContactList or lookup reload them from the database.
		contactList = null;
	    allUserMap = null;
	}
	
	/**
	 * 添加"新的好友"，"群聊"条目
	 * @param users
	 */
	private static void addDefaultItems(Map<String, User> users)
	{
		// Adds the two fixed list rows, keyed item_new_friends and item_groups;
		// getContactUserCodes skips these keys when it collects real user codes.
		User newFriends = new User();
		newFriends.setHeader("#");
		newFriends.setCode("item_new_friends");
		String strChat = "好友认证";
		newFriends.setNick(strChat);
		users.put("item_new_friends", newFriends);

		User groupUser = new User();
		groupUser.setHeader("#");
		String strGroup = "群组";
		groupUser.setCode("item_groups");
		groupUser.setNick(strGroup);
		users.put("item_groups", groupUser);
		
	}

	public static void saveToLocal(Bean user)
	{
		// A short name such as "zs" is stored as "ZS".
		if(user.isNotEmpty(EMContact.SHORT_NAME))
		{
			user.set(EMContact.SHORT_NAME, user.getStr(EMContact.SHORT_NAME).toUpperCase());
		}
		// Looks up by bean id in allUserMap only, without creating a placeholder or starting a
		// remote fetch.
		User existUser = getContact(user.getId(), false);
		if (existUser != null)
		{
			// Merges the new fields into the cached object, then re-checks it against the friends
			// map. The cached icon is dropped only when the incoming bean carries a new icon
			// value.
			existUser.putAll(user);
			addToFriendsCache(existUser);
            // 清理头像缓存
            if(user.isNotEmpty(EMContact.ICON)) ImagebaseUtils.removeUserIcon(user.getId());
		}
		else
		{
			// A user not yet known is added to allUserMap only if that map is loaded, and to the
			// friends map only if its flag is 0 or 1.
			existUser = new User(user);
			if(allUserMap!=null) allUserMap.put(existUser.getCode(), existUser);
			addToFriendsCache(existUser);
		}
	}
	
	public static void saveToLocal(EMContact contact,String...fields)
	{
		if(fields==null) return;
		// Copies just the named fields. The id and USER_CODE are then set to the contact's code so
		// that the lookup in saveToLocal(Bean) finds the cached user; with no fields, or an empty
		// copy, nothing happens.
		Bean user = contact.copyOf(fields);
		if(user.isEmpty()) return;
		user.setId(contact.getCode());
		user.set("USER_CODE", contact.getCode());
		saveToLocal(user);
	}
	
	public static void saveToLocal(EMOrgAddress contact,String...fields)
	{
		// Persists the organization address through OrgAddrDao, but only when the named fields
		// produce a non-empty copy.
		if(fields==null) return;
		Bean user = contact.copyOf(fields);
		if(user.isEmpty()) return;
		user.setId(contact.getOrgAddId());
		user.set("ID", contact.getOrgAddId());
		OrgAddrDao orgAddrDao = new OrgAddrDao();
		orgAddrDao.save(contact);
	}

	/**
	 * 获取ID, 用",", 隔开
	 * @return
	 */
	public static String getContactUserCodes() {
		EMContactManager instance = EMContactManager.getInstance();
		Map<String, User> userList = instance.getContactList();
		// Appends a comma before every code and then strips the first character. Codes a and b
		// build ",a,b" and return "a,b"; a list with only the two fixed rows returns "".
		Iterator<Map.Entry<String, User>> temp = userList.entrySet().iterator();
		StringBuilder stringBuilder = new StringBuilder();
		while (temp.hasNext()) {
			Map.Entry<String, User> user = temp.next();
			if ("item_new_friends".equals(user.getKey()) || "item_groups".equals(user.getKey()))
				continue;
			stringBuilder.append(",");
			stringBuilder.append(user.getValue().getCode());
		}
		if(stringBuilder.length()>0) {
			return stringBuilder.substring(1);
		}
		return "";
	}

	/**
	 * 本地查找
	 */
	public static User getContact(String userCode)
	{
		return getContact(userCode, false);
	}
	
	/**
	 * 本地查找
	 */
	public static EMOrgAddress getUser(String userCode)
	{
		return getUser(userCode, true);
	}

	public static EMOrgAddress getUserForConversation(String code)
	{
		return getUser(code, true);
	}
	
	/**
	 * 本地查找
	 */
	private static User getContact(final String code, boolean isChat)
	{
		// Called for its side effect of loading allUserMap before the lookup.
		getContactList();
		User user = null;
        if (allUserMap != null && allUserMap.containsKey(code))
        {
			user = allUserMap.get(code);
		}
		
		// Only chat lookups create a placeholder holding just the code and id, and fetch the rest
		// on a new thread. The public getContact passes false, so it returns null for unknown
		// users.
		if (null == user && isChat)
		{
			user = new User();
			user.setCode(code);
			user.setId(code);
			/**
			 * 从服务器上取
			 */
			final EMContact contact1 = user;
			new Thread()
			{
				@Override
				public void run()
				{
					EMContactManager.loadContactFromRemote(contact1, new CmdCallback()
					{

						@Override
						public void onSuccess(OutBean outBean)
						{
							if(outBean == null) return;
							Bean user = outBean.getBean("_DATA_");
							if(user == null || user.isEmpty(EMContact.USER_CODE)) return;
							// Once the fetched data has been merged into the caches, views are
							// told to redraw the name.
							emitConversationNicknameChange(code);
							emitChatNicknameChange(code);

						}

						@Override
						public void onError(OutBean outBean)
						{

						}
					});

				}
			}.start();

		}
		return user;
	}
	
	/**
	 * 本地查找
	 */
	private static EMOrgAddress getUser(final String code, boolean isChat)
	{
		// Checks the in-memory organization cache first, then the local OrgAddrDao table, and only
		// then the server.
		EMOrgAddress moa = EMorgManager.instance().getEmOrgAddress(code);
		if(!moa.isEmpty()) return moa;
		Bean moa0 = com.melmeza.function.dao.OrgAddrDao.get(code);
		if (null == moa0 && isChat)
		{
			/**
			 * 从服务器上取
			 */
			final EMOrgAddress contact1 = new EMOrgAddress();
			contact1.setOrgAddId(code); 
			contact1.setId(code);
			// The fetch is posted to the handler from EchatAppUtil, and the placeholder is
			// returned at once. The broadcasts are sent only when the handler receives message
			// code 12.
			EchatAppUtil.getHandler().post(new Runnable() {
				@Override
				public void run() {
					OrgAddressMgr.findUser(code, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 12)
							{
								emitConversationNicknameChange(code);
								emitChatNicknameChange(code);
							}
						}
					});
				}
			});
			return contact1;
		}
		EMOrgAddress user = new EMOrgAddress(moa0);
		return user;
	}
	
	/**
	 * Both emit methods send the same broadcast, carrying the user's full id as FULL_ID.
	 */
	private static void emitConversationNicknameChange(String code)
	{
		//发送人昵称修改广播
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACT_NICKNAME_CHANGE);
		String fullId = IDUtils.getFullId(code, IDUtils.IDType.TYPE_USER);
		intent.putExtra("FULL_ID", fullId);
		EchatAppUtil.getAppContext().sendBroadcast(intent);
	}
	
	private static void emitChatNicknameChange(String code)
	{
		//发送人昵称修改广播
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACT_NICKNAME_CHANGE);
		String fullId = IDUtils.getFullId(code, IDUtils.IDType.TYPE_USER);
		intent.putExtra("FULL_ID", fullId);
		EchatAppUtil.getAppContext().sendBroadcast(intent);		
	}

	public void appenAllFromServer(final CmdCallback callback)
	{
		// Sends the stored last-modified stamps for friends and groups; a stamp with no stored
		// value is left out of the request.
		String[] keyAll = new String[] { KeyValueMgr.FRIENDS_LASTMODIFIED, KeyValueMgr.GROUPS_LASTMODIFIED};
		Bean parames = getAppendAllParams(keyAll);
		// The request time is stored under ORG_FRIENDS before the response arrives, so it is set
		// even if the request fails.
		TimeIntervalValidator.putCurrentTime("ORG_FRIENDS");
		
		ShortConnection.doAct("CC_ADDRESS_LIST", "appendAll", parames, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				// The group list and the new groups timestamp are passed to EMGroupManager before
				// the callback reports success.
				List<Bean> groupList = outBean.getList("Groups");
				String groupsLastmodified = outBean.getStr(KeyValueMgr.GROUPS_LASTMODIFIED);
				EMGroupManager.getInstance().appendGroups(groupList, groupsLastmodified);
				
				CmdCallbackUtils.success(callback, "");

			}
			@Override
			public void onError(OutBean outBean)
			{
				CmdCallbackUtils.error(callback, outBean.getRealErrorMsg());
			}
		});
	}
	
}
