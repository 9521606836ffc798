/*
 * Synchronises notebook folders and notes between the local database and the server: each change
 * becomes a request to the folder or note service, and the server's reply is written back through
 * NoteFolderDao or NoteDao. Deletions are sent as a save carrying S_FLAG 2, and a record saved
 * after a successful upload gets HAS_SYNC 2. syncAll first pulls server changes page by page with
 * downLoadAll, keyed by a stored version, then pushes pending local folders and notes with
 * upLoadAll, whose tasks all report into one CompletedHandler. Before a note is saved to the
 * server, the files in its content are uploaded, and the content and thumbnail are rewritten from
 * the results and announced by broadcast. Results return through ShortConnHandler callbacks, or
 * for getNote through Android Handler messages.
 */
package com.melmeza.function.note.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.editor.EditorUploadHandler;
import com.melmeza.function.editor.manager.H5EditorServer;
import com.melmeza.function.note.dao.NoteDao;
import com.melmeza.function.note.dao.NoteFolderDao;
import com.melmeza.function.note.dao.NoteJson;
import com.melmeza.function.note.util.NoteDate;

import java.util.Collection;
import java.util.List;

public class ServerNoteMgr {

    /**
     * Service id for folder requests; downLoadAll also matches each change's SERV_ID against it to
     * route that change to NoteFolderDao.
     */
    public static final String FOLDER_SERV_ID = "CC_NOTE_FOLDER";
    /**
     * Service id for note requests; downLoadAll routes matching changes to NoteDao, and
     * uploadEditorFile passes it to NoteJson when collecting and rewriting file beans.
     */
    public static final String NOTE_SERV_ID = "CC_NOTE_NOTE";

    /**
     * Intent action sent by sendNoteBroadcast once a note's content or thumbnail has been
     * rewritten after a file upload; the note id travels in the noteId extra.
     */
    public static final String SAVENOTECOMPLETED_RECEIVER_ACTION = "SAVENOTECOMPLETED";

    //有新数据的回调标识
    public static final int REFRESH_HASNEW = 10001;
    //无新数据的回调标识
    public static final int REFRESH_NOTHASNEW = 10002;
    //下载错误的回调标识
    public static final int REFRESH_ERROR = 10003;
    //开始
    public static final int start = 0;
    //成功
    public static final int success = 1;
    //错误
    public static final int error = 2;

    /**
     * 保存笔记本至服务器
     *
     * @param folderBean
     * @param handler
     */
    public static void saveFolder(Bean folderBean, final ShortConnHandler handler) {
        // Only the id, parent id and name are sent, and it is the server's reply, not folderBean,
        // that is saved locally.
        Bean inBean = new Bean();
        inBean.set("FOLDER_ID", folderBean.getStr("FOLDER_ID"));
        inBean.set("PARENT_ID", folderBean.getStr("PARENT_ID"));
        inBean.set("FOLDER_NAME", folderBean.getStr("FOLDER_NAME"));

        ShortConnection.doActWithSingleThread(FOLDER_SERV_ID, "save", inBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                // 上传成功后更新本地数据库
                data.set("HAS_SYNC", 2);
                // The same HAS_SYNC value is written by saveNote and updateNote after their
                // uploads succeed.
                NoteFolderDao.newInstance().save(data);
                // 回调
                if (handler != null) {
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onError(OutBean data) {
                if (handler != null) {
                    handler.onError(data);
                }
            }
        });
    }

    /**
     * 从服务器删除笔记本
     *
     * @param folderBean
     * @param handler
     */
    public static void deleteFolder(Bean folderBean, final ShortConnHandler handler) {
        // Deletion uses the same save action as an edit, with S_FLAG 2 marking the record;
        // upLoadAll checks that flag to choose this method.
        Bean inBean = new Bean();
        inBean.set("FOLDER_ID", folderBean.getStr("FOLDER_ID"));
        inBean.set("S_FLAG", 2);

        // The local folder is deleted only in the success callback, keyed by the id in the reply,
        // so a failed request leaves it in place to be sent again.
        ShortConnection.doActWithSingleThread(FOLDER_SERV_ID, "save", inBean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                // 从本地数据库删除
                NoteFolderDao.newInstance().delete(data.getId());
                // 回调
                if (handler != null) {
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onError(OutBean data) {
                if (handler != null) {
                    handler.onError(data);
                }
            }
        });
    }

