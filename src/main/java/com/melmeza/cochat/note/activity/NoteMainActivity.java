/*
 * Lists note folders with a search box, and in edit mode lets the user tick one folder to rename
 * or delete it. onCreate starts a server sync, whose success re-renders on the UI thread, and
 * meanwhile runs reCreate, which maps the "function" extra to a NoteViewState, sets up the bar and
 * views, and renders. render builds a fresh NoteFolderAdapter over noteFolderData and resets the
 * selection, while notifyDataSetChanged reloads that list from NoteFolderMgr and notifies
 * whichever adapter the state selects. Edit mode swaps in a second CHECK_BOX adapter over the same
 * list, and "完成" returns through reCreate. Folder creation, renaming and note picking go through
 * startActivityForResult with REQUEST_CODE and end in onActivityResult.
 */
package com.melmeza.cochat.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.note.adapter.NoteFolderAdapter;
import com.melmeza.cochat.note.dialog.EditDialog;
import com.melmeza.cochat.note.dialog.VerticalButtonDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.note.NoteViewState;
import com.melmeza.function.note.manager.NoteFolderMgr;
import com.melmeza.function.note.manager.ServerNoteMgr;
import com.melmeza.function.note.util.NoteDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记主页（文件夹列表）
 */
public class NoteMainActivity extends BaseActivity {

    /*------ attrs ------*/
    private static final String TAG = "NoteMainActivity";
    private NoteMainActivity activity = this;
    private List<Bean> noteFolderData = new ArrayList<Bean>();
    private NoteFolderAdapter noteFolderAdapter;
    private ListView listView;
    private View ll_edit;
    private View iv_edit;
    private TextView editButton;
    private NoteFolderAdapter noteFolderEditAdapter;
    /**
     * -1 (DEF_SEL_POS) means no folder is ticked. Otherwise it holds the list position of the
     * single ticked folder.
     */
    public int selectedPosition = -1;//选中item
    private ImageView imageView;//被选中的item的小图标
    /**
     * Used as a map from a list position to that row's tick ImageView. onItemClick_Edit keeps at
     * most one entry in it.
     */
    private Bean selectItem;//被选中的item
    public static final int REQUEST_CODE = 1;
    public static final int RESULT_CODE = 2;
    public static final int SELECT_NOTE_RESULE = 100;

    /*------ 定义文件夹状态实体 ------*/
    NoteViewState state = NoteViewState.NOMAL;
    private Function funtion;

    private EditText query;//搜索输入框
    private View ll_search;//搜索框布局

    /**
     * Extra holding a string resource id for the bar title. 0 or absent falls back to the default
     * folder title.
     */
    public static final String TITLE = "title";
    private static final int DEF_SEL_POS = -1;
    public static String FUNCTION_key = "function";

    /**
     * Each value maps in reCreate to the NoteViewState of the same name.
     */
    public enum Function {
        NOMAL, SELECT_FOLDER, SELECT_NOTE
    }

    /*------ life cycle ------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_main);
        //vars
        ServerNoteMgr.syncAll(activity, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean data) {
                // Skips the re-render once the screen is finishing. runOnUiThread is used because
                // render touches views.
                if (NoteMainActivity.this.isFinishing())
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        render();
                    }
                });

            }

            @Override
            public void onError(OutBean data) {

            }
        });
        // Runs right away, so the list first shows the local folders and is rebuilt if the sync
        // succeeds.
        reCreate();
    }

    private void setUIshow() {
        int title_strid = getIntent().getIntExtra(TITLE, 0);
        setBarTitle(title_strid != 0 ? title_strid : com.melmeza.base.R.string.notes_folder);
        // The add-folder button is shown only for plain browsing, not when the screen is opened to
        // pick a folder or note.
        if (funtion == Function.NOMAL) {
            setBarRightDrawable(R.drawable.add, new AddFolderListener());
        }
    }

    private void reCreate() {
        funtion = (Function) getIntent().getSerializableExtra(FUNCTION_key);
        // With no "function" extra the screen behaves as plain browsing.
        if (funtion == null) {
            funtion = Function.NOMAL;
        }
        // Also runs when "完成" is tapped, which moves state from CHECK_BOX back to the value given
        // by the launch intent.
        switch (funtion) {
            case NOMAL:
                state = NoteViewState.NOMAL;
                break;
            case SELECT_FOLDER:
                state = NoteViewState.SELECT_FOLDER;
                break;
            case SELECT_NOTE:
                state = NoteViewState.SELECT_NOTE;
                break;
        }
        //ui
        setUIshow();
        //view
        initView();
        //data
        render();

    }

    /**
     * 组装数据
     */
    private void initData() {
        List<Bean> folders = NoteFolderMgr.getInstance().getFolderList();
        noteFolderData.clear();
        noteFolderData.addAll(folders);
    }

