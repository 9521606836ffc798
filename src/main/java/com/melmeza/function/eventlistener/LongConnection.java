/*
 * Keeps one socket.io client connection to the chat server and routes everything that crosses it.
 * connect() builds the socket and binds the emitter handlers; each "connect" triggers loginV17(),
 * whose acknowledgement replays offline messages and events, stores the highest version seen in
 * the "version" key of KeyValueMgr and reports that version back. Live "message" and "event"
 * pushes pass the checkMsg() duplicate and version-gap filter before onMessage() or onEvent(),
 * which hands each event to the listener registered for its category. Outgoing sends, recalls and
 * status updates are refused while isRun marks a connect or login in progress. Disconnects and
 * errors post a delayed handler message to reconnect unless disconnect() cleared isNeedConnection.
 */
package com.melmeza.function.eventlistener;

import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.callback.EMCallBackTwo;
import com.melmeza.base.callback.EMConnectionListener;
import com.melmeza.base.http.NetWorkThreadPool;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.services.TimeOutThread;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.R;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.RhMessageHelper;
import com.melmeza.function.body.SystemMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMNotifyHelper;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.listener.AppRedFlagEventListener;
import com.melmeza.function.eventlistener.listener.CalendarNoticeListener;
import com.melmeza.function.eventlistener.listener.FriendReloadListener;
import com.melmeza.function.eventlistener.listener.GroupReloadListener;
import com.melmeza.function.eventlistener.listener.MailListener;
import com.melmeza.function.eventlistener.listener.MomentsEventListener;
import com.melmeza.function.eventlistener.listener.MomentsLCEventListener;
import com.melmeza.function.eventlistener.listener.NewFriendsListener;
import com.melmeza.function.eventlistener.listener.RemoteLogoutListener;
import com.melmeza.function.eventlistener.listener.RhEventListener;
import com.melmeza.function.eventlistener.listener.TagEventListener;
import com.melmeza.function.eventlistener.listener.TaskEventListener;
import com.melmeza.function.eventlistener.listener.ToDoEventListener;
import com.melmeza.function.eventlistener.listener.TodoReloadListener;
import com.melmeza.function.eventlistener.listener.UpdateMsgStatusLIstener;
import com.melmeza.function.eventlistener.sys.RemoteDestroyEventListener;
import com.melmeza.function.eventlistener.sys.SystemEventListener;
import com.melmeza.function.eventlistener.sys.VersionEventListener;
import com.melmeza.function.eventlistener.uploadlog.UploadLogListener2;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.push.PushFactory;
import com.melmeza.function.push.PushInterface;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.setting.service.SettingMgr;
import com.melmeza.function.utils.CommonUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket长连接对象管理
 */
public class LongConnection {


    /**
     * Message code posted to the app handler by reconnect(), 200 ms after a disconnect or connect
     * error; the removal before each post keeps at most one pending.
     */
    public static final int connectionCode2 = 2;//重连
    /**
     * Message code posted 15 seconds after each loginV17() request and removed when the login
     * acknowledgement arrives.
     */
    public static final int connectionLogin = 3;//登录超时重登
    private static String TAG = LongConnection.class.getSimpleName();

    // 后台心跳间隔
    private static long BACKEND_MODEL_RECONNECT_INTERVAL = 1000 * 60 * 5;
    // 前台心跳间隔
    private static long FRONTEND_MODEL_RECONNECT_INTERVAL = 1000;
    // 发送消息超时时间
    private static long SEND_DATA_TIME_OUT = 10 * 1000;

    /**
     * Created eagerly when the class loads, so the constructor's category registrations exist
     * before any socket event can be dispatched.
     */
    private static LongConnection instance = new LongConnection();
    /**
     * Notified of connecting, connected and disconnected states; the synchronized wrapper covers
     * single add and remove calls.
     */
    private final List<EMConnectionListener> connectionListeners = Collections
            .synchronizedList(new ArrayList<EMConnectionListener>());
    // 是否需要连接
    private AtomicBoolean isNeedConnection = new AtomicBoolean(true);

    //是否正在登录
    private AtomicBoolean isRun = new AtomicBoolean(false);

    /**
     * 是否后台进程模式
     */
    private AtomicBoolean onBackendModel = new AtomicBoolean(false);

    /**
     * 最后重连时间
     */
    private AtomicLong lastReconnectTimeMillis = new AtomicLong(0);

    //事件缓存
    Map<String, RhEventListener> listenerMap = new HashMap<String, RhEventListener>();

    /**
     * The socket most recently created by connect(); every send, login and logout reads it from
     * here.
     */
    private AtomicReference<Socket> socketRef = new AtomicReference<Socket>(null);
    /**
     * Empty means getUrl() falls back to the server address from ServiceContext.
     */
    private String url = "";
    /**
     * Insertion-ordered cache of recently seen pushes keyed by id; checkMsg() evicts the oldest
     * entry so it holds at most six.
     */
    private LinkedHashMap<String, Bean> ids = new LinkedHashMap<>();

    /**
     * 功能：添加自定义事件监听器，同一分类只登记第一个
     *
     * @param category 事件分类
     * @param listener
     */
    public void addEventListener(String category, RhEventListener listener) {
        // First registration wins: a second listener for an already present category is ignored
        // rather than replacing the first.
        if (!listenerMap.containsKey(category)) {
            listenerMap.put(category, listener);
        }
    }

