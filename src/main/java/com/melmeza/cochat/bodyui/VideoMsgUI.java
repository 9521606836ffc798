/*
 * Shows a video message by converting it into an image message and delegating to ImageMsgUI, so
 * video rows reuse the image row's layout and behaviour. initImageMessage carries over the
 * thumbnail, message, conversation and timers, adds a play-button overlay and puts the formatted
 * duration in the text.
 */
package com.melmeza.cochat.bodyui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.VideoMessageBody;

import java.io.File;

public class VideoMsgUI extends BaseMsgUI {
    private static final String TAG = "VideoMsgUIUtil";

    public static View getView(ChatActivity activity, View convertView, int position, MessageBody oldBody) {
        ImageMessageBody messageBody = initImageMessage((VideoMessageBody)oldBody);
        return ImageMsgUI.getView(activity, convertView, position, messageBody);
    }

    private static ImageMessageBody initImageMessage (VideoMessageBody body) {
        // Stays null when the local thumbnail path is empty; the remote thumbnail URL is passed
        // either way.
        File localThumbFile = null;
        if (StringUtils.isNotEmpty(body.getLocalThumb()))
            localThumbFile = new File(body.getLocalThumb());
        ImageMessageBody messageBody = new ImageMessageBody(localThumbFile, body.getThumbRemoteUrl());
        messageBody.setEMMessage(body.getEMMessage());
        messageBody.setConversation(body.getConversation());
        messageBody.setResUp(R.drawable.video_play_but);
        // A zero length leaves the text unset. A nonzero length that formats to "00:00" is shown
        // as "00:01", so a short video never reads as zero duration.
        if (body.getLength() != 0) {
            String recordTimeStr = DateUtils.toTime(body.getLength());
            if (recordTimeStr.equals("00:00")) {
                messageBody.setText("00:01");
            } else {
                messageBody.setText(recordTimeStr);
            }
        }
        messageBody.setTimers(body.timers);
        return messageBody;
    }

    public static class Holder extends MessageHolder {
        public TextView tv;
        public ImageView iv;
        public ImageView playBtn;
        public TextView timeLength;
        public TextView size;

    }
}
