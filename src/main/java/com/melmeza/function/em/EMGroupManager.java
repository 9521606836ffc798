/*
 * Keeps a static, insertion-ordered map of groups keyed by group code. The map is filled from the
 * local group table and kept in step with the server through ShortConnection calls on two
 * services. Remote operations send a Bean, and their success handlers write the reply through
 * saveToLocal. saveToLocal saves to the database, re-reads the row, merges into or adds to the
 * cache, and may broadcast a conversation refresh. Readers fall back to the database when the
 * cache misses, and getGroupForConversatioin starts a server reload when that also finds nothing.
 */
package com.melmeza.function.em;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.GroupDao;
import com.melmeza.function.dao.GroupMemberDao;
import com.melmeza.function.groups.EMGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * EM群组操作
 */
public class EMGroupManager {

	private static String TAG = "group";
	/**
	 * Service for group-level server actions: create, get, rename, manage type, and add or remove
	 * members.
	 */
	private static String GROUP_SERV = "CC_ORG_GROUP";
	/**
	 * Service for per-member actions: quitting, admin rights and personal settings.
	 */
	private static String GROUP_USER_SERV = "CC_ORG_GROUP_USER";
	
	// 群组信息
	private static LinkedHashMap<String, EMGroup> _cachedGroups = new LinkedHashMap<String, EMGroup>();

	/**
	 * Created eagerly; the instance methods share the same static cache as the static ones.
	 */
	private static EMGroupManager instance = new EMGroupManager();
	/**
	 * It's to record all on loading data's code.
	 */
	private static Map<String, Integer> loadindGroupCodes = new ConcurrentHashMap<String, Integer>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * Checked by syncLoadGroups to skip the database read; cleanCache resets it to false.
	 */
	private boolean allGroupLoaded = false;
	/**
	 * Synchronized so two rebuilds cannot run at once. It reads every group row with an empty
	 * query and builds a fresh map keyed by code, in row order.
	 */
	private synchronized void syncLoadGroups(EMCallBack callback){
		// When the flag is set, only the callback is notified and the database is not touched.
		if(allGroupLoaded){
			if(callback != null){
				callback.onSuccess();
			}
			return;
		}
		
		GroupDao dao = new GroupDao();
		SqlBean sqlBean = new SqlBean();
		List<Bean> list = dao.finds(sqlBean);
		int count = list.size();
		LinkedHashMap<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
		for(int i=0;i<count;i++){
			Bean bean = list.get(i);
			EMGroup g = new EMGroup(bean);
			groups.put(g.getCode(), g);
		}
		
		// Replacing the whole map drops entries that lived only in memory, such as ones added by
		// createOrUpdateLocalGroup without a database row.
		_cachedGroups = groups;
	}
	
	/**
	 * 圈子有新消息时，应当把圈子排到最前（保存到_cacheGroups的顶部），此处传入参考部分加载的群
	 * 
	 * @param code
	 */
	public void groupOrderChange(String code) {
		if (StringUtils.isEmpty(code))
			return;
		code = IDUtils.getId(code); // 确保groupCode中不携带群标识

		// Removing then re-putting moves the key to the end of the LinkedHashMap order, because a
		// plain put on an existing key keeps its old position. For example, order [a,b,c] with
		// code b becomes [a,c,b].
		EMGroup g = _cachedGroups.get(code);
		if (g != null) {
			_cachedGroups.remove(code);
			_cachedGroups.put(code, g);
		}
	}

	/**
	 * 返回全部有效的群列表。
	 * @return
	 */
	public static List<EMGroup> getAllValidGroups(){
		List<EMGroup> result = new ArrayList<EMGroup>();
		Collection<EMGroup> all = _cachedGroups.values();
		for (EMGroup eg : all) {
			// Only S_FLAG 1 passes; 2, which reloads and local quits set when the user is not a
			// member, is skipped.
			if(eg.getInt("S_FLAG") == 1){
				result.add(eg);
			}
		}
		return result;
	}

	/**
	 * Looks up the cache with the code as given, but queries the database with
	 * IDUtils.getId(groupCode). A miss in both wraps an empty Bean, so the result is never null
	 * and absence shows as an empty code. A database hit is not added to the cache.
	 */
	public static EMGroup getGroup(String groupCode) {
		EMGroup group = _cachedGroups.get(groupCode);
		if(group == null){
			Bean groupDB = new GroupDao().find(IDUtils.getId(groupCode));
			if(groupDB == null){
				groupDB = new Bean();
			}
			group = new EMGroup(groupDB);
		}
		return group;
	}

