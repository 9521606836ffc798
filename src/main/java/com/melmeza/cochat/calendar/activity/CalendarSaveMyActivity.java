/*
 * Copies a shared calendar entry into the current user's own calendar by reusing the
 * calendar-creation screen. initData reads the source entry as JSON from the "cal_save_my" extra,
 * fills the inherited form, gives the copy a new id and swaps in its own save handler. A save
 * click runs mySave, which checks the form and then calls save(). save() builds a new record from
 * the form and the source entry, uploads it, closes the screen and posts a dot-refresh event. The
 * source (dataBean1), editor content (editorBaseBean) and new id (calid) are inherited fields that
 * initData sets before any save.
 */
package com.melmeza.cochat.calendar.activity;

import android.view.View;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.CalendarSmallDotBean;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.editor.OpenCalHelper;
import com.melmeza.function.calendar.manager.CalendarManager;
import com.melmeza.function.em.EMSessionManager;

import org.greenrobot.eventbus.EventBus;

public class CalendarSaveMyActivity extends CalendarCreateActivity {

    private String calJson;

    private String doUsers;

    private String doUsersName;

    @Override
    protected void initData() {

        mapStr = this.getIntent().getStringExtra("cal_save_my");
        // Millisecond timestamp, used only as the suffix of the new id.
        String haomiao = System.currentTimeMillis() + "";

        dataBean1 = JsonUtils.toBean(mapStr);

        // Must run after dataBean1 is parsed, because getEditorBean reads CAL_JSON from it.
        editorBaseBean = getEditorBean();
        // New id for the copy, e.g. user code "u01" at time 1000 gives "CAL_u01_1000", so the
        // saved entry does not reuse the source's id.
        calid = "CAL_" + currUser.getCode() + "_" + haomiao;

        filling(dataBean1);
        title.setText(getResources().getString(R.string.save_to_local));
        Bean calJsonBean = JsonUtils.toBean(dataBean1.getStr("CAL_JSON"));
        //这里把noteId也加回去
        calJsonBean.set("noteId", calid);
        // Serialized with the new noteId so it can be written as CAL_JSON when the native editor
        // has no editor bean.
        calJson = calJsonBean.toString();
        doUsersName = dataBean1.getStr("DONE_USERS_NAME");
        // When the source has no done-users, the current session user is used for both the name
        // and the code.
        if (StringUtils.isEmpty(doUsersName)) {
            doUsersName = EMSessionManager.getUserName();
        }
        doUsers = dataBean1.getStr("DONE_USERS");
        if (StringUtils.isEmpty(doUsers)) {
            doUsers = EMSessionManager.getUserCode();
        }
        // Replaces the inherited save click so it goes through this class's check and save.
        rightContent.setOnClickListener(mySave);
    }

    /**
     * Wraps summary, title and parags from the source's CAL_JSON in one bean and stores it,
     * serialized, under "parags". If CAL_JSON is empty it returns an empty bean.
     */
    private Bean getEditorBean() {
        Bean editorBean = new Bean();
        String normJsonStr = dataBean1.getStr("CAL_JSON");
        if (StringUtils.isNotEmpty(normJsonStr)) {
            Bean normJson = JsonUtils.toBean(normJsonStr);
            Bean parags_Bean = new Bean();
            parags_Bean.set("summary", normJson.getStr("summary")).set("title", normJson.getStr("title")).set("parags", normJson.getStr("parags"));
            editorBean.set("parags", parags_Bean.toString());
        }
        return editorBean;
    }