    private LongConnection() {
        // 初始化周期事件监听器
        TaskEventListener taskListener = new TaskEventListener();
        // One TaskEventListener instance serves all three task and feed categories, so it receives
        // the category string to tell them apart.
        addEventListener("CC_OPEN_TASK", taskListener);
        addEventListener("CC_OPEN_FEED", taskListener);
        addEventListener("CC_OPEN_FEED_PM", taskListener);

        UploadLogListener2 uploadLogListener = new UploadLogListener2();
        addEventListener("UPLOAD_LOG", uploadLogListener);
        addEventListener("UPLOAD_DB", uploadLogListener);
        // 添加 邮箱数据更新事件
        MailListener mailListener = new MailListener();
        addEventListener("SYNC_MAIL", mailListener);
        addEventListener("SYNC_OLD_MAIL", mailListener);
        addEventListener("SEND_MAIL_STATUS", mailListener);
        addEventListener("SYNC_MAIL_CONTENT", mailListener);
        addEventListener("SYNC_ONE_MAIL_CONTENT", mailListener);
        addEventListener("SYNC_MAIL_ERROR", mailListener);
        // 添加博文通知
        MomentsEventListener momentsListener = new MomentsEventListener();
        addEventListener("CC_COMM_MOMENT", momentsListener);
        // 添加PUSH评论
        MomentsLCEventListener momentsLcListener = new MomentsLCEventListener();
        addEventListener("CC_COMM_FEEDS_PM", momentsLcListener);
        // 添加 通讯录新增好友事件
        addEventListener("NEW_FRIEND", new NewFriendsListener());
        addEventListener("FRIEND_RELOAD", new FriendReloadListener());
        addEventListener("REMOTE_LOGOUT", new RemoteLogoutListener());
        addEventListener("GROUP_RELOAD", new GroupReloadListener());
        addEventListener("system", new SystemEventListener());
        addEventListener("version", new VersionEventListener());
        addEventListener("TAGS", new TagEventListener());
        addEventListener("REMOTE_DESTORY", new RemoteDestroyEventListener());
        addEventListener("APP_RED_FLAG", new AppRedFlagEventListener());
        addEventListener("CC_COMM_TODO", new ToDoEventListener());
        addEventListener("TODO_RELOAD", new TodoReloadListener());
        addEventListener("CC_OPEN_CAL", new CalendarNoticeListener());
        addEventListener("updateStatus", new UpdateMsgStatusLIstener());
        addEventListener("VideoConferenceEvent", new VideoConferenceListener());


    }


    /**
     * The same instance is shared by all callers; there is no way to create another.
     */
    public static LongConnection getInstance() {
        return instance;
    }


    /**
     * 连接socket服务器
     */
    public synchronized void connect(String url) {
        //当前长连接是否在登录过程中
        isRun.set(true);
        // isRun is set before anything else so sends, recalls and status updates are refused from
        // this point until the login acknowledgement clears it.
        lastReconnectTimeMillis.set(System.currentTimeMillis());
        // Storing the argument means a later connect(null) or connect("") resolves through
        // getUrl() to the ServiceContext server address.
        setUrl(url);
        String urlStr = getUrl();
        if (null == urlStr) {
            isRun.set(false);
            return;
        }
        // Without a network no socket is created; isNeedConnection stays true so a later reconnect
        // attempt is still allowed.
        if (!NetUtils.hasNetwork(EchatAppUtil.getAppContext())) {
            isRun.set(false);
            isNeedConnection.set(true);
            return;
        }
        //记录长连接登录状态
        EMLog.i(TAG, "devtrace:connect isRun:" + isRun.get() + " time:" + System.currentTimeMillis());
        EMLog.d(TAG, "==socket connect to========" + urlStr);
        LogUtil.longi("devlog", "urlStr:" + urlStr);
        io.socket.client.Socket socket = null;
        try {
            IO.Options opts = new IO.Options();

            // ...设置其它的初始化属性
            opts.forceNew = false;
            // socket.io's own reconnection is enabled with a 9 second connect timeout and a 150 ms
            // first retry delay whose growth is effectively uncapped.
            opts.reconnection = true;
            opts.timeout = 9000;
            opts.reconnectionDelay = 150;
            opts.reconnectionDelayMax = Long.MAX_VALUE;
            // WebSocket is tried first and HTTP long polling is the fallback transport.
            opts.transports = new String[]{"websocket", "polling"};
            socket = IO.socket(urlStr, opts);
        } catch (Exception e) {
            EMLog.e(TAG, e.getStackTrace().toString());
        }

        // The previous socket is closed only if it is still connected, so its handlers cannot keep
        // feeding events alongside the new one.
        io.socket.client.Socket socketOld = socketRef.get();
        if (socketOld != null && socketOld.connected()) {
            socketOld.disconnect();
        }

        socketRef.set(socket);

        // Listeners hear "connecting" before the handshake starts, so the UI state changes even
        // when connect() fails immediately.
        onConnecting();
        // 加载事件监听器
        socket.off();
        // socket.off() just above clears all handlers on this socket, so each event below is bound
        // exactly once even if the socket object was reused.
        socket.on("connect", onConnect);
        socket.on("disconnect", onDisconnect);
        socket.on("connect_error", onConnectError);
        socket.on("message", onNewMessage);
        socket.on("event", onNewEvent);
        // A connect timeout is handled exactly like a connect error: listeners are told of a
        // disconnect and a reconnect is scheduled.
        socket.on("connect_timeout", onConnectError);
        // The pong handler only logs, which helps trace whether the link is alive.
        socket.on("pong", onPang);
        EMLog.i(TAG, "开始连接");
        // Connection is asynchronous; login waits for the "connect" event, which runs onConnect
        // and then loginV17().
        socket.connect();
    }

