/*
 * Shows a calendar entry read-only, reusing the editor screen. initEditorContent picks the entry
 * from an intent "DATA" map, else the local store, else a server fetch for "CAL_MESSAGE" items.
 * renderData then renders CAL_JSON in a disabled editor and calls renderFrament, which adds a
 * CalShowFragment with the same bean. renderFrament also reads the intent flags that control the
 * options menu and registers the forward receiver. Menu actions forward, update, delete or copy
 * the entry, and forwarding completes when ForwardActivity broadcasts the chosen targets back to
 * the receiver.
 */
package com.melmeza.cochat.editor.nativaeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.calendar.AlarmHelper;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.calendar.activity.CalendarSaveMyActivity;
import com.melmeza.cochat.calendar.fragment.CalShowFragment;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalShowActivity extends EditorActivity implements NoteConfigInte {

    /**
     * Both flags are copied from the intent in receiveData and stay null until renderFrament has
     * run.
     */
    private String CALENDAR_MSG ;
    private String MY_CALENDAR_TAG;
    private CalShowFragment showFragment;
    /**
     * Shared by rendering, the fragment, the menu actions and the forward receiver; every path in
     * initEditorContent assigns it before renderData runs.
     */
    private Bean calBean;
    private ArrayList<String> ids = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private CommonBottomMenuDialog popup;

    /**
     * Handles the targets picked in ForwardActivity: user ids take precedence, and group ids are
     * used only when the broadcast carries no user id list. In both cases the entry currently
     * shown is sent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> ids = intent.getStringArrayListExtra(ForwardActivity.userIds);
            ArrayList<String> groupIds = intent.getStringArrayListExtra(ForwardActivity.groupIds);
            if(ids != null){
                TransMessManager.sendCalData(ids,calBean);
            }else if(groupIds != null){
                TransMessManager.sendCalData(groupIds,calBean);
            }
        }
    };

    @Override
    public String setEditorPath() {
        return "CC_OPEN_CAL";
    }

    @Override
    public void handleOtherIntent() {
        
    }

    @Override
    public void handlerEditorBaseBean(Bean editorBaseBean) {

    }

    @Override
    public String setEditorTitle() {
        return getIntent().getStringExtra("TITLE");
    }

    /**
     * Repeats the standard Activity dispatch (interaction callback on ACTION_DOWN, then the
     * window, then onTouchEvent) without calling super, so any dispatch override in EditorActivity
     * is bypassed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            onUserInteraction();
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    protected String getFileName() {
        return super.getFileName() +"_copy";
    }

    @Override
    protected String setEditorContentPath() {
        Bean editNoteContentBean = EditorFileUtils.readBean("CC_OPEN_CAL",getFileName());
        if (editNoteContentBean  == null){
            return editorId;
        }
        return getFileName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning fill-viewport off lets the scroll view keep its child at its natural height
        // instead of stretching it to the screen.
        ScrollView scroll = findViewById(R.id.scroll);
        scroll.setFillViewport(false);
    }

    private void renderFrament(){
        // A fresh fragment is created on each call, and receiveData must follow at once so the
        // fragment already holds calBean when the transaction adds it.
        showFragment = new CalShowFragment();
        receiveData();

        ViewGroup fragmentLayout = (ViewGroup)findViewById(R.id.fragment_container);
        // Clearing the container first keeps earlier content from remaining alongside the newly
        // added fragment.
        fragmentLayout.removeAllViews();
        // Failures while reading or showing the time are only printed, so the fragment is still
        // added.
        try{
            if (calBean != null){
                ll_time.setVisibility(View.VISIBLE);
                String time = calBean.getStr("S_MTIME");
                edit_time.setText("记录于 "+ time);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, showFragment).show(showFragment).commit();
        ImageView right_image = (ImageView)findViewById(R.id.right_image);
        // The menu button appears only when the caller passed MY_CALENDAR_TAG "1"; otherwise the
        // entry cannot be changed from here.
        if (MY_CALENDAR_TAG.equals("1")){
            right_image.setVisibility(View.VISIBLE);
            setBarRightDrawable(getResources().getDrawable(R.drawable.barbuttonicon_mo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSomeThing();
                }
            });

        }else{
            right_image.setVisibility(View.GONE);
        }

        // The receiver is registered for the forward action each time renderFrament runs, so
        // forward results reach this screen.
        registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK",receiver);
    }

    private void receiveData() {
        Intent intent = getIntent();
        showFragment.setData(calBean);
        MY_CALENDAR_TAG = intent.getStringExtra("MY_CALENDAR_TAG");
        CALENDAR_MSG = intent.getStringExtra("CALENDAR_MSG");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 防止editor可以通过软键盘编辑
        setUnEnabled();
        // The read-only view uses the fragment container; the "rl" region is hidden each time the
        // screen resumes.
        View webView = findViewById(R.id.rl);
        webView.setVisibility(View.GONE);
        View fragmentContainer = findViewById(R.id.fragment_container);
        fragmentContainer.setVisibility(View.VISIBLE);
    }

    private void setUnEnabled(){
        editor.setCursorVisible(false);
        editor.setFocusableInTouchMode(false);
        editor.setEnabled(false);
    }

    private void doSomeThing(){
        List<CommonMenuItem> itemList = new ArrayList<>();
        // A received calendar message (CALENDAR_MSG "1") offers only saving a local copy;
        // otherwise the menu offers update, forward and delete.
        if (StringUtils.isNotEmpty(CALENDAR_MSG) && CALENDAR_MSG.equals("1")){
            itemList.add(CommonMenuItem.create("save_to_local",getString(com.melmeza.base.R.string.save_to_local)));
        }else {
            itemList.add(CommonMenuItem.create("update", getString(com.melmeza.base.R.string.update)));
            itemList.add(CommonMenuItem.create("Forward", getString(com.melmeza.base.R.string.cal_forword_to_worker)));
            itemList.add(CommonMenuItem.create("delete", getString(com.melmeza.base.R.string.cal_delete)));
        }
        popup = new CommonBottomMenuDialog(this,itemList,null);
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each menu row carries its CommonMenuItem as the view tag, and its code picks the
                // action.
                CommonMenuItem item = (CommonMenuItem) view.getTag();
                switch (item.getCode()) {
                    case "Forward":
                        Intent mIntent = new Intent(CalShowActivity.this,
                                ForwardActivity.class);
                        // The chosen users or groups come back through the broadcast handled by
                        // receiver, which then sends calBean.
                        mIntent.putExtra("dialogInitText","[日程]"+calBean.getStr("CAL_TITLE"));
                        startActivity(mIntent);
                        break;
                    case "update":
                        CalendarDao calendaDao = new CalendarDao();
                        // The latest stored row, not the shown bean, is passed as a string to the
                        // create screen with request code 0.
                        Bean outBean1 = calendaDao.find(editorId);
                        Intent intent = new Intent(CalShowActivity.this, CalendarCreateActivity.class);
                        intent.putExtra("calendar",outBean1.toString());
                        startActivityForResult(intent,0);
                        break;
                    case "Mail":
                        ToastUtils.shortMsg("建设中");
                        break;
                    case "delete":
                        // The alarm is cancelled before the server delete is attempted. The local
                        // row is removed and the screen closed only after success, on the UI
                        // thread; on error the failure is only logged.
                        Bean deleteBean = new CalendarDao().find(editorId);
                        AlarmHelper.cancelAlarm(CalShowActivity.this, deleteBean);
                        CalendarManager.delete(deleteBean, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new CalendarDao().delete(editorId);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                EMLog.e("ERROR,", outBean.getRealErrorMsg());
                            }
                        });
                        break;
                    case "save_to_local":
                        Intent intent1 = new Intent(CalShowActivity.this,CalendarSaveMyActivity.class);
                        // The shown entry is handed over as a string, so the copy is made from
                        // exactly what is displayed.
                        intent1.putExtra("cal_save_my",calBean.toString());
                        startActivity(intent1);
                        break;
                    default:
                        break;
                }
                // The dialog is dismissed after any item, including unmatched codes.
                popup.dismiss();
            }
        });
    }

    @Override
    public void initEditorContent() {
        // An entry passed as a serialized map in "DATA" takes priority over both the local store
        // and the server.
        Serializable data_str = getIntent().getSerializableExtra("DATA");
        if(data_str != null){
            calBean = new Bean((HashMap) data_str);
            if (calBean != null) {
                renderData();
                return;
            }
        }
        CalendarDao calendarDao = new CalendarDao();
        calBean = calendarDao.find(editorId);
        Intent intent = getIntent();
        // A missing local entry is fetched from the server only when TYPE is "CAL_MESSAGE";
        // otherwise nothing is rendered.
        if (calBean == null) {
            String type = intent.getStringExtra("TYPE");
            if(type != null && type.equals("CAL_MESSAGE")){
                CalendarManager.getCal(editorId, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        // The server reply itself becomes the shown entry.
                        calBean = outBean;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                renderData();
                                // The fetch completes after onResume has already run, so the
                                // editor is disabled again here.
                                setUnEnabled();
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });
            }

        }else{
            renderData();
        }

    }

    private void renderData(){
        String content = calBean.getStr("CAL_JSON");
        // Without CAL_JSON, noteContent keeps its earlier value.
        if (content != null) {
            noteContent = content;
        }
        render(2, noteContent);
        editor.setEditable(false);
        renderFrament();
    }

    /**
     * Builds a shareable summary of a note: the thumbnail as "media", the note id, title, summary,
     * an http image list built from "pic" paragraphs with a non-empty index, and an openserv link
     * carrying NOTE_ID. It returns the bean's string form, or null for a null note.
     */
    private String getJson(Bean noteBean){
        if (noteBean != null){
            String media = null;
            ArrayList<String> imgList = new ArrayList<>();
            String tuadd = noteBean.getStr("NOTE_THUM_IMAGE");
            if (!tuadd.equals("")){
                media = FileUtils.transHttpUrl(tuadd);
            }
            String link = "openserv://open/news/viewNote.jsp?ID="+ noteBean.get("NOTE_ID");
            ArrayList<Bean> parags= (ArrayList<Bean>) (JsonUtils.toBean(noteBean.getStr("NOTE_CONTENT"))).get("parags");
            for (int parag = 0;parag< parags.size();parag++){
                if (!parags.get(parag).getStr("index").equals("") && parags.get(parag).getStr("type").equals("pic")){
                    imgList.add(FileUtils.transHttpUrl(parags.get(parag).getStr("index")));
                }
            }
            Bean htmlContent = new Bean()
                    .set("media", media)
                    .set("NOTE_ID",noteBean.get("NOTE_ID"))
                    .set("title", noteBean.get("NOTE_TITLE"))
                    .set("summary", noteBean.getStr("NOTE_SUMMARY"))
                    .set("imageList", imgList)
                    .set("link", link);
            return String.valueOf(htmlContent);
        }else {
            return null;
        }

    }

}
