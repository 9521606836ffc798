/*
 * Builds request beans for an app-store backend and sends them with ShortConnection.doAct, each
 * method choosing a service ("CC_APP_APPSTORE" or "CC_APP_BBS") and an action (query, save,
 * addUpvote, delUpvote). Every one of these requests adds the session user code, and every one
 * passes the success or error result unchanged to the caller's handler. Two methods send nothing.
 * insert maps a ShopInfoEntity into an EMAppDef and saves it through AppDefMgr, and getAppEntity
 * turns one result row bean into a ShopInfoEntity.
 */
package com.melmeza.cochat.shopcenter.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;

public class AppCenterManager {
	/**
	 * Page sizes sent as SHOWNUM: getAppList2 uses SHOWNUM2 (500), while getAppList1 and
	 * getApplyDiscussList use SHOWNUM (50).
	 */
	public static final int SHOWNUM2 = 500;
	public static final int SHOWNUM = 50;
	public static final int SHOWNUMS = 100;

	/**
	 * Shared app-list query behind getAppList1 and getAppList2. nowPage and showNum go to the
	 * server as given, with no range check here.
	 */
	private static void getAppList(boolean collected, int nowPage, int showNum, final ShortConnHandler handler) {
		Bean bean = new Bean();
		bean.set("APPNAME", "aaa");
		bean.set("USERCODE", EMSessionManager.getUserCode());
		// When collected is false, the SCOPE key is left out entirely rather than set to some
		// other value.
		if (collected) {
			bean.set("SCOPE", "changed");
		}
		bean.set("NOWPAGE", nowPage);
		bean.set("SHOWNUM", showNum);

		// The wrapper handler only forwards, so handler must be non-null; it is first dereferenced
		// when the reply arrives, not at call time.
		ShortConnection.doAct("CC_APP_APPSTORE", "query", bean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean result) {
				handler.onSuccess(result);
			}

			@Override
			public void onError(OutBean errMsg) {
				handler.onError(errMsg);
			}
		});
	}

	/**
	 * The same shop ID fills both APP_ID and APP_CODE, and the access type, group, flag and column
	 * are fixed values. The object is saved before it is returned, so the caller gets back the
	 * instance that was stored.
	 */
	public static EMAppDef insert(ShopInfoEntity shopInfo) {
		EMAppDef app = new EMAppDef();
		app.set("APP_ID", shopInfo.getID());
		app.set("APP_CODE", shopInfo.getID());
		app.set("ACCESS_URL", shopInfo.getAPP_URL());
		app.set("NAME", shopInfo.getAPP_NAME());
		app.set("IMG", shopInfo.getAPP_IMG());
		app.set("APP_DESC", shopInfo.getDESCRIBE());
		app.set("ACCESS_TYPE", "LINK");
		app.set("APP_SORT", shopInfo.getAPP_SORT());
		app.set("GROUP_NUM", "500");
		app.set("S_FLAG", "1");
		app.set("COL", "WF");
		AppDefMgr.instance().save(app);

		return app;
	}

	/**
	 * @param collected
	 *            是否包含收藏的应用
	 * @param nowPage
	 *            当前页数
	 * @param handler
	 */
	public static void getAppList1(boolean collected, int nowPage, final ShortConnHandler handler) {
		getAppList(collected, nowPage, SHOWNUM, handler);
	}

	public static void getAppList2(boolean collected, int nowPage, final ShortConnHandler handler) {
		getAppList(collected, nowPage, SHOWNUM2, handler);
	}

	/**
	 * Copies eight string fields. UPVOTE_TOTAL, VOTED and APP_SORT are not read, so an entity
	 * built here keeps whatever values those fields start with.
	 */
	public static ShopInfoEntity getAppEntity(Bean data) {
		ShopInfoEntity entity = new ShopInfoEntity();
		entity.setAPP_IMG(data.getStr("APP_IMG"));
		entity.setAPP_NAME(data.getStr("APP_NAME"));
		entity.setDESCRIBE(data.getStr("DESCRIBE"));
		entity.setDOWN_TOTAL(data.getStr("DOWN_TOTAL"));
		entity.setAPP_URL(data.getStr("APP_URL"));
		entity.setAPP_TYPE_ID(data.getStr("APP_TYPE_ID"));
		entity.setCHANGED(data.getStr("CHANGED"));
		entity.setID(data.getStr("ID"));

		return entity;
	}

	/**
	 * @param APPNAME
	 *            应用名称
	 * @param APP_ID
	 *            应用id
	 * @param CTX
	 *            评论的内容
	 * @param handler
	 */
	public static void getAddApplyDiscuss(String APPNAME, String APP_ID, String CTX, final ShortConnHandler handler) {
		// Comment text goes under CTX. The app id is keyed APP_ID here, while the comment-list
		// query sends it as APPID.
		Bean bean = new Bean();
		bean.set("APPNAME", APPNAME);
		bean.set("APP_ID", APP_ID);
		bean.set("CTX", CTX);
		bean.set("USERCODE", EMSessionManager.getUserCode());

		ShortConnection.doAct("CC_APP_BBS", "save", bean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean result) {
				handler.onSuccess(result);
			}

			@Override
			public void onError(OutBean errMsg) {
				handler.onError(errMsg);
			}

		});
	}

	/**
	 * 获取评论的列表
	 * 
	 * @param APPNAME
	 *            应用名称
	 * @param APPID
	 *            应用id
	 * @param NOWPAGE
	 *            当前页数
	 * @param handler
	 */
	public static void getApplyDiscussList(String APPNAME, String APPID, int NOWPAGE, final ShortConnHandler handler) {
		Bean bean = new Bean();
		bean.set("APPNAME", APPNAME);
		bean.set("APPID", APPID);
		bean.set("USERCODE", EMSessionManager.getUserCode());
		bean.set("NOWPAGE", NOWPAGE);
		// The comment list always asks for pages of SHOWNUM (50) rows.
		bean.set("SHOWNUM", SHOWNUM);

		ShortConnection.doAct("CC_APP_BBS", "query", bean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean result) {
				handler.onSuccess(result);
			}

			@Override
			public void onError(OutBean errMsg) {
				handler.onError(errMsg);
			}

		});
	}

	/**
	 * 点赞
	 * 
	 * @param BBSID
	 *            对应需要点赞的评论id
	 * @param handler
	 */
	public static void getDiscussZAN(String BBSID, final ShortConnHandler handler) {
		Bean bean = new Bean();
		bean.set("BBSID", BBSID);
		bean.set("USERCODE", EMSessionManager.getUserCode());

		// Upvotes one comment, identified by BBSID. The upvote for a whole app goes to
		// CC_APP_APPSTORE instead, as sent by ApplyDetailActivity.
		ShortConnection.doAct("CC_APP_BBS", "addUpvote", bean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean result) {
				handler.onSuccess(result);
			}

			@Override
			public void onError(OutBean errMsg) {
				handler.onError(errMsg);
			}

		});
	}

	/**
	 * 取消点赞
	 * 
	 * @param BBSID
	 *            对应需要取消点赞的评论id
	 * @param handler
	 */
	public static void getCancelDiscussZAN(String BBSID, final ShortConnHandler handler) {
		Bean bean = new Bean();
		bean.set("BBSID", BBSID);
		bean.set("USERCODE", EMSessionManager.getUserCode());

		// Inverse of getDiscussZAN, using the same BBSID and user code keys.
		ShortConnection.doAct("CC_APP_BBS", "delUpvote", bean, new ShortConnHandler() {

			@Override
			public void onSuccess(OutBean result) {
				handler.onSuccess(result);
			}

			@Override
			public void onError(OutBean errMsg) {
				handler.onError(errMsg);
			}

		});
	}
}
