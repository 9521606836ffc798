/*
 * Shows a calendar entry read-only, as its parent does, but its menu offers only an update action,
 * and that action opens the shared-calendar editor rather than the personal one. It reads a person
 * id and name from the launch intent before the parent renders the entry. It finishes itself when
 * a broadcast registered under CLOSE_TAG arrives, so another screen can dismiss it.
 */
package com.melmeza.cochat.editor.htmleditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.calendar.activity.ShareCalendarCreateActivity;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class AgentCalShowActivity extends CalShowActivity {
    /**
     * Intent extra keys: the two person keys are read in renderData, and CLOSE_TAG is the name the
     * closing receiver is registered under.
     */
    public static final String PERSON_ID = "PERSON_ID";
    public static final String PERSON_NAME = "PERSON_NAME";
    public static final String CLOSE_TAG = "CLOSE_TAG";
    private CommonBottomMenuDialog popup;
    private String persionId, persionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any broadcast sent under CLOSE_TAG reaches the receiver below and finishes this screen.
        registerReceiver(CLOSE_TAG, receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void renderData() {
        // The extras are read before super.renderData because the parent builds the fragment and
        // title bar during that call.
        persionId = getIntent().getStringExtra(PERSON_ID);
        persionName = getIntent().getStringExtra(PERSON_NAME);
        super.renderData();
    }


    /**
     * Replaces the parent's update/delete/forward menu with a single update entry.
     */
    @Override
    protected void doSomeThing() {
        List<CommonMenuItem> menuList = new ArrayList<>();
        menuList.add(CommonMenuItem.create("update", getString(R.string.update)));
        popup = new CommonBottomMenuDialog(this, menuList, null);
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonMenuItem item = (CommonMenuItem)view.getTag();

                switch (item.getCode()) {
                    case "update":// 修改
                        // Prefers the locally stored row for editorId and falls back to calBean,
                        // the entry the parent loaded, when no row exists.
                        Bean cal = new CalendarDao().find(editorId);
                        Intent intent = new Intent(AgentCalShowActivity.this, ShareCalendarCreateActivity.class);
                        intent.putExtra("calendar", cal != null ? cal.toString() : calBean.toString());
                        startActivityForResult(intent, 0);
                        break;

                }
                popup.dismiss();

            }
        });
    }

}