    /**
     * 保存笔记至服务器
     *
     * @param inBean
     * @param handler
     */
    public static void saveNote(Bean inBean, final ShortConnHandler handler) {
        // Sends both the NOTE_CONTENT and NOTE_CONTENT_HTML forms plus the thumbnail;
        // uploadNoteFile and uploadHTMLNoteFile call this only after their file step has rewritten
        // those fields.
        Bean data = new Bean();
        data.set("NOTE_ID", inBean.getStr("NOTE_ID"));
        data.set("FOLDER_ID", inBean.getStr("FOLDER_ID"));
        data.set("NOTE_TITLE", inBean.getStr("NOTE_TITLE"));
        data.set("NOTE_SUMMARY", inBean.getStr("NOTE_SUMMARY"));
        data.set("NOTE_CONTENT", inBean.getStr("NOTE_CONTENT"));
        data.set("NOTE_CONTENT_HTML", inBean.getStr("NOTE_CONTENT_HTML"));
        data.set("NOTE_THUM_IMAGE", inBean.getStr("NOTE_THUM_IMAGE"));
        ShortConnection.doActWithSingleThread(NOTE_SERV_ID, "save", data, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                // 上传成功后更新本地数据库
                data.set("HAS_SYNC", 2);
                // As with folders, the reply is saved locally before the caller is told, so the
                // caller sees the stored version.
                NoteDao.newInstance().save(data);
                // 回调
                if (handler != null) {
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onError(OutBean data) {
                if (handler != null) {
                    handler.onError(data);
                }
            }
        });
    }

    /**
     * 更新服务器笔记
     *
     * @param inBean
     * @param handler
     */
    public static void updateNote(Bean inBean, final ShortConnHandler handler) {
        // Unlike saveNote, neither content field is sent, so only folder, title, summary and
        // thumbnail change on the server.
        Bean data = new Bean();
        data.set("NOTE_ID", inBean.getStr("NOTE_ID"));
        data.set("FOLDER_ID", inBean.getStr("FOLDER_ID"));
        data.set("NOTE_TITLE", inBean.getStr("NOTE_TITLE"));
        data.set("NOTE_SUMMARY", inBean.getStr("NOTE_SUMMARY"));
        data.set("NOTE_THUM_IMAGE", inBean.getStr("NOTE_THUM_IMAGE"));
        ShortConnection.doActWithSingleThread(NOTE_SERV_ID, "save", data, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                //返回的笔记内容为空时去掉这个key，避免覆盖本地内容
                if (data.contains("NOTE_CONTENT")) {
                    if (StringUtils.isEmpty(data.getStr("NOTE_CONTENT"))) {
                        data.remove("NOTE_CONTENT");
                    }
                }
                // The HTML form gets the same treatment: an empty value is dropped before saving,
                // while a non-empty value is kept and saved.
                if (data.contains("NOTE_CONTENT_HTML")) {
                    if (StringUtils.isEmpty(data.getStr("NOTE_CONTENT_HTML"))) {
                        data.remove("NOTE_CONTENT_HTML");
                    }
                }
                // 上传成功后更新本地数据库
                data.set("HAS_SYNC", 2);
                NoteDao.newInstance().save(data);
                // 回调
                if (handler != null) {
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onError(OutBean data) {
                if (handler != null) {
                    handler.onError(data);
                }
            }
        });
    }

    /**
     * 从服务器删除笔记
     *
     * @param inBean
     * @param handler
     */
    public static void deleteNote(Bean inBean, final ShortConnHandler handler) {
        // Only the note id and S_FLAG 2 are sent; the local note is removed after the server
        // confirms, using the id carried in the reply.
        Bean data = new Bean();
        data.set("NOTE_ID", inBean.getStr("NOTE_ID"));
        data.set("S_FLAG", 2);

        ShortConnection.doActWithSingleThread(NOTE_SERV_ID, "save", data, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                // 从本地数据库删除
                NoteDao.newInstance().delete(data.getId());
                // 回调
                if (handler != null) {
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onError(OutBean data) {
                if (handler != null) {
                    handler.onError(data);
                }
            }
        });
    }

