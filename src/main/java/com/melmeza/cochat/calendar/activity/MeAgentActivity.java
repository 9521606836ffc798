/*
 * Lists the users who are allowed to handle the current user's agenda as agents. It lets the user
 * add agents through the user selector, revoke one with a long press and open a user's details
 * with a tap. receiveData loads the agents from ShareManager into originalList and userList.
 * getContcList then rebuilds dataList, the list the adapter shows: it gives each entry a HEADER
 * key, sorts by name letter or by department, and puts a sort-type row first. mHandler connects
 * the adapter and the server callbacks to these steps. Message 1 toggles the sort mode, 2 rebuilds
 * the list, 3 reloads from the server and 4 only refreshes the adapter.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.calendar.adpter.MeAgentAdpter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.function.calendar.manager.ShareManager;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MeAgentActivity extends BaseActivity {

    public static final String LETTER = "LETTER";                                //日程的分类方式
    public static final String SORT_TYPE = "SORT_TYPE";                            //通讯录的分类方式
    public static final String TO_PERSON = "TO_PERSON";
    public static final String TO_PERSON__NAME = "TO_PERSON__NAME";
    /**
     * Also used as the adapter's SORT_TAG value for department grouping, while LETTER is the value
     * for letter grouping.
     */
    public static final String TO_PERSON_DEPT_NAME = "TO_PERSON_DEPT_NAME";
    /**
     * Key where getContcList stores the department name to show; it is empty in letter mode.
     */
    public static final String deptName = "deptName";
    private ListView listView;
    /**
     * Request code for the user selector, matched in onActivityResult.
     */
    public static final int RESULT_CODE_GROUP_ADDUSER = 1;
    /**
     * Set while getContcList is rebuilding dataList; calls made meanwhile are retried later.
     */
    private boolean isLock = false;
    private MeAgentAdpter adapter;
    private Sidebar sidebar;
    /**
     * Agent user codes. They are sent as disabled ids to the selector and, as the whole list, to
     * addAgents.
     */
    private List<String> userList = new ArrayList<String>();
    private List<String> nameList = new ArrayList<String>();
    /**
     * The same instance is handed to the adapter, so it is changed in place rather than replaced.
     */
    private List<Bean> dataList = new ArrayList<Bean>();
    /**
     * Agent records as last loaded from the server; each rebuild of dataList starts from them.
     */
    private List<Bean> originalList = new ArrayList<Bean>();
    /**
     * Message code the handler maps to getContcList, used for the delayed retry while locked.
     */
    private int needRef = 2;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(com.melmeza.echat.R.layout.activity_me_agent);
        setBarTitle(getString(com.melmeza.echat.R.string.alternate_agenda_authorization));
        setBarRightDrawable(com.melmeza.echat.R.drawable.add, rightClick);
        initView();
        // Runs after initView because the success path rebuilds through the adapter created there.
        receiveData();
        initEvent();
    }

    private void initView() {
        listView = (ListView) findViewById(com.melmeza.echat.R.id.list);
        sidebar = (Sidebar) findViewById(com.melmeza.echat.R.id.sidebar);
        sidebar.setListView(listView);
        adapter = new MeAgentAdpter(this, com.melmeza.echat.R.layout.row_cal_contact,
                dataList, listView, mHandler);
        listView.setAdapter(adapter);
        listView.setTag(adapter);
    }

    private void receiveData() {
        showShortMsg("");
        ShareManager.getAgentsForMe(new Bean(), new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {
                cancelLoadingDlg();
                // The list work runs on the UI thread because the lists are shared with the
                // adapter and the handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Bean> list = (List<Bean>) outBean.getData();
                        // Both lists are cleared first so a reload replaces the entries instead of
                        // appending to them.
                        originalList.clear();
                        userList.clear();
                        for (Bean bean : list) {
                            originalList.add(bean);
                            userList.add(bean.getStr(TO_PERSON));
                        }
                        getContcList();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });
    }

    private void initEvent() {
        listView.setOnItemClickListener(itemClick);
        listView.setOnItemLongClickListener(itemLongClick);
    }

    private View.OnClickListener rightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 进入用户选择界面
            Intent intent = new Intent(MeAgentActivity.this,
                    UserSelectorActivity.class);
            // Joins the current agent codes with commas, e.g. ["a","b"] gives "a,b", so the
            // selector disables users who are already agents.
            String disabledIds = "";
            for (String userBean : userList) {
                if (!TextUtils.isEmpty(disabledIds)) {
                    disabledIds += ",";
                }
                disabledIds += userBean;
            }
            intent.putExtra("DISPLAY_TYPE", 1);
            intent.putExtra("disabledIds", disabledIds);
            intent.putExtra("showme", "1");
            intent.putExtra("title", getString(R.string.choose_please));
            intent.putExtra("isShowNewOrg", true);
            intent.putExtra("invite", 2);
            intent.putExtra("email", true);
            startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
        }
    };
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adview, View view, int position,
                                long arg3) {
            startActivity(new Intent(MeAgentActivity.this, UserDetailActivity.class)
                    .putExtra("userId", adapter.getItem(position).getStr(TO_PERSON)));
        }
    };
    private AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            List<CommonMenuItem> menuList = new ArrayList<>();
            // The menu has one item, so any item click revokes the pressed user's authority.
            menuList.add(CommonMenuItem.create("DELETE", getString(R.string.Revoke_authority)));
            final CommonMenuDialog dialog = new CommonMenuDialog(MeAgentActivity.this, menuList);
            dialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    deletePersion(adapter.getItem(position).getStr(TO_PERSON));
                }
            });
            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the list unchanged.
        if (data == null || resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // 增加一个或多个成员
            case RESULT_CODE_GROUP_ADDUSER:

                // ids and names are read as parallel lists. Only ids not already present are
                // added, and then the whole userList, not just the new ids, is sent to the server.
                ArrayList<String> ids = data.getStringArrayListExtra("ids");
                ArrayList<String> names = data.getStringArrayListExtra("names");
                for (int i = 0; i < ids.size(); i++) {
                    if (!userList.contains(ids.get(i))) {
                        userList.add(ids.get(i));
                        nameList.add(names.get(i));
                    }
                }
                saveData(userList);
                break;
            default:
                break;
        }
    }

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Toggles between letter grouping and department grouping, then rebuilds with
                    // the new mode.
                    if (adapter.SORT_TAG.equals(LETTER)) {
                        adapter.SORT_TAG = TO_PERSON_DEPT_NAME;
                    } else {
                        adapter.SORT_TAG = LETTER;
                    }
                    getContcList();
                    break;
                case 2:
                    getContcList();
                    break;
                case 3:
                    receiveData();
                    break;
                //由于改变集合，向adapter传递值有点问题，先从activity重新向adapter传递值
                case 4:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    private void saveData(List<String> list) {
        Bean bean = new Bean();
        // The codes are joined into one string and sent under TO_PERSONs.
        String userListStr = Lang.arrayJoin(list);
        bean.set("TO_PERSONs", userListStr);
        ShareManager.addAgents(bean, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                // A success reloads from the server so the new agents appear with their
                // server-side fields.
                mHandler.sendEmptyMessage(3);
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                showShortMsg(outBean.getRealErrorMsg());
                // Reloading from the server drops the unsaved ids from userList.
                mHandler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * 取消授权
     *
     * @param userCode
     */
    private void deletePersion(final String userCode) {
        showLoadingDlg("");
        ShareManager.cancelAgents(userCode, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                // Collects every record with this code but removes only the first one. It drops
                // that record from all three lists, then asks the handler to refresh the adapter
                // without re-sorting.
                List<Bean> del = new ArrayList<Bean>();
                for (int i = 0; i < originalList.size(); i++) {
                    Bean bean = originalList.get(i);
                    if (bean.getStr(TO_PERSON).equals(userCode)) {
                        del.add(bean);
                    }
                }
                if (del.size() > 0) {
                    Bean dealBean = del.get(0);
                    originalList.remove(dealBean);
                    dataList.remove(dealBean);
                    userList.remove(dealBean.getStr(TO_PERSON));
                }
                mHandler.sendEmptyMessage(4);
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
            }
        });
    }

    /**
     * 私人通讯录处理要显示的值 HEADER, DEPT_SORT, SORT, DEPT_NAME, NAME
     */
    private void getContcList() {

        try {
            // 全局变量，此方法可能在不同的地方调用，不能允许同时操作dataList，需用此变量控制
            if (isLock) {
                // While a rebuild is running, this reposts the rebuild for 100 ms later. Removing
                // any pending one first means repeated calls collapse into one retry.
                mHandler.removeMessages(needRef);
                Message message = new Message();
                message.what = needRef;
                mHandler.sendMessageDelayed(message, 100);
                return;
            }
            isLock = true;

            dataList.clear();
            // 取出转载好的所有用户的姓名
            for (Bean dataBean : originalList) {
                dataList.add(dataBean);
                // Entries with no name get header "Z", skip the pinyin step and keep any earlier
                // deptName value.
                if (StringUtils.isEmpty(dataBean.getStr(TO_PERSON__NAME))) {
                    dataBean.set("HEADER", "Z");
                } else {
                    // 处理类别和首字母
                    if (adapter.SORT_TAG.equals(TO_PERSON_DEPT_NAME)) {
                        // The header is the first letter of the department name's pinyin in upper
                        // case, e.g. pinyin "caiwu" gives 'C'. Letter mode does the same with the
                        // person's name.
                        char header = UserName2PinyinUtils
                                .toPinyin(dataBean.getStr(TO_PERSON_DEPT_NAME))
                                .toUpperCase().charAt(0);
                        dataBean.set("HEADER", header);
                        dataBean.set(deptName, dataBean.getStr(TO_PERSON_DEPT_NAME));
                    } else {
                        char header = UserName2PinyinUtils
                                .toPinyin(dataBean.getStr(TO_PERSON__NAME))
                                .toUpperCase().charAt(0);
                        dataBean.set("HEADER", header);
                        dataBean.set(deptName, "");
                    }
                }
            }
            // Department mode orders by DEPT_SORT as a number, then by SORT, then by HEADER. If
            // either side lacks DEPT_SORT or SORT, it returns 1.
            if (adapter.SORT_TAG.equals(TO_PERSON_DEPT_NAME)) {
                MYcollections.sort(dataList, new Comparator<Bean>() {
                    @Override
                    public int compare(Bean lhs, Bean rhs) {
                        if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT"))
                                || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
                            return 1;
                        }
                        // For example, DEPT_SORT "3" against "5" gives -2, so the first entry is
                        // placed earlier.
                        int sort = Integer.parseInt(lhs.getStr("DEPT_SORT")) - Integer.parseInt(rhs.getStr("DEPT_SORT"));
                        if (sort == 0) {
                            if (StringUtils.isEmpty(lhs.getStr("SORT"))
                                    || StringUtils.isEmpty(rhs.getStr("SORT"))) {
                                return 1;
                            }
                            int sort1 = Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT"));
                            if (sort1 == 0) {
                                return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                            } else {
                                return sort1;
                            }
                        } else {
                            return sort;
                        }
                    }
                });
                // The letter sidebar is switched off in department mode and on in letter mode.
                ViewUtils.controlSidebar(sidebar, false);
            } else {
                MYcollections.sort(dataList, new Comparator<Bean>() {
                    @Override
                    public int compare(Bean lhs, Bean rhs) {
                        if (StringUtils.isEmpty(lhs.getStr("HEADER"))
                                || StringUtils.isEmpty(rhs.getStr("HEADER"))) {
                            return 1;
                        }
                        // Letter mode compares the first character of HEADER and only falls back
                        // to department and SORT order when the letters match.
                        String lhsKey = StringUtils.subString(lhs.getStr("HEADER"), 0, 1);
                        String rhsKey = StringUtils.subString(rhs.getStr("HEADER"), 0, 1);
                        if (lhsKey.equals(rhsKey)) {
                            if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT"))
                                    || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
                                return 1;
                            }
                            int sort = Integer.parseInt(lhs.getStr("DEPT_SORT")) - Integer.parseInt(rhs.getStr("DEPT_SORT"));
                            if (sort == 0) {
                                if (StringUtils.isEmpty(lhs.getStr("SORT"))
                                        || StringUtils.isEmpty(rhs.getStr("SORT"))) {
                                    return 1;
                                }
                                int sort1 = Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT"));
                                if (sort1 == 0) {
                                    return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                                } else {
                                    return sort1;
                                }
                            } else {
                                return sort;
                            }
                        } else {
                            return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                        }
                    }
                });
                ViewUtils.controlSidebar(sidebar, true);
            }

            // 为显示列表添加一个首栏
            Bean beanSort = new Bean();
            beanSort.set(SORT_TYPE, "CALSORTTYPE");
            beanSort.set("HEADER", "#");
            dataList.add(0, beanSort);

            // 刷新显示
            adapter.notifyDataSetChanged();
            // Unlocked after the adapter refresh. The catch also unlocks, so a failure in parsing
            // or sorting does not leave every later rebuild retrying forever.
            isLock = false;
        } catch (Exception e) {
            e.printStackTrace();
            isLock = false;
        }
    }

}
