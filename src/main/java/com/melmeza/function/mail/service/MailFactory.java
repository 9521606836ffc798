/*
 * Chooses which IMail implementation callers get, returning the result of the chosen manager's
 * getInstance.
 */
package com.melmeza.function.mail.service;

public class MailFactory {

    public static enum MAIL_MGR_TYPE {
        MELMEZA_SERV, MAIL_SERV
    }

    /**
     * With no argument it uses MELMEZA_SERV.
     */
    public static IMail getMaiMgr() {
        return getMaiMgr(MAIL_MGR_TYPE.MELMEZA_SERV);
    }

    /**
     * A null type makes the switch throw NullPointerException; the default branch returns
     * MelmezaMailMgr.
     */
    public static IMail getMaiMgr(MAIL_MGR_TYPE type) {
        IMail mailMgr;
        switch (type) {
            case MELMEZA_SERV:
                mailMgr = MelmezaMailMgr.getInstance();
                break;
            case MAIL_SERV:
                mailMgr = ServerMailMgr.getInstance();
                break;
            default:
                mailMgr = MelmezaMailMgr.getInstance();
                break;
        }
        return mailMgr;
    }


}
