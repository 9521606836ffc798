/*
 * Runs the HTML note editor for one note, keyed by editorId, on top of the H5 editor base class.
 * The intent's open_style picks the path: a blank editor for a new note, or an existing local
 * note. An existing note is first rendered from the local store and then refreshed from the server
 * through RefreshHandler and the SAVENOTECOMPLETED broadcast. Editor output comes back through
 * handlerEditorBaseBean, which maps it into note fields and saves it locally. Leaving or sharing
 * saves the edit and uploads the HTML file when the content changed. The title-bar menu forwards
 * or deletes the note, and the forward broadcast sends it to users or groups or opens a task share
 * screen.
 */
package com.melmeza.cochat.editor.htmleditor;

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
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.editor.OpenNoteEditHelper;
import com.melmeza.cochat.editor.common.inter.NoteConfigInte;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsShareLinkActivity;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.note.dialog.VerticalButtonDialog;
import com.melmeza.cochat.note.eventbusclass.RefreshEvents;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.NoteMessageBody;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.moments.MomentsNetServices;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.manager.ServerNoteMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NoteEditActivity extends H5EditorActivity implements NoteConfigInte {
    /**
     * Holds "new" or "edit" and selects which fields handlerEditorBaseBean writes; any other value
     * writes none of them, though the empty bean is still saved. The intent must carry it, because
     * handleOtherIntent calls equals on it directly.
     */
    private String open_style;
    /**
     * Set only when open_style is "new"; it becomes FOLDER_ID of the saved note.
     */
    private String folderId;
    private String folderId1;
    private String folderTitle;
    /**
     * The note already stored locally under editorId, or null for a new note; it decides the
     * branch in initEditorContent and lets shareToContact skip syncing.
     */
    private Bean srcNoteBean;
    /**
     * Rebuilt from scratch each time the editor reports its content, so only the fields set in the
     * switch reach saveNote.
     */
    private Bean noteBean;
    private NoteEditActivity activity = this;
    /**
     * Filled by jumpSelectUser and read later by the forward receiver, so forwarding sends the
     * note as it stood when the forward screen was opened.
     */
    private Bean bean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderId1 = getIntent().getStringExtra("folderId");
        folderTitle = getIntent().getStringExtra("folderTitle");
        setBarRightDrawable(getResources().getDrawable(R.drawable.barbuttonicon_mo), barRightCilck);
        // Both receivers are registered by action name: the first reloads the editor when a save
        // of this note finishes, the second handles the result of the forward screen.
        registerReceiver("SAVENOTECOMPLETED", saveNoteCompletedReceiver);
        activity.registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);

    }

    @Override
    public String setEditorPath() {
        return "CC_NOTE_NOTE";
    }

    @Override
    public void initEditorContent() {
        // For an existing note, the local HTML is shown at once while the server copy is fetched;
        // isGetNote stays true until RefreshHandler clears it.
        if (srcNoteBean != null) {//编辑笔记
            showLoadingDlg("正在加载数据，请稍后。");
            refreshFromLocal();
            isGetNote = true;
            ServerNoteMgr.getNote(srcNoteBean, new RefreshHandler());
        } else {//新建笔记
            super.initEmptyEditor();
        }
    }

    @Override
    public String setEditorTitle() {
        return "写笔记";
    }

    @Override
    public void handleOtherIntent() {
        Intent intent = getIntent();
        open_style = intent.getStringExtra("open_style");
        if (open_style.equals("new")) {
            folderId = intent.getStringExtra("folderId");
        }
        // The lookup uses editorId, so editorId must already be set when this runs; a null result
        // means the note is new.
        srcNoteBean = NoteMgr.getInstance().getNoteBean(editorId);
        if (srcNoteBean != null) {
            srcNoteBean.getStr("CLIENT_SMTIME");
        }
    }

    @Override
    public void handlerEditorBaseBean(Bean editorBaseBean) {
        noteBean = new Bean();

        String editor_pic = editorBaseBean.getStr("editor_pic");
        String editor_summary = editorBaseBean.getStr("summary");
        String editor_time = editorBaseBean.getStr("editor_time");
        String editor_title = editorBaseBean.getStr("title");
        String editor_content = editorBaseBean.getStr("parags");
        String editor_data = editorBaseBean.getStr("editor_data");
        // An empty title is stored as a default title, so the saved note never has a blank
        // NOTE_TITLE.
        if (TextUtils.isEmpty(editor_title)) {
            editor_title = "新建笔记";
        }
        // Both cases store the HTML in NOTE_CONTENT_HTML and blank NOTE_CONTENT. Only "new" also
        // sets FOLDER_ID and S_ATIME, so an edit keeps its folder and creation time out of the
        // bean. For example, a new note with editor_time T gets S_ATIME = CLIENT_SMTIME = T, while
        // an edit gets only CLIENT_SMTIME = T.
        switch (open_style) {
            case "new":
                noteBean.set("FOLDER_ID", folderId)
                        .set("NOTE_ID", editorId)
                        .set("NOTE_THUM_IMAGE", editor_pic)
                        .set("NOTE_SUMMARY", editor_summary)
                        .set("NOTE_TITLE", editor_title)
                        .set("S_ATIME", editor_time)
                        .set("CLIENT_SMTIME", editor_time)
                        .set("NOTE_CONTENT", "")
                        .set("NOTE_CONTENT_HTML", editor_content)
                        .set("NOTE_DATA", editor_data);
                break;
            case "edit":

                noteBean.set("NOTE_ID", editorId)
                        .set("NOTE_THUM_IMAGE", editor_pic)
                        .set("NOTE_SUMMARY", editor_summary)
                        .set("NOTE_TITLE", editor_title)
                        .set("CLIENT_SMTIME", editor_time)
                        .set("NOTE_CONTENT", "")
                        .set("NOTE_CONTENT_HTML", editor_content)
                        .set("NOTE_DATA", editor_data);
                break;
        }
        // The save runs for every open_style, including values that matched no case.
        NoteMgr.getInstance().saveNote(noteBean);
    }

    @Override
    public void onBackPressed() {
        // An empty editor closes without saving; otherwise the save starts and the upload plus the
        // RefreshEvents post happen in its success callback, only when the content changed.
        if (isEmpty()) {
            finish();
        } else {
            saveEdit(new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    if (h5EditorHelper.isChanged()) {
                        uploadNoteFile(null);
                        EventBus.getDefault().post(new RefreshEvents());
                    }
                }

                @Override
                public void onError(OutBean outBean) {

                }
            });
            // finish is queued right after saveEdit starts and does not wait for its callback, so
            // the upload may run after the screen is gone.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    finish();
                }
            });

        }

    }

    //刷新界面
    private class RefreshHandler extends Handler {
        /**
         * Receives the outcome of ServerNoteMgr.getNote. REFRESH_HASNEW re-renders from the local
         * store. No-new and error results only matter when no local copy exists; then the user is
         * told the download failed and the screen closes.
         */
        @Override
        public void handleMessage(Message msg) {
            //刷新界面
            cancelLoadingDlg();
            // Cleared on every result, so a later request can start again.
            isGetNote = false;
            switch (msg.what) {
                case ServerNoteMgr.REFRESH_HASNEW:
                    refresh();
                    break;
                case ServerNoteMgr.REFRESH_NOTHASNEW:
                case ServerNoteMgr.REFRESH_ERROR:
                    if (NoteMgr.getInstance().getNoteBean(editorId) == null) {
                        ToastUtils.shortMsg("资源下载失败,请稍后重试");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                    break;
            }
        }
    }

    /**
     * Uploads only when the local note satisfies equals("HAS_SYNC", 1); otherwise it reports
     * success at once with an empty OutBean. Success reaches the caller on the UI thread, while an
     * error is forwarded on the callback's own thread. handler may be null. The note must exist
     * locally, because bean is dereferenced without a check.
     */
    private void uploadNoteFile(final ShortConnHandler handler) {
        Bean bean = NoteMgr.getInstance().getNoteBean(editorId);
        if (bean.equals("HAS_SYNC", 1)) {
            ServerNoteMgr.uploadHTMLNoteFile(activity, bean, new ShortConnHandler() {
                @Override
                public void onSuccess(final OutBean outBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.onSuccess(outBean);
                            }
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

    //BroadcastReceiver
    BroadcastReceiver saveNoteCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again because the receiver can be handed any intent; the
            // noteId extra must be present for the equals call below.
            if (intent.getAction().equals("SAVENOTECOMPLETED")) {
                String noteId = intent.getStringExtra("noteId");

                // Saves of other notes are ignored, so only this editor's dialog is dismissed and
                // reloaded.
                if (noteId.equals(editorId))
                {
                    cancelLoadingDlg();
                    refresh();
                }
            }
        }
    };

    //刷新页面
    private void refresh() {
        // Reads the latest HTML from the local store and renders it with mode 2, where
        // refreshFromLocal uses mode 1.
        noteContent = NoteMgr.getInstance().getNoteBean(editorId).getStr("NOTE_CONTENT_HTML");
        render(2, noteContent);
    }

    private void refreshFromLocal() {
        Bean bean = NoteMgr.getInstance().getNoteBean(editorId);
        noteContent = bean.getStr("NOTE_CONTENT_HTML");
        String sync = bean.getStr("HAS_SYNC");
        sync.equals(3);
        // Nothing is rendered when the stored HTML is empty, so the editor keeps whatever it
        // already shows.
        if (StringUtils.isNotEmpty(noteContent)) {
            render(1, noteContent);
        }
    }

    private RelativeLayout rl_refresh;
    //刷新点击事件
    View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the retry view before asking the server again with a fresh RefreshHandler.
            rl_refresh.setVisibility(View.GONE);
            ServerNoteMgr.getNote(srcNoteBean, new RefreshHandler());
        }
    };

    //标题右侧按钮
    View.OnClickListener barRightCilck = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only forward and delete are offered here. The click handler dispatches on the item
            // code, and each sharing code checks connectivity first, showing a toast instead when
            // offline.
            List<CommonMenuItem> menuList = new ArrayList<>();
            menuList.add(CommonMenuItem.create(TO_CONTACT, "转发"));
            menuList.add(CommonMenuItem.create(DEL, "删除", 0, "red"));
            final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(activity, menuList);
            popup.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    // The tapped view's tag carries the CommonMenuItem built above, which supplies
                    // the code for the switch.
                    CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                    switch (menuItem.getCode()) {
                        case DEL:
                            deleteNote();
                            break;
                        case TO_MAIL:
                            if (NetUtils.hasDataConnection(NoteEditActivity.this)) {
                                shareToMail();
                            } else {
                                ToastUtils.shortMsg("网络连接失败");
                            }
                            break;
                        case TO_CONTACT:
                            if (NetUtils.hasDataConnection(NoteEditActivity.this)) {
                                shareToContact();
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
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Builds an openserv link with NOTE_ID and the current time in milliseconds, then converts it
     * to an HTTP URL for sharing. The note must exist locally: otherwise noteUrl stays null and
     * getUrl fails on substring.
     */
    private void shareToMoments() {
        Bean bean = NoteMgr.getInstance().getNoteBean(editorId);
        String noteUrl = null;
        if (bean != null) {
            noteUrl = "openserv://open/news/viewNote.jsp?ID=" + bean.get("NOTE_ID") + "&time=" + System.currentTimeMillis();
        }
        new MomentsServices().share(getUrl(noteUrl), this);
    }


    private String getUrl(String noteUrl) {
        String path = noteUrl.substring("openserv://".length());
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String url = ServiceContext.getHttpServer() + path;
        return url;
    }

    /**
     * Fetches a link preview for url, then on the UI thread sets TEXT and LINK to url and OWNER to
     * the login code, and posts the feed. Success or failure of the post is shown as a toast. A
     * preview error ends the flow silently. context must be an Activity, because it is cast for
     * runOnUiThread.
     */
    public void share(final String url,final Context context) {
        MomentsNetServices.linkPreview(url, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean previewBean) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bean bean = (Bean)previewBean.getData();
                        bean.set("TEXT",url);
                        bean.set("LINK",url);
                        bean.set("OWNER", EMSessionManager.getLoginInfo().getCode());
                        new MomentsServices().sendFeed(bean, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.shortMsg("分享成功");
                                    }
                                });
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                ((Activity)context).runOnUiThread(new Runnable() {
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
     * A note already in the DELETE folder is removed for good; any other note is moved into
     * DELETE. The dialog text differs to match. With no local note, the screen simply closes.
     */
    private void deleteNote() {
        final Bean bean = NoteMgr.getInstance().getNoteBean(editorId);
        if (bean != null) {
            final boolean isDelete = bean.getStr("FOLDER_ID").equals("DELETE");

            final String title;
            final String des;
            if (isDelete) {
                title = "彻底删除";
                des = "彻底删除后，笔记将不可恢复";
            } else {
                title = "删除笔记";
                des = "删除笔记会将之移到”最近删除“文件夹，30天后将永久删除。";
            }
            final VerticalButtonDialog deleteDialog = new VerticalButtonDialog(activity);
            // Both extra buttons are hidden, so the cancel button labelled "OK" is the one that
            // confirms the delete.
            deleteDialog.hideBtn1()
                    .hideBtn2()
                    .setTitleText(title)
                    .setDescText(des)
                    .setCancelText("好")
                    .setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The choice uses isDelete as captured when the dialog was built, not
                            // the folder at the time of the click.
                            if (isDelete) {
                                NoteMgr.getInstance().deleteNote(bean);
                            } else {
                                NoteMgr.getInstance().moveNote(bean, "DELETE");
                            }
                            deleteDialog.dismiss();
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * Codes matched by the title-bar menu switch.
     */
    public static final String TO_MAIL = "TO_MAIL";
    public static final String TO_CONTACT = "TO_CONTACT";
    public static final String DEL = "DEL";
    public static final String SHARE_TO_MOMENTS = "SHARE_TO_MOMENTS";


    /**
     * Opens the mail share screen only after the note is saved and, if changed, uploaded; a failed
     * sync shows a toast on the UI thread instead.
     */
    private void shareToMail() {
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
        // HAS_SYNC equal to "2" on the note loaded at open lets forwarding proceed without saving
        // or syncing first.
        if (srcNoteBean != null && srcNoteBean.getStr("HAS_SYNC").equals("2")) {
            jumpSelectUser();
        } else {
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

        }

    }


    /**
     * Saves the edit first. If nothing changed, the caller gets success at once. Otherwise a
     * loading dialog wraps uploadNoteFile, and its result reaches the caller with a fresh empty
     * OutBean. A saveEdit error calls neither callback, so the caller hears nothing.
     */
    private void saveAndSyncNote(final ShortConnHandler handler) {
        saveEdit(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                if (!h5EditorHelper.isChanged()) {
                    if (handler != null) {
                        handler.onSuccess(new OutBean());
                    }
                    return;
                }
                showLoadingDlg("正在同步，请稍后。。。");
                uploadNoteFile(new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        cancelLoadingDlg();
                        if (handler != null) {
                            handler.onSuccess(new OutBean());
                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.shortMsg("网络连接异常，请连接网络后重试");

                            }
                        });
                        cancelLoadingDlg();
                        if (handler != null) {
                            handler.onError(new OutBean());
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the editor only when the screen opened with OpenNoteEditHelper.RESQUESTCODE
        // returns result code 2000.
        if (requestCode == OpenNoteEditHelper.RESQUESTCODE && resultCode ==
                2000)
            finish();
    }

    /**
     * User IDs take precedence over group IDs, and the note sent is the bean stored by
     * jumpSelectUser. When a TASK_ID extra is present, the note JSON is extended for a task share
     * and the link share screen is opened. noteUrl stays null if the note is missing locally.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> userIds = intent.getStringArrayListExtra(ForwardActivity.userIds);
            ArrayList<String> groupIds = intent.getStringArrayListExtra(ForwardActivity.groupIds);
            if (userIds != null) {
                TransMessManager.sendNote(userIds, bean);
            } else if (groupIds != null) {
                TransMessManager.sendNote(groupIds, bean);
            }
            Bean noteBean = NoteMgr.getInstance().getNoteBean(editorId);
            String noteUrl = null;
            if (noteBean != null) {
                noteUrl = "openserv://open/news/viewNote.jsp?ID=" + editorId;
            }

            String taskId = intent.getStringExtra("TASK_ID");

            if (StringUtils.isNotEmpty(taskId)) {
                String json = TransMessManager.getJson(noteBean);

                String constructJsonToPost = getMomentJson(json, noteUrl, taskId);
                Intent shareIntent = new Intent(NoteEditActivity.this, MomentsShareLinkActivity.class);
                shareIntent.putExtra("TYPE", MomentsUtils.ShareType.link);
                shareIntent.putExtra("NOTE_JSON", constructJsonToPost);
                startActivity(shareIntent);
            }

        }
    };


    /**
     * Parses the note JSON into a Bean, adds SHARE_TYPE TASK, NOTE_URL and TASK_ID, and returns it
     * serialised again.
     */
    private String getMomentJson(String json, String url, String taskId) {
        Bean bean = JsonUtils.toBean(json);
        bean.set("SHARE_TYPE", "TASK");
        bean.set("NOTE_URL", url);
        bean.set("TASK_ID", taskId);
        return bean.toString();
    }

    private void jumpSelectUser() {
        // Stored in the field so the forward receiver can send this same bean after the user picks
        // recipients.
        bean = NoteMgr.getInstance().getNoteBean(editorId);
        if (bean != null) {
            Intent intent = new Intent(activity, ForwardActivity.class);
            intent.putExtra("editorId", editorId);
            intent.putExtra(ForwardActivity.configStr, ForwardActivity.getConfigStr(this));
            // The forward dialog is pre-filled with the digest of the note's message body, built
            // from the same JSON that forwarding sends.
            intent.putExtra("dialogInitText", new NoteMessageBody(TransMessManager.getJson(bean)).getDigest());
            activity.startActivity(intent);
        }

    }

}
