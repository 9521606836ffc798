/*
 * Forwards a favorite record to a chat as a new outgoing message, building the message body from
 * the record's TYPE and handing it to EMChatManager.saveAndSendMessage. Most branches address the
 * message from the logged-in user's code to groupId combined with idType, and give it a fresh
 * message id and an empty server id. Images go through sendPic, which attaches a base64 thumbnail
 * taken from the record, the image cache, a scaled copy of the full image, or a download, and
 * sends only once a thumbnail is ready. A TYPE other than img, link, file and text sends nothing.
 */
package com.melmeza.cochat.favorite.helper;

import android.net.Uri;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.IDUtils.IDType;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.body.FileMessageBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.body.RichTextMsgBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class FavoriteHelper {

    /**
     * groupId is a bare id; idType tells IDUtils.getFullId which kind of recipient id to build
     * from it.
     */
    public static void sendTo(final String groupId, Bean fa , IDUtils.IDType idType) {
        String type = fa.getStr("TYPE");
        if (type.equals("img")) {
            /**
             * 发送图片消息
             */
            Bean msgBean = JsonUtils.toBean(fa.getStr("CONTENT"));
            sendPic(msgBean, groupId,idType);

        } else if (type.equals("link"))
        {
            // The whole CONTENT string goes into the rich-text body without being parsed, so the
            // message carries every field of the link record.
            String content = fa.getStr("CONTENT");//获取内容
            String toChatUsername = IDUtils.getFullId(groupId, idType);//获取收信人ID
            // The sender is built from the current login info, so a logged-in session must exist
            // before sendTo is called.
            String userCode = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDType.TYPE_USER);//收当前用户ID
            EMMessage message = EMMessage.createSendMessage();//创建消息对象
            RichTextMsgBody txtBody = new RichTextMsgBody(content);
            message.addBody(txtBody);
            message.setMsgId(EMMessageUtils.getUniqueMessageId());
            message.setServerMessageId("");
            message.setFrom(userCode);
            message.setTo(toChatUsername);
            EMChatManager.getInstance().saveAndSendMessage(message, false);
        }
        else if (type.equals("link"))
        {
            /**
             * 发送链接详情的文本
             */
            String content = fa.getStr("CONTENT");//获取内容
            Bean contentBean = JsonUtils.toBean(content);
            String text = contentBean.getStr("text");
            String toChatUsername = IDUtils.getFullId(groupId, IDType.TYPE_GROUP);//获取收信人ID
            String userCode = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDType.TYPE_USER);//收当前用户ID
            EMMessage message = EMMessage.createSendMessage();//创建消息对象
            TextMessageBody txtBody = new TextMessageBody(text);
            message.addBody(txtBody);
            message.setMsgId(EMMessageUtils.getUniqueMessageId());
            message.setServerMessageId("");
            message.setFrom(userCode);
            message.setTo(toChatUsername);
            EMChatManager.getInstance().saveAndSendMessage(message, false);
        }
        else if (type.equals("file"))
        {
            /**
             * 发送文件
             */
            String content = fa.getStr("CONTENT");//获取内容
            Bean msgContentBean = JsonUtils.toBean(content);//解析成Bean类型内容
            String fileName = "";
            if (msgContentBean.contains("title")) {//取出文件名
                fileName = msgContentBean.getStr("title");
            } else {
                fileName = msgContentBean.getStr("fileName");
            }
            String filePath = msgContentBean.getStr("localPath");
            String fileId = "";
            //如果远程文件ID remoteUrl 存在，直接使用此值
            if (msgContentBean.contains("remoteUrl")) {
                fileId = msgContentBean.getStr("remoteUrl");
            } else {
                fileId = msgContentBean.getStr("fileId");
            }
            String fileSize = "";
            if (msgContentBean.contains("text")) {//取出文件大小
                fileSize = msgContentBean.getStr("text");
            } else {
                fileSize = msgContentBean.getStr("fileSize");
            }

            EMMessage message = EMMessage.createSendMessage();//创建消息对象 体
            FileMessageBody fileBody;
            // Images go out as ImageMessageBody without a size. Other files take fileSize when it
            // is a plain byte count; a size already formatted (holding "B", as the adapter shows
            // it) or empty leaves the size at 0.
            if (FileUtils.isImage(fileName)) {
                fileBody = new ImageMessageBody();
            } else {
                fileBody = new NormalFileMessageBody();
                if (StringUtils.isNotEmpty(fileSize) && !fileSize.contains("B")) {
                    ((NormalFileMessageBody) fileBody).setFileSize(Long.parseLong(fileSize));
                }
            }
            //判断文件ID是否存在 存在直接设置远程地址
            if (StringUtils.isNotEmpty(fileId)) {
                fileBody.setRemoteUrl(fileId);
            } else {
                File oldfile = new File(filePath);
                final String path = StorageHelper.getInstance().getImagePath() + "/" + Lang.getUUID().substring(0, 2) + oldfile.getName();
                try {
                    FileUtils.copyFile(oldfile, new File(path));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileBody.setLocalUrl(path);
            }
            fileBody.setFileName(fileName);

            String userCode = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDType.TYPE_USER);//收当前用户ID
            String toChatUsername = IDUtils.getFullId(groupId, idType);//获取收信人ID

            message.addBody(fileBody);
            message.setMsgId(EMMessageUtils.getUniqueMessageId());
            message.setServerMessageId("");
            message.setFrom(userCode);
            message.setTo(toChatUsername);
            EMChatManager.getInstance().saveAndSendMessage(message, false);
        }
        else if (type.equals("text")) {
            /**
             * 发送文本
             */
            String content = fa.getStr("CONTENT");//获取内容
            // Only the "text" field of the parsed content is sent, as a plain text message.
            Bean contentBean = JsonUtils.toBean(content);
            String text = contentBean.getStr("text");
            String toChatUsername = IDUtils.getFullId(groupId, idType);//获取收信人ID
            String userCode = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDType.TYPE_USER);//收当前用户ID
            EMMessage message = EMMessage.createSendMessage();//创建消息对象
            TextMessageBody txtBody = new TextMessageBody(text);
            message.addBody(txtBody);
            message.setMsgId(EMMessageUtils.getUniqueMessageId());
            message.setServerMessageId("");
            message.setFrom(userCode);
            message.setTo(toChatUsername);
            EMChatManager.getInstance().saveAndSendMessage(message, false);
        }

    }

    /**
     * The "img" value is either a local "file" URI or an image reference that ImagebaseUtils
     * resolves to an image id and URLs.
     */
    private static void sendPic(final Bean msgBean, final String groupId, IDType idType) {
        String imageId = msgBean.getStr("img");
        // A local image is attached from its file path, and only the recipient is set here before
        // sending.
        if(imageId.startsWith("file")){
            EMMessage msg = EMMessage.createSendMessage();
            msg.setTo(IDUtils.getFullId(groupId, idType));
            ImageMessageBody imgBody = new ImageMessageBody(new File(Uri.parse(imageId).getPath()));
            msg.addBody(imgBody);
            EMChatManager.getInstance().saveAndSendMessage(msg, false);
            return;
        }
        // imageUrl points at the full image and image200Url at the size "200" thumbnail; both are
        // used for cache lookups, and image200Url is also the download source.
        String imageUrl = ImagebaseUtils.getImageUrl(imageId);
        final String image200Url = ImagebaseUtils.getImageUrl(imageId, "200");
        String toChatUsername = IDUtils.getFullId(groupId, idType);
        String userCode = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDType.TYPE_USER);
        try {
            final EMMessage msg = EMMessage.createSendMessage();
            final ImageMessageBody imgBody = new ImageMessageBody();
            imgBody.setRemoteUrl(ImagebaseUtils.getImageId(imageId));
            msg.addBody(imgBody);
            msg.setMsgId(EMMessageUtils.getUniqueMessageId());
            msg.setServerMessageId("");
            msg.setFrom(userCode);
            msg.setTo(toChatUsername);
            File cache200File = ImageLoaderService.getInstance().findInCache(image200Url, ImageLoaderParam.getFavoritesImageParam());
            File cacheFile = ImageLoaderService.getInstance().findInCache(imageUrl, ImageLoaderParam.getFavoritesImageParam());

            // When the thumbnail is not cached, a target file named after the message id is
            // prepared so that a download has somewhere to go.
            if (cache200File == null) {
                cache200File = new File(StorageHelper.getInstance().getImagePath(), msg.getMsgId() + "_thumb200.jpg");
            }

            // Thumbnail sources in order of preference: the record's own base64, the cached
            // thumbnail file, the cached full image scaled to 200, and finally a download. Each of
            // the first three sends right away.
            if(msgBean.isNotEmpty("base64")){
                String base64 = msgBean.getStr("base64");
                imgBody.setBase64(base64);
                EMChatManager.getInstance().saveAndSendMessage(msg, false);
            }else if (cache200File != null && cache200File.exists()) {
                String base64 = Lang.fileToBase64(cache200File);
                imgBody.setBase64(base64);
                EMChatManager.getInstance().saveAndSendMessage(msg, false);
            } else if (cacheFile != null && cacheFile.exists()) {
                String base64 = Lang.fileToBase64(new File(ImagebaseUtils.getScaledImage(cacheFile.getAbsolutePath(), 200)));
                imgBody.setBase64(base64);
                EMChatManager.getInstance().saveAndSendMessage(msg, false);
            } else {
                final File finalCache200File = cache200File;
                // The message is saved and sent only in onSuccess, after the downloaded file is
                // encoded. onError does nothing, so a failed download sends no message.
                ShortConnection.download(image200Url, cache200File, new HttpPostProgressHandler() {
                    public void onProgress(long percent) {

                    }

                    public void onError(OutBean outBean) {

                    }

                    public void onSuccess(OutBean outBean) {
                        String base64 = Lang.fileToBase64(finalCache200File);
                        imgBody.setBase64(base64);
                        EMChatManager.getInstance().saveAndSendMessage(msg, false);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
