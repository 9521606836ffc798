/*
 * Drives the note editing screen on top of EditorActivity: it loads a note's local copy, asks the
 * server for a newer one, writes edits back through NoteMgr, and offers forwarding and deletion
 * from a bottom menu. onCreate reads the folder extras and subscribes two broadcast receivers. The
 * overridden hooks handleOtherIntent, initEditorContent and handlerEditorBaseBean take a snapshot
 * of the note, render it, and map edited fields onto note columns. Every NoteMgr lookup is keyed
 * by the inherited editorId. The bean field is filled by jumpSelectUser and read later by the
 * forward receiver, so the picker must open before its result broadcast arrives.
 */
package com.melmeza.cochat.editor.nativaeditor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.editor.OpenNoteEditHelper;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.note.dialog.VerticalButtonDialog;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.NoteMessageBody;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.FriendC.MomentsNetServices;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.jobTask.services.TaskMomentsServices;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.manager.ServerNoteMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Note模块编辑页面
 */

public class NoteEditActivity extends EditorActivity implements NoteConfigInte {
    /**
     * Target folder for a new note. It is read from the intent only when open_style is "new" and
     * is written to FOLDER_ID by handlerEditorBaseBean.
     */
    private String folderId;
    private String folderId1;
    private String folderTitle;
    /**
     * Chooses which columns handlerEditorBaseBean writes: "new" or "edit". Any other value leaves
     * noteBean empty before it is passed to saveNote.
     */
    private String open_style;
    /**
     * Local snapshot taken once in handleOtherIntent. When it is null, the editor starts empty,
     * and shareToContact always syncs before forwarding.
     */
    private Bean srcNoteBean;
    private Bean noteBean;
    private String editor_time;
    private String editor_title;
    private String editor_content;
    private String editor_summary;
    private String editor_pic;
    /**
     * The note as it was when the forward picker opened. The forward receiver sends this object,
     * not a fresh lookup.
     */
    private Bean bean;
    /**
     * Menu codes matched against CommonMenuItem.getCode() in the bottom-menu switch.
     */
    public static final String TO_CONTACT = "TO_CONTACT";
    public static final String SHARE_TO_MOMENTS = "SHARE_TO_MOMENTS";
    public static final String TO_MAIL = "TO_MAIL";
    public static final String DEL = "DEL";
    private RelativeLayout rl_refresh;
    public static final String CC_OPEN_NOTE = "CC_OPEN_NOTE";
    private static final String TAG = "NoteEditActivity";
    /**
     * Alias for the activity inside anonymous listeners, where this would mean the listener
     * itself.
     */
    private NoteEditActivity activity = this;

    //绑定父笔记编辑模块路经;
    @Override
    public String setEditorPath() {
        return "CC_NOTE_NOTE";
    }

