/*
 * Lists the user's person groups from the server list "CC_OPEN_CAL_TAG" and lets the user open,
 * edit or delete each one. initPersonDevList takes TAG_LIST out of the reply's _DATA_ bean on the
 * callback thread, then initData wraps it in a new adapter on the UI thread. This load runs when
 * the activity is created and again on each resume. A tap opens the group's detail screen, and a
 * long press offers delete, which removes the row after the server succeeds, or edit, which opens
 * the set-up screen.
 */
package com.melmeza.cochat.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.calendar.activity.CalGroupDetailActivity;
import com.melmeza.cochat.calendar.activity.SetUpGroupActivity;
import com.melmeza.cochat.calendar.adpter.PersonDevGroupAdapter;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class PersonGroFragment extends BaseFragment {
    private ListView listView;
    /**
     * Filled from each server reply and shared with the adapter; a successful delete removes the
     * bean from this same list.
     */
    private List<Bean> tagList;
    private Activity mActivity;
    private PersonDevGroupAdapter adapter;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.melmeza.echat.R.layout.fragment_person_group, container, false);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initView must run before the load, because initData uses listView.
        super.onActivityCreated(savedInstanceState);
        mActivity = this.getActivity();
        initView();
        initPersonDevList();

    }
    /**
     * 初始化人员分组
     * */
    private void initPersonDevList() {
        CalendarManager.getList("CC_OPEN_CAL_TAG", new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Runs on the handler's callback thread; tagList is assigned here, and the adapter
                // is built only after the switch to the UI thread.
                Bean _data_ = outBean.getBean("_DATA_");
                tagList = _data_.getList("TAG_LIST");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,",outBean.getRealErrorMsg());
            }
        });
    }

    private void initView() {
        listView = (ListView) getView().findViewById(com.melmeza.echat.R.id.listview_person_group);
    }
    private void initData() {
        // A new adapter is built on every load, so a reload on resume replaces the previous one.
        adapter =new PersonDevGroupAdapter(mActivity,tagList);
        // The hint view becomes the empty view only when the loaded list has no groups.
        if(tagList.size()==0){
            listView.setEmptyView(getView().findViewById(com.melmeza.echat.R.id.tv_hint));
        }
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(longClickListener);
        listView.setOnItemClickListener(itemClick);
    }
    /**
     * 在此处设置长按事件
     * */
    AdapterView.OnItemLongClickListener longClickListener =new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
            // The codes "del" and "edit" are the keys the click handler below matches; the labels
            // come from the base module's strings.
            List<CommonMenuItem> list = new ArrayList<>();
            list.add(CommonMenuItem.create("del", getActivity().getResources().getString(R.string.delete)));
            list.add(CommonMenuItem.create("edit",getActivity().getResources().getString(R.string.edit)));
            final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(getActivity(), list);
            commonMenuDialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed first, and the chosen item is read from the clicked
                    // view's tag.
                    commonMenuDialog.dismiss();
                    CommonMenuItem menuItem = (CommonMenuItem)v.getTag();
                    // Looks up the bean by the position captured at the time of the long press.
                    final  Bean b = adapter.getItem(position);
                    if ("del".equals(menuItem.getCode())){
                        // Deletes by TAG_ID on the server; on success, the same bean object is
                        // removed and the adapter is notified on the UI thread.
                        CalendarManager.delFromServer(b.getStr("TAG_ID"), new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                tagList.remove(b);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onError(OutBean outBean) {

                            }
                        });

                    }else if("edit".equals(menuItem.getCode())){
                        update(b);
                    }
                }
            });
            return true;
        }
    };
    /**
     * 在此处设置点击事件
     * */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bean bean = adapter.getItem(position);
            Intent intent = new Intent(PersonGroFragment.this.getActivity(), CalGroupDetailActivity.class);
            // The detail screen reads the key "BEAN" as the bean's JSON text. The edit screen in update uses "bean".
            intent.putExtra("BEAN",bean.toString());
            startActivity(intent);
        }
    };


    /**
     * Passes the Bean object itself as the extra "bean", so Bean must be a type that putExtra
     * accepts.
     */
    public void update(Bean bean) {
        Intent intent = new Intent(getActivity(), SetUpGroupActivity.class);
        intent.putExtra("bean",bean);
        startActivity(intent);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the groups on every resume, so changes made on the set-up screen show up; on
        // first display this runs after the load in onActivityCreated, so two requests are made.
        initPersonDevList();
    }
}
