/*
 * Keeps the user's notification, quiet-hours, network and log preferences in the local KeyValueMgr
 * store and syncs the notification ones with the CC_ORG_USER_SETTING service. The getters read
 * stored values and fold most two-state flags into the codes 1 and 2, so setting() uploads a
 * normalized bean built from them. getSetting() does the reverse: it downloads the server copy,
 * overwrites each local key the server returned, and then passes the response on. The quiet-hours
 * window is stored as GMT "HH:mm" strings, seeded on first read by getStartTime/getEndTime and
 * turned into a Date for today by getLocalTimeBegin/End. The remaining calls send the current user
 * code to the device login-log and bound-device services.
 */
package com.melmeza.function.setting.service;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SettingMgr {

    /**
     * Keys used both in the KeyValueMgr store and as field names in the bean exchanged with the
     * settings service.
     */
    public static final String NEW_MSG = "NEW_MSG";
    public static final String MSG_NOT_ALERT = "MSG_NOT_ALERT";
    public static final String NTF_DIS_DTL = "NTF_DIS_DTL";

    public static final String NTF_SOUND = "NTF_SOUND";
    public static final String NTF_SHAKE = "NTF_SHAKE";

    /**
     * Both hold GMT "HH:mm" strings, not local times.
     */
    public static final String R_TIME_START = "R_TIME_START";
    public static final String R_TIME_END = "R_TIME_END";

    private static final String CC_ORG_USER_SETTING = "CC_ORG_USER_SETTING";

    /**
     * Only read and written locally here; setting() does not upload it.
     */
    public static final String USE_PHONE_NETWORK = "USE_PHONE_NETWORK";


    private static final String CC_DEVICE_USER_BIND_CLIENT = "CC_DEVICE_USER_BIND_CLIENT";

    private static final String CC_DEVICE_LOGIN_LOG_CLIENT = "CC_DEVICE_LOGIN_LOG_CLIENT";

    /**
     * Numeric flags come from the normalizing getters, while the two time strings are read
     * straight from the store, so they carry whatever getStartTime/getEndTime or getSetting last
     * saved.
     */
    public static void setting(ShortConnHandler handler) {
        Bean saveBean = new Bean().set(NEW_MSG, getNewMsg()).set(MSG_NOT_ALERT, getMsgNotAlert())
                .set(NTF_DIS_DTL, getNtfDisDtl()).set(NTF_SOUND, getNtfSound()).set(NTF_SHAKE, getNtfShake())
                .set(R_TIME_START, KeyValueMgr.getValue(R_TIME_START))
                .set(R_TIME_END, KeyValueMgr.getValue(R_TIME_END));

        ShortConnection.doAct(CC_ORG_USER_SETTING, "setting", saveBean, handler);
    }

    public static void getSetting(final ShortConnHandler handler, boolean isShowLoading) {
        ShortConnection.doAct(CC_ORG_USER_SETTING, "getSetting", null, new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean outBean) {
                Bean data = (Bean) outBean.getData();
                // These keys are saved as longs so the numeric getters below can read them.
                String[] keys = new String[] { NEW_MSG, MSG_NOT_ALERT, NTF_DIS_DTL, NTF_SOUND, NTF_SHAKE };

                for (String key : keys) {
                    // A key missing or empty in the response leaves the local value as it was.
                    if (data.isNotEmpty(key)) {
                        KeyValueMgr.saveValue(key, data.getLong(key));
                    }
                }

                // String-valued keys; ENABLE_ONLINE_PREVIEW is downloaded here but never uploaded
                // by setting().
                keys = new String[] { R_TIME_START, R_TIME_END,ENABLE_ONLINE_PREVIEW };

                for (String key : keys) {
                    if (data.isNotEmpty(key)) {
                        KeyValueMgr.saveValue(key, data.getStr(key));
                    }
                }

                // The handler is optional and runs only after the store is updated, so it already
                // sees the new values.
                if (handler != null) {
                    handler.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                // On error the local store is left untouched.
                if (handler != null) {
                    handler.onError(outBean);
                }
            }
        });
    }

    /**
     * Defaults to 1, and any value other than 2 becomes 1; for example, a stored 0 or 5 returns 1.
     */
    public static long getNewMsg() {
        long value = KeyValueMgr.getValue(NEW_MSG, 1L);
        if (value != 2L) {
            value = 1L;
        }

        return value;
    }

    /**
     * Returned as stored with default 0; unlike its neighbours it is not folded into 1 or 2.
     */
    public static long getMsgNotAlert() {
        return KeyValueMgr.getValue(MSG_NOT_ALERT, 0L);
    }

    public static long getNtfDisDtl() {
        long value = KeyValueMgr.getValue(NTF_DIS_DTL, 1L);
        if (value != 2L) {
            value = 1L;
        }

        return value;
    }

    /**
     * Here the fold goes the other way: any value other than 1 becomes 2, so a stored 0 returns 2.
     */
    public static long getNtfSound() {
        long value = KeyValueMgr.getValue(NTF_SOUND, 1L);
        if (value != 1L) {
            value = 2L;
        }

        return value;
    }

    public static long getNtfShake() {
        long value = KeyValueMgr.getValue(NTF_SHAKE, 1L);
        if (value != 1L) {
            value = 2L;
        }

        return value;
    }

    public static void getTopLoginLog(ShortConnHandler handler) {
        // The user code comes from the current HxHelper model.
        Bean params = new Bean().set("userCode", HxHelper.getInstance().getModel().getUserCode());
        ShortConnection.doAct(CC_DEVICE_LOGIN_LOG_CLIENT, "getTopLoginLog", params, handler);
    }

    public static void getCommonDeviceList(ShortConnHandler handler) {
        Bean params = new Bean().set("userCode", HxHelper.getInstance().getModel().getUserCode());
        ShortConnection.doAct(CC_DEVICE_USER_BIND_CLIENT, "getDevicesByUser", params, handler);
    }

    public static void deleteCommonDevice(String deviceId, ShortConnHandler handler) {
        Bean params = new Bean().set("userCode", HxHelper.getInstance().getModel().getUserCode()).set("deviceId",
                deviceId);
        ShortConnection.doAct(CC_DEVICE_USER_BIND_CLIENT, "delBoundDevice", params, handler);
    }

    public static int getPhoneNetUseFlag() {
        // Read without folding; savePhoneNetUseFlag is what restricts stored values to 1 or 2.
        return (int) KeyValueMgr.getValue(USE_PHONE_NETWORK, 1L);
    }

    public static void savePhoneNetUseFlag(int value) {
        if (value != 1) {
            value = 2;
        }

        KeyValueMgr.saveValue(USE_PHONE_NETWORK, value);
    }

    public static java.util.Date getLocalTimeBegin() {
        // The local calendar date is paired with the stored GMT time and parsed as a GMT instant.
        // For example, "14:00" on a UTC+8 device gives 22:00 local on today's date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = new Date();
            String str = sdf1.format(date) + " " + getStartTime() + " GMT";
            Date d = sdf.parse(str);
            Date localtime = getLocalTime(TimeZone.getDefault().getID(), d);
            return localtime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static java.util.Date getLocalTimeEnd() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = new Date();
            String str = sdf1.format(date) + " " + getEndTime() + " GMT";
            Date d = sdf.parse(str);
            Date localtime = getLocalTime(TimeZone.getDefault().getID(), d);
            return localtime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Defaults to 22:00 local time, stored as a GMT "HH:mm" string
    public static String getStartTime() {
        // The deprecated setters work in the default time zone on today's date, so the default is
        // 22:00 wherever the device is.
        Date date = new Date();
        date.setHours(22);
        date.setMinutes(0);
        date.setSeconds(0);
        // The default is seeded only when the key is empty, so later calls return the stored GMT
        // value even if the device zone has changed.
        if (StringUtils.isEmpty(KeyValueMgr.getValue(R_TIME_START))) {
            KeyValueMgr.saveValue(R_TIME_START, getGMT(date));
        }

        return KeyValueMgr.getValue(R_TIME_START);
    }

    // Defaults to 08:00 local time, stored as a GMT "HH:mm" string
    public static String getEndTime() {
        Date date = new Date();
        date.setHours(8);
        date.setMinutes(0);
        date.setSeconds(0);
        if (StringUtils.isEmpty(KeyValueMgr.getValue(R_TIME_END))) {
            KeyValueMgr.saveValue(R_TIME_END, getGMT(date));
        }

        return KeyValueMgr.getValue(R_TIME_END);
    }

    public static Date getLocalTime(String Oldtimezone, Date oldtime) {

        // Each field is read in the given zone, then the string is rebuilt without zero padding;
        // for example, 9:05 on day 3 of month 5 becomes "-5-3 9:5:0".
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(Oldtimezone));
        cal.setTime(oldtime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int secoud = cal.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder().append(year).append('-').append(month).append('-').append(day)
                .append(' ').append(hour).append(':').append(minute).append(':').append(secoud);

        String date = sb.toString();

        // The rebuilt string is parsed in the default zone. Single-digit fields are accepted, and
        // parsing stops after the minutes, so the seconds are ignored. With the default zone,
        // which both callers pass, the result is the same instant to the minute.
        return getDateFromString(date, "yyyy-MM-dd HH:mm");
    }

    public static String getGMT(Date date) {
        // Only hour and minute are kept, rendered in GMT; the US locale keeps the digits ASCII.
        // For example, 22:00 on a UTC+8 device gives "14:00".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Returns null instead of throwing when the text does not match the pattern.
     */
    public static Date getDateFromString(String date, String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.parse(date);
        } catch (Exception e) {
        }
        return null;
    }

    public static final String SEL_LOG_LEVEL_BTN_ID = "SEL_LOG_LEVEL_BTN_ID";

    public static final String OUTPUT_LOG_TO_FILE = "OUTPUT_LOG_TO_FILE";

    /**
     * Defaults to 2, and any value other than 1 becomes 2.
     */
    public static long getLogToFile() {
        long value = KeyValueMgr.getValue(OUTPUT_LOG_TO_FILE, 2L);

        if (value != 1) {
            value = 2;
        }

        return value;
    }

    public static long getSelLogLevelBtnId() {
        // Returned as stored with default 0.
        return KeyValueMgr.getValue(SEL_LOG_LEVEL_BTN_ID, 0L);
    }

    /**
     * Only downloaded by getSetting as a string; this class has no getter for it.
     */
    public static final String ENABLE_ONLINE_PREVIEW = "ENABLE_ONLINE_PREVIEW";

}