    /**
     * Returns true when the caller must drop the push. Version "-1" is always processed and never
     * cached; the same id with the same version as a cached push is dropped as a duplicate.
     * Otherwise the push is cached and, when its version is more than one ahead of the stored
     * local version, a full loginV17() is run to fetch what was missed. Example: stored 10,
     * incoming 12 gives a gap of 2, so a re-login happens and the push is dropped; incoming 11 is
     * saved as the new version and processed.
     */
    private boolean checkMsg(Bean bean) {
        String version = bean.getStr("version");
        if (version.equals("-1")) {
            return false;
        }
        if (ids.containsKey(bean.getStr("id")) && bean.isNotEmpty("id")) {
            Bean oldMessagebean = ids.get(bean.getStr("id"));
            if (bean.getStr("version").equals(oldMessagebean.getStr("version"))) {
                return true;
            }
        }
        EMLog.e(TAG, bean.toString());
        // When six entries are already cached the oldest is evicted before the put, so the cache
        // stays at six entries.
        if (ids.size() > 5) {
            String firstMessageId = ids.entrySet().iterator().next().getKey();
            ids.remove(firstMessageId);
        }
        ids.put(bean.getStr("id"), bean);

        String category=bean.getStr("category");
        // The calendar listener is called here, before the version gap check, so it runs even when
        // the push is later dropped for a re-login.
        if (category.equals("CC_OPEN_CAL")){
            listenerMap.get("CC_OPEN_CAL").onEvent("CC_OPEN_CAL", bean);
        }

        if (StringUtils.isNotEmpty(version) && !version.equals("-1")) {
            String localVersion = KeyValueMgr.getValue("version", "0");
            int intLocalVersion = Integer.parseInt(localVersion);
            // A stored version of -1 counts as 0, which disables the gap check so the incoming
            // version is simply saved.
            if (intLocalVersion == -1) {
                intLocalVersion = 0;
            }
            if (intLocalVersion != 0 && Integer.parseInt(version) - intLocalVersion > 1) {
                loginV17();
                return true;
            }
            KeyValueMgr.saveValue("version", version);
        }
        return false;
    }

    /**
     * Converts a live push into an EMMessage, files it in its conversation, starts any attachment
     * download, advances the last login time to the message time and broadcasts a notification.
     */
    public void onMessage(Bean msgData) {
        String clientId = msgData.getStr("clientId");
        EMMessage newMsg = valueOfMessage(msgData, "");
        EMLog.i("app_longconn", msgData.toString());
        if (msgData.isNotEmpty("notification")) {
            Bean notification = msgData.getBean("notification");
            newMsg.setNotification(notification.getStr("content"));
        }
        Log.i(TAG, "onMessage: devtrace start" + System.currentTimeMillis());

        // A message whose sender is the current user goes through the three-argument addMessage
        // overload; all others use the default one.
        if (IDUtils.getId(newMsg.getFrom()).equals(EMSessionManager.getUserCode())) {
            final EMMessage finalNewMsg = newMsg;
            EMConversationManager.getInstance().addMessage(finalNewMsg, false, true);

            EMChatManager.downloadMsgFile(finalNewMsg);
            // update the lastLoginTime
            EMSessionManager.saveLastLoginTime(finalNewMsg.getMsgTime());
            EMNotifyHelper.sendNotifyBroadcast(finalNewMsg);
        } else {
            final EMMessage finalNewMsg = newMsg;
            EMConversationManager.getInstance().addMessage(finalNewMsg);
            EMChatManager.downloadMsgFile(finalNewMsg);
            // update the lastLoginTime
            EMSessionManager.saveLastLoginTime(finalNewMsg.getMsgTime());
            EMNotifyHelper.sendNotifyBroadcast(finalNewMsg);
        }
        Log.i(TAG, "onMessage: devtrace end" + System.currentTimeMillis());
    }

    /**
     * 长连接是否在登录中
     */
    public boolean isRun() {
        // True from connect() until the login acknowledgement or a disconnect clears it; senders
        // use it to refuse work during that window.
        return isRun.get();
    }


    /**
     * 断开socket连接
     */
    public void disconnect() {

        // Clearing isNeedConnection first makes the onDisconnect callback that follows skip
        // reconnect(), so a manual disconnect stays disconnected.
        isNeedConnection.set(false);
        isRun.set(false);
        io.socket.client.Socket socket = socketRef.get();
        if (socket == null) {
            return;
        }
        if (isconnect()) {
            socket.disconnect();
        }
    }

    /**
     * False when no socket has been created yet, otherwise the socket's own connected state.
     */
    public boolean isconnect() {
        io.socket.client.Socket socket = socketRef.get();
        if (socket == null) {
            return false;
        }
        return socket.connected();
    }


    /**
     * 功能：注册一个监听连接状态的listener
     *
     * @param listener 参数为null或已注册时忽略
     */

    public void addConnectionListener(EMConnectionListener listener) {
        // Null is ignored, and so is a listener already present by equals(), so each listener is
        // notified once per state change.
        if (listener == null) {
            return;
        }
        if (connectionListeners.contains(listener)) {
            return;
        }
        connectionListeners.add(listener);
    }

    /**
     * 功能： 移除连接状态的listener
     *
     * @param listener
     */
    public void removeConnectionListener(EMConnectionListener listener) {
        // Null is ignored; removing a listener that was never added does nothing.
        if (listener == null) {
            return;
        }
        connectionListeners.remove(listener);
    }

