/*
 * Lets the user pick one member of a group from an alphabetical list with a side index and a
 * search box. onCreate builds the views first and then the data, because getData shows the sidebar
 * and initData binds to the list and reads the search text. The group id arrives in the GROUP_ID
 * extra. The group's members are wrapped as UserInterface rows, sorted by header and handed to
 * UserSelectorWithSidebarAdapter. Tapping a row either returns the chosen id to the caller or,
 * when a CLASS extra names an activity, opens that activity with the id.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.utils.PinYin;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.services.GroupMember;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class UserSelectorWithSidebarActivity extends BaseActivity {
    private BaseActivity activity = this;

    protected Sidebar sidebar;
    protected ListView listView;
    protected UserSelectorWithSidebarAdapter adapter;
    protected View headview;

    private View rootView;
    private EditText query;

    /**
     * Request code passed when a row opens the activity named by the CLASS extra.
     */
    private static final int REQUEST_CODE = 3;
    private static final String DATA_IDS = "DATA_IDS";
    public static final String CLASS = "CLASS"; //编辑时点击调用的类
    public static final String GROUP_ID = "GROUP_ID";
    /**
     * With no CLASS extra, the tapped member's id goes back as an "id" extra with RESULT_OK and
     * this screen closes. With CLASS set, that class is loaded by name and started with the same
     * "id" extra, and this screen stays open underneath it.
     */
    AdapterView.OnItemClickListener itemClick=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserInterface user = adapter.getItem(position);
            String aClass = getIntent().getStringExtra(CLASS);

            if (StringUtils.isEmpty(aClass)) {
                Intent intent = new Intent();
                intent.putExtra("id", user.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Class<?> forName = null;
                try {
                    // A class name that cannot be found only prints a stack trace. forName then
                    // stays null, so the tap does nothing.
                    forName = Class.forName(aClass);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (forName != null) {
                    Intent intent = new Intent(activity, forName);
                    intent.putExtra("id", user.getId());
                    activity.startActivityForResult(intent, REQUEST_CODE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userselector_withsidebar);
        setBarTitle("按群成员查找");
        initView();
        initData();
    }
    private void initView() {
        rootView = findViewById(R.id.root_view);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        listView = (ListView) findViewById(R.id.list);
        sidebar.setListView(listView);
        // 搜索框
        query = (EditText) findViewById(R.id.query);
        final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
        query.setHint(activity.getString(com.melmeza.base.R.string.search));
        query.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke refilters the adapter using the match rule set through IService
                // in initData. The clear button is visible only while the box holds text.
                adapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty sequence. That refilters to
                // the full list and hides this button again.
                query.getText().clear();
            }
        });

        if (headview == null) {
            initHeadView();
        }
        // The header view is added here, before initData sets the adapter, because older Android
        // versions reject addHeaderView after setAdapter.
        if (headview != null) {
            listView.addHeaderView(headview);
        }

        // 设置adapter点击事件
        listView.setOnItemClickListener(itemClick);

        // 注册广播接收器
        registerReceiver("echat.broadcast.new_friends", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilds the header view when a new-friends broadcast arrives, but only if a
                // header view was built earlier.
                if (headview != null) {
                    initHeadView();
                }

            }
        });
        // 上下文菜单的监听事件
        registerForContextMenu(listView);
    }
    private void initData() {
        // 获取传过来的群ID
        String id=getIntent().getStringExtra(GROUP_ID);
        List<UserInterface> dats = getData(id);

        // The first call creates the adapter and attaches it to the list. A later call keeps the
        // existing adapter, redraws it and refilters with the current search text so the shown
        // rows still match the query.
        if (adapter == null) {
            adapter = new UserSelectorWithSidebarAdapter(activity, R.layout.row_contact, dats);
            adapter.setService(new BaseArrayAdapter.IService<UserInterface>() {
                @Override
                public boolean add(UserInterface l, String filter) {
                    // A member matches when its name contains the typed text as typed, or its
                    // pinyin contains the lower-cased text. For example, typed "ZH" is compared as
                    // "zh" against the pinyin.
                    return l.getName().contains(filter) || PinYin.getPinYin(l.getName()).contains(filter.toLowerCase());
                }
            });
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            adapter.getFilter().filter(query.getText());
        }
        // 放入到ListView中
        listView.setTag(adapter);
    }

    private List<UserInterface> getData(String id) {
        List<UserInterface> userList = new ArrayList<>();

        // 根据群ID获取到成员列表
        EMGroupManager.getInstance();
        // When getGroup returns null the list stays empty, and the sidebar is still made visible
        // below.
        EMGroup group = EMGroupManager.getGroup(id);
        if (group != null) {
            List<GroupMember> members = group.getMembers();
            for(GroupMember groupMember1 : members){
                userList.add(new GroupMemberResult(groupMember1));
            }
        }
        // Sorting by header puts members with the same index letter next to each other. The
        // adapter relies on this order to draw one letter label per run and to build its sections.
        MYcollections.sort(userList, new Comparator<UserInterface>() {
            @Override
            public int compare(UserInterface lhs, UserInterface rhs) {
                return lhs.getHeader().compareTo(rhs.getHeader());
            }
        });
        sidebar.setVisibility(View.VISIBLE);
        return userList;
    }
    private void initHeadView() {
    }
}
