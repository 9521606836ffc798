/*
 * Picks the row view for one chat message by switching on the body's message type and handing off
 * to the matching per-type UI class. Each branch passes the same activity, recycled view and list
 * position along. Every branch except video casts the body to its specific class, so the body's
 * class must match its declared type or the cast throws ClassCastException. The view returned may
 * be a new one rather than the convertView passed in, so callers must use the return value.
 */
package com.melmeza.cochat.bodyui;

import android.view.View;

import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.function.body.AppMessageBody;
import com.melmeza.function.body.CalendarRichtextMsgBody;
import com.melmeza.function.body.CardMsgBody;
import com.melmeza.function.body.ConferenceCallMsgBody;
import com.melmeza.function.body.FlowMsgBody;
import com.melmeza.function.body.HybirdTextMsgBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.LocationMessageBody;
import com.melmeza.function.body.MailMsgBody;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.NewsRichtextListMsgBody;
import com.melmeza.function.body.NewsRichtextMsgBody;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.body.NoteMessageBody;
import com.melmeza.function.body.PhotosMessageBody;
import com.melmeza.function.body.RichTextMsgBody;
import com.melmeza.function.body.SystemMessageBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.body.VideosMessageBody;
import com.melmeza.function.body.VoiceMessageBody;
import com.melmeza.function.em.EMMessage;

/**
 * Stateless dispatcher with a single static entry point; adding a message type means adding a case
 * here and a matching UI class.
 */
public class BodyHelper {
    /**
     * 获取UI布局
     *
     * @param activity
     * @param convertView
     * @param position
     * @param messageBody
     * @return
     */
    public static View getView(ChatActivity activity, View convertView, int position, MessageBody messageBody) {
        // The type comes from the body itself, so the body alone decides which layout family is
        // used.
        EMMessage.Type type = messageBody.getType();
        switch (type) {
            case video: // 视频
                // The video branch passes the body uncast, so VideoMsgUI receives the general
                // MessageBody.
                return VideoMsgUI.getView(activity, convertView, position, messageBody);
            case img: // 图片
                return ImageMsgUI.getView(activity, convertView, position, (ImageMessageBody) messageBody);
            case audio:// 语音
                return VoiceMsgUI.getView(activity, convertView, position, (VoiceMessageBody) messageBody);
            case map: // 地理位置
                return LocationMsgUI.getView(activity, convertView, position, (LocationMessageBody) messageBody);
            case system: // 系统消息
                return SystemMsgUI.getView(activity, convertView, position, (SystemMessageBody) messageBody);
            case calendar_richtext: // 日程消息
                return CalendarRichtextMsgUI.getView(activity, convertView, position, (CalendarRichtextMsgBody) messageBody);
            case richtext_note: // 笔记消息
                return NoteMsgUI.getView(activity, convertView, position, (NoteMessageBody) messageBody);
            case conference_call:// 视频会议
                return ConferenceCallMsgUI.getView(activity, convertView, position, (ConferenceCallMsgBody) messageBody);
            case file:// 普通文件消息
                return NormalFileMsgUI.getView(activity, convertView, position, (NormalFileMessageBody) messageBody);
            case richtext: // 板块消息
                return RichTextMsgUI.getView(activity, convertView, position, (RichTextMsgBody) messageBody);
            case hybirdtext:
                return HybirdTextMsgUI.getView(activity, convertView, position, (HybirdTextMsgBody) messageBody);
            case recommend_card:// 应用卡片
                return AppMsgUI.getView(activity, convertView, position, (AppMessageBody) messageBody);
            case card:// 好友名片
                return CardMsgUI.getView(activity, convertView, position, (CardMsgBody) messageBody);
            case news_richtextlist:// 文章组合消息
                return NewsRichListMsgUI.getView(activity, convertView, position, (NewsRichtextListMsgBody) messageBody);
            case news_richtext:// 文章消息
                return NewsRichMsgUI.getView(activity, convertView, position, (NewsRichtextMsgBody) messageBody);
            case flow_richtext:// 待办消息
                return FlowMsgUI.getView(activity, convertView, position, (FlowMsgBody) messageBody);
            case app_richtext: // 邮件消息
                return MailMsgUI.getView(activity, convertView, position, (MailMsgBody) messageBody);
            case photos:// 图集消息
                return PhotosMsgUI.getView(activity, convertView, position, (PhotosMessageBody) messageBody);
            case videos:// 系列视频消息
                return VideosMsgUI.getView(activity, convertView, position, (VideosMessageBody) messageBody);
            // Any type without its own case, plain text included, falls through to the text UI, so
            // such a body must be a TextMessageBody or the cast fails.
            default:
                return TextMsgUI.getView(activity, convertView, position, (TextMessageBody) messageBody);
        }
    }

}
