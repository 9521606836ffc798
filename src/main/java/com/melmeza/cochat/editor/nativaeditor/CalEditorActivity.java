/*
 * Edits a calendar entry's rich content in the shared editor. The entry's CAL_JSON is loaded from
 * the local calendar store by editorId and rendered, and the time stored in that JSON is shown.
 * Resource lists handed over by the base class are kept and returned with the edited bean in the
 * result intent. Back press saves unless the editor is empty.
 */
package com.melmeza.cochat.editor.nativaeditor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.RichPlaceHolder;

import java.util.List;

public class CalEditorActivity extends EditorActivity implements NoteConfigInte{

    private static final String TAG = "NoteEditActivity";
    private CalEditorActivity activity = this;
    /**
     * Both lists are set only by handlerEditorResFile and read in handlerEditorBaseBean, so they
     * stay null until the base class has called the former.
     */
    private List<RichPlaceHolder.RichTextModel> deletedResList;
    private List<RichPlaceHolder.RichTextModel> addedResList;

    @Override
    public String setEditorPath() {
        return "CC_OPEN_CAL";
    }

    @Override
    public void initEditorContent() {
        CalendarDao calendarDao = new CalendarDao();
        Bean calBean = calendarDao.find(editorId);
        // With no stored row, noteContent keeps whatever value it already had before rendering.
        if(calBean!=null){
            String content = calBean.getStr("CAL_JSON");
            noteContent = content;
        }
        render(2, noteContent);
    }

    @Override
    public void handleOtherIntent() {
        if(noteContent != null) {
            ll_time.setVisibility(View.VISIBLE);
            // The time comes from the content JSON itself, not from the stored row, so it reflects
            // the rendered content.
            String time = JsonUtils.toBean(noteContent).getStr("S_MTIME");

            DateUtils.getWeek(DateUtils.stringToDate(time));
            edit_time.setText("记录于 " + time);
        }

    }


    @Override
    protected String getFileName() {
        // Drafts of this screen are kept under a separate "_copy" name, so they do not overwrite
        // the base editor's file.
        return super.getFileName() +"_copy";
    }

    @Override
    protected void handlerEditorResFile(List<RichPlaceHolder.RichTextModel> deletedResList, List<RichPlaceHolder.RichTextModel> addedResList) {
        this.deletedResList = deletedResList;
        this.addedResList = addedResList;
    }

    @Override
    protected String setEditorContentPath() {
        // Editing resumes from a saved "_copy" draft when one exists; otherwise the record id is
        // used as the content path.
        Bean editNoteContentBean = EditorFileUtils.readBean("CC_OPEN_CAL",getFileName());
        if (editNoteContentBean  == null){
            return editorId;
        }
        return getFileName();
    }

    @Override
    public void handlerEditorBaseBean(Bean editorBaseBean) {
        Intent intent = new Intent();
        intent.putExtra("data", editorBaseBean);
        Bean mapBenas = new Bean();
        // The caller receives the removed and added resources under "delete" and "add" inside the
        // "shuju" extra, alongside the bean in "data".
        mapBenas.set("delete",deletedResList);
        mapBenas.set("add",addedResList);
        intent.putExtra("shuju",mapBenas);
        setResult(Activity.RESULT_OK, intent);

    }

    @Override
    public String setEditorTitle() {
        return getIntent().getStringExtra("TITLE");
    }


    @Override
    public void onBackPressed() {
        if (isEmpty()){
            finish();
            return;
        }
        // Finishing is posted with runOnUiThread; on error nothing happens and the screen stays
        // open.
        saveEdit(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

}
