/*
 * Builds the chat-list row for a photo-album message: a bubble showing one preview image, the
 * album title and the image count. Tapping the row opens the image-set viewer. After the row is
 * recycled or inflated, getView picks an image source in a fixed order: a local full image (or a
 * copy found in the image-loader cache), then a local thumbnail file, then a base64 thumbnail
 * carried in the message, then the remote URL. A remote image is downloaded into the message's
 * thumbnail file, and the activity is then refreshed so the row is bound again. GIF files go
 * through URI and GifDrawable paths instead of the bubble bitmap.
 */
package com.melmeza.cochat.bodyui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.utils.ImageVideoSetUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.PhotosMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.BubbleImageForPhotosView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

public class PhotosMsgUI extends BaseMsgUI {
    private static final String TAG = "PhotosMsgUI";

    /**
     * Holds the views of one photos row. It is stored as the row's tag so a recycled row can be
     * bound again without another lookup.
     */
    public static class Holder extends MessageHolder {

        BubbleImageForPhotosView iv_sendPicture;
        TextView tv_photos_desc;
        TextView tv_img_num;
        RelativeLayout rl_photos_content;
    }

    public static View getView
        (final ChatActivity
             activity, View
             convertView, final int
             position, final PhotosMessageBody
             messageBody) {
        Holder holder =
            null;
        // 换view缓存。
        if
            (convertView !=
             null && convertView.getTag()
                != null && convertView.getTag() instanceof Holder) {
            holder =
                (Holder) convertView.getTag();
            // A holder is reused only when its direction matches the message, because sent and
            // received rows use different layouts.
            if
                (holder.isReceived == messageBody.isReceived()) {
                EMLog.d(TAG,
                    "view 对象重用成功。");
            } else {
                holder =
                    null;
            }
        }
        if
            (holder == null) {
            if
                (messageBody.isReceived()) {
                convertView =
                    View.inflate(activity,
                        R.layout.row_received_message_photos_info, null);
                // The bubble background is stored on the message body only when a row is inflated.
                // It is read later, in every setLocalImageBitmap call, to shape the bitmap into
                // that bubble.
                messageBody.bg
                    = R.drawable.receiver_image_bubble;
            } else {
                convertView =
                    View.inflate(activity,
                        R.layout.row_sent_message_photos_info, null);
                messageBody.bg
                    = R.drawable.sender_image_bubble;
            }
            holder = new Holder();

            holder.rl_photos_content = (RelativeLayout) convertView.findViewById(R.id.rl_photos_content);
            holder.iv_sendPicture = (BubbleImageForPhotosView) convertView.findViewById(R.id.iv_sendPicture);
            holder.tv_photos_desc = (TextView) convertView.findViewById(R.id.tv_photos_desc);
            holder.tv_img_num = (TextView) convertView.findViewById(R.id.tv_img_num);

            holder.pb =
                (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.staus_iv =
                (ImageView) convertView.findViewById(R.id.msg_status);
            holder.tv_ack =
                (TextView) convertView.findViewById(R.id.tv_ack);
            holder.more_select_box =
                (ImageView) convertView.findViewById(R.id.more_select_box);
            holder.timestamp =
                (TextView) convertView.findViewById(R.id.timestamp);
            holder.head_iv =
                (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.nicknameView =
                (TextView) convertView.findViewById(R.id.tv_nickname);

            holder.newmessage
                = (TextView)
                convertView.findViewById(R.id.old_message);
            holder.isReceived =
                messageBody.isReceived();
            convertView.setTag(holder);
        }
        // The message id is refreshed on every bind because the holder may come from a row that
        // showed another message.
        holder._PK_
            = messageBody.getEMMessage().getMsgId();
        holder.tv_photos_desc.setText(messageBody.getTitle());
        // The count is followed by the suffix "图", so five images show as "5图".
        holder.tv_img_num.setText(messageBody.getImgNum() + "图");
        //启动查看图集页面
        holder.rl_photos_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageVideoSetUtils.toShowImageSetForward(activity, messageBody.getBean(), "from_photos");
            }

        });

