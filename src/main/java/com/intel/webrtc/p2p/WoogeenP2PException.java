/*
 * Exception for P2P server errors that carries a numeric error Code next to its message. The
 * nested Code enum maps each constant to an int and back. Any number it does not list becomes
 * P2P_CODE_UNKNOWN.
 */
package com.intel.webrtc.p2p;

import com.intel.webrtc.base.WoogeenException;

/**
 * A WoogeenP2PException represents the P2P server related error.
 *
 */
public class WoogeenP2PException extends WoogeenException {

    private Code code;

    public WoogeenP2PException(String msg, Code code) {
        super(msg);
        this.code = code;
    }

    /**
     * The message is code.toString(). Code does not override toString, so this is the constant
     * name, e.g. "P2P_CONN_AUTH_FAILED".
     */
    public WoogeenP2PException(Code code) {
        super(code.toString());
        this.code = code;
    }

    /**
     * The error code of the exception.
     * @return the error code.
     */
    public Code getCode() {
        return code;
    }

    public enum Code {
        P2P_CONN_SERVER_UNKNOWN(2100),
        P2P_CONN_SERVER_NOT_SUPPORTED(2103),
        P2P_CONN_CLIENT_NOT_INITIALIZED(2111),
        P2P_CONN_AUTH_FAILED(2121),
        P2P_MESSAGING_TARGET_UNREACHABLE(2201),
        P2P_CLIENT_INVALID_STATE(2403),

        P2P_CODE_UNKNOWN(9999);

        private final int value;

        private Code(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String) to look up by number. For example, 2121 gives
         * P2P_CONN_AUTH_FAILED and 1234 falls to P2P_CODE_UNKNOWN, so getValue() of any constant
         * passed back here returns that constant.
         */
        public static Code valueOf(int code) {
            switch (code) {
                case 2100:
                    return P2P_CONN_SERVER_UNKNOWN;
                case 2103:
                    return P2P_CONN_SERVER_NOT_SUPPORTED;
                case 2111:
                    return P2P_CONN_CLIENT_NOT_INITIALIZED;
                case 2121:
                    return P2P_CONN_AUTH_FAILED;
                case 2201:
                    return P2P_MESSAGING_TARGET_UNREACHABLE;
                case 2403:
                    return P2P_CLIENT_INVALID_STATE;
                default:
                    return P2P_CODE_UNKNOWN;
            }
        }

        public int getValue() {
            return value;
        }

    }

}
