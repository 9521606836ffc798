/*
 * Feeds an expandable list of calendar entries: each group is a header string from parents, and
 * its children are the Bean entries that map holds under that same string. Group rows show the
 * header and turn red when it begins with today's yyyy-MM-dd date. Child rows wrap the bean in
 * RHCalendar, and getShowTime turns the entry's start and end times into the range to show for the
 * group's day; when it returns null, getView falls back to the raw clock times. The entry's
 * category decides which time, avatar and name views show, and a HAS_SYNC value of "2" shows a
 * failure icon whose click goes to the registered MsgFailListener.
 */
package com.melmeza.cochat.calendar.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.log.WriteErrorLogUtil;
import com.melmeza.base.utils.CalendarUtil;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.manager.CalenSetValMgr;
import com.melmeza.function.calendar.manager.UiTag;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;
import com.melmeza.function.utils.FileUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class AgentedAdapter extends BaseExpandableListAdapter {
    /**
     * Set through setOnMsgFailListner; while it is null, clicks on the failure icon do nothing.
     */
    private MsgFailListener msgListner;
    /**
     * Bean key read by getView; only the value "2" makes the failure icon visible.
     */
    public static final String HAS_SYNC = "HAS_SYNC";
    /**
     * The list and map are kept by reference, not copied. Every string in parents needs an entry
     * in map, because the child methods call size and get on that entry directly.
     */
    public AgentedAdapter(List<String> parents,
                          Map<String, List<Bean>> map, Context context) {
        this.parents = parents;
        this.map = map;
        this.context = context;
    }

    List<String> parents = null;
    Map<String, List<Bean>> map = null;
    Context context = null;

    @Override
    public int getGroupCount() {
        return parents.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A position past the end of parents reports no children instead of failing on the list
        // lookup.
        if(groupPosition>=parents.size())
        {
            return 0;
        }
        String key = parents.get(groupPosition);
        return map.get(key).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parents.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key = parents.get(groupPosition);
        return map.get(key).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are the bare positions, so child ids repeat from one group to the next.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // Only a missing row is inflated; a recycled row is reused and just gets new text and a
        // new color.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_time, null);

        }
        String header = parents.get(groupPosition);
        TextView textView =  (TextView) convertView.findViewById(R.id.row_time);

        textView.setText(header);
        // Today's date is read again on each bind, so after the day changes headers switch color
        // the next time the list redraws.
        GregorianCalendar today = new GregorianCalendar();
        today.setTimeInMillis(System.currentTimeMillis());
        String strToday = DateUtils.longToStr(today.getTimeInMillis(), "yyyy-MM-dd");
        // The header only has to start with the yyyy-MM-dd string, so a header with more text
        // after the date still counts as today.
        if(header.startsWith(strToday)){
            textView.setTextColor(context.getResources().getColor(R.color.red));
        }else{
            textView.setTextColor(context.getResources().getColor(R.color.gray_9));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, final ViewGroup parent) {
        String key = parents.get(groupPosition);
        final Bean bean = map.get(key).get(childPosition);
        // The group header doubles as the day being shown; getShowTime reads its first 10
        // characters as that date.
        String currentTime = parents.get(groupPosition);

        return getView(context, bean, convertView, currentTime);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Binds one entry row. The holder comes from the view's tag, and a view without one, including
     * one just inflated above, is replaced by a new inflation whose views are looked up once and
     * stored in a new UserViewHolder.
     */
    private View getView(final Context context, final Bean bean, View convertView, String currentTime)
    {

        RHCalendar rhCalendar = new RHCalendar(bean);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_agent_calendar, null);
        }
        AgentedAdapter.UserViewHolder userholder = null;
        if (convertView != null) {
            userholder = (AgentedAdapter.UserViewHolder) convertView.getTag();
        }
        if (userholder == null) {
            convertView = View.inflate(context, R.layout.row_agent_calendar, null);
            userholder = new AgentedAdapter.UserViewHolder();
            convertView.setTag(userholder);
            userholder.llNamePic = (RelativeLayout)convertView.findViewById(R.id.ll_name_pic);
            userholder.llNameTime = (RelativeLayout)convertView.findViewById(R.id.ll_name_time);
            userholder.ivAvater = (CircleImageView) convertView.findViewById(R.id.iv_avater);
            userholder.msg_fail = (ImageView) convertView.findViewById(R.id.msg_fail);
            userholder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            userholder.heander = (TextView) convertView.findViewById(R.id.row_time);
            userholder.timetop = (TextView) convertView.findViewById(R.id.row_time_top);
            userholder.timebottom = (TextView) convertView.findViewById(R.id.time_bottom2);
            userholder.rowTimeWeek = (TextView) convertView.findViewById(R.id.row_time_week);
            userholder.tvItemTime = (TextView) convertView.findViewById(R.id.tv_item_time);
            userholder.tvOtherTime = (TextView) convertView.findViewById(R.id.tv_other_time);
            userholder.tvDayTime = (TextView) convertView.findViewById(R.id.tv_day_time);
            userholder.ivCalItemPic = (ImageView)convertView.findViewById(R.id.iv_cal_item_pic);
            userholder.rowTextContent = (TextView) convertView.findViewById(R.id.row_text_content);
            userholder.rowTimeTop2 = (TextView) convertView
                    .findViewById(R.id.row_time_top2);
        }
        // The small picture is first looked for as a file saved under the CC_OPEN_CAL folder for
        // this entry's id. Only when that gives no bitmap and the picture is a server file is it
        // fetched remotely, with ?size=300 appended to the URL.
        if(!TextUtils.isEmpty(rhCalendar.smallPic)){
            String calPic = rhCalendar.smallPic;
            // Server paths are turned into an http URL first, so the file name and the remote
            // fetch both use that URL.
            if(FileUtils.isServerFile(calPic)){
                calPic = FileUtils.transHttpUrl(calPic);
            }
            String fileName = EditorFileUtils.getFileName(calPic);
            String filePath = ConstantUtil.getFilePath("CC_OPEN_CAL", rhCalendar.id,
                    fileName);
            Bitmap bitmap = EditorFileUtils.compressBitmap(context, filePath);
            if(bitmap == null && EditorFileUtils.isServerFile(calPic)){
                ImageLoaderService.getInstance().
                        displayImage(calPic+"?size=300", userholder.ivCalItemPic,
                                ImagebaseUtils.getDefaultOptions(),
                                ImageLoaderParam.getDefaultImageParam());
            }else{
                // When no local bitmap exists and the path is not a server file, bitmap is null
                // here and the image view is cleared.
                userholder.ivCalItemPic.setImageBitmap(bitmap);
            }
            userholder.ivCalItemPic.setVisibility(View.VISIBLE);
        }else{
            userholder.ivCalItemPic.setVisibility(View.GONE);
        }

        // llNameTime is hidden on every bind, whatever the category.
        userholder.llNameTime.setVisibility(View.GONE);

        // Any exception in the time and date steps is logged, and the rest of the row is still
        // bound. Views that were not yet set keep whatever a recycled row held.
        try {
            String s = getShowTime(context, rhCalendar, currentTime);
            // tvOtherTime gets the computed range as it is, even when it is null, while tvItemTime
            // falls back to the raw clock times below.
            userholder.tvOtherTime.setText(s);
            if (s != null) {
                userholder.tvItemTime.setText(s);
            } else {
                // Index 11 skips a "yyyy-MM-dd " prefix, so a start of the form "yyyy-MM-dd HH:mm"
                // yields "HH:mm", and the row reads "HH:mm ~ HH:mm".
                String startItemtime = rhCalendar.startTime.substring(11,
                        rhCalendar.startTime.length());
                String endItemtime = rhCalendar.endTime.substring(11,
                        rhCalendar.endTime.length());
                String itemTime = startItemtime + " ~ " + endItemtime;
                userholder.tvItemTime.setText(itemTime);
            }
            // The first 10 characters of SMTIME are parsed as a date and shown in tvDayTime as
            // month and day.
            Date date = DateUtils.stringToDate(rhCalendar.SMTIME.substring(0, 10));
            SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");
            String dateStr = formatter.format(date);
            userholder.tvDayTime.setText(dateStr);
            userholder.timebottom.setVisibility(View.GONE);
            userholder.timetop.setVisibility(View.GONE);
        } catch (Exception e) {
            WriteErrorLogUtil.writeErrorLog(e);
        }
        userholder.tvName.setText(rhCalendar.userName);
        userholder.rowTextContent.setText(rhCalendar.title);
        userholder.rowTimeTop2.setText(CalenSetValMgr.getConJson(rhCalendar.getBean()));
        String uri = ImagebaseUtils.getUserIconUrl(rhCalendar.userId);
        ImageLoaderService.getInstance().displayImage(uri, userholder.ivAvater, ImagebaseUtils.getUserImageOptions(
                rhCalendar.userName, userholder.ivAvater, BuildConfig.userImageOptionsShowtextNum.intValue()), ImageLoaderParam.getIconImageParam());
        //============判断日程的种类，是自己的还是分享，共享============================
        String category = rhCalendar.category;
        if(StringUtils.isNotEmpty(category) && category.equals("1")){//自己的，显示上午，下午......
            userholder.tvOtherTime.setVisibility(View.VISIBLE);
            userholder.ivAvater.setVisibility(View.GONE);
            userholder.tvName.setVisibility(View.GONE);
            userholder.tvItemTime.setVisibility(View.GONE);
        }else if(StringUtils.isNotEmpty(category) && category.equals("2")){//分享，显示圆头像和时间段
            userholder.ivAvater.setVisibility(View.VISIBLE);
            userholder.tvName.setVisibility(View.VISIBLE);
            userholder.tvItemTime.setVisibility(View.VISIBLE);
            userholder.tvOtherTime.setVisibility(View.GONE);
            // For shared entries, the day label shows only while UiTag.WEEKORMOUTHBOOLEAN is true.
            if(UiTag.WEEKORMOUTHBOOLEAN){
                userholder.tvDayTime.setVisibility(View.VISIBLE);
            }else{
                userholder.tvDayTime.setVisibility(View.GONE);
            }

        }else {
            // Any other category, including an empty one, is shown the same way as "1".
            userholder.tvOtherTime.setVisibility(View.VISIBLE);
            userholder.ivAvater.setVisibility(View.GONE);
            userholder.tvName.setVisibility(View.GONE);
            userholder.tvItemTime.setVisibility(View.GONE);
        }
        if (rhCalendar.getBean().getStr(HAS_SYNC).equals("2")) {
            userholder.msg_fail.setVisibility(View.VISIBLE);
        }else {
            userholder.msg_fail.setVisibility(View.GONE);
        }
        // A new listener is set on each bind so the click passes this row's bean, not the bean a
        // recycled view showed before.
        userholder.msg_fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgListner != null) {
                    msgListner.onMsgFail(bean);
                }
            }
        });

        return convertView;
    }

    /**
     * 获取日程在当前日期下要显示的时间段
     *
     * @param context
     * @param rhCalendar
     * @param currentTime
     * @return
     */
    private String getShowTime(Context context,
                               RHCalendar rhCalendar, String currentTime) {
        String showTime = null;
        try {
            // An all-day entry shows the all-day text on any day, and the start and end times are
            // not read.
            if (rhCalendar.fullDay.equals("1")) {
                showTime = context.getString(com.melmeza.base.R.string.allday);
            } else {
                String starttimestr = rhCalendar.startTime;
                String endtimestr = rhCalendar.endTime;
                // Days are compared as the year times 1000 plus the CalendarUtil.getDayOfYear
                // value, so they keep their order across years. For an entry from 09:30
                // on its first day to 11:00 two days later, the first day's header gives "09:30 ~
                // 23:59", the last day's gives "00:00 ~ 11:00", and the day between gives the
                // all-day text.
                int endDay = getDayKey(endtimestr);
                int currentDay = getDayKey(currentTime
                        .substring(0, 10));
                int startDay = getDayKey(starttimestr);
                if (startDay < endDay) {
                    if (currentDay == startDay) {
                        EMLog.i("showTime", "当前日期是日程的开始的一天");
                        showTime = starttimestr.substring(11,
                                starttimestr.length()) + " ~ 23:59";
                    } else if (currentDay == endDay) {
                        EMLog.i("showTime", "当前日期是日程的结束的一天");
                        showTime = "00:00 ~ "
                                + endtimestr.substring(11, endtimestr
                                .length());
                    } else if (currentDay > startDay
                            && currentDay < endDay) {
                        EMLog.i("showTime", "当前日期显示为全天");
                        showTime = context.getString(com.melmeza.base.R.string.allday);
                    } else {
                        // A viewed day outside the entry's span throws and catches at once, only
                        // printing the trace, so showTime stays null and the caller falls back to
                        // raw times.
                        try {
                            throw new Exception("当前日期没有此日程");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (startDay == endDay) {

                    // A single-day entry gets its own start and end clock times only on that day;
                    // on any other day showTime stays null.
                    if (startDay == currentDay) {
                        try {
                            EMLog.i("showTime", "此日程的开始日期和结束日期在同一天");
                            showTime = starttimestr.substring(11,
                                    starttimestr.length())
                                    + " ~ "
                                    + endtimestr.substring(11,
                                    endtimestr.length());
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
                    // An end day before the start day also leaves showTime null.
                    try {
                        throw new Exception("日程结束时间不能在开始时间之前");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            // Any failure while reading or cutting the strings, such as a null fullDay or a time
            // too short for substring, ends here and also returns null.
            e.printStackTrace();
        }

        return showTime;
    }

    /**
     * Expects the string to start with four year digits. A day of year never reaches 1000, so day
     * 366 of one year gives year*1000+366, which stays below year*1000+1001 for day 1 of the next
     * year.
     */
    private static int getDayKey(String time) {
        return Integer.parseInt(time.substring(0, 4)) * 1000
                + CalendarUtil.getDayOfYear(time);
    }

    /**
     * Views of one entry row, looked up once and kept as the row's tag so that recycled rows skip
     * findViewById.
     */
    public static class UserViewHolder {
        public CircleImageView ivAvater;
        public ImageView msg_fail;
        public TextView tvName;
        //日程item
        public TextView rowTimeWeek;
        public TextView rowTextContent;
        public TextView rowTimeTop2;
        public TextView tvItemTime;//分享日程显示的时间
        public TextView tvOtherTime;//其他全天跨天等，自己创建的(局部)日程，显示的时间
        public TextView tvDayTime;//日程天数显示在头像的右下角
        public ImageView ivCalItemPic;
        //tab_top
        public TextView heander;
        public TextView timetop;
        public TextView timebottom;
        public RelativeLayout llNamePic;
        public RelativeLayout llNameTime;

    }

    /**
     * Replaces any earlier listener; passing null makes clicks on the failure icon do nothing.
     */
    public void setOnMsgFailListner(MsgFailListener listner) {
        this.msgListner = listner;
    }

    public interface MsgFailListener {
        void onMsgFail(Bean bean);
    }


}
