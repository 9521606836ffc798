/*
 * Lists the members of the group named by the GROUP_ID extra, either by the pinyin initial of each
 * user name with a sidebar index, or by department without the index. getContcList rebuilds the
 * shared list in place, sorts it, and puts a "#" marker row at position 0, which the click handler
 * ignores; other rows open the user's detail page. The adapter's SORT_TAG selects the mode, and
 * the adapter switches it by sending mHandler a message, which reloads the list. isLock, together
 * with a delayed retry message, keeps two rebuilds from running at once.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.user.adapter.MembersAdpter;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.services.GroupMember;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MemberListActivity extends BaseActivity {
    private List<Bean> list = new ArrayList<Bean>();
    private MembersAdpter adapter;
    private ListView listView;
    private Sidebar sidebar;
    public static final String GROUP_ID = "GROUP_ID";
    /**
     * Used both as a public constant and as the key under which each member stores its department
     * name, or "" in letter mode.
     */
    public static final String deptName = "deptName";
    private String groupId;

    /**
     * Any message switches SORT_TAG between LETTER and DEPT_NAME and rebuilds the list; the
     * adapter receives this handler in initAdapter.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapter.SORT_TAG.equals("LETTER")) {
                adapter.SORT_TAG = "DEPT_NAME";
            } else {
                adapter.SORT_TAG = "LETTER";
            }
            getContcList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_member_list);
        setBarTitle(getString(com.melmeza.base.R.string.member_list));

        listView = (ListView) findViewById(R.id.repleylist);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);
        groupId = getIntent().getStringExtra(GROUP_ID);

        initList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The marker row has SORT_TYPE CALSORTTYPE and no user, so taps on it do nothing.
                if (adapter.getItem(position).getStr("SORT_TYPE").equals("CALSORTTYPE")) {
                    return;
                }

                startActivity(new Intent(MemberListActivity.this, UserDetailActivity.class).putExtra("userId",
                        adapter.getItem(position).getStr("USER_CODE")));
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    private void initList() {
        initAdapter();
        getContcList();
    }

    private void initAdapter() {
        // The adapter shares list, so clearing and refilling list and then calling
        // notifyDataSetChanged updates the rows.
        adapter = new MembersAdpter(this, R.layout.row_cal_contact, list, listView, mHandler);
        listView.setAdapter(adapter);
        listView.setTag(adapter);
    }

    /**
     * Used only as the message code for the delayed retry.
     */
    private int needRef = 120;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == needRef) {
                getContcList();
            }
        }
    };
    private boolean isLock = false;

    /**
     * 获取群成员列表
     */
    private void getContcList() {
        try {
            // While a rebuild is running, any pending retry is dropped and a new one is queued 100
            // ms later, so a burst of calls ends in a single later rebuild.
            if (isLock) {
                handler.removeMessages(needRef);
                Message message = new Message();
                message.what = needRef;
                handler.sendMessageDelayed(message, 100);
                return;
            }
            isLock = true;
            list.clear();
            EMGroupManager.getInstance();
            EMGroup group = EMGroupManager.getGroup(groupId);
            List<GroupMember> memList = group.getMembers();
            for (GroupMember member : memList) {
                list.add(member);
                // Members without a user name get header "Z" and skip the department and name
                // setup.
                if (StringUtils.isEmpty(member.getStr("USER_NAME"))) {
                    member.set("HEADER", "Z");
                    continue;
                }
                if (adapter.SORT_TAG.equals("DEPT_NAME")) {
                    // Department mode uses the first letter of the department's uppercased pinyin,
                    // or "Z" when that is empty, and copies the department into deptName.
                    String deptPinyin = UserName2PinyinUtils.toPinyin(member.getStr("DEPT_NAME")).toUpperCase();
                    member.set("HEADER", deptPinyin.isEmpty() ? "Z" : deptPinyin.charAt(0));
                    member.set(deptName, member.getStr("DEPT_NAME"));
                } else {
                    // Letter mode uses the first character of the uppercased pinyin of the user
                    // name, so a name whose pinyin is "wangwei" gets header W.
                    member.set("HEADER", UserName2PinyinUtils.toPinyin(member.getStr("USER_NAME")).toUpperCase()
                            .charAt(0));
                    member.set(deptName, "");
                }

            }

            // The count shown in the title excludes the marker row, which is only added after
            // this.
            setBarTitle(getString(com.melmeza.base.R.string.member_list) + "(" + list.size() + ")");

            if (adapter.SORT_TAG.equals("DEPT_NAME")) {
                MYcollections.sort(list, new Comparator<Bean>() {
                    @Override
                    public int compare(Bean lhs, Bean rhs) {
                        return lhs.getStr("DEPT_NAME").compareTo(rhs.getStr("DEPT_NAME"));
                    }
                });
                ViewUtils.controlSidebar(sidebar, false);
            } else {
                MYcollections.sort(list, new Comparator<Bean>() {
                    @Override
                    public int compare(Bean lhs, Bean rhs) {
                        return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                    }
                });
                ViewUtils.controlSidebar(sidebar, true);
            }

            // The marker is inserted after sorting so that it always stays first.
            Bean beanSort = new Bean();
            beanSort.set("SORT_TYPE", "CALSORTTYPE");
            beanSort.set("HEADER", "#");
            list.add(0, beanSort);
            adapter.notifyDataSetChanged();
            isLock = false;
        } catch (Exception e) {
            adapter.notifyDataSetChanged();
            isLock = false;
        }
    }
}
