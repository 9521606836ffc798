/*
 * Base class for message bodies. It links each body to its EMMessage, its conversation and a map
 * of timers, and supplies default menu items and null media, text and title. Subclasses define the
 * type, a digest and toSerialized. getMessageHeader gives the type plus "::" for bodies that
 * serialize as raw text.
 */
package com.melmeza.function.body;

import android.os.Parcelable;

import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.MessageBodyAbs;

import java.util.Map;
import java.util.Timer;

public abstract class MessageBody implements Parcelable, MessageBodyAbs {
    private static final String TAG = MessageBody.class.getSimpleName();
    /**
     * Default menu of TRANS, DELETE and MORE; subclasses override it to add or drop entries.
     */
    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[]{EMMenu.Type.TRANS, EMMenu.Type.DELETE, EMMenu.Type.MORE};
    }

    private EMMessage emMessage = null;
    private EMConversation conversation = null;
    private static final long SEND_DATA_TIME_OUT = 10000l;
    private Map<String, java.util.Timer> timers = null;

    /**
     * Needs setEMMessage first; with no message attached the call fails on null.
     */
    @Override
    public boolean isReceived() {
        boolean isReceived = (getEMMessage().getDirect() == EMMessage.Direct.RECEIVE);
        return isReceived;
    }

    @Override
    public String getMedia() {
        return null;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public EMMessage getEMMessage() {
        return emMessage;
    }

    @Override
    public void setEMMessage(EMMessage message) {
        this.emMessage = message;
    }

    @Override
    public EMConversation getConversation() {
        return conversation;
    }

    @Override
    public void setConversation(EMConversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Returns the map that setTimers stored, or null before it is set.
     */
    @Override
    public Map<String, Timer> getTimers() {
        return timers;
    }

    @Override
    public void setTimers(Map<String, Timer> timers) {
        this.timers = timers;
    }

    /**
     * Reads a string resource through the application context held by EchatAppUtil, so static code
     * can use it.
     */
    static protected String getString(int id) {
        return EchatAppUtil.getAppContext().getResources().getString(id);
    }

    public String getMessageHeader() {
        return getType() + "::";
    }

    public abstract String getDigest();

    public abstract String toSerialized(boolean isSend);

    boolean isOnLongClick=false;



}
