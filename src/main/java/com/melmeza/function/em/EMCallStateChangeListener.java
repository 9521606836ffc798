package com.melmeza.function.em;

/**
 * Receives each call state change paired with an error value. ERROR_NONE means there is no error.
 */
public interface EMCallStateChangeListener {
	/**
	 * call连接状态
	 * 
	 */
	public enum CallState {
		/** 接通电话 */
		ACCEPTED,
		ANSWERING,
		/** 双方已经建立连接，通话中 */
		CONNECTED,
		/** 正在连接对方 */
		CONNECTING,
		/** 电话挂断 */
		DISCONNNECTED, 
		/** 通话空闲 */
		IDLE,
		/**电话暂停*/
		PAUSING,
		/**电话邀请*/
		RINGING,
	}

	/**
	 * 通话状态对应的错误类型
	 * 
	 */
	public enum CallError {
		ERROR_BUSY,
		ERROR_INAVAILABLE,
		/** 无错误 */
		ERROR_NONE,
		ERROR_NORESPONSE,
		ERROR_TRANSPORT,
		REJECTED
	}

	/**
	 *  called when call state changed
	 * @param error  错误情况
	 */
	void onCallStateChanged(CallState callState, CallError error);

}
