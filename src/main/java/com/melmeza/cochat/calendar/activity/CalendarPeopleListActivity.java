/*
 * Shows the members of a calendar entry in a list with a letter sidebar. Ids and names arrive as
 * comma-separated intent extras. The id string goes to CalendarManager.getPeopleList, and
 * getContcList turns the returned rows into contacList by giving each a HEADER and sorting them.
 * The adapter shares contacList and mHandler, and any message to mHandler flips the adapter's
 * SORT_TAG between LETTER and DEPT_NAME, then rebuilds the list. onCreate must read the extras
 * before the request is sent, and initView must create contacList before initData passes it to the
 * adapter.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.calendar.adpter.CalendarPeopleListAdapter;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.CalendarManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CalendarPeopleListActivity extends BaseActivity {
    private ArrayList<String> ids = new ArrayList<String>();
    private ArrayList<String> names = new ArrayList<String>();
    private ListView listView;
    public static final String deptName = "deptName";
    /**
     * Static, but recreated in initView on every onCreate, so each screen starts with an empty
     * list.
     */
    public static ArrayList<Bean> contacList;//用来填充数据的集合对象
    private CalendarPeopleListAdapter adapter;//listView的适配器

    private List<Bean> dataList;
    private String namesStr;
    private String idsstr;
    private Sidebar sidebar;
    private CalendarPeopleListActivity activity = this;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_calendar_peopel_list);
        setBarTitle("成员列表");
        ImageView rightImage = (ImageView) findViewById(R.id.right_image);
        rightImage.setVisibility(View.GONE);
        ImageView qiehuan = (ImageView) findViewById(R.id.qiehuan);
        qiehuan.setVisibility(View.GONE);
        getDataFromLastActivity();
        initView();
        initData();
    }


    /**
     * 获取上一界面传递过来的数据
     */

    private void getDataFromLastActivity() {
        Intent intent = getIntent();
        idsstr = intent.getStringExtra("Idsstr");
        namesStr = intent.getStringExtra("NamesStr");
        // Names are paired with ids by position.
        String[] namess = namesStr.split(",");
        String[] shuzu = idsstr.split(",");
        // Blank id entries are skipped. When the names string has fewer entries, namess[i] throws,
        // the error is logged and the loop goes on. The id was added first, so ids can end up
        // longer than names; for example, ids "a,b,c" with names "x,y" give ids [a,b,c] and names
        // [x,y].
        for (int i = 0; i < shuzu.length; i++) {
            if (!StringUtils.isEmpty(shuzu[i])) {
                try {
                    ids.add(shuzu[i]);
                    names.add(namess[i]);
                } catch (Exception e) {
                    EMLog.e(this.getClass().getName(), e.toString());
                }
            }
        }
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.list);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);
        contacList = new ArrayList<Bean>();
    }

    private void initData() {
        // The adapter receives contacList and mHandler; its sort toggle reaches this activity
        // through mHandler.
        adapter = new CalendarPeopleListAdapter(activity, R.layout.row_cal_contact, contacList, listView, mHandler);
        listView.setAdapter(adapter);
        getDataFromServer();
    }


    private void getDataFromServer() {
        // The id string is sent unchanged, blank entries included. A failed request is only
        // logged, and the list stays empty.
        CalendarManager.getPeopleList(idsstr, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                // The result is applied inside runOnUiThread before contacList and the adapter are
                // touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rows come from the _DATA_ list of the reply and are kept in dataList, so
                        // a sort toggle can rebuild from them without a new request.
                        dataList = outBean.getList("_DATA_");
                        getContcList();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * 生成连续和分组数据
     */
    public void getContcList() {//主要任务是生成连续数据和分组数据
        // Rebuilds from scratch on each call, so toggling the sort does not duplicate rows.
        contacList.clear();
        for (Bean u : dataList) {
            contacList.add(u);
            // Rows without a user name get header Z. Otherwise the header is the first upper-case
            // pinyin letter of the department path in DEPT_NAME mode (Z when that pinyin is
            // empty), or of the user name in LETTER mode; deptName is filled only in DEPT_NAME
            // mode.
            if (StringUtils.isEmpty(u.getStr("USER_NAME"))) {
                u.set("HEADER", "Z");
            } else {
                if (adapter.SORT_TAG.equals("DEPT_NAME")) {
                    String deptPinyin = UserName2PinyinUtils.toPinyin(u.getStr("NAME_PATH")).toUpperCase();
                    u.set("HEADER", deptPinyin.isEmpty() ? "Z" : deptPinyin.charAt(0));
                    u.set("deptName", u.getStr("NAME_PATH"));
                } else {
                    u.set("HEADER", UserName2PinyinUtils.toPinyin(u.getStr("USER_NAME")).toUpperCase().charAt(0));
                    u.set("deptName", "");
                }
            }
        }
        if (adapter.SORT_TAG.equals("DEPT_NAME")) {
            MYcollections.sort(contacList, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                    // Department mode orders by DEPT_SORT, then SORT, then HEADER, and returns 1
                    // whenever either side lacks a needed value. For example, DEPT_SORT 3 against
                    // 5 gives -2, so the left row comes first.
                    if (!StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) && (!StringUtils.isEmpty(rhs.getStr("DEPT_SORT")))) {

                        int s2 = lhs.getInt("DEPT_SORT")
                                - rhs.getInt("DEPT_SORT");
                        if (s2 == 0) {
                            if (!StringUtils.isEmpty(lhs.getStr("SORT"))
                                    && !StringUtils.isEmpty(rhs.getStr("SORT"))) {
                                int s = lhs.getInt("SORT")
                                        - rhs.getInt("SORT");
                                if (s == 0) {
                                    return lhs.getStr("HEADER").compareTo(
                                            rhs.getStr("HEADER"));
                                } else {
                                    return lhs.getInt("SORT") - rhs
                                            .getInt("SORT");
                                }
                            } else {
                                return 1;
                            }
                        } else {
                            return s2;
                        }
                    } else {
                        return 1;
                    }
                }
            });
            // The sidebar helper receives false in department mode and true in letter mode.
            ViewUtils.controlSidebar(sidebar, false);

        } else {
            MYcollections.sort(contacList, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                    // Letter mode orders by HEADER first and breaks ties with DEPT_SORT, then
                    // SORT; a missing value again returns 1.
                    if (!StringUtils.isEmpty(lhs.getStr("HEADER")) && (!StringUtils.isEmpty(rhs.getStr("HEADER")))) {
                        if (lhs.getStr("HEADER").equals(rhs.getStr("HEADER"))) {
                            if (!StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) && (!StringUtils.isEmpty(rhs.getStr("DEPT_SORT")))) {
                                int s2 = lhs.getInt("DEPT_SORT")
                                        - rhs.getInt("DEPT_SORT");
                                if (s2 == 0) {
                                    if (!StringUtils.isEmpty(lhs.getStr("SORT"))
                                            && !StringUtils.isEmpty(rhs.getStr("SORT"))) {
                                        int s = lhs.getInt("SORT")
                                                - rhs.getInt("SORT");
                                        if (s == 0) {
                                            return lhs.getStr("HEADER").compareTo(
                                                    rhs.getStr("HEADER"));
                                        } else {
                                            return lhs.getInt("SORT") - rhs
                                                    .getInt("SORT");
                                        }
                                    } else {
                                        return 1;
                                    }
                                } else {
                                    return s2;
                                }
                            } else {
                                return 1;
                            }
                        } else {
                            return lhs.getStr("HEADER").compareTo(
                                    rhs.getStr("HEADER"));

                        }
                    } else {
                        return 1;
                    }
                }
            });
            ViewUtils.controlSidebar(sidebar, true);

        }
        // The row with header # is inserted after sorting so it always sits at position 0; it
        // carries SORT_TYPE CALSORTTYPE and no user fields.
        Bean d = new Bean();
        d.set("SORT_TYPE", "CALSORTTYPE");
        d.set("HEADER", "#");
        contacList.add(0, d);
        adapter.notifyDataSetChanged();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message flips the mode: LETTER becomes DEPT_NAME, and every other value becomes
            // LETTER. The list is then rebuilt from the cached dataList.
            if (adapter.SORT_TAG.equals("LETTER")) {
                adapter.SORT_TAG = "DEPT_NAME";
            } else {
                adapter.SORT_TAG = "LETTER";
            }
            getContcList();
        }
    };


}
