/*
 * Holds the fields of one invitation, set through its setters. The status takes one of the two
 * enum states: being invited, or the invitation having been accepted by the other side.
 */
package com.melmeza.function.domain;

/**
 * A friend invitation received by the current user: who sent it, when, why and its state.
 */
public class InviteMessage {

    public enum InviteMesageStatus {
        /** 被邀请 */
        BEINVITEED,
        /** 对方同意了邀请 */
        BEAGREED
    }

    private String from;
    private long time;
    private String reason;
    private InviteMesageStatus status;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setStatus(InviteMesageStatus status) {
        this.status = status;
    }
}
