/*
 * Opens note-related screens: the note editor for a new or existing note, a mail compose screen
 * prefilled from a note, and calendar creation linked to a note. The editor class comes from the
 * private editorType, which nothing in this class reassigns, so getOpenNoteEditActivity returns
 * the htmleditor NoteEditActivity. The editor receives the note id under EditorConstant.EDITORID
 * and an OPEN_STYLE of NEW_STYLE or EDIT_STYLE. startAddtoCalActivity builds a link of
 * CAL_NOTE_URL_TOP plus the note id, and startNoteEditActivityWithUrl parses that link back to
 * reopen the note.
 */
package com.melmeza.cochat.editor;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.editor.htmleditor.NoteEditActivity;
import com.melmeza.cochat.mail.activity.AbstractSendActivity;
import com.melmeza.cochat.mail.activity.SendReplyForwardActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.function.editor.manager.EditorHtmlHelper;
import com.melmeza.function.editor.manager.H5EditorServer;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.note.dao.NoteDao;
import com.melmeza.function.note.manager.NoteMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 调用编辑器跳转的入口工具类
 */


public class OpenNoteEditHelper {
    private final static String HTML_EDITOR="HTML_EDITOR";
    private final static String NATIVE_EDITOR="NATIVE_EDITOR";
    private static String editorType=HTML_EDITOR;//默认以html的方式
    /**
     * The note id follows this prefix directly; for example, the prefix followed by "abc" yields
     * id "abc".
     */
    private static final String CAL_NOTE_URL_TOP = "location://calendar_detail?NOTE_ID=";
    public final static String CAL_TITLE="cal_title";//日程标题
    public final static String CAL_URL="CAL_URL";//日程链接
    public final static String FORWARD_NOTE_JSON="FORWARD_NOTE_JSON";//笔记打包json
    /**
     * One request code shared by the mail-forward launch and the add-to-calendar launch.
     */
    public final static int RESQUESTCODE = 1115;


    /**
     * 根据笔记id打开笔记编辑界面
     * @param baseActivity
     * @param noteId 笔记id
     */
    public static void startNoteEditActivityWithNoteId(BaseActivity baseActivity,  String noteId ){
        // An id that fails StringUtils.isNotEmpty returns without opening anything.
        if(!StringUtils.isNotEmpty(noteId)){
            return;
        }

        Intent intent=new Intent(baseActivity,getOpenNoteEditActivity());
        intent.putExtra(EditorConstant.EDITORID, noteId);

        intent.putExtra(EditorConstant.OPEN_STYLE, EditorConstant.EDIT_STYLE);
        // Both edit entry points use the literal request code 500.
        baseActivity.startActivityForResult(intent,500);//跳转到编辑界面
    }


    /**
     * 根据笔记bean对象打开笔记编辑界面
     * @param baseActivity
     * @param noteBean 笔记对象
     */
    public static void startNoteEditActivityWithNoteBean(BaseActivity baseActivity, Bean noteBean){
        // noteBean must be non-null. Unlike the id-only variant, this also passes FOLDER_ID and
        // NOTE_TITLE to the editor.
        String noteId = noteBean.getStr("NOTE_ID");
        if(!StringUtils.isNotEmpty(noteId)){
            return;
        }

        Intent intent=new Intent(baseActivity,getOpenNoteEditActivity());
        intent.putExtra("folderId",noteBean.getStr("FOLDER_ID"));//目录id
        intent.putExtra(EditorConstant.EDITORID,noteId);//笔记id

        intent.putExtra(EditorConstant.NOTE_TITLE, noteBean.getStr("NOTE_TITLE"));
        intent.putExtra(EditorConstant.OPEN_STYLE, EditorConstant.EDIT_STYLE);
        baseActivity.startActivityForResult(intent,500);//跳转到编辑界面
    }

    /**
     * 获取要打开的编辑界面类名
     * @return
     */
    @NonNull
    private static Class getOpenNoteEditActivity(){
        Class openNoteEditActivity = null;
        if(editorType.equals(HTML_EDITOR)){
            openNoteEditActivity=NoteEditActivity.class;
        }else if(editorType.equals(NATIVE_EDITOR)){//原生的示例
            openNoteEditActivity= com.melmeza.cochat.editor.nativaeditor.NoteEditActivity.class;
        }else {
            openNoteEditActivity=NoteEditActivity.class;
        }

        return openNoteEditActivity;
    }

