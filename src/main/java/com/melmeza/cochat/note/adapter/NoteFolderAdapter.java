/*
 * Binds the note home screen's folder rows and handles taps on them, building on LeftDelteAdapter,
 * whose setType is given 2 or 3 per row. One NoteViewState field drives both drawing and taps. In
 * the normal state a tap opens the folder's note list. In SELECT_FOLDER it converts the held mail
 * into a note, saves it in the tapped folder and finishes the activity with a result. In
 * SELECT_NOTE it opens the list for picking, and in CHECK_BOX it hands the tap to the activity.
 * Row 0, and the last row when the folder manager reports a shown delete folder, count as default
 * folders and never get type 3 or the check mark.
 */
package com.melmeza.cochat.note.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.cochat.editor.nativaeditor.EditContentParser;
import com.melmeza.cochat.note.activity.NoteListActivity;
import com.melmeza.cochat.note.activity.NoteMainActivity;
import com.melmeza.cochat.widget.LeftDelteAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.note.NoteViewState;
import com.melmeza.function.note.manager.NoteFolderMgr;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.util.NoteDate;

import java.util.List;

/**
 * 首页笔记文件夹
 */
public class NoteFolderAdapter extends LeftDelteAdapter {
    private static final String TAG = "NoteFolderAdapter";

    /**
     * ifEditStatus compares its sign argument against EDIT_SIGN.
     */
    public static final int NORMAL_SIGN = 0;
    public static final int EDIT_SIGN = 1;
    public static final int SAVE_SIGN = 2;
    /**
     * Set through setQuery; it changes only how non-default rows are drawn in the normal state.
     */
    private boolean isQuery = false;
    //默认状态正常
    NoteViewState state = NoteViewState.NOMAL;
    NoteMainActivity activity;
    List<Bean> noteFolderData;

    /**
     * The mail that SELECT_FOLDER taps convert into a note. Only the three-argument constructor
     * sets it, so that constructor is needed whenever the state can be SELECT_FOLDER, because
     * saveMailToNote reads MAIL_ID from it.
     */
    private Bean mailBean;

    public NoteFolderAdapter(NoteMainActivity activity, List<Bean> noteFolderData,
            Bean mailBean) {
        this(activity, noteFolderData);
        this.mailBean = mailBean;
    }

    public NoteFolderAdapter(NoteMainActivity activity, List<Bean> noteFolderData) {
        // The same list is kept in noteFolderData, and taps and isDefaultFolder read rows from it
        // by position.
        super(activity, R.layout.item_notefolder, noteFolderData);
        this.activity = activity;
        this.noteFolderData = noteFolderData;
    }

    public class FolderHolder {
        public TextView folderTitle;
        public TextView noteNum;
        public ImageView icon;
        public ImageView folder_select;
    }

