/*
 * Creates or edits a calendar entry on behalf of another person, reusing the form of the base
 * create screen. The target person's id and name come from the launching intent and are added to
 * the participant lists. save() and upload() both read the form widgets into a Bean and send it
 * through CalendarManager.uploadCalendar. Each records that person as S_USER and the session user
 * as AGENT_USER. On success the screen finishes; on a time conflict reported by the server, a
 * dialog shows the conflicting interval.
 */
package com.melmeza.cochat.calendar.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.em.EMSessionManager;

import java.util.ArrayList;

public class ShareCalendarCreateActivity extends CalendarCreateActivity {
    public static final String PERSON_ID = "PERSON_ID";
    public static final String PERSON_NAME = "PERSON_NAME";
    private String persionId;
    private String persionName;
    private Context context;
    Bean saveConflictBean = new Bean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate so both fields are already set if the base
        // onCreate calls the overrides below.
        persionId = getIntent().getStringExtra(PERSON_ID);
        persionName = getIntent().getStringExtra(PERSON_NAME);
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * Adds the person from the intent to the participant id and name lists that the base class
     * keeps; save() later comma-joins these into DONE_USERS.
     */
    @Override
    protected void addPersonInfo() {
        ids.add(persionId);
        namesList.add(persionName);
    }

    /**
     * Sends a new entry from the current form; CAL_ID comes from the base class's calid.
     */
    @Override
    protected void save() {
        Bean saveBean = new Bean();
        saveBean.set("CAL_ID", calid);
        saveBean.set("CAL_LOCATION", curLocation);
        saveBean.set("FULL_DAY", FULL_DAY);
        saveBean.set("CAL_TITLE", biaoti.getText().toString());
        saveBean.set("CAL_CONTENT", neirong.getText().toString());
        // Only the two editor types below add editor content; any other editorType sends neither
        // CAL_JSON nor CAL_HTML.
        if (editorBaseBean != null) {
            if (OpenCalHelper.editorType.equals("NATIVE_EDITOR")) {
                saveBean.set("CAL_JSON", editorBaseBean.getStr("parags"));
            } else if (OpenCalHelper.editorType.equals("HTML_EDITOR")) {
                saveBean.set("CAL_HTML", editorBaseBean.getStr("parags"));
                saveBean.set("CAL_HTML_DATA", editorBaseBean.getStr("editor_data"));
            }
        }
        if (pic.getTag() != null) {
            saveBean.set("CAL_PHOTO", pic.getTag().toString());
        }
        saveBean.set("CAL_START_TIME", fullFormat.format(mStartTime));
        saveBean.set("CAL_END_TIME", fullFormat.format(mEndTime));
        saveBean.set("CAL_REMIND", CalendarManager.getRemindTime(this, remind_text.getText().toString()));
        saveBean.set("CAL_REMIND__NAME", remind_text.getText().toString());
        // Copies of the lists are joined with commas, e.g. ids [u1, u2] gives "u1,u2"; the name
        // list is sent only when it has entries.
        saveBean.set("DONE_USERS", Lang.listJoin(new ArrayList<>(ids), ","));
        if (namesList.size() > 0) {
            saveBean.set("DONE_USERS_NAME", Lang.listJoin(new ArrayList<>(namesList), ","));
        }
        // NOTICE_FLAG, CAL_TYPE and IS_IMPORTANT encode each choice as 1 or 2, read from widget
        // visibility or from the displayed type text; IS_IMPORTANT is sent as a string, the other
        // two as ints.
        if (is_tell_yes.getVisibility() == View.VISIBLE) {
            saveBean.set("NOTICE_FLAG", 1);
        } else {
            saveBean.set("NOTICE_FLAG", 2);
        }
        if (tv_caltype.getText().toString().equals(getString(R.string.calendar_for_work))) {
            saveBean.set("CAL_TYPE", 1);
        } else {
            saveBean.set("CAL_TYPE", 2);
        }
        if (iv_is_true.getVisibility() == View.VISIBLE) {
            saveBean.set("IS_IMPORTANT", "1");
        } else {
            saveBean.set("IS_IMPORTANT", "2");
        }
        // The entry belongs to the person from the intent, while AGENT_USER records the logged-in
        // user acting for them.
        saveBean.set("S_USER", persionId);
        saveBean.set("AGENT_USER", EMSessionManager.getUserCode());
        saveBean.set("AGENT_USER__NAME", EMSessionManager.getUserName());

        // Modification time includes milliseconds, e.g. "2020-01-02 09:30:15:123".
        saveBean.set("S_MTIME", DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));

        showLoadingDlg("正在加载");

        //备份保存内容
        saveConflictBean.copyFrom(saveBean);

