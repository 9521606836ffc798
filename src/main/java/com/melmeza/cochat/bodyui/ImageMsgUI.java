/*
 * Renders image-message rows in the chat list and starts sending outgoing images. getView reuses
 * or inflates a row, then picks one image source in order: the local thumbnail, the local
 * original, embedded base64, or a remote download. Downloads write to the thumbnail file and call
 * activity.refresh(), so the next getView pass takes the thumbnail branch. Outgoing rows also show
 * send state: a new message is handed to sendMessage, and a message already sending gets a 500 ms
 * Timer that polls its status and progress. Tapping an image opens ImageViewActivity with every
 * image and video thumbnail in the conversation.
 */
package com.melmeza.cochat.bodyui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.VideoMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.widget.BubbleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;

public class ImageMsgUI extends BaseMsgUI{

    private static final String TAG = "ImageMsgUIUtil";

    /**
     * Binds one image message to a list row and returns the row. A recycled view is used only when
     * its tag is a Holder whose isReceived matches the message, because sent and received rows
     * inflate different layouts. The bubble background in messageBody.bg is set on every call,
     * since the bitmap helpers read it. Received rows return right after the click listener is
     * set; sent rows then go through the status switch.
     */
    public static View getView(final ChatActivity activity, View convertView, final int position,final ImageMessageBody messageBody) {
        Holder holder = null;
        if (convertView != null && convertView.getTag()!=null && convertView.getTag() instanceof Holder) {
            //先尝试复用convertView
            holder = (Holder) convertView.getTag();
            // The Holder records which direction it was built for; a mismatch drops it so a sent
            // layout never shows a received message.
            if(holder.isReceived==messageBody.isReceived()){
                EMLog.d(TAG,"view 对象重用成功。");
            }else{
                ///如果发现，收发状态发生改变了。
                //那么就直接复位为空。
                holder = null;
            }
        }
        if (holder == null) {
            //尝试复用不成功，则进行新建的策略
            if (messageBody.isReceived()) {
                convertView = View.inflate(activity, R.layout.row_received_picture, null);
                //设置背景图。
                messageBody.bg = R.drawable.receiver_image_bubble;
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_picture, null);
                //设置背景图。
                messageBody.bg = R.drawable.sender_image_bubble;
            }

            holder = new Holder();
            //记录收发状态
            holder.isReceived = messageBody.isReceived();
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
            holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
            holder.iv = (BubbleImageView) convertView.findViewById(R.id.iv_sendPicture);
            holder.tv = (TextView) convertView.findViewById(R.id.percentage);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
            //每次新创建的都设置Tag
            convertView.setTag(holder);
        } else {
            //如果是复用的 convertView,那么其实就直接设置背景图标了。
            if (messageBody.isReceived()) {
                messageBody.bg = R.drawable.receiver_image_bubble;
            } else {
                messageBody.bg = R.drawable.sender_image_bubble;
            }
        }

        // Ties the holder to the message id it currently shows.
        holder._PK_ = messageBody.getEMMessage().getMsgId();

        showBaseInfo(activity,holder,position,holder.nicknameView,holder.head_iv,holder.timestamp,messageBody);
        //缓存起来，为了设置回来。
        holder.pb.setTag(position);

        // Long-click handling comes from BaseMsgUI and is rebound each time because position and
        // message change when the row is reused.
        setOnLongClickListener(activity,holder.iv, position, messageBody);

