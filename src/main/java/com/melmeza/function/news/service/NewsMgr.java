/*
 * Serves the news portal screens by filling caller-supplied NewsBean lists from channel records
 * cached in ProtalChannelDao, choosing a list layout for each news item, and sending portal,
 * subscription and attention requests through ShortConnection.doAct. Most remote methods wrap the
 * caller's ShortConnHandler in an anonymous handler that passes onSuccess and onError through
 * unchanged, while getChannelNews and getUserPortal first write the reply into the local DAO. The
 * current portal id is shared through KeyValueMgr under USER_PROTAL_ID: getUserPortal stores it,
 * and the cache readers and several requests read it, so they work on whichever portal was fetched
 * last. A second group of tab methods works on NewsDao rows, where ISADD "1" marks shown channels
 * and "2" marks hidden ones.
 */
package com.melmeza.function.news.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.news.bean.NewsBean;
import com.melmeza.function.news.dao.NewsDao;
import com.melmeza.function.news.dao.ProtalChannelDao;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.utils.DelayHandleUtil;
import com.melmeza.function.utils.WebviewUrlUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsMgr {

    /**
     * Selector values for getAllData: comTag requests the user's attention portals, and any other
     * value requests the organisation portal list.
     */
    public static final int comTag = 0;
    public static final int orgTag = 1;

    /**
     * Keys of the channel beans kept in NewsDao; CHANNEL_SORT and CHANNEL_ISADD build the ordering
     * and filter in getChooseChannelTab and getOtherChannelTab.
     */
    public static final String CHANNELS = "channels";
    public static final String CHANNELS_ID = "id";
    public static final String CHANNEL_TITLE = "title";
    public static final String CHANNEL_ISADD = "isadd";
    public static final String CHANNEL_SORT = "sort";
    public static final String CHANNEL_URL = "url";
    
    public static final String IMAGE_LISTNEWS = "image";
    public static final String LISTNEWS_TYPE = "normal";
    public static final String TOPNEWS_TYPE = "rollingImage";

    public static final int channelNum = 10;
    /**
     * Key under which divNewsData reads the news list out of a channel bean.
     */
    public static final String NEWS = "newsList";
    public static final String ALL_TAB = "allTab";
    public static final String SELECT_TAB = "chooseChannelTab";
    public static final String UNSELECT_TAB = "unChooseChannelTab";
    private static NewsMgr instance = null;

    /**
     * Replaced by a fresh list on each divNewsData call and returned by getListNewsList; it stays
     * null until divNewsData has run once.
     */
    private List<Bean> listNewsList;
    private List<Bean> topNewslist;
    public static final String TEST_NEWS_BASE_URL = "";

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static NewsMgr getInstance() {
        if (instance == null) instance = new NewsMgr();
        return instance;
    }

    public String getUrl(String ID){
        // The id is appended as is, so for example ID "42" yields the server address followed by
        // open/news/viewSub.jsp?serv=CC_APP_HISTORY_MSG&ID=42.
        return ServiceContext.getHttpServer() + "open/news/viewSub.jsp?serv=CC_APP_HISTORY_MSG&ID="+ ID;
    }

    //查询顶部数据
    public void divTopData(List<NewsBean> topNewslist) {
        // Clears the caller's list first, so a missing cache record leaves it empty instead of
        // holding items from an earlier portal.
        topNewslist.clear();
        ProtalChannelDao dao = new ProtalChannelDao();
        // Reads the top (rolling) record of the portal stored under USER_PROTAL_ID; its NEWS_LIST
        // entries are wrapped one by one as NewsBean objects.
        Bean ttBean = dao.findTopData(KeyValueMgr.getValue("USER_PROTAL_ID"));
        if (ttBean != null) {
            List<Bean> list = ttBean.getList("NEWS_LIST");
            if(list.size()>0){
                for (Bean bean : list) {
                    NewsBean okBean = new NewsBean(bean);
                    topNewslist.add(okBean);
                }
            }
        }
    }
    //查询首页列表
    public void divHomeTypeData(List<NewsBean> listNewsList, String channelId) {
        // Also clears up front, so the home list is empty whenever the portal and channel pair has
        // no cached record.
        listNewsList.clear();
        ProtalChannelDao dao = new ProtalChannelDao();
        Bean otherBean = dao.findHomeData(KeyValueMgr.getValue("USER_PROTAL_ID"),channelId);
        if (otherBean != null) {
            List<Bean> newsList = otherBean.getList("NEWS_LIST");
            if(newsList.size()>0){
                for (Bean newBean : newsList) {
                    // Copies the channel-level fields of the parent record onto each item before
                    // wrapping it, so every NewsBean carries its own channel, portal and data type
                    // for later layout and click handling.
                    newBean.set("CHANNEL_ID", otherBean.getStr("CHANNEL_ID"));
                    newBean.set("PORTAL_ID", otherBean.getStr("PORTAL_ID"));
                    newBean.set("CHANNEL_NAME", otherBean.getStr("CHANNEL_NAME"));
                    newBean.set("DATA_TYPE", otherBean.getStr("DATA_TYPE"));
                    NewsBean thisBean = new NewsBean(newBean);
                    listNewsList.add(thisBean);
                }
            }
        }
    }

    //查询tab列表
    public void getAttentionTypeData(String channelId,  List<NewsBean> listNewsList) {
        ProtalChannelDao dao = new ProtalChannelDao();
        // Looks up the cached row of type "channel" for this channel id, the kind of row
        // getChannelNews and saveChannelList write.
        Bean otherBean = dao.findTypeData(channelId,"channel");
        if (otherBean != null) {
            if(otherBean.contains("NEWS_LIST")){
                List<Bean> newsList = otherBean.getList("NEWS_LIST");
                // The list is cleared only when the record exists and has a NEWS_LIST key; without
                // a record the caller keeps its previous items.
                listNewsList.clear();
                if(newsList.size()>0){
                    for (Bean newBean : newsList) {
                        newBean.set("CHANNEL_ID", otherBean.getStr("CHANNEL_ID"));
                        newBean.set("PORTAL_ID", otherBean.getStr("PORTAL_ID"));
                        // Unlike divHomeTypeData, CHANNEL_CODE is copied too, which getViewTyepe
                        // later reads for PHOTOS and VIDEOS items.
                        newBean.set("CHANNEL_CODE", otherBean.getStr("CHANNEL_CODE"));
                        newBean.set("CHANNEL_NAME", otherBean.getStr("CHANNEL_NAME"));
                        newBean.set("DATA_TYPE", otherBean.getStr("DATA_TYPE"));
                        NewsBean thisBean = new NewsBean(newBean);
                        listNewsList.add(thisBean);
                    }
                }
            }
        }
    }

    //根据chanelId 查询当前数据
    public void getChannelTypeData(String channelId,  List<NewsBean> listNewsList) {
        ProtalChannelDao dao = new ProtalChannelDao();
        Bean otherBean = dao.findTypeData(channelId,"channel");
        if (otherBean != null) {
            if(otherBean.contains("NEWS_LIST")){
                List<Bean> newsList = otherBean.getList("NEWS_LIST");
                if(newsList.size()>0){
                    // Clearing happens only for a non-empty list, so an empty cached NEWS_LIST
                    // leaves the old items in place, whereas getAttentionTypeData clears in that
                    // case.
                    listNewsList.clear();
                    for (Bean newBean : newsList) {
                        newBean.set("CHANNEL_ID", otherBean.getStr("CHANNEL_ID"));
                        newBean.set("PORTAL_ID", otherBean.getStr("PORTAL_ID"));
                        newBean.set("CHANNEL_CODE", otherBean.getStr("CHANNEL_CODE"));
                        newBean.set("CHANNEL_NAME", otherBean.getStr("CHANNEL_NAME"));
                        newBean.set("DATA_TYPE", otherBean.getStr("DATA_TYPE"));
                        NewsBean thisBean = new NewsBean(newBean);
                        listNewsList.add(thisBean);
                    }
                }
            }
        }
    }

    /**
     * 根据消息类型 返回列表类型
     * WORD 文字
     * RICHTEXT_VIEW_SINGLE 单富文本
     * RICHTEXT_VIEW_MORE 三富文本
     * IMAGE_VIEW_SINGLE 图片
     * IMAGE_VIEW_RECOMOND 推荐图片
     * IMAGE_VIEW_MORE 三图
     * IMAGE_VIEW_SET 图片合集
     * VIDEO_VIEW_SINGLE 视频
     * VIDEO_VIEW_SET 视频合集
     * FILE_VIEW 文件
     * FILES_VIEW 文件合集
     * OTHER 其他
     */
    public String getViewTyepe(NewsBean newsBean) {
        // String comparisons below are case-sensitive and exact; a null or empty message type, or
        // one matching none of the branches, yields "OTHER".
        String msgType = newsBean.getMsgType();
        if(StringUtils.isNotEmpty(msgType)){
            if (msgType.equals("PLAINTEXT")) {
                return "WORD";
            }
            if (msgType.equals("RichText")) {
                String imageId = newsBean.getImageId();
                if(StringUtils.isNotEmpty(imageId)){
                    // Counts comma-separated image ids: "a,b,c" gives three parts and the
                    // three-image layout, while "a,b" or a single id keeps the single layout.
                    String[] strs = imageId.split(",");
                    if (strs.length > 2) {
                        return "RICHTEXT_VIEW_MORE";
                    } else {
                        return "RICHTEXT_VIEW_SINGLE";
                    }
                }else {
                    return "RICHTEXT_VIEW_SINGLE";
                }
            }
            if (msgType.equals("PHOTOS")) {
                // A PHOTOS item inside the PHOTOS channel is shown as a gallery set; elsewhere the
                // number of IMAGE_ID parts and COVER_SIZE choose the layout.
                if(newsBean.getChannelCode().equals("PHOTOS")){
                    return "IMAGE_VIEW_SET";
                }else{
                    String[] imgs = newsBean.getStr("IMAGE_ID").split(",");
                    if (imgs.length > 2) {
                        return "IMAGE_VIEW_MORE";
                    }else {
                        // With two or fewer images, COVER_SIZE "1" picks the recommend layout, and
                        // any other value the single-image layout.
                        if(newsBean.getStr("COVER_SIZE").equals("1")){
                            return "IMAGE_VIEW_RECOMOND";
                        }else{
                            return "IMAGE_VIEW_SINGLE";
                        }
                    }
                }
            }
            if (msgType.equals("VIDEOS")) {
                // Mirrors the PHOTOS rule: inside the VIDEOS channel a video is shown as a set, in
                // any other channel as a single video.
                if(newsBean.getChannelCode().equals("VIDEOS")){
                    return "VIDEO_VIEW_SET";
                }else{
                    return "VIDEO_VIEW_SINGLE";
                }
            }
            // Lowercase "file" maps to a single file view and uppercase "FILES" to the file
            // collection view.
            if (msgType.equals("file")) {
                return "FILE_VIEW";
            }
            if (msgType.equals("FILES")) {
                return "FILES_VIEW";
            }else {
                return "OTHER";
            }
        }else {
            return "OTHER";
        }
    }

    //获取我的消息订阅列表
    public void getAllData(int tag, Bean params, final ShortConnHandler handler) {
        // Only the exact comTag value takes the attention branch; orgTag or any other int asks the
        // server for organisation portals.
        if (tag == comTag) {
            getAttentioPortalUser(handler);
        } else {// 请求机构数据
            // With null params the organisation code is sent as an empty string.
            String orgId = "";
            if (params != null) {
                orgId = params.getStr("ID");
            }
            getAllOrgPortalFromServer(orgId, "", handler);
        }
    }

    //获取当前关注门户下栏目列表
    private void getAttentioPortalUser(final ShortConnHandler handler) {
        // Sends no parameters; the server resolves the attention portals from the session.
        ShortConnection.doAct("CC_OPEN_PORTAL", "getAttentioPortalUser", null, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    //关注某机构下某个栏目
    public void attentionLists(String portalId, final ShortConnHandler handler) {
        Bean param = new Bean();
        param.put("PORTAL_ID", portalId);
        // Subscribes to the channels of one portal; the reply is handed unchanged to the caller.
        ShortConnection.doAct("CC_OPEN_PORTAL", "attentionOrgPortalChannels", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    // 获取全部机构的门户列表，从server 获取数据
    private void getAllOrgPortalFromServer(String orgId, String page, final ShortConnHandler handler) {
        Bean param = new Bean();
        param.put("ORG_CODE", orgId);
        // Only ORG_CODE goes into the request; the page argument is not added to it.
        ShortConnection.doAct("CC_OPEN_PORTAL", "getAllOrgPortal", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    //保存我的消息订阅
    public void saveUserPortalChannel(String channelIds, String channelNames, final ShortConnHandler handler) {
        Bean param = new Bean();
        // Falls back to an empty portal id when none has been saved by getUserPortal.
        param.put("PORTAL_ID", KeyValueMgr.getValue("USER_PROTAL_ID", ""));
        param.put("CHANNEL_IDS", channelIds);
        param.put("CHANNEL_NAMES", channelNames);
        ShortConnection.doAct("CC_OPEN_PORTAL", "saveUserPortalChannel", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    //获取新闻数据
    public void loadNewsDataFromServer(final ShortConnHandler handler, String url) {
        try {
            // WebviewUrlUtils.replaceVars fills variables in the url before the HTML fetch; if
            // either call throws, the method returns without calling the handler.
            ShortConnection.getHtmlFromUrl(WebviewUrlUtils.replaceVars(url), null, handler);
        } catch (Exception e) {
        }
    }
	
	//获取订阅的栏目
    public void getAttentionChannels(final ShortConnHandler handler) {
        Bean param = new Bean();
        // Sends an empty Bean rather than null, unlike getAttentioPortalUser.
        ShortConnection.doAct("CC_OPEN_PORTAL", "getUserAttentionChannels", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    //获取所有配置组织下门户栏目 不包含默认
    public void getAllPortalOrg(final ShortConnHandler handler) {
        ShortConnection.doAct("CC_OPEN_PORTAL", "getAllHavePortalOrgMobile", null, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }


    //进行维护关注门户
    public void saveAttentionPortalUser(String portalId, String pKey, final ShortConnHandler handler) {
        Bean param = new Bean();
        param.put("PORTAL_ID", portalId);
        // _PK_ is sent only when a key is given, so an empty pKey sends just PORTAL_ID.
        if(StringUtils.isNotEmpty(pKey)){
            param.put("_PK_",pKey);
        }
        ShortConnection.doAct("CC_OPEN_PORTAL", "saveAttentionPortalUser", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Logs the whole reply as JSON before passing it on, in both branches.
                LogUtil.longi("newsmgr", "saveAttentionPortalUser() onSuccess outBean.json:" + JsonUtils.toJson(outBean));
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                LogUtil.longi("newsmgr", "saveAttentionPortalUser() onError outBean.json:" + JsonUtils.toJson(outBean));
                handler.onError(outBean);
            }
        });
    }

    /**
     * 详情、轮换、公告、更多查询数据
     * @param emAppDef app定义
     * @param usercode 用户编号
     */
    public static void getNewsDetailData(EMAppDef emAppDef, String channelId, String usercode, final CmdCallback callback) {
        // Static and independent of the singleton; the base address comes from the app
        // definition's extension config URL, with a built-in default when that is empty.
        String url = emAppDef.getExtConfig().getStr("URL");
        if (StringUtils.isEmpty(url)) {
            url = "http://172.16.8.237:8080/";
        }
        Bean param = new Bean();
        param.set("APP_ID", channelId);
        param.set("TO_USER", usercode);
        Bean pageBean = new Bean();
        // Always requests page one with ten records.
        pageBean.set("NOWPAGE", 1);
        pageBean.set("SHOWNUM", 10);
        param.set("_PAGE_", pageBean);
        // The service name is appended directly to the base url, so the URL value needs its
        // trailing slash.
        ShortConnection.doAct(url + "CC_APP_HISTORY_TO", "query", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                ArrayList<Bean> newsDetailNeed = new ArrayList<Bean>();
                // Reshapes each record into the keys iconUrl, title, url and pub_time and hands
                // the callback a new OutBean holding only that list.
                List<Bean> newsDetailAll = outBean.getDataList();
                for (Bean bean : newsDetailAll) {
                    Bean bean1 = new Bean();
                    bean1.set("iconUrl", bean.getStr("IMAGE_ID"));             // 轮换图片
                    bean1.set("title", bean.getStr("SUBJECT"));             // 标题
                    bean1.set("url", bean.getStr("LINK"));             // 链接
                    bean1.set("pub_time", bean.getStr("S_ATIME"));             // 时间
                    newsDetailNeed.add(bean1);
                }
                OutBean outBean1 = new OutBean();
                outBean1.setDataList(newsDetailNeed);
                callback.onSuccess(outBean1);
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }


    //取关
    public void delAttention(String codes,String portalId, final ShortConnHandler handler) {
        Bean param = new Bean();
        param.put("CODES", codes);
        param.put("PORTAL_ID", portalId);
        ShortConnection.doAct("CC_OPEN_PORTAL", "caneclChannelAttention", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }


    /**
     * Shared timestamp handed to DelayHandleUtil.setDelay on every call, along with the fixed
     * values 806 and 500.
     */
    private static long recordTime = 0l;
    public void recordUserOperateLog(final String channelId, final String type){
        // The portal id is read when the method is called, while the org and type below are read
        // only when the delay fires.
        final String portalId = KeyValueMgr.getValue("NEWS_CHANGE_ID");
        DelayHandleUtil.setDelay(806,recordTime,500,new DelayHandleUtil.HandleListener(){

            @Override
            public void ReachTheTime() {
                // Nothing is sent when no portal id was stored under NEWS_CHANGE_ID.
                if(StringUtils.isEmpty(portalId)){return;}
                final String portalOrg = KeyValueMgr.getValue("NEWS_PORTAL_ORG");
                final String portalType = KeyValueMgr.getValue("NEWS_PORTAL_TYPE");
                Bean param = new Bean();
                param.put("PORTAL_ID", portalId);
                param.put("PORTAL_ORG", portalOrg);
                param.put("PORTAL_TYPE", portalType);
                // DEVICE_TYPE here carries the device release version, whereas getChannelNews and
                // getUserPortal send the fixed string "MOBILE".
                param.put("DEVICE_TYPE", DeviceUtils.getReleaseVersion());
                param.put("TYPE", type);
                if (StringUtils.isNotEmpty(channelId)) {
                    param.put("CHANNEL_ID", channelId);
                }
                // The log request's reply is only written to the log; no caller is told the
                // result.
                ShortConnection.doAct("CC_PORTAL_COUNT", "userOperateLog", param, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        LogUtil.i("newsmgr", "记录用户操作记录 onSuccess() outBean.json=" + JsonUtils.toJson(outBean));
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        LogUtil.i("newsmgr", "记录用户操作记录 onError() outBean.json=" + JsonUtils.toJson(outBean));
                    }
                });
            }
        });
    }


    //关注
    public void attention(String codes,String portalId, final ShortConnHandler handler) {
        Bean param = new Bean();
        param.put("CODES", codes);
        param.put("PORTAL_ID", portalId);
        // Same parameters as delAttention but calls attentionToChannel, so the two differ only in
        // the server action.
        ShortConnection.doAct("CC_OPEN_PORTAL", "attentionToChannel", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    //获取当前栏目下新闻
    public void getChannelNews(final String channelId,final String channelThisCode,final int page, final ShortConnHandler handler) {
        // Builds a paged request of ten items per page for the current portal and the given
        // channel; page is the 1-based page number.
        Bean param = new Bean();
        Bean pageBean = new Bean();
        param.put("PORTAL_ID", KeyValueMgr.getValue("USER_PROTAL_ID", ""));
        param.put("CHANNEL_ID", channelId);
        pageBean.put("NOWPAGE", page);
        pageBean.put("SHOWNUM", 10);
        param.put("DEVICE_TYPE","MOBILE");
        param.put("_PAGE_",pageBean);
        ShortConnection.doAct("CC_OPEN_PORTAL", "getChannelNews", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The recommend channel (code COMMEND_CODE) saves each news item as its own row,
                // tagging items from page 1 with DATA_TYPE "home" so divHomeTypeData can find
                // them.
                if(StringUtils.isNotEmpty(channelThisCode)&&channelThisCode.equals("COMMEND_CODE")){
                    List<Bean> dataList = outBean.getDataList();
                    ProtalChannelDao dao = new ProtalChannelDao();
                    if (dataList.size() > 0 && page == 1) {
                        for (Bean bean : dataList) {
                            bean.set("DATA_TYPE", "home");
                        }
                    }
                    // Items from later pages are still saved, but without a DATA_TYPE set here.
                    dao.batchSaveEfficient(dataList);

                }else{
                    List<Bean> dataList = outBean.getDataList();
                    ProtalChannelDao dao = new ProtalChannelDao();
                    List<Bean> needsave = new ArrayList<>();
                    //page=1的时候
                    if (dataList.size() > 0 && page == 1) {
                        // Other channels cache page one as a single "channel" row whose NEWS_LIST
                        // is the list's toString text; later pages leave needsave empty, so
                        // nothing is stored for them.
                        Bean newBean =new Bean();
                        newBean.set("CHANNEL_ID",channelId);
                        newBean.set("DATA_TYPE", "channel");
                        newBean.set("NEWS_LIST", dataList.toString());
                        needsave.add(newBean);
                    }
                    dao.batchSaveEfficient(needsave);
                }
                // The caller gets the original reply after caching, so the cache is written before
                // the UI reacts.
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    //根据机构获取门户信息
    public void getUserPortal(String portalOrg,final ShortConnHandler handler) {
        Bean param = new Bean();
        param.put("DEVICE_TYPE", "MOBILE");
        param.put("PORTAL_ID", portalOrg);
        ShortConnection.doAct("CC_OPEN_PORTAL", "getUserPortal", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The three steps run in order: old rows of this portal are deleted, the fresh
                // channel lists saved, and only then the portal id stored, so readers of
                // USER_PROTAL_ID find the new rows.
                Bean bean = (Bean) outBean.getData();
                // 1.删除userportal
                delByid(bean.getStr("PORTAL_ID"));
                // 2.保存userportal
                saveChannelList(bean);
                // 3.保存当前portalcode
                KeyValueMgr.saveValue("USER_PROTAL_ID", bean.getStr("PORTAL_ID"));
                // The handler is optional here; a null handler only triggers the caching.
                if(handler!=null){
                    handler.onSuccess(outBean);
                }

            }

            @Override
            public void onError(OutBean outBean) {
                if(handler!=null){
                    handler.onError(outBean);
                }

            }
        });
    }

    private void delByid(String PORTAL_ID) {
        ProtalChannelDao dao = new ProtalChannelDao();
        // Removes every cached row of the given portal before saveChannelList writes the new
        // lists.
        dao.delbyportalId(PORTAL_ID);

    }


    /**
     * Subscribed channels from CHANNEL_LIST are saved with ISADD 1 and unsubscribed ones from
     * NOT_CHANNEL_LIST with ISADD 2, both as DATA_TYPE "channel".
     */
    private void saveChannelList(Bean bean) {
        ProtalChannelDao dao = new ProtalChannelDao();
        List<Bean> dataList = bean.getList("CHANNEL_LIST");
        for (Bean dataBean : dataList) {
            dataBean.set("ISADD", 1);
            dataBean.set("DATA_TYPE", "channel");
        }
        dao.batchSaveEfficient(dataList);

        List<Bean> notDataList = bean.getList("NOT_CHANNEL_LIST");
        for (Bean dataBean : notDataList) {
            dataBean.set("ISADD", 2);
            dataBean.set("DATA_TYPE", "channel");
        }
        dao.batchSaveEfficient(notDataList);
    }


    //查询未订阅的栏目列表
    public List<Bean> getNotChannelTab() {
        ProtalChannelDao dao = new ProtalChannelDao();
        // Returns the unsubscribed channels of the portal stored under USER_PROTAL_ID.
        return dao.findNotChannel(KeyValueMgr.getValue("USER_PROTAL_ID"));
    }

    //查询新选中的栏目
    public Bean getNewTab(String selectedId) {
        ProtalChannelDao dao = new ProtalChannelDao();
        // Looks up a single channel row by the id the user selected.
        return dao.findNewTab(selectedId);
    }

    //更新所有修改完 的栏目列表
    public void updateChooseAdd(List<Bean> choseTabs, List<Bean> otherTabs) {
        // Skipped when both lists are empty; otherwise the whole DAO is cleared and both lists
        // rewritten, with ISADD 1 for chosen and 2 for the others.
        if (choseTabs.size()>0||otherTabs.size()>0){
            ProtalChannelDao dao = new ProtalChannelDao();
            // Clearing first means any channel missing from both lists disappears from the cache.
            dao.clear();
            for (Bean chooseBean:choseTabs){
                chooseBean.set("ISADD",1);
            }
                dao.batchSaveEfficient(choseTabs);
                for (Bean otherBean:otherTabs){
                    otherBean.set("ISADD",2);
                }
                dao.batchSaveEfficient(otherTabs);
        }
    }

    //查询现在已选栏目
    public List<Bean> getNewChooseChannelTab() {
        ProtalChannelDao dao = new ProtalChannelDao();
        String userProtalId = KeyValueMgr.getValue("USER_PROTAL_ID");
        // Returns the subscribed channels of the current portal, the counterpart of
        // getNotChannelTab.
        return dao.findChannel(userProtalId);
    }

    /**
     * 将新闻列表数据转封装
     * @param channelData
     */
    public void divNewsData(Bean channelData) {
        // Copies the entries under the "newsList" key into a new ArrayList, replacing whatever
        // getListNewsList returned before.
        List<Bean> newsList = channelData.getList(NEWS);
        listNewsList = new ArrayList<Bean>();
        for(Bean data:newsList){
            listNewsList.add(data);
        }
    }

    public List<Bean> getTopNewslist() {
        return topNewslist;
    }
    public List<Bean> getListNewsList() {
        return listNewsList;
    }

    /**
     * 获取默认头部
     * @param appCode
     * @return
     */
    public Bean getDefaultConfig(String appCode) {
        // Returns a fixed header config with URL, ID and DEFAULT_CHANNEL for the two known app
        // codes; any other code gets an empty Bean.
        switch (appCode){
            case "NET_NEWS":
                return JsonUtils.toBean("{'URL':'openserv:///corp/innetapi/MCCPQuery.aspx?type=11&uid=100000001&app=innet&channelid=0&pagenum=1&pagesize=10', 'ID':'0', 'DEFAULT_CHANNEL':'首页'}");
            case "PRIVATE_NEWS":
                return JsonUtils.toBean("{'URL':'openserv:///corp/ipa/_layouts/ipa/userportal/RCI/Query.aspx?type=11&uid=@LOGIN_NAME@&app=mccp&channelid=-1&pagenum=1&pagesize=20', 'ID':'-1', 'DEFAULT_CHANNEL':'首页'}");
        }
        return new Bean();
    }

    /**
     * 更新全部tab
     */
    public void saveTabs(List<Bean> allChannelTab) {
        // Saves each tab as a separate NewsDao call, in list order.
        for (Bean bean:allChannelTab){
            NewsDao.newInstance().save(bean);
        }
    }
/**
 * 根据显示隐藏 查询tab列表
 */
public List<Bean> getChooseChannelTab(){
    //查询显示的栏目
    SqlBean sqlBean = new SqlBean().orders(CHANNEL_SORT).and(CHANNEL_ISADD, "1");
    // Shown tabs are those with ISADD "1", ordered by the sort column.
    return NewsDao.newInstance().finds(sqlBean);
}

    public List<Bean> getOtherChannelTab(){
        //查询隐藏的栏目
        SqlBean sqlBean = new SqlBean().orders(CHANNEL_SORT).and(CHANNEL_ISADD, "2");
        // Hidden tabs are those with ISADD "2", in the same sort order.
        return NewsDao.newInstance().finds(sqlBean);
    }
    public Bean getTab(String selectedId){
        // Finds a NewsDao tab row by its id.
        return NewsDao.newInstance().find(selectedId);
    }

    public Bean byChannelID(String channelId) {
        // Returns the cached "channel" row for this id, the same lookup getAttentionTypeData and
        // getChannelTypeData use.
        return  new ProtalChannelDao().findTypeData(channelId,"channel");
    }

    public void updateFlag(Bean bean) {
        ProtalChannelDao dao = new ProtalChannelDao();
        // Writes the given bean back through ProtalChannelDao.update, so it needs the fields that
        // identify its row.
        dao.update(bean);
    }
}
