/*
 * Single shared entry point between callers and RedFlagEventDao. save writes an event under its
 * app code together with its category, clearUnread and clearRedFlagAndUserCode write only the
 * changed columns onto a row that already exists, and delete removes the row. Every change ends in
 * notifyChange, which sends the broadcast through the application context. find wraps the stored
 * bean as an EMRedFlagEvent.
 */
package com.melmeza.function.dis;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dao.RedFlagEventDao;

/**
 * Red-dot and unread badges of the apps, one event per app code, kept in red_flag_event. Every
 * change is broadcast as "red_falg_event" with the event's CATEGORY and APP_CODE, so the screens
 * of that category redraw their badges.
 */
public class RedFlagEventMgr {

    public static final String MOMENTS_CODE = "MOMENTS";
    public static final String VERSION_CODE = "VERSION";

    private static final String ACTION_RED_FLAG_EVENT = "red_falg_event";

    private static final String ID = "ID";
    private static final String USER_CODE = "USER_CODE";
    private static final int RED_FLAG_OFF = 2;

    private static RedFlagEventMgr instance = new RedFlagEventMgr();

    private final RedFlagEventDao dao = new RedFlagEventDao();

    public static RedFlagEventMgr instance() {
        return instance;
    }

    /**
     * Stores the event under its APP_CODE, merged into what is stored for that app, in the given
     * category.
     */
    public void save(Bean event, String category) {
        String appCode = event.getStr(EMRedFlagEvent.APP_CODE);
        Bean saveBean = new Bean(event);
        // The row ID is the app code, so find, delete and update reach this row by app code alone,
        // and a second save for the same app writes the same row.
        saveBean.set(ID, appCode);
        saveBean.set(EMRedFlagEvent.CATEGORY, category);
        dao.save(saveBean);
        notifyChange(category, appCode);
    }

    /** The event of the app, or null. */
    public EMRedFlagEvent find(String appCode) {
        Bean bean = dao.find(appCode);
        if (bean == null) {
            return null;
        }
        return new EMRedFlagEvent(bean);
    }

    public EMRedFlagEvent getRedFlagEventByApp(EMAppDef appDef) {
        return find(appDef.getCode());
    }

    public void delete(String category, String appCode) {
        dao.delete(appCode);
        notifyChange(category, appCode);
    }

    /** Sets the unread count of the app to 0; its red dot stays. */
    public void clearUnread(String appCode) {
        update(appCode, new Bean().set(EMRedFlagEvent.UNREAD, 0));
    }

    /** Turns the red dot of the app off and forgets who raised it; the unread count stays. */
    public void clearRedFlagAndUserCode(String appCode) {
        update(appCode, new Bean().set(EMRedFlagEvent.RED_FLAG, RED_FLAG_OFF).set(USER_CODE, ""));
    }

    private void update(String appCode, Bean values) {
        Bean stored = dao.find(appCode);
        // With no stored row, nothing is written and nothing is broadcast, so clearing the badge
        // of an app that was never saved creates no row.
        if (stored == null) {
            return;
        }
        values.set(ID, appCode);
        // values holds only the changed columns plus ID. It relies on the same merge as save, so
        // the other columns of the row stay as they are.
        dao.save(values);
        // The callers of update pass only the app code, so the category for the broadcast comes
        // from the stored row.
        notifyChange(stored.getStr(EMRedFlagEvent.CATEGORY), appCode);
    }

    private void notifyChange(String category, String appCode) {
        Intent intent = new Intent(ACTION_RED_FLAG_EVENT);
        intent.putExtra(EMRedFlagEvent.CATEGORY, category);
        intent.putExtra(EMRedFlagEvent.APP_CODE, appCode);
        EchatAppUtil.getAppContext().sendBroadcast(intent);
    }
}