        //位图的显示并不是说复用以后就不需要不需要更新了。
        //因为每次对应的对象也有可能发生进度的变化。
        String localFilePath = messageBody.getLocalUrl();
        // The thumbnail is checked first and must be non-empty; a zero-length file from an
        // unfinished download falls through to the other branches.
        File localThumb = messageBody.getLocalThumb();
        if (localThumb.exists() && localThumb.length() > 0) {

            // When a GIF file is present it is shown in full through setImageURI; if that throws,
            // the static thumbnail is shown instead.
            if(messageBody.getGifFile()!=null){
                //如果存在本地的缩略图文件，那么直接显示
                try {
                    // Clearing the drawable first keeps a recycled row from showing the previous
                    // message's image.
                    holder.iv.setImageDrawable(null);
                    holder.iv.setImageURI(Uri.fromFile(messageBody.getGifFile()));//显示本地大图
                }catch (Exception e){
                    EMLog.i(TAG,e.toString());
                    holder.iv.setVisibility(View.VISIBLE);
                    holder.iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()),
                            messageBody.bg,
                            messageBody.resUp,
                            messageBody.text,
                            messageBody.isReceived());
                }
            }else{
                //显示本地小图。
                holder.iv.setVisibility(View.VISIBLE);
                holder.iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()),
                        messageBody.bg,
                        messageBody.resUp,
                        messageBody.text,
                        messageBody.isReceived());
            }

            //并且调整缩略图的大小
            setImageViewMetric(activity, holder.iv, messageBody);

        } else if (localFilePath!=null && (new File(localFilePath).exists() || new File(Uri.parse(localFilePath).getPath()).exists())) {

            //否则读取本地图片，同时生成缩略图。
            if(ImagebaseUtils.isGif(messageBody.getFileName())){
                // GIF original on disk: the GIF file is used when present, otherwise localUrl; the
                // view is sized from whichever file was shown. If anything throws, the thumbnail
                // URI is shown instead.
                try {

                    holder.iv.setImageDrawable(null);
                    if(messageBody.getGifFile()==null){
                        //显示本地大图
                        holder.iv.setImageURI(Uri.fromFile(new File(messageBody.localUrl)));
                        //并且调整缩略图的大小
                        setImageViewMetricFromLocal(activity, holder.iv, new File(messageBody.localUrl), messageBody);
                    }else{
                        //显示本地大图
                        holder.iv.setImageURI(Uri.fromFile(messageBody.getGifFile()));
                        //并且调整缩略图的大小
                        setImageViewMetricFromLocal(activity, holder.iv, messageBody.getGifFile(), messageBody);
                    }

                }catch (Exception e){
                    EMLog.i(TAG,e.toString());
                    holder.iv.setImageURI(ImagebaseUtils.getLocalUri(localThumb.getAbsolutePath()));
                }
            }else{

                //显示本地大图,会自动适配缩略图大小。
                showLocalImage(activity, holder.iv, localFilePath,messageBody);

            }

        } else if (StringUtils.isNotEmpty(messageBody.getBase64())) {
            //判断不是gif才这么去处理的。
            if(ImagebaseUtils.isGif(messageBody.getFileName())){
                // For a GIF the base64 data is not decoded; the image is fetched from the full
                // remote URL.
                String remoteFilePath = messageBody.getFullRemoteUrl();

                showImageViewWithURL(activity,remoteFilePath, holder.iv, holder.tv,holder.iv,messageBody);

            }else{
                //否则读取本地图片
                showImageViewWithBase64(activity,messageBody.getBase64(), holder.iv,messageBody);

                // A non-GIF shows the decoded base64 thumbnail at once and still starts the remote
                // fetch, which runs only when isNeedLoadFromNet says so.
                String remoteFilePath = messageBody.getFullRemoteUrl();

                showImageViewWithURL(activity,remoteFilePath, holder.iv, holder.tv,holder.iv,messageBody);
            }
        } else {

            String remoteFilePath = messageBody.getRemoteUrl();
            //保险起见，这里重新调整一下url
            if(!remoteFilePath.startsWith("http://")){
                remoteFilePath = ImagebaseUtils.getImageUrl(remoteFilePath);
            }

            if(!ImagebaseUtils.isGif(messageBody.getFileName())){
                remoteFilePath += "?size=200";
            }

            // The view stays hidden until a local copy exists; when the download finishes,
            // refresh() rebinds the row and the thumbnail branch makes it visible.
            holder.iv.setVisibility(View.GONE);
            //获取处理好了的大图。
            showImageViewWithURL(activity,remoteFilePath, holder.iv, holder.tv,holder.iv,messageBody);
        }

        // The listener captures messageBody and activity, so it is replaced on every bind so a
        // recycled row never opens the wrong message.
        holder.iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Walks the whole conversation to build a gallery of image and video entries in
                // message order, with a matching sender list.
                EMConversation conversation = EMChatManager.getInstance().getConversation(activity.getToChatObjId());
                List<EMMessage> allMsg = conversation.getAllMessages();
                List<String> imgIdArray = new ArrayList<String>();
                ArrayList<String >msgFromList = new ArrayList<String>();
                int defaultOpenIndex = 0;
                for (EMMessage msg : allMsg) {
                    // The index is taken before the current message is added, so it is that
                    // message's position in the gallery. Example: [text, image A, video V, image
                    // B]; tapping B gives index 2, after A and V.
                    if (messageBody.getEMMessage().getMsgId().equals(msg.getMsgId())) {
                        defaultOpenIndex = imgIdArray.size();
                    }

                    if (msg.getType() == EMMessage.Type.img) {
                        ImageMessageBody imgBody = (ImageMessageBody) msg.getBody();
                        //如果本地文件存在，那么就直接用本地文件
                        if (!TextUtils.isEmpty(imgBody.getLocalUrl())) {
                            imgIdArray.add("file://" + imgBody.getLocalUrl());
                        } else if (imgBody.getGifFile() != null) {
                            imgIdArray.add("file://" + imgBody.getLocalThumbPathgif());
                        } else {
                            imgIdArray.add(imgBody.getRemoteUrl());
                        }
                        msgFromList.add(msg.getFrom());
                    }else if(msg.getType()== EMMessage.Type.video){
                        VideoMessageBody videoBody = (VideoMessageBody)msg.getBody();
                        imgIdArray.add("file://" +videoBody.getLocalThumb());
                        msgFromList.add(msg.getFrom());
                        // This runs for each video in the loop, so vidoeMsgBean ends up holding
                        // the last video in the conversation.
                        messageBody.vidoeMsgBean = ImageMessageBody.createMsgBeanByChat(videoBody);
                    }
                }

                String[] imgs = new String[imgIdArray.size()];
                for(int i=0;i<imgIdArray.size();i++){
                    // Entries with a "file:" prefix are passed as they are; all others are remote
                    // ids or paths and go through getImageUrl.
                    if(imgIdArray.get(i).startsWith("file:")){
                        imgs[i] = imgIdArray.get(i);
                    }else{
                        imgs[i] = ImagebaseUtils.getImageUrl(imgIdArray.get(i));
                    }
                }

                // ImageViewActivity reads these extras by key, so the key strings must match what
                // that activity expects.
                Intent imgViewIntent = new Intent(activity, ImageViewActivity.class);
                imgViewIntent.putExtra("FILE_URL", imgs);
                imgViewIntent.putExtra("INDEX", defaultOpenIndex);
                imgViewIntent.putExtra("groupid", activity.getToChatObjId());
                imgViewIntent.putExtra("showindex","0");
                imgViewIntent.putExtra("IMAGE_PARAM_TYPE_KEY",ImageViewActivity.IMAGE_PARAM_TYPE.CHAT);
                imgViewIntent.putExtra("CONVERSATION_ID",conversation.getCode());
                imgViewIntent.putExtra("IMAGE_FROM_USER",msgFromList.toArray(new String[msgFromList.size()]));
                imgViewIntent.putExtra("SERV_ID","MESSAGE");
                if(messageBody.vidoeMsgBean!=null){
                    imgViewIntent.putExtra("VIDEO_TRANS_BEAN",messageBody.vidoeMsgBean.toString());
                }
                activity.startActivity(imgViewIntent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Only sent messages show progress, failure icon or ack, so received rows stop here.
        final EMMessage msg = messageBody.getEMMessage();
        if (messageBody.isReceived()) {
            return convertView;
        }
        // SUCCESS hides progress and failure views; FAIL shows the failure icon; INPROGRESS polls;
        // any other status (for example CREATE) starts a send.
        switch (msg.status) {
                case SUCCESS:
                    holder.pb.setVisibility(View.GONE);
                    holder.tv.setVisibility(View.GONE);
                    // staus_iv is null-checked only here; the FAIL and INPROGRESS branches use it
                    // directly.
                    if(holder.staus_iv != null){
                        holder.staus_iv.setVisibility(View.GONE);
                    }
                    break;
                case FAIL:
                    holder.pb.setVisibility(View.GONE);
                    holder.tv.setVisibility(View.GONE);
                    holder.staus_iv.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    holder.staus_iv.setVisibility(View.GONE);
                    holder.pb.setVisibility(View.VISIBLE);
                    holder.tv.setVisibility(View.VISIBLE);
                    // Only one polling timer is made per message id; when one is already
                    // registered the method returns early and the ack view is not updated on this
                    // pass.
                    if (messageBody.getTimers().containsKey(messageBody.getEMMessage().getMsgId()))
                        return convertView;
                    // set a timer
                    final Timer timer = new Timer();
                    messageBody.getTimers().put(messageBody.getEMMessage().getMsgId(), timer);
                    final Holder finalHolder = holder;
                    // Polls every 500 ms from the start. Each tick shows the progress saved by
                    // sendMessage's onProgress and cancels itself once the message reaches SUCCESS
                    // or FAIL. On FAIL it also shows the failure icon and a toast.
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    finalHolder.pb.setVisibility(View.VISIBLE);
                                    finalHolder.tv.setVisibility(View.VISIBLE);
                                    finalHolder.tv.setText(messageBody.getEMMessage().progress + "%");
                                    if (messageBody.getEMMessage().status == EMMessage.Status.SUCCESS) {
                                        finalHolder.pb.setVisibility(View.GONE);
                                        finalHolder.tv.setVisibility(View.GONE);
                                        timer.cancel();
                                    } else if (messageBody.getEMMessage().status == EMMessage.Status.FAIL) {
                                        finalHolder.pb.setVisibility(View.GONE);
                                        finalHolder.tv.setVisibility(View.GONE);
                                        finalHolder.staus_iv.setVisibility(View.VISIBLE);
                                        //设置没有网络
                                        activity.showLongMsg(activity.getString(com.melmeza.base.R.string.send_fail) +
                                                activity.getString(R.string.connect_failuer_toast));
                                        timer.cancel();
                                    }
                                }
                            });
                        }
                    }, 0, 500);
                    break;
            default:
                // sendMessage guards itself, so a message bound again while still CREATE is sent
                // only once.
                sendMessage(activity,holder.tv, holder.pb, holder.staus_iv, holder.tv_ack, messageBody);
        }

        // tv_ack is optional in the layout, so the ack text is shown only when the view exists.
        if(holder.tv_ack!=null){
            //显示ack
            showTvAck(activity,holder.tv_ack,messageBody);
        }

        return convertView;
    }

    /**
     * 发送消息
     */
    private static void sendMessage(final ChatActivity activity, final TextView tv, final ProgressBar pb, final ImageView staus_iv, final TextView tv_ack, final ImageMessageBody messageBody) {
        // Sets up the progress UI, moves the message from CREATE to INPROGRESS, and hands it to
        // EMChatManager. The callbacks update the row's views and the message's status, progress
        // and stored record. Any exception during setup is logged and swallowed.
        try {
            EMLog.d(TAG,
                    "-----------------:::::IMAGE::::::" + messageBody.getFileName());
            staus_iv.setVisibility(View.GONE);
            tv_ack.setVisibility(View.GONE);

            //设置状态为进度条显示
            pb.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText("0%");

            final EMMessage msg = messageBody.getEMMessage();

            //只有新建状态的消息才进入发送流程
            synchronized (msg) {
                if (msg.status != EMMessage.Status.CREATE) {
                    return;
                }
                msg.status = EMMessage.Status.INPROGRESS;
            }

            // Callbacks may arrive off the UI thread, so each view change is posted with
            // runOnUiThread.
            EMChatManager.getInstance().sendMessage( msg, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // Status is set before the database update so the stored row records SUCCESS;
                    // the conversation is then re-sorted and the list refreshed.
                    msg.status = EMMessage.Status.SUCCESS;
                    //在发送成功以后，更新数据库中的状态。
                    EMMessageManager.getInstance().updateMessage(msg);

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                            isShowTvAck(tv_ack);
                            staus_iv.setVisibility(View.GONE);
                            EMConversationManager.getInstance().getConversation(msg.getConversationChatter()).sort();
                            activity.refresh();
                        }
                    });
                }

                @Override
                public void onTimeout(String message) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                            staus_iv.setVisibility(View.VISIBLE);
                            tv_ack.setVisibility(View.GONE);
                        }
                    });
                    // onTimeout only changes the views and then calls the EMCallBack default; it
                    // does not change msg.status here.
                    super.onTimeout(message);
                }

                @Override
                public void onError(int code, String error) {
                    // FAIL is set on the message so the polling timer and later binds show the
                    // failure state.
                    msg.status = EMMessage.Status.FAIL;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                            tv_ack.setVisibility(View.GONE);
                            staus_iv.setVisibility(View.VISIBLE);
                            //设置没有网络
                            activity.showLongMsg(activity.getString(com.melmeza.base.R.string.send_fail) +
                                    activity.getString(R.string.connect_failuer_toast));
                        }
                    });
                }

                @Override
                public void onProgress(final int progress, String status) {
                    // Progress is written to the message as well as the label, so a rebind or the
                    // INPROGRESS timer can show the latest value.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv.setText(progress+"%");
                            //记录这个进度。
                            messageBody.getEMMessage().progress = progress;
                        }});

                }
            });
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Sizes the bubble from the thumbnail's decoded width and height. The longer side is scaled to
     * 140 dp and the aspect ratio kept. Example: a 800x400 thumbnail with dip2px(140) = 280 px
     * gives scale 0.35 and a 280x140 px view. Images EMChatManager classes as not normal get a
     * fixed 84x140 dp or 140x84 dp box with CENTER_CROP. Otherwise each side is raised to at least
     * 20 dp and FIT_XY is used.
     */
    private static void setImageViewMetric(final Context context, ImageView iv, ImageMessageBody messageBody) {
        BitmapFactory.Options opt  = ImagebaseUtils.getBitmapOptions(messageBody.getLocalThumbPath());
        float iw = opt.outWidth;
        float ih = opt.outHeight;
        float scale = 1;

        int maxLength= MomentsUtils.dip2px(context, 140);
        //缩放比, 由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        if (iw > ih) {
            // One ratio is used for both sides, so the image is scaled uniformly; the larger side
            // sets it.
            scale = maxLength / (iw * 1f);
        } else {
            scale = maxLength / (ih * 1f);
        }
        iw = iw * (scale);
        ih = ih * (scale);
        ViewGroup.LayoutParams iv_param = iv.getLayoutParams();

    // The shape checks read the thumbnail path, and the fixed crop boxes take priority over the
    // computed size.
    if(!EMChatManager.isNormalimage(messageBody.getLocalThumb().toString())){
            iv_param.width = MomentsUtils.dip2px(context, 84);
            iv_param.height = MomentsUtils.dip2px(context, 140);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else if(!EMChatManager.isNormalWidthimage(messageBody.getLocalThumb().toString())){
            iv_param.width = MomentsUtils.dip2px(context, 140);
            iv_param.height = MomentsUtils.dip2px(context, 84);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else {
            iv_param.width = (int)(iw<MomentsUtils.dip2px(context, 20)?MomentsUtils.dip2px(context, 20):iw);
            iv_param.height = (int)(ih<MomentsUtils.dip2px(context, 20)?MomentsUtils.dip2px(context, 20):ih);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        iv.setLayoutParams(iv_param);
    }


    /**
     * Same sizing rules as setImageViewMetric, but the pixel size is read from the given file (the
     * local original or GIF). The tall and wide checks still use the thumbnail path.
     */
    private static void setImageViewMetricFromLocal(final Context context,ImageView iv,File imageFile,ImageMessageBody messageBody) {
        BitmapFactory.Options opt  = ImagebaseUtils.getBitmapOptions(imageFile.getAbsolutePath());
        float iw = opt.outWidth;
        float ih = opt.outHeight;
        float scale = 1;

        int maxLength=MomentsUtils.dip2px(context, 140);
        //缩放比, 由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        if (iw > ih) {
            scale = maxLength / (iw * 1f);
        } else {
            scale = maxLength / (ih * 1f);
        }
        iw = iw * (scale);
        ih = ih * (scale);

        ViewGroup.LayoutParams iv_param = iv.getLayoutParams();
        if(!EMChatManager.isNormalimage(messageBody.getLocalThumb().toString())){
            iv_param.width = MomentsUtils.dip2px(context, 84);
            iv_param.height = MomentsUtils.dip2px(context, 140);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else if(!EMChatManager.isNormalWidthimage(messageBody.getLocalThumb().toString())){
            iv_param.width = MomentsUtils.dip2px(context, 140);
            iv_param.height = MomentsUtils.dip2px(context, 84);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else {
            iv_param.width = (int)(iw<MomentsUtils.dip2px(context, 20)?MomentsUtils.dip2px(context, 20):iw);
            iv_param.height = (int)(ih<MomentsUtils.dip2px(context, 20)?MomentsUtils.dip2px(context, 20):ih);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        iv.setLayoutParams(iv_param);

    }

    /**
     * Builds the thumbnail from the local original by calling getScaledImage with the thumb path
     * and 200. The view is then sized from, and shown with, the file at the thumb path, so that
     * file must exist after the call. Because the thumbnail now exists, later binds of this
     * message take the thumbnail branch.
     */
    private static void showLocalImage(final Context context,BubbleImageView iv, String localFilePath,final ImageMessageBody messageBody) {
        ImagebaseUtils.getScaledImage(localFilePath, messageBody.getLocalThumbPath(), 200);
        //重新设置缩略图
        setImageViewMetric(context,iv,messageBody);
        //显示本地离线缓存的缩略图。
        iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(messageBody.getLocalThumb().getAbsolutePath()),
                messageBody.bg,
                messageBody.resUp,
                messageBody.text,
                messageBody.isReceived());
    }


    /**
     * 挺通用的一种机制哈，就是去加载图片来着。
     * @param context
     * @param uri
     * @param iv
     * @param tv
     * @param iv_gif
     */
    private static void showImageViewWithURL(final ChatActivity context, String uri, ImageView iv, final TextView tv,ImageView iv_gif, final ImageMessageBody messageBody) {
        //是否要从网络下载
        boolean isneed = isNeedLoadFromNet(context,uri,iv,tv,iv_gif,messageBody);
        // The download target is the thumbnail file, so when it succeeds the next bind finds it in
        // getView's first branch.
        if (isneed) {
            //下载到本地缩略图文件
            FileDownLoad.getInstance().downLoad(uri, messageBody.getLocalThumb(), new FileDownLoad.RHFileDownLoadListener() {
                @Override
                public void onSuccess(BaseDownloadTask task) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //这里是要进行刷新数据的
                            context.refresh();
                        }
                    });
                }

                @Override
                public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {

                }

                @Override
                public void onProgress(BaseDownloadTask task,long percent) {
                    // Progress is shown as a percentage and the label is hidden at 100 or above.
                    tv.setText(percent + "%");
                    if (percent >=100) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     *根据Id去本地查找（数据库和文件进行双重查找））
     * @return
     */
    private static boolean isNeedLoadFromNet(final ChatActivity context,String uri, ImageView iv,TextView tv,ImageView iv_gif,ImageMessageBody messageBody) {
        // Only GIFs are looked up locally; any other id returns true at once, so non-GIF images
        // are always downloaded.
        EMLog.d(TAG, "远程图片渲染," + uri);
        //这个Id是从URL里面获取出来的
        String id = ImagebaseUtils.getImageId(uri);

        if(ImagebaseUtils.isGif(id)){
            // A bundled loading GIF is shown first; if it cannot be loaded, the view gets a null
            // drawable.
            iv_gif.setVisibility(View.VISIBLE);

            GifDrawable dd = null;
            try {
                //默认用户从本地读取这张默认的图片。
                dd = new GifDrawable(EChatApp.applicationContext.getResources(), R.drawable.loadinggif);
            } catch (IOException e) {
                e.printStackTrace();
            }

            iv_gif.setImageDrawable(dd);

            // Looks up a local file record by the server file id taken from the URL.
            LocalFileBean ll = new LocalFileBean();
            ll.put("SERVER_FILEID", id);
            LocalFileBean fileBean = FileMgr.find(ll);
            if (!fileBean.isEmpty()) {
                File localFile = new File(fileBean.getPATH());
                try {
                    // A record whose file cannot be opened as a GIF returns true, so the file is
                    // downloaded again.
                    GifDrawable d = new GifDrawable(localFile);
                    iv_gif.setImageDrawable(d);
                    iv_gif.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.GONE);

                    setImageViewMetric(EChatApp.applicationContext,iv_gif,messageBody);
                } catch (Exception e) {
                    //这个时候将要进行本地的图片下载。
                    return true;
                }

                if (StringUtils.isNotEmpty("MESSAGE") && StringUtils.isNotEmpty(messageBody.getEMMessage().getMsgId())) {
                    // Links the found file to this message: a new record with a fresh ID, service
                    // "MESSAGE", the message id and the file size is saved only when none exists
                    // yet for this message and file id.
                    Bean bean = FileMgr.find("MESSAGE", messageBody.getEMMessage().getMsgId(), id);
                    if (bean.isEmpty()) {
                        fileBean.put("ID", Lang.getUUID());
                        fileBean.put("SERV_ID", "MESSAGE");
                        fileBean.put("DATA_ID", messageBody.getEMMessage().getMsgId());
                        fileBean.put("FILE_SIZE", localFile.length());
                        FileMgr.save(fileBean);
                    }
                }
                //如果找到了，就不去远程下载了。
                return false;
            }
        }

        //否则指定需要进行远程下载.
        return true;
    }




    /**
     * base64解码显示。
     * @param context
     * @param base64
     * @param iv
     */
    private static void showImageViewWithBase64(Context context,String base64, BubbleImageView iv, ImageMessageBody messageBody) {

        // Writes the base64 data to the thumbnail file, then sizes and shows the view from that
        // file as showLocalImage does.
        ImagebaseUtils.getBitmapOptions(messageBody.getLocalUrl());

        // 转为缩略图到磁盘
        Lang.base64ToFile(base64, messageBody.getLocalThumb());

        //重新设置缩略图
        setImageViewMetric(context,iv,messageBody);
        //显示本地离线缓存的缩略图。
        iv.setLocalImageBitmap(ImagebaseUtils.getLocalUri(messageBody.getLocalThumbPath()),
                messageBody.bg,
                messageBody.resUp,
                messageBody.text,
                messageBody.isReceived());
    }


    /**
     * Row view holder. It adds the bubble image view and the percentage label to the base holder
     * fields; isReceived decides whether getView can reuse it.
     */
    public static class Holder extends BaseMsgUI.MessageHolder{
        public BubbleImageView iv;
        public TextView tv;
    }




}
