/*
 * Shows the notes of one folder, chosen by the "folderId" extra, as a searchable list, and swaps
 * in an empty page when the folder has no notes. onCreate reads the extras, registers for EventBus
 * RefreshEvents and the "SAVENOTECOMPLETED" broadcast, builds the views, and then render creates
 * the adapter over noteList. onRestart, the EventBus callback and render all reload through
 * initData, which refills noteList from NoteMgr and sets page visibility, and then notify the
 * adapter. The broadcast receiver instead patches the saved note inside noteList.
 */
package com.melmeza.cochat.note.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.cochat.editor.OpenNoteEditHelper;
import com.melmeza.cochat.note.adapter.NoteListAdapter;
import com.melmeza.cochat.note.eventbusclass.RefreshEvents;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.note.NoteViewState;
import com.melmeza.function.note.manager.NoteMgr;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 笔记列表Activity
 */
public class NoteListActivity extends BaseActivity implements NoteListAdapter.onListEmptyListener {

    /*------ attrs ------*/
    private static final String TAG = "NoteListActivity";
    /**
     * Alias of this, so inner listener classes can pass the Activity to helpers without qualifying
     * it.
     */
    private NoteListActivity activity = this;
    private String folderId;// 文件夹ID
    /**
     * initData clears and refills this same list rather than assigning a new one, and this list is
     * the one given to NoteListAdapter in render.
     */
    private List<Bean> noteList = new ArrayList<>();// 数据源
    private NoteListAdapter noteListAdapter;
    private ListView lv_note;
    /**
     * Overwritten in onCreate from the "state" extra. If that extra is absent the value becomes
     * null, the NOMAL check in initView fails, and no edit button is added.
     */
    private NoteViewState state = NoteViewState.NOMAL;
    private EditText query;
    private View emptyPage;//空页面
    private View bodyPage;//body
    /**
     * Result code that NoteMainActivity.onActivityResult treats as a picked note.
     */
    public static final int SELECT_NOTE_RESULE = 200;

    /*------ life cycle ------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);
        //vars
        EventBus.getDefault().register(this);
        // NoteMainActivity.RESULT_CODE makes the folder screen reload its counts when it started
        // this screen with REQUEST_CODE. A picked note replaces it with SELECT_NOTE_RESULE.
        setResult(NoteMainActivity.RESULT_CODE);
        Intent intent = getIntent();
        // Required: initView calls folderId.equals, so a missing extra throws a
        // NullPointerException there.
        folderId = intent.getStringExtra("folderId");
        String folderTitle = intent.getStringExtra("folderTitle");
        state = (NoteViewState) intent.getSerializableExtra("state");
        setBarTitle(folderTitle);
        // Subscribes saveNoteCompletedReceiver to the "SAVENOTECOMPLETED" action through
        // BaseActivity's helper.
        registerReceiver("SAVENOTECOMPLETED", saveNoteCompletedReceiver);
        // Must run before render, because render attaches the adapter to lv_note and initData
        // toggles emptyPage and bodyPage, all of which are looked up here.
        initView();
        render();
    }

    private void initView() {
        // For the "DELETE" folder, only the delete_suggest text is shown and the search box is
        // hidden. query stays null, and neither the watcher nor the edit button is attached.
        if (folderId.equals("DELETE")) {
            TextView delete_suggest = (TextView) findViewById(R.id.delete_suggest);
            delete_suggest.setVisibility(View.VISIBLE);
            findViewById(R.id.note_search).setVisibility(View.GONE);
        }else {
            if (state == NoteViewState.NOMAL) {
                // The edit button appears only in NOMAL state, and it opens a new note just as a
                // tap on the empty page does.
                setBarRightDrawable(R.drawable.note_edit, new EditNoteListener());
            }
            query = (EditText) findViewById(R.id.query);
            query.setHint(getString(com.melmeza.base.R.string.search));
            final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
            query.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change reruns the adapter filter, which matches rows through the
                    // IService.add set in render.
                    noteListAdapter.getFilter().filter(s);
                    if (s.length() > 0) {
                        clearSearch.setVisibility(View.VISIBLE);
                    } else {
                        clearSearch.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            clearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires onTextChanged with an empty string, which refilters
                    // to all rows and hides this button.
                    query.getText().clear();
                }
            });
        }
        lv_note = (ListView) findViewById(R.id.lv_note);
        emptyPage = findViewById(R.id.empty_page);
        bodyPage = findViewById(R.id.body_page);
        emptyPage.setClickable(true);
        emptyPage.setOnClickListener(new EditNoteListener());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //刷新界面
        initData();
        noteListAdapter.notifyDataSetChanged();
    }


    /**
     * EventBus 的回调，刷新界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvents dataSynEvent) {
        // UI updates must run on MainThread
        initData();
        noteListAdapter.notifyDataSetChanged();
    }

    /**
     * 组装数据
     */
    private void initData() {
        List<Bean> newNotes = NoteMgr.getInstance().getNoteList(folderId);
        noteList.clear();
        noteList.addAll(newNotes);
        onEmpty();
    }

