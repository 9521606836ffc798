/*
 * Binds a folder's note rows, each with a title, a summary, a formatted change time and an
 * optional thumbnail. In the normal state a tap opens the note editor, and the swipe actions
 * delete the note or move it to another folder. In SELECT_NOTE, a tap returns the note to the
 * caller as JSON. When the note has no stored HTML, it is first fetched from the server and
 * returned when RefreshHandler hears back. The thumbnail comes from a local path, a downloaded
 * copy of a server URL, or the note's own folder, in that order, with a smaller server image
 * loaded as the fallback.
 */
package com.melmeza.cochat.note.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.editor.OpenNoteEditHelper;
import com.melmeza.cochat.note.activity.MoveSelectFolderActivity;
import com.melmeza.cochat.note.activity.NoteListActivity;
import com.melmeza.cochat.note.dialog.VerticalButtonDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.widget.LeftDelteAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.editor.manager.RichEditorFileMgr;
import com.melmeza.function.note.NoteViewState;
import com.melmeza.function.note.manager.NoteFolderMgr;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.manager.ServerNoteMgr;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.note.util.NoteDate;
import com.melmeza.function.utils.FileUtils;

import java.util.List;

public class NoteListAdapter extends LeftDelteAdapter {
    private NoteViewState state = NoteViewState.NOMAL;
    private BaseActivity activity;
    private List<Bean> noteList;
    /**
     * Called after every confirmed delete with no null check, so setOnListEmptyListener must be
     * called before a delete can happen. It fires whether or not the list actually became empty.
     */
    private onListEmptyListener emptyListener;

    public NoteListAdapter(BaseActivity activity, List<Bean> childData) {
        super(activity, R.layout.item_note, childData);
        this.activity = activity;
        this.noteList = childData;
    }

    public void setOnListEmptyListener(onListEmptyListener onListEmptyListener) {
        this.emptyListener = onListEmptyListener;
    }

    @Override
    protected String settvDelstr() {
        return "删除";
    }

    @Override
    protected String settvMoveOut() {
        return "移动";
    }

