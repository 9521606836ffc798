/*
 * Wraps a Bean holding one app definition row and exposes its column keys as constants along with
 * typed accessors. Access-type checks compare ACCESS_TYPE against fixed values such as LINK, SERV,
 * PRIVATE, MSG, NOTICE and SUB, and column checks compare COL. Derived getters combine several
 * fields: the author name from department and user, the icon from APP_ICON or IMG, and the
 * extension config from the new template key with a fallback to the old one.
 */
package com.melmeza.function.app.service;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;

import java.io.Serializable;

/**
 * 应用
 */

public class EMAppDef extends Bean implements Serializable {
    public final static String APP_ID = "APP_ID";
    public final static String NAME = "NAME";
    public final static String APP_DESC = "APP_DESC";
    public final static String MORE_URL = "MORE_URL"; //更多地址
    public final static String APP_MAIL = "MAIL";

    /**
     * 收藏标志,协同传1
     */
    public final static String S_FLAG = "S_FLAG";

    public final static String APP_CODE = "APP_CODE";
    /**
     * add  加号应用标志
     */
    public final static String APP_ADD = "add";
    public static final String APP_TODO = "OA_TODO";  //待办
    public static final String APP_TOREAD = "OA_TOREAD";  //待阅
    public static final String APP_CAL = "CALENDAR";  //日程
    /**
     * 访问类型
     */
    public final static String ACCESS_TYPE = "ACCESS_TYPE";
    /**
     * url链接
     */
    public final static String ACCESS_TYPE_LINK = "LINK";

    /**
     * APP_SORT and USER_SORT are upper-case keys, while ACTIVE_SORT, IS_SELECT and IS_TITLE are
     * lower-case or camel-case keys, so lookups must use the exact spelling.
     */
    public final static String APP_SORT = "APP_SORT"; //常用排序号(站内参数）
    public final static String USER_SORT = "USER_SORT";//个人删除添加的排序号
    public final static String ACTIVE_SORT = "active_sort"; //推荐
    public final static String IS_SELECT = "isSelect";
    public final static String IS_TITLE = "isTitle";

    public final static String ACCESS_URL = "ACCESS_URL";
    public final static String SETTING_URL = "SETTING_URL";
    /**
     * 消息免打扰标识
     */
    public final static String ACTION_FLAG = "ACTION_FLAG";

    public final static String APP_CATEGORY = "APP_CATEGORY";  //应用分类
    /**
     * 公共应用标志
     */
    public final static String COMMON_FLAG = "COMMON_FLAG";
    /**
     * 默认可用
     */
    public final static String DEFAULT_ENABLED = "DEFAULT_ENABLED";
    /**
     * 用户可用
     */
    public final static String USER_ENABLED = "USER_ENABLED";

    public final static String APP_SCOPE_TYPE = "APP_SCOPE_TYPE";


    public final static String BELONG_TYPE = "BELONG_TYPE";
    public final static String AUTHOR_TYPE = "AUTHOR_TYPE";
    public final static String AUTHOR_TYPE_PERSON = "PERSON";
    public final static String AUTHOR_TYPE_UNIT = "UNIT";
    public final static String AUTHOR_CODE = "AUTHOR_CODE";
    public final static String AU_FLAG = "AU_FLAG";
    public final static String TOP_CHAT = "TOP_CHAT";
    public final static String HIDE_HEADER = "HIDE_HEADER";
    public final static String DISPLAY_SHARE = "DISPLAY_SHARE";
    public final static String NEW_MSG_NOTIFY = "NEW_MSG_NOTIFY";
    public final static String ORG_SHORT_NAME = "ORG_SHORT_NAME"; // 机构信息
    public final static String S_MTIME = "S_MTIME";

    // 栏目信息
    public final static String COL = "COL";
    public final static String IMG = "IMG";
    //应用分组
    public final static String GROUP_NUM = "GROUP_NUM";

    public final static String COL_TYPE_BANNER = "BANNER";

    public final static String APP_CHANGELESS_TOP = "1";   //应用置顶应用需放在最前面
    public final static String APP_DEL_S_FLAG = "3";
    public final static String APP_DEL_ACTION_FLAG = "1";  //应用标注为删除
    public final static String APP_DEL_COMMON_FLAG_1 = "1";  //应用标注为个人删除
    public final static String APP_DEL_COMMON_FLAG_2 = "2";  //应用标注为系统删除

    // 扩展数据
    public final static String EXT_CONFIG = "EXT_CONFIG";

    /**
     * 扩展数据,新的模板
     */
    public final static String EXT_CONFIG_M = "EXT_CONFIG_M";


    //栏目数据的信息
    public final static String COL_APP_POSITION = "APP_POSITION";//栏目的位置
    public final static String COL_S_FLAG = "1"; //栏目状态为正常
    public final static String COL_BELONG_TYPE = "1"; //栏目为常用栏目 0为所有