    /**
     * 保存操作
     */
    View.OnClickListener mySave = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A title of only spaces is rejected. Equal start and end times pass, because only an
            // end before the start is refused.
            if (biaoti.getText().toString().trim().equals("")) {
                showShortMsg(getString(R.string.calendar_title_not_empty));
            } else if (mEndTime.before(mStartTime)) {
                showShortMsg(getString(R.string.begin_small_end_time));
            } else {
                save();
            }
        }

    };


    /**
     * 保存信息
     */
    @Override
    protected void save() {
        dataBean = new Bean();
        dataBean.set("CAL_ID", calid);

        // A location picked on this screen wins; otherwise the source's location is kept.
        if (curLocation != null) {
            dataBean.set("CAL_LOCATION", curLocation);
        } else {
            dataBean.set("CAL_LOCATION", dataBean1.getStr("CAL_LOCATION"));
        }
        dataBean.set("FULL_DAY", FULL_DAY);

        //标题和内容独立
        dataBean.set("CAL_TITLE", biaoti.getText().toString());
        dataBean.set("CAL_CONTENT", neirong.getText().toString());

        //CAL_HTML//存HTML
        if (OpenCalHelper.editorType.equals("NATIVE_EDITOR")) {
            if (editorBaseBean != null) {
                dataBean.set("CAL_JSON", editorBaseBean.getStr("parags"));
            } else {
                dataBean.set("CAL_JSON", calJson);
            }
        } else if (OpenCalHelper.editorType.equals("HTML_EDITOR")) {
            // Only the HTML branch also checks for an empty bean, so an empty editor bean falls
            // back to the source's CAL_HTML.
            if (editorBaseBean != null && !editorBaseBean.isEmpty()) {
                dataBean.set("CAL_HTML", editorBaseBean.getStr("parags"));
            } else {
                dataBean.set("CAL_HTML", dataBean1.getStr("CAL_HTML"));
            }
        }
        //CAL_PHOTO//存PHOTO
        if (pic.getTag() != null) {
            dataBean.set("CAL_PHOTO", pic.getTag().toString());
        }
        dataBean.set("CAL_START_TIME", fullFormat.format(mStartTime));
        dataBean.set("CAL_END_TIME", fullFormat.format(mEndTime));
        // The reminder value is derived from the label shown on screen, and the label itself is
        // also stored.
        dataBean.set("CAL_REMIND", CalendarManager.getRemindTime(this, remind_text.getText().toString()));
        dataBean.set("CAL_REMIND__NAME", remind_text.getText().toString());


        dataBean.set("DONE_USERS", doUsers);
        //这个值强行赋值
        dataBean.set("DONE_USERS_NAME", doUsersName);

        // Visible marker views become flags, 1 for yes and 2 for no; the work-type label gives
        // CAL_TYPE 1, anything else 2.
        if (is_tell_yes.getVisibility() == View.VISIBLE) {
            dataBean.set("NOTICE_FLAG", 1);//是否通知
        } else {
            dataBean.set("NOTICE_FLAG", 2);
        }

        if (tv_caltype.getText().toString().equals(getString(R.string.calendar_for_work))) {
            dataBean.set("CAL_TYPE", 1);
        } else {
            dataBean.set("CAL_TYPE", 2);
        }
        if (iv_is_true.getVisibility() == View.VISIBLE) {
            dataBean.set("IS_IMPORTANT", "1");
        } else {
            dataBean.set("IS_IMPORTANT", "2");
        }
        dataBean.set("S_USER", EMSessionManager.getUserCode());
        dataBean.set("S_MTIME", DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));

        showLoadingDlg("正在加载");

        if (saveCalReceiver != null) {
            unregisterReceiver(saveCalReceiver);
            saveMyTag = false;
        }

        // Called with no callback. The activity finishes and posts the refresh event straight
        // after, without waiting for the upload result.
        CalendarManager.uploadCalendar(this, OpenCalHelper.editorType, dataBean, true, null);

        closeTheView();
        sendEventBusRefreshDot();
    }

    /**
     * Posts an event carrying an empty bean so subscribers refresh their calendar dot markers.
     */
    private void sendEventBusRefreshDot() {
        //保存案例案例后 刷新小圆点
        CalendarSmallDotBean eventbean = new CalendarSmallDotBean();
        Bean bean = new Bean();
        eventbean.setBean(bean);
        EventBus.getDefault().post(eventbean);
    }

    private void closeTheView() {
        this.finish();
    }

    @Override
    public void back(View v) {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setConfirmText("放弃")
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        closeTheView();
                    }
                })
                .setContentText(getString(R.string.sure_quit_save))
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
    }

}
