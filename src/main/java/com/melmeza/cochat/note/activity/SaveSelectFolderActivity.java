/*
 * Saves a note, given as editor JSON in the "note" extra, into a folder the user picks from a
 * list. onCreate parses the JSON with EditContentParser for title, thumbnail and summary, and
 * builds noteBean with a new UUID and the current time but no FOLDER_ID. initFolderList shows the
 * folders, and a tap on one sets FOLDER_ID, saves the note through NoteMgr and closes the screen.
 */
package com.melmeza.cochat.note.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.cochat.editor.nativaeditor.EditContentParser;
import com.melmeza.cochat.note.adapter.SelectFolderAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.note.manager.NoteFolderMgr;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.util.NoteDate;

import java.util.List;

/**
 * 选择文件夹
 */
public class SaveSelectFolderActivity extends BaseActivity {

    private SaveSelectFolderActivity activity = this;
    private Bean noteBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_select_folder);
        setBarTitle(com.melmeza.base.R.string.save_folder);
        //包装笔记属性
        String json = getIntent().getStringExtra("note");
        EditContentParser editContentParser = new EditContentParser(json);
        String title = editContentParser.getTitle();
        String note_pic = editContentParser.getSmallImg();
        String note_summary = editContentParser.getSummary();
        String editorId = Lang.getUUID();
        String currentTime = NoteDate.getCurrentTime();
        // S_ATIME and CLIENT_SMTIME share one timestamp. NOTE_CONTENT keeps the raw JSON alongside
        // the fields extracted from it.
        noteBean = new Bean()
                .set("NOTE_ID", editorId)
                .set("NOTE_THUM_IMAGE", note_pic)
                .set("NOTE_SUMMARY", note_summary)
                .set("NOTE_TITLE", title)
                .set("S_ATIME", currentTime)
                .set("CLIENT_SMTIME", currentTime)
                .set("NOTE_CONTENT", json);
        //加载列表
        initFolderList();
    }

    private void initFolderList() {
        ListView list = (ListView) findViewById(R.id.list);
        final List<Bean> selectFolderList = NoteFolderMgr.getInstance().getAllFolderList();
        // Drops the last folder of the list before display. The list must not be empty, or
        // remove(-1) throws.
        selectFolderList.remove(selectFolderList.size() - 1);
        list.setAdapter(new SelectFolderAdapter(activity, selectFolderList));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same trimmed list given to the adapter.
                String selectFolderId = selectFolderList.get(position).getStr("FOLDER_ID");
                noteBean.set("FOLDER_ID", selectFolderId);
                // The screen closes right after the save, so each tap stores the note once.
                NoteMgr.getInstance().saveNote(noteBean);
                //关闭Activity
                SaveSelectFolderActivity.this.finish();
            }
        });
    }
}
