/*
 * Loads a user's to-do list for an app from one HTTP source, or from two when the login's code
 * path starts with a configured prefix, and merges the two newest first. It can map WX-format
 * fields onto the list keys, then drops items recorded in the local finished_todo table and adds a
 * category filter menu before passing the result to the caller's handler. It also keeps a per-user
 * in-memory cache of first-page data, draws on/off switches from KeyValueMgr values that default
 * to on, offers rolling date-window checks and purges finished records older than one day.
 */
package com.melmeza.function.flow.service;

import android.text.TextUtils;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.flow.dao.FinishTodoDao;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.utils.WebviewUrlUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TodoMgr {
  public final static String  SERV_ID                 = "SY_COMM_TODO";
  public final static String  SORT_CREATE_USER_NAME   = "CREATE_USER_NAME";
  public final static String  SORT_CREATE_DEPT_NAME   = "CREATE_DEPT_NAME";
  public final static String  SORT_IS_REMIND          = "IS_REMIND";
  public final static String  SORT_S_EMERGENCY        = "S_EMERGENCY";
  public final static String  SORT_TODO_FROM_SORT     = "TODO_FROM_SORT";

  /**
   * 新消息通知关闭标志
   */
  public final static String  TODO_NEW_MESSAGE_SIGN   = "TODO_NEW_MESSAGE_SIGN";

  public static final String  FLOW_REMIND_SIGN        = "FLOW_REMIND_SIGN";
  public static final String  SETTING_CUI_BAN_SIGN_1  = "SETTING_CUI_BAN_SIGN_1";
  public static final String  SETTING_CUI_BAN_SIGN_2  = "SETTING_CUI_BAN_SIGN_2";
  public static final String  SETTING_JI_JIAN_SIGN_1  = "SETTING_JI_JIAN_SIGN_1";
  public static final String  SETTING_JI_JIAN_SIGN_2  = "SETTING_JI_JIAN_SIGN_2";
  public static final String  SETTING_GUO_QI_SIGN_1   = "SETTING_GUO_QI_SIGN_1";
  public static final String  SETTING_GUO_QI_SIGN_2   = "SETTING_GUO_QI_SIGN_2";

  public static final String TYPE_GONGWEN       = "TYPE_GONGWEN";
  public static final String TYPE_METTING       = "TYPE_METTING";
  public static final String TYPE_ARCHIVE       = "TYPE_ARCHIVE";
  public static final String TYPE_SEAL          = "TYPE_SEAL";
  public final static String TYPE_SIGN_NEWS     = "TYPE_SIGN_NEWS";
  public static final String TYPE_AFFAIRS       = "TYPE_AFFAIRS";
  public static final String TYPE_EXPENSE       = "TYPE_EXPENSE";
  public static final String TYPE_OFFICIAL_CAR  = "TYPE_OFFICIAL_CAR";
  public static final String TYPE_ATTENDANCE    = "TYPE_ATTENDANCE";
  //http:// 固定头
  public final static String HTTP  = "http://";
  public final static String HTTPS = "https://";

  /**
   * Loaded once, when the class is initialised, from a raw resource. Each key is a source field
   * name and its value is the field name that transTodoData copies that field's value into.
   */
  private static Bean TODO_DATA_ITEM_MATCH = JsonUtils.toBean(Lang.getContentFromRawFile(R.raw.todo_data_item_match));

  /**
   * If no app definition matches the id, this returns without calling the handler at all. The
   * handler's onSuccess gets the processed data bean under "_DATA_", and onError is called only
   * when the first request fails.
   */
  public static void queryTodo(final String appId, final ShortConnHandler handler){
    EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(appId));
     if( appDef==null ){
       return;
     }
    Bean config = appDef.getExtConfig();
    // An app whose extended config has no URL falls back to the built-in default, which uses the
    // WX parser.
    if(config.isEmpty("URL")){
      config = getDefaultConfig();
    }
    String url = config.getStr("URL");
     if( TextUtils.isEmpty(url)){
       // An empty URL is reported with a toast posted through the app handler rather than shown
       // inline; the handler is never called in this case.
       EchatAppUtil.getHandler().post(new Runnable() {
         @Override
         public void run() {
           ToastUtils.longMsg("配置中的地址为空");
         }
       });
       return ;
     }
    // Placeholders such as @LOGIN_NAME@ in the configured URL are filled in before the request is
    // sent.
    url = WebviewUrlUtils.replaceVars(url);
    final String parserStr = config.getStr("PARSER");
    final Bean finalConfig = config;
    ShortConnection.getHtmlFromUrlPost(url,null,new ShortConnHandler(){
      @Override
      public void onSuccess(OutBean outBean) {
        Bean dataBean = outBean.getBean("_DATA_");
        String cp = finalConfig.getStr("URL1_CP");
        String codepath = EMSessionManager.getLoginInfo().getStr("CODE_PATH");
        // A second source (URL1) is queried only when both URL1_CP and the login's CODE_PATH are
        // non-empty and CODE_PATH begins with URL1_CP. For example, with URL1_CP "001" and
        // CODE_PATH "001002", both sources are merged.
        if(StringUtils.isNotEmpty(cp) && StringUtils.isNotEmpty(codepath) && codepath.startsWith(cp)) {

          String url1 = finalConfig.getStr("URL1");
          url1 = WebviewUrlUtils.replaceVars(url1);

          ShortConnection.getHtmlFromUrlPost(url1,null,new ShortConnHandler(){
            @Override
            public void onSuccess(OutBean outBean) {
              Bean dataBean1 = outBean.getBean("_DATA_");
              List<Bean> beanlist = dataBean.getList("InfoList");
              List<Bean> beanlist2 = dataBean1.getList("InfoList");
              // Second-source items are appended to the first list in place, and TotalCount is
              // reset to the merged size, because transTodoData later copies TotalCount into
              // "count".
              beanlist.addAll(beanlist2);
              dataBean.set("TotalCount",beanlist.size());
              // The comparator parses CreateTime on both items and compares them in reverse, so
              // the most recent item ends up at index 0.
              Collections.sort(beanlist, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                  Date date1 = DateUtils.stringToDate(lhs.getStr("CreateTime"));
                  Date date2 = DateUtils.stringToDate(rhs.getStr("CreateTime"));
                  // newest first
                  return date2.compareTo(date1);
                }
              });
              dataBean.set("InfoList",beanlist);
              Bean totalbean = dataBean;
              if("WX".equals(parserStr)) {
                totalbean = TodoMgr.transTodoData(totalbean);
              }
              // filterDataByFinish runs after transTodoData because it reads the "list" key that
              // transTodoData fills. It also overwrites "count" with the number of items left.
              totalbean =TodoMgr.addFilterType(filterDataByFinish(totalbean));
              outBean.set("_DATA_",totalbean);
              if(handler!=null) {
                handler.onSuccess(outBean);
              }
            }
            @Override
            public void onError(OutBean outBean) {

              Bean totalbean = dataBean;
              if("WX".equals(parserStr)) {
                totalbean = TodoMgr.transTodoData(totalbean);
              }
              totalbean =TodoMgr.addFilterType(filterDataByFinish(totalbean));
              outBean.set("_DATA_",totalbean);
              if(handler!=null) {
                handler.onSuccess(outBean);
              }
            }
          });

        }else{
          Bean totalbean = dataBean;
          if("WX".equals(parserStr)) {
            totalbean = TodoMgr.transTodoData(totalbean);
          }
          totalbean =TodoMgr.addFilterType(filterDataByFinish(totalbean));
          outBean.set("_DATA_",totalbean);
          if(handler!=null) {
            handler.onSuccess(outBean);
          }
        }
      }
      @Override
      public void onError(OutBean outBean) {
        if(handler!=null) {
          handler.onError(outBean);
        }
      }
    });
  }

  public static Bean getDefaultConfig(){
    return JsonUtils.toBean("{'URL':'openserv:///CC_OPEN_TODO.query.do?user_code=@LOGIN_NAME@','PARSER':'WX'}");
  }

  private static Bean addFilterType(Bean dataBean){
    List<CommonMenuItem> itemList = new ArrayList<CommonMenuItem>();
    Set<String> stringSet= new HashSet<String>();
    for(Bean bean:(List<Bean>)dataBean.getList("list")){
      if(bean.isNotEmpty("todo_code_name")){
        stringSet.add(bean.getStr("todo_code_name"));
      }
    }
    itemList.add(CommonMenuItem.create("ALL","全部"));
    for(String code:stringSet){
      itemList.add(CommonMenuItem.create(code,code));
    }

    dataBean.set("menuList",itemList);
    return dataBean;
  }


  /**
   * Keeps only the items whose ID has no record in finished_todo. This hides to-dos already marked
   * finished locally even though the server still returns them, and "count" is reset to the
   * filtered size.
   */
  private static Bean filterDataByFinish(Bean dataBean){
    List<Bean> list= new ArrayList<>();
    FinishTodoDao dao=FinishTodoDao.newInstance();
    for(Bean bean:(List<Bean>)dataBean.getList("list")){
      String id=bean.getStr("ID");
      if(dao.find(id)==null){
        list.add(bean);
      }
    }
    dataBean.set("list",list);
    dataBean.set("count",list.size());
    return dataBean;
  }

  /**
   * A key with no stored value reads as 1, so every switch counts as open until it is set to
   * something else.
   */
  public static boolean isOpened(String key) {
    return KeyValueMgr.getValue(key,1L) == 1L;
  }

  public static void renderView(String key, View view) {
    if (isOpened(key)) {
      view.setBackgroundResource(R.drawable.open_icon);
    } else {
      view.setBackgroundResource(R.drawable.close_icon);
    }
  }

  /**
   * Unlike renderView, a value other than 1 clears the background entirely (resource 0) instead of
   * showing a closed icon.
   */
  public static void renderView1(String key, View view){
    long value=KeyValueMgr.getValue(key,1L);
    if(value==1L){
      view.setBackgroundResource(R.drawable.icon_filter_selected2);
    }else {
      view.setBackgroundResource(0);
    }

  }

  /**
   * 首页应用数据
   */
  private static Bean firstPageData = new Bean();

  public static Bean getFirstPageData(String appId) {
    return firstPageData.getBean(getFullAppId(appId));
  }

  public static void setFirstPageData(String appId, Bean data) {
    firstPageData.set(getFullAppId(appId), data);
  }

  private static String getFullAppId(String appId) {
    String result = appId;
    UserLoginInfo currentUser = EMSessionManager.getLoginInfo();
    if (currentUser != null) {
      result = appId + "_" + currentUser.getLoginName();
    }
    return result;
  }

  /**
   * A rolling window rather than a calendar week: true when the date is strictly after the moment
   * seven days ago and strictly before the current time. thisMonth, thisThreeMonth and thisDay use
   * the same rule with 30, 90 and 1 days.
   */
  public static boolean thisWeek(Date date){
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, -7);
    Date monday = c.getTime();
    return date.before(DateUtils.stringToDate(DateUtils.getCurrentTime(null))) && date.after(monday);
  }

  public static boolean thisMonth(Date date){
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, -30);
    Date monday = c.getTime();
    return date.before(DateUtils.stringToDate(DateUtils.getCurrentTime(null))) && date.after(monday);

  }

  public static boolean thisThreeMonth(Date date){
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, -90);
    Date monday = c.getTime();
    return date.before(DateUtils.stringToDate(DateUtils.getCurrentTime(null))) && date.after(monday);
  }

  public static boolean thisDay(Date date){
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, -1);
    Date monday = c.getTime();
    return date.before(DateUtils.stringToDate(DateUtils.getCurrentTime(null))) && date.after(monday);
  }

  /**
   * A null input becomes an empty bean. Items come from "InfoList", or from "list" when InfoList
   * is missing or empty, and each item is changed in place. At the end, "list" holds the items and
   * "count" takes TotalCount.
   */
  public static Bean transTodoData(Bean data){
    if( data == null ){
      data = new Bean();
    }
    List<Bean> beanList = data.getList("InfoList");
    if( beanList==null || beanList.isEmpty() ){
      beanList = data.getList("list");
    }

    for (Bean bean : beanList) {
      for (Object key : TODO_DATA_ITEM_MATCH.keySet()) {
        if (bean.isNotEmpty(key)) {
          bean.set(TODO_DATA_ITEM_MATCH.getStr(key), bean.getStr(key));
        }
      }
      String url = bean.getStr("url");
      // The check is > 0, so the marker has to appear after the first character. Items whose URL
      // has the marker are treated as mobile and get a rewritten URL; all other items are flagged
      // as PC-only and their URL is blanked.
      if(url.indexOf("_SUPMOBILE_")>0){
        bean.set("isComputer", false);
        if(url.startsWith(TodoMgr.HTTP)){
          url = url.substring(TodoMgr.HTTP.length());
        }
        if(url.startsWith(TodoMgr.HTTPS)){
          url = url.substring(TodoMgr.HTTPS.length());
        }
        url = url.substring(url.indexOf("/")+1);
        url = ServiceContext.getHttpServer()+url;
        UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
        if( loginInfo!=null ){
          // The login name and a short device id are appended as extra query parameters, but only
          // when a user is logged in.
          url += String.format("&ssicId=%s&mccpSessionId=%s"
            ,loginInfo.getLoginName()
            ,DeviceUtils.getShortDeviceId());
        }
        bean.set("url", url);
      }
      else{
        bean.set("isComputer", true);
        bean.set("url", "");
      }
      // For items with iconStyle 7 or the code "OIS", the category becomes the item's user_name,
      // so addFilterType lists such items under that name.
      if (bean.getInt("iconStyle") == 7 || bean.equals("todo_code_name", "OIS")) {
        bean.set("todo_code_name", bean.getStr("user_name"));
      }
    }
    data.set("list", beanList);
    data.set("count", data.getInt("TotalCount"));
    return data;
  }

  /**
   * Loads every finished record and deletes each one whose S_ATIME falls outside the last 24
   * hours, so locally hidden items stay hidden for about a day.
   */
  public static void deleteFinishToDo(){
    List<Bean> beanList= FinishTodoDao.newInstance().finds(null);
    for(Bean bean: beanList){
      if(!TodoMgr.thisDay(DateUtils.stringToDate(bean.getStr("S_ATIME")))){
        FinishTodoDao.newInstance().delete(bean.getStr("ID"));
      }
    }

  }


}
