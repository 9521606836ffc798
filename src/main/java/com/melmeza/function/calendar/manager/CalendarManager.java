/*
 * Static helpers for calendar events, each held as a Bean with CAL_* fields, used by the screens
 * that show, edit and sync them. The assembleDate variants spread every event over each day it
 * covers, keyed by a dated header, so a list or grid can show it under every such day.
 * filterOneDay, setShowTime, sort and diff then work out and order the times shown within one day.
 * Writes go to CalendarDao first and then to the CAL_SERV_ID service through ShortConnection;
 * uploadCalendar sends editor files before handing off to save, and findData runs syncLocalData,
 * which pushes local deletes and then local adds. The static syncCallbacksDone counter is shared
 * by those two sync steps.
 */
package com.melmeza.function.calendar.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CalendarUtil;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.calendar.CalDataUtil;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.dao.CalendarDao;
import com.melmeza.function.editor.EditorUploadHandler;
import com.melmeza.function.editor.manager.H5EditorServer;
import com.melmeza.function.note.dao.NoteJson;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 写日程Manager
 *
 */
public class CalendarManager {
    /**
     * Service id sent with every ShortConnection.doAct call here; the tag calls add the suffix
     * "_TAG" to it.
     */
    public static final String CAL_SERV_ID = "CC_OPEN_CAL";

    /**
     * Key put into each copied bean by assembleDate(list, resultList). filterOneDay and sort read
     * its first 10 characters as the day.
     */
    public static final String header = "header";//日期头（yyyy-MM-dd  星期）
    /**
     * Status codes; of these, only error is read here, as the Message.what value built in save's
     * error callback.
     */
    public static final int start = 0;
    public static final int success = 1;
    public static final int error = 2;

    //广播事件
    public static final String SAVECALCOMPLETED = "SAVECALCOMPLETED";//日程任务保存、编辑、删除时广播

    //记录同步回调已完成的数量
    public static int syncCallbacksDone = 0;


    /**
     * 写日程编辑器标志
     */
    public static final String HTML_EDITOR = "HTML_EDITOR";
    /**
     * uploadCalendar sends a type equal to this value down the CAL_JSON path. Any other type, null
     * included, takes the CAL_HTML path.
     */
    public static final String NATIVE_EDITOR = "NATIVE_EDITOR";

