/*
 * Keeps one new-friends notification as a JSON string in the key-value store, and syncs the friend
 * list from the server. getNotify and saveNotify convert between that string and a Bean. The
 * append, refresh, delete and clear methods rewrite sender, name, message and count while holding
 * a lock on TAG, so their read-modify-write steps do not interleave. queryFriend sends the last
 * stored friends version, applies each returned ADD or DELETE to the local user table, stores the
 * new version and then forwards the reply.
 */
package com.melmeza.function.user.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.UserDao;

import java.util.List;

public class NewFriendsMgr {
	private final static String TAG = "NewFriendsMgr";
	public final static String MSG_CONTENT = "MSG";
	public final static String USER_CODE = "CODE";
	public final static String USER_NAME = "NAME";
	public final static String MSG_COUNT = "COUNT";
	public final static String ACTION = "ACTION";
	public final static String ADD = "ADD";
	public final static String DELETE = "DELETE";
	public final static String FRIEND_USER_CODE = "FRIEND_USER_CODE";
	public final static String DATA = "DATA";
	public final static String VERSION = "VERSION";
	
	//通知广播频道
	public final static String BROADCAST_NEW_FRIENDS = "echat.broadcast.new_friends";
	//版本通知广播频道
		public final static String BROADCAST_VERSION = "echat.broadcast.version";
	
	/**
	 * 获取最新通知
	 * @return
	 */
	public static Bean getNotify(){
		String val=KeyValueMgr.getValue(KeyValueMgr.NEW_FRIENDS_NOTIFY_MSG);
		// An empty stored string means there is no notification. saveNotify(null) writes exactly
		// that, so after clearing this returns null.
		if(StringUtils.isEmpty(val)){
			return null;
		}
		
		try{
			return JsonUtils.toBean(val);
		}catch(Exception e){
			// A stored value that fails to parse is logged and treated as no notification.
			EMLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * 保存最新通知
	 * @param info 通知信息
	 */
	private static void saveNotify(Bean info){
		String val = "";
		if(info != null){
			val = JsonUtils.toJson(info);
		}
		
		KeyValueMgr.saveValue(KeyValueMgr.NEW_FRIENDS_NOTIFY_MSG, val);
	}
	
	/**
	 * 更新新朋友通知，累计加1
	 * @param userCode 当前的用户ID
	 * @param msg		更新消息
	 */
	public static void appendNotify(String userCode,String userName, String msg){
		synchronized(TAG){
			Bean info = getNotify();
			if(info == null){
				info = new Bean();
			}
			info.set(USER_CODE, userCode);
			info.set(USER_NAME, userName);
			info.set(MSG_CONTENT, msg);
			//数据库中查询出来的加好友群发的数量
			UserDao userDao = new UserDao();
			int count = userDao.getacceptCount();
			// The count is the database count plus one, not the stored count. For example, a
			// database count of 3 stores 4.
			info.set(MSG_COUNT, count + 1);
			
			saveNotify(info);
		}
	}
	
	/**
	 * 刷新新朋友通知，累计数量按数据库重新计算
	 * @param userCode 当前的用户ID
	 * @param msg		更新消息
	 */
	public static void refreshNotify(String userCode,String userName, String msg){
		synchronized(TAG){
			Bean info = getNotify();
			if(info == null){
				info = new Bean();
			}
			info.set(USER_CODE, userCode);
			info.set(USER_NAME, userName);
			info.set(MSG_CONTENT, msg);
			//数据库中查询出来的加好友群发的数量
			UserDao userDao = new UserDao();
			int count = userDao.getacceptCount();
			// Unlike appendNotify, the stored count is exactly the database count, with no
			// increment.
			info.set(MSG_COUNT, count);
			
			saveNotify(info);
		}
	}
	
	/**
	 * 删除好友申请成功，累计减1
	 * @param userCode 当前的用户ID
	 * @param msg		更新消息
	 */
	public static void delNotify(String userCode,String userName, String msg){
		synchronized(TAG){
			Bean info = getNotify();
			if(info == null){
				info = new Bean();
			}
			info.set(USER_CODE, userCode);
			info.set(USER_NAME, userName);
			info.set(MSG_CONTENT, msg);
			// Here the count comes from the stored notification, not the database. It stays at 0
			// instead of going negative.
			int count = info.getInt(MSG_COUNT);
			if(count > 0){
				count = count - 1;
			}
			info.set(MSG_COUNT, count);
			
			saveNotify(info);
		}
	}
	
	/**
	 * 清空通知信息
	 */
	public static void clearNotify(){
		synchronized(TAG){
			saveNotify(null);
		}
	}


	/**
	 * <p>描    述：查询好友接口
	 */
	public static void queryFriend(final ShortConnHandler handler) {
		Bean bean = new Bean();
		bean.set(VERSION, KeyValueMgr.getValue(KeyValueMgr.USER_GOOD_FRIENDS));
		ShortConnection.doAct("CC_USER_FRIENDS", "queryFriend", bean, new ShortConnHandler() {
			
			@Override
			public void onSuccess(OutBean outBean) {
				String version = outBean.getStr(VERSION);
				// An empty version in the reply leaves the previous one stored, so the next
				// request sends it again.
				if(StringUtils.isNotEmpty(version)){
					KeyValueMgr.saveValue(KeyValueMgr.USER_GOOD_FRIENDS, version);
				}
				UserDao userDao = new UserDao();
				List<Bean> dataList = outBean.getDataList();
				for(Bean bean : dataList) {
					String action = bean.getStr(ACTION);
					Bean saveBean = JsonUtils.toBean(bean.getStr(DATA));
					// The short name is stored upper-cased before the save.
					saveBean.set("USER_SHORT_NAME", saveBean.getStr("USER_SHORT_NAME").toUpperCase());
					if(action.equals(ADD)) {
						userDao.save(saveBean);
					} else if(action.equals(DELETE)) {
						// Deletion is keyed by FRIEND_USER_CODE taken from the DATA payload.
						userDao.delete(saveBean.getStr(FRIEND_USER_CODE));
					}
					
				}
				// The caller's handler is optional and is called only after every entry has been
				// applied locally.
				if( null != handler){
					handler.onSuccess(outBean);
				}
			}
			
			@Override
			public void onError(OutBean outBean) {
				if( null != handler){
					handler.onError(outBean);
				}
				
			}
		});
	}
}