    public static void startNoteEditActivityWithUrl(BaseActivity baseActivity,String url){
        // URLs without the calendar-note prefix are ignored. The id is everything after the
        // prefix; the bean is loaded through NoteDao and passed to the bean variant, which returns
        // early when NOTE_ID is empty.
        if(url.startsWith(CAL_NOTE_URL_TOP)){
            String noteId= url.substring(CAL_NOTE_URL_TOP.length());
            NoteDao noteDao = new NoteDao();
            Bean bean = noteDao.getBeanById(noteId);
            startNoteEditActivityWithNoteBean(baseActivity,bean);
        }
    }
    /**
     * 将笔记转发到邮件
     *
     */
    public static void startShareToMailActivity(BaseActivity baseActivity,String noteId){
        Bean noteBean = NoteMgr.getInstance().getNoteBean(noteId);
        String title = noteBean.getStr("NOTE_TITLE");
        String content = noteBean.getStr("NOTE_CONTENT_HTML");
        String mailFrom = EMSessionManager.getUserMail();
        // Each @CURRENT_HOST@ placeholder in the stored HTML becomes
        // ServiceContext.getHttpServer(); replaceAll treats the first argument as a regex.
        content = content.replaceAll("@CURRENT_HOST@", ServiceContext.getHttpServer());
        String notePic = noteBean.getStr("NOTE_THUM_IMAGE");
        List<Bean> data = JsonUtils.toBeanList(noteBean.getStr("NOTE_DATA"));

        List<Bean> needUpLoadList = new ArrayList<>();
        List<Bean> noUpLoadList = new ArrayList<>();
        // getUploadFileFromHtml sorts the NOTE_DATA entries into needUpLoadList and noUpLoadList.
        // Only noUpLoadList is used afterwards.
        EditorHtmlHelper.getUploadFileFromHtml(noteId, data, needUpLoadList, noUpLoadList);
        if(noUpLoadList.size() >0){
            // ReplaceHtmlToRemote takes the thumbnail, the HTML and those entries, and its
            // getHtmlnew result replaces content.
            H5EditorServer.ReplaceHtmlToRemote replaceHtmlToRemote = new H5EditorServer.ReplaceHtmlToRemote(notePic, content, noUpLoadList).invoke(noteId);
            content = replaceHtmlToRemote.getHtmlnew();
        }
        // The SEPARATOR_CONTENT marker is prepended to the note HTML before it is stored as
        // CONTENT.
        String newhtml = "<!-- SEPARATOR_CONTENT -->" +content;
        Bean mailbean= new Bean();
        mailbean.set("SUBJECT",title)
                .set("MAIL_FROM",mailFrom)
                .set("CONTENT",newhtml);
        Intent intent=new Intent(baseActivity,SendReplyForwardActivity.class);
        intent.putExtra("action", AbstractSendActivity.SEND_TYPE.FORWARD_NOTE);
        intent.putExtra("HAS_CONTENT",true);
        intent.putExtra("HAS_ATTACH",false);
        intent.putExtra("mailId", Lang.getUUID());
        // The mail goes over as the bean's string form under FORWARD_NOTE_JSON, with a fresh UUID
        // as mailId and flags for content present and no attachments.
        intent.putExtra(FORWARD_NOTE_JSON,mailbean.toString());
        baseActivity.startActivityForResult(intent,RESQUESTCODE);//跳转到发件编辑界面

    }

    /**
     * 笔记转成日程
     *
     */
    public static void startAddtoCalActivity(BaseActivity baseActivity,String noteId){

        Intent intent=new Intent(baseActivity,CalendarCreateActivity.class);
        // The calendar form gets the note title and a CAL_NOTE_URL_TOP + noteId link, which
        // startNoteEditActivityWithUrl can open later.
        Bean noteBean = NoteMgr.getInstance().getNoteBean(noteId);
        intent.putExtra(CAL_TITLE,noteBean.getStr("NOTE_TITLE"));
        intent.putExtra(CAL_URL,CAL_NOTE_URL_TOP +noteId);
        baseActivity.startActivityForResult(intent,RESQUESTCODE);//跳转到日程新增编辑界面
    }


    /**
     * Opens the editor in NEW_STYLE with the id and folder supplied by the caller. It uses
     * startActivity, so unlike the edit entry points no result comes back.
     */
    public static void startNewNoteEditorActivity(BaseActivity baseActivity,String folderId,String noteId){

        Intent intent=new Intent(baseActivity,getOpenNoteEditActivity());

        intent.putExtra(EditorConstant.OPEN_STYLE, EditorConstant.NEW_STYLE);
        intent.putExtra(EditorConstant.EDITORID, noteId);
        intent.putExtra("folderId", folderId);




        baseActivity.startActivity(intent);//跳转到创建编辑界面
    }

}
