/*
 * Central singleton for chat operations. Login starts a background service once the session
 * manager reports success, and logout clears session, contact and conversation state before
 * stopping that service. liuyan and both forwadMessage overloads build outgoing messages and pass
 * them to saveAndSendMessage. That method stores each message, then calls sendMessage, which hands
 * it to handleSendMessage. Image, video, voice and file bodies are uploaded over short HTTP
 * connections, and the result is recorded through FileMgr, before the message goes out on the long
 * connection. The instance holds the application context, chat options and a lazily built encrypt
 * provider, and the call, contact and conversation methods delegate to their own managers.
 */
package com.melmeza.function.em;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.callback.EMConnectionListener;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.NetWorkThreadPool;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CryptoUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.body.FileMessageBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.LocationMessageBody;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.NewsRichtextListMsgBody;
import com.melmeza.function.body.NewsRichtextMsgBody;
import com.melmeza.function.body.RichTextMsgBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.body.VideoMessageBody;
import com.melmeza.function.body.VoiceMessageBody;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.exceptions.EMNetworkUnconnectedException;
import com.melmeza.function.exceptions.EMNoActiveCallException;
import com.melmeza.function.exceptions.EMServiceNotReadyException;
import com.melmeza.function.exceptions.EaseMobException;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.services.CoreService;
import com.melmeza.function.services.EncryptProvider;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private static final String TAG = "service"
            ;
    /**
     * Created eagerly at class load, but the constructor does not set applicationContext;
     * getInstance and onInit fill it on first use.
     */
    private static EMChatManager instance = new EMChatManager();

    private Context applicationContext;

    private EMChatOptions chatOptions;

    /**
     * Set false by doStartService and true by doStopService, so it mirrors the last start or stop
     * request made through this class.
     */
    public boolean stopService;

    public final int CHAT_COME = 456;

    /**
     * Initialised in the constructor with init(1). The default encrypt provider from
     * getEncryptProvider uses it for both directions.
     */
    private CryptoUtils cryptoUtils;

    /**
     * Stays null until the first getEncryptProvider call builds the default provider.
     */
    private EncryptProvider encryptProvider;

    private EMChatManager() {
        // cryptoUtils must be created and initialised here, because the default provider's encrypt
        // and decrypt call it without checking it.
        cryptoUtils = new CryptoUtils();
        encryptProvider = null;
        cryptoUtils.init(1);
        chatOptions = new EMChatOptions();
    }

    /**
     * Delegates the credential check to the session manager and wraps the caller's callback. On
     * success, storage is initialised and the service started; on failure, the service is stopped
     * before the error is passed on.
     */
    public void login(String username, String password, String loginType , final EMCallBack callback) {

        EMSessionManager.getInstance().login(username, password, loginType , new EMCallBack() {
            @Override
            public void onSuccess() {
                // 登录成功后，初始化本地存储
                StorageHelper.getInstance().init();
                // The caller's onSuccess runs after storage init but before doStartService, so a
                // listener sees success before the background service is asked to start.
                callback.onSuccess();
                doStartService();
            }

            @Override
            public void onProgress(int code, String status) {
                // Progress codes and status text are passed through unchanged.
                callback.onProgress(code, status);
            }

            @Override
            public void onError(int code, String error) {
                // Stops the service whether or not it was running. doStopService returns early
                // only when no context is set.
                doStopService();
                // Copies the wrapping callback's own outBean field onto the caller's callback
                // before onError, so the caller can read it in its error handler.
                callback.outBean = outBean;
                callback.onError(code, error);
            }
        });
    }

    /**
     * The callback may be null. When given, it gets onProgress(0, null) first and onSuccess last,
     * and logout has no error path to report.
     */
    public void logout(final EMCallBack callback) {
        if (callback != null) {
            callback.onProgress(0, null);
        }
        // Login info is cleared before the managers are reset. Any exception from the reset is
        // only logged, so the flag reset and service stop still run.
        EMSessionManager.getInstance().clearLoginInfo();
        // 重置所有和成员相关的管理器
        try {
            EMContactManager.getInstance().reset();
            EMConversationManager.getInstance().clear();
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        }

        // Clears the EMChat init flag so the app is treated as not initialised after logout.
        EMChat.getInstance().appInited = false;

        doStopService();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * 获取单例
     *
     * @return
     */
    public static synchronized EMChatManager getInstance() {
        // synchronized, so concurrent first callers do not both read a null context. The context
        // is fetched again on each call for as long as it stays null.
        if (instance.applicationContext == null) {
            instance.applicationContext = EchatAppUtil.getAppContext();
        }
        return instance;
    }

    /**
     * Package-private counterpart of getInstance that fills the same context field and returns
     * this so calls can be chained.
     */
    synchronized EMChatManager onInit() {
        EMLog.d(TAG, "init service manager");

        if (applicationContext == null) {
            applicationContext = EchatAppUtil.getAppContext();
        }
        return this;
    }

    /**
     * 留言
     */
    public void liuyan(final String et_content, String fullId) {
        // Empty content returns without creating or sending anything.
        if (StringUtils.isEmpty(et_content)) {
            return;
        }

        /**
         * 发送消息（纯文本）
         */
        final EMMessage message = EMMessage.createSendMessage();

        // Builds a single plain-text body; the conversation and the recipient are both the given
        // full id.
        TextMessageBody txtBody = new TextMessageBody(et_content);
        message.addBody(txtBody);
        message.setConversationChatter(fullId);
        message.setTo(fullId);// 接收消息对象

        // A fresh local id is generated for every message, and the server id starts out empty.
        message.setMsgId(EMMessageUtils.getUniqueMessageId());
        message.setServerMessageId("");
        // The sender id is derived from the current login code, so this needs a logged-in session.
        String userFullId = IDUtils.getFullId(
                EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
        message.setFrom(userFullId);// 发送消息对象

        // Marked in progress here so the message already has that status before the delayed save.
        // saveAndSendMessage sets it again anyway.
        message.status = EMMessage.Status.INPROGRESS;

        // Posted to the app handler 100 ms later, so liuyan returns at once. The save and send run
        // later on the handler's thread with no broadcast.
        EchatAppUtil.getHandler().postDelayed(new Runnable() {
            public void run() {
                getInstance().saveAndSendMessage(message, false);
            }
        }, 100);
    }

    /**
     * 转发
     *
     * @param forwardMsgId
     * @param toIds
     */
    public void forwadMessage(String forwardMsgId, List<String> toIds) {
        // Looks the source message up by its local id. Every recipient then gets a new message
        // with a unique id, the current user as sender and broadcast on.
        EMMessage exitsMsg = EMChatManager.getInstance().getMessage(forwardMsgId);
        String currentUserCode = EMSessionManager.getLoginInfo().getCode();
        String userFullId = IDUtils.getFullId(
                currentUserCode, IDUtils.IDType.TYPE_USER);
        for (String fullId : toIds) {
            EMMessage forwardMsg = new EMMessage();
            // A single news rich-text body is turned into a plain RichTextMsgBody with title,
            // link, text, media and mediaType "image". Its source is "APP_" plus the id of the app
            // found from the original conversation's id.
            if (exitsMsg.getBody() instanceof NewsRichtextMsgBody) {
                NewsRichtextMsgBody newsRichtextMsgBody = (NewsRichtextMsgBody) exitsMsg.getBody();
                Bean bean = new Bean();
                bean.set("title", newsRichtextMsgBody.getTitle());
                bean.set("link", newsRichtextMsgBody.getLink());
                bean.set("mediaType", "image");
                bean.set("text", newsRichtextMsgBody.getText());
                bean.set("media", newsRichtextMsgBody.getMedia());
                RichTextMsgBody rich = new RichTextMsgBody(bean);
                EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(exitsMsg.getConversationChatter()));
                rich.setSoureCode("APP_" + appDef.getId());
                rich.setSoureName(appDef.getName());
                forwardMsg.addBody(rich);
                forwardMsg.setMsgId(EMMessageUtils.getUniqueMessageId());
                forwardMsg.setServerMessageId("");
                forwardMsg.setFrom(userFullId);
                forwardMsg.setTo(fullId);// 接收消息对象
            } else if (exitsMsg.getBody() instanceof NewsRichtextListMsgBody) {
                NewsRichtextListMsgBody newsRichtextListMsgBody = (NewsRichtextListMsgBody) exitsMsg.getBody();
                Bean bean = new Bean();
                // Only the first news item of a list body is carried over. An empty list yields a
                // rich body built from an empty bean, still tagged with the app source.
                if (newsRichtextListMsgBody.newsList.size() > 0) {
                    Bean news = newsRichtextListMsgBody.newsList.get(0);
                    bean.set("title", newsRichtextListMsgBody.getBeanTitle(news));
                    bean.set("link", newsRichtextListMsgBody.getLink(news));
                    bean.set("mediaType", "image");
                    bean.set("text", newsRichtextListMsgBody.getText(news));
                    bean.set("media", newsRichtextListMsgBody.getMedia(news));
                }
                RichTextMsgBody rich = new RichTextMsgBody(bean);
                EMAppDef appDef = AppDefMgr.instance().getApp(IDUtils.getId(exitsMsg.getConversationChatter()));
                rich.setSoureCode("APP_" + appDef.getId());
                rich.setSoureName(appDef.getName());
                forwardMsg.addBody(rich);
                forwardMsg.setMsgId(EMMessageUtils.getUniqueMessageId());
                forwardMsg.setServerMessageId("");
                forwardMsg.setFrom(userFullId);
                forwardMsg.setTo(fullId);
            } else {
                // Any other body type is passed to addBody as the same object for every recipient.
                forwardMsg.addBody(exitsMsg.getBody());
                forwardMsg.setMsgId(EMMessageUtils.getUniqueMessageId());
                forwardMsg.setServerMessageId("");
                forwardMsg.setFrom(userFullId);
                forwardMsg.setTo(fullId);// 接收消息对象
            }
            // The conversation chatter is set to the recipient later, inside sendMessage.
            saveAndSendMessage(forwardMsg, true);
        }
    }

    /**
     * 转发
     *
     * @param messagebody
     * @param toIds
     */
    public void forwadMessage(MessageBody messagebody, List<String> toIds) {
        String currentUserCode = EMSessionManager.getLoginInfo().getCode();
        String userFullId = IDUtils.getFullId(
                currentUserCode, IDUtils.IDType.TYPE_USER);
        for (String fullId : toIds) {
            EMMessage forwardMsg = new EMMessage();
            // The given body is added as-is to each recipient's message, with no rich-text
            // conversion.
            forwardMsg.addBody(messagebody);
            forwardMsg.setMsgId(EMMessageUtils.getUniqueMessageId());
            forwardMsg.setServerMessageId("");
            forwardMsg.setFrom(userFullId);
            forwardMsg.setTo(fullId);// 接收消息对象
            saveAndSendMessage(forwardMsg, true);
        }
    }

    /**
     * 发送消息,消息体是EMMessage
     *
     * @param msg
     * @param callback
     */
    public void sendMessage(EMMessage msg, final EMCallBack callback) {
        String to = msg.getTo();
        // The recipient doubles as the conversation key, so a sent message is filed under the
        // conversation with that recipient.
        msg.setConversationChatter(to);
        handleSendMessage(msg, callback);
    }

    /**
     * 撤回消息,消息体是EMMessage
     *
     * @param msg
     * @param callback
     */
    public void recallMessage(EMMessage msg, final EMCallBack callback) {
        // Recall is handled entirely by the long connection, which reports through the given
        // callback.
        LongConnection.getInstance().recallMessage(msg, callback);
    }

    /**
     * @param msg
     * @param sendBroadcast 是否发送广播，修改新消息到界面
     */
    public void saveAndSendMessage(final EMMessage msg, boolean sendBroadcast) {
        // The message is added to its conversation before any network work, with no unread
        // increase. sendBroadcast controls whether the UI is told. The final status is written
        // back through updateMessage.
        msg.status = EMMessage.Status.INPROGRESS;
        EMConversationManager.getInstance().addMessage(msg, false, sendBroadcast);
        getInstance().sendMessage(msg, new EMCallBack() {
            @Override
            public void onSuccess() {
                // SUCCESS is set only from the long connection or upload chain; progress updates
                // leave the status at INPROGRESS.
                msg.status = EMMessage.Status.SUCCESS;
                EMMessageManager.getInstance().updateMessage(msg);// 更新本地消息
            }

            @Override
            public void onError(int code, String error) {
                msg.status = EMMessage.Status.FAIL;
                EMMessageManager.getInstance().updateMessage(msg);// 更新本地消息
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onTimeout(String mac) {
                // The base timeout handling runs first, then the message is marked FAIL the same
                // way as an error.
                super.onTimeout(mac);
                msg.status = EMMessage.Status.FAIL;
                EMMessageManager.getInstance().updateMessage(msg);// 更新本地消息
            }
        });
    }


    /**
     * 下载视频文件
     *
     * @param videoMessageBody
     * @param postProgressHandler
     * @return
     */
    public static LocalFileBean downloadVideoFile(final VideoMessageBody videoMessageBody, final FileDownLoad.RHFileDownLoadListener postProgressHandler) {
        // Checks for a local file record keyed by the full remote url. If there is none, a
        // download into the body's download file starts and null is returned, so the caller must
        // wait for the listener. Otherwise the existing record is returned and nothing is
        // downloaded.
        final LocalFileBean fileBean = FileMgr.localHasFile(videoMessageBody.getFullRemoteUrl());
        if (fileBean == null) {
            FileDownLoad.getInstance().downLoad(videoMessageBody.getFullRemoteUrl(), videoMessageBody.getDownLoadFile(), postProgressHandler);
            return null;
        }
        return fileBean;
    }

    public static void downloadMsgFile(EMMessage message) {
        // A body that is not a file body leaves fileMessageBody null, and neither branch below
        // runs.
        MessageBody body = (MessageBody) message.getBody();
        FileMessageBody fileMessageBody = null;
        if (body instanceof FileMessageBody) {
            fileMessageBody = (FileMessageBody) body;
        }
        if (fileMessageBody instanceof VideoMessageBody) {
            final VideoMessageBody videoMessageBody = (VideoMessageBody) fileMessageBody;
            Log.i(TAG, "onLoadingComplete: jpg" + videoMessageBody.getThumbRemoteUrl());
            // For video, only the thumbnail is fetched, using the image url built with size "200",
            // into the local thumb path. A notify broadcast is sent on success; progress and
            // errors are ignored.
            FileDownLoad.getInstance().downLoad(ImagebaseUtils.getImageUrl(videoMessageBody.getThumbRemoteUrl(), "200"), new File(videoMessageBody.getLocalThumbPath()), new FileDownLoad.RHFileDownLoadListener() {
                @Override
                public void onProgress(BaseDownloadTask task, long percent) {

                }

                @Override
                public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {

                }

                @Override
                public void onSuccess(BaseDownloadTask task) {
                    Log.i(TAG, "onLoadingComplete: jpg");
                    EMNotifyHelper.sendNotifyBroadcast(message);

                }
            });
        } else if (fileMessageBody != null && (fileMessageBody instanceof ImageMessageBody || fileMessageBody instanceof VoiceMessageBody)) {
            String remoteUrl = fileMessageBody.getFullRemoteUrl();
            File localFile = fileMessageBody.getDownLoadFile();
            Log.i("DownLoadService", "LongConnection:::" + localFile.getAbsolutePath());
            // Skips the download when there is no remote url or no target file.
            if (StringUtils.isEmpty(remoteUrl) || localFile == null) {
                return;
            }
            FileDownLoad.getInstance().downLoad(remoteUrl, localFile, null);
        }
    }

    /**
     * 实际发送发消息
     *
     * @param msg
     * @param callback
     */
    private void handleSendMessage(final EMMessage msg, final EMCallBack callback) {
        // With no long connection and a non-null callback, the send fails at once with a network
        // error. With a null callback, the method goes on into the branches below.
        if (!LongConnection.getInstance().isConnected() && callback != null) {
            callback.onError(0, "网络连接不可用，请稍后重试");
            return;
        }
        final MessageBody messageBody = ((MessageBody) msg.getBody());
        // Image send: the local image may be scaled to 800, then uploaded with a 200 thumbnail
        // request. The local caches and file records are updated, and the socket message is sent
        // once per returned bean.
        if (messageBody instanceof ImageMessageBody) {
            final ImageMessageBody imageBody = ((ImageMessageBody) messageBody);
            String localUrl = imageBody.getLocalUrl();

            // An empty local path, or the literal text "null", means there is nothing to upload,
            // so the message goes straight to the long connection.
            if (TextUtils.isEmpty(localUrl) || "null".equals(localUrl)) {
                LongConnection.getInstance().sendMessage(msg, callback);
                return;
            } else if (imageBody.getOriginal()) {
                // When sending the original is requested, the path is kept unchanged and the
                // unscaled file is uploaded.
                imageBody.setLocalUrl(localUrl);
            } else {
                // The target size is 800. GIFs skip scaling and keep their original path, which
                // leaves file800 null.
                int size800 = Integer.parseInt("800");
                String file800 = null;
                if (!ImagebaseUtils.isGif(localUrl)) {
                    file800 = ImagebaseUtils.getScaledImage(localUrl, size800);
                    imageBody.setLocalUrl(file800);
                }
                // Runs only when scaling produced a different file. The pre-scaling path is handed
                // to deleteTempImage, and that helper decides what gets removed.
                if (!TextUtils.isEmpty(file800) && !file800.equals(localUrl)) {
                    // 删除除了原图之外的生成图
                    ImagebaseUtils.deleteTempImage(localUrl);
                }
            }

            // Asks the server for a 200 thumbnail. Base64 is requested only for non-GIF images,
            // judged by the pre-scaling path.
            Map<Object, Object> params = new HashMap<Object, Object>();
            params.put("thum", "true");
            params.put("size", "200");
            if (!ImagebaseUtils.isGif(localUrl)) {
                params.put("return", "base64");
            }
            // Uploads whatever getLocalUrl now holds, which is the scaled file when scaling
            // happened.
            ShortConnection.uploadFile(imageBody.getLocalUrl(), params, new HttpPostProgressHandler() {

                @Override
                public void onProgress(final long percent) {
                    if (callback != null) {
                        // Reports 100 as 99, so that 100 is sent only from onSuccess, and skips
                        // values of 0 or below. For example, 45 gives 45 and 100 gives 99.
                        int progress = Long.valueOf(percent).intValue();
                        if (progress > 0) {
                            callback.onProgress(progress == 100 ? 99 : progress, "uploading");
                            EMLog.i("service", "onSuccess: progress" + Long.valueOf(percent).intValue() + "=====" + System.currentTimeMillis());
                        }
                    }
                }

                @Override
                public void onSuccess(OutBean outBean) {
                    // Unlike onProgress, this calls the callback without a null check.
                    callback.onProgress(100, "uploading");
                    EMLog.i("service", "onSuccess: 上传图片成功" + System.currentTimeMillis());
                    List<Bean> list = outBean.getDataList();
                    // The message is sent inside this loop, so it goes out once per bean the
                    // server returns.
                    for (final Bean bean : list) {
                        String fileId = bean.getStr("FILE_ID");

                        // gif 文件复制到预览图路径
                        if (ImagebaseUtils.isGif(imageBody.getFileName())) {
                            try {
                                FileUtils.copyFile(new File(imageBody.getLocalUrl()),
                                        new File(imageBody.getLocalThumbPathgif()));
                            } catch (Exception e) {
                                EMLog.e("service", e.toString());
                            }
                        } else {
                            // 把本地图片拷贝到图片管理工具缓存
                            ImagebaseUtils.copyFileToImageLoader(ImagebaseUtils.getImageUrl(fileId),
                                    imageBody.getLocalUrl(), ImageLoaderParam.getChatImageParam(msg.getConversationChatter()));
                            if (!isNormalimage(imageBody.getLocalUrl())) {
                                try {
                                    FileUtils.copyFile(new File(imageBody.getLocalUrl()),
                                            imageBody.getLocalThumb());
                                } catch (Exception e) {
                                    EMLog.e("service", e.toString());
                                }
                            }
                        }

                        // 本地文件处理
                        LocalFileBean fileBean = FileMgr.findByDataIdAndPath(msg.getMsgId(), imageBody.getLocalUrl());
                        if (fileBean != null) {
                            LocalFileBean save = new LocalFileBean();
                            save.put("ID", Lang.getUUID());
                            save.put("SERVER_FILEID", fileId);
                            save.put("SERV_ID", "MESSAGE");
                             save.put("DATA_ID",msg.getConversationChatter());
                            //去找缓存文件不用 LocalUrl 因为上传的可能是压缩的找不到
                            File ccFile = ImageLoaderService.getInstance().findInCache(ImagebaseUtils.getImageUrl(fileId),
                                    ImageLoaderParam.getChatImageParam(msg.getConversationChatter()));
                            // Falls back to the body's GIF file when the image loader has no
                            // cached copy for the remote url.
                            if (ccFile == null) {
                                ImageMessageBody imageMessageBody = (ImageMessageBody) msg.getBody();
                                ccFile = imageMessageBody.getGifFile();
                            }
                            save.put("FILE_SIZE", ccFile.length());
                            save.put("PATH", ccFile.getPath());
                            FileMgr.save(save);
                        } else {
                            successSave(fileId, msg);
                        }
                        EMLog.i("service", "onSuccess: 准备发送" + System.currentTimeMillis());
                        // 清空本地文件，之后使用远程文件
                        imageBody.setLocalUrl("");
                        String base64 = bean.getStr("base64");
                        imageBody.setRemoteUrl(fileId);
                        imageBody.setBase64(base64);
                        // The server must return numeric IMG_HEIGHT and IMG_WIDTH; a missing or
                        // non-numeric value makes parseInt throw inside this callback.
                        imageBody.setImageSizeHeight(Integer.parseInt(bean.getStr("IMG_HEIGHT")));
                        imageBody.setImageSizeWidth(Integer.parseInt(bean.getStr("IMG_WIDTH")));

                        // 在线程池中保存消息
                        NetWorkThreadPool.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                EMMessageManager.getInstance().saveMessage(msg);
                            }
                        });

                        EMLog.i("service", "onSuccess: 本地修改状态成功" + System.currentTimeMillis());

                        // 发送socket消息
                        LongConnection.getInstance().sendMessage(msg, callback);
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    EMLog.e("sendMessage", outBean.getRealErrorMsg());
                    // The failed upload is still recorded locally, with an empty server file id,
                    // before the error reaches the callback.
                    errorSave(msg, imageBody.getLocalUrl());
                    callback.onError(0, "上传失败");
                }
            });
        } else if (messageBody instanceof LocationMessageBody) {
            // Location bodies carry no file and are sent directly.
            LongConnection.getInstance().sendMessage(msg, callback);
        } else if (messageBody instanceof VideoMessageBody) {
            // A video body with no remote url uploads the video first and then its thumbnail. The
            // message is sent only after both uploads succeed; a body that already has a remote
            // url is sent directly.
            final VideoMessageBody fileBody = (VideoMessageBody) messageBody;
            String localUrl = fileBody.getLocalUrl();
            if (StringUtils.isEmpty(fileBody.getRemoteUrl())) {
                Map<Object, Object> params = new HashMap<Object, Object>();
                ShortConnection.uploadFile(localUrl, params, new HttpPostProgressHandler() {

                    @Override
                    public void onProgress(long percent) {
                        EMLog.i("uploadFile percent", "" + percent);
                        // Progress reflects the video upload only. The thumbnail upload's progress
                        // is just logged.
                        callback.onProgress(Long.valueOf(percent).intValue(), "upload");

                    }

                    @Override
                    public void onSuccess(OutBean outBean) {
                        List<Bean> list = outBean.getDataList();
                        for (final Bean bean : list) {
                            final String fileId = bean.getStr("FILE_ID");
                            fileBody.setRemoteUrl(fileId);
                            LocalFileBean fileBean = FileMgr.findByDataIdAndPath(msg.getMsgId(), fileBody.getLocalUrl());
                            if (fileBean != null) {
                                // 本地已有文件
                                LocalFileBean save = new LocalFileBean();
                                // Reuses the existing record's ID and uses the message id as
                                // DATA_ID, unlike the image branch, which always mints a new ID
                                // and keys by conversation.
                                save.put("ID", fileBean.getStr("ID"));
                                save.put("SERVER_FILEID", fileId);
                                save.put("SERV_ID", "MESSAGE");
                                save.put("DATA_ID", msg.getMsgId());
                                save.put("FILE_SIZE", new File(fileBody.getLocalUrl()).length());
                                save.put("PATH", fileBody.getLocalUrl());
                                FileMgr.save(save);
                            } else {
                                successSave(fileId, msg);
                            }

                        }
                        String localThumb = fileBody.getLocalThumb();
                        // 上传视频封面
                        ShortConnection.uploadFile(localThumb, params, new HttpPostProgressHandler() {
                            @Override
                            public void onProgress(long percent) {
                                EMLog.i("uploadFile percent photo", "" + percent);

                            }

                            @Override
                            public void onSuccess(OutBean outBean) {
                                List<Bean> list = outBean.getDataList();
                                for (final Bean bean : list) {
                                    // 上传的视频的封面
                                    String fileId = bean.getStr("FILE_ID");
                                    fileBody.setThumbRemoteUrl(fileId);

                                    LocalFileBean fileBean = FileMgr.findByDataIdAndPath(msg.getMsgId(), fileBody.getLocalThumb());
                                    LocalFileBean save = new LocalFileBean();
                                    // 本地已有文件 keeps its record's ID
                                    save.put("ID", fileBean != null ? fileBean.getStr("ID") : Lang.getUUID());
                                    save.put("SERVER_FILEID", fileId);
                                    save.put("SERV_ID", "MESSAGE");
                                    save.put("DATA_ID", msg.getMsgId());
                                    save.put("FILE_SIZE", new File(fileBody.getLocalThumb()).length());
                                    save.put("PATH", fileBody.getLocalThumb());
                                    FileMgr.save(save);

                                    // 发送消息
                                    LongConnection.getInstance().sendMessage(msg, callback);
                                }
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                // A thumbnail upload failure reports the error without errorSave,
                                // even though the video itself was uploaded and recorded.
                                callback.onError(0, "上传失败");
                            }
                        });

                    }

                    @Override
                    public void onError(OutBean outBean) {
                        errorSave(msg, fileBody.getLocalUrl());
                        EMLog.e("sendMessage", outBean.getRealErrorMsg());
                        callback.onError(0, "上传失败");
                    }
                });
            } else {
                LongConnection.getInstance().sendMessage(msg, callback);
            }
        } else if (messageBody instanceof VoiceMessageBody || messageBody instanceof FileMessageBody) {
            // Image and video bodies are caught by the earlier branches, so only voice and other
            // file bodies reach this one. The flow is the same: upload if there is no remote url,
            // record, then send per returned bean.
            final FileMessageBody fileBody = (FileMessageBody) messageBody;
            String localUrl = fileBody.getLocalUrl();

            if (StringUtils.isEmpty(fileBody.getRemoteUrl())) {
                Map<Object, Object> params = new HashMap<Object, Object>();
                ShortConnection.uploadFile(localUrl, params, new HttpPostProgressHandler() {

                    @Override
                    public void onProgress(long percent) {
                        EMLog.d("uploadFile percent", "" + percent);
                        callback.onProgress(Long.valueOf(percent).intValue(), "upload");

                    }

                    @Override
                    public void onSuccess(OutBean outBean) {
                        List<Bean> list = outBean.getDataList();
                        for (final Bean bean : list) {
                            String fileId = bean.getStr("FILE_ID");
                            fileBody.setRemoteUrl(fileId);

                            LocalFileBean fileBean = FileMgr.findByDataIdAndPath(msg.getMsgId(), fileBody.getLocalUrl());
                            if (fileBean != null) {
                                // 本地已有文件
                                LocalFileBean save = new LocalFileBean();
                                save.put("ID", fileBean.getStr("ID"));
                                save.put("SERVER_FILEID", fileId);
                                save.put("SERV_ID", "MESSAGE");
                                save.put("DATA_ID", msg.getMsgId());
                                save.put("FILE_SIZE", new File(fileBody.getLocalUrl()).length());
                                save.put("PATH", fileBody.getLocalUrl());
                                FileMgr.save(save);
                            } else {
                                successSave(fileId, msg);
                            }

                            // 发送消息
                            LongConnection.getInstance().sendMessage(msg, callback);

                        }
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        errorSave(msg, fileBody.getLocalUrl());
                        EMLog.e("sendMessage", outBean.getRealErrorMsg());
                        // Only this error path checks the callback for null.
                        if (callback != null) {
                            callback.onError(0, "上传失败");
                        }
                    }
                });
            } else {
                LongConnection.getInstance().sendMessage(msg, callback);
            }
        } else {//进行实际的消息发送
            // Text, rich-text and any other non-file bodies need no upload and are sent straight
            // away.
            LongConnection.getInstance().sendMessage(msg, callback);
        }
    }

    public void errorSave(EMMessage msg, String localUrl) {
        // Records a local file with an empty server file id, keyed by message id. File.length
        // gives 0 when the path does not exist.
        LocalFileBean save = new LocalFileBean();
        save.put("ID", Lang.getUUID());
        save.put("SERVER_FILEID", "");
        save.put("SERV_ID", "MESSAGE");
        save.put("DATA_ID", msg.getMsgId());
        save.put("FILE_SIZE", new File(localUrl).length());
        save.put("PATH", localUrl);
        FileMgr.save(save);
    }

    /**
     * Saves a new record keyed by the conversation chatter. Images use the cached copy for the
     * remote url or fall back to the GIF file; other bodies use the local path. Nothing is saved
     * when no file object is found.
     */
    public void successSave(String fileId, EMMessage msg) {
        LocalFileBean save = new LocalFileBean();
        save.put("ID", Lang.getUUID());
        save.put("SERVER_FILEID", fileId);
        save.put("SERV_ID", "MESSAGE");
        save.put("DATA_ID", msg.getConversationChatter());
        File ccFile;

        if (msg.getBody() instanceof ImageMessageBody) {
            //去找缓存文件
            ccFile = ImageLoaderService.getInstance().findInCache(ImagebaseUtils.getImageUrl(fileId),
                    ImageLoaderParam.getChatImageParam(msg.getConversationChatter()));
            if (ccFile == null) {
                ImageMessageBody imageMessageBody = (ImageMessageBody) msg.getBody();
                ccFile = imageMessageBody.getGifFile();
            }
        } else {
            // Assumes a file body; it is only reached from the upload branches, where the body is
            // a voice, video or file body.
            FileMessageBody fileBody = (FileMessageBody) msg.getBody();
            ccFile = new File(fileBody.getLocalUrl());
        }
        if (ccFile == null) {
            return;
        }
        save.put("FILE_SIZE", ccFile.length());
        save.put("PATH", ccFile.getPath());
        FileMgr.save(save);
    }

    /**
     * 获取新消息的broadcast action(intent's action)
     *
     * @return
     */
    public String getNewMessageBroadcastAction() {
        // With the fixed suffix, the action is always "melmeza.newmsg.echat".
        return "melmeza.newmsg." + getBroadcastSuffix();
    }

    private String getBroadcastSuffix() {
        return "echat";
    }

    /**
     * "已读"回执，未要求回执时直接返回
     *
     * @param to        对方userId
     * @param messageId 消息id
     * @throws com.melmeza.function.exceptions.EaseMobException
     */
    public void ackMessageRead(final String to, final String messageId)
            throws EaseMobException {
        // Returns early when the chat options do not require acknowledgements.
        if (!chatOptions.getRequireAck()) {
            EMLog.d(TAG, "service option reqire ack set to false. skip send out ask msg read");
            return;
        }

    }

    /**
     * 设置消息为已听并更新
     *
     * @param message 消息
     */
    public void setMessageListened(EMMessage message) {
        // The flag is persisted at once through updateMessage, so the listened state survives a
        // reload.
        message.setListened(true);
        EMMessageManager.getInstance().updateMessage(message);
    }

    /**
     * 设置连接状态监听
     *
     * @param connectionListener {@link EMConnectionListener}
     */
    public void addConnectionListener(EMConnectionListener connectionListener) {
        LongConnection.getInstance().addConnectionListener(connectionListener);
    }

    /**
     * 获取消息
     *
     * @param id
     * @return
     */
    public EMMessage getMessage(String id) {
        // Looks up by local message id; getMsgOnMsgId looks up by server id instead.
        return EMMessageManager.getInstance().getMessage(id);
    }

    /**
     * 获取会话
     *
     * @param fullId        会话对象fallid 群或个人
     * @return {@link EMConversation}
     */
    public EMConversation getConversation(String fullId) {
        return EMConversationManager.getInstance().getConversation(fullId);
    }

    /**
     * 保存消息
     */
    public void saveMessage(EMMessage message, boolean unreadcountIncrease) {
        // Adds to the conversation without a UI broadcast. unreadcountIncrease decides whether the
        // unread count grows.
        EMConversationManager.getInstance().addMessage(message, unreadcountIncrease, false);
    }

    /**
     * 获取消息实例化配置
     *
     * @return
     */
    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    /**
     * 获取加密实例化
     *
     * @return
     */
    public EncryptProvider getEncryptProvider() {
        // Builds the default provider on first use. The recipient and sender arguments are
        // ignored, and both directions go through cryptoUtils.
        if (encryptProvider == null) {
            EMLog.d(TAG, "encrypt provider is not set, create default");
            encryptProvider = new EncryptProvider() {

                @Override
                public byte[] encrypt(byte[] data, String to) {
                    try {
                        // On any exception the input bytes are returned unchanged instead of
                        // throwing.
                        return cryptoUtils.encrypt(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return data;
                    }
                }

                @Override
                public byte[] decrypt(byte[] data, String from) {
                    try {
                        return cryptoUtils.decrypt(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return data;
                    }
                }
            };
        }
        return encryptProvider;
    }

    /**
     * 添加通话状态监听
     *
     * @param listener
     */
    public void addVoiceCallStateChangeListener(EMCallStateChangeListener listener) {
        // All call methods below delegate to the voice-call manager, which throws the declared
        // exceptions.
        EMVoiceCallManager.getInstance().addStateChangeListener(listener);
    }


    /**
     * 拨打语音电话
     *
     * @param to
     */
    public void makeVoiceCall(String to) throws EMServiceNotReadyException {
        EMVoiceCallManager.getInstance().makeVoiceCall(to);
    }

    /**
     * 接听电话
     */
    public void answerCall() throws EMNoActiveCallException, EMNetworkUnconnectedException {
        EMVoiceCallManager.getInstance().answerCall();
    }

    /**
     * 挂断电话
     *
     * @throws EMNoActiveCallException
     */
    public void rejectCall() throws EMNoActiveCallException {
        EMVoiceCallManager.getInstance().rejectCall();
    }

    /**
     * 结束电话
     */
    public void endCall() {
    }

    /**
     * 视频电话
     *
     * @param username
     * @throws EMServiceNotReadyException
     */
    public void makeVideoCall(String username) throws EMServiceNotReadyException {
        EMVoiceCallManager.getInstance().makeVideoCall(username);
    }

    /**
     * 启动后台服务
     */
    public void doStartService() {
        // Needs applicationContext set, which getInstance or onInit do. The flag is cleared before
        // the start request.
        EMLog.d(TAG, "do start service: context:" + applicationContext);

        stopService = false;
        Intent serviceIntent = new Intent(applicationContext, CoreService.class);
        applicationContext.startService(serviceIntent);
    }

    /**
     * 停止后台服务
     */
    private void doStopService() {
        // Exceptions are caught and printed, so login error handling and logout carry on even if
        // stopping fails.
        try {
            if (applicationContext == null) {
                EMLog.w(TAG, "applicationContext is null, the server is not started before");
                return;
            }
            EMLog.d(TAG, "do stop service");
            stopService = true;
            Intent serviceIntent = new Intent(applicationContext, CoreService.class);
            applicationContext.stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 初始化数据库（目前只检查上下文）
     *
     * @param dbName 数据库名
     */
    public void initDB(String dbName) {
        // Only checks that an app context exists; the dbName argument is not used.
        Context context = EchatAppUtil.getAppContext();
        if (context == null) {
            return;
        }
    }

    /**
     * 判断是不是正常的图片：高度超过屏幕且高宽比超过屏幕比例1.5倍的不算正常
     *
     * @param imgUrl
     * @return
     */
    public static Boolean isNormalimage(String imgUrl) {
        // Only the bounds are read, through the image options. Example on a 1080x1920 screen: the
        // screen ratio is 1.78 and the limit is 2.67. A 1000x3000 image is taller than 1920 with
        // ratio 3.0, so it returns false; a 1000x2500 image has ratio 2.5 and returns true.
        BitmapFactory.Options options = ImagebaseUtils.getBitmapOptions(imgUrl);
        float width = options.outWidth;
        float height = options.outHeight;
        WindowManager manager = (WindowManager) EchatAppUtil.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float phone = height / width;
        float screen = screenHeight / (float) screenWidth;
        // Images no taller than the screen are always treated as normal, whatever their ratio.
        if (height > screenHeight) {
            if (phone > screen * 1.5) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是不是正常的图片：宽度超过屏幕且宽高比超过屏幕比例1.5倍的不算正常
     *
     * @param imgUrl
     * @return
     */
    public static Boolean isNormalWidthimage(String imgUrl) {
        BitmapFactory.Options options = ImagebaseUtils.getBitmapOptions(imgUrl);
        float width = options.outWidth;
        float height = options.outHeight;
        WindowManager manager = (WindowManager) EchatAppUtil.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The image's width-to-height ratio is compared with the screen's height-to-width ratio
        // times 1.5. On a 1080x1920 screen the limit is 2.67, so a 4000x1000 image (ratio 4)
        // returns false.
        float phone = width / height;
        float screen = screenHeight / (float) screenWidth;

        // Images no wider than the screen are always treated as normal.
        if (width > screenWidth) {
            if (phone > screen * 1.5) {
                return false;
            }
        }

        return true;
    }


    /**
     * Posts the message id to the queryMsgStatus action of CC_MESSAGE and passes the raw OutBean
     * to cmdCallback on both success and error.
     */
    public static void getMsgReadList(final String msgId, final CmdCallback cmdCallback) {
        Bean params = new Bean();
        params.set("msgId", msgId);
        ShortConnection.doAct("CC_MESSAGE", "queryMsgStatus", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cmdCallback.onSuccess(outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                cmdCallback.onError(outBean);
            }
        });
    }

    /**
     * 根据消息ID,去拿消息
     *
     * @param msg_id
     * @return
     */
    public static EMMessage getMsgOnMsgId(String msg_id) {
        // A null or empty id returns null without a lookup; any other id is matched against server
        // message ids, not local ids.
        if (null == msg_id || "".equals(msg_id)) {
            return null;
        } else {
            return EMMessageManager.getInstance().getMessageFromserverId(msg_id);
        }
    }


}