    /**
     * 上传全部笔记本、笔记的增删改
     */
    public static void upLoadAll(final Activity activity, final ShortConnHandler handler) {
        // 上传全部笔记本
        final List<Bean> folderList = NoteFolderMgr.getInstance().getSyncFolderList();
        // 上传全部笔记
        final List<Bean> noteList = NoteMgr.getInstance().getSyncNoteList();

        // taskNum is the count CompletedHandler waits for. For example, 2 folders and 3 notes give
        // 5, and success is reported after the fifth task succeeds.
        final int taskNum = folderList.size() + noteList.size();
        CompletedHandler completedHandler = new CompletedHandler(taskNum, handler);
        for (Bean folder : folderList) {
            // S_FLAG is compared with the string 2, the value the delete methods send; any other
            // value, empty included, is uploaded as a save.
            if (folder.equals("S_FLAG", "2")) {
                deleteFolder(folder, completedHandler);
            } else {
                saveFolder(folder, completedHandler);
            }
        }
        for (Bean note : noteList) {
            if (note.equals("S_FLAG", "2")) {
                deleteNote(note, completedHandler);
            } else {
                // Notes go through the HTML path, which uploads the files in NOTE_CONTENT_HTML
                // before calling saveNote; if that file step fails, saveNote is not reached and
                // the task reports an error.
                uploadHTMLNoteFile(activity, note, completedHandler);
            }
        }
        // handler is called here without a null check, so callers must pass one.
        if (taskNum == 0) {
            handler.onSuccess(new OutBean());
        }
    }