    /**
     * 功能： 通过longconnection 撤回消息
     */
    public void recallMessage(final EMMessage message, final EMCallBack callBack) {

        // The body that replaces the recalled content is built up front from the app's
        // recallMessage string resource.
        SystemMessageBody systemMessageBody = new SystemMessageBody(EchatAppUtil.getAppContext().getString(R.string.recallMessage));

        JSONObject msgJson = new JSONObject();
        try {
            JSONObject to = new JSONObject();
            msgJson.put("id", message.getServerMessageId());
        } catch (JSONException e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
        io.socket.client.Socket socket = socketRef.get();
        // Refused with error code 0 when there is no socket, it is not connected, or a login is
        // still running.
        if (null == socket || !isconnect() || isRun()) {
            callBack.onError(0, "网络连接不可用，请稍后重试");
            return;
        }

        // The timeout thread starts before the emit, so the callback gets a timeout error if the
        // server does not acknowledge within SEND_DATA_TIME_OUT (10 s).
        final TimeOutThread timeOutThread = CommonUtils.newTimeOutThread(SEND_DATA_TIME_OUT, callBack);
        new Thread(timeOutThread).start();

        // The request carries only the server message id; the acknowledgement cancels the timer,
        // marks the message successful and saves a positive responseTimeMillis as the last login
        // time.
        socket.emit("recallMessage", msgJson,
                new Ack() {

                    @Override
                    public void call(Object... args) {
                        timeOutThread.cancel();
                        if (null == args || args.length == 0) {
                            return;
                        }

                        JSONObject temp = (JSONObject) args[0];

                        message.addBody(systemMessageBody);
                        message.status = EMMessage.Status.SUCCESS;
                        long time = temp.optLong("responseTimeMillis");
                        if (time > 0) {
                            EMSessionManager.saveLastLoginTime(time);
                        }
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                    }
                });
    }

    /**
     * Asks the server via "getMsg", keyed by the local client id, whether this message already
     * arrived: a reply with an id is treated as a completed send, otherwise the message is sent
     * again through sendMessage().
     */
    public void resendMessage(final EMMessage message, final EMCallBack callBack) {

        JSONObject msgJson = new JSONObject();
        try {
            msgJson.putOpt("clientId", message.getMsgId());
        } catch (JSONException e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
        io.socket.client.Socket socket = socketRef.get();
        // When offline it returns without invoking the callback at all.
        if (null == socket || !isconnect()) {
            return;
        }

        socket.emit("getMsg", msgJson, new Ack() {
            @Override
            public void call(Object... args) {

                if (null == args || args.length == 0) {
                    return;
                }

                JSONObject message1 = (JSONObject) args[0];

                if (message1.has("id")) {
                    onSendSuccess(message, message1, callBack);
                } else {
                    sendMessage(message, callBack);
                }
            }
        });
    }

    /**
     * Runs on the single network thread so status updates are emitted one at a time and in call
     * order with sendMessage().
     */
    public void updateMsgStatus(final List<String> msgIds, final EMCallBackTwo callBack) {


        NetWorkThreadPool.getSingleThread().execute(new Runnable() {
            @Override
            public void run() {
                // An empty id list returns without calling the callback.
                if (msgIds.size() == 0) {
                    return;
                }
                JSONObject msgJson = new JSONObject();
                try {
                    // The ids travel as one string joined by Lang.arrayJoin, the same string
                    // returned in the error bean under IDS.
                    msgJson.putOpt("messages", Lang.arrayJoin(msgIds));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                io.socket.client.Socket socket = socketRef.get();

                // The error bean carries the network error text under _MSG_ and the joined ids
                // under IDS so the caller can retry exactly those messages.
                if (null == socket || !isconnect() || isRun()) {
                    String errorMsg = EchatAppUtil.getAppContext().getString(R.string.network_exception);
                    OutBean bean = new OutBean();
                    bean.set("_MSG_", errorMsg);
                    bean.set("IDS", Lang.arrayJoin(msgIds));
                    callBack.onError(bean);
                    return;
                }

                // Cancelled by the acknowledgement; if no acknowledgement comes within 10 seconds
                // the timeout thread reports to the callback.
                final TimeOutThread timeOutThread = CommonUtils.newTimeOutThread(SEND_DATA_TIME_OUT, callBack);
                new Thread(timeOutThread).start();
                Log.i(TAG, "updateMsgStatus: " + msgJson.toString());
                socket.emit("updateMsgStatus", msgJson,
                        new Ack() {

                            @Override
                            public void call(Object... args) {
                                timeOutThread.cancel();
                                if (null == args || args.length == 0) {
                                    return;
                                }
                                try {
                                    JSONObject temp = (JSONObject) args[0];
                                    // Success is reported only when the reply contains "messages";
                                    // any other reply cancels the timer but calls neither
                                    // onSuccess nor onError.
                                    if (temp.has("messages")) {
                                        String messageServerId = temp.getString("messages");
                                        callBack.onSuccess(new OutBean().setData(messageServerId));

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
            }
        });
    }

    /**
     * Serializes the message as a JSON object with to, from, body, at, clientId and bodyType, then
     * emits it on the "message" event; work runs on the single network thread, so messages leave
     * in the order they were queued.
     */
    public void sendMessage(final EMMessage message, final EMCallBack callBack) {

        // Building the JSON and checking the socket happen on the network thread, so the
        // connection state is checked at send time, not at call time.
        NetWorkThreadPool.getSingleThread().execute(new Runnable() {
            @Override
            public void run() {
                // The body is sent as a serialized string, not a nested JSON object.
                String bodyStr = message.getBody().toSerialized(true);
                JSONObject msgJson = new JSONObject();
                try {
                    JSONObject to = new JSONObject();
                    to.putOpt("fullId", message.getTo());
                    to.putOpt("nickName", message.getToName());
                    msgJson.putOpt("to", to);
                    JSONObject from = new JSONObject();
                    from.putOpt("fullId", message.getFrom());
                    from.putOpt("nickName", message.getFromName());
                    msgJson.putOpt("from", from);
                    msgJson.put("body", bodyStr);
                    msgJson.putOpt("at", message.getAtInfo());
                    msgJson.putOpt("clientId", message.getMsgId());
                    msgJson.putOpt("bodyType", message.getType().toString());
                } catch (JSONException e) {
                    EMLog.e(TAG, e.getMessage(), e);
                }
                io.socket.client.Socket socket = socketRef.get();
                // Refused with code 0 while disconnected or while a login is in progress, so
                // nothing is emitted before the server has accepted the session.
                if (null == socket || !isconnect() || isRun()) {
                    callBack.onError(0, "网络连接不可用，请稍后重试");
                    return;
                }

                // Started before the emit so the 10 second limit also covers emit time; the
                // acknowledgement cancels it.
                final TimeOutThread timeOutThread = CommonUtils.newTimeOutThread(SEND_DATA_TIME_OUT, callBack);
                new Thread(timeOutThread).start();

                EMLog.i(TAG, "onSuccess: emit" + System.currentTimeMillis());
                EMLog.i(TAG, "开始发送");
                // clientId lets the server echo the local id back so resendMessage() can later ask
                // whether this message arrived.
                socket.emit("message", msgJson,
                        new Ack() {

                            @Override
                            public void call(Object... args) {
                                // Acknowledgements arrive on the socket's thread; the shared lock
                                // makes their handling of message state run one at a time.
                                synchronized (lock) {
                                    EMLog.i(TAG, "onSuccess: emit_success" + System.currentTimeMillis());
                                    timeOutThread.cancel();
                                    if (null == args || args.length == 0) {
                                        return;
                                    }
                                    JSONObject temp = (JSONObject) args[0];
                                    onSendSuccess(message, temp, callBack);
                                    EMLog.i(TAG, "发送成功");
                                }
                            }
                        });
            }
        });
    }

    /**
     * Monitor used only by the sendMessage acknowledgement handler.
     */
    protected final Object lock = new Object();
    /**
     * Reports the given read version to the server on "setLastReadTime"; it does nothing when
     * disconnected, and the reply is not used.
     */
    public void setServerLastReadTime(String version) {
        JSONObject request = new JSONObject();
        try {
            request.putOpt("version", version);
        } catch (JSONException e) {
            EMLog.e(TAG, e.getMessage(), e);
        }
        io.socket.client.Socket socket = socketRef.get();
        if (null == socket || !isconnect()) {
            return;
        }

        socket.emit("setLastReadTime", request, new Ack() {
            @Override
            public void call(Object... args) {
                if (null == args || args.length == 0) {
                    return;
                }
            }
        });
    }

    /**
     * Dispatches one event to the listener registered for its category, then applies the fields
     * every event may carry: a non-empty notification fetches new messages through SettingMgr, and
     * a positive timeMillis advances the stored last login time. An unknown category skips the
     * listener but still handles those fields.
     */
    public void onEvent(final Bean event) {

        LogUtil.longi("devlog", "LongConnection onEvent()event:" + JsonUtils.toJson(event));

        final String category = event.getStr("category");

        Log.e(TAG, "abs===" + event.toString());
        // Lookup is exact on the category string, so "REMOTE_DESTORY" must match the spelling used
        // at registration.
        final RhEventListener listener = listenerMap.get(category);
        if (listener != null) {
            // The remote-destroy listener runs only after the server acknowledges the event's
            // version as read, so the read position is stored on the server before that listener
            // acts.
            if (listener instanceof RemoteDestroyEventListener) {
                String version = event.getStr("version");
                // With an empty version the remote-destroy listener is not invoked at all.
                if (StringUtils.isNotEmpty(version)) {
                    JSONObject request = new JSONObject();
                    try {
                        request.putOpt("version", version);
                    } catch (JSONException e2) {
                        EMLog.e(TAG, e2.getMessage(), e2);
                    }
                    io.socket.client.Socket socket = socketRef.get();
                    socket.emit("setLastReadTime", request,
                            new Ack() {
                                @Override
                                public void call(Object... args) {
                                    if (listener != null) {
                                        listener.onEvent(category, event);
                                    }
                                }
                            });
                }


            } else {
                // Every other listener runs synchronously on the calling thread: the socket thread
                // for live events, or the acknowledgement thread during login replay.
                listener.onEvent(category, event);
            }
        }
        // Runs whether or not a listener matched the category.
        if (event.isNotEmpty("notification")) {
            SettingMgr.getNewMsg();
        }
        long timeMillis = event.getLong("timeMillis");
        if (timeMillis > 0) {
            EMSessionManager.saveLastLoginTime(timeMillis);
        }

    }

    /**
     * Same result as isconnect(): false without a socket, else the socket's connected state.
     */
    public boolean isConnected() {
        io.socket.client.Socket socket = socketRef.get();
        if (null == socket) {
            return false;
        }

        return this.isconnect();
    }

    /**
     * Does nothing when not connected; otherwise it tells the server to log out and disconnects
     * only once the server acknowledges.
     */
    public void logout() {
        io.socket.client.Socket socket = socketRef.get();
        if (null == socket || !isconnect()) {
            return;
        }

        JSONObject msgJson = new JSONObject();
        socket.emit("logout", msgJson,
                new Ack() {

                    @Override
                    public void call(Object... args) {
                        // disconnect() clears isNeedConnection, so the disconnect that follows
                        // does not schedule a reconnect.
                        disconnect();
                        if (null == args || args.length == 0) {
                            return;
                        }
                    }
                });
    }

    /**
     * Logs the pong payload and the isRun state with a timestamp to trace whether the link is
     * alive.
     */
    private Emitter.Listener onPang = new Emitter.Listener() {

        @Override
        public synchronized void call(Object... args) {

            EMLog.i(TAG, "devtrace:onPang:" + args[0] + " isRun:" + isRun.get() + " time:" + System.currentTimeMillis());

        }
    };

    /**
     * Login on the "login" event: its reply groups messages by conversation under msgData and
     * events by category under eventData, and bigV tracks the largest version among the stored
     * value and every replayed item.
     */
    private void login() {

        final UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
        String username = loginInfo.getCode();
        String userToken = loginInfo.getToken();
        String nickName = loginInfo.getNick();

        JSONObject loginReq = new JSONObject();

        try {
            loginReq.putOpt("userName", username);
            loginReq.putOpt("token", userToken);
            loginReq.putOpt("displayName", nickName);
            String version = KeyValueMgr.getValue("version");
            // A version is sent only when it parses to zero or more, so a stored -1 makes the
            // server treat the client as having no read position.
            if (StringUtils.isNotEmpty(version) && Integer.parseInt(version) >= 0) {
                loginReq.putOpt("version", version);
            }
            loginReq.putOpt("startTimeMillis", loginInfo.getLastLoginTime());
            loginReq.putOpt("uuid", ServiceContext.getUUID());
            loginReq.putOpt("deviceName", DeviceUtils.getDeviceName());
            PushInterface push = PushFactory.createPush();
            if (push != null) {
                PushInterface.PushInfo pushInfo = push.getInfo();
                loginReq.putOpt("deviceToken", pushInfo.token);
                loginReq.putOpt("deviceTokenType", pushInfo.type);
                EMLog.i("app", "传给后台的token" + pushInfo.token);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final io.socket.client.Socket socket = socketRef.get();
        socket.emit("login", loginReq, new Ack() {

            @Override
            public void call(Object... args) {

                // args[0] is read without a length check, so this handler expects the server
                // always to acknowledge with a JSON object.
                JSONObject ackJson = (JSONObject) args[0];
                Bean ackData = JsonUtils.toBean(ackJson);
                long bigV = KeyValueMgr.getValue("version", 0L);

                long lastLoginTime = ackData.getLong("responseTimeMillis");
                EMMessage newMsg = null;
                List<Bean> msgData = ackData.getList("msgData");
                for (Bean msgBean : msgData) {
                    String fullId = msgBean.getStr("fullId");
                    List<Bean> msgList = msgBean.getList("msgList");
                    for (Bean message : msgList) {
                        EMLog.e(TAG, message.toString());
                        EMMessage msg = valueOfMessage(message, fullId);
                        if (IDUtils.getId(msg.getFrom()).equals(EMSessionManager.getUserCode())) {
                            EMConversationManager.getInstance().addMessage(msg, false, false);
                        } else {
                            EMConversationManager.getInstance().addMessage(msg);
                        }
                        newMsg = msg;
                        long version = msgBean.getLong("version");
                        bigV = bigV > version ? bigV : version;
                    }
                }
                // Only the last replayed message triggers a notification broadcast, so a batch of
                // offline messages yields one broadcast.
                if (newMsg != null) {
                    EMNotifyHelper.sendNotifyBroadcast(newMsg);
                }
                List<Bean> eventData = ackData.getList("eventData");
                for (Bean eventBean : eventData) {
                    String category = eventBean.getStr("category");
                    List<Bean> eventList = eventBean.getList("eventList");
                    if (eventList == null) {
                        continue;
                    }
                    for (Bean event : eventList) {
                        long version = event.getLong("version");
                        bigV = bigV > version ? bigV : version;
                        onEvent(event);
                    }
                }

                // The new version is saved before setServerLastReadTime reads it back, so the
                // server is told the largest version seen.
                KeyValueMgr.saveValue("version", bigV);
                loginInfo.setLastLoginTime(lastLoginTime);
                // 现在lastLoginTime和lastReadversion是两个不同的key
                EMSessionManager.saveLastLoginTime(lastLoginTime);
                String version = KeyValueMgr.getValue("version");
                if (StringUtils.isNotEmpty(version)) {
                    setServerLastReadTime(version);
                }

                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
            }

        });
    }


    /**
     * Runs on every successful connect, including socket.io's automatic reconnects, so each new
     * transport session logs in again.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public synchronized void call(Object... args) {
            EMLog.i(TAG, "连接成功");
            EMLog.i(TAG, "devtrace:onConnect isRun:" + isRun.get() + " time:" + System.currentTimeMillis());
            LogUtil.longi("devlog", "LongConnection onConnect() 连接成功");
            loginV17();
        }

    };


    /**
     * 登录长连接，并处理返回的离线消息和事件
     */
    public synchronized void loginV17() {
        // Same request fields as login(), sent on "loginv17"; the reply is a flat "data" list
        // whose items are either messages or events.
        EMLog.i(TAG, "开始login");

        UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
        String username = loginInfo.getCode();
        String userToken = loginInfo.getToken();
        String nickName = loginInfo.getNick();

        JSONObject loginReq = new JSONObject();

        try {
            loginReq.putOpt("userName", username);
            loginReq.putOpt("token", userToken);
            loginReq.putOpt("displayName", nickName);
            String version = KeyValueMgr.getValue("version");
            // A stored version of -1 or an empty value leaves version out of the request.
            if (StringUtils.isNotEmpty(version) && Integer.parseInt(version) >= 0) {
                loginReq.putOpt("version", version);
            }
            loginReq.putOpt("startTimeMillis", loginInfo.getLastLoginTime());
            loginReq.putOpt("uuid", ServiceContext.getUUID());
            loginReq.putOpt("deviceName", DeviceUtils.getDeviceName());
            PushInterface push = PushFactory.createPush();
            if (push != null) {
                PushInterface.PushInfo pushInfo = push.getInfo();
                loginReq.putOpt("deviceToken", pushInfo.token);
                loginReq.putOpt("deviceTokenType", pushInfo.type);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 15秒内未登录成功，则重新给后台发一次请求
        EchatAppUtil.getHandler().removeMessages(connectionLogin);
        // Any earlier pending login timeout is removed first, so only the timer for the latest
        // login is pending; the acknowledgement removes it.
        EchatAppUtil.getHandler().sendEmptyMessageDelayed(connectionLogin, 1000 * 15);

        final io.socket.client.Socket socket = socketRef.get();
        EMLog.i(TAG, "开始login === loginReq==" + loginReq.toString());
        EMLog.i(TAG, "devtrace:开始login === loginReq== isRun:" + isRun.get() + " time:" + System.currentTimeMillis());
        // The acknowledgement runs on the socket thread; while it is pending, isRun stays true and
        // senders keep refusing work.
        socket.emit("loginv17", loginReq, new Ack() {

            @Override
            public void call(Object... args) {
                // Listeners are told the link is up before the reply is parsed, so a parse failure
                // still leaves them in the connected state.
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
                try {
                    // isRun is cleared before parsing, so a malformed reply does not block sending
                    // for good.
                    isRun.set(false);
                    EMLog.i(TAG, "devtrace:login成功" + " isRun:" + isRun.get() + " time:" + System.currentTimeMillis());
                    EchatAppUtil.getHandler().removeMessages(connectionLogin);

                    JSONObject ackJson = (JSONObject) args[0];
                    LogUtil.longi("devlog", "LongConnection onEvent()ackJson:" + ackJson);

                    Bean ackData = JsonUtils.toBean(ackJson);
                    long bigV = KeyValueMgr.getValue("version", 0L);

                    // The stored version is raised to the server's value but never lowered: stored
                    // 20 and reply 15 keeps 20.
                    long bigVFromNet = ackData.getLong("version");
                    bigV = bigV > bigVFromNet ? bigV : bigVFromNet;
                    long lastLoginTime = ackData.getLong("responseTimeMillis");
                    EMMessage newMsg = null;
                    List<Bean> msgBeanList = ackData.getList("data");
                    LogUtil.longi("devlog", "" + msgBeanList.size());

                    for (int i = 0; i < msgBeanList.size(); i++) {
                        LogUtil.longi("devlog", "" + i);
                        Bean tempBean = msgBeanList.get(i);

                        // Items of any type other than "message" or "event" are skipped.
                        if (tempBean.getStr("type").equals("message")) {
                            String fullId = tempBean.getBean("to").getStr("fullId");
                            // For a group message the conversation is the group; otherwise it is
                            // the other party: from A to the current user gives A, and from the
                            // current user to B gives B.
                            if (!IDUtils.getType(fullId).equals(IDUtils.IDType.TYPE_GROUP)) {
                                fullId = tempBean.getBean("from").getStr("fullId");
                                if (IDUtils.getId(fullId).equals(EMSessionManager.getUserCode())) {
                                    fullId = tempBean.getBean("to").getStr("fullId");
                                }
                            }

                            final EMMessage msg = valueOfMessage(tempBean, fullId);
                            if (IDUtils.getId(msg.getFrom()).equals(EMSessionManager.getUserCode())) {
                                EMConversationManager.getInstance().addMessage(msg, false, false);
                            } else {
                                EMConversationManager.getInstance().addMessage(msg);
                            }
                            newMsg = msg;
                        } else if (tempBean.getStr("type").equals("event")) {
                            onEvent(tempBean);
                        }
                    }
                    // As in login(), one broadcast for the newest replayed message covers the
                    // whole batch.
                    if (newMsg != null) {
                        EMNotifyHelper.sendNotifyBroadcast(newMsg);
                    }

                    // Saved before reading back so the value reported by setServerLastReadTime is
                    // the merged maximum.
                    KeyValueMgr.saveValue("version", bigV);
                    loginInfo.setLastLoginTime(lastLoginTime);
                    // 现在lastLoginTime和lastReadversion是两个不同的key
                    EMSessionManager.saveLastLoginTime(lastLoginTime);
                    String version = KeyValueMgr.getValue("version");
                    if (StringUtils.isNotEmpty(version)) {
                        setServerLastReadTime(version);
                    }

                } catch (Exception e) {
                    EMLog.i(TAG, "解析json失败");
                    LogUtil.longi("devlog", "LongConnection onEvent() e:" + e.toString());
                }
            }

        });
    }

    /**
     * Explicitly closing the current socket and clearing isRun happens before the listeners hear
     * code -1013 and reconnect() is asked to schedule a new connect.
     */
    private Emitter.Listener onDisconnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            LogUtil.longi("devlog", "LongConnection onDisconnect() args:" + Arrays.toString(args));
            io.socket.client.Socket socket = socketRef.get();
            if (socket != null) {
                socket.disconnect();
            }
            isRun.set(false);
            EMLog.i(TAG, "devtrace:onDisConnect" + " isRun:" + isRun.get() + " time:" + System.currentTimeMillis());
            for (EMConnectionListener listener : connectionListeners) {
                listener.onDisconnected(-1013);
            }
            // Schedules only when isNeedConnection is still true, so a manual disconnect() is not
            // undone here.
            reconnect();
        }

    };

    /**
     * Sets isNeedConnection to true before scheduling, so a connect error always leads to a
     * reconnect attempt, even after an earlier disconnect() cleared the flag.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            LogUtil.longi("devlog", "LongConnection onConnectError() args:" + Arrays.toString(args));
            EMLog.i(TAG, "连接error");
            isNeedConnection.set(true);
            EMLog.i(TAG, "devtrace:error" + " isRun:" + isRun.get() + " time:" + System.currentTimeMillis());
            for (EMConnectionListener listener : connectionListeners) {
                listener.onDisconnected(-1013);
            }
            reconnect();
        }

    };

    /**
     * Takes the first argument as a JSON object (null when there is none), filters it through
     * checkMsg(), and passes survivors to onMessage().
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Object temp = null;
            if (args.length > 0) {
                temp = args[0];
            }
            JSONObject message = (JSONObject) temp;
            Bean msgBean = JsonUtils.toBean(message);
            // True means a duplicate, or a version gap that already started a full re-login, so
            // the push must not be processed.
            boolean isReturn = checkMsg(msgBean);
            if (isReturn) {
                return;
            }
            onMessage(msgBean);
        }

    };

    /**
     * Same filtering as onNewMessage, with survivors passed to onEvent(); events and messages
     * share the one duplicate cache and version counter.
     */
    private Emitter.Listener onNewEvent = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Object temp = null;
            if (args.length > 0) {
                temp = args[0];
            }
            JSONObject message = (JSONObject) temp;
            Bean eventBean = JsonUtils.toBean(message);
            boolean isReturn = checkMsg(eventBean);
            if (isReturn) {
                return;
            }
            onEvent(eventBean);
        }

    };

    /**
     * 切换成前台模式
     */
    public void setFrontendModel() {
        // Switches getReconnectTimeMillis() to the 1 second foreground interval.
        Log.d(TAG, " Into the frontend model");
        onBackendModel.set(false);
    }

    /**
     * 切换成后台模式
     */
    public void setBackendModel() {
        // Switches getReconnectTimeMillis() to the 5 minute (300000 ms) background interval.
        Log.d(TAG, " Into the backend model");
        onBackendModel.set(true);
    }

    /**
     * Picks the interval from the backend mode flag: 300000 ms in the background, 1000 ms in the
     * foreground.
     */
    private long getReconnectTimeMillis() {
        if (onBackendModel.get()) {
            return BACKEND_MODEL_RECONNECT_INTERVAL;
        }
        return FRONTEND_MODEL_RECONNECT_INTERVAL;
    }

    /**
     * Null or empty url falls back to the socket server configured in ServiceContext.
     */
    private String getUrl() {
        if (null == url || url.length() == 0) {
            return ServiceContext.getSocketServer();
        }

        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    /**
     * Applies the server's send acknowledgement: it requires "id" and "timeMillis", takes an
     * optional server-rewritten body, marks the message successful and advances the last login
     * time. A missing required field ends in onError with code 0 and leaves the status unchanged.
     */
    private synchronized void onSendSuccess(EMMessage message, JSONObject jsonObj, EMCallBack callBack) {
        long msgTime = 0;
        try {
            String serverId = jsonObj.getString("id");
            msgTime = jsonObj.getLong("timeMillis");
            String body = "";
            if (jsonObj.has("body")) {
                body = jsonObj.getString("body");
            }
            message.setMsgTime(msgTime);
            // An empty server id falls back to the local message id so the message still has a
            // server id.
            if (null == serverId || serverId.length() == 0) {
                serverId = message.getMsgId();
            }
            message.setServerMessageId(serverId);
            // A non-empty body from the server is parsed and added to the message.
            if (body != null && body.length() > 0) {
                MessageBody msgBody = RhMessageHelper.strToMessageBody(body);
                message.addBody(msgBody);
            }
        } catch (JSONException je) {
            je.printStackTrace();

            if (callBack != null) {
                callBack.onError(0, je.getMessage());
            }
            return;
        }
        // Reached only when every field parsed, so SUCCESS is never set on a malformed
        // acknowledgement.
        message.status = EMMessage.Status.SUCCESS;

        if (msgTime > 0) {
            EMSessionManager.saveLastLoginTime(msgTime);
        }

        if (callBack != null) {
            callBack.onSuccess();
        }
    }

    /**
     * Tells every listener the connection is being set up, with the text 连接中...
     */
    private void onConnecting() {
        Log.d(TAG, " 连接中...");

        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnecting("连接中...");
        }

    }

    /**
     * 连接断开后，200毫秒后重新再连接
     */
    private synchronized void reconnect() {
        // Removing any pending reconnect before posting collapses a burst into one attempt: a
        // disconnect and a connect error within 200 ms lead to a single connect.
        if (isNeedConnection.get()) {
            EchatAppUtil.getHandler().removeMessages(connectionCode2);
            EchatAppUtil.getHandler().sendEmptyMessageDelayed(connectionCode2, 200);
        }
    }

    /**
     * Builds an EMMessage from a server message bean. A missing id becomes "client_" plus the time
     * (timeMillis 5000 gives "client_5000"), and the conversation comes from chatter or, when that
     * is empty, from contact.fullId. The status is always SUCCESS.
     */
    private EMMessage valueOfMessage(Bean msgBean, String chatter) {
        EMMessage msg = new EMMessage();

        String id = msgBean.getStr("id");
        String at = msgBean.getStr("at");
        long time = msgBean.getLong("timeMillis");
        if (null == id || id.length() == 0) {
            id = "client_" + time;
        }

        String body = msgBean.getStr("body");
        String from = msgBean.getBean("from").getStr("fullId");
        String to = msgBean.getBean("to").getStr("fullId");
        String contact = chatter;
        if (null == chatter || chatter.length() == 0) {
            contact = msgBean.getBean("contact").getStr("fullId");
        }
        MessageBody messageBody = RhMessageHelper.strToMessageBody(body);
        msg.setFrom(from);
        msg.setFromNickName(msgBean.getBean("from").getStr("nickName"));
        msg.setTo(to);
        msg.setToNickName(msgBean.getBean("to").getStr("nickName"));
        String clientId = msgBean.getStr("clientId");
        msg.setServerMessageId(id);
        // A present clientId becomes the local message id, so a message sent from this device
        // keeps the local id it was created with; otherwise the server id is used for both ids.
        if (StringUtils.isNotEmpty(clientId)) {
            msg.setMsgId(clientId);
        } else {
            msg.setMsgId(id);
        }

        msg.setMsgTime(time);
        msg.addBody(messageBody);
        msg.setAtInfo(at);
        msg.setConversationChatter(contact);
        msg.status = EMMessage.Status.SUCCESS;
        return msg;
    }
}
