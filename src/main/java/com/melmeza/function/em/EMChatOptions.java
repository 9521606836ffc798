/*
 * Holds option values as plain fields with setters and a few getters, and does no work of its own.
 * Until HXSDKHelper sets them, the defaults below apply. The two listeners are only stored here.
 */
package com.melmeza.function.em;

import android.net.Uri;

/**
 * Chat settings filled by HXSDKHelper from the SDK model: new-message sound and vibration, read
 * and delivery acks, roster use, speaker, and the notification text and click listeners.
 */
public class EMChatOptions {

    /**
     * Defaults: sound, vibration, speaker and read acks on, and automatic acceptance of
     * invitations, roster use and delivery acks off.
     */
    private boolean acceptInvitationAlways = false;
    private boolean useRoster = false;
    /**
     * notifyBySoundAndVibrate is a separate switch from noticedBySound and noticedByVibrate, each
     * with its own setter.
     */
    private boolean notifyBySoundAndVibrate = true;
    private boolean noticedBySound = true;
    private boolean noticedByVibrate = true;
    private boolean useSpeaker = true;
    private boolean requireAck = true;
    private boolean requireDeliveryAck = false;
    /** Ringtone of new-message notifications; null means the system default. */
    private Uri notifyRingUri = null;
    private OnMessageNotifyListener notifyListener;
    private OnNotificationClickListener notificationClickListener;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setUseRoster(boolean value) {
        useRoster = value;
    }

    public boolean getNotifyBySoundAndVibrate() {
        return notifyBySoundAndVibrate;
    }

    public void setNotifyBySoundAndVibrate(boolean value) {
        notifyBySoundAndVibrate = value;
    }

    public boolean getNoticedBySound() {
        return noticedBySound;
    }

    public void setNoticeBySound(boolean value) {
        noticedBySound = value;
    }

    public void setNoticedByVibrate(boolean value) {
        noticedByVibrate = value;
    }

    public void setUseSpeaker(boolean value) {
        useSpeaker = value;
    }

    public boolean getRequireAck() {
        return requireAck;
    }

    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public Uri getNotifyRingUri() {
        return notifyRingUri;
    }

    /**
     * The listener is only stored here.
     */
    public void setNotifyText(OnMessageNotifyListener listener) {
        notifyListener = listener;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        notificationClickListener = listener;
    }
}
