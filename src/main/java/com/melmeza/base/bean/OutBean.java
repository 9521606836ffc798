/*
 * Wraps a service result as a Bean in which _MSG_ holds a status word, a comma and a text, and
 * _DATA_ holds the payload. setOk and setError write that text, while isOk, isOkOrWarn and isError
 * read it back through hasStatus. getRealErrorMsg strips the prefix to leave the message alone.
 * put and set are overridden only to return OutBean, so calls chain, e.g. new
 * OutBean().setOk().setData(list).
 */
package com.melmeza.base.bean;

import java.util.List;
import java.util.Map;

/**
 * Result of a service call: the status text in _MSG_ ("OK,...", "WARN,...", "ERROR,...") and the
 * payload in _DATA_, next to the other keys of the server's answer.
 */
public class OutBean extends Bean {

    private static final long serialVersionUID = 1L;

    /** Status and message text, "OK,text" / "WARN,text" / "ERROR,text". */
    private static final String MSG = "_MSG_";
    /** The payload: a bean, a list or a text. */
    private static final String DATA = "_DATA_";

    private static final String OK = "OK";
    private static final String WARN = "WARN";
    private static final String ERROR = "ERROR";

    private static final String SEPARATOR = ",";

    private int statusCode;

    public OutBean() {
        super();
    }

    public OutBean(Map<?, ?> bean) {
        super(bean);
    }

    @Override
    public OutBean put(Object key, Object value) {
        super.put(key, value);
        return this;
    }

    @Override
    public OutBean set(Object key, Object value) {
        super.set(key, value);
        return this;
    }

    public OutBean setOk() {
        return setOk("");
    }

    public OutBean setOk(String msg) {
        // A null msg becomes "", so the stored text is "OK," rather than "OK,null".
        return set(MSG, OK + SEPARATOR + (msg == null ? "" : msg));
    }

    public OutBean setError() {
        return setError("");
    }

    public OutBean setError(String msg) {
        // Same rule as setOk: setError(null) stores "ERROR,".
        return set(MSG, ERROR + SEPARATOR + (msg == null ? "" : msg));
    }

    /**
     * Sets the whole _MSG_ text, status prefix included.
     */
    public void setMsg(String msg) {
        set(MSG, msg);
    }

    /**
     * The whole _MSG_ text, status prefix included.
     */
    public String getMsg() {
        return getStr(MSG);
    }

    public boolean isOk() {
        return hasStatus(OK);
    }

    public boolean isOkOrWarn() {
        return hasStatus(OK) || hasStatus(WARN);
    }

    public boolean isError() {
        return hasStatus(ERROR);
    }

    /**
     * The message text without the status prefix, e.g. "text" for "ERROR,text".
     */
    public String getRealErrorMsg() {
        String msg = getMsg();
        // Tries each status in turn. For "WARN,busy" the WARN test matches and substring(5)
        // returns "busy".
        for (String status : new String[]{OK, WARN, ERROR}) {
            if (msg.startsWith(status + SEPARATOR)) {
                return msg.substring(status.length() + SEPARATOR.length());
            }
        }
        // A text without a known prefix, such as "done" or the bare word "ERROR", is returned
        // unchanged.
        return msg;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Object getData() {
        Object data = get(DATA);
        // A plain Map stored under _DATA_ is handed out through getBean(DATA) instead of as the
        // raw map. A Bean, a list, a text or null is returned exactly as stored.
        if (data instanceof Map && !(data instanceof Bean)) {
            return getBean(DATA);
        }
        return data;
    }

    public OutBean setData(Object data) {
        return set(DATA, data);
    }

    public List<Bean> getDataList() {
        return getList(DATA);
    }

    public OutBean setDataList(List<? extends Bean> dataList) {
        return set(DATA, dataList);
    }

    private boolean hasStatus(String status) {
        String msg = getMsg();
        // Matches the bare word as well as the word followed by a comma, so "OK" and "OK,saved"
        // both pass while "OKAY" passes neither test.
        return msg.equals(status) || msg.startsWith(status + SEPARATOR);
    }
}