        showBaseInfo(activity,
            holder, position, holder.nicknameView, holder.head_iv, holder.timestamp,
            messageBody);
        showSendStatus(activity,
            holder.staus_iv, holder.pb,
            messageBody);

        // A local path from the message is tried first. Only when it is empty does the
        // image-loader cache get searched.
        String localFilePath =
            messageBody.getLocalUrl();
        if
            (StringUtils.isEmpty(localFilePath)) {
            localFilePath =
                getCacheByRemote(activity, messageBody);
        }
        File localThumb =
            messageBody.getLocalThumb();
        if
            (localFilePath !=
             null && (new File(localFilePath).exists() || new File(Uri.parse(localFilePath).getPath()).exists())) {
            //第一步判断是否接收的是gif文件
            String fileName = messageBody.getFileName();
            // GIFs are shown through setImageURI, not the bubble bitmap.
            if(ImagebaseUtils.isGif(fileName)){
                // setImageURI is called with either the original file or the compressed GIF. If
                // anything throws, the thumbnail file is shown instead.
                try{
                    //将预先占位的bitmap去掉
                    holder.iv_sendPicture.setImageDrawable(null);
                    holder.iv_sendPicture.setVisibility(View.VISIBLE);
                    if(messageBody.getGifFile() == null){ //本地有原始文件的缓存，但并没有压缩过的gif文件
                        holder.iv_sendPicture.setImageURI(Uri.fromFile(new File(localFilePath)));
                        setImageViewMetricFromLocal(activity,holder.iv_sendPicture,new File(localFilePath),messageBody);
                    }else{                              //有压缩过了的gif图片
                        holder.iv_sendPicture.setImageURI(Uri.fromFile(messageBody.getGifFile()));
                        setImageViewMetricFromLocal(activity,holder.iv_sendPicture,messageBody.getGifFile(),messageBody);
                    }
                }catch(Exception E){
                    EMLog.i(TAG,E.toString());
                    // The fallback reads the thumbnail path directly and does not check that the
                    // thumbnail exists.
                    holder.iv_sendPicture.setImageURI(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()));
                }
            }
            else{
                showLocalImage(activity, holder.iv_sendPicture, localFilePath, messageBody);
            }

        } else if (localThumb.exists() && localThumb.length() > 0) {
            //这里处理本地的小图
            if (messageBody.getGifFile()
                != null) {
                // With a compressed GIF, the GIF is shown by URI. If that throws, the thumbnail is
                // drawn into the bubble instead.
                try {
                    //将预先占位的bitmap去掉
                    holder.iv_sendPicture.setImageDrawable(null);
                    holder.iv_sendPicture.setImageURI(Uri.fromFile(messageBody.getGifFile()));
                } catch (Exception E) {
                    EMLog.i(TAG, E.toString());
                    holder.iv_sendPicture.setVisibility(View.VISIBLE);
                    holder.iv_sendPicture.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()), messageBody
                        .bg, messageBody
                        .resUp, messageBody
                        .text, messageBody
                        .isReceived());
                }
            }
            else {                             //只有小图的情况 一般加载的都是小图
                // In the common case only the small thumbnail is on disk, and it is drawn into the
                // bubble with the stored background.
                holder.iv_sendPicture.setVisibility(View.VISIBLE);
                holder.iv_sendPicture.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()), messageBody
                    .bg, messageBody
                    .resUp, messageBody
                    .text, messageBody
                    .isReceived());
            }
            setImageViewMetric(activity, holder.iv_sendPicture, messageBody);

            //这里处理base64的转换问题

        } else if (StringUtils.isNotEmpty(messageBody.getBase64())) {
            // For a GIF, the base64 data is not used and only the remote URL is tried. For other
            // images, the base64 thumbnail is written to disk and shown at once, and the remote
            // URL is then tried as well.
            if(ImagebaseUtils.isGif(messageBody.getFileName())){ //对接收gif进行的判断
                String remoteFilePath =
                    messageBody.getFullRemoteUrl();
                showImageViewWithURL(activity, remoteFilePath, holder.iv_sendPicture, holder.iv_sendPicture, messageBody);
            }
            else{
                showImageViewWithBase64(activity, messageBody.getBase64(), holder.iv_sendPicture, messageBody);
                String remoteFilePath =
                    messageBody.getFullRemoteUrl();
                showImageViewWithURL(activity, remoteFilePath, holder.iv_sendPicture, holder.iv_sendPicture, messageBody);
            }

        }
        //各种原因都不可使用本地缓存
        else {
            String remoteFilePath =
                messageBody.getRemoteUrl();
            if
                (remoteFilePath == null) {
                remoteFilePath =
                    "";
            }
            if
                (!remoteFilePath.startsWith("http://")) {
                remoteFilePath =
                    ImagebaseUtils.getImageUrl(remoteFilePath);
            }
            if (!ImagebaseUtils.isGif(messageBody.getFileName())) {
                remoteFilePath =
                    remoteFilePath + "?size=200";
            }
            holder.iv_sendPicture.setVisibility(View.GONE);
            showImageViewWithURL(activity, remoteFilePath,
                holder.iv_sendPicture,holder.iv_sendPicture,
                messageBody);
        }

        // Not every row layout has an ack view, so the ack is drawn only when the view exists.
        if
            (holder.tv_ack != null) {
            showTvAck(activity,
                holder.tv_ack,
                messageBody);
        }

        // The long-press handler is attached to the same content area that opens the image set.
        setOnLongClickListener(activity, holder.rl_photos_content, position, messageBody);

        return
            convertView;
    }

    /**
     * Looks up a server file in the image loader's disk cache. The lookup uses the same URL form
     * that getImageUrl gives and the chat-image parameters of the current conversation's code. It
     * returns the cached file's absolute path only when that file is non-empty, and null in every
     * other case, including files that are not on the server.
     */
    private static String getCacheByRemote(
        ChatActivity activity, PhotosMessageBody messageBody) {
        String localFilePath =
            null;
        if
            (FileUtils.isServerFile(messageBody.getFullRemoteUrl())) {
            // 按与图片加载相同的地址在会话图片缓存中查找
            String url = ImagebaseUtils.getImageUrl(messageBody.getFullRemoteUrl());
            EMConversation conversation = EMChatManager.getInstance().getConversation(activity.getToChatObjId());
            File cache =
                ImageLoaderService.getInstance().findInCache(url, ImageLoaderParam.getChatImageParam(conversation.getCode
                    ()));
            if
                (cache != null) {
                if
                    (cache.length() > 0) {
                    localFilePath =
                        cache.getAbsolutePath();
                }
                if
                    (localFilePath !=
                     null) {
                    return
                        localFilePath;
                }
            }
        }
        return
            localFilePath;
    }

    private static void setImageViewMetricFromLocal(final Context context, final ImageView iv, final File localUrl, final PhotosMessageBody
        messageBody) {

    }

    /**
     * Asks ImagebaseUtils for a copy scaled to 200 at the thumbnail path. The bubble itself is
     * then drawn from the full local file, not from that copy.
     */
    private static void showLocalImage(final Context
                                           context, BubbleImageForPhotosView iv, String localFilePath, PhotosMessageBody
                messageBody) {

        ImagebaseUtils.getScaledImage(localFilePath, messageBody.getLocalThumbPath(), 200);

        setImageViewMetric(context, iv, messageBody);
        iv.setVisibility(View.VISIBLE);
        iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localFilePath),
            messageBody.bg, messageBody.resUp, messageBody.text, messageBody.isReceived());
    }

    private static void setImageViewMetric(final Context context, final ImageView iv, final PhotosMessageBody messageBody) {

    }

    /**
     * A download starts only when isNeedLoadFromNet reports that no usable local copy exists. The
     * file is saved to the message's local thumbnail.
     */
    private static void showImageViewWithURL(final ChatActivity
                                                 context, String uri, final ImageView iv, final ImageView iv_gif, final
    PhotosMessageBody messageBody) {
        boolean isneed = isNeedLoadFromNet(context, uri, iv, iv_gif, messageBody);
        if (isneed) {
            FileDownLoad.getInstance().downLoad(uri, messageBody.getLocalThumb(), new FileDownLoad.RHFileDownLoadListener() {

                @Override
                public void onProgress(BaseDownloadTask task, long percent) {

                }

                @Override
                public void onSuccess(BaseDownloadTask task) {
                    // The success callback asks the activity to refresh on the UI thread, so the
                    // list binds the row again and picks up the new thumbnail file.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            context.refresh();
                        }
                    });
                }

                @Override
                public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {

                }
            });


        }
    }

    //加载本地缓存结果显示
    private static boolean isNeedLoadFromNet(ChatActivity context,
                                             String uri, ImageView iv, ImageView iv_gif, PhotosMessageBody messageBody) {
        // Returns false only for a GIF whose server file id has a local file record that decodes
        // as a GifDrawable, after that GIF has been put into iv_gif. Non-GIFs, GIFs with no record
        // and GIFs that fail to decode all return true.
        EMLog.d("PhotosMsgUI", "远程图片渲染," + uri);
        String id = ImagebaseUtils.getImageId(uri);
        // GIFs show a bundled loading animation while the local file store is searched by the
        // server file id taken from the URL.
        if (ImagebaseUtils.isGif(id)) {
            iv_gif.setVisibility(View.VISIBLE);
            GifDrawable dd = null;
            try {
                dd = new GifDrawable(EChatApp.applicationContext.getResources(), R.drawable.loadinggif);
            } catch (IOException e) {
                e.printStackTrace();
            }
            iv_gif.setImageDrawable(dd);
            LocalFileBean ll = new LocalFileBean();
            ll.put("SERVER_FILEID", id);
            LocalFileBean fileBean = FileMgr.find(ll);
            if (!fileBean.isEmpty()) {
                File localFile =
                    new File(fileBean.getPATH());
                try{
                    GifDrawable d = new GifDrawable(localFile);
                    iv_gif.setImageDrawable(d);
                    iv_gif.setVisibility(View.VISIBLE);
                    // When iv and iv_gif are different views, the plain image view is hidden so
                    // that only the GIF shows. In getView both arguments are the same bubble view.
                    if (iv != iv_gif) {
                        iv.setVisibility(View.GONE);
                    }
                    setImageViewMetric(EChatApp.applicationContext, iv_gif, messageBody);
                }catch (Exception E){
                    return true;
                }
                // The found file is also linked to this message. If no record exists yet for the
                // "MESSAGE" type, this message id and the file id, the found bean is saved again
                // under a new UUID, with the message id and the file's size on disk.
                if (StringUtils.isNotEmpty("MESSAGE") &&
                    StringUtils.isNotEmpty(messageBody.getEMMessage().getMsgId())) {
                    //msg file
                    Bean bean = FileMgr.find("MESSAGE", messageBody.getEMMessage().getMsgId(), id);
                    if (bean.isEmpty()) {
                        fileBean.put("ID", Lang.getUUID());
                        fileBean.put("SERV_ID", "MESSAGE");
                        fileBean.put("DATA_ID", messageBody.getEMMessage().getMsgId());
                        fileBean.put("FILE_SIZE", localFile.length());
                        FileMgr.save(fileBean);
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the base64 text into the message's thumbnail file and then draws that file into the
     * bubble. Later binds can then use the thumbnail branch of getView without decoding again.
     */
    private static void showImageViewWithBase64(Context context,
                                                String base64, BubbleImageForPhotosView iv, PhotosMessageBody messageBody) {
        ImagebaseUtils.getBitmapOptions(messageBody.getLocalUrl());
        File saveFile =
            messageBody.getLocalThumb();
        Lang.base64ToFile(base64, saveFile);
        setImageViewMetric(context, iv, messageBody);
        iv.setVisibility(View.VISIBLE);
        iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(messageBody.getLocalThumbPath()), messageBody
            .bg, messageBody
            .resUp, messageBody
            .text, messageBody
            .isReceived());
    }

}