    private void initView() {
        ll_search = findViewById(R.id.ll_search);
        // Shows the search box again and hides the edit bar, undoing what EditButtonClickListener
        // changed.
        ll_search.setVisibility(View.VISIBLE);
        editButton = (TextView) this.findViewById(R.id.folder_edit);
        listView = (ListView) this.findViewById(R.id.list);
        ll_edit = findViewById(R.id.ll_edit);
        ll_edit.setVisibility(View.GONE);
        iv_edit = findViewById(R.id.iv_edit);
        editButton.setOnClickListener(new EditButtonClickListener());
        query = (EditText) findViewById(R.id.query);
        query.setHint(getString(com.melmeza.base.R.string.search));
        final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters only noteFolderAdapter. In edit mode the search box is hidden, so the
                // CHECK_BOX adapter is never filtered.
                noteFolderAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tells the adapter whether a search is active: an empty box gives false, and any
                // text gives true.
                if (s.toString().isEmpty()) {
                    noteFolderAdapter.setQuery(false);
                } else {
                    noteFolderAdapter.setQuery(true);
                }
            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                query.getText().clear();
            }
        });
    }

    /**
     * 默认初始化界面
     */
    private void render() {
        //1、组装数据
        initData();
        // When a "mailBean" JSON extra is present, it is parsed and passed to the adapter.
        // Otherwise the plain constructor is used.
        String mailJson = this.getIntent().getStringExtra("mailBean");
        if (StringUtils.isNotEmpty(mailJson)) {
            Bean mailBean = JsonUtils.toBean(mailJson);
            noteFolderAdapter = new NoteFolderAdapter(activity, noteFolderData, mailBean);
        } else {
            noteFolderAdapter = new NoteFolderAdapter(activity, noteFolderData);
        }
        noteFolderAdapter.setState(state);
        noteFolderAdapter.setService(new BaseArrayAdapter.IService<Bean>() {
            @Override
            public boolean add(Bean item, String query) {
                // Case-sensitive substring match on the folder name, and an empty query keeps
                // every folder.
                return item.getStr("FOLDER_NAME").contains(query);
            }
        });
        listView.setAdapter(noteFolderAdapter);
        // Clears any tick state, since the ImageViews held before belonged to the rows of the
        // replaced adapter.
        selectItem = new Bean();
        selectedPosition = DEF_SEL_POS;
    }

    /**
     * 判断当前点击是勾选或取消勾选
     */
    public void onItemClick_Edit(View v, int position) {
        // Single-choice toggle. With nothing ticked, tapping row 2 stores 2 and ticks it. Tapping
        // row 5 then stores 5, removes 2 and unticks its icon, leaving selectedPosition 5. Tapping
        // 5 again removes it, unticks it, and resets to -1.
        imageView = (ImageView) v.findViewById(R.id.folder_select);
        if (position != selectedPosition) {
            selectItem.set(position, imageView);
            // 如果之前点击的别的文件夹
            if (selectedPosition != DEF_SEL_POS) {
                ImageView se = (ImageView) selectItem.get(selectedPosition);
                selectItem.remove(selectedPosition);
                se.setImageResource(R.drawable.normal);

            }
            imageView.setImageResource(R.drawable.selected);
            selectedPosition = position;

        } else {
            selectItem.remove(selectedPosition);
            imageView.setImageResource(R.drawable.normal);
            selectedPosition = DEF_SEL_POS;
        }
        changeBottomBotton();
    }

    /**
     * 有选中项时隐藏编辑图标，否则显示
     */
    private void changeBottomBotton() {
        // The bottom edit icon is hidden while a folder is ticked and shown when none is.
        if (selectedPosition != DEF_SEL_POS) {
            iv_edit.setVisibility(View.GONE);
        } else {
            iv_edit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_CODE (2) reloads the folders. EditFolderTitleActivity.RESULT_CODE returns folder
        // JSON in "data", which is saved here. NoteListActivity.SELECT_NOTE_RESULE (200) passes the
        // picked note's JSON up as SELECT_NOTE_RESULE and closes this screen.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_CODE) {
                notifyDataSetChanged();
            } else if (resultCode == EditFolderTitleActivity.RESULT_CODE) {
                String folderDataStr = intent.getStringExtra("data");
                Bean folderBean = JsonUtils.toBean(folderDataStr);
                // Saves the folder JSON returned by EditFolderTitleActivity.
                NoteFolderMgr.getInstance().saveFolderBean(folderBean);
            } else if (resultCode == NoteListActivity.SELECT_NOTE_RESULE) {
                // Forwards the picked note's JSON to this screen's caller and closes this screen.
                Intent intentSelect = new Intent();
                intentSelect.putExtra("noteJson", intent.getStringExtra("noteJson"));
                activity.setResult(SELECT_NOTE_RESULE, intentSelect);
                activity.finish();
            }
        }
    }

    /**
     * 内部类--新建文件夹按钮监听
     */
    private class AddFolderListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens EditFolderTitleActivity without a "data" extra, unlike editFolderEvent, which
            // passes the selected folder.
            Intent intent = new Intent(activity, EditFolderTitleActivity.class);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * 新建文件对话框
     */
    private void addFolderDialog() {
        final EditDialog editDialog = new EditDialog(activity);
        editDialog.setTitleText("新建文件夹")
                .setDescText("请为此文件夹输入名称。")
                .setEditHint(("请输入文件夹名称"))
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String folderTitle = editDialog.getEditStr();
                        //文件夹名称判空
                        if (!folderTitle.isEmpty()) {
                            String folderId = Lang.getUUID();
                            String createTime = NoteDate.getCurrentTime();
                            Bean folderBean = new Bean()
                                    .set("FOLDER_NAME", folderTitle)
                                    .set("FOLDER_ID", folderId)
                                    .set("S_ATIME", createTime)
                                    .set("S_MTIME", createTime);
                            NoteFolderMgr.getInstance().saveFolderBean(folderBean);
                            editDialog.dismiss();
                        } else {
                            ToastUtils.shortMsg("文件夹名不能为空");
                        }
                        NoteMainActivity.this.notifyDataSetChanged();

                    }
                });
    }


    private class EditButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Edit mode uses a separate CHECK_BOX adapter over the same noteFolderData. Setting
            // state lets notifyDataSetChanged refresh this adapter instead of noteFolderAdapter.
            noteFolderEditAdapter = new NoteFolderAdapter(activity, noteFolderData);
            noteFolderEditAdapter.setState(NoteViewState.CHECK_BOX);
            state = NoteViewState.CHECK_BOX;
            listView.setAdapter(noteFolderEditAdapter);
            ll_edit.setVisibility(View.VISIBLE);
            TextView edit = (TextView) findViewById(R.id.edit_options);
            TextView delete = (TextView) findViewById(R.id.delete_options);
            edit.setOnClickListener(new EditFolderListener());
            delete.setOnClickListener(new DeleteFolderListener());
            // Search is hidden in edit mode, and the bar's right action becomes "完成".
            ll_search.setVisibility(View.GONE);
            setBarRightText("完成", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // reCreate restores state from the intent, rebuilds the normal adapter and
                    // clears the selection, which leaves edit mode.
                    reCreate();
                }
            });
        }
    }

    //编辑按钮监听
    private class EditFolderListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A row must be ticked first. With none ticked, selectedPosition is -1 and nothing
            // happens.
            if (selectedPosition == DEF_SEL_POS) {
                return;
            }
            editFolderEvent(selectedPosition);
        }
    }

    //删除按钮监听
    private class DeleteFolderListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same guard as for editing: deletion needs a ticked folder.
            if (selectedPosition == DEF_SEL_POS) {
                return;
            }
            deleteFolderEvent(selectedPosition);
        }
    }

    public void editFolderEvent(int position) {
        // position indexes noteFolderData, the list both adapters show. onActivityResult saves the
        // folder JSON returned under EditFolderTitleActivity.RESULT_CODE.
        Bean selectedBean = noteFolderData.get(position);
        Intent intent = new Intent(activity, EditFolderTitleActivity.class);
        intent.putExtra("data", selectedBean);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private void editFolderDialog(final Bean selectedBean) {
        final EditDialog editDialog = new EditDialog(activity);
        editDialog.setTitleText("修改文件夹")
                .setDescText("请为此文件夹输入新的名称。")
                .setEditStr(selectedBean.getStr("FOLDER_NAME"))
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String folderTitle = editDialog.getEditStr();
                        //文件夹名称判空
                        if (!folderTitle.isEmpty()) {
                            String editTime = NoteDate.getCurrentTime();
                            String folderId = selectedBean.getStr("FOLDER_ID");
                            Bean folderBean = new Bean()
                                    .set("FOLDER_NAME", folderTitle)
                                    .set("FOLDER_ID", folderId)
                                    .set("S_MTIME", editTime);
                            NoteFolderMgr.getInstance().saveFolderBean(folderBean);
                            NoteMainActivity.this.reCreate();
                            editDialog.dismiss();
                        } else {
                            ToastUtils.shortMsg("文件夹名不能为空");
                        }
                        NoteMainActivity.this.notifyDataSetChanged();
                    }
                });
    }

    public void deleteFolderEvent(int position) {
        final Bean selectedBean = noteFolderData.get(position);
        //空文件夹直接删除
        if (selectedBean.equals("NOTES_NUM", 0)) {
            NoteFolderMgr.getInstance().deleteFolderBean(selectedBean);
            reCreate();
            // reCreate has already moved state out of CHECK_BOX, so this refresh goes to
            // noteFolderAdapter.
            notifyDataSetChanged();
        } else {
            // For a folder with notes, the user chooses between two calls to deleteFolder. The
            // first passes "DELETE" as the destination folder id, and the second passes "DEFAULT".
            final VerticalButtonDialog deleteDialog = new VerticalButtonDialog(activity);
            deleteDialog.setTitleText("删除文件夹")
                    .setDescText("如果仅删除文件夹，其文件夹里的笔记内容将移至\"笔记\"文件夹")
                    .setBut1Text("删除文件夹和笔记")
                    .setBut2Text("仅删除文件夹")
                    .setBut1istener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.dismiss();
                            // Clears the tick before reCreate replaces the adapters.
                            deleteOnEdit();
                            String desFolderId = "DELETE";
                            NoteFolderMgr.getInstance().deleteFolder(selectedBean, desFolderId);
                            reCreate();
                            notifyDataSetChanged();

                        }
                    }).setBut2istener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteOnEdit();
                    deleteDialog.dismiss();
                    String desFolderId = "DEFAULT";
                    NoteFolderMgr.getInstance().deleteFolder(selectedBean, desFolderId);
                    reCreate();
                    notifyDataSetChanged();
                }
            });
        }
    }


    private void deleteOnEdit() {
        // This method is reached only while a folder is ticked, and that tick came from the last
        // tap, so imageView is the ticked icon.
        if (state == NoteViewState.CHECK_BOX) {
            imageView.setImageResource(R.drawable.normal);
            selectItem.remove(selectedPosition);
            selectedPosition = DEF_SEL_POS;
            changeBottomBotton();
        }
    }


    private void notifyDataSetChanged() {
        initData();
        // noteFolderEditAdapter exists only after the edit button has been tapped, and CHECK_BOX
        // is set only there.
        if (state == NoteViewState.CHECK_BOX) {
            noteFolderEditAdapter.notifyDataSetChanged();
        } else {
            noteFolderAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the folders when the user comes back to this screen from another one.
        notifyDataSetChanged();
    }

}