    /**
     * 邮件保存为笔记
     *
     * @param bean
     * @param handler
     */
    public static void saveMailToNote(Bean bean, final ShortConnHandler handler) {
        // The server expects the lowercase key mail_id, filled from the bean's MAIL_ID.
        Bean inBean = new Bean();
        inBean.set("mail_id", bean.getStr("MAIL_ID"));
        ShortConnection.doAct("CC_OPEN_MAIL", "convertMailToNote", inBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The converted content arrives under _DATA_ and is kept as that bean's string
                // form in NOTE_CONTENT.
                String noteContent = outBean.getBean("_DATA_").toString();
                String id = Lang.getUUID();
                String s_atime = NoteDate.getCurrentTime();
                Bean bean = new Bean();
                // A new note is built with a fresh UUID and the current time as both S_ATIME and
                // CLIENT_SMTIME, with empty HTML content; it is neither stored locally nor sent to
                // the note service here, only returned as the OutBean's data.
                bean.set("NOTE_ID", id).set("S_ATIME", s_atime).set("CLIENT_SMTIME", s_atime).set("NOTE_CONTENT", noteContent).set("NOTE_CONTENT_HTML", "");
                // handler has no null check in either branch, so it must be non-null.
                handler.onSuccess(new OutBean().setData(bean));
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }


    /**
     * 从服务器下载全部笔记本、笔记的增删改
     *
     * @param handler
     */
    public static void downLoadAll(final ShortConnHandler handler) {
        // VERSION is the marker saved after the previous pull, sent so the reply can be limited to
        // later changes; COUNT is sent empty.
        final Bean bQuery = new Bean();
        bQuery.put("VERSION", KeyValueMgr.getValue("NOTE_VERSION"));
        bQuery.put("COUNT", "");
        ShortConnection.doActWithSingleThread("CC_NOTE_ENTITY", "querySync", bQuery, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                // Each entry names its service, an ADD or DELETE action and the record under DATA;
                // entries for other services or actions fall through untouched.
                List<Bean> list = data.getDataList();
                for (Bean info : list) {
                    String servId = info.getStr("SERV_ID");
                    String action = info.getStr("ACTION");
                    Bean inBean = info.getBean("DATA");
                    switch (servId) {
                        case FOLDER_SERV_ID:
                            if (action.equals("ADD")) {
                                NoteFolderDao.newInstance().save(inBean);
                            } else if (action.equals("DELETE")) {
                                NoteFolderDao.newInstance().delete(inBean.getId());
                            }
                            break;
                        case NOTE_SERV_ID:
                            // 仅在服务器修改时间与本地不同时保存
                            if (action.equals("ADD")) {
                                // A note is written only when the server's S_MTIME differs from
                                // the local one. A note missing locally compares against an empty
                                // string, so it is saved unless the server time is also empty.
                                // Example: server 10:05 against local 10:00 saves the note with
                                // CLIENT_SMTIME 10:05, while equal times leave the local row
                                // alone.
                                String serv_smtime = inBean.getStr("S_MTIME");
                                Bean local_note = NoteMgr.getInstance().getNoteBean(inBean.getId());
                                String client_Smtime = "";
                                if (local_note != null) {
                                    client_Smtime = local_note.getStr("S_MTIME");
                                }
                                if (!serv_smtime.equals(client_Smtime)) {
                                    inBean.set("CLIENT_SMTIME", serv_smtime);
                                    NoteDao.newInstance().save(inBean);
                                }
                            } else if (action.equals("DELETE")) {
                                NoteDao.newInstance().delete(inBean.getId());
                            }
                            break;
                    }
                }
                // The new version is stored before the next page is requested, so the recursive
                // call below starts from where this page ended; an empty VERSION keeps the old
                // marker.
                if (StringUtils.isNotEmpty(data.getStr("VERSION"))) {
                    KeyValueMgr.saveValue("NOTE_VERSION", data.getStr("VERSION"));
                }
                // 循环下载
                if (list.size() >= 50) {
                    // A page of 50 or more entries leads to another request with the same handler,
                    // which is called once, after the first page with fewer entries. Example:
                    // pages of 50, 50 and 20 make three requests and one callback, carrying the
                    // last page's reply.
                    downLoadAll(handler);
                } else {
                    if (handler != null) {
                        handler.onSuccess(data);
                    }
                }
            }

            @Override
            public void onError(OutBean data) {
                if (handler != null) {
                    handler.onError(data);
                }
            }
        });
    }

    /**
     * 完全数据同步
     */
    public static void syncAll(final Activity activity, final ShortConnHandler handler) {
        // 下载全部笔记本及笔记
        downLoadAll(new ShortConnHandler() {
            // Upload starts only after every download page has been applied, and the caller's
            // handler goes to upLoadAll, which reports the final result; a download error ends the
            // sync with nothing uploaded.
            @Override
            public void onSuccess(OutBean data) {
                // 上传笔记本和笔记
                upLoadAll(activity, handler);
            }

            @Override
            public void onError(OutBean data) {
                if (handler != null) {
                    handler.onError(data);
                }
            }
        });
    }

    /**
     * 获取笔记的详细信息(在线从服务器获取)
     */
    public static void getNote(final Bean inBean, final Handler handler) {
        // Sends the note id and the caller's VERSION to the getNote action; a reply with no data
        // bean is reported as REFRESH_NOTHASNEW.
        Bean inBean2 = new Bean();
        inBean2.set("NOTE_ID", inBean.getStr("NOTE_ID"));
        inBean2.set("VERSION", inBean.getStr("VERSION"));
        Log.i("H5Editor", "准备从服务器请求笔记详细信息至本地+++ServerNoteMgr-getNote");
        ShortConnection.doAct("CC_NOTE_NOTE", "getNote", inBean2, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                Bean data_maps = (Bean) data.getData();
                if (data_maps == null) {
                    handler.sendEmptyMessage(REFRESH_NOTHASNEW);
                } else {
                    //以服务器数据为准保存到本地
                    NoteDao.newInstance().save(data_maps);
                    // 告知 缓存中的笔记数据过期
                    Message msg = new Message();
                    // The note id is placed under the key id in the message bundle, so the
                    // receiver knows which note was replaced locally.
                    msg.what = REFRESH_HASNEW;
                    Bundle b = new Bundle();
                    b.putString("id", data_maps.getStr("NOTE_ID"));
                    msg.setData(b);

                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(OutBean data) {
                // Errors are reduced to the REFRESH_ERROR code; the server's reply is not passed
                // on.
                handler.sendEmptyMessage(REFRESH_ERROR);
            }
        });
    }

    /**
     * 获取笔记的详细信息(在线从服务器获取)
     */
    public static void getNoteById(final String noteId, final ShortConnHandler handler) {
        Bean bean = new Bean();
        // The note id is sent as _PK_ to the byid action, and the whole reply is treated as the
        // note record.
        bean.set("_PK_", noteId);
        ShortConnection.doAct("CC_NOTE_NOTE", "byid", bean, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean data) {
                Bean data_maps = data;
                if (data_maps != null) {
                    //以服务器数据为准保存到本地
                    NoteDao.newInstance().save(data_maps);
                    OutBean result = new OutBean();
                    result.setData(data_maps);
                    // The caller receives the raw reply, after it has been saved locally.
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onError(OutBean data) {
                // On error the caller gets a new, empty OutBean rather than the server's reply;
                // handler is called without a null check in both branches.
                handler.onError(new OutBean());
            }
        });
    }


    /**
     * 保存笔记内容至服务器
     */
    public static void uploadNoteFile(final Activity activity, final Bean noteBean, final ShortConnHandler handler) {
        // Works on the NOTE_CONTENT form; uploadHTMLNoteFile follows the same flow for
        // NOTE_CONTENT_HTML through H5EditorServer.
        String editor_content = noteBean.getStr("NOTE_CONTENT");
        String notePic = noteBean.getStr("NOTE_THUM_IMAGE");
        uploadEditorFile(activity, editor_content, notePic, new EditorUploadHandler() {
            @Override
            public void onStart() {
                //开始传文件的时候更新本地数据的状态，标记为正在同步
                noteBean.set("HAS_SYNC", 3);
                NoteDao.newInstance().save(noteBean);
            }

            @Override
            public void onSuccess(OutBean json) {
                // An empty result means uploadEditorFile found no files, so the content is
                // unchanged and goes straight to saveNote. Otherwise the rewritten content and
                // thumbnail are stored through NoteMgr and broadcast first.
                if (json.size() != 0) {
                    //将处理之后的小图和内容重新放进数据库 更新数据库
                    noteBean.set("NOTE_CONTENT", json.getStr("content"));
                    noteBean.set("NOTE_THUM_IMAGE", json.getStr("pic"));
                    NoteMgr.getInstance().saveNote(noteBean);
                    //更新完数据库，发送广播通知页面更新
                    sendNoteBroadcast(noteBean, activity);
                }
                // The server save runs only on the success path, and its result, not the file
                // upload's, reaches the caller.
                saveNote(noteBean, handler);
            }

            @Override
            public void onError(OutBean json) {
                // Here the result is non-empty only when some content was rewritten, so partial
                // progress is kept locally, but the note is not sent and the caller gets the
                // error.
                if (json.size() != 0) {
                    //将处理之后的小图和内容重新放进数据库 更新数据库
                    noteBean.set("NOTE_CONTENT", json.getStr("content"));
                    noteBean.set("NOTE_THUM_IMAGE", json.getStr("pic"));
                    NoteMgr.getInstance().saveNote(noteBean);
                    //更新完数据库，发送广播通知页面更新
                    sendNoteBroadcast(noteBean, activity);
                }
                if (handler != null) {
                    handler.onError(json);
                }
            }
        });
    }

    /**
     * 保存HTML笔记内容至服务器
     */
    public static void uploadHTMLNoteFile(final Activity activity, final Bean noteBean, final ShortConnHandler handler) {
        String editor_content = noteBean.getStr("NOTE_CONTENT_HTML");
        String notePic = noteBean.getStr("NOTE_THUM_IMAGE");
        // NOTE_DATA is parsed into a bean list and passed, with the note id, to H5EditorServer,
        // which handles the file upload for the HTML content.
        List<Bean> dataList = JsonUtils.toBeanList(noteBean.getStr("NOTE_DATA"));
        H5EditorServer.uploadHTMLEditorFile(activity, noteBean.getStr("NOTE_ID"), editor_content, dataList, notePic, new EditorUploadHandler() {
            @Override
            public void onStart() {
                //开始传文件的时候更新本地数据的状态，标记为正在同步
                noteBean.set("HAS_SYNC", 3);
                NoteDao.newInstance().save(noteBean);
            }

            @Override
            public void onSuccess(OutBean json) {
                // As in uploadNoteFile, a non-empty result replaces the HTML content and
                // thumbnail, which are saved through NoteMgr and broadcast before saveNote sends
                // the note.
                if (json.size() != 0) {
                    //将处理之后的小图和内容重新放进数据库 更新数据库
                    noteBean.set("NOTE_CONTENT_HTML", json.getStr("content"));
                    noteBean.set("NOTE_THUM_IMAGE", json.getStr("pic"));
                    NoteMgr.getInstance().saveNote(noteBean);
                    //更新完数据库，发送广播通知页面更新
                    sendNoteBroadcast(noteBean, activity);
                }
                saveNote(noteBean, handler);
            }

            @Override
            public void onError(OutBean json) {
                if (json.size() != 0) {
                    //将处理之后的小图和内容重新放进数据库 更新数据库
                    noteBean.set("NOTE_CONTENT_HTML", json.getStr("content"));
                    noteBean.set("NOTE_THUM_IMAGE", json.getStr("pic"));
                    NoteMgr.getInstance().saveNote(noteBean);
                    //更新完数据库，发送广播通知页面更新
                    sendNoteBroadcast(noteBean, activity);
                }
                if (handler != null) {
                    handler.onError(json);
                }
            }
        });
    }

    /**
     * 上传前需先处理编辑内容
     */
    public static void uploadEditorFile(final Activity activity, final String editorJson, final String smallPic,
                                        final EditorUploadHandler handler) {
        // The editor content is JSON; NoteJson collects its file beans under the note service id.
        final Bean contentBean = JsonUtils.toBean(editorJson);
        final List<Bean> list = NoteJson.getFileBeanList(contentBean, NOTE_SERV_ID);
        // With no files the handler gets an empty result and onStart is never called, so such
        // notes are not marked with HAS_SYNC 3.
        if (list == null || list.size() == 0) {
            OutBean result = new OutBean();
            handler.onSuccess(result);
            return;
        }

        handler.onStart();

        // This uses ShortConnection.batchUploadFile, not the batchUploadFile method of this class.
        ShortConnection.batchUploadFile(list, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // 文件全部上传成功
                String newPic = NoteJson.saveFileBeanListToContentBean(activity, list, contentBean, smallPic, NOTE_SERV_ID);
                // The result carries the content as a JSON string under content and the thumbnail
                // NoteJson returned under pic, the keys uploadNoteFile reads.
                OutBean result = new OutBean();
                result.set("content", contentBean.toString());
                result.set("pic", newPic);
                handler.onSuccess(result);
            }

            @Override
            public void onError(OutBean outBean) {
                // 有文件上传失败
                String newPic = NoteJson.saveFileBeanListToContentBean(activity, list, contentBean, smallPic, NOTE_SERV_ID);
                OutBean result = new OutBean();
                // contentBean has been through NoteJson, so it is compared with a fresh parse of
                // editorJson; content and pic are returned only if that call changed it, and the
                // result stays empty otherwise.
                if (!contentBean.toString().equals(JsonUtils.toBean(editorJson).toString())) {
                    result.set("content", contentBean.toString());
                    result.set("pic", newPic);
                }
                handler.onError(result);
            }
        });
    }

    /**
     * 发送笔记已保存的广播
     *
     * @param noteBean
     * @param activity
     */
    private static void sendNoteBroadcast(Bean noteBean, Activity activity) {
        // The broadcast is sent through the given activity, so it must be non-null; receivers
        // match on SAVENOTECOMPLETED and read noteId.
        Intent i = new Intent();
        i.putExtra("noteId", noteBean.getId());
        i.setAction(SAVENOTECOMPLETED_RECEIVER_ACTION);
        activity.sendBroadcast(i);
    }

    /**
     * 批量文件上传
     */
    public static void batchUploadFile(final Collection<Bean> fileBeanList, final ShortConnHandler handler) {
        // When beforeConnect fails, the method returns without calling handler here.
        if (!ShortConnection.beforeConnect(handler)) {
            // 连接前检查未通过，不上传
            return;
        }
        // 对于多线程回调，为了保证仅调用一次回调
        final boolean[] hasHandle = {false};

        // 文件总数
        final int totalNum = fileBeanList.size();
        // 已完成的文件数量
        final int[] completeNum = {0};
        // hasHandle and completeNum are one-element arrays so the anonymous callbacks can update
        // them; completeNum counts every finished file, whether skipped, uploaded or failed.
        EMLog.d("batchUploadFile", "文件总数：" + totalNum);

        for (final Bean fileBean : fileBeanList) {
            // A bean that already has SERV_FILE_ID counts as done at once, and if every bean has
            // one, success is reported from this loop. An empty collection runs no iteration and
            // makes no callback.
            if (fileBean.isNotEmpty("SERV_FILE_ID")) {
                // 已经上传过了，不必重复上传
                completeNum[0]++;
                EMLog.d("batchUploadFile", "上传成功：" + fileBean.toString());
                if (completeNum[0] == totalNum) {
                    if (!hasHandle[0]) {
                        hasHandle[0] = true;
                        if (handler != null) {
                            EMLog.d("batchUploadFile", "全部上传成功1，回调");
                            handler.onSuccess(new OutBean());
                        }
                    }
                }
            } else {
                String filePath = fileBean.getStr("FILE_PATH");
                ShortConnection.uploadFile(filePath, null, new HttpPostProgressHandler() {
                    @Override
                    public void onProgress(long percent) {

                    }

                    @Override
                    public void onSuccess(OutBean outBean) {
                        EMLog.d("batchUploadFile", "上传成功：" + fileBean.toString());
                        completeNum[0]++;
                        // FILE_ID from the first entry of the reply is written into the bean as
                        // SERV_FILE_ID, so a later run skips that file; an empty list still counts
                        // the file as finished.
                        List<Bean> list = outBean.getDataList();
                        if (list.size() > 0) {
                            String fileId = list.get(0).getStr("FILE_ID");
                            fileBean.set("SERV_FILE_ID", fileId);
                        }
                        // Success needs the count to reach totalNum with no earlier callback, and
                        // any failure sets hasHandle, so reaching the total after a failure
                        // reports nothing more. Example: 3 files, 1 already uploaded: the count
                        // goes 1, 2, 3 and onSuccess fires on the third.
                        if (completeNum[0] == totalNum) {
                            if (!hasHandle[0]) {
                                hasHandle[0] = true;
                                if (handler != null) {
                                    EMLog.d("batchUploadFile", "全部上传成功2，回调");
                                    handler.onSuccess(new OutBean());
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        EMLog.d("batchUploadFile", "上传失败：" + fileBean.toString());
                        completeNum[0]++;
                        // The failed bean keeps the error text in UPLOAD_ERROR_MSG, with a fixed
                        // message used when the reply has none.
                        String errorMsg = outBean.getRealErrorMsg();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "上传附件失败";
                        }
                        fileBean.set("UPLOAD_ERROR_MSG", errorMsg);
                        if (!hasHandle[0]) {
                            // 任一文件上传失败，直接回调失败
                            hasHandle[0] = true;
                            if (handler != null) {
                                EMLog.d("batchUploadFile", "上传失败，回调");
                                handler.onError(outBean);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Counts only successful tasks and calls the wrapped handler once completeNum equals taskNum.
     * onError does not count, so success is reported only when every folder and note task has
     * succeeded; the first failure is passed on once as onError. With taskNum 0 the count can
     * never match, which is why upLoadAll reports
     * success itself.
     */
    private static class CompletedHandler implements ShortConnHandler {
        private final ShortConnHandler handler;
        private final int taskNum;
        int completeNum = 0;
        boolean hasError = false;

        /**
         * One instance is shared by all tasks of a single upLoadAll call; the counters are never
         * reset, so it is not reused across calls.
         */
        public CompletedHandler(final int taskNum, final ShortConnHandler handler) {
            this.handler = handler;
            this.taskNum = taskNum;
        }

        @Override
        public void onSuccess(OutBean data) {
            completeNum++;
            // Equality is checked after each increment, so success fires only on the call that
            // brings the count exactly to taskNum.
            if (completeNum == taskNum) {
                if (handler != null) {
                    EMLog.d("batchUploadFile", "全部上传成功2，回调");
                    // A new empty OutBean is passed, not the last task's reply.
                    handler.onSuccess(new OutBean());
                }
            }
        }

        @Override
        public void onError(OutBean data) {
            if (!hasError) {
                hasError = true;
                if (handler != null) {
                    // The failing task's reply is forwarded unchanged.
                    handler.onError(data);
                }
            }
        }
    }
}