    @Override
    public String setEditorTitle() {
        return "写笔记";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderId1 = getIntent().getStringExtra("folderId");
        folderTitle = getIntent().getStringExtra("folderTitle");
        setBarRightDrawable(getResources().getDrawable(R.drawable.barbuttonicon_mo), barRightCilck);
        // Lets a finished save of this note close the loading dialog and re-render.
        registerReceiver("SAVENOTECOMPLETED", saveNoteCompletedReceiver);
        // Receives the contacts, groups or task picked in ForwardActivity.
        activity.registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);

    }

    /**
     * Hides the refresh panel and fetches again from the server; RefreshHandler later closes the
     * dialog and re-renders if newer content came back.
     */
    View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rl_refresh.setVisibility(View.GONE);
            ServerNoteMgr.getNote(srcNoteBean, new RefreshHandler());
        }
    };
    View.OnClickListener barRightCilck = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The menu is rebuilt on each tap of the bar button; the DEL entry is given the "red"
            // style.
            List<CommonMenuItem> menuList = new ArrayList<>();
            menuList.add(CommonMenuItem.create(TO_CONTACT, "转发"));

            menuList.add(CommonMenuItem.create(DEL, "删除", 0, "red"));
            final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(activity, menuList);
            popup.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    // Each item view carries its CommonMenuItem as the tag, and the code selects
                    // the action below.
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    switch (menuItem.getCode()) {
                        case TO_CONTACT:
                            // Sharing goes through a save and a server sync first, so it is
                            // refused without a data connection; deletion works through NoteMgr
                            // and is not gated.
                            if (NetUtils.hasDataConnection(NoteEditActivity.this)) {
                                shareToContact();
                            } else {
                                ToastUtils.shortMsg("网络连接失败");
                            }
                            break;
                        case TO_MAIL:

                            if (NetUtils.hasDataConnection(NoteEditActivity.this)) {
                                shareToMail();
                            } else {
                                ToastUtils.shortMsg("网络连接失败");
                            }
                            break;
                        case SHARE_TO_MOMENTS:
                            if (NetUtils.hasDataConnection(NoteEditActivity.this)) {
                                shareToMoments();
                            } else {
                                ToastUtils.shortMsg("网络连接失败");
                            }

                            break;
                        case DEL:
                            deleteNote();

                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };


    BroadcastReceiver saveNoteCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SAVENOTECOMPLETED")) {
                String noteId = intent.getStringExtra("noteId");
                // Broadcasts for other notes are ignored; only a save of the note open here closes
                // the dialog and redraws.
                if (noteId.equals(NoteEditActivity.this.editorId)) {
                    cancelLoadingDlg();
                    refresh();
                }
            }
        }
    };

    /**
     * Reads open_style and, for new notes, the folder id, then snapshots the stored note for
     * editorId into srcNoteBean.
     */
    @Override
    public void handleOtherIntent() {
        Intent intent = this.getIntent();
        open_style = intent.getStringExtra("open_style");
        //外加判断!编辑新建写的代码;
        if (open_style.equals("new")) {
            folderId = intent.getStringExtra("folderId");
        }

        //刷新主页更新编辑页数据
        srcNoteBean = NoteMgr.getInstance().getNoteBean(editorId);
        String editTime = null;
        if (srcNoteBean != null) {
            editTime = srcNoteBean.getStr("CLIENT_SMTIME");
        }

        if (editTime != null) {//由于后台返回的发送时间为字符串，故需要将字符串转为time
            editTime = DateUtils.longToStr(DateUtils.StringToDate(editTime, "yyyy-MM-dd HH:mm:ss").getTime(), "yyyy-MM-dd HH:mm:ss");
        }

    }

    /**
     * For an existing note, the local content is shown at once with render mode 1 while the server
     * copy is requested. RefreshHandler then redraws with mode 2 only if the server reports newer
     * content.
     */
    @Override
    public void initEditorContent() {
        if (srcNoteBean != null) {
            showLoadingDlg("正在加载数据，请稍后。");
            refreshFromLocal();
            ServerNoteMgr.getNote(srcNoteBean, new RefreshHandler());//刷新
        } else {
            super.initEmptyEditor();
        }
    }

    /**
     * Maps the editor's field names onto note columns and saves. A "new" note also gets FOLDER_ID
     * and S_ATIME, the creation time. An "edit" leaves the folder and creation time as stored and
     * updates only content, summary, thumbnail, title and CLIENT_SMTIME.
     */
    @Override
    public void handlerEditorBaseBean(Bean editorBaseBean) {
        noteBean = new Bean();
        editor_pic = editorBaseBean.getStr("editor_pic");
        editor_summary = editorBaseBean.getStr("summary");
        editor_time = editorBaseBean.getStr("editor_time");
        editor_title = editorBaseBean.getStr("title");
        editor_content = editorBaseBean.getStr("parags");
        // An empty or null title is stored as "新建笔记", so a saved note always has a title.
        if (TextUtils.isEmpty(editor_title)) {
            editor_title = "新建笔记";
        }
        switch (open_style) {
            case "new":
                noteBean.set("FOLDER_ID", folderId)
                        .set("NOTE_ID", editorId)
                        .set("NOTE_THUM_IMAGE", editor_pic)
                        .set("NOTE_SUMMARY", editor_summary)
                        .set("NOTE_TITLE", editor_title)
                        .set("S_ATIME", editor_time)
                        .set("CLIENT_SMTIME", editor_time)
                        .set("NOTE_CONTENT", editor_content);
                break;
            case "edit":
                noteBean.set("NOTE_ID", editorId)
                        .set("NOTE_THUM_IMAGE", editor_pic)
                        .set("NOTE_SUMMARY", editor_summary)
                        .set("NOTE_TITLE", editor_title)
                        .set("CLIENT_SMTIME", editor_time)
                        .set("NOTE_CONTENT", editor_content);
                break;
        }

        NoteMgr.getInstance().saveNote(noteBean);
    }

    /**
     * An empty editor closes without saving. Otherwise the activity finishes only after saveEdit
     * succeeds; a failed save keeps the screen open with no message.
     */
    @Override
    public void onBackPressed() {
        if (this.isEmpty()) {
            finish();
            return;
        }
        saveEdit(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The upload is started with no handler, so finish does not wait for its result.
                uploadNoteFile(null);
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


    /**
     * Uploads only when the stored note has HAS_SYNC equal to 1. In any other state, the caller's
     * handler gets an empty OutBean as success right away so sharing can proceed. Success is
     * passed on via the UI thread, while errors are passed on from the callback's own thread.
     */
    private void uploadNoteFile(final ShortConnHandler handler) {
        Bean noteBean1 = NoteMgr.getInstance().getNoteBean(editorId);
        // This is Bean's two-argument key/value comparison, not Object.equals.
        if (noteBean1.equals("HAS_SYNC", 1)) {
            ServerNoteMgr.uploadNoteFile(activity, noteBean1, new ShortConnHandler() {
                @Override
                public void onSuccess(final OutBean outBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) handler.onSuccess(outBean);
                        }
                    });
                }

                @Override
                public void onError(final OutBean outBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    if (handler != null) {
                        handler.onError(outBean);
                    }
                }
            });
        } else {
            if (handler != null) {
                handler.onSuccess(new OutBean());
            }
        }
    }

    /**
     * Rereads the stored content after a save or server refresh and redraws it with render mode 2,
     * as opposed to mode 1, which refreshFromLocal uses for the first display.
     */
    private void refresh() {
        Bean noteBean1 = NoteMgr.getInstance().getNoteBean(editorId);
        noteContent = noteBean1.getStr("NOTE_CONTENT");
        render(2, noteContent);
    }


    /**
     * Created on the main thread in initEditorContent and refreshListener, so handleMessage runs
     * on that thread's looper and may touch the UI.
     */
    private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            cancelLoadingDlg();

            // Every message closes the loading dialog, but only REFRESH_HASNEW re-renders from the
            // local store.
            if (msg.what == ServerNoteMgr.REFRESH_HASNEW) {
                refresh();
            }
        }

    }

    /**
     * Renders only when NOTE_CONTENT is present; a note without content leaves the editor as it
     * is.
     */
    private void refreshFromLocal() {//刷新所需方法
        Bean noteBean1 = NoteMgr.getInstance().getNoteBean(editorId);
        noteContent = noteBean1.getStr("NOTE_CONTENT");
        String syncTime = noteBean1.getStr("HAS_SYNC");
        syncTime.equals(3);
        if (noteContent != null) {
            render(1, noteContent);
        }
    }


    private void shareToMoments() {
        String url = null;
        Bean noteBean1 = NoteMgr.getInstance().getNoteBean(editorId);
        if (noteBean1 != null) {
            // The current time in milliseconds is appended, so every share produces a different
            // URL.
            url = "openserv://open/news/viewNote.jsp?ID=" + noteBean1.get("NOTE_ID") + "&time=" + System.currentTimeMillis();
        }
        MomentsServices ms = new MomentsServices();
        ms.share(getUrl(url), this);
    }

    private String getUrl(String url) {
        String str = "openserv://";
        url = url.substring(str.length());
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        return ServiceContext.getHttpServer() + url;
    }


    /**
     * 共享前需要获取标题
     */
    public void share(final String url, final Context context) {
        // Fetches a link preview, then on the UI thread stamps it with the URL, the logged-in
        // user's code and type "link", and posts it as a feed. The context must be an Activity
        // because of the casts. A failed preview is silent; only the feed result is toasted.
        MomentsNetServices.linkPreview(url, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bean bean = (Bean) outBean.getData();
                        bean.set("TEXT", url);
                        bean.set("LINK", url);
                        bean.set("OWNER", EMSessionManager.getLoginInfo().getCode());
                        bean.set("TYPE", "link");
                        new MomentsServices().sendFeed(bean, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.shortMsg("分享成功");
                                    }
                                });
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.shortMsg("分享失败");
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    /**
     * A note whose FOLDER_ID is already "DELETE" is in the recently-deleted folder, so deleting it
     * again removes it for good; any other note is moved to "DELETE". With buttons 1 and 2 hidden,
     * the cancel button labelled "好" is the confirm action. If the note is not found, the screen
     * simply closes.
     */
    private void deleteNote() {
        final Bean noteBean1 = NoteMgr.getInstance().getNoteBean(editorId);
        if (noteBean1 != null) {
            final boolean isDelete = noteBean1.getStr("FOLDER_ID").equals("DELETE");
            String title = isDelete ? "彻底删除" : "删除笔记";
            String des = isDelete ? "彻底删除后，笔记将不可恢复" : "删除笔记会将之移到”最近删除“文件夹，30天后将永久删除。";
            final VerticalButtonDialog deleteDialog = new VerticalButtonDialog(activity);
            deleteDialog.hideBtn1().hideBtn2().setTitleText(title)
                    .setDescText(des)
                    .setCancelText("好").setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDelete) {
                        NoteMgr.getInstance().deleteNote(noteBean1);
                    } else {
                        NoteMgr.getInstance().moveNote(noteBean1, "DELETE");
                    }
                    deleteDialog.dismiss();
                    finish();
                }
            });

        } else {
            finish();
        }
    }


    private void shareToMail() {
        // The mail screen opens only after the note is saved and synced; a sync failure shows a
        // toast on the UI thread.
        saveAndSyncNote(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                OpenNoteEditHelper.startShareToMailActivity(activity, editorId);
            }

            @Override
            public void onError(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg("此文件未同步成功，不能分享");
                    }
                });
            }
        });
    }

    private void shareToContact() {

        // The check uses the snapshot taken when the screen opened: only HAS_SYNC "2" skips
        // straight to the picker. A missing snapshot or any other state saves and syncs first.
        if (srcNoteBean == null || !srcNoteBean.getStr("HAS_SYNC").equals("2")) {
            saveAndSyncNote(new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    jumpSelectUser();
                }

                @Override
                public void onError(OutBean outBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("此文件未同步成功，不能分享");
                        }
                    });
                }
            });
        } else {
            jumpSelectUser();
        }

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> userList = intent.getStringArrayListExtra(ForwardActivity.userIds);
            ArrayList<String> groupList = intent.getStringArrayListExtra(ForwardActivity.groupIds);
            // If both lists are present, only the user list receives the note.
            if (userList != null) {
                TransMessManager.sendNote(userList, bean);
            } else if (groupList != null) {
                TransMessManager.sendNote(groupList, bean);
            }

            String url = null;
            Bean noteBean1 = NoteMgr.getInstance().getNoteBean(editorId);
            if (noteBean1 != null) {
                // Unlike shareToMoments, this URL uses editorId and carries no time parameter.
                url = "openserv://open/news/viewNote.jsp?ID=" + editorId;
            }
            //发送任务中的评论
            String task_id = intent.getStringExtra("TASK_ID");
            // A TASK_ID extra means a task was picked, so the note link is also posted as a
            // comment on that task.
            if (StringUtils.isNotEmpty(task_id)) {
                TaskMomentsServices tms = new TaskMomentsServices(task_id);
                tms.share(activity, getUrl(url));
            }
        }
    };

    /**
     * Saves, shows the sync dialog, then uploads with the caller's handler. If saveEdit fails, the
     * handler is never called. The dialog is closed in saveNoteCompletedReceiver when the
     * save-completed broadcast for this note arrives.
     */
    private void saveAndSyncNote(final ShortConnHandler handler) {
        saveEdit(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                showLoadingDlg("正在同步，请稍后。。。");
                uploadNoteFile(handler);
            }

            @Override
            public void onError(OutBean outBean) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request RESQUESTCODE, result 2000 closes the editor; any other result resets it.
        if (requestCode == OpenNoteEditHelper.RESQUESTCODE) {
            if (resultCode == 2000) {
                finish();
                return;
            } else {
                reset();
            }
        }
    }

    /**
     * Stores the note in bean for the forward receiver and opens ForwardActivity with the note's
     * digest as the initial dialog text. If the note is not in NoteMgr, nothing opens.
     */
    private void jumpSelectUser() {
        bean = NoteMgr.getInstance().getNoteBean(editorId);
        if (bean != null) {
            Intent intent = new Intent(activity, ForwardActivity.class);
            intent.putExtra("editorId", editorId);
            NoteMessageBody noteMessageBody = new NoteMessageBody(TransMessManager.getJson1(bean));
            String initText = noteMessageBody.getDigest();
            intent.putExtra("dialogInitText", initText);
            activity.startActivity(intent);
        }
    }

}
