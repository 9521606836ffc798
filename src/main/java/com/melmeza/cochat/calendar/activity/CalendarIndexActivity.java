/*
 * Shows the calendar screen as five tab buttons over one fragment container. The fragments array
 * gives each tab slot a fragment, and slots 1 and 4 share the same message fragment instance.
 * show() swaps fragments, repaints the tab highlighting and records the visible slot in
 * currentTabIndex. The first tab leads to slot 0 or 3 depending on type, which toggleHandler flips
 * whenever a fragment sends it a message. The menu built by createCalDialog reports back in two
 * ways: edits through onActivityResult, and shares through receiver, which sends the bean kept in
 * calBean.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.calendar.AlarmHelper;
import com.melmeza.cochat.calendar.fragment.CalendarListFragment;
import com.melmeza.cochat.calendar.fragment.CalendarMessageFragment;
import com.melmeza.cochat.calendar.fragment.MyCalendarFragment;
import com.melmeza.cochat.calendar.fragment.ShareFragment;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.ViewUtils;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历主界面
 */
public class CalendarIndexActivity extends BaseActivity {

    /**
     * Set in onCreate from the stored month-view flag, where any nonzero stored value makes it
     * true; it is static, so other classes can read it without an instance.
     */
    public static boolean isMonth = false;
    private MyCalendarFragment myCalenderFragment;
    private CalendarMessageFragment calenderMessageFragment;
    private ShareFragment shareFragment;
    private CalendarListFragment calendarListFragment;
    public Button[] mTabs;
    private Fragment[] fragments;
    /**
     * Slot of fragments and mTabs that is currently shown; onCreate may set it to 4 before the
     * first transaction, and show() updates it as its last step.
     */
    private int currentTabIndex = 0;
    /**
     * Slot picked by the last tab click; as a field it keeps its old value when onTabClicked
     * matches no button id.
     */
    private int index = 0;
    /**
     * Slot the first tab leads to: 0 for the calendar fragment and 3 for the list fragment; only
     * toggleHandler changes it.
     */
    private int type = 0;
    /**
     * Request code for the edit screen; a RESULT_OK reply under it triggers refesh().
     */
    public static final int back_code = 0x79;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender_index);
        isMonth = KeyValueMgr.getValue("CAL_MonthViewIsShow", 0L) != 0L ? true : false;
        // The index order here must match the fragments array built in initFragments, since both
        // arrays are indexed by the same slot number.
        mTabs = new Button[5];
        mTabs[0] = (Button) findViewById(R.id.btn_conversation);
        mTabs[1] = (Button) findViewById(R.id.btn_address_list);
        mTabs[2] = (Button) findViewById(R.id.btn_discovery);
        mTabs[3] = (Button) findViewById(R.id.btn_conversation4);
        mTabs[4] = (Button) findViewById(R.id.btn_cal_mess);
        ViewUtils.changeDrawable(mTabs);
        // 初始化fragment
        initFragments();
        // 有未读日程消息时默认显示消息页
        EMRedFlagEvent event = RedFlagEventMgr.instance().find("CALENDAR");
        // The null check matters because find may return no event; without an unread count above
        // zero, slot 0 stays.
        if (event != null && event.getUnread() > 0) {
            currentTabIndex = 4;
        }

        // The starting fragment is added here because show() skips its transaction when the index
        // equals currentTabIndex, so the show() call below only repaints the tab buttons.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragments[currentTabIndex])
                .show(fragments[currentTabIndex]).commit();
        mTabs[currentTabIndex].setSelected(true);
        mTabs[currentTabIndex].setTextColor(ThemeManager.instance().getColor());
        show(currentTabIndex);
        // Receives the reply of the forward picker that the SHARE menu item opens; see receiver.
        registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the calendar slot reloads on resume, and refesh() then also reloads the list
        // fragment's data.
        if (currentTabIndex == 0) {
            refesh();
        }
    }


    @Override
    protected void onDestroy() {
        // Stores the calendar fragment's current view mode so the next onCreate can restore
        // isMonth from it.
        KeyValueMgr.saveValue("CAL_MonthViewIsShow", myCalenderFragment.getDefaultView());
        super.onDestroy();
    }

    public void onTabClicked(View view) {
        int id = view.getId();
        // The first tab opens type rather than a fixed slot, so it returns to whichever of
        // calendar (0) or list (3) was toggled last.
        if (id == R.id.btn_conversation) {
            index = type;
        } else if (id == R.id.btn_address_list) {
            index = 1;
        } else if (id == R.id.btn_discovery) {
            index = 2;
        } else if (id == R.id.btn_cal_mess) {
            index = 4;
        }
        show(index);
    }

    private void show(int index) {
        // A fragment is added to the container only on its first display; later switches just hide
        // and show it. Because slots 1 and 4 hold one instance, showing either marks both as
        // added.
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        mTabs[currentTabIndex].setSelected(false);
        mTabs[currentTabIndex].setTextColor(getResources().getColor(R.color.normal_color));
        // Clears every tab before marking the new one, so no earlier highlight remains.
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(false);
            mTabs[i].setTextColor(getResources().getColor(R.color.normal_color));
        }
        mTabs[index].setSelected(true);
        mTabs[index].setTextColor(getResources().getColor(R.color.blue_normal));
        // The list view in slot 3 is reached through the first tab, so that tab is highlighted as
        // well.
        if (3 == index) {
            mTabs[0].setSelected(true);
            mTabs[0].setTextColor(getResources().getColor(R.color.blue_normal));
        }
        currentTabIndex = index;
    }


    /**
     * 初始化fragment
     */
    private void initFragments() {
        // Both fragments get toggleHandler so either can ask the activity to flip between slots 0
        // and 3.
        myCalenderFragment = new MyCalendarFragment(toggleHandler);
        calenderMessageFragment = new CalendarMessageFragment();
        shareFragment = new ShareFragment();
        calendarListFragment = new CalendarListFragment(toggleHandler);
        // Slot 4 repeats the message fragment instance of slot 1, so two tabs show the same
        // fragment.
        fragments = new Fragment[]{myCalenderFragment, calenderMessageFragment, shareFragment, calendarListFragment, calenderMessageFragment};

    }

    /**
     * Reloads both the calendar fragment and the list fragment, whichever of them is visible.
     */
    public void refesh() {
        myCalenderFragment.refresh();
        calendarListFragment.getData();
    }

    /**
     * Bean last picked for sharing; receiver reads it when the forward picker's broadcast arrives.
     */
    private Bean calBean;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reply with code 100 carries a target tab in sel_tab (default 0); the value -1 closes
        // this screen instead.
        if (requestCode == 100 && resultCode == 100) {
            int sel_tab = data.getIntExtra("sel_tab", 0);
            if (sel_tab == -1) {
                finish();
            } else {
                show(sel_tab);
            }

        }
        if (requestCode == back_code && resultCode == RESULT_OK) {
            refesh();


        }
    }

    /**
     * Builds a three-item menu for one calendar bean; each choice dismisses the dialog, performs
     * its action, then calls the matching method of inter.
     */
    public void createCalDialog(final Bean bean, CalDialogInter inter) {
        List<CommonMenuItem> listData = new ArrayList<>();
        listData.add(CommonMenuItem.create("DETELE", getResources().getString(com.melmeza.base.R.string.DETELE)));
        listData.add(CommonMenuItem.create("UPDATE", getResources().getString(com.melmeza.base.R.string.write)));
        listData.add(CommonMenuItem.create("SHARE", getResources().getString(com.melmeza.base.R.string.share)));
        final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(this, listData);
        commonMenuDialog.itemClick(new View.OnClickListener() {
            private Intent intent;

            @Override
            public void onClick(View v) {
                commonMenuDialog.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();

                switch (menuItem.getCode()) {


                    case "DETELE":
                        // The alarm is cancelled before the record is deleted, then both views
                        // reload and the caller is notified.
                        AlarmHelper.cancelAlarm(CalendarIndexActivity.this, bean);
                        CalendarManager.delete(bean, null);
                        refesh();
                        inter.delete();
                        break;
                    case "UPDATE":
                        Bean bean1 = new CalendarDao().find(bean.getStr("CAL_ID"));
                        Intent intent = new Intent(CalendarIndexActivity.this,
                                CalendarCreateActivity.class);
                        // Prefers the stored record by CAL_ID. Otherwise it uses the bean passed
                        // to this menu.
                        intent.putExtra("calendar", bean1 != null ? bean1.toString() : bean.toString());
                        // Started with back_code so that a RESULT_OK return reloads both fragments
                        // through onActivityResult.
                        startActivityForResult(intent, back_code);

                        inter.edit();
                        break;
                    case "SHARE":
                        intent = new Intent(CalendarIndexActivity.this, ForwardActivity.class);
                        // Kept in a field because the picker answers later by broadcast to
                        // receiver, not to this listener.
                        calBean = bean.copyOf();
                        intent.putExtra("dialogInitText", "[日程]" + calBean.getStr("CAL_TITLE"));
                        startActivity(intent);
                        inter.share();
                        break;

                }
            }
        });


    }

    public interface CalDialogInter {

        void delete();

        void edit();

        void share();
    }

    /**
     * No-op implementation for callers that need nothing done after a menu action.
     */
    public class DefaultCalDialogInter implements CalDialogInter {

        @Override
        public void delete() {

        }

        @Override
        public void edit() {

        }

        @Override
        public void share() {

        }
    }

    Handler toggleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message flips type between 0 and 3 and reloads the fragment now shown. For
            // example, on the calendar view one message shows the list fragment and calls
            // getData().
            type = type == 0 ? 3 : 0;
            show(type);
            if (type == 0) {
                myCalenderFragment.refresh();
            } else if (type == 3) {
                calendarListFragment.getData();
            }
        }

    };

    /**
     * Returns a new list holding only the beans whose DONE_USERS text contains the current user
     * code, in their original order; the input list is left as it is.
     */
    public List<Bean> delNoMeData(List<Bean> list) {
        List<Bean> listData = new ArrayList<>();
        for (Bean bean : list) {
            String doneUser = bean.getStr("DONE_USERS");
            if (doneUser.contains(EMSessionManager.getUserCode())) {
                listData.add(bean);
            }
        }
        return listData;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> dep = intent.getStringArrayListExtra(ForwardActivity.userIds);
            ArrayList<String> arrayList = intent.getStringArrayListExtra(ForwardActivity.groupIds);
            // Nothing is sent until a share has stored calBean. User ids take precedence, and
            // group ids are used only when the user-id extra is absent.
            if (calBean != null) {
                if (dep != null) {
                    TransMessManager.sendCalData(dep, calBean);
                } else if (arrayList != null) {
                    TransMessManager.sendCalData(arrayList, calBean);
                }
            }
        }
    };
}