    //栏目打开的形式
    public final static String COL_INFO = "INFO"; //INFO信息， 默认  协同
    public final static String COL_COLL = "COLL";  //协同
    public final static String COL_WF = "WF";//流程
    public final static String COL_FQLC = "FQLC"; //发起流程

    /*是否为角标信息*/
    public static final String DISABLE_STRATEGY = "DISABLE_STRATEGY";

    public static final String SHOW_FLAG = "SHOW_FLAG";


    /**
     * Compares ACCESS_TYPE with the literal SERV, which, unlike LINK, has no constant in this
     * class.
     */
    public boolean isServ() {
        return this.equals("ACCESS_TYPE", "SERV");
    }

    /**
     * Returns true only when AU_FLAG reads as the integer 1. The enabled method reads the same
     * field through getBoolean instead.
     */
    public boolean getAU_FLAG() {
        return this.getInt("AU_FLAG") == 1;
    }

    /**
     * The result depends on AUTHOR_TYPE. UNIT gives DEPT_NAME alone, and PERSON always joins
     * DEPT_NAME/USER_NAME even when one side is empty. With any other type the two are joined only
     * when both are present (dept D and user U give "D/U"); otherwise a non-empty user wins, with
     * the department as the fallback.
     */
    public String getAuthorName() {
        if (equals(AUTHOR_TYPE, AUTHOR_TYPE_UNIT)) {
            return getStr("DEPT_NAME");
        } else if (equals(AUTHOR_TYPE, AUTHOR_TYPE_PERSON)) {
            return getStr("DEPT_NAME") + "/" + getStr("USER_NAME");
        } else {
            if (isNotEmpty("USER_NAME") && isNotEmpty("DEPT_NAME")) {
                return getStr("DEPT_NAME") + "/" + getStr("USER_NAME");
            } else if (isNotEmpty("USER_NAME")) {
                return getStr("USER_NAME");
            } else {
                return getStr("DEPT_NAME");
            }
        }

    }

    public EMAppDef(Bean bean) {
        super(bean);
    }

    public EMAppDef() {
        super();
    }

    /**
     * Identifies the app by its APP_ID field.
     */
    @Override
    public String getId() {
        return getStr("APP_ID");
    }

    public String getName() {
        return getStr(NAME);
    }

    public String getCode() {
        return getStr("APP_CODE");
    }

    /**
     * Reads and writes the isSelect key, whose camel-case spelling differs from the upper-case
     * column constants.
     */
    public boolean getSelected() {
        return getBoolean(IS_SELECT);
    }

    public void setSelected(boolean select) {
        set(IS_SELECT, select);
    }

    /**
     * A non-empty APP_ICON overrides IMG. If the value contains a comma after its first character,
     * only the text before the first comma is kept, so "a.png,b.png" becomes "a.png". A value
     * without a comma, or one starting with a comma, is returned unchanged, and so is an empty
     * value.
     */
    public String getImg() {
        String img =  getStr(IMG);
        String app_icon = getStr("APP_ICON");
        if(StringUtils.isNotEmpty(app_icon)){
            img = app_icon;
        }
        if (TextUtils.isEmpty(img)) {
            return img;
        } else {
            if (img.indexOf(",") > 0) {
                img = img.substring(0, img.indexOf(","));
                return img;
            }

        }
        return img;
    }

    public boolean enabled() {
        return this.getBoolean("AU_FLAG");
    }

    public boolean hideChatInput() {
        return this.getBoolean("HIDE_CHAT_INPUT");
    }

    public boolean isTopChat() {
        return this.getBoolean("TOP_CHAT");
    }

    public boolean isLink() {
        return this.equals(ACCESS_TYPE, ACCESS_TYPE_LINK);
    }

    public int getDisableStrategy() {
        return this.getInt(DISABLE_STRATEGY);
    }

    public boolean isPrivate() {
        return this.equals(ACCESS_TYPE, "PRIVATE");
    }

    public boolean isMsg() {
        return this.equals(ACCESS_TYPE, "MSG");
    }

    public boolean isNotice() {
        return this.equals(ACCESS_TYPE, "NOTICE");
    }

    public boolean isSub() {
        return this.equals(ACCESS_TYPE, "SUB");
    }
    //协同项目
    public boolean isCOL_COLL() {
        return this.equals(COL, "COLL");
    }
    //信息
    public boolean isCOL_INFO() {
        return this.equals(COL, "INFO");
    }
    //流程
    public boolean isCOL_WF() {
        return this.equals(COL, "WF");
    }
    //发起流程
    public boolean isCOL_FQLC() {
        return this.equals(COL, "FQLC");
    }

    /**
     * Prefers the bean stored under EXT_CONFIG_M and falls back to the EXT_CONFIG lookup only when
     * the first lookup returns null.
     */
    public Bean getExtConfig() {
        Bean b = getBean(EMAppDef.EXT_CONFIG_M);
        if(b != null) {
            return b;
        }
        return getBean(EMAppDef.EXT_CONFIG);
    }


    public String getOrgShortName(){
        return getStr(ORG_SHORT_NAME);
    }

}
