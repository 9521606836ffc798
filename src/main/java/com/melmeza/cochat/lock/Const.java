/*
 * Shared constants for the gesture (pattern) lock and login: on/off string values, pattern size
 * and failure limits, the lockout time, result codes and the names of stored or passed values.
 */
package com.melmeza.cochat.lock;

/**
 * 锁的常量参数
 */
public class Const {
    /**
     * 手势登陆密码RCU_GESTURE_SWITCH对应的值
     */
    public final static String GESTURE_SWITCH_ON = "YES";
    /**
     * The on and off values are the strings "YES" and "NO", so a stored switch value is compared
     * as text rather than as a boolean.
     */
    public final static String GESTURE_SWITCH_OFF = "NO";
    public final static String STATE_ON = "YES";
    /**
     * STATE_ON and STATE_OFF carry the same strings as the gesture switch values, so either pair
     * matches the same stored text.
     */
    public final static String STATE_OFF = "NO";

    /**
     * 图形锁最少连接的点数
     */
    public static final int MIN_LOCK_PATTERN_SIZE = 4;

    /**
     * 图形锁错误输入达到该次数后，限定输入时间
     */
    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

    /**
     * 图形锁密码在设置时，每一个的长度限定的次数
     */
    public static final int MIN_PATTERN_REGISTER_FAIL = 4;

    /**
     * 图形锁多次失败后的锁定时间 30秒
     */
    public static final long FAILED_ATTEMPT_TIMEOUT_MS = 30 * 1000;

    /**
     * 图形锁页面返回到主页面的标识
     */
    public static final int LOGIN_SECCESS = 0;

    /**
     * 账号被占用的标识
     */
    public static final int LOGIN_ERROR_ACCOUNT_PASS = 3;

    /**
     * 登陆时间差
     */
    public static final long __EXPIRED_DATA_MIN = 600;

    /**
     * 手势登陆密码的存储key
     */
    public static final String RCU_GESTURE_SWITCH = "RCU_GESTURE_SWITCH";

    /**
     * 登陆时传入的参数
     */
    public static final String state = "RCU_LOGIN_STATE";

    /**
     * 登陆时传入的参数
     */
    public static final String USERNAME = "RCU_LOGIN_NAME";

    public static final String _AES_ENCRYPTED_KEY = "AES_KEY_PLACEHOLDER";

    /** 手势密码登陆时时间的差额标志 */
    public static final String RCU_SIGN_CODE = "RCU_SIGN_CODE";

    /**
     * 无效登陆时间的标记
     */
    public static final String INCORRECT_GESTURE_DATETIME = "INCORRECT_GESTURE_DATETIME";
}
