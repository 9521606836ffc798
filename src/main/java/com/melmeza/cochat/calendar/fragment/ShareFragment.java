/*
 * Shows the people whose calendars are shared with the current user, with a search box, a side
 * index bar and a header of shortcut rows. Each resume asks ShareManager.getAuthToMe for the list
 * and keeps the raw reply in outList. getContcList copies outList into the static contacList, adds
 * a HEADER key to each entry, sorts by letter or by department, and puts a "#" sort-switch row
 * first. A message from the adapter to mHandler flips the sort mode and rebuilds the list. A long
 * press can blacklist a person, a tap opens their shared calendar, and the header rows open other
 * calendar screens.
 */
package com.melmeza.cochat.calendar.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.base.utils.UserName2PinyinUtils;
import com.melmeza.cochat.calendar.activity.MyCalShareActivity;
import com.melmeza.cochat.calendar.activity.ShareCalDetailActivity;
import com.melmeza.cochat.calendar.activity.ShareCalendarSettingActivity;
import com.melmeza.cochat.calendar.activity.WorkmateCalShareActivity;
import com.melmeza.cochat.calendar.adpter.CalendarContacAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.tag.activity.CalTagActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.cochat.user.activity.OrgAddressActivity;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.cochat.widget.Sidebar;
import com.melmeza.function.calendar.manager.ShareManager;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Setup runs in a fixed order from onActivityCreated: initView creates contacList and finds the
 * views, initAdapter wraps them, and initEvent registers listeners that use the adapter. Data
 * loading waits until onResume.
 */
public class ShareFragment extends BaseFragment implements View.OnClickListener{

    private LinearLayout top;
    /**
     * Static, so all instances share it, and each initView call replaces it. The adapter gets
     * whichever list exists when initAdapter runs, and getContcList refills that list in place.
     */
    public static ArrayList<Bean> contacList;
    /**
     * Same key string that getContcList writes on each entry: the department name in department
     * mode and "" in letter mode.
     */
    public static final String deptName = "deptName";
    private EditText search_bar;
    private InputMethodManager inputMethodManager;
    private LinearLayout top_layout;
    private Sidebar sidebar;
    private RelativeLayout head;
    private ListView listView;
    private CalendarContacAdapter adapter;
    private static int GET_LIST = 0;

    private LinearLayout ll_cal_tag,ll_myteam,ll_authorization,ll_other_calendar;
    private UserLoginInfo info;
    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
           return inflater.inflate(com.melmeza.echat.R.layout.fragment_share,
                    container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the saved state has "isConflict" set to true, the method returns before any view,
        // adapter or listener setup.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("isConflict", false))
            return;
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        initView();
        initAdapter();
        initEvent();
    }
    private ImageButton clearSearch;

