/*
 * Answers privacy permission checks from a per-user permission code string, reads users and
 * pending friend applications from the local user table, and fetches a user's moments album from
 * the server. Before the caller's handler sees an album reply, albumOutBean reduces it to at most
 * four thumbnail entries.
 */
package com.melmeza.function.user.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dao.UserDao;
import com.melmeza.function.domain.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName:: UserMgr 
 * @Description: 处理用户权限、好友及朋友圈相册信息
 */
public class UserMgr {
	// 隐私保护权限控制
	public static final String USER_WHITE_LIST = "USER_WHITE_LIST";
	public static final String USER_CHAT = "USER_CHAT";
	public static final String USER_ENTER_GROUP = "USER_ENTER_GROUP";
	public static final String USER_PRIVATE_INFO = "USER_PRIVATE_INFO";
	public static final String PERMISSION_CODE = "PERMISSION_CODE";
	/**
	 * These are UF_FLAG values. FLAG_ACCEPTING and FLAG_WAITTING are the two that findApplys
	 * selects.
	 */
	public static final int FLAG_ME = 0;
	public static final int FLAG_FRIENDS = 1;

	/** 没有关系 */
	public static final int FLAG_NONE = 2;

	/** 别人申请中 */
	public static final int FLAG_ACCEPTING = 3;

	/** 别人申请对方等待中 */
	public static final int FLAG_WAITTING = 4;

	/** 朋友圈数据类型 */
	public static final String TYPE = "TYPE";

	/** 图片 */
	public static final String image = "image";
	/** 视频 */
	public static final String video = "video";
	/** 参数图片 */
	public static final String IMAGES = "IMAGES";
	/** 文件列表 */
	public static final String FILES = "FILES";
	/** 图片 */
	public static final String IMG = "IMG";
	/** 视频第一帧图片ID */
	public static final String FIRST_IMAGE_ID = "FIRST_IMAGE_ID";

	/**
	 * 判断是否拥有权限
	 * 
	 * @param perssionCode
	 * @param tag
	 * @return boolean 对应位为0时返回false表示没有权限，否则为拥有权限
	 */
	public static boolean isPerssion(String perssionCode, String tag) {
		// Permission is granted when the code or tag is missing. It is also granted for an unknown
		// tag, a code too short for the tag's position, or a non-numeric character, through the
		// empty-string branch or the catch below.
		if (StringUtils.isEmpty(perssionCode) || StringUtils.isEmpty(tag)) {
			return true;
		}
		try {
			String str = "";
			// Each tag reads one character: position 0 for white list, 1 for enter group, 2 for
			// chat, 3 for private info. For code "1010", USER_CHAT reads "1" and grants, while
			// USER_ENTER_GROUP reads "0" and denies.
			switch (tag) {
			case UserMgr.USER_WHITE_LIST:
				str = perssionCode.substring(0, 1);
				break;
			case UserMgr.USER_CHAT:
				str = perssionCode.substring(2, 3);
				break;

			case UserMgr.USER_ENTER_GROUP:
				str = perssionCode.substring(1, 2);
				break;

			case UserMgr.USER_PRIVATE_INFO:
				str = perssionCode.substring(3, 4);
				break;
			}
			if (StringUtils.isNotEmpty(str)) {
				int parseInt = Integer.parseInt(str);
				if (parseInt > 0) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 获取所有用户
	 * 
	 * @return
	 */
	public static List<User> findAllUsers() {
		List<User> result = new ArrayList<User>();
		UserDao dao = new UserDao();
		// No conditions are added to this query, unlike findApplys.
		SqlBean sql = new SqlBean();
		List<Bean> list = dao.finds(sql);
		for (Bean bean : list) {
			User user = new User(bean);
			result.add(user);
		}
		return result;
	}

	/**
	 * 获取申请中的数据
	 * 
	 * @return
	 */
	public static List<User> findApplys() {
		List<User> result = new ArrayList<User>();
		SqlBean sql = new SqlBean();
		// Selects pending applications in either direction, newest change first by S_MTIME.
		sql.andIn("UF_FLAG", FLAG_ACCEPTING, FLAG_WAITTING);
		sql.desc("S_MTIME");
		UserDao dao = new UserDao();
		List<Bean> list = dao.finds(sql);
		for (Bean bean : list) {
			User user = new User(bean);
			result.add(user);
		}
		return result;
	}


	/**
	 * 朋友圈相册
	 * 
	 * @param userCode
	 *            用户编码
	 * @param handler
	 *            回传
	 */
	public static void getUserFeeds(String userCode,
			final ShortConnHandler handler) {

		Bean param = new Bean();
		param.put("USER_CODE", userCode);
		param.put("VERSION", "");
		param.put("THUMB ", 1);// 是否需要缩略图

		ShortConnection.doAct("CC_COMM_MOMENT", "getUserFeeds", param,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {

						// 数据处理
						handler.onSuccess(albumOutBean(outBean));

					}

					@Override
					public void onError(OutBean outBean) {
						handler.onError(outBean);
					}
				});

	}

	/**
	 * Builds the album preview by walking the feed entries in order and collecting up to four
	 * entries, each with an image ID under IMG and its TYPE. A video adds its first file's
	 * FIRST_IMAGE_ID, and an image entry adds each comma-separated ID in IMAGES; other types add
	 * nothing. For feeds image "a,b,c", video v and image "d", the result is a, b, c and v's first
	 * frame, and "d" is skipped.
	 */
	private static OutBean albumOutBean(OutBean outBean) {
		List<Bean> newList = new ArrayList<Bean>();
		OutBean myBean = new OutBean();

		// Any exception ends the walk but keeps the entries already gathered.
		try {
			List<Bean> dataList = outBean.getDataList();

			for (Bean bean : dataList) {

				// Once four entries are collected, later feed entries are passed over without
				// being read.
				if (newList.size() < 4) {

					String type = bean.getStr(UserMgr.TYPE);
					// 视频
					if (type.equals(UserMgr.video)) {
						Bean videoBean = new Bean();
						List<Bean> imgList = bean.getList(UserMgr.FILES);// 视频列表第一个对象的IMG信息
						String firstImgId = imgList.get(0).getStr(
								UserMgr.FIRST_IMAGE_ID);// 视频第一帧图片ID
						videoBean.set(UserMgr.IMG, firstImgId);
						videoBean.set(UserMgr.TYPE, UserMgr.video);

						newList.add(videoBean);
						continue;
					}
					// 图片
					if (type.equals(UserMgr.image)) {
						String imgId = bean.getStr(UserMgr.IMAGES);// 图片ID

						// 截取
						// 处理多张图片问题，前四张 截取，多了不要
						if (imgId.contains(",")) {
							String[] imgIdStr = imgId.split(",");
							
							for (int i = 0; i < imgIdStr.length; i++) {
								// The limit is checked for each ID, so a multi-image entry can
								// stop part-way.
								if(newList.size()<4){
									Bean imgBaenOne = new Bean();
									imgBaenOne.set(UserMgr.IMG, imgIdStr[i]);
									imgBaenOne.set(UserMgr.TYPE, UserMgr.image);
									newList.add(imgBaenOne);
								}
							}
							continue;
						}
						Bean imgBaenTwo = new Bean();
						imgBaenTwo.set(UserMgr.IMG, imgId);
						imgBaenTwo.set(UserMgr.TYPE, UserMgr.image);
						newList.add(imgBaenTwo);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The list goes out as its string form under _DATA_, not as the reply's data list.
		myBean.set("_DATA_", newList.toString());

		return myBean;
	}
}