        CalendarManager.uploadCalendar(this, OpenCalHelper.editorType, saveBean, false, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            // Three outcomes: data without a Bean shows a save-failed message; a Bean with both
            // conflict times empty returns silently; otherwise the conflict dialog is shown on the
            // UI thread.
            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                final Bean saveBean = (Bean) outBean.getData();


                if (saveBean != null) {
                    final String startTime = saveBean.getStr("CONFLICT_START_TIME");
                    final String endTime = saveBean.getStr("CONFLICT_END_TIME");

                    if (StringUtils.isEmpty(startTime) && StringUtils.isEmpty(endTime)) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRemindDialog(startTime, endTime);
                        }
                    });
                } else {
                    showShortMsg("保存失败");
                }
            }
        });
    }

    /**
     * Updates an existing entry loaded into dataBean1, keeping its CAL_ID and S_USER rather than
     * the intent's person.
     */
    @Override
    protected void upload() {
        Bean upBean = new Bean();
        upBean.set("CAL_ID", dataBean1.getStr("CAL_ID"));
        upBean.set("FULL_DAY", FULL_DAY);
        upBean.set("CAL_LOCATION", curLocation);
        upBean.set("CAL_TITLE", biaoti.getText().toString());
        upBean.set("CAL_CONTENT", neirong.getText().toString());
        // Unedited content falls back to what dataBean1 already holds. For the native editor, the
        // stored CAL_JSON string is parsed, kept in editorBaseBean and sent as that Bean. For
        // HTML, the fallback also covers an empty editorBaseBean.
        if (OpenCalHelper.editorType.equals("NATIVE_EDITOR")) {
            if (editorBaseBean != null) {
                upBean.set("CAL_JSON", editorBaseBean.getStr("parags"));
            } else {
                upBean.set("CAL_JSON", editorBaseBean = JsonUtils.toBean(dataBean1.getStr("CAL_JSON")));
            }
        } else if (OpenCalHelper.editorType.equals("HTML_EDITOR")) {
            if (editorBaseBean != null && !editorBaseBean.isEmpty()) {
                upBean.set("CAL_HTML", editorBaseBean.getStr("parags"));
            } else {
                upBean.set("CAL_HTML", dataBean1.getStr("CAL_HTML"));
            }
        }
        if (pic.getTag() != null) {
            upBean.set("CAL_PHOTO", pic.getTag().toString());
        }

        upBean.set("CAL_START_TIME", fullFormat.format(mStartTime));
        upBean.set("CAL_END_TIME", fullFormat.format(mEndTime));
        upBean.set("CAL_REMIND", CalendarManager.getRemindTime(this, remind_text.getText().toString()));
        upBean.set("CAL_REMIND__NAME", remind_text.getText().toString());
        upBean.set("DONE_USERS", Lang.listJoin(new ArrayList<>(ids), ","));
        if (namesList.size() > 0) {
            upBean.set("DONE_USERS_NAME", Lang.listJoin(new ArrayList<>(namesList), ","));
        }
        if (is_tell_yes.getVisibility() == View.VISIBLE) {
            upBean.set("NOTICE_FLAG", 1);
        } else {
            upBean.set("NOTICE_FLAG", 2);
        }
        if (tv_caltype.getText().toString().equals(getString(R.string.calendar_for_work))) {
            upBean.set("CAL_TYPE", 1);
        } else {
            upBean.set("CAL_TYPE", 2);
        }
        // Only an entry whose HAS_SYNC is "1" carries dataBean1's id onto the request.
        if (dataBean1.getStr("HAS_SYNC").equals("1")) {
            upBean.setId(dataBean1.getId());
        }
        upBean.set("S_USER", dataBean1.getStr("S_USER"));
        upBean.set("AGENT_USER", EMSessionManager.getUserCode());

        CalendarManager.uploadCalendar(this, OpenCalHelper.editorType, upBean, false, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                // The broadcast goes out before the screen finishes, so receivers for CLOSE_TAG
                // hear of a successful update.
                sendBroadcastToAgent();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                final Bean saveBean = (Bean) outBean.getData();


                if (saveBean != null) {
                    final String startTime = saveBean.getStr("CONFLICT_START_TIME");
                    final String endTime = saveBean.getStr("CONFLICT_END_TIME");

                    if (StringUtils.isEmpty(startTime) && StringUtils.isEmpty(endTime)) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRemindDialog(startTime, endTime);
                        }
                    });
                }
            }
        });
    }


    /**
     * Sends an implicit broadcast with action "CLOSE_TAG" and no extras; any receiver registered
     * for that action gets it.
     */
    private void sendBroadcastToAgent() {
        Intent intent = new Intent();
        intent.setAction("CLOSE_TAG");
        sendBroadcast(intent);

    }

    /**
     * Builds a single-button dialog that states the chosen time clashes with the represented
     * person's schedule and shows the interval as start, "--", end on separate lines; confirming
     * dismisses it.
     */
    private void showRemindDialog(String startTime, String endTime) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(ShareCalendarCreateActivity.this);
        dialog.setContentText("您设置的时间与被代理人设置的日程时间冲突,冲突区间为:\n" + startTime + "--\n" + endTime + "\n请修改日程时间,重新保存!").hideCancelBtn()
                .setConfirmTextColor("blue").setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