    private void initView(){
        setBarTitle(getString(R.string.share_cal));
        clearSearch = (ImageButton)getView().findViewById(com.melmeza.echat.R.id.search_clear);
        sidebar = (Sidebar)getView().findViewById(com.melmeza.echat.R.id.sidebar);
        head = (RelativeLayout) getView().findViewById(com.melmeza.echat.R.id.ssss);
        search_bar = (EditText) getView().findViewById(com.melmeza.echat.R.id.query);
        listView = (ListView) getView().findViewById(com.melmeza.echat.R.id.list);
        // The header row layout (shortcut rows plus top_layout) is inflated and becomes the
        // ListView's first header row.
        View headerView = View.inflate(getActivity(), com.melmeza.echat.R.layout.calendar_share_top, null);
        top_layout = (LinearLayout) headerView.findViewById(com.melmeza.echat.R.id.top_layout);

        ll_cal_tag = (LinearLayout)headerView.findViewById(com.melmeza.echat.R.id.ll_cal_tag);
        ll_myteam = (LinearLayout) headerView.findViewById(com.melmeza.echat.R.id.ll_myteam);
        ll_authorization = (LinearLayout) headerView.findViewById(com.melmeza.echat.R.id.ll_authorization);
        ll_other_calendar = (LinearLayout)headerView.findViewById(com.melmeza.echat.R.id.ll_other_calendar);


        // The header view is added here, before initAdapter calls setAdapter. From then on every
        // ListView position is one above the adapter index, so the click handlers subtract one.
        listView.addHeaderView(headerView);
        sidebar.setListView(listView);
        // Starts empty. It gets filled only when renderData's reply reaches getContcList.
        contacList = new ArrayList<Bean>();

        setBarRightDrawable(getResources().getDrawable(com.melmeza.echat.R.drawable.barbuttonicon_mo),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ShareCalendarSettingActivity.class));
            }
        });
    }

    private void initEvent(){
        String strSearch = getResources().getString(R.string.search);
        search_bar.setHint(strSearch);
        search_bar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }


            /**
             * 编辑框的内容发生改变之后的回调方法
             * 根据搜索框输入的内容让适配器的过滤器过滤数据，有输入时隐藏顶部布局
             */
            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is filtered again on every edit. An empty string is
                // passed through as well, so the adapter's filter decides what it shows for no
                // query.
                adapter.getFilter().filter(
                        search_bar.getText().toString());



                // top_layout sits inside the list header, so hiding it while a query is typed
                // leaves only matching rows under the search box.
                if (StringUtils.isNotEmpty( search_bar.getText().toString())) {
                    top_layout.setVisibility(View.GONE);
                } else {
                    top_layout.setVisibility(View.VISIBLE);

                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list closes the keyboard unless the window's soft input mode is
                // SOFT_INPUT_STATE_HIDDEN. The current focus must be non-null because its window
                // token is needed.
                if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && getActivity().getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(getActivity()
                                    .getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning false does not consume the touch, so the list still scrolls and gets
                // item clicks and long presses.
                return false;
            }

        });
        listView.setOnItemLongClickListener(longClickListener);
        listView.setOnItemClickListener(itemClick);


        ll_cal_tag.setOnClickListener(this);
        ll_myteam.setOnClickListener(this);
        ll_authorization.setOnClickListener(this);
        ll_other_calendar.setOnClickListener(this);
    }

    private void initAdapter(){
        // mHandler is passed in so the adapter can ask for a sort switch. contacList and listView
        // must already exist, so initView has to run first.
        adapter = new CalendarContacAdapter(
                getActivity(), com.melmeza.echat.R.layout.row_cal_contact, contacList, listView,mHandler);
        listView.setAdapter(adapter);
        listView.setTag(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the server on every resume, so changes made in screens opened from here
        // show up on return.
        renderData();
    }

    /**
     * Handles every message the same way and ignores what and obj. It toggles SORT_TAG between
     * "LETTER" and "DEPT_NAME", then rebuilds contacList from outList.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(adapter.SORT_TAG.equals("LETTER")){
                adapter.SORT_TAG = "DEPT_NAME";
            }else {
                adapter.SORT_TAG = "LETTER";
            }
            getContcList();
        }
    };

    /**
     * The server list as it arrived, never sorted or changed here except by pullToBlack.
     * contacList is always derived from it, so a sort switch can rebuild without another request.
     */
    private List<Bean> outList = new ArrayList<>();
    /**
     * Rebuilds contacList in place from outList, then sorts it with the comparator for the current
     * SORT_TAG. The entries are the same Bean objects, so setting HEADER and deptName also changes
     * outList's beans. Example: with SORT_TAG "LETTER", a person whose name's pinyin starts with
     * "W" gets HEADER 'W'.
     */
    public void getContcList(){
        contacList.clear();
        for (Bean user : outList) {
            contacList.add(user);
            // Entries with no FROM_PERSON__NAME get HEADER "Z" in both modes. This sends them
            // toward the end of a letter sort.
            if (StringUtils.isEmpty(user.getStr("FROM_PERSON__NAME"))) {
                user.set("HEADER", "Z");
            } else {
                if(adapter.SORT_TAG.equals("DEPT_NAME")){
                    String deptPinyin = UserName2PinyinUtils
                            .toPinyin(user.getStr("DEPT_NAME")).toUpperCase();
                    // The HEADER is the first upper-case letter of the department name's pinyin.
                    // If the pinyin is empty it falls back to "Z", so charAt(0) never runs on an
                    // empty string.
                    user.set("HEADER", deptPinyin.isEmpty() ? "Z" : deptPinyin.charAt(0));
                    user.set("deptName",user.getStr("DEPT_NAME"));
                }else{
                    // In letter mode HEADER is the first character of the person's name in
                    // upper-case pinyin, and deptName is cleared so the department label is blank.
                    user.set(
                            "HEADER",
                            UserName2PinyinUtils
                                    .toPinyin(user.getStr("FROM_PERSON__NAME")).toUpperCase().charAt(0));
                    user.set("deptName","");
                }

            }
        }
        if(adapter.SORT_TAG.equals("DEPT_NAME")){
            MYcollections.sort(contacList, new Comparator<Bean>() {
                @Override
                public int compare(Bean lhs, Bean rhs) {
                    // Department order: DEPT_SORT ascending, then SORT ascending, then HEADER.
                    // Both keys are parsed as integers. Example: DEPT_SORT "2" against "5" gives
                    // -3, so the first bean comes first. If either bean lacks a key, the result is
                    // 1 whichever bean is on the left.
                    if(StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))){
                        return 1;
                    }
                    int diffDept = Integer.parseInt(lhs.getStr("DEPT_SORT")) - Integer.parseInt(rhs.getStr("DEPT_SORT"));
                    if(diffDept == 0){
                        if(StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT"))){
                            return 1;
                        }
                        if(Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT")) == 0){
                            return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                        }else{
                            return Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT"));
                        }
                    }else{
                        return diffDept;
                    }
                }
            });

            // The sidebar control is called with false in department mode and with true in letter
            // mode below.
            ViewUtils.controlSidebar(sidebar,false);
        }else{
            MYcollections.sort(
                    contacList, new Comparator<Bean>() {
                        @Override
                        public int compare(Bean lhs, Bean rhs) {
                            // Letter order: first character of HEADER, and within the same letter
                            // the same DEPT_SORT, SORT and full HEADER chain as department mode.
                            // Example: HEADER "L" against "W" returns a negative value from
                            // compareTo, so L sorts first. A missing HEADER returns 1.
                            if (StringUtils.isEmpty(lhs
                                    .getStr("HEADER"))
                                    || StringUtils
                                    .isEmpty(rhs
                                            .getStr("HEADER"))) {
                                return 1;
                            } else if (StringUtils.subString(lhs.getStr("HEADER"), 0, 1).equals(StringUtils.subString(rhs.getStr("HEADER"), 0, 1))) {
                                if(StringUtils.isEmpty(lhs.getStr("DEPT_SORT")) || StringUtils.isEmpty(rhs.getStr("DEPT_SORT"))){
                                    return 1;
                                }
                                int diffDept = Integer.parseInt(lhs.getStr("DEPT_SORT")) - Integer.parseInt(rhs.getStr("DEPT_SORT"));
                                if(diffDept == 0){
                                    if(StringUtils.isEmpty(lhs.getStr("SORT")) || StringUtils.isEmpty(rhs.getStr("SORT"))){
                                        return 1;
                                    }
                                    if(Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT")) == 0){
                                        return lhs.getStr("HEADER").compareTo(rhs.getStr("HEADER"));
                                    }else{
                                        return Integer.parseInt(lhs.getStr("SORT")) - Integer.parseInt(rhs.getStr("SORT"));
                                    }

                                }else{
                                    return diffDept;
                                }
                            } else {
                                return lhs.getStr("HEADER").compareTo(
                                        rhs.getStr("HEADER"));
                            }

                        }
                    });

            ViewUtils.controlSidebar(sidebar,true);
        }

        // The sort-switch row is added after sorting so it always lands at index 0. Its SORT_TYPE
        // "CALSORTTYPE" marks it for the adapter, and its "#" HEADER labels it.
        Bean beanSort = new Bean();
        beanSort.set("SORT_TYPE","CALSORTTYPE");
        beanSort.set("HEADER", "#");
        contacList.add(0, beanSort);
        adapter.notifyDataSetChanged();
    }

    /**
     * 从服务器获取共享给我的日程列表
     */
    private void renderData(){
        // The loading dialog closes on both success and error. Only the success path changes data,
        // and it does so through runOnUiThread because the list and adapter are touched.
        showLoadingDlg("");
        ShareManager.getAuthToMe(new Bean(),new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The old list is emptied and then replaced by the reply's data list.
                        // getContcList then rebuilds everything from the new list.
                        outList.clear();
                        outList = outBean.getDataList();
                        getContcList();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure only the error message is logged. outList, contacList and the screen
                // keep their previous contents.
                cancelLoadingDlg();
                EMLog.e("ERROR,",outBean.getRealErrorMsg());
            }

        });

    }

    /**
     * Removes the bean from both outList and contacList, so a later sort switch, which rebuilds
     * from outList, does not bring the row back. A null bean does nothing.
     */
    public void pullToBlack(Bean bean) {

        if (bean == null) {
            return;
        }
        outList.remove(bean);
        contacList.remove(bean);
        adapter.notifyDataSetChanged();
    }

    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       final int position, long id) {
            // The menu has a single "DETELE" entry. The click callback acts only when the tapped
            // item's tag code equals that string.
            List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
            list.add(CommonMenuItem.create("DETELE", getActivity().getResources().getString(R.string.in_black_list)));
            final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(getActivity(),
                    list);
            commonMenuDialog.itemClick(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               commonMenuDialog.dismiss();
                                               if ("DETELE".equals(((CommonMenuItem) v.getTag()).getCode())) {
                                                   // The position is lowered by one to skip the list
                                                   // header view. itemPos must also be above 0, because
                                                   // adapter index 0 is the "#" sort-switch row, which
                                                   // cannot be blacklisted. Example: the first person
                                                   // sits at ListView position 2 and adapter index 1.
                                                   final int itemPos = position - 1;
                                                   if (itemPos > 0) {
                                                       final Bean bean = adapter.getItem(itemPos);
                                                       // The bean is captured before the request, so the
                                                       // reply removes the row that was pressed even if the
                                                       // list changed meanwhile.
                                                       ShareManager.pullUserToBlack(bean,new Handler(){
                                                           @Override
                                                           public void handleMessage(Message msg) {
                                                               super.handleMessage(msg);
                                                               // The reply arrives later, so it is dropped if the
                                                               // fragment is detached or the activity is finishing.
                                                               if (getActivity() == null || getActivity().isFinishing()) {
                                                                   return;
                                                               }
                                                               // success means the server accepted the blacklist.
                                                               // The row is then removed locally.
                                                               if (msg.what == ShareManager.success) {
                                                                   ShareFragment.this.pullToBlack(bean);
                                                                   ToastUtils.shortMsg(ShareFragment.this.getString(R.string.success_in_black_list));
                                                                   adapter.notifyDataSetChanged();
                                                               } else if (msg.what == ShareManager.error) {
                                                                   OutBean obj = (OutBean) msg.obj;
                                                               }
                                                           }
                                                       });

                                                   }
                                               }
                                           }
                                       }

            );


            // Returning true consumes the long press, so the normal item click does not also open
            // the detail screen.
            return true;
        }
    };

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Without a network only a toast is shown and nothing opens.
            if(NetUtils.hasNetwork(getActivity())){
            // Same offset as the long-press handler: minus one for the header view, and index 0
            // (the sort row) is skipped.
            int itemPos = position - 1;
            if (itemPos > 0) {
                // The person's FROM_PERSON value is passed as USER_CODE, so the detail screen
                // shows that person's shared calendar.
                String userCode = adapter.getItem(itemPos).getStr("FROM_PERSON");
                Intent intent = new Intent(getActivity(), ShareCalDetailActivity.class);
                intent.putExtra("USER_CODE",userCode);
                getActivity().startActivity(intent);
            }
            }else{
                ToastUtils.shortMsg(EChatApp.getInstance().getString(com.melmeza.echat.R.string.network_exception));
            }

        }

    };

    /**
     * Receives clicks only from the four header rows registered in initEvent. Each view id opens
     * one activity, and the colleague picker gets extras that open it in calendar mode without the
     * add button.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.melmeza.echat.R.id.ll_cal_tag) {//日程分类
                Intent intent = new Intent(getActivity(), CalTagActivity.class);
                intent.putExtra("TITLE",getContext().getString(R.string.persongroup_cal));
                getActivity().startActivity(intent);
        } else if (id == com.melmeza.echat.R.id.ll_myteam) {//选择同事
                Intent calIntent = new Intent(getActivity(), OrgAddressActivity.class);
                calIntent.putExtra("ISSHOWADD",false);
                calIntent.putExtra("cal_tag","cal");
                calIntent.putExtra("type","Single_standard");
                startActivity(calIntent);
        } else if (id == com.melmeza.echat.R.id.ll_authorization) {//我共享的日程
                Intent intShare = new Intent(getActivity(), MyCalShareActivity.class);
                startActivity(intShare);
        } else if (id == com.melmeza.echat.R.id.ll_other_calendar) {//工作台查看共享日程
                Intent other = new Intent(getActivity(), WorkmateCalShareActivity.class);
                startActivity(other);
        }
    }
}
