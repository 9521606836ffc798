/*
 * Lists the people who have been granted access to the user's calendar and lets the user add or
 * remove them. receiveData fetches the grants through ShareManager.getAuthSetting and fills
 * outList and userList. It then posts message 2 to mHandler, and getContcList turns outList into
 * the sorted, headed contacList that the adapter shows. New people come back from
 * UserSelectorActivity in onActivityResult, and removal goes through the long-press menu. Both
 * paths send the whole userList to ShareManager.saveAuth, and a successful save posts message 3,
 * which fetches everything again. Message 1 switches the sort between letter order and department
 * order.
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
import android.widget.TextView;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.calendar.adpter.ShareCalAdapter;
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

/**
 * 日历授权
 */
public class MyCalShareActivity extends BaseActivity {

    private Sidebar sidebar;
    private ListView listView;
    /**
     * Rows the list shows. They are the same Bean objects as outList, re-sorted, with a "#"
     * placeholder row at index 0, and getContcList rebuilds them from scratch.
     */
    private ArrayList<Bean> contacList;
    private ShareCalAdapter adapter;
    public static final int RESULT_CODE = 124;
    /**
     * Key under which getContcList stores the department name on each row: the DEPT_NAME value in
     * department mode and an empty string in letter mode.
     */
    public static final String deptName = "deptName";
    /**
     * Request code for the user picker opened from the title-bar button; onActivityResult acts
     * only on this code.
     */
    public static final int RESULT_CODE_GROUP_ADDUSER = 1;
    /**
     * TO_PERSON_CTUID values of the people who hold access. saveData always sends this whole list,
     * so every add or delete edits it before saving.
     */
    private List<String> userList = new ArrayList<String>();
    private List<String> nameList = new ArrayList<String>();
    /**
     * Raw rows from the last successful getAuthSetting call, including rows whose id is empty,
     * which userList skips.
     */
    private List<Bean> outList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.melmeza.echat.R.layout.activity_my_cal_share);
        // initView must run first because it creates contacList, which initAdapter hands to the
        // adapter. The adapter must exist before receiveData's callback leads to getContcList.
        initView();
        initAdapter();
        receiveData();
    }

    private void initView() {
        setBarTitle(getString(R.string.cal_accredit_share));
        setBarRightDrawable(com.melmeza.echat.R.drawable.add_red, listener);
        // 快速索引
        sidebar = findViewById(com.melmeza.echat.R.id.sidebar);
        listView = findViewById(com.melmeza.echat.R.id.list);
        TextView tv_empty = findViewById(com.melmeza.echat.R.id.tv_empty);
        listView.setEmptyView(tv_empty);
        sidebar.setListView(listView);
        contacList = new ArrayList<Bean>();
    }

    private void initAdapter() {
        adapter = new ShareCalAdapter(this, com.melmeza.echat.R.layout.row_cal_contact, contacList, listView, mHandler);
        listView.setAdapter(adapter);
        listView.setTag(adapter);
        listView.setOnItemClickListener(onClickListener);
        listView.setOnItemLongClickListener(onLongClickListener);
    }

    private void receiveData() {
        showLoadingDlg("");
        ShareManager.getAuthSetting(new Bean(), new CmdCallback() {

            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                List<Bean> list = outBean.getDataList();
                if (list.size() > 0) {
                    // The lists are cleared and refilled together. A row with an empty id is
                    // skipped for both userList and nameList, so the two stay index-aligned.
                    userList.clear();
                    nameList.clear();
                    outList.clear();
                    for (Bean bean : list) {
                        String id = bean.getStr("TO_PERSON_CTUID");
                        if (StringUtils.isEmpty(id)) continue;
                        userList.add(id);
                        nameList.add(bean.getStr("TO_PERSON__NAME"));
                    }
                    // outList takes every row, including the ones skipped above, so a row without
                    // an id is still displayed.
                    outList.addAll(list);
                }
                // Sent whether or not rows came back. The handler was created with the activity,
                // so the rebuild runs on that thread and not inside the callback.
                mHandler.sendEmptyMessage(2);
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure the dialog closes and the list keeps what it already showed.
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }

        });

    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyCalShareActivity.this, UserSelectorActivity.class);
            // Example: userList [u1, u2] gives "u1,u2". The isEmpty check keeps a comma from being
            // added before the first id.
            String ids = "";
            for (String userBean : userList) {
                if (!TextUtils.isEmpty(ids)) {
                    ids += ",";
                }
                ids += userBean;
            }
            intent.putExtra("DISPLAY_TYPE", 1);
            intent.putExtra("disabledIds", ids);
            intent.putExtra("showme", "1");
            intent.putExtra("title", getString(R.string.choose_please));
            intent.putExtra("isShowNewOrg", true);
            intent.putExtra("invite", 2);
            intent.putExtra("email", true);
            // The picker's answer arrives in onActivityResult under this request code.
            startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
        }
    };

    /**
     * Receives 2 from receiveData and 3 from saveData, and is also handed to the adapter in
     * initAdapter.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Flips SORT_TAG between LETTER and DEPT_NAME. Having no break, it falls through
                // to case 2, so the list is re-sorted at once in the new mode.
                case 1:
                    if (adapter.SORT_TAG.equals("LETTER")) {
                        adapter.SORT_TAG = "DEPT_NAME";
                    } else {
                        adapter.SORT_TAG = "LETTER";
                    }
                case 2:
                    getContcList();
                    break;
                case 3:
                    // Runs after a successful save, so the local lists are replaced by what the
                    // server now holds.
                    receiveData();
                    break;
            }
        }

    };

    /**
     * Rebuilds contacList from outList in three steps. It gives each row a HEADER, sorts by the
     * current SORT_TAG, and then puts the "#" placeholder in front.
     */
    public void getContcList() {
        contacList.clear();
        for (Bean user : outList) {
            contacList.add(user);
            // A row with an empty TO_PERSON__NAME gets the header "Z", which places it in the
            // last letter group.
            if (StringUtils.isEmpty(user.getStr("TO_PERSON__NAME"))) {
                user.set("HEADER", "Z");
            } else {
                // In department mode the header comes from the department name. The name is turned
                // into pinyin and upper-cased, and its first character is kept, so a department
                // whose pinyin begins "xin" gets X. Rows without a department get Z.
                if (adapter.SORT_TAG.equals("DEPT_NAME")) {
                    if (StringUtils.isEmpty(user.getStr("DEPT_NAME"))) {
                        user.set("HEADER", "Z");
                    } else {
                        user.set("HEADER", UserName2PinyinUtils.toPinyin(user.getStr("DEPT_NAME")).toUpperCase().charAt(0));
                    }
                    user.set(deptName, user.getStr("DEPT_NAME"));
                } else {
                    user.set("HEADER", UserName2PinyinUtils.toPinyin(user.getStr("TO_PERSON__NAME")).toUpperCase().charAt(0));
                    user.set(deptName, "");
                }
            }
        }

        if (adapter.SORT_TAG.equals("DEPT_NAME")) { // 按部门排序
            // Orders rows by DEPT_SORT as numbers, then by SORT, then by HEADER. Example:
            // DEPT_SORT "3" against "5" gives -2, so the first row goes ahead. If either row lacks
            // DEPT_SORT, or lacks SORT when the departments tie, it returns 1.
            MYcollections.sort(contacList, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                    if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
                        return 1;
                    }
                    int diffDept = Integer.parseInt(lhs.getStr("DEPT_SORT")) - Integer.parseInt(rhs.getStr("DEPT_SORT"));
                    if (diffDept == 0) {// 部门相等 进入部门内部排序阶段
                        if (StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT"))) return 1;
                        int sort = Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT"));
                        if (sort == 0)
                            return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                        else
                            return sort;
                    } else {
                        return diffDept;
                    }

                }

            });

            // Passes false here, where letter mode passes true.
            ViewUtils.controlSidebar(sidebar, false);
        } else {// 按字母排序
            MYcollections.sort(contacList, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                    if (StringUtils.isEmpty(lhs.getStr("HEADER")) || StringUtils.isEmpty(rhs.getStr("HEADER"))) {
                        return 1;
                    }
                    // Only the first letters are compared. Rows with the same letter fall back to
                    // department order, then SORT, then the full header. Different letters, such
                    // as "L" against "W", sort by HEADER alone, so L comes first.
                    if (StringUtils.subString(lhs.getStr("HEADER"), 0, 1).equals(StringUtils.subString(rhs.getStr("HEADER"), 0, 1))) {// 字母相等
                        // 进入字母内部排序阶段
                        if (StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))) {
                            return 1;
                        }
                        int diffDept = Integer.parseInt(lhs.getStr("DEPT_SORT")) - Integer.parseInt(rhs.getStr("DEPT_SORT"));
                        if (diffDept == 0) {// 部门相等 进入部门内部排序阶段
                            if (StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT"))) return 1;
                            int sort = Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT"));
                            if (sort == 0)
                                return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                            else
                                return sort;
                        } else {
                            return diffDept;
                        }
                    } else {// 字母不相等
                        return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                    }
                }
            });
            ViewUtils.controlSidebar(sidebar, true);
        }

        // 添加占位符
        Bean beanSort = new Bean();
        // Added after sorting so it always stays first. It carries only the SORT_TYPE marker and a
        // "#" header, with no person fields.
        beanSort.set("SORT_TYPE", "CALSORTTYPE");
        beanSort.set("HEADER", "#");
        contacList.add(0, beanSort);
        adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the "#" placeholder, so the real people start at position 1.
            Bean bean = adapter.getItem(position);
            Intent intent = new Intent(MyCalShareActivity.this, UserDetailActivity.class);
            intent.putExtra("userId", bean.getStr("TO_PERSON"));
            startActivity(intent);
        }
    };
    private AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            Bean shareBean = adapter.getItem(i);
            List<CommonMenuItem> list = new ArrayList<>();
            list.add(CommonMenuItem.create("DETELE", getResources().getString(R.string.DETELE)));
            CommonMenuDialog commonMenuDialog = new CommonMenuDialog(MyCalShareActivity.this, list);
            commonMenuDialog.itemClick(v -> {
                commonMenuDialog.dismiss();
                // The dialog closes before the delete, and the tag on the clicked view tells which
                // menu item was chosen.
                if ("DETELE".equals(((CommonMenuItem) v.getTag()).getCode())) {
                    delete(shareBean);
                }
            });
            // Returning true consumes the long press, so onItemClick does not also fire for it.
            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is saved on RESULT_CANCELED, and nothing is saved without data.
        if (data == null || resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case RESULT_CODE_GROUP_ADDUSER:
                ArrayList<String> ids = data.getStringArrayListExtra("ids");
                ArrayList<String> names = data.getStringArrayListExtra("names");
                // Merges the picked people into userList. Example: userList [a] and ids [a, b]
                // adds only b. names is read at the same index as ids.
                for (int index = 0; index < ids.size(); index++) {
                    if (!userList.contains(ids.get(index))) {
                        userList.add(ids.get(index));
                        nameList.add(names.get(index));
                    }
                }
                // The full list is saved, not only the new ids.
                saveData(userList);
                break;
            default:
                break;
        }
    }

    private void saveData(List<String> list) {
        Bean bean = new Bean();
        // The joined ids go under TO_PERSONs, so the request carries the complete set of people to
        // keep.
        String userListStr = Lang.arrayJoin(list);
        bean.set("TO_PERSONs", userListStr);
        ShareManager.saveAuth(bean, new CmdCallback() {

            @Override
            public void onSuccess(OutBean outBean) {
                // Message 3 runs receiveData, which reloads from the server and rebuilds the list.
                mHandler.sendEmptyMessage(3);
            }

            @Override
            public void onError(OutBean outBean) {
                // On error, userList keeps the change made before the call, and the shown list is
                // not rebuilt.
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }

        });
    }


    private void delete(Bean shareBean) {
        // Acts only when the row's TO_PERSON value is in userList. The row disappears from the
        // screen only after a successful save brings a reload through message 3.
        if (userList.contains(shareBean.getStr("TO_PERSON"))) {
            userList.remove(shareBean.getStr("TO_PERSON"));
            outList.remove(shareBean);
            saveData(userList);
        }
    }


}
