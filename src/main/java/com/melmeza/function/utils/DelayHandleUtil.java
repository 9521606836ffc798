/*
 * Runs one debounced callback per action code on a dedicated background thread. setDelay stores
 * the listener under its code and restarts that code's timer, so repeated calls within the delay
 * collapse into a single run of the latest listener. When the message fires, the listener is taken
 * out of the map and run on the HandlerThread, not the main thread, so UI work inside it must be
 * posted elsewhere. removeHandler cancels a pending code, and a separate click guard sits
 * alongside.
 */
package com.melmeza.function.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: DelayHandleUtil
 * @Description: 延迟处理类
 */
public class DelayHandleUtil {

	public static final int DELAY_ACTION_REFRESH_NORMAL = 801; // 普通延迟刷新
	public static final int DELAY_ACTION_UPDATE_MSG_STATUS = 802; // 更新消息状态
	public static final int DELAY_ACTION_MSG_POOL = 803; // 消息池更新消息状态
	public static final int DELAY_ACTION_REFRESH_CHAT_DETAIL = 804; // 聊天明细页面刷新
	public static final int DELAY_ACTION_REFRESH_CHAT_LIST = 806; // 聊天列表页面刷新
	public static final int DELAY_ACTION_SAVE_LOGINTIME = 807;// 更新最后登陆时间
	public static final int DELAY_WRITE_ACTION_MSG_POOL = 808;// 消息重发写入数据库前延迟处理
	public static final int DELAY_WRITE_ACTION_error_POOL = 809;// 错误日志延迟处理
	public static final int DELAY_WRITE_ACTION_LOG_POOL = 810;// 日志数据延迟处理
	public static final int DELAY_ACTION_CONNECTING = 811;// 连接服务
	public static final int DELAY_ACTION_PARSELINK = 812;// 分享链接解析
	public static final int DELAY_ACTION_REFRESH_SWITCH_ACCOUNT = 813;// 切换账号刷新
	public static final int DELAY_ACTION_SIGNOUT_ACCOUNT = 814;// 退出账号
	
	/**
	 * 重置密码到登录界面
	 */
	public static final int DELAY_ACTION_RESETPSWD_TO_MAIN=7001;
	private static Map<Integer, HandleListener> listenerContainer = new HashMap<Integer, HandleListener>();
	private static Map<Integer, Long>  flagTimeContainer=new HashMap<Integer, Long>();
	public static Handler handler = null;
	public interface HandleListener {
		void ReachTheTime();
	}

	static {
		HandlerThread handlerThread = new HandlerThread("DelayHandleUtil");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The listener is removed before it runs, so it can call setDelay with the same
				// code to re-arm itself.
				HandleListener listener = listenerContainer.get(msg.what);
				listenerContainer.remove(msg.what);
				if (listener != null) {
					listener.ReachTheTime();
				}
			}
		};
	}

	/**
	 * For example, setDelay(806, 0, 300, a) followed 100 ms later by setDelay(806, 0, 300, b) runs
	 * only b, 400 ms after the first call.
	 */
	public synchronized static void setDelay(int what, long flag, int delayTime,HandleListener listener) {
		listenerContainer.put(what, listener);
		handler.removeMessages(what);
		handler.sendEmptyMessageDelayed(what, delayTime);
	}

	/**
	 * 
	 * @Title: removeHandler
	 * @Description: 移除指定的延迟处理
	 * @param msg_what
	 */
	public static void removeHandler(int msg_what) {
		// Cancels only when a listener is registered for that code.
		HandleListener mHandler = listenerContainer.get(msg_what);
		if (null != mHandler) {
			handler.removeMessages(msg_what);
			listenerContainer.remove(msg_what);
		}
	}

	private static long lastTime = 0;

	/**
	 * Uses a fixed 800 ms window and shares lastTime with the overload below, so the two overloads
	 * throttle each other.
	 */
	public static boolean doubleClickCheck() {
		if (lastTime != 0
				&& System.currentTimeMillis() - lastTime< 800) {
			return true;
		}
		lastTime = System.currentTimeMillis();
		return false;
	}
	
	public static boolean doubleClickCheck(long time){
        if (lastTime != 0 && System.currentTimeMillis() - lastTime < time) {
            return true;
        }
        
           lastTime =System.currentTimeMillis();
        
        return false;
    }
}
