/*
 * Launches calendar entry screens, choosing between the htmleditor and nativaeditor activity
 * classes by the public static editorType, which starts as HTML_EDITOR. Each start method builds
 * an Intent for the class returned by getOpenCalEditActivity or getOpenCalShowActivity. It fills
 * the Intent with a title, the entry id under EditorConstant.EDITORID and some flag extras, then
 * starts it. The edit path uses startActivityForResult with request code edit, so its result
 * returns to the calling CalendarCreateActivity; the show paths expect no result. Any editorType
 * value other than the two constants falls back to the HTML classes.
 */
package com.melmeza.cochat.editor;

import android.app.Activity;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.calendar.activity.CalendarCreateActivity;
import com.melmeza.cochat.editor.htmleditor.CalEditorActivity;
import com.melmeza.cochat.editor.htmleditor.CalShowActivity;
import com.melmeza.function.calendar.RHCalendar;

/**
 * 控制打开日程的方式，提供了两种方式，一种是使用htmlEditor控制打开，一种使用原生控制打开
 * 具体由 editorType 决定
 * 同时也提供了打开日程指定activity的方法，见 getOpenCalEditActivity 和 getOpenCalShowActivity
 */


public class OpenCalHelper {
    public final static String NATIVE_EDITOR="NATIVE_EDITOR";
    public final static String HTML_EDITOR="HTML_EDITOR";
    public final static String CAL="CC_OPEN_CAL";
    /**
     * Public and non-final, so any caller can switch the editor family. It is read again on every
     * start call, so a change applies to all later launches.
     */
    public static String editorType=HTML_EDITOR;//默认以html的方式
    /**
     * This is the request code for the edit screen, so the result reaches the
     * CalendarCreateActivity's onActivityResult with this requestCode.
     */
    public final static int edit = 123;

    /**
     * Opens the entry editor for a result with the given id, content and title. The caller
     * receives the result in onActivityResult under request code edit.
     */
    public static void startCalEditorActivity(CalendarCreateActivity activity, String editorId, String content, String title) {
        Intent intent=new Intent(activity,getOpenCalEditActivity());
        intent.putExtra("TITLE", title);
        intent.putExtra(EditorConstant.EDITORID, editorId);
        intent.putExtra(EditorConstant.EDITOR_CONTENT,content);
        activity.startActivityForResult(intent, edit);//跳转到编辑界面
    }

    /**
     * 获取创建日程的Activity
     * @return
     */
    private static Class getOpenCalEditActivity(){
        Class openCalEditActivity = null;
        // editorType must be non-null here, because equals is called on it; an unrecognised value
        // takes the else branch.
        if(editorType.equals(HTML_EDITOR)){
            openCalEditActivity= CalEditorActivity.class;
        }else if(editorType.equals(NATIVE_EDITOR)){
            openCalEditActivity= com.melmeza.cochat.editor.nativaeditor.CalEditorActivity.class;
        }else {
            openCalEditActivity= CalEditorActivity.class;
        }

        return openCalEditActivity;
    }

    private static Class getOpenCalShowActivity(){
        Class openCalEditActivity = null;
        if(editorType.equals(HTML_EDITOR)){
            openCalEditActivity= CalShowActivity.class;
        }else if(editorType.equals(NATIVE_EDITOR)){
            openCalEditActivity= com.melmeza.cochat.editor.nativaeditor.CalShowActivity.class;
        }else {
            openCalEditActivity= CalShowActivity.class;
        }

        return openCalEditActivity;
    }

    /**
     * 根据日程数据打开日程
     */
    public static void startCalShowActivity(Activity activity, Bean data,Boolean isSaveMy) {
        Intent intent=new Intent(activity,getOpenCalShowActivity());//直接启动日程展示页
        intent.putExtra("TITLE","日程");
        intent.putExtra(EditorConstant.EDITORID, data.getStr("CAL_ID"));//日程id
        intent.putExtra("DATA", data);
        intent.putExtra("MY_CALENDAR_TAG","2");
        intent.putExtra("CALENDAR_MSG",isSaveMy?"1":"2");
        // The creator (S_USER) and modification time (S_MTIME) are added only when the HTML show
        // screen is the target.
        if(editorType.equals(HTML_EDITOR)){
            intent.putExtra("create_person", data.getStr("S_USER"));
            intent.putExtra("create_time", data.getStr("S_MTIME"));
        }
        activity.startActivity(intent);//跳转到日程展示界面
    }
    /**
     * Works like the bean overload, but takes the bean from the RHCalendar item, sets
     * MY_CALENDAR_TAG to "1" and sends no CALENDAR_MSG.
     */
    public static void startCalShowActivity(Activity activity, RHCalendar item) {
        Bean data = item.getBean();
        Intent intent=new Intent(activity,getOpenCalShowActivity());//直接启动日程展示页
        intent.putExtra("TITLE","日程");
        intent.putExtra(EditorConstant.EDITORID, data.getStr("CAL_ID"));//日程id
        intent.putExtra("DATA", data);
        intent.putExtra("MY_CALENDAR_TAG","1");
        if(editorType.equals(HTML_EDITOR)){
            intent.putExtra("create_person", data.getStr("S_USER"));
            intent.putExtra("create_time", data.getStr("S_MTIME"));
        }
        activity.startActivity(intent);//跳转到日程展示界面
    }

    /**
     * Opens by id alone with no DATA extra and marks the case with TYPE "CAL_MESSAGE". No creator
     * or time extras are sent, even for the HTML editor.
     */
    public static void startCalShowActivity(Activity activity, String calId,Boolean isSaveMy) {
        Intent intent=new Intent(activity,getOpenCalShowActivity());//直接启动日程展示页
        intent.putExtra("TITLE","日程");
        intent.putExtra(EditorConstant.EDITORID, calId);//日程id
        intent.putExtra("MY_CALENDAR_TAG","1");
        intent.putExtra("CALENDAR_MSG",isSaveMy?"1":"2");
        intent.putExtra("TYPE","CAL_MESSAGE");
        activity.startActivity(intent);//跳转到日程展示界面
    }
}