    @Override
    public void getView2(int position, View convertView, ViewGroup parent, ViewGroup container) {
        Bean item = getItem(position);
        String noteId = item.getStr("NOTE_ID");
        // Reuses the holder stored in the row's tag; an untagged view gets its views looked up in
        // container and tagged.
        NoteHolder holder = (NoteHolder) convertView.getTag();
        Object obj = convertView.getTag();
        if (obj != null) {
            holder = (NoteHolder) convertView.getTag();
        }
        if (holder == null) {
            holder = new NoteHolder();
            holder.note_title = container.findViewById(R.id.note_title);
            holder.note_summary = container.findViewById(R.id.note_summary);
            holder.note_mtime = container.findViewById(R.id.note_mtime);
            holder.iv_note_pic = container
                    .findViewById(R.id.iv_note_pic);
            convertView.setTag(holder);
        }
        holder.note_title.setText(item.getStr("NOTE_TITLE"));
        holder.note_summary.setText(item.getStr("NOTE_SUMMARY"));
        // If CLIENT_SMTIME can't be formatted, the exception is printed and the time view keeps
        // whatever text the recycled row had.
        try {
            String time = NoteDate.getShowTime(item.getStr("CLIENT_SMTIME"));
            holder.note_mtime.setText(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item.isNotEmpty("NOTE_THUM_IMAGE")) {
            String notePic = item.getStr("NOTE_THUM_IMAGE");
            holder.iv_note_pic.setVisibility(View.VISIBLE);

            String filePath = null;
            // A thumbnail that contains the external storage path is parsed as a URI, and its path
            // part is used as a local file.
            if (notePic.contains(Environment.getExternalStorageDirectory().getPath())) {
                Uri uri = Uri.parse(notePic);
                filePath = uri.getPath();
            }
            //如果是服务器地址
            else if (FileUtils.isServerFile(notePic)) {

                // For a server URL, the note's editor-file records are searched by remote URL, and
                // a recorded local copy is used when it has a path.
                RichEditorFileMgr repo = RichEditorFileMgr.getInstance(noteId);
                RichEditorFile bean = repo.getAllInfoByRemoteUrl(notePic);
                if (bean != null && StringUtils.isNotEmpty(bean.localPath)) {
                    filePath = Uri.parse(bean.localPath).getPath();
                }
            }
            // When neither lookup found a file, the host placeholder is replaced with the current
            // server and the file name is looked for in the note's CC_NOTE_NOTE folder. notePic
            // keeps the substituted host for the remote load below.
            if (StringUtils.isEmpty(filePath)) {
                notePic = notePic.replace("@CURRENT_HOST@", ServiceContext.getHttpServer());
                String fileName = EditorFileUtils.getFileName(notePic);
                filePath = ConstantUtil
                        .getFilePath("CC_NOTE_NOTE", noteId, fileName);
            }

            // A null bitmap means nothing usable was found at filePath, so the image is loaded
            // from the server or cleared.
            Bitmap bitmap = EditorFileUtils.compressBitmap(activity, filePath);
            if (bitmap != null) {
                holder.iv_note_pic.setImageBitmap(bitmap);
            } else {
                if (EditorFileUtils.isServerFile(notePic)) {
                    // Asks the server for a smaller copy: size=800 becomes size=300, and a URL
                    // without size=800 gets ?size=300 appended, e.g. .../a.jpg becomes
                    // .../a.jpg?size=300.
                    if (notePic.contains("size=800")) {
                        notePic = notePic.replaceAll("size=800", "size=300");
                    } else {
                        notePic += "?size=300";
                    }
                    ImageLoaderService.getInstance()
                            .displayImage(notePic, holder.iv_note_pic,
                                    ImagebaseUtils.getDefaultOptions(),
                                    ImageLoaderParam.getDefaultImageParam());
                } else {
                    // bitmap is null on this branch, so the recycled image is cleared instead of
                    // showing another note's picture.
                    holder.iv_note_pic.setImageBitmap(bitmap);
                }

            }

        } else {
            // Rows without a thumbnail hide the image view, so a recycled row loses its old
            // picture.
            holder.iv_note_pic.setVisibility(View.GONE);
        }

        switch (state) {
            case NOMAL:
                //如果是处于无文件夹的状态，最近删除文件夹也没有显示
                if (NoteFolderMgr.getInstance().getAllFolderList().size() == 2 && item
                        .getStr("FOLDER_ID").equals("DEFAULT")) {
                    setType(1);
                } else {
                    setType(3);
                }
                break;
            case SELECT_NOTE:
                setType(2);
                break;
        }
    }


    /**
     * A note already in the DELETE folder is removed for good; any other note is moved to DELETE.
     * Nothing changes until the dialog's cancel button, the only one left visible, is tapped.
     */
    @Override
    public void clickDelete(final int position) {
        final Bean note = noteList.get(position);
        final boolean isDelete = note.getStr("FOLDER_ID").equals("DELETE");

        String des = isDelete ? "此笔记将被彻底删除" : "删除笔记会将之移到“最近删除”文件夹。30天后永久删除。";
        final VerticalButtonDialog deleteDialog = new VerticalButtonDialog(activity);
        deleteDialog.hideBtn1().hideBtn2().setTitleText("删除笔记").setDescText(des)
                .setCancelText("好").setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDelete) {
                    NoteMgr.getInstance().deleteNote(note);
                } else {
                    NoteMgr.getInstance().moveNote(note, "DELETE");
                }
                // The row is looked up again by position at tap time, then removed through the
                // adapter before the listener runs and the list redraws.
                remove(noteList.get(position));
                emptyListener.onEmpty();
                notifyDataSetChanged();
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Opens the folder picker with the note's id under "id"; it is started without a request code,
     * so no result comes back here.
     */
    @Override
    public void clickRemove(int position) {
        Intent intent = new Intent(activity, MoveSelectFolderActivity.class);
        Bean data = noteList.get(position);
        String noteId = data.getStr("NOTE_ID");
        intent.putExtra("id", noteId);
        activity.startActivity(intent);
    }

    @Override
    public void clickItem(View view, int position) {
        Bean bean = noteList.get(position);
        switch (state) {
            case NOMAL:
                OpenNoteEditHelper.startNoteEditActivityWithNoteBean(activity, bean);
                break;
            case SELECT_NOTE:
                // Notes already holding NOTE_CONTENT_HTML are returned at once. Otherwise the note
                // is fetched from the server and RefreshHandler finishes the activity once the
                // fetch reports success.
                String nodeHtml = bean.getStr("NOTE_CONTENT_HTML");
                if (StringUtils.isEmpty(nodeHtml)) {
                    ServerNoteMgr.getNote(bean, new RefreshHandler());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("noteJson", JsonUtils.toJson(bean));
                    activity.setResult(NoteListActivity.SELECT_NOTE_RESULE, intent);
                    activity.finish();
                }
        }

    }

    @Override
    public void longClickItem(View view, int position) {

    }

    /**
     * Changes both row types and tap handling, but existing rows keep their look until they are
     * bound again.
     */
    public void setState(NoteViewState state) {
        this.state = state;
    }


    /**
     * Automatic notification is switched off so clear and addAll don't each redraw, and one notify
     * at the end shows the new data.
     */
    public void notifyDataSetChanged(List<Bean> data) {
        setNotifyOnChange(false);
        clear();
        addAll(data);
        notifyDataSetChanged();
    }


    /**
     * Implemented by the owner of the list and called after each confirmed delete.
     */
    public interface onListEmptyListener {
        void onEmpty();
    }


    class NoteHolder {
        public TextView note_title;
        public TextView note_summary;
        public ImageView iv_note_pic;
        public TextView note_mtime;
    }

    //界面刷新的handler
    private class RefreshHandler extends Handler {
        /**
         * Created with no Looper argument inside clickItem, so it runs on the thread that handled
         * the click. REFRESH_HASNEW carries the note id under "id"; the note is read back from
         * NoteMgr and returned as JSON before finishing. REFRESH_ERROR only shows a toast and
         * leaves the activity open.
         */
        @Override
        public void handleMessage(Message dmsg) {
            switch (dmsg.what) {
                case ServerNoteMgr.REFRESH_HASNEW:
                    String id = dmsg.getData().getString("id");
                    Bean nodeBean = NoteMgr.getInstance().getNoteBean(id);
                    Intent intent = new Intent();
                    intent.putExtra("noteJson", JsonUtils.toJson(nodeBean));
                    activity.setResult(NoteListActivity.SELECT_NOTE_RESULE, intent);
                    activity.finish();
                    break;
                case ServerNoteMgr.REFRESH_ERROR:
                    ToastUtils.shortMsg("笔记同步失败");
                    break;
                default:
                    break;
            }
        }
    }

}
