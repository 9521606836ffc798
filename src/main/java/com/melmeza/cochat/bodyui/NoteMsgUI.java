/*
 * Builds the chat-list row for a note message, reusing the passed-in view when it has the same
 * direction and otherwise inflating the sent or received note layout. It fills the row with the
 * note title, an optional text line and up to four image thumbnails. Tapping the row opens
 * NoteShowActivity, using the note from NoteMgr when it is held locally and otherwise fetching it
 * with ServerNoteMgr first. Avatar, nickname, time, send status and ack are drawn by the BaseMsgUI
 * helpers that this class extends.
 */
package com.melmeza.cochat.bodyui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.editor.htmleditor.NoteShowActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.NoteMessageBody;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.manager.ServerNoteMgr;

import java.util.ArrayList;

public class NoteMsgUI extends BaseMsgUI {
    private static final String TAG = "NoteMsgUIUtil";

    /**
     * The holder keeps the row's child views and is stored as the row's tag, so a recycled row can
     * be bound again without calling findViewById.
     */
    public static class Holder extends MessageHolder {
        public TextView title;
        public TextView content;
        public LinearLayout ll_container;
        public LinearLayout ll_note_image;
    }

    public static View getView(final ChatActivity activity, View convertView, final int position, final NoteMessageBody messageBody) {
        Holder holder = null;
        // A holder is reused only when the tag really is a NoteMsgUI Holder and its isReceived
        // flag matches the message. Sent and received rows use different layouts, so a holder from
        // the other direction is dropped and a new row is inflated.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
            if (holder.isReceived == messageBody.isReceived()) {
                EMLog.d(TAG, "view 对象重用成功。");
            } else {
                holder = null;
            }
        }
        if (holder == null) {
            if (messageBody.isReceived()) {
                convertView = View.inflate(activity, R.layout.row_received_note, null);
            } else {
                convertView = View.inflate(activity, R.layout.row_sent_note, null);
            }
            holder = new Holder();
            holder.isReceived = messageBody.isReceived();
            holder.title = (TextView) convertView.findViewById(R.id.row_text_content);
            holder.content = (TextView) convertView.findViewById(R.id.row_time_top2);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
            holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_container);
            holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
            holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
            holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
            holder.ll_note_image = (LinearLayout) convertView.findViewById(R.id.ll_note_image);
            convertView.setTag(holder);
        }
        // The message id is written on every bind because a recycled holder may still carry the id
        // of the message it showed before.
        holder._PK_ = messageBody.getEMMessage().getMsgId();
        showBaseInfo(activity, holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);
        showSendStatus(activity, holder.staus_iv, holder.pb, messageBody);
        if (holder.tv_ack != null)
            showTvAck(activity, holder.tv_ack, messageBody);
        holder.title.setText(messageBody.getNoteTitle());
        // A text of exactly one space means the note has no body. The content line is then hidden
        // and the title may use two lines.
        if (!" ".equals(messageBody.getText())) {
            holder.content.setText(messageBody.getText());
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
            holder.title.setMaxLines(2);
        }

        // Images added by an earlier bind of a recycled row are cleared first, so thumbnails never
        // pile up.
        holder.ll_note_image.removeAllViews();
        if (messageBody.getImageList() != null) {
            ArrayList<String> list = messageBody.getImageList();
            for (int i = 0; i < list.size(); i++) {
                // A single image goes into the wide note_image_long view of row_show_note_image.
                // With two or more images, each goes into the smaller note_image view and the loop
                // stops at index 4. For example, six images give four thumbnails.
                if (list.size() == 1) {
                    LinearLayout ll_view = (LinearLayout) View.inflate(activity, R.layout.row_show_note_image, null);
                    ImageView view = (ImageView) ll_view.findViewById(R.id.note_image_long);
                    view.setVisibility(View.VISIBLE);
                    String url = list.get(i);
                    ImageLoaderService.getInstance().displayImage(url, view, ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
                    holder.ll_note_image.addView(ll_view);
                } else {
                    if (i >= 4) {
                        break;
                    }
                    if (list.size() != 1) {
                        LinearLayout ll_view = (LinearLayout) View.inflate(activity, R.layout.row_show_note_image, null);
                        ImageView view = (ImageView) ll_view.findViewById(R.id.note_image);
                        view.setVisibility(View.VISIBLE);
                        String url = list.get(i);
                        ImageLoaderService.getInstance().displayImage(url, view, ImagebaseUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
                        holder.ll_note_image.addView(ll_view);
                    }

                }
            }
        } else {
            // With no image list, the title is limited to two lines and the content to three.
            holder.title.setMaxLines(2);
            holder.content.setMaxLines(3);
        }


        holder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.getToChatObjId().startsWith("u__")) {
                    messageBody.getEMMessage().getFrom();
                }
                activity.getToChatObjName();
                // The note is found by the "noteId" key of the message bean. A local hit opens the
                // viewer at once. A miss asks the server, and the viewer opens in onSuccess with
                // the returned bean. onError does nothing, so the tap then has no visible effect.
                String note_id = messageBody.msgBean.getStr("noteId");
                final Bean noteBean = NoteMgr.getInstance().getNoteBean(note_id);
                if (noteBean == null) {
                    ServerNoteMgr.getNoteById(note_id, new ShortConnHandler() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            Bean data = (Bean) outBean.getData();
                            NoteShowActivity.startActivity(activity, data);
                        }

                        @Override
                        public void onError(OutBean outBean) {

                        }
                    });
                } else {
                    NoteShowActivity.startActivity(activity, noteBean);
                }
            }
        });
        // The long-press handler is attached to the same container as the tap handler.
        setOnLongClickListener(activity, holder.ll_container, position, messageBody);
        return convertView;
    }

}
