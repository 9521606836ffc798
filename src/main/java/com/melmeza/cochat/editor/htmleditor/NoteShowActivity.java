/*
 * Shows a stored note read-only through EditorShowActivity; startActivity copies the note's HTML,
 * id, creator and creation time into intent extras. The editor hooks do nothing here, and the path
 * matches the note editor's.
 */
package com.melmeza.cochat.editor.htmleditor;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.cochat.ui.activity.BaseActivity;

public class NoteShowActivity extends EditorShowActivity implements NoteConfigInte {
    /**
     * Reads NOTE_CONTENT_HTML, NOTE_ID, S_USER and S_ATIME from bean, so bean must be non-null.
     */
    public static void startActivity(BaseActivity activity,Bean bean ){
        String html = bean.getStr("NOTE_CONTENT_HTML");
        String editorId = bean.getStr("NOTE_ID");
        Intent intent = new Intent(activity, NoteShowActivity.class);
        intent.putExtra("editorId", editorId)
                .putExtra("editor_content", html)
                .putExtra("create_person",bean.getStr("S_USER"))
                .putExtra("create_time",bean.getStr("S_ATIME"));
        activity.startActivity(intent);
    }
    @Override
    public void initEditorContent() {

    }

    @Override
    public void handleOtherIntent() {

    }

    @Override
    public void handlerEditorBaseBean(Bean editorBaseBean) {

    }

    @Override
    public String setEditorTitle() {
        return null;
    }

    @Override
    public String setEditorPath() {
        return "CC_NOTE_NOTE";
    }
}