	// 在获取Group时，优先从DB中读取，如果DB这里没有，就从网络中读取。
	public static EMGroup getGroupForConversatioin(String code) {
		EMGroup result = getGroup(code);
		// The empty group is returned at once while the reload, which has no callback, runs.
		if (result == null || StringUtils.isEmpty(result.getCode())) {
			reloadGroupFromServer(code, null, null);
		}
		return result;
	}
	
	public static final String BROADCAST_ACT_NICKNAME_CHANGE = "melmeza_conversation_nickname_change";
	/**
	 * Broadcasts the full group id so listeners can refresh the conversation's shown name.
	 */
	private static void emitConversatioinChange(String groupCode){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACT_NICKNAME_CHANGE);
		groupCode = IDUtils.getFullId(groupCode, IDUtils.IDType.TYPE_GROUP);
		intent.putExtra("FULL_ID", groupCode);
		EchatAppUtil.getAppContext().sendBroadcast(intent);
	}

	public void loadAllGroups() {
		syncLoadGroups(null);
	}
	
	/**
	 * Saves a server batch, records lastMtime as the groups' last-modified marker when given, then
	 * rebuilds the cache from the database. Null or empty input writes nothing.
	 */
	public void appendGroups(List<Bean> gList, String lastMtime){
		if (gList == null || gList.size() == 0)
			return;
		GroupDao dao = new GroupDao();
		dao.batchSaveEfficient(gList);
		if (StringUtils.isNotEmpty(lastMtime))
			KeyValueMgr.saveValue(KeyValueMgr.GROUPS_LASTMODIFIED, lastMtime);
		
		syncLoadGroups(null);
	}

	public static void createGroup(List<String> userCodes, List<String> userNames,
			final CmdCallback callback) {
		
		Bean bean = new Bean();
		// Member codes go to the server as one comma-joined string.
		bean.set("userCodes", Lang.listJoin(userCodes, ","));
		
		ShortConnection.doAct(GROUP_SERV, "createTempGroup", bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				Bean bean = (Bean) (outBean.getData());
				EMGroup group = new EMGroup(bean);
				// saveToLocal may already cache a copy built from the database row; the next put
				// replaces it with this object.
				saveToLocal(group);
				getAllCachedGroups().put(group.getCode(), group);
				CmdCallbackUtils.success(callback, outBean);
			}
			
			@Override
			public void onError(OutBean outBean) {
				CmdCallbackUtils.error(callback, outBean);
			}
		});
	}

	/**
	 * Returns the live shared map, so callers' puts and removes change the cache itself.
	 */
	public static Map<String, EMGroup> getAllCachedGroups() {
		return _cachedGroups;
	}

	/**
	 * 注意实现逻辑和quitAndDeleteGroup相同。
	 * 退群：界面操作是在群中点上一级菜单，然后点【退出群】
	 * 删除：就是在群菜单页面，点【删除并退出】
	 * @param groupId
	 * @param handler
	 */
	public static void quiteLocalGroup(String groupId,
			CmdCallback handler) {
		// sqlite delete group
		EMGroupManager.deleteLocalGroup(groupId, true);
		
		//删除对话
		String chatId = IDUtils.getFullId(groupId, IDUtils.IDType.TYPE_GROUP);
		EMConversationManager.getInstance().deleteConversation(chatId, true);
		
		//清理当前群聊的消息列表
		EMMessageManager.getInstance().deleteAllMessage(chatId);
		
		// Success is reported synchronously with an empty payload, and no server call is made.
		CmdCallbackUtils.success(handler, "");
	}

	/**
	 * 注意实现逻辑和quiteLocalGroup相同。
	 * 退群：界面操作是在群中点上一级菜单，然后点【退出群】
	 * 删除：就是在群菜单页面，点【删除并退出】
	
	 * @param groupId
	 * @param handler
	 */
	public static void quitAndDeleteGroup(final String groupId,
			final CmdCallback handler) {
		// Only the cache is checked, so a group that has a database row but is not yet loaded is
		// reported as missing.
		EMGroup existGroup = getAllCachedGroups().get(groupId);
		EMLog.i("delgroup", groupId);
		if (existGroup == null) {
			CmdCallbackUtils.error(handler, "group doesn't exist in local:" + groupId);
			return;
		}

		// The try covers building and dispatching the request, not failures inside the handlers.
		try {
			
			Bean bean = new Bean();
			bean.setId(groupId);
			
			ShortConnection.doAct(GROUP_USER_SERV, "quitGroup", bean, new ShortConnHandler() {
				
				// Local deletion, conversation removal and message cleanup happen only after the
				// server confirms the quit.
				@Override
				public void onSuccess(OutBean outBean) {
					// sqlite delete group
					EMGroupManager.deleteLocalGroup(groupId, true);
					
					//删除对话
					String chatId = IDUtils.getFullId(groupId, IDUtils.IDType.TYPE_GROUP);
					EMConversationManager.getInstance().deleteConversation(chatId, true);
					
					//清理当前群聊的消息列表
					EMMessageManager.getInstance().deleteAllMessage(chatId);
					
					CmdCallbackUtils.success(handler, outBean);
				}
				
				@Override
				public void onError(OutBean outBean) {
					CmdCallbackUtils.error(handler, outBean);					
				}
			});
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
			CmdCallbackUtils.error(handler, e.getMessage());
		}
	}

	/**
	 * 本地删除群组；不从库中删除时，把当前用户移出群成员并标记为非成员。
	 * @param groupId
	 * @param deleteFromDB
	 */
	public static void deleteLocalGroup(String groupId, boolean deleteFromDB) {
		EMLog.d(TAG, "delete local group:" + groupId);
		try {

			// true removes the row and the cache entry; false keeps the row and marks the user as
			// a non-member.
			if (deleteFromDB) {
				GroupDao dao = new GroupDao();
				dao.delete(groupId);
				getAllCachedGroups().remove(groupId);
			} else {
				// getGroup never returns null, so this branch runs even for an unknown group,
				// which wraps an empty Bean.
				EMGroup group = getGroup(groupId);
				if (group != null) {
					// Only the code, the member list without the current user, and S_FLAG 2 are
					// written.
					group.removeMember(HxHelper.getInstance().getModel().getUserCode());
					Bean dbGroup = new Bean();
					dbGroup.set("GROUP_CODE", groupId);
					dbGroup.set("MEMBERLIST", group.getStr("MEMBERLIST"));
					dbGroup.set("S_FLAG", 2);
					saveToLocal(dbGroup);
				}
			}
		} catch (Exception e) {
			// Errors are only logged; the caller is not told.
			EMLog.e(TAG, e.getMessage(), e);
		}
	}

	public static void addMembers(final String groupId, List<String> userCodes, 
			List<String> userNames, final CmdCallback callback) {

		// Checked against the cache only, before any request is sent.
		EMGroup existGroup = getAllCachedGroups().get(groupId);
		if (existGroup == null) {
			CmdCallbackUtils.error(callback, "group doesn't exist in local:"
					 + groupId);
			return;
		}
		
		Bean bean = new Bean();
		bean.set("userCodes", Lang.listJoin(userCodes, ","));
		bean.setId(groupId);
		
		ShortConnection.doAct(GROUP_SERV, "addGroupUser", bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				// The group id is set on the reply so saveToLocal has a key to store it under.
				outBean.setId(groupId);
				EMGroupManager.saveToLocal(outBean);
				CmdCallbackUtils.success(callback, outBean);
			}
			
			@Override
			public void onError(OutBean outBean) {
				CmdCallbackUtils.error(callback, outBean);
				
			}
		});
	}

	/**
	 * 从群中删除指定的人员。
	 * 
	 * @param groupId
	 * @param userCodes
	 */
	public static void removeMembers(final String groupId,
			String userCodes, final CmdCallback callback) {
		EMGroup existGroup = getAllCachedGroups().get(groupId);
		if (existGroup == null) {
			CmdCallbackUtils.error(callback, "group doesn't exist in local:"
					 + groupId);
			return;
		}

		Bean bean = new Bean();
		bean.setId(groupId);
		// Here userCodes is already a comma-separated string, unlike the list in addMembers.
		bean.set("userCodes", userCodes);
		
		ShortConnection.doAct(GROUP_SERV, "removeGroupUser", bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				outBean.setId(groupId);
				EMGroupManager.saveToLocal(outBean);
				CmdCallbackUtils.success(callback, outBean);
			}
			
			@Override
			public void onError(OutBean outBean) {
				CmdCallbackUtils.error(callback, outBean);
			}
		});
	}

	/**
	 * 重新从服务器取群数据更新本地群信息
	 * 
	 * @param groupCode
	 */
	public static void reloadGroupFromServer(final String groupCode, final String mtime,
			final CmdCallback callback) {
		if (StringUtils.isEmpty(groupCode)) {
			CmdCallbackUtils.error(callback, "GroupId cann't be empty.");
			return;
		}
		
		// Check and insert share one lock, so only one request per code is in flight. A second
		// caller gets an "It was loadding." error instead of waiting.
		synchronized (loadindGroupCodes) {
			if (loadindGroupCodes.containsKey(groupCode)) {
				CmdCallbackUtils.error(callback, "It was loadding.");
				return;
			}
			// Only the key's presence matters; the value is never read.
			loadindGroupCodes.put(groupCode, 1);
		}
		
		Bean bean = new Bean();
		bean.set("_PK_", groupCode);
		// The mtime is sent only when given.
		if(StringUtils.isNotEmpty(mtime)){
			bean.set("S_MTIME", mtime);
		}
		ShortConnection.doAct(GROUP_SERV, "getGroup", bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				try {
					Bean groupBean = outBean.getBean("_DATA_");
					// A reply without a group code counts as an error; the finally block still
					// clears the loading mark.
					if (groupBean == null || groupBean.isEmpty("GROUP_CODE")) {
						CmdCallbackUtils.error(callback, outBean);
						return;
					}
					EMGroup group = new EMGroup(groupBean);
					// This flag makes saveToLocal broadcast a conversation change.
					group.set("_REFRESH_CONVERSATION", 1);
					// Membership of the last logged-in user sets S_FLAG to 1 or 2, which
					// getAllValidGroups filters on.
					if(group.containsMember(EMSessionManager.getInstance().getLastLoginUser())){
						group.set("S_FLAG", 1);
					}else{
						group.set("S_FLAG", 2);
					}
					saveToLocal(group);
					CmdCallbackUtils.success(callback, outBean);
					return;
				} catch (Exception ex) {
					CmdCallbackUtils.error(callback, ex.getMessage());
				} finally {
					// Runs on every exit from onSuccess, including the early return and
					// exceptions; onError clears the mark itself.
					loadindGroupCodes.remove(groupCode);
				}
			}
			
			@Override
			public void onError(OutBean outBean) {
				loadindGroupCodes.remove(groupCode);
				CmdCallbackUtils.error(callback, outBean);
			}
		});
	}

	/**
	 * Changes the cache only, with no database write. An existing object is updated in place
	 * through copyGroup, so references held elsewhere see the new data.
	 */
	public EMGroup createOrUpdateLocalGroup(EMGroup group) {
		EMGroup existGroup = getAllCachedGroups().get(group.getCode());
		if (existGroup != null) {
			existGroup.copyGroup(group);
			return existGroup;
		} else {
			getAllCachedGroups().put(group.getCode(), group);
			return group;
		}
	}

	/**
	 * The next syncLoadGroups call reads the database again.
	 */
	public void cleanCache() {
		_cachedGroups = new LinkedHashMap<String, EMGroup>();
		allGroupLoaded = false;
	}
	
	public static void saveNameToRemote(final String groupCode, final String groupName,final CmdCallback cmdCallback){
		final Bean bean = new Bean();
		bean.setId(groupCode);
		bean.set("GROUP_NAME", groupName);
		// The new name is sent under both GROUP_NAME and NAME.
		bean.set("NAME", groupName);
		ShortConnection.save(GROUP_SERV, bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				// After the save, the same request bean gets the code and the refresh flag, so
				// saveToLocal stores it and broadcasts.
				bean.set("GROUP_CODE", groupCode);
				bean.set("_REFRESH_CONVERSATION", 1);
				saveToLocal(bean);
				if(cmdCallback != null){
					cmdCallback.onSuccess(outBean);
				}
			}
			
			@Override
			public void onError(OutBean outBean) {
				EMLog.i("error","群名称修改失败");
				if(cmdCallback != null){
					cmdCallback.onError(outBean);
				}
			}
		});
	}
	
	/**
	 * handler must not be null. Both outcomes pass it a new empty OutBean, not the server's reply.
	 */
	public static void saveManageToRemote(final String groupCode, int manage, final ShortConnHandler handler){
		final Bean bean = new Bean();
		bean.setId(groupCode);
		bean.set("MTYPE", manage);
		ShortConnection.save(GROUP_SERV, bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				bean.set("GROUP_CODE", groupCode);
				bean.set("_REFRESH_CONVERSATION", 1);
				saveToLocal(bean);
				handler.onSuccess(new OutBean());
			}
			
			@Override
			public void onError(OutBean outBean) {
				EMLog.i("error","群管理方式修改失败");
				handler.onError(new OutBean());
			}
		});
	}
	
	/**
	 * Returns an empty Bean instead of null when the user has no member row.
	 */
	public static Bean getMyBean(String groupCode){
		GroupMemberDao dao = new GroupMemberDao();
		Bean meBean = dao.findMeBean(groupCode);
		if(meBean == null){
			return new Bean();
		}
		return meBean;
	}
	
	public static void saveToLocal(Bean bean){
		// A primary key, when present, overrides GROUP_CODE.
		if(bean.isNotEmpty("_PK_")){
			bean.set("GROUP_CODE", bean.getId());
		}
		// Without a group code nothing is saved or cached.
		if(bean.isEmpty("GROUP_CODE")){
			return;
		}
		String groupCode = bean.getStr("GROUP_CODE");
		GroupDao dao = new GroupDao();
		dao.save(bean);
		// The row is re-read so a newly cached group is built from the full stored row, not just
		// the partial bean.
		Bean retval = dao.find(groupCode);
		if (retval != null) {
			EMGroup existGroup = _cachedGroups.get(groupCode);
			if (existGroup != null) {
				// 去除消息和时间列
				bean.remove("_MSG_").remove("_TIME_");
				// When the bean carries a member list, the cached group's members are reloaded.
				if(bean.isNotEmpty("MEMBERLIST")){
					existGroup.reloadMembers();
				}
				// Merges only the fields in the bean, so cached fields it lacks are kept.
				existGroup.putAll(bean);
			} else {
				EMGroup newGroup = new EMGroup(retval);
				_cachedGroups.put(groupCode, newGroup);
			}
			
			// Only flagged saves broadcast. A member change also drops the cached group icon so it
			// is rebuilt.
			if(bean.isNotEmpty("_REFRESH_CONVERSATION")){
				if(bean.isNotEmpty("MEMBERLIST")){
					//删除本地群组头像缓存
					ImagebaseUtils.removeGroupIcon(groupCode);
				}
				
				emitConversatioinChange(groupCode);
			}
		}
	}
	
	/**
	 * Grants admin (GU_ADMIN 1) to the listed users. On success ADMINS is stored locally; on error
	 * nothing happens and the caller is not told.
	 */
	public static void saveAdminsToRemote(final String groupCode, final String adminUserCodes){
		Bean bean = new Bean();
		bean.set("GU_ADMIN", 1);
		bean.set("GROUP_ID", groupCode);
		bean.set("USER_CODES", adminUserCodes);
		ShortConnection.doAct(GROUP_USER_SERV, "updateRight", bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				Bean group = new Bean();
				group.setId(groupCode);
				group.set("GROUP_CODE", groupCode);
				group.set("ADMINS", adminUserCodes);
				saveToLocal(group);
			}
			
			@Override
			public void onError(OutBean outBean) {
				
			}
		});
	}
	
	///blockType: 要修改的设置项
	public static void saveSettingToRemote(final String groupCode, final String blockType, final int value, final ShortConnHandler handler){
		final Bean bean = new Bean();
		bean.set("GROUP_ID", groupCode);
		bean.set("GROUP_CODE", groupCode);
		// The group name is read from the local row, which must exist for this to work.
		bean.set("GROUP_NAME", new GroupDao().find(groupCode).getStr("GROUP_NAME"));
		// blockType is used as the column name, for example GU_ALERT with value 2 to block alerts.
		bean.set(blockType, value);
		ShortConnection.doAct(GROUP_USER_SERV, "updateSetting", bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				Bean group = new Bean();
				// The local save reuses the request fields, so the setting lands in the group row
				// under the blockType column.
				group.copyFrom(bean);
				saveToLocal(group);
				handler.onSuccess(outBean);
			}
			
			@Override
			public void onError(OutBean outBean) {
				handler.onError(outBean);
			}
		});
	}
	
	/**
	 * Queries the database directly, not the cache, for groups with GROUP_SHOW 1 and S_FLAG 1.
	 */
	public static List<EMGroup> getSaveToContactList(){
		List<EMGroup> retval = new ArrayList<EMGroup>();
		
		SqlBean sqlBean = new SqlBean();
		sqlBean.and(EMGroupMe.GROUP_SHOW, 1);
		sqlBean.and(EMGroupMe.S_FLAG, 1);
		List<Bean> beanList = new GroupDao().finds(sqlBean);
		
		for (Bean bean : beanList) {
			EMGroup group = new EMGroup(bean);
			retval.add(group);
		}
		return retval;
	}
}