    @Override
    public void getView2(int position, View convertView, ViewGroup parent, ViewGroup container) {
        Bean item = getItem(position);

        // The cast from the tag already assigns holder, so the null check that follows only
        // repeats it. An untagged view gets a new holder whose views are found in container and
        // then stored as the tag.
        holder = (FolderHolder) convertView.getTag();
        Object obj = convertView.getTag();
        if (obj != null) {
            holder = (FolderHolder) convertView.getTag();
        }
        if (holder == null) {
            holder = new FolderHolder();
            holder.folderTitle = container.findViewById(R.id.folder_title);
            holder.noteNum = container.findViewById(R.id.folder_num);
            holder.icon = container
                    .findViewById(com.melmeza.R.id.right_icon);
            holder.folder_select = container.findViewById(R.id.folder_select);
            convertView.setTag(holder);
        }

        holder.folderTitle.setText(item.getStr("FOLDER_NAME"));
        holder.noteNum.setText(item.getStr("NOTES_NUM"));
        // Recycled views may have been set to GONE for the delete folder in an earlier bind, so
        // each bind makes the row visible again first.
        convertView.setVisibility(View.VISIBLE);
        if (!isDefaultFolder(position)) {
            switch (state) {
                case NOMAL://处于正常状态
                    setSelectView(false);
                    // Searching gives type 2, the same as the selection states, instead of the
                    // normal type 3.
                    if (isQuery) {//搜索状态不显示移动
                        setType(2);
                    } else {
                        setType(3);
                    }
                    break;
                case SELECT_FOLDER://选择文件夹
                case SELECT_NOTE:
                    setSelectView(false);
                    setType(2);
                    break;
                case CHECK_BOX:
                    setType(2);
                    setSelectView(true);
                    break;
                default:
                    break;
            }
        } else {
            // Default folders always show the right-hand icon and use type 2. In any selection or
            // check-box state, the row whose FOLDER_ID is DELETE is hidden.
            setSelectView(false);
            setType(2);
            switch (state) {
                case SELECT_FOLDER://选择文件夹
                case SELECT_NOTE:
                case CHECK_BOX:
                    if (item.getStr("FOLDER_ID").equals("DELETE")) {
                        convertView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Works on the holder field that getView2 has just assigned, so it only takes effect when
     * called during a bind. true shows the check mark and hides the icon; false does the opposite.
     */
    private void setSelectView(Boolean isSelect) {
        holder.icon.setVisibility(isSelect ? View.GONE : View.VISIBLE);
        holder.folder_select.setVisibility(isSelect ? View.VISIBLE : View.GONE);
    }

    @Override
    public void clickDelete(int postion) {
        activity.deleteFolderEvent(postion);
    }

    /**
     * The second swipe action opens folder editing, which matches the edit_folder label that
     * settvMoveOut supplies.
     */
    @Override
    public void clickRemove(int postion) {
        activity.editFolderEvent(postion);
    }

    @Override
    protected String settvMoveOut() {
        return activity.getString(com.melmeza.base.R.string.edit_folder);
    }

    @Override
    public void longClickItem(View view, int position) {

    }

    @Override
    public void clickItem(View view, final int position) {
        switch (state) {
            case NOMAL://处于正常状态
                startListActivity(position, NoteViewState.NOMAL);
                break;
            case SELECT_FOLDER:
                // Either outcome finishes the activity: success sets result 1000 with the saved
                // note as a string under "bean", and failure sets result 2000.
                activity.showLoadingDlg("正在处理中...");
                saveMailToNote(mailBean, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean pOutBean) {
                        // The folder is read from noteFolderData by the captured position when the
                        // server answers, not when the row was tapped.
                        String folderID = noteFolderData.get(position)
                                .getStr("FOLDER_ID");
                        Bean bean = (Bean) pOutBean.getData();
                        bean.set("FOLDER_ID", folderID);
                        // The note is stored locally in the chosen folder before its JSON is
                        // handed back to the caller.
                        NoteMgr.getInstance().saveNote(bean);
                        Intent intent = new Intent();
                        intent.putExtra("bean", bean.toString());
                        activity.setResult(1000, intent);
                        activity.finish();
                    }

                    @Override
                    public void onError(OutBean pOutBean) {
                        activity.setResult(2000);
                        activity.finish();
                    }
                });
                break;
            case SELECT_NOTE:
                startListActivity(position, NoteViewState.SELECT_NOTE);
                break;
            case CHECK_BOX:
                // Taps on default folders do nothing while check boxes are shown.
                if (!isDefaultFolder(position)) {
                    activity.onItemClick_Edit(view, position);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared across binds: it always points at the holder of the most recently bound row.
     */
    private FolderHolder holder;


    /**
     * Sends the folder's id, name and the given state; the list activity reports back to
     * NoteMainActivity under REQUEST_CODE.
     */
    private void startListActivity(int position, NoteViewState state) {
        Intent intent = new Intent(activity, NoteListActivity.class);
        Bean bean = noteFolderData.get(position);
        String folderID = bean.getStr("FOLDER_ID");
        String folderTitle = bean.getStr("FOLDER_NAME");
        intent.putExtra("folderId", folderID);
        intent.putExtra("folderTitle", folderTitle);
        intent.putExtra("state", state);
        activity.startActivityForResult(intent, NoteMainActivity.REQUEST_CODE);
    }

    /**
     * Asks the server, through CC_OPEN_MAIL's convertMailToNote, to turn the mail into editor
     * JSON. The _DATA_ bean is then parsed for title, thumbnail and summary, and a note with a new
     * UUID is built. S_ATIME and CLIENT_SMTIME share one timestamp, and NOTE_CONTENT holds the
     * full JSON. No FOLDER_ID is set here; the caller's onSuccess adds it.
     */
    private void saveMailToNote(Bean bean, final ShortConnHandler shortConnHandler) {
        Bean param = new Bean();
        param.set("mail_id", bean.getStr("MAIL_ID"));
        ShortConnection.doAct("CC_OPEN_MAIL", "convertMailToNote", param, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean pOutBean) {
                Bean data = pOutBean.getBean("_DATA_");
                String fullJson = data.toString();
                EditContentParser parser = new EditContentParser(fullJson);

                String title = parser.getTitle();
                String note_pic = parser.getSmallImg();
                String note_summary = parser.getSummary();

                String editorId = Lang.getUUID();
                String currentTime = NoteDate.getCurrentTime();

                Bean noteBean = new Bean();
                noteBean.set("NOTE_ID", editorId)
                        .set("NOTE_THUM_IMAGE", note_pic)
                        .set("NOTE_SUMMARY", note_summary)
                        .set("NOTE_TITLE", title)
                        .set("S_ATIME", currentTime)
                        .set("CLIENT_SMTIME", currentTime)
                        .set("NOTE_CONTENT", fullJson);
                OutBean outBean = new OutBean().setData(noteBean);
                shortConnHandler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean pOutBean) {
                shortConnHandler.onError(pOutBean);
            }
        });
    }

    /**
     * True only when sign equals EDIT_SIGN and the position is a default folder; any other sign
     * returns false at once.
     */
    public boolean ifEditStatus(int position, int sign) {
        if (sign != EDIT_SIGN) {
            return false;
        } else if (!isDefaultFolder(position)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With 5 rows and a shown delete folder, rows 0 and 4 are default. Without a shown delete
     * folder, only row 0 is default.
     */
    private boolean isDefaultFolder(int position) {
        return position == 0
                || (position == getCount() - 1 && NoteFolderMgr.getInstance()
                .hasShowDelFolder(noteFolderData));
    }

    public FolderHolder getHolder() {
        return holder;
    }

    public void setQuery(boolean query) {
        isQuery = query;
    }

    public void setState(NoteViewState state) {
        this.state = state;
    }

    /**
     * Turning off automatic notification keeps clear and addAll from each refreshing the list; the
     * single notifyDataSetChanged at the end redraws once.
     */
    public void notifyDataSetChanged(List<Bean> data) {
        setNotifyOnChange(false);
        clear();
        addAll(data);
        notifyDataSetChanged();
    }
}
