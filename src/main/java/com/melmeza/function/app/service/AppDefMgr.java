/*
 * Keeps a single shared cache of app definitions keyed by APP_ID, backed by a local table through
 * AppDefDao and refreshed from server actions through ShortConnection. Remote calls are
 * asynchronous, and their success handlers write rows to the table before they call the caller's
 * CmdCallback. After writing, they either refresh one cache entry through save or rebuild the
 * whole cache through reloadDBDatas. Every lookup that returns a list of EMAppDef reads only the
 * in-memory cache, filters on string fields and usually orders by group and sort numbers;
 * getGroupedData turns one such list into a flat list with title rows for an app-center screen.
 * Top-chat and notification settings go to the server first and are stored locally only after
 * success.
 */
package com.melmeza.function.app.service;

import android.content.Intent;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TimeIntervalValidator;
import com.melmeza.function.R;
import com.melmeza.function.app.dao.AppDefDao;
import com.melmeza.function.base.DataCacheService;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDefMgr extends DataCacheService<EMAppDef> {

	/**
	 * Suffix appended to the user code to form the SharedKeyValueMgr key under which isNewVersion
	 * keeps the last seen device app version.
	 */
	public static final String APPS_APP_VERSION = "ANDY_VIEW_APP_VERSION";
	/**
	 * Per-user enable flag field: setAppEnabled maps true to 1 and false to 2, and the sync and
	 * enable handlers keep a row only when this flag and S_FLAG are both 1.
	 */
	public static final String AU_FLAG = "AU_FLAG";

	public static final String APP_ADD = "add";

	public static final String APP_TODO = "OA_TODO";
	public static final String APP_TOREAD = "OA_TOREAD";
	public static final String APP_CAL = "CALENDAR";
	public static final String APP_MAIL = "MAIL";
	/**
	 * NEW_MSG_NOTIFY and TOP_CHAT serve both as the itemCode sent to appSetting and as the local
	 * column name saved after success.
	 */
	public static final String NEW_MSG_NOTIFY = "NEW_MSG_NOTIFY";
	public static final String BACK_TO_APP = "BACK_TO_APP";
	public static final String TOP_CHAT = "TOP_CHAT";
	public static final String ENABLE_STRATEGY = "ENABLE_STRATEGY";

	/**
	 * Action of the broadcast sent by emitChatNameChange, which carries the extras fullId and
	 * newName.
	 */
	public static final String BROADCAST_ACT_CHATNAME_CHANGE = "melmeza_chat_chatname_change";

	/**
	 * The flag is written to the local row and cache through save only after the server's
	 * appSetting action succeeds; on error nothing is stored. A null callback is allowed on both
	 * paths.
	 */
	public void setTopChat(final String appId, final int topFlag,
			final CmdCallback callback) {
		Bean paramBean = new Bean().set("appId", appId).set("itemCode",
				TOP_CHAT).set("itemVal", topFlag);

		ShortConnection.doAct(TABLE_CC_OPEN_APP_USER, "appSetting", paramBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						Bean bean = new Bean().set("APP_ID", appId).set(
								TOP_CHAT, topFlag);
						save(bean);
						if (callback != null) {
							callback.onSuccess(outBean);
						}
					}

					@Override
					public void onError(OutBean outBean) {
						if (callback != null) {
							callback.onError(outBean);
						}
					}
				});
	}

	/**
	 * Passes the server reply straight to the given handler, and nothing is cached.
	 */
	public void findScopePerson(String appId,
			final ShortConnHandler shortConnHandler) {
		Bean paramBean = new Bean().set("APP_ID", appId);
		ShortConnection.doAct("CC_OPEN_APP_DEF", "findScopePerson", paramBean,
				shortConnHandler);
	}

	/**
	 * Static, so it works without the instance; the raw id is turned into an app-type full id
	 * before it is broadcast.
	 */
	public static void emitChatNameChange(String id, String newName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACT_CHATNAME_CHANGE);
		intent.putExtra("fullId", IDUtils.getFullId(id, IDUtils.IDType.TYPE_APP));
		intent.putExtra("newName", newName);
		EchatAppUtil.getAppContext().sendBroadcast(intent);
	}

	private static final Object lock = new Object();
	/**
	 * Created eagerly when the class loads, so instance() only returns this object.
	 */
	private static AppDefMgr _instance = new AppDefMgr();

	public static synchronized AppDefMgr instance() {
		return _instance;
	}

	/**
	 * Same as getApp(appId, true): a miss in both cache and table also starts a remote fetch.
	 */
	public EMAppDef getApp(String appId) {
		return getApp(appId, true);
	}

	/**
	 * Checks the cache, then the local table; a row found in the table is wrapped but not added to
	 * the cache. If both miss and needLoadRromRemote is true, loadFromRemote starts, but this call
	 * still returns null; the fetched app shows up in later calls once save has run.
	 */
	public EMAppDef getApp(String appId, boolean needLoadRromRemote) {
		EMAppDef app = getCache(appId);
		if (app == null) {
			AppDefDao dao = new AppDefDao();
			Bean bean = dao.find(appId);
			if (bean != null) {
				app = new EMAppDef(bean);
			}
		}
		if (needLoadRromRemote && app == null) {
			loadFromRemote(appId, null);
		}
		return app;
	}

	/**
	 * Cache only, with no table or remote fallback.
	 */
	public EMAppDef getAppInCache(String appId) {
		return getCache(appId);
	}

	/**
	 * Linear scan of the cache; returns null when nothing matches, and when several apps share a
	 * code the one returned depends on the map's iteration order.
	 */
	public EMAppDef getAppByCode(String appCode) {
		Map<String, EMAppDef> allDatas = getAllCacheDatas();
		for (EMAppDef appDef : allDatas.values()) {
			if (appDef.equals("APP_CODE", appCode)) {
				return appDef;
			}
		}
		return null;
	}

	/**
	 * Keeps cached apps whose ACCESS_TYPE equals type, ordered by getSortVal.
	 */
	public List<EMAppDef> findBannersByType(String type) {
		List<EMAppDef> list = new ArrayList<EMAppDef>();
		for (EMAppDef appDef : getAllCacheDatas().values()) {
			if (appDef.getStr("ACCESS_TYPE").equals(type)) {
				list.add(appDef);
			}
		}
		sortApps(list);
		return list;
	}

	/**
	 * Keeps cached apps in the given column whose S_FLAG reads true, sorts them, then drops those
	 * whose minimum version is above the running one.
	 */
	public List<EMAppDef> findAppsByCol(String col) {
		List<EMAppDef> list = new ArrayList<EMAppDef>();
		for (EMAppDef appDef : getAllCacheDatas().values()) {
			if (appDef.getStr("COL").equals(col)
					&& appDef.getBoolean("S_FLAG")) {
				list.add(appDef);
			}
		}
		sortApps(list);
		return judgeAppVersion(list);
	}

	/**
	 * EXT_CONFIG is JSON whose _CONFIG field is itself a JSON string, so it is parsed twice to
	 * reach BEGIN_VER. The list is changed in place and returned. Comparison is by string, not by
	 * number: BEGIN_VER "2.1.0" against version "2.0.5" gives a positive result, so that app is
	 * removed; an equal or missing BEGIN_VER leaves rt at zero or below and the app stays.
	 */
	private List<EMAppDef> judgeAppVersion(List<EMAppDef> list) {
		EMAppDef APPDEF;
		for (int i = 0; i < list.size(); i++) {
			APPDEF = list.get(i);
			String ext_Config = APPDEF.getStr("EXT_CONFIG");
			if (StringUtils.isNotEmpty(ext_Config)) {
				Bean mapBean = JsonUtils.toBean(ext_Config);
				String _CONFIG = mapBean.getStr("_CONFIG");
				Bean parseBean = JsonUtils.toBean(_CONFIG);
				String BEGIN_VER = parseBean.getStr("BEGIN_VER");
				String version = WriteErrorLogUtil.getVersion();
				version = version.substring(0, 5);
				int rt = -1;
				if (StringUtils.isNotEmpty(BEGIN_VER)) {
					rt = BEGIN_VER.compareTo(version);
				}
				if (rt > 0) {
					list.remove(i);
					// Steps back so that the element shifted into slot i after the removal is
					// checked next.
					i--;
				}

			}
		}
		return list;
	}

	/**
	 * Returns the cached app or null at once. On a miss, the remote fetch runs in the background,
	 * and its success handler broadcasts the fetched APP_ID and NAME through emitChatNameChange.
	 */
	public EMAppDef getAppForConversation(String appId) {
		EMAppDef app = getCache(appId);
		if (app == null) {
			loadFromRemote(appId, new CmdCallback() {
				// 请求远程数据
				public void onSuccess(OutBean outBean) {
					Bean data = outBean.getBean("_DATA_");
					emitChatNameChange(data.getStr("APP_ID"),
							data.getStr("NAME"));
				}

				public void onError(OutBean outBean) {
				}
			});
		}
		return app;
	}

	/**
	 * Sends the bare id, plus the stored row's S_MTIME as VERSION (empty when there is no local
	 * row). A non-empty _DATA_ goes through save, into table and cache, before success is
	 * reported; an empty one reports success with a message; an exception while handling reports
	 * an error. On a server error the callback is never called.
	 */
	public void loadFromRemote(final String code,
			final CmdCallback callback) {
		Bean param = new Bean();
		param.setId(IDUtils.getId(code));
		// Passes false so that a missing local row does not call loadFromRemote again from inside
		// loadFromRemote.
		EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(code),
				false);
		param.set("VERSION", appDef == null ? "" : appDef.getStr("S_MTIME"));

		ShortConnection.doAct("CC_OPEN_APP_DEF", "findApp", param,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						try {
							Bean data = outBean.getBean("_DATA_");
							if (data != null && !data.isEmpty()) {
								save(data);
								CmdCallbackUtils.success(callback, outBean);
							} else {
								CmdCallbackUtils.success(callback, "_DATA_ is empty.");
							}
						} catch (Exception e) {
							CmdCallbackUtils.error(callback, e.getMessage());
						}
					}

					@Override
					public void onError(OutBean outBean) {
					}
				});
	}

	/**
	 * Appends delEma onto the caller's addEma list and saves every row through save, so deleted
	 * rows are written like any other and their own fields decide their state. Rows without APP_ID
	 * are skipped by save. The whole cache is then rebuilt from the table.
	 */
	public void saveAppsToDataBase(List<Bean> addEma, List<Bean> delEma) {
		addEma.addAll(delEma);

		for (int i = 0; i < addEma.size(); i++) {
			save(addEma.get(i));
		}
		reloadDBDatas();
	}

	/**
	 * Cached LINK apps whose APP_POSITION is "1".
	 */
	public List<EMAppDef> findTopApps() {
		return findAppsByAPP_POSITION(ACCESS_TYPE.LINK, "1");
	}

	public List<EMAppDef> findAppsByAPP_POSITION(String accessType,
			String APP_POSITION) {
		List<EMAppDef> list = new ArrayList<EMAppDef>();
		for (EMAppDef appDef : getAllCacheDatas().values()) {
			if (appDef.getStr("ACCESS_TYPE").equals(accessType)
					&& appDef.getStr("APP_POSITION").equals(
							APP_POSITION)) {
				list.add(appDef);
			}
		}
		sortApps(list);
		return list;
	}

	/**
	 * 保存用户常用应用
	 */
	public void saveAppsState(Bean paramBean, final CmdCallback callback) {

		// Only forwards the server result; the table and cache are untouched.
		ShortConnection.doAct(APPS_ID, "saveMyApp", paramBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						CmdCallbackUtils.success(callback, outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						CmdCallbackUtils.error(callback, outBean);
					}
				});
	}

	/**
	 * Records the request time under "APPS" in TimeIntervalValidator first. Each returned row is
	 * saved through save after an empty APP_CLASS is removed, so that field is left out of the
	 * saved row. callback is called directly and must not be null.
	 */
	public void getAppLinksNew2(final CmdCallback callback) {
		TimeIntervalValidator.putCurrentTime("APPS");
		Bean paramBean = new Bean().set("deviceType", "1");
		ShortConnection.doAct(NEW_APPS_ID, "getUsuallyAppByUserCode",
				paramBean, new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						List<Bean> dataList = outBean.getDataList();

						for (int i = 0; i < dataList.size(); i++) {
							Bean bean = dataList.get(i);
							if (StringUtils.isEmpty(bean
									.getStr("APP_CLASS"))) {
								bean.remove("APP_CLASS");
							}
							AppDefMgr.instance().save(bean);
						}
						callback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						callback.onError(outBean);
					}
				});
	}

	/**
	 * Sends the _ADD_ flag and passes the reply through without storing it; callback must not be
	 * null.
	 */
	public void getAppsCenterData(Boolean add, final CmdCallback callback) {
		TimeIntervalValidator.putCurrentTime("APPS");
		Bean paramBean = new Bean().set("deviceType", "1").set("_ADD_", add);
		ShortConnection.doAct(APPS_ID, "getAppCenterByUserCode", paramBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						outBean.getData();
						callback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						callback.onError(outBean);
					}
				});
	}

	/**
	 * Sends delIds and addIds as given; nothing local changes, and callback must not be null.
	 */
	public void saveAppsCenterData(String delIds, String addIds,
			final CmdCallback callback) {
		TimeIntervalValidator.putCurrentTime("APPS");
		Bean paramBean = new Bean().set("DEL_IDS", delIds).set("ADD_IDS",
				addIds);
		ShortConnection.doAct(NEW_APPS_ID, "saveUsuallyApp", paramBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						outBean.getData();
						callback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						callback.onError(outBean);
					}
				});
	}

	/**
	 * Unlike the other app-list calls, this one records no request time; the reply is passed
	 * through unsaved.
	 */
	public void getAppsHeaderData(final CmdCallback callback) {
		Bean paramBean = new Bean();
		ShortConnection.doAct("CC_OPEN_SOULTIPS", "getHomeMineInfo",
				paramBean, new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						outBean.getData();
						callback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						callback.onError(outBean);
					}
				});
	}

	/**
	 * VERSION is always the empty string here, so finalValue is "" and the branch that batch-saves
	 * the reply and deletes every LINK row missing from it is the one taken. Rows that carry
	 * APP_CLASS but leave it empty get the placeholder class id and name and a CLASS_SORT of
	 * Integer.MAX_VALUE, so they sort after classed apps in sortAllApps. A null or empty APPS list
	 * skips both saving and deleting, which leaves the local links as they are.
	 */
	public void getAppLinksNew(final CmdCallback callback) {
		TimeIntervalValidator.putCurrentTime("APPS");
		Bean paramBean = new Bean();
		String value = "";
		LogUtil.longi("dzw", "第三屏 VERSION=" + value);
		paramBean.set("VERSION", value);
		final String finalValue = value;
		ShortConnection.doAct(APPS_ID, "getMobileApps", paramBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						LogUtil.longi("dzw", "getAppLinksNew onSuccess() outBean.json="
								+ JsonUtils.toJson(outBean));
						Bean data = outBean.getBean("_DATA_");
						List<Bean> saveList = data.getList("APPS");
						LogUtil.longi("dzw", "第三屏源数据 saveList=" + JsonUtils.toJson(saveList));

						AppDefDao dao = new AppDefDao();
						if (null != saveList && saveList.size() > 0) {
							// Collects the reply's ids so that delNotIn can remove local LINK rows
							// the server no longer lists.
							List<String> needDel = new ArrayList<String>();
							for (Bean bean : saveList) {
								needDel.add(bean.getStr("APP_ID"));
							}

							if (saveList.size() > 0) {
								for (int j = 0; j < saveList.size(); j++) {
									Bean bean = saveList.get(j);
									if (bean.contains("APP_CLASS") && StringUtils.isEmpty(bean
											.getStr("APP_CLASS"))) {
										bean.set("APP_CLASS", CLASS_LACK_ID);
										bean.set("CLASS_NAME", CLASS_LACK_NAME);
										bean.set("CLASS_SORT",
												Integer.MAX_VALUE);
									}
								}
								if ("".equals(finalValue)) {
									dao.batchSaveEfficient(saveList);
									dao.delNotIn(ACCESS_TYPE.LINK,
											needDel.toArray());
								} else {
									for (int i = 0; i < saveList.size(); i++) {
										Bean bean = saveList.get(i);
										if (StringUtils.isEmpty(bean
												.getStr("APP_CLASS"))) {
											bean.remove("APP_CLASS");
										}
										dao.save(bean);
									}
								}
							}
						}

						// The returned VERSION is stored under the user code plus APPS_VERSION
						// even when the list was empty, and the cache is then rebuilt from the
						// table.
						KeyValueMgr.saveValue(
								EMSessionManager.getUserCode() + APPS_VERSION,
								data.getStr("VERSION"));
						reloadDBDatas();
						CmdCallbackUtils.success(callback, outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						LogUtil.longi("dzw", "getAppLinksNew onError() outBean.json="
								+ JsonUtils.toJson(outBean));
						CmdCallbackUtils.error(callback, outBean);
					}
				});
	}

	private boolean isNewVersion() {
		String version = DeviceUtils.getVersion();
		String appVersion = SharedKeyValueMgr.getValue(
				EMSessionManager.getUserCode() + APPS_APP_VERSION, "");

		boolean result = true;

		if (!TextUtils.isEmpty(appVersion)) {
			if (appVersion.equals(version)) {
				result = false;
			}
		}

		SharedKeyValueMgr.saveValue(
				EMSessionManager.getUserCode() + APPS_APP_VERSION,
				DeviceUtils.getVersion());

		return result;
	}

	/**
	 * The main write path: null beans and beans without APP_ID are ignored. After writing, it
	 * reads the stored row back and caches that, so a partial bean such as APP_ID plus TOP_CHAT
	 * leaves the cache holding what the table holds, not the partial bean.
	 */
	public void save(Bean bean) {
		if (bean == null) {
			return;
		}
		if (bean.isEmpty("APP_ID")) {
			return;
		}
		String appId = bean.getStr("APP_ID");
		AppDefDao dao = new AppDefDao();
		dao.save(bean);
		Bean appData = dao.find(appId);
		addCache(appId, new EMAppDef(appData));
	}

	/**
	 * Marks the row with S_FLAG 2 instead of removing it, deletes the app's conversation and drops
	 * the entry from the cache. The row stays in the table, and loadDBDatas loads rows without a
	 * filter.
	 */
	public void delete(String appId) {
		AppDefDao dao = new AppDefDao();
		dao.save(new Bean().set("APP_ID", appId).set("S_FLAG", 2));
		// 清除记录
		EMConversationManager.getInstance().deleteConversation(
				IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP));

		removeCache(appId);
	}

	/**
	 * Hook the base cache uses to wrap each loaded row.
	 */
	@Override
	protected EMAppDef convert(Bean bean) {
		return new EMAppDef(bean);
	}

	/**
	 * Field whose value is the cache key.
	 */
	@Override
	protected String getPrimaryKey() {
		return "APP_ID";
	}

	/**
	 * finds(null) loads every row, unfiltered.
	 */
	@Override
	protected List<Bean> loadDBDatas() {
		return new AppDefDao().finds(null);
	}

	/**
	 * The key's text is the name of the sync action; it holds the VERSION returned by the last
	 * getAppServAndSubscribers call.
	 */
	private static final String LAST_MODIFY_TIME = "getAppServAndSubscribers";

	/**
	 * True only after a sync has stored a non-empty version.
	 */
	public boolean hasDatas() {
		String lastModifyTime = KeyValueMgr.getValue(LAST_MODIFY_TIME);
		if (StringUtils.isEmpty(lastModifyTime)) {
			return false;
		}
		return true;
	}

	private static final String APPS_ID = "CC_APP_WORK_USER";
	private static final String NEW_APPS_ID = "CC_APP_MOBILE_WORK_USUALLY";
	private static final String SERV_ID = "CC_OPEN_APP_DEF_CLIENT";
	private static final String APPS_VERSION = "APPS_VERSION_2";
	/**
	 * Placeholder class id, with CLASS_LACK_NAME as its display name, given in getAppLinksNew to
	 * apps whose APP_CLASS is empty.
	 */
	private static final String CLASS_LACK_ID = "zzzzwlbyy";
	private static final String CLASS_LACK_NAME ="无类别应用";
	public static final String TABLE_CC_OPEN_APP_USER = "CC_OPEN_APP_USER";

	public void getAppLinks(final CmdCallback callback) {
	}

	/**
	 * Incremental sync of service and subscribed apps, sending the last stored VERSION. A
	 * non-empty SERV_LIST replaces all local SERV rows; an empty one leaves them untouched. Data
	 * rows with S_FLAG and AU_FLAG both 1 are batch-saved, and any other row goes through delete.
	 * The cache is rebuilt only when something was batch-saved, because delete already removes its
	 * entries one by one; the new VERSION is then stored.
	 */
	public void getAppServAndSubscribers(final CmdCallback callback) {

		final String lastModifyTime = KeyValueMgr.getValue(LAST_MODIFY_TIME);
		Bean paramBean = new Bean().set("VERSION", lastModifyTime);
		ShortConnection.doAct(SERV_ID, "getAppServAndSubscribers", paramBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						// 订阅应用
						KeyValueMgr.delete(KeyValueMgr.yingji2704);

						List<Bean> SERV_LIST = outBean.getList("SERV_LIST");
						boolean isNeedReoad = false;
						if (SERV_LIST.size() > 0) {
							AppDefDao dao = new AppDefDao();
							List<String> codes = new ArrayList<String>();
							for (Bean bean : SERV_LIST) {
								codes.add(bean.getStr("APP_ID"));
							}
							// Looked up before deleteAll so that the conversations of SERV apps
							// missing from the reply can still be removed.
							List<Bean> needDelList = dao.finds(new SqlBean()
									.and("ACCESS_TYPE",
											ACCESS_TYPE.SERV).andNotIn(
											"APP_ID", codes));
							for (Bean nedddel : needDelList) {
								
								// 清除记录
								EMConversationManager.getInstance().deleteConversation(IDUtils.getFullId(nedddel.getStr("APP_ID"), IDUtils.IDType.TYPE_APP));
							}
							dao.deleteAll(ACCESS_TYPE.SERV);
							dao.batchSaveEfficient(SERV_LIST);
							isNeedReoad = true;
						}
						List<Bean> saveList = outBean.getDataList();
						List<Bean> saveList2 = new ArrayList<Bean>();
						if (saveList.size() > 0) {
							AppDefDao dao = new AppDefDao();
							for (Bean bean : saveList) {
								if (bean.equals("S_FLAG", 1)
										&& bean.equals(AU_FLAG, 1)) {
									saveList2.add(bean);
									isNeedReoad = true;
								} else {
									delete(bean.getStr("APP_ID"));
									// 清除记录
									String fullId = IDUtils.getFullId(bean.getStr("APP_ID"), IDUtils.IDType.TYPE_APP);
									EMConversationManager.getInstance().deleteConversation(fullId);
								}
							}
							// batchSave bypasses save, so these rows reach the cache only through
							// the reload below.
							dao.batchSave(saveList2);
						}
						if (isNeedReoad) {
							reloadDBDatas();
						}
						KeyValueMgr.saveValue(LAST_MODIFY_TIME,
								outBean.getStr("VERSION"));
						CmdCallbackUtils.success(callback, outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						CmdCallbackUtils.error(callback, outBean);
					}
				});
	}

	/**
	 * The category goes to the server as APP_CATEGORY, and the reply is passed through.
	 */
	public void getUnSubscribers(String CATEGORY_ID, final CmdCallback callback) {
		// 未订阅应用
		ShortConnection.doAct(SERV_ID, "getUnSubscribers",
				new Bean().set("APP_CATEGORY", CATEGORY_ID),
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						CmdCallbackUtils.success(callback, outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						CmdCallbackUtils.error(callback, outBean);
					}
				});
	}

	public List<EMAppDef> findLinkApps() {
		return findApps(ACCESS_TYPE.LINK);
	}

	public List<EMAppDef> findServApps() {
		return findApps("SERV");
	}

	/**
	 * SUB or MSG apps whose AU_FLAG reads true, keeping the sorted order from findApps.
	 */
	public List<EMAppDef> findEnabledSubApps() {
		List<EMAppDef> appList = findApps(
				ACCESS_TYPE.SUB, ACCESS_TYPE.MSG);
		List<EMAppDef> result = new ArrayList<EMAppDef>();
		for (EMAppDef appDef : appList) {
			if (appDef.getAU_FLAG()) {
				result.add(appDef);
			}
		}
		return result;
	}

	/**
	 * Union of three patterns: any SERV app, LINK apps with DEFAULT_ENABLED 2, and LINK apps whose
	 * DEFAULT_ENABLED reads as an empty string. Values are compared as strings, so 2 matches a
	 * stored "2".
	 */
	public List<EMAppDef> findAppsForFunctions() {
		Bean one = new Bean().set("ACCESS_TYPE",
				ACCESS_TYPE.SERV);
		Bean two = new Bean()
				.set("ACCESS_TYPE", ACCESS_TYPE.LINK)
				.set("DEFAULT_ENABLED", 2);
		Bean three = new Bean()
				.set("ACCESS_TYPE", ACCESS_TYPE.LINK)
				.set("DEFAULT_ENABLED", "");
		return findApps(one, two, three);
	}

	/**
	 * LINK apps with DEFAULT_ENABLED 1 or USER_ENABLED 1.
	 */
	public List<EMAppDef> findAppsForYeWu() {
		Bean one = new Bean().set("ACCESS_TYPE", ACCESS_TYPE.LINK)
				.set("DEFAULT_ENABLED", 1);
		Bean two = new Bean().set("ACCESS_TYPE", ACCESS_TYPE.LINK)
				.set("USER_ENABLED", 1);
		return findApps(one, two);
	}

	public List<EMAppDef> findAppsForCoLL() {
		return findAppsByCol("COLL");
	}

	public List<EMAppDef> findAppsForInfo() {
		return findAppsByCol("INFO");
	}

	public List<EMAppDef> findAppsForWf() {
		return findAppsByCol("WF");
	}

	public List<EMAppDef> findBanners() {
		return findBannersByType("BANNER");
	}

	public List<EMAppDef> findAppsForFQLC() {
		return findAppsByCol("FQLC");
	}

	/**
	 * Each bean is an AND of field equalities compared as strings, and an app is kept if any bean
	 * matches; the break adds it at most once. Example: a LINK app with DEFAULT_ENABLED 2 and
	 * USER_ENABLED 1 fails the first bean from findAppsForYeWu, passes the second and is added
	 * once. An empty bean matches every app.
	 */
	public List<EMAppDef> findApps(Bean... matchBeans) {
		List<EMAppDef> result = new ArrayList<EMAppDef>();
		if (matchBeans == null) {
			return result;
		}
		for (EMAppDef app : getAllCacheDatas().values()) {
			for (Bean matchBean : matchBeans) {
				boolean isMatched = true;
				for (Object key : matchBean.keySet()) {
					if (!matchBean.getStr(key).equals(app.getStr(key))) {
						isMatched = false;
						break;
					}
				}
				if (isMatched) {
					result.add(app);
					break;
				}
			}
		}
		sortApps(result);
		return result;
	}

	/**
	 * The map serves only as a set of accepted ACCESS_TYPE values; no types gives an empty list.
	 */
	private List<EMAppDef> findApps(String... types) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		List<EMAppDef> result = new ArrayList<EMAppDef>();
		if (types == null || types.length == 0) {
			return result;
		}
		for (String type : types) {
			map.put(type, 1);
		}
		for (EMAppDef app : getAllCacheDatas().values()) {
			if (map.containsKey(app.getStr("ACCESS_TYPE"))) {
				result.add(app);
			}
		}
		sortApps(result);
		return result;
	}

	/**
	 * Ascending by getSortVal.
	 */
	private void sortApps(List<EMAppDef> apps) {
		Collections.sort(apps, new Comparator<EMAppDef>() {
			public int compare(EMAppDef lhs, EMAppDef rhs) {
				int lhs_val = getSortVal(lhs);
				int rhs_val = getSortVal(rhs);
				return lhs_val - rhs_val;
			}
		});
	}

	/**
	 * Apps with group 0 sort by APP_SORT alone; others use group*10000 + sort, so group 2 with
	 * sort 15 gives 20015 and follows group-1 apps whose sort is below 10000.
	 */
	private int getSortVal(EMAppDef lhs) {
		int group = lhs.getInt("GROUP_NUM");
		int sort = lhs.getInt("APP_SORT");
		if (group == 0) {
			return sort;
		}
		return group * 10000 + sort;
	}

	/**
	 * Unsorted copy of every cached app.
	 */
	public List<EMAppDef> findAllApps() {
		List<EMAppDef> result = new ArrayList<EMAppDef>();
		for (EMAppDef app : getAllCacheDatas().values()) {
			result.add(app);
		}
		return result;
	}

	/**
	 * Same AND matching as findApps but with one bean and no sorting; an empty bean returns every
	 * cached app.
	 */
	public List<EMAppDef> findAppsAsBean(Bean asBean) {
		List<EMAppDef> result = new ArrayList<EMAppDef>();
		for (EMAppDef app : getAllCacheDatas().values()) {
			boolean isMatched = true;
			for (Object key : asBean.keySet()) {
				if (!app.getStr(key).equals(asBean.getStr(key))) {
					isMatched = false;
					break;
				}
			}
			if (isMatched) {
				result.add(app);
			}
		}
		return result;
	}

	/**
	 * True maps to 1 and false to 2. When disabling, the conversation is cleared and deleted
	 * before the request, so that happens even if the request later fails.
	 */
	public void setAppEnabled(String appId, boolean enabled,
			final CmdCallback callback) {
		int auFlag;
		if (enabled) {
			auFlag = 1;
		} else {
			auFlag = 2;
		}

		if (!enabled) {
			String fullId = IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP);
			EMConversationManager.getInstance().clearConversation(fullId);
			EMConversationManager.getInstance().deleteConversation(
					fullId);
		}
		setAppEnabled(appId, auFlag, callback);
	}

	/**
	 * getApp may start a remote fetch on a miss. LINK apps are toggled locally only: USER_ENABLED
	 * is saved and the callback gets an empty OutBean. Others go to enableApp; the returned row is
	 * saved if S_FLAG and AU_FLAG are both 1, and otherwise goes through delete.
	 */
	public void setAppEnabled(final String appId, final int auFlag,
			final CmdCallback callback) {
		final Bean params = new Bean().set("appId", appId).set(AU_FLAG, auFlag);
		EMAppDef appDef = getApp(appId);
		if (appDef != null && appDef.isLink()) {
			params.set("APP_ID", appId).set("USER_ENABLED", auFlag);
			save(params);
			if (callback != null) {
				callback.onSuccess(new OutBean());
			}
		} else {
			ShortConnection.doAct(TABLE_CC_OPEN_APP_USER, "enableApp", params,
					new ShortConnHandler() {
						public void onSuccess(OutBean outBean) {
							Bean bean = (Bean) outBean.getData();
							params.copyFrom(bean);
							params.set("APP_ID", appId);
							// 保存到本地数据
							if (bean.equals("S_FLAG", 1)
									&& bean.equals(AU_FLAG, 1)) {
								save(bean);
							} else {
								delete(bean.getStr("APP_ID"));
							}
							if (callback != null) {
								callback.onSuccess(outBean);
							}
						}

						public void onError(OutBean outBean) {
							if (callback != null) {
								callback.onError(outBean);
							}
						}
					});
		}
	}

	/**
	 * True maps to 1 and false to 2.
	 */
	public void setAppNotify(final String appId, boolean notifyFlag,
			CmdCallback callback) {
		int msgNotify;
		if (notifyFlag) {
			msgNotify = 1;
		} else {
			msgNotify = 2;
		}
		setAppNotify(appId, msgNotify, callback);
	}

	/**
	 * The server call comes first; only on success is NEW_MSG_NOTIFY saved locally through save.
	 */
	public void setAppNotify(final String appId, final int msgNotify,
			final CmdCallback callback) {
		Bean paramBean = new Bean().set("appId", appId)
				.set("itemCode", NEW_MSG_NOTIFY).set("itemVal", msgNotify);

		ShortConnection.doAct(TABLE_CC_OPEN_APP_USER, "appSetting", paramBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						Bean bean = new Bean().set("APP_ID", appId).set(
								NEW_MSG_NOTIFY, msgNotify);
						save(bean);
						if (callback != null) {
							callback.onSuccess(outBean);
						}
					}

					@Override
					public void onError(OutBean outBean) {
						if (callback != null) {
							callback.onError(outBean);
						}
					}
				});
	}

	public void clear() {
		super.clear();
	}

	public void reloadDBDatas() {
		super.reloadDBDatas();
	}

	/**
	 * Values compared against each app's ACCESS_TYPE field.
	 */
	public interface ACCESS_TYPE {
		public static final String PRIVATE = "PRIVATE";
		public static final String NOTICE = "NOTICE";
		public static final String SERV = "SERV";
		public static final String SUB = "SUB";
		public static final String LINK = "LINK";
		public static final String MSG = "MSG";
	}

	/**
	 * Keeps apps matching col, accessType and actionFlag whose APP_POSITION differs from the given
	 * one and whose COMMON_FLAG equals either flag; the result is then sorted and
	 * version-filtered.
	 */
	public List<EMAppDef> findAppsModifyPosi(String col, String accessType,
			String APP_POSITION, String actionFlag, String commonFlag1,
			String commonFlag2) {
		List<EMAppDef> list = new ArrayList<EMAppDef>();
		for (EMAppDef appDef : getAllCacheDatas().values()) {
			if (appDef.getStr("COL").equals(col)
					&& appDef.getStr("ACCESS_TYPE").equals(
							accessType)
					&& !appDef.getStr("APP_POSITION").equals(
							APP_POSITION)
					&& appDef.getStr("ACTION_FLAG").equals(actionFlag)
					&& (appDef.getStr("COMMON_FLAG").equals(commonFlag1) || appDef
							.getStr("COMMON_FLAG").equals(commonFlag2))) {
				list.add(appDef);
			}
		}
		sortApps(list);
		return judgeAppVersion(list);
	}

	public List<EMAppDef> findAppsForAppCenter() {
		// WF LINK apps outside position "1" with ACTION_FLAG "1" and COMMON_FLAG "1" or "2".
		return findAppsModifyPosi("WF", ACCESS_TYPE.LINK,
				"1", "1", "1", "2");
	}

	/**
	 * 应用中心用户常用设置
	 * 
	 * @return
	 */
	public List<EMAppDef> getGroupedData() {
		List<EMAppDef> appsForWfNoTop = findAppsForAppCenter();
		LogUtil.longi("dzw", "appsForWfNoTop.json:" + JsonUtils.toJson(appsForWfNoTop));

		List<EMAppDef> sortedApps = new ArrayList<>();
		// The first row is always a title built from the common_apps string resource; title rows
		// carry only NAME and isTitle.
		EMAppDef emAppDef = new EMAppDef();
		emAppDef.set("NAME", EchatAppUtil.getAppContext().getResources().getString(R.string.common_apps));
		emAppDef.set("isTitle", true);
		sortedApps.add(0, emAppDef);
		// Puts apps of the same class next to each other, which the title insertion below depends
		// on.
		sortAllApps(appsForWfNoTop);
		// 常用应用
		List<EMAppDef> commonApps = new ArrayList<>();
		// 分类过的应用
		List<EMAppDef> groudApps = new ArrayList<>();
		for (int i = 0; i < appsForWfNoTop.size(); i++) {
			EMAppDef emApp = appsForWfNoTop.get(i);
			// COMMON_FLAG 1 goes to the common list and any other value to the grouped list; each
			// keeps the class order.
			int flag = emApp.getInt("COMMON_FLAG");
			if (1 == flag) {
				commonApps.add(emApp);
			} else {
				groudApps.add(emApp);
			}
		}
		// Common apps are reordered by USER_SORT and then follow the first title.
		sortCommonApps(commonApps);
		//按自定义添加
		sortedApps.addAll(commonApps);
		//按后台数据加入标题
		if (groudApps.size() > 0) {
			EMAppDef emAppAdd = null;
			// A new title, named by that app's CLASS_NAME, starts the list and each run of equal
			// APP_CLASS. Grouped apps of classes A, A, B yield title A, app, app, title B, app.
			for (int i = 0; i < groudApps.size(); i++) {
				EMAppDef emApp = groudApps.get(i);
				if (i == 0) {
					String className = emApp.getStr("CLASS_NAME");
					emAppAdd = new EMAppDef();
					emAppAdd.set("NAME", className);
					emAppAdd.set("isTitle", true);
					sortedApps.add(emAppAdd);
				} else {
					EMAppDef emAppLast = groudApps.get(i - 1);
					String className = emApp.getStr("CLASS_NAME");

					String classNow = emApp.getStr("APP_CLASS");
					String classLast = emAppLast.getStr("APP_CLASS");
					if (!classNow.equals(classLast)) {
						emAppAdd = new EMAppDef();
						emAppAdd.set("NAME", className);
						emAppAdd.set("isTitle", true);
						sortedApps.add(emAppAdd);
					}
				}
				sortedApps.add(emApp);
			}
		}
		return sortedApps;
	}

	/**
	 * Orders by CLASS_SORT, then APP_CLASS; if getInt throws NumberFormatException, it compares
	 * APP_CLASS strings alone.
	 */
	private void sortAllApps(List<EMAppDef> appsForWfNoTop) {
		Collections.sort(appsForWfNoTop, new Comparator<EMAppDef>() {
			@Override
			public int compare(EMAppDef o1, EMAppDef o2) {
				try {
					int sortC1 = o1.getInt("CLASS_SORT");
					int sortC2 = o2.getInt("CLASS_SORT");
					if (sortC1 == sortC2) {
						String sort1 = o1.getStr("APP_CLASS");
						String sort2 = o2.getStr("APP_CLASS");
						return sort1.compareTo(sort2);
					}
					return sortC1 - sortC2;
				} catch (NumberFormatException e) {
					String sort1 = o1.getStr("APP_CLASS");
					String sort2 = o2.getStr("APP_CLASS");
					return sort1.compareTo(sort2);
				}
			}
		});
	}

	private void sortGroupApps(List<EMAppDef> groudApps) {
		Collections.sort(groudApps, new Comparator<EMAppDef>() {
			@Override
			public int compare(EMAppDef o1, EMAppDef o2) {
				try {
					int sortCL = o1.getInt("CLASS_SORT");
					int sortCR = o2.getInt("CLASS_SORT");
					if (sortCL == sortCR) {
						int sortUCL = o1.getInt("APP_SORT");
						int sortUCR = o2.getInt("APP_SORT");
						return sortUCL - sortUCR;
					}
					return sortCL - sortCR;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				return 0;
			}
		});
	}

	/**
	 * Orders by USER_SORT, falls back to APP_SORT on NumberFormatException, and treats the pair as
	 * equal if that fails too.
	 */
	private void sortCommonApps(List<EMAppDef> commonApps) {
		Collections.sort(commonApps, new Comparator<EMAppDef>() {
			@Override
			public int compare(EMAppDef o1, EMAppDef o2) {
				try {
					int sortUSL = o1.getInt("USER_SORT");
					int sortUSR = o2.getInt("USER_SORT");
					return sortUSL - sortUSR;
				} catch (NumberFormatException e) {
					try {
						int sortUSL = o1.getInt("APP_SORT");
						int sortUSR = o2.getInt("APP_SORT");
						return sortUSL - sortUSR;
					} catch (Exception e1) {
						return 0;
					}
				}
			}
		});
	}

	private void deleteBanner() {
		SqlBean sqlBean = new SqlBean();
		sqlBean.and("ACCESS_TYPE", "BANNER");
		new AppDefDao().delete(sqlBean);
	}
	/**
	 * Returns the text before the first comma, so "a.png,b.png" gives "a.png". A leading comma, no
	 * comma, or an empty or null value is returned unchanged.
	 */
	public String getImg(String img) {
		if (!TextUtils.isEmpty(img)) {
			if (img.indexOf(",") > 0) {
				return img.substring(0, img.indexOf(","));
			}
		}
		return img;
	}
}