    /**
     * 是否显示空页面
     *
     * @param isShow
     */
    private void isShowEmptyPage(boolean isShow) {
        // Exactly one of the two pages is shown. isShow true gives emptyPage VISIBLE and bodyPage
        // GONE, and false gives the reverse.
        int visible = isShow ? View.VISIBLE : View.GONE;
        int invisible = !isShow ? View.VISIBLE : View.GONE;
        emptyPage.setVisibility(visible);
        bodyPage.setVisibility(invisible);
    }

    /**
     * 默认初始化界面
     */
    private void render() {
        //组装数据
        initData();
        // The first call creates and wires the adapter. Later calls only notify it and reapply the
        // current search text.
        if (noteListAdapter == null) {
            noteListAdapter = new NoteListAdapter(this, noteList);
            noteListAdapter.setState(state);
            noteListAdapter.setOnListEmptyListener(this);
            noteListAdapter.setService(new BaseArrayAdapter.IService<Bean>() {
                @Override
                public boolean add(Bean item, String query) {
                    // Case-sensitive substring match on title or summary. The query "Plan" matches
                    // the title "Q3 Plan" but not "plan", and an empty query matches every row.
                    return item.getStr("NOTE_TITLE").contains(query) || item.getStr("NOTE_SUMMARY").contains(query);
                }
            });
            lv_note.setAdapter(noteListAdapter);
        } else {
            noteListAdapter.notifyDataSetChanged();
            noteListAdapter.getFilter().filter(query.getText());
        }

    }

    /**
     * 内部类--新增笔记监听类
     */
    public class EditNoteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A fresh UUID makes the editor open a new note in this folder.
            String noteId = Lang.getUUID();
            OpenNoteEditHelper.startNewNoteEditorActivity(activity, folderId, noteId);
        }
    }

    @Override
    public void onEmpty() {
        // Decides from the full noteList, not from the filtered rows, so a search with no hits
        // still shows bodyPage.
        if (noteList.size() == 0) {
            isShowEmptyPage(true);
        } else {
            isShowEmptyPage(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate, so no events reach the finished Activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    BroadcastReceiver saveNoteCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            String noteId = intent.getStringExtra("noteId");
            // Looks up the saved note and, only if its FOLDER_ID is this folder, copies its fields
            // into the matching row in place. The adapter is notified either way.
            Bean noteBean = NoteMgr.getInstance().getNoteBean(noteId);
            String folderId = noteBean.getStr("FOLDER_ID");
            if (folderId.equals(NoteListActivity.this.folderId)) {
                for (Bean bean : noteList) {
                    String _noteId = bean.getStr("NOTE_ID");
                    if (_noteId.equals(noteId)) {
                        bean.copyFrom(noteBean);
                    }
                }
            }
            noteListAdapter.notifyDataSetChanged();
        }


    };
}