    /**
     * 组装多天的日程
     *
     */
    public static void assembleDate(List<Bean> list, List<RHCalendar> resultList) {
        // Adds one RHCalendar per day an event covers, each a copy of the source bean with its own
        // header. Results are appended, so resultList keeps whatever it already held.
        for (Bean bean : list) {
            Date date = null;
            Date date2 = null;
            Calendar calendar2 = null;
            Calendar calendar = null;

            // If a time can't be turned into a Date, the current time takes its place below. An
            // event with neither time then yields one entry, for today.
            String endtime =bean.getStr("CAL_END_TIME");
            date = DateUtils.stringToDate(endtime);
            String startTime =bean.getStr("CAL_START_TIME");
            date2 = DateUtils.stringToDate(startTime);

            calendar2 = new GregorianCalendar();
            if(date==null){
                date =new Date(System.currentTimeMillis());//默认当前
            }
            calendar2.setTime(date);
            calendar = new GregorianCalendar();
            if (date2 == null) {
                date2 = new Date(System.currentTimeMillis());//默认当前
            }
            calendar.setTime(date2);

            int days = 0;
            // Counts the days, both ends included, by day-of-year. A start on day 100 and an end
            // on day 102 give 3. An end in a later year makes this zero or negative, and the else
            // branch then asks CalDataUtil for the interval.
            int day = calendar2.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR) + 1;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            if (day > 0) {
                days = day;
            } else {
                days = CalDataUtil.getTimeInterval(calendar, calendar2);
            }

            // Each pass moves a fresh calendar i days on from the start date, so i = 0 is the
            // start day itself. The header is "yyyy-MM-dd", two spaces, then the week name from
            // DateUtils.
            for (int i = 0; i < days; i++) {//设置一天的头
                Calendar calendar3 = new GregorianCalendar();
                calendar3.setTime(date2);
                calendar3.add(Calendar.DATE, i);
                date = calendar3.getTime();
                String headStr = sdf.format(date);
                String week = DateUtils.getWeekStr(date);
                String headerDate = headStr + "  " + week;
                Bean calBean = new Bean();
                // Copies the source bean so each day's entry can hold its own header while the
                // other fields stay the same.
                calBean.copyFrom(bean);
                calBean.put(header, headerDate);
                resultList.add(new RHCalendar(calBean));
            }
        }
    }
    /**
     *  日历
     * @param list
     * @param startDate_show
     * @param days
     * @return
     */
    public static HashMap<String, List<Bean>> assembleDate1(List<Bean> list,String startDate_show,int days) {
        //过滤开始时间点（一年中的第几天）
        int  startDayOfWeek_show = 0;
        //过滤结束时间点（一年中的第几天）
        int endDayOfWeek_show = 0;
        // Builds a day-of-year window that is half-open, start included and end excluded. A start
        // on day 50 with days = 7 keeps days 50 to 56. With days = -7, the start date becomes the
        // excluded end, so days 43 to 49 are kept.
        if (days>0){
            startDayOfWeek_show = CalendarUtil.getDayOfYear(startDate_show);
            endDayOfWeek_show=startDayOfWeek_show+days;
        }else {
            endDayOfWeek_show = CalendarUtil.getDayOfYear(startDate_show);
            startDayOfWeek_show=endDayOfWeek_show+days;
        }
        HashMap<String, List<Bean>> dateMap = new HashMap<>();
        // Keys come from CalendarUtil.getCalHeaderShowDate. One event adds itself to the list of
        // every day it spans, so the same bean can sit under several keys.
        for (Bean bean : list) {
            Date startTime = DateUtils.stringToDate(bean.getStr("CAL_START_TIME"));
            //以开始时间判断，用Hashmap形式返回数据
            int weekOfYear = CalendarUtil.getDayOfYear(bean.getStr("CAL_START_TIME"));
            int weekOfYear2 = CalendarUtil.getDayOfYear(bean.getStr("CAL_END_TIME"));
            // One map entry per calendar day the event touches: start day 10 and end day 12 add
            // the bean under 3 keys. If the end falls in a later year, the date difference is used.
            int diff = weekOfYear2-weekOfYear+1;
            if (diff <= 0) {
                diff = DateUtils.diffWithDays(DateUtils.stringToDate(bean.getStr("CAL_END_TIME").substring(0, 10)),
                        DateUtils.stringToDate(bean.getStr("CAL_START_TIME").substring(0, 10))) + 1;
            }
            for (int i = 0; i < diff; i++) {
                String startData_str = bean.getStr("CAL_START_TIME");
                // Moves i days on from the event's start date, so i = 0 is the start day.
                String headerDateStr = CalendarUtil.addDays(i,startData_str);
                String date_week = CalendarUtil.getCalHeaderShowDate(headerDateStr);
                List<Bean> dayList = dateMap.get(date_week);
                if (dayList ==  null) {
                    dayList = new ArrayList<>();
                }
                dayList.add(bean);
                dateMap.put(date_week, dayList);
            }

        }

        //删除不在显示范围内的日期
        List<String> delect = new ArrayList<>();
        // Keys to drop are gathered first and removed after the loop, because removing from the
        // map while iterating its keySet would throw ConcurrentModificationException.
        Set<String> allKeys=dateMap.keySet();
        for (String key:allKeys){
            int dayOfWeek =  CalendarUtil.getDayOfYear(key.substring(0,10));
            // Tests the date in the first 10 characters of the key against the window by
            // day-of-year only. The year of the key plays no part in this test.
            if (dayOfWeek >= startDayOfWeek_show && dayOfWeek < endDayOfWeek_show){
                continue;
            }
            delect.add(key);
        }
        for(String s:delect){
            dateMap.remove(s);
        }

        return dateMap;
    }
    /**
     * 组装多天的日程，只保留显示范围内的日期
     *
     * @param list
     * @param startDate
     * @param weekOffset 显示的天数，负数表示向前
     * @return
     */
    public static HashMap<String, List<Bean>> assembleDate(List<Bean> list, String startDate, int weekOffset) {
        // Works on Date values rather than day-of-year, so unlike assembleDate1 the window can
        // cross a year boundary. Each event is clipped to the window, and only the clipped days
        // become keys.
        SimpleDateFormat smdf = new SimpleDateFormat("yyyy-MM-dd");
        //开始时间点
        Date startDate_show=null;
        //结束时间点
        Date endDate_show=null;
        // For weekOffset 7 the window runs from startDate to startDate plus 8 days. For weekOffset
        // -7, startDate is the end and the start lies 8 days earlier.
        if (weekOffset>0){
            startDate_show = DateUtils.stringToDate(startDate);
            endDate_show=DateUtils.add(startDate_show,Calendar.DAY_OF_YEAR,weekOffset+1);
        }else {
            // A weekOffset of zero also comes here, which gives a window from one day before
            // startDate to startDate.
            endDate_show = DateUtils.stringToDate(startDate);
            startDate_show = DateUtils.add(endDate_show, Calendar.DAY_OF_YEAR, weekOffset-1);
        }
        HashMap<String, List<Bean>> dateMap = new HashMap<>();
        for (Bean bean : list) {
            Date Allday_startTime = DateUtils.stringToDate(bean.getStr("CAL_START_TIME"));
            Date Allday_endTime = DateUtils.stringToDate(bean.getStr("CAL_END_TIME"));
            Date startTime_need=null;
            Date endTime_need=null;
            // Clips the event to the window: the later of the two starts and the earlier of the
            // two ends. An event that runs from day 6 to day 10 of a window ending on day 8 is cut
            // to days 6 to 8.
            if (Allday_startTime.after(startDate_show)) {
                startTime_need=Allday_startTime;
            }else {
                startTime_need=startDate_show;
            }
            if (Allday_endTime.before(endDate_show)) {
                endTime_need=Allday_endTime;
            }else {
                endTime_need=endDate_show;
            }
            // A negative result means the clipped end falls before the clipped start, so the event
            // lies wholly outside the window; it is logged and skipped.
            int dayDiff = DateUtils.diffWithDays(endTime_need, startTime_need);
            if (0 > dayDiff){
                EMLog.i("calendar","此条数据没有在指定日期"+startDate+"~"+smdf.format(endDate_show)+"内。bean.toString()"+bean.toString());
                continue;
            }
            // Both ends are counted. A clipped span where diffWithDays gives 2 produces 3 day
            // keys.
            int dayCount =1+dayDiff;
            //以开始时间判断
            for (int i = 0; i < dayCount; i++) {
                // Each key comes from getCalHeaderShowDate on the clipped start plus i days.
                // Events on the same day share one list, in the order of the input.
                Date headerDate = DateUtils.add(startTime_need, Calendar.DAY_OF_YEAR, i);
                String date_week = CalendarUtil.getCalHeaderShowDate(headerDate);
                List<Bean> dayList = dateMap.get(date_week);
                if (null == dayList) {
                    dayList = new ArrayList<>();
                }
                dayList.add(bean);
                dateMap.put(date_week, dayList);
            }
        }

        return dateMap;
    }




    /**
     * 从服务器下载标签
     *
     * @param serv_id
     */
    public static void getList(String serv_id, final ShortConnHandler handler) {

        // Asks the tag service for the tags of serv_id and passes both results straight to
        // handler. handler is called with no null check here, so callers must pass one.
        Bean calBean = new Bean();
        calBean.put("SERV_ID", serv_id);
        // The service name built here is the same one delFromServer uses, CAL_SERV_ID followed by
        // "_TAG".
        ShortConnection.doAct("CC_OPEN_CAL" + "_TAG", "getTagsList", calBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    /**
     * Sends CODES to the findPerson action and passes both outcomes to handler, which must not be
     * null.
     */
    public static void getPeopleList(String CODES,final ShortConnHandler handler){
        Bean bean =new Bean();
        bean.put("CODES",CODES);
        ShortConnection.doAct(CAL_SERV_ID, "findPerson", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }

        });

    }

    /**
     * 从服务器删除标签
     *
     * @param tag_id
     * @param handler
     */
    public static void delFromServer(String tag_id, final ShortConnHandler handler) {
        // Deletes one tag by TAG_ID on the server only; nothing local is touched. handler must be
        // non-null.
        Bean calBean = new Bean();
        calBean.put("TAG_ID", tag_id);
        ShortConnection.doAct(CAL_SERV_ID + "_TAG", "deleteTag", calBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }
    
    /**
     * calBean完整数据保存、编辑时使用，保存/编辑后向详情页发广播
     *
     * @param calBean 完整日程数据
     * @param handler handle中有Bean，有工作的成功/失败回调
     */
    public static void save(Bean calBean, final boolean isSendBroadcast,
                            final ShortConnHandler handler) {
        // These flags are written into the caller's bean before the local save. The local row
        // therefore carries HAS_SYNC 2 until the server replies with success, and stays that way
        // if it fails.
        calBean.set("HAS_SYNC", 2);
        calBean.set("UF_FLAG", 1);

        //先从本地进行存储
        CalendarDao calendarDao = new CalendarDao();
        // The local write comes before the network call, so the event can be shown and listed even
        // if the server save fails.
        calendarDao.save(calBean);
        // The server gets a copy, so removing S_MTIME leaves the caller's bean and the local row
        // as they were.
        Bean copyBean = new Bean();
        copyBean.copyFrom(calBean);
        copyBean.remove("S_MTIME");//客户端不能设置S_MTIME
        //客户端存储成功向详情界面发广播
        if(isSendBroadcast){
            // Sent as soon as the local write is done, without waiting for the server reply.
            sendCalBroadcast();
        }
        //把数据保存到服务器
        ShortConnection.doAct(CAL_SERV_ID, "saveCal", copyBean, new ShortConnHandler() {
            // On success the server's OutBean, not the bean that was sent, is written locally with
            // HAS_SYNC 1. Whatever fields the server sets, such as S_MTIME, end up in the local
            // store.
            @Override
            public void onSuccess(OutBean outBean) {
                //同步成功
                CalendarDao calendarDao = new CalendarDao();
                outBean.set("HAS_SYNC", 1);
                outBean.set("UF_FLAG", 1);//已经更新
                calendarDao.save(outBean);
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            // On failure the local row keeps HAS_SYNC 2 from the write above. handler is optional
            // in both callbacks.
            @Override
            public void onError(OutBean outBean) {
                //同步失败
                Message m = new Message();
                m.what = error;
                m.obj = outBean;
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }

    /**
     * 删除日程
     *
     * @param calBean
     * @param handler
     */
    public static void delete(final Bean calBean, final ShortConnHandler handler) {
        // Marks the row deleted in the local store at once, so it can drop out of local views
        // before the server answers.
        CalendarDao calendarDao = new CalendarDao();
        //假删
        calendarDao.fakeDelete(calBean.getStr("CAL_ID"));
        // A bean without S_MTIME is removed for good locally and no request goes out. In this case
        // handler is not called.
        if(calBean.isEmpty("S_MTIME")){
           calendarDao.delete(calBean.getStr("CAL_ID"));
            //删除本地编辑器文件
            EditorFileUtils.deleteEditorFile("CAL", calBean.getStr("CAL_ID"));
            return;
        }
        //服务器删除数据
        ShortConnection.doAct(CAL_SERV_ID, "delete", calBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                //server删除,本地真删除
                CalendarDao calendarDao = new CalendarDao();
                // The row is removed for good only after the server confirms, and the local editor
                // files for this CAL_ID are removed with it.
                calendarDao.delete(calBean.getStr("CAL_ID"));
                //删除本地编辑器文件
                EditorFileUtils.deleteEditorFile("CAL", calBean.getStr("CAL_ID"));
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            // On failure the row stays in its fake-deleted state locally and the error is passed
            // on.
            @Override
            public void onError(OutBean outBean) {
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }
    /**
     * 保存日程、编辑日程时 上传编辑器内容到服务器
     *
     * @param activity
     * @param calBean
     * @param isSendBroadcast  是否发广播
     * @param handler
     */
    public static void uploadCalendar(final Activity activity,final String type, final Bean calBean, final boolean isSendBroadcast, final ShortConnHandler handler) {
        // Picks the upload path by editor type; the check is null-safe because of
        // StringUtils.isNotEmpty. Both paths end in save, or in a local-only write if the upload
        // fails.
        if(StringUtils.isNotEmpty(type)&&type.equals(NATIVE_EDITOR)){
            uploadCalendarJson(activity,calBean,isSendBroadcast,handler);
        }else{
            uploadCalendarHtml(activity,calBean,isSendBroadcast,handler);
        }
    }

    public static void uploadCalendarHtml(final Activity activity, final Bean calBean, final boolean isSendBroadcast, final ShortConnHandler handler) {
        // Reads the editor HTML, the photo, and CAL_HTML_DATA, a JSON list of file beans. All of
        // it goes to H5EditorServer for upload.
        String editor_content = calBean.getStr("CAL_HTML");
        String notePic = calBean.getStr("CAL_PHOTO");
        List<Bean> listBeans = JsonUtils.toBeanList(calBean.getStr("CAL_HTML_DATA"));
        String calId = calBean.getStr("CAL_ID");

        H5EditorServer.uploadHTMLEditorFile(activity, calId, editor_content, listBeans, notePic, new EditorUploadHandler() {
            //开始保存数据到手机上
            @Override
            public void onStart() {
                // Called at the start of the upload, so the bean as the user edited it is kept
                // locally whatever the upload result.
                CalendarDao calendarDao = new CalendarDao();
                calendarDao.save(calBean);
            }

            @Override
            public void onSuccess(OutBean outBean) {
                // An empty OutBean leaves CAL_HTML and CAL_PHOTO as they were. Otherwise they are
                // replaced with the server's "content" and "pic", before save sends the bean to
                // CAL_SERV_ID.
                if (outBean.size() != 0) {
                    calBean.set("CAL_HTML", outBean.getStr("content"));
                    calBean.set("CAL_PHOTO", outBean.getStr("pic"));
                    //前台存储成功向详情的日程频道发广播
                    if (isSendBroadcast) {
                        sendCalBroadcast();
                    }
                }
                // save also broadcasts when isSendBroadcast is true, so a non-empty upload result
                // sends SAVECALCOMPLETED twice.
                save(calBean, isSendBroadcast, handler);
            }

            @Override
            public void onError(OutBean outBean) {
                // After a failed upload, any content and pic returned are still written locally
                // with HAS_SYNC 2. save is not called, so nothing goes to CAL_SERV_ID on this
                // path.
                if (outBean.size() != 0) {
                    calBean.set("CAL_HTML", outBean.getStr("content"));
                    calBean.set("CAL_PHOTO", outBean.getStr("pic"));
                    calBean.set("HAS_SYNC", 2);
                    //前台存储成功向详情的日程频道发广播
                    CalendarDao calendarDao = new CalendarDao();
                    calendarDao.save(calBean);
                    if (isSendBroadcast) {
                        sendCalBroadcast();
                    }
                }
                if(handler!=null) {
                    handler.onError(outBean);
                }
            }
        });
    }


    public static void uploadCalendarJson(final Activity activity, final Bean calBean, final boolean isSendBroadcast, final ShortConnHandler handler) {
        // Saves locally before parsing. The edit is stored even when there are no files or the
        // upload fails.
        CalendarDao calendarDao = new CalendarDao();
        calendarDao.save(calBean);
        final String editor_content = calBean.getStr("CAL_JSON");
        final String notePic = calBean.getStr("CAL_PHOTO");
        // The JSON content is parsed into a Bean. NoteJson then pulls out the list of files that
        // need uploading for the CC_OPEN_CAL service.
        final Bean contentBean = JsonUtils.toBean(editor_content);
        final List<Bean> list=NoteJson.getFileBeanList(contentBean,"CC_OPEN_CAL");
        // With no files to send, it goes straight to save, which stores the bean locally and then
        // sends it to the server.
        if (list.size()==0||list==null){
            save(calBean, isSendBroadcast, handler);
            return;
        }
        ShortConnHandler uploadHandler = new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                    // Once the batch upload succeeds, NoteJson writes the upload results into
                    // contentBean and returns the new photo value. The rewritten JSON and the
                    // photo are then saved locally and on the server.
                    String newNotePic=NoteJson.saveFileBeanListToContentBean(activity, list, contentBean,  notePic,"CC_OPEN_CAL");
                    calBean.set("CAL_JSON", contentBean.toString());
                    calBean.set("CAL_PHOTO",newNotePic);
                    // save broadcasts too when isSendBroadcast is true, so the broadcast after it
                    // is a second one.
                    save(calBean, isSendBroadcast, handler);
                    //前台存储成功向详情的日程频道发广播
                    if(isSendBroadcast) {
                        sendCalBroadcast();
                    }
            }
            @Override
            public void onError(OutBean outBean) {
                // The upload results are merged here too, but only the local store is updated,
                // with HAS_SYNC 2. save is not called, so nothing goes to CAL_SERV_ID.
                String newNotePic=NoteJson.saveFileBeanListToContentBean(activity, list, contentBean,  notePic,"CC_OPEN_CAL");
                if(!contentBean.toString().equals(JsonUtils.toBean(editor_content))) {
                    calBean.set("CAL_JSON", contentBean.toString());
                    calBean.set("CAL_PHOTO",newNotePic);
                    calBean.set("HAS_SYNC", 2);
                    //本地缓存
                    CalendarDao calendarDao = new CalendarDao();
                    calendarDao.save(calBean);
                    if (handler != null) {
                        handler.onError(outBean);
                    }
                    if(isSendBroadcast) {
                        sendCalBroadcast();
                    }
                }
            }
        };
        // All files go in one batch call, and uploadHandler receives a single success or error for
        // the whole batch.
        ShortConnection.batchUploadFile(list, uploadHandler);
    }

    /**
     *
     * 日程界面发广播
     *
     */
    private static void sendCalBroadcast() {
        // A broadcast Intent that carries only the action SAVECALCOMPLETED and no extras;
        // receivers registered for that action get it.
        Intent refreshNote = new Intent();
        refreshNote.setAction(SAVECALCOMPLETED);
        // Uses the application context, so the broadcast does not depend on any Activity still
        // being alive.
        EchatAppUtil.getAppContext().sendBroadcast(refreshNote);
    }

    /**
     * 根据CAL_ID获取日程完整Bean
     */
    public static void getCal(String calId, final ShortConnHandler handler) {
        // Fetches one event from the server by CAL_ID and passes both outcomes to handler, which
        // must not be null. Nothing is written locally.
        Bean bean = new Bean();
        bean.set("CAL_ID", calId);
        ShortConnection.doAct(CalendarManager.CAL_SERV_ID, "getCal", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                handler.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                handler.onError(outBean);
            }
        });
    }

    /**
     * 同步数据，查询增量日程
     *
     * @param handler
     */
    public static void findData(final ShortConnHandler handler) {
        // Asks for changes in a 360-day window that starts 180 days before today. If today is day
        // T, DATE is T minus 180 and DAYS is 360.
        String str = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
        String date_new = CalendarUtil.addDays(-180,str);
        final Bean bean = new Bean();
        bean.set("DAYS", 360);
        bean.set("DATE", date_new);
        bean.set("OPERATOR", "gt");
        // VERSION is the marker saved by the previous successful call. The server then returns
        // only changes made after it.
        bean.set("VERSION", KeyValueMgr.getValue("CAL_LASTMODIFIED"));
        // The reply's data list holds ACTION/DATA pairs: ADD beans are saved locally and DELETE
        // ids are removed locally.
        ShortConnection.doAct(CAL_SERV_ID, "findIncrementCal", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                //同步增量时，先同步本地数据
                syncLocalData();

                CalendarDao calendarDao = new CalendarDao();
                List<Bean> dataList = outBean.getDataList();
                for (Bean tempBean : dataList) {
                    if (tempBean.equals("ACTION", "ADD")) {
                        calendarDao.save(tempBean.getBean("DATA"));
                    } else if (tempBean.equals("ACTION", "DELETE")) {
                        // A DELETE for an id not held locally is skipped.
                        Bean dataBean = calendarDao.find(tempBean.getBean("DATA").getStr("CAL_ID"));
                        if (dataBean != null) {
                            calendarDao.delete(tempBean.getBean("DATA").getStr("CAL_ID"));
                        }
                    }
                }

                // The new VERSION is stored only after every change has been applied, and only on
                // success. A failed call leaves the old marker, so the same changes are asked for
                // again next time.
                KeyValueMgr.saveValue("CAL_LASTMODIFIED", outBean.getStr("VERSION"));
                EMLog.i("000=====", outBean.toString());
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }

    /**
     * 过滤当前需要显示的某一天的数据
     *
     * @param list
     * @param stamp
     */
    public static void filterOneDay(List<RHCalendar> list, String stamp) {
        // Keeps, in place, only entries whose header starts with stamp, a date prefix such as
        // yyyy-MM-dd, and fills in their display times.
        List<RHCalendar> resultList = new ArrayList<RHCalendar>();
        //过滤出需要去显示的数据

        for (RHCalendar calendar : list) {
            String currentTime="";
            if (calendar.header.startsWith(stamp)) {

                // copy, when not empty, is passed to setShowTime instead of header. setShowTime
                // uses only its first 10 characters as the day being shown.
                if(StringUtils.isEmpty(calendar.copy)){
                    currentTime=calendar.header;
                }else{
                    currentTime=calendar.copy;
                }
                //设置初始数据
                setShowTime(calendar,currentTime);
                resultList.add(calendar);
            }
        }
        // Clears the caller's list and refills it with the kept entries, so any reference to the
        // list sees the filtered result.
        list.clear();
        list.addAll(resultList);
    }

    /**
     * 按天进行排序，精确到分钟
     *
     * @param list
     */
    public static void sort(List<RHCalendar> list) {
        // Sorts in place by day, then start time, then end time, then SMTIME. All-day entries
        // marked "0" come first within a day.
        Collections.sort(list, new Comparator<RHCalendar>() {
            @Override
            public int compare(RHCalendar o1, RHCalendar o2) {
                //按天排序，从小到大
                int index = o1.header.substring(0, 10).compareTo(o2.header.substring(0, 10));
                // Headers start with yyyy-MM-dd, so comparing the text also sorts the days in time
                // order.
                if (index != 0) {
                    return index;
                }
                //按照日程开始时间排序
                long index1 = diff(o1.showStartTime, o2.showStartTime);
                // diff returns milliseconds within one day, at most 86,400,000, which fits an int.
                // The cast keeps the sign.
                if (index1 != 0) {
                    return (int) index1;
                }
                long index2 = diff(o1.showEndTime, o2.showEndTime);
                if (index2 != 0) {
                    return (int) index2;
                }
                // Last tie-breaker, used only when day, start and end are all equal.
                long index3 = DateUtils.diff(o1.SMTIME, o2.SMTIME);
                return (int) index3;
            }
        });
    }

    /**
     * 两个时间（HH:mm）相减，"0"表示全天，排在最前
     *
     * @param time1 负数 代表time1在前
     * @param time2
     * @return
     */
    public static long diff(String time1, String time2) {
        // Used as a comparator step: a negative result puts time1 first. A null on either side
        // counts as equal.
        if (time1 == null || time2 == null) {
            return 0;
        }
        // "0" is the all-day marker set by setShowTime. It sorts before any clock time, and two
        // all-day entries are equal.
        if (time1 == "0" && time2 == "0") {
            return 0;
        } else if (time1 == "0") {
            return -1;
        } else if (time2 == "0") {
            return 1;
        }
        // Both sides are parsed as HH:mm, so "09:30" against "08:00" gives 5,400,000 ms. If either
        // fails to parse, the result is 0.
        long diff = 0;
        Date date1 = DateUtils.StringToDate(time1, "HH:mm");
        Date date2 = DateUtils.StringToDate(time2, "HH:mm");
        if (date1 != null && date2 != null) {
            diff = date1.getTime() - date2.getTime();
        }
        return diff;
    }

    /**
     * @param rhCalendar
     * @param strHeader  前10个字符为 yyyy-MM-dd
     *
     */
    public static String setShowTime(RHCalendar rhCalendar, String strHeader) {
        // Writes the visible start and end for one day into rhCalendar.showStartTime and
        // showEndTime. filterOneDay does not use the returned value.
        String showTime = null;
        // Both fields start as "0", the all-day marker, so every path that sets nothing leaves the
        // entry shown as all-day.
        rhCalendar.showStartTime = "0";
        rhCalendar.showEndTime = "0";
        ;
        try {
            // fullDay "1" marks an all-day event and keeps "0"/"0".
            if (rhCalendar.fullDay.equals("1")) {//全天数据
                rhCalendar.showStartTime = "0";
                rhCalendar.showEndTime = "0";
            } else {
                // The first 10 characters of startTime and endTime are read as the date, and
                // characters from index 11 on as the time. With "yyyy-MM-dd HH:mm" that part is
                // "HH:mm".
                String starttimestr = rhCalendar.startTime;
                String endtimestr = rhCalendar.endTime;
                String dateStart = starttimestr.substring(0, 10);
                String dateEnd = endtimestr.substring(0, 10);
                String dateNow = strHeader.substring(0, 10);
                // The sign of diff2(dateEnd, dateStart) picks the case: positive when the event
                // spans several days, zero for a single day, negative when it ends before it
                // starts.
                long daysBetween = DateUtils.diff2(dateEnd, dateStart);

                // Take an event from 22:00 on day A to 01:00 on day A+2. Day A shows 22:00–23:59,
                // day A+1 shows "0"/"0", and day A+2 shows 00:00–01:00.
                if (daysBetween > 0) {//日程跨天

                    if (DateUtils.diff2(dateNow, dateStart) == 0) {//当天是开始日
                        rhCalendar.showStartTime = starttimestr.substring(11, starttimestr.length());
                        rhCalendar.showEndTime = "23:59";
                    } else if (DateUtils.diff2(dateNow, dateEnd) == 0) {
                        rhCalendar.showStartTime = "00:00";
                        rhCalendar.showEndTime = endtimestr.substring(11, endtimestr.length());
                    } else if (DateUtils.diff2(dateNow, dateStart) > 0 && DateUtils.diff2(dateNow, dateEnd) < 0) {
                        //当天处于开始和结束之间，那么该天的开始和结束时间都是0
                        rhCalendar.showStartTime = "0";
                        rhCalendar.showEndTime = "0";
                    } else {
                        // A day outside the event's span is not an error for the caller. A stack
                        // trace is printed, and the fields keep "0".
                        try {
                            throw new Exception("当前日期没有此日程");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (daysBetween == 0) {//一天日程

                    // A single-day event shows its own start and end times only when the header
                    // date is that day.
                    if (DateUtils.diff2(dateNow, dateStart) == 0) {
                        try {
                            EMLog.i("showTime", "此日程的开始日期和结束日期在同一天");
                            rhCalendar.showStartTime = starttimestr.substring(11, starttimestr.length());
                            rhCalendar.showEndTime = endtimestr.substring(11, endtimestr.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            throw new Exception("当前日期没有此日程");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // An end before the start leaves "0"/"0" and prints a stack trace; no
                    // exception leaves the method.
                    try {
                        throw new Exception("日程结束时间不能在开始时间之前");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showTime;
    }

    /**
     * 将需要提醒时间字符串转为数值
     *
     * @param remindtime 需要提醒的字符串格式
     * @return
     */
    public static int getRemindTime(Context mContext, String remindtime) {
        // Maps the display label to the id 0–10. getRemindTimeStr turns the id back into the
        // label, and getRemindTimeStrByid turns it into minutes.
        int timeType;
        // The tests call equals on remindtime, so a null label throws NullPointerException. A
        // label that matches nothing gives 0.
        if (remindtime.equals("不提醒")) {
            timeType = 0;
        } else if (remindtime.equals("发生时")) {
            timeType = 1;
        } else if (remindtime.equals("提前5分钟")) {
            timeType = 2;
        } else if (remindtime.equals("提前10分钟")) {
            timeType = 3;
        } else if (remindtime.equals("提前30分钟")) {
            timeType = 4;
        } else if (remindtime.equals("提前1小时")) {
            timeType = 5;
        } else if (remindtime.equals("提前3小时")) {
            timeType = 6;
        } else if (remindtime.equals("提前1天")) {
            timeType = 7;
        } else if (remindtime.equals("提前2天")) {
            timeType = 8;
        } else if (remindtime.equals("提前3天")) {
            timeType = 9;
        } else if (remindtime.equals("一周前")) {
            timeType = 10;
        } else {
            // "提前2小时" and "提前1周" are not in this list and fall through to 0.
            timeType = 0;
        }
        return timeType;
    }

    /**
     * 将需要提醒时间字符串转为数值
     *
     * @param remindTimeStr 需要提醒的字符串格式
     * @return
     */
    public static int getRemindTimeLong(Context mContext, String remindTimeStr) {
        // Maps the label to minutes before the event, and getRemindTimeStr2 turns them back into
        // the label. For example, "提前1天" gives 24 × 60 = 1440.
        int time;
        if (remindTimeStr.equals("不提醒")) {
            time = 0;
        } else if (remindTimeStr.equals("发生时")) {
            // "发生时" maps to 3 here, and getRemindTimeStr2 reads 3 back as the same label.
            time = 3;
        } else if (remindTimeStr.equals("提前5分钟")) {
            time = 5;
        } else if (remindTimeStr.equals("提前10分钟")) {
            time = 10;
        } else if (remindTimeStr.equals("提前30分钟")) {
            time = 30;
        } else if (remindTimeStr.equals("提前1小时")) {
            time = 60;
        } else if (remindTimeStr.equals("提前2小时")) {
            time = 120;
        } else if (remindTimeStr.equals("提前3小时")) {
            time = 180;
        } else if (remindTimeStr.equals("提前1天")) {
            time = 24 * 60;
        } else if (remindTimeStr.equals("提前2天")) {
            time = 24 * 60 * 2;
        } else if (remindTimeStr.equals("提前3天")) {
            time = 24 * 60 * 3;
        } else if (remindTimeStr.equals("一周前") || remindTimeStr.equals("提前1周")) {
            // Both week labels give 10080 minutes; getRemindTimeStr2 returns only "提前1周" for that
            // value.
            time = 24 * 60 * 7;
        } else {
            time = 0;
        }
        return time;
    }

    /**
     * 把提醒时间id翻译成数字
     *
     * @param remindTimeId
     * @return
     */
    public static int getRemindTimeStrByid(int remindTimeId) {
        // Turns an id from getRemindTime into minutes. For example, id 7 gives 1440 and id 10
        // gives 10080; ids outside 0–10 give 0.
        int time;
        switch (remindTimeId) {
            case 0:
                time = 0;
                break;
            // Ids 0 and 1 both give 0 minutes here.
            case 1:
                time = 0;
                break;
            case 2:
                time = 5;
                break;
            case 3:
                time = 10;
                break;
            case 4:
                time = 30;
                break;
            case 5:
                time = 60;
                break;
            case 6:
                time = 180;
                break;
            case 7:
                time = 24 * 60;
                break;
            case 8:
                time = 24 * 60 * 2;
                break;
            case 9:
                time = 24 * 60 * 3;
                break;
            case 10:
                time = 24 * 60 * 7;
                break;
            default:
                time = 0;
                break;
        }
        return time;
    }

    /**
     * 把上个界面传过来的数字转为字符串
     *
     * @param remindTimeId
     * @param mContext
     * @return
     */
    public static String getRemindTimeStr(int remindTimeId, Context mContext) {
        // Reverse of getRemindTime. Ids outside 0–10 fall back to "不提醒". mContext is not read.
        String remindTimeStr;
        switch (remindTimeId) {
            case 0:
                remindTimeStr = "不提醒";
                break;
            case 1:
                remindTimeStr = "发生时";
                break;
            case 2:
                remindTimeStr = "提前5分钟";
                break;
            case 3:
                remindTimeStr = "提前10分钟";
                break;
            case 4:
                remindTimeStr = "提前30分钟";
                break;
            case 5:
                remindTimeStr = "提前1小时";
                break;
            case 6:
                remindTimeStr = "提前3小时";
                break;
            case 7:
                remindTimeStr = "提前1天";
                break;
            case 8:
                remindTimeStr = "提前2天";
                break;
            case 9:
                remindTimeStr = "提前3天";
                break;
            case 10:
                remindTimeStr = "一周前";
                break;
            default:
                remindTimeStr = "不提醒";
                break;
        }
        return remindTimeStr;
    }

    /**
     * 把上个界面传过来的数字转为字符串
     *
     * @param remindMinutes
     * @param mContext
     * @return
     */
    public static String getRemindTimeStr2(int remindMinutes, Context mContext) {
        // Reverse of getRemindTimeLong, keyed by minutes. A value not listed, such as 15, gives
        // "不提醒". mContext is not read.
        String remindTimeStr;
        switch (remindMinutes) {
            case 0:
                remindTimeStr = "不提醒";
                break;
            case 3:
                remindTimeStr = "发生时";
                break;
            case 5:
                remindTimeStr = "提前5分钟";
                break;
            case 10:
                remindTimeStr = "提前10分钟";
                break;
            case 30:
                remindTimeStr = "提前30分钟";
                break;
            case 60:
                remindTimeStr = "提前1小时";
                break;
            case 120:
                remindTimeStr = "提前2小时";
                break;
            case 180:
                remindTimeStr = "提前3小时";
                break;
            case 24 * 60:
                remindTimeStr = "提前1天";
                break;
            case 24 * 60 * 2:
                remindTimeStr = "提前2天";
                break;
            case 24 * 60 * 3:
                remindTimeStr = "提前3天";
                break;
            case 24 * 60 * 7:
                // 10080 minutes gives the label "提前1周", not "一周前".
                remindTimeStr = "提前1周";
                break;
            default:
                remindTimeStr = "不提醒";
                break;
        }
        return remindTimeStr;
    }

    /**
     * 同步本地数据
     */

    public static void syncLocalData() {
        // Pushes local changes in two steps: every pending delete first, then the local adds, once
        // all delete callbacks have come back.
        CalendarDao calendarDao = new CalendarDao();
        // findDelAll supplies the rows to delete on the server; each goes through delete, the same
        // path as a delete made by the user.
        final List<Bean> delAll = calendarDao.findDelAll();
        // syncCallbacksDone counts finished delete callbacks, success or error; the adds start only
        // when it equals the number of pending deletes.
        syncCallbacksDone = 0;

        // With nothing to delete, the adds start at once.
        if (delAll.size() == 0) {
            //同步本地增加数据到后台
            syncLocalAddData();
        }else {
            // All delete requests start together; the order of their callbacks isn't fixed, which
            // is why a count is used instead of the last loop pass.
            for (final Bean bean : delAll) {
                delete(bean, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        syncCallbacksDone++;
                        // Only the callback that brings the count to the size of the list starts
                        // the adds, so they start at most once.
                        if (syncCallbacksDone == delAll.size()) {
                            //同步本地增加数据到后台
                            syncLocalAddData();
                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        syncCallbacksDone++;
                        if (syncCallbacksDone == delAll.size()) {
                            //同步本地增加数据到后台
                            syncLocalAddData();
                        }
                    }
                });
            }
        }

    }

    /**
     * 同步本地添加数据到后台
     */
    private static void syncLocalAddData() {
        //取得所有本地添加数据
        CalendarDao calendarDao = new CalendarDao();
        // findAddAll supplies the locally added rows to push to the server.
        final List<Bean> addAll = calendarDao.findAddAll();
        // syncCallbacksDone is reset here and counts save callbacks; nothing in this method waits on
        // it.
        syncCallbacksDone = 0;
        //取得所有要添加的bean
        for (final Bean bean : addAll) {
            // Each bean has its own try/catch, so an exception on one bean is printed and the loop
            // moves on to the next.
            try {
                // The photo's file name and the CAL_ID give the path of the cached thumbnail,
                // which is then uploaded with no extra parameters.
                String fileName = EditorFileUtils.getFileName(bean.getStr("CAL_PHOTO"));

                //获取日程的缓存路径
                String filePath = ConstantUtil.getFilePath("CC_OPEN_CAL", bean.getStr("CAL_ID"), fileName);

                //上传缩略图，没有额外的参数传输
                ShortConnection.uploadFile(filePath, null, new HttpPostProgressHandler() {
                    @Override
                    public void onProgress(long valueProgress) {

                    }

                    @Override
                    public void onSuccess(OutBean outBean) {

                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }

                });
                // The save starts right after the upload is started, without waiting for it; true
                // means each save sends SAVECALCOMPLETED.
                save(bean, true, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        syncCallbacksDone++;
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        syncCallbacksDone++;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解决冲突后删除老数据
     *
     * @param calBean
     */

    public static void delConflictData(Bean calBean) {
        // Removes the row from the local store only; nothing is sent to the server.
        CalendarDao calendarDao = new CalendarDao();
        calendarDao.delete(calBean.getStr("CAL_ID"));
    }

    /**
     * 查询代理的数据
     *
     * @param s_user 代理人（AGENT_USER）
     * @param agentUser 创建人（S_USER）
     * @return
     */
    public static List<Bean> findAgentData(String s_user, String agentUser) {
        // Local query only; returns the stored rows for the given pair of users, ordered by start
        // time.
        CalendarDao calendarDao = new CalendarDao();
        SqlBean sqlBean = new SqlBean();
        // s_user is matched against AGENT_USER and agentUser against S_USER, both with and.
        sqlBean.and("AGENT_USER", s_user);
        sqlBean.and("S_USER", agentUser);
        // Ascending by CAL_START_TIME, which puts the earliest event first.
        sqlBean.asc("CAL_START_TIME");
        return calendarDao.finds(sqlBean);
    }

    /*
     * 传入bean，获取日期数组，这里返回的就是开始和结束时间中间的日子
     * 例如开始日期08号,结束日期10号，那么结果就是08,09,10的日期格式(格式yyyy-MM-dd)
     */
    public static void getResultList(Bean calBean, List<String> resultList) {
        // Adds to resultList each yyyy-MM-dd day from the event's start to its end, skipping days
        // already there. Calling it for several beans builds the union of their days.
        try {
            SimpleDateFormat smdf = new SimpleDateFormat("yyyy-MM-dd");
            // The start day is added before the loop, so an event whose end is on or before its
            // start still adds its start day.
            String dateTag = calBean.getStr("CAL_START_TIME").substring(0, 10);
            if (!resultList.contains(dateTag)) {
                resultList.add(dateTag);
            }
            Date beginDate = DateUtils.stringToDate(calBean.getStr("CAL_START_TIME").substring(0, 10));
            Date endDate = DateUtils.stringToDate(calBean.getStr("CAL_END_TIME").substring(0, 10));
            // The number of days to step past the start. A start and end one day apart add one
            // more day.
            int length = DateUtils.diffWithDays(endDate, beginDate);
            for (int i = 0; i < length; i++) {
                Calendar c = Calendar.getInstance();
                // The last day written is parsed again and moved on one day, so each pass builds
                // on the previous one.
                c.setTime(smdf.parse(dateTag));
                c.add(Calendar.DATE, 1);
                Date resultDate = c.getTime();
                String endDateTag = smdf.format(resultDate);
                dateTag = endDateTag;
                // Checking contains keeps days that are already there from being added twice when
                // lists are merged. Any parse error is printed, and the days added before it stay
                // in the list.
                if (!resultList.contains(endDateTag)) {
                    resultList.add(endDateTag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
