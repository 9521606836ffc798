/*
 * Shows a date/time picker dialog whose visible fields and output pattern depend on the dateMode
 * parameter. It returns the formatted choice either to the page callback or as a broadcast.
 * showTimeDialog only stores the context, parameters and callback and opens DialogActivity. The
 * dialog itself is built by show(Context), which reads those stored values. Both dialog buttons
 * post a Dialogevent on EventBus after closing.
 */
package com.melmeza.cochat.webview.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.echat.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.greenrobot.eventbus.EventBus;

public class DateTimeDialogPlugin extends BasePluginImpl {
    public static DateTimeDialogPlugin instance;
    public static String action = "DateTimeDialogPlugin";
    private static Object lock = new Object();
    /**
     * Set by every show call and read later by the confirm handler. On this single instance, a
     * second dialog shown before the first is confirmed changes the first one's output pattern.
     */
    private String back_date_str = "";
    private CallbackContext callbackContext;
    private Bean param;
    private Context context;

    public static DateTimeDialogPlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new DateTimeDialogPlugin();
        }
        return instance;
    }

    /**
     * With nothing stored, this uses an empty Bean and a null callback, so the result goes out as
     * a broadcast.
     */
    public void show(Context context) {
        if (param == null) {
            param = new Bean();
        }
        show(context, param, callbackContext);
    }

    private void show(final Context context, final Bean param, final CallbackContext callback) {
        List<String> list = new ArrayList<String>();
        String DATETIME = "DATETIME";
        String DATETIMEH = "DATETIMEH";
        String DATETIMEHM = "DATETIMEHM";
        String YEAR = "YEAR";
        String MONTH = "MONTH";
        String TIME = "TIME";
        String DATE = "DATE";
        list.add(DATETIME);
        list.add(DATETIMEH);
        list.add(DATETIMEHM);
        list.add(YEAR);
        list.add(MONTH);
        list.add(TIME);
        // A missing or unknown dateMode becomes DATE. DATE is not in the list, but every branch
        // below handles it, so back_date_str is always set.
        if (StringUtils.isEmpty(param.getStr("dateMode"))) {
            param.put("dateMode", "DATE");
        }
        if (!list.contains(param.getStr("dateMode"))) {
            param.put("dateMode", "DATE");
        }
        final String dateMode = param.getStr("dateMode");

        final View view = View.inflate(context, R.layout.activ_addactiv_time_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Both pickers come from the inflated layout by ids from org.xwalk.core.R.
        final DatePicker datePicker = (DatePicker) view.findViewById(org.xwalk.core.R.id.date_picker);
        final TimePicker timePicker = (TimePicker) view.findViewById(org.xwalk.core.R.id.time_picker);
        timePicker.setIs24HourView(true);
        builder.setView(view);
        if (dateMode.equals(DATE)) { // 日期
            back_date_str = "yyyy-MM-dd";
            timePicker.setVisibility(View.GONE);
        } else if (dateMode.equals(DATETIME)) {
            back_date_str = "yyyy-MM-dd HH:mm:ss";
        } else if (dateMode.equals(DATETIMEH)) {
            back_date_str = "yyyy-MM-dd HH";
            // The TimePicker's inner views are reached by child index, and those indices differ
            // between platform layouts, hence the KITKAT split. Two children are hidden, then
            // every child of that group is disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).getChildAt(1).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).getChildAt(2).setVisibility(View.GONE);
                ViewGroup vp = (ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1);
                for (int i = 0; i < vp.getChildCount(); i++) {
                    View child = vp.getChildAt(i);
                    child.setEnabled(false);
                }
            } else {
                ((TextView) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(1)).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(2)).setVisibility(View.GONE);
                ((ViewGroup) ((ViewGroup) timePicker.getChildAt(0)).getChildAt(3)).setVisibility(View.GONE);
                ViewGroup vp = (ViewGroup) timePicker.getChildAt(0);
                for (int i = 0; i < vp.getChildCount(); i++) {
                    View child = vp.getChildAt(i);
                    child.setEnabled(false);
                }
            }
        } else if (dateMode.equals(DATETIMEHM)) {
            back_date_str = "yyyy-MM-dd HH:mm";
        } else if (dateMode.equals(YEAR)) {
            // YEAR hides the second and third children of the date picker's spinner row. MONTH
            // hides only the third.
            back_date_str = "yyyy";
            timePicker.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(1).setVisibility(
                    View.GONE);
            ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(
                    View.GONE);
        } else if (dateMode.equals(MONTH)) {
            back_date_str = "yyyy-MM";
            ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(
                    View.GONE);
            timePicker.setVisibility(View.GONE);

        } else if (dateMode.equals(TIME)) {
            back_date_str = "H:mm";
            datePicker.setVisibility(View.GONE);
        }
        Calendar cal = Calendar.getInstance();
        if (param.isNotEmpty("initDate")) {
            String initdate = param.getStr("initDate");
            String dateFormat = "";
            // The parse pattern is picked by length: 10 characters gives yyyy-MM-dd, 19 gives
            // yyyy-MM-dd HH:mm:ss, and 16 gives yyyy-MM-dd HH:mm. Any other length passes an empty
            // pattern.
            if (initdate.length() == "yyyy-MM-dd".length()) {
                dateFormat = "yyyy-MM-dd";
            } else if (initdate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            } else if (initdate.length() == "yyyy-MM-dd HH:mm".length()) {
                dateFormat = "yyyy-MM-dd HH:mm";
            }
            Date date = DateUtils.StringToDate(param.getStr("initDate"), dateFormat);
            cal.setTime(date);
            // Only the time picker is set here. The date picker takes its day from cal further
            // down, and cal is the current time when no initDate is given.
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }

        // maxDate and minDate use the same length rule as initDate.
        if (param.isNotEmpty("maxDate")) {
            String maxDate = param.getStr("maxDate");
            String dateFormat = "";
            if (maxDate.length() == "yyyy-MM-dd".length()) {
                dateFormat = "yyyy-MM-dd";
            } else if (maxDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            } else if (maxDate.length() == "yyyy-MM-dd HH:mm".length()) {
                dateFormat = "yyyy-MM-dd HH:mm";
            }
            Date date = DateUtils.StringToDate(param.getStr("maxDate"), dateFormat);
            datePicker.setMaxDate(date.getTime());
        }
        if (param.isNotEmpty("minDate")) {
            String minDate = param.getStr("minDate");
            String dateFormat = "";
            if (minDate.length() == "yyyy-MM-dd".length()) {
                dateFormat = "yyyy-MM-dd";
            } else if (minDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            } else if (minDate.length() == "yyyy-MM-dd HH:mm".length()) {
                dateFormat = "yyyy-MM-dd HH:mm";
            }
            Date date = DateUtils.StringToDate(param.getStr("minDate"), dateFormat);

            // If initDate is earlier than minDate, the minimum is lowered to initDate, so the
            // starting day stays inside the allowed range.
            if (param.isNotEmpty("initDate")) {
                Date initdate = DateUtils.stringToDate(param.getStr("initDate"));
                if (initdate.before(date)) {
                    datePicker.setMinDate(initdate.getTime());
                } else {
                    // A failure from setMinDate is logged at debug level and the dialog still
                    // opens.
                    try {
                        datePicker.setMinDate(date.getTime());
                    } catch (Exception e) {
                        EMLog.d("error", e.toString(),e);
                    }
                }
            } else {
                datePicker.setMinDate(date.getTime());
            }

        }
        // Blocking descendant focus keeps the pickers' inner fields from taking focus for text
        // entry.
        datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The null listener means no callback runs while the user scrolls.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 on, the calendar view is hidden, leaving only the spinners.
            datePicker.setCalendarViewShown(false);
        }
        builder.setTitle("设置时间");
        builder.setNeutralButton("取  消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                EventBus.getDefault().post(new Dialogevent());
            }
        });
        builder.setPositiveButton("确  认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The full date and time are always built, whatever the mode, with the hour and
                // minute unpadded: 9 and 5 give "9:5:00". This is reparsed as yyyy-MM-dd HH:mm:ss
                // and formatted with back_date_str, so in TIME mode "H:mm" yields "9:05".
                StringBuffer sb = new StringBuffer();
                sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
                        datePicker.getDayOfMonth()));
                sb.append("  ");
                sb.append(timePicker.getCurrentHour());
                sb.append(":");
                sb.append(timePicker.getCurrentMinute());
                sb.append(":");
                sb.append("00");
                // With no callback, the result is broadcast under the action
                // "DateTimeDialogPlugin" along with param's whattime value.
                if (callback != null) {
                    callback.success(stringDateFormat(sb.toString(), "yyyy-MM-dd " + "HH:mm:ss", back_date_str));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("time", stringDateFormat(sb.toString(), "yyyy-MM-dd " + "HH:mm:ss", back_date_str));
                    intent.putExtra("whattime", param.getStr("whattime"));
                    intent.setAction(action);
                    context.sendBroadcast(intent);
                }
                dialog.cancel();
                // Both buttons post the event after cancel, so listeners learn the dialog closed
                // either way.
                EventBus.getDefault().post(new Dialogevent());
            }
        });
        Dialog dialog = builder.create();

        dialog.getWindow().setWindowAnimations(R.style.datetimeDialog); // 添加动画
        dialog.show();

    }

    /**
     * Request code 0 is used, and overridePendingTransition(0, 0) turns off the switch animation.
     */
    public void showTimeDialog(Activity context, Bean param, CallbackContext callbackContext) {
        this.context = context;
        this.param = param;
        this.callbackContext = callbackContext;
        Intent intent = new Intent(context, DialogActivity.class);
        context.startActivityForResult(intent, 0);
        context.overridePendingTransition(0, 0);
    }

    /**
     * Returns an empty string if parsing or formatting throws.
     */
    public String stringDateFormat(String date, String date_from, String date_to) {
        SimpleDateFormat formatFrom = new SimpleDateFormat(date_from);
        SimpleDateFormat formatTo = new SimpleDateFormat(date_to);
        try {
            Date datefrom = formatFrom.parse(date);
            return formatTo.format(datefrom);
        } catch (Exception e) {
        }
        return "";
    }

}
