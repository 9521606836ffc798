/*
 * Binds inbox mail rows onto a shared MailAdapter base, reusing its inherited state: the open-row
 * position pos, isEditing, selectCollect, screenWidth and activity. Each row sits inside a
 * horizontal scroller. A touch listener polls the scroll offset until it stops, then snaps the row
 * either fully open, revealing the delete and mark buttons, or shut. Tapping a row either toggles
 * its selection in edit mode or opens MailDetailActivity with every mail id. Delete and mark-read
 * actions call the mail manager and then report the change through notifyData with an operation
 * name. renderMajorData and renderNameAndHead fill the sender, time, subject, summary and status
 * icons from the bean.
 */
package com.melmeza.cochat.mail.adpter;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.cochat.mail.activity.AbstractMailActivity;
import com.melmeza.cochat.mail.activity.MailDetailActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailSettingMgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InBoxMailAdapter extends MailAdapter {
    public InBoxMailAdapter(AbstractMailActivity activity, List<Bean> objects) {
        super(activity, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view is only reused if it carries a holder tag. Otherwise a fresh row is
        // inflated.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = View.inflate(getContext(), R.layout.row_email_inbox, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.tv_send = (TextView) convertView.findViewById(R.id.tv_send);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(com.melmeza.R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.user_icon_parent = convertView.findViewById(R.id.user_icon_parent);
            holder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.mail_subject=(LinearLayout)convertView.findViewById(R.id.content_width);
            holder.scrollView=(HorizontalScrollView)convertView.findViewById(com.melmeza.R.id.scrollView);
            holder.mark=(LinearLayout)convertView.findViewById(R.id.mark);
            holder.mark_text=(TextView)convertView.findViewById(R.id.mark_text);
            holder.content=(TextView)convertView.findViewById(com.melmeza.base.R.id.content);
            holder.delete=(LinearLayout)convertView.findViewById(R.id.del);
            holder.xuan=(ImageView)convertView.findViewById(R.id.xuan);
            holder.fileFlag=(ImageView)convertView.findViewById(R.id.fileFlag);
            holder.redflag=(ImageView)convertView.findViewById(R.id.redflag);
            holder.forward_sign = (ImageView) convertView.findViewById(R.id.forward_sign);
            holder.important_mail_icon = (ImageView) convertView.findViewById(R.id.important_mail_icon);
            // Making the subject area exactly one screen wide is what keeps the rest of the
            // scroller's content off-screen until the row is swiped.
            ViewGroup.LayoutParams params= holder.mail_subject.getLayoutParams();
            params.width=screenWidth;
            holder.mail_subject.setLayoutParams(params);
       }
       final Bean data = getItem(position);
        // Records which mail this row currently shows.
        holder._PK_=data.getStr("MAIL_ID");
        // Cancels any icon load still pending for this recycled ImageView, so an avatar requested
        // for an earlier row cannot land on this one.
        ImageLoaderService.getInstance().cancelDisplayTask(holder.user_icon, ImageLoaderParam.getIconImageParam());
        renderMajorData(holder, data);
        final ViewHolder finalHolder = holder;
       // The listener is replaced on every bind so its handleStop writes the current position into
       // pos.
       holder.scrollView.setOnTouchListener(new View.OnTouchListener() {

            private int lastX = 0;
            // Message code that marks the polling messages this handler posts to itself. Other
            // codes are ignored.
            private int biaoji = -9983761;
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    // Re-posts itself every 5 ms while the scroll offset keeps changing. Only when
                    // two readings match, meaning the fling has settled, does it call handleStop.
                    if (msg.what == biaoji) {
                        if (lastX == scroller.getScrollX()) {
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(
                                    handler.obtainMessage(biaoji, scroller), 5);
                            lastX = scroller.getScrollX();
                        }
                    }
                }
            };
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While some row is swiped open, any touch on any row closes it: the touched
                // scroller is snapped left, pos is cleared and the list redraws. This touch is not
                // treated as the start of a new swipe.
                if(pos!=-1){
                    final HorizontalScrollView scroller=(HorizontalScrollView)v;
                    scroller.post(new Runnable() {
                    @Override
                    public void run() {
                        scroller.fullScroll(ScrollView.FOCUS_LEFT);
                    }
                });
                pos=-1;
                notifyDataSetChanged();
                return false;}
                if(event.getAction() == MotionEvent.ACTION_UP){// 判断用户是否放下
                    // Polling starts on finger lift because the scroller may keep flinging after
                    // ACTION_UP.
                    handler.sendMessageDelayed(handler.obtainMessage(biaoji, v), 5);
                }
                return false;
            }
            private void handleStop(Object view) {
                HorizontalScrollView scroller = (HorizontalScrollView) view;
                System.out.println(scroller.getScrollX());
                System.out.println(scroller.getHeight());
                System.out.print("float"+MomentsUtils.px2dip(getContext(),scroller.getScaleX()));
                int wid=scroller.getScrollX();
                int xx=MomentsUtils.px2dip(getContext(),wid);
                System.out.print("float"+MomentsUtils.px2dip(getContext(), wid));
                pos=position;
                // The offset is converted to dp before comparing, so the threshold is the same on
                // every screen density. For example, a row released at 60 dp snaps fully open and
                // stays recorded in pos, while one at 30 dp snaps shut and pos returns to -1.
                if (xx > 45) {
                    System.out.println("右边");
                    scroller.fullScroll(ScrollView.FOCUS_RIGHT);
                    notifyDataSetChanged();

                } else {
                    System.out.println("左边");
                    scroller.fullScroll(ScrollView.FOCUS_LEFT);
                    pos=-1;
                }
            }
        });
        // Recycled rows may still be scrolled open from a previous item, so every row except the
        // open one is reset to the left.
        if(position!=pos){
            holder.scrollView.fullScroll(ScrollView.FOCUS_LEFT);
        }
        if(isEditing){
            holder.xuan.setVisibility(View.VISIBLE);
        }else{
            holder.xuan.setVisibility(View.GONE);
        }
        // Selection is tracked by MAIL_ID rather than by position, so the check mark follows the
        // mail and not the row.
        if(selectCollect.contains(data.getStr("MAIL_ID"))){
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_selected_origin);
        }else{
            holder.xuan.setImageResource(R.drawable.img_contact_list_item_check_normal_origin);
        }
        holder.mail_subject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditing) {
                    selected(position);
                    notifyDataSetChanged();
                } else {
                    // The detail screen receives the whole id list plus this mail's index in it.
                    // indexOf gives -1 if MAIL_ID is absent from the list.
                    ArrayList<String> idList = getIdList();
                    Intent intent = new Intent(getContext(), MailDetailActivity.class);
                    intent.putStringArrayListExtra("ID_LIST_MAIL", idList);
                    intent.putExtra("ID_INDEX_MAIL", idList.indexOf(data.getStr("MAIL_ID")));
                    getContext().startActivity(intent);
                    restore();
                }
            }
        });
        holder.mail_subject.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press both enters edit mode and selects the pressed row, so the user does
                // not need a second tap to select it.
                setEditing(true);
                selected(position);
                return true;
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The network check runs before calling the mail manager. Without a network, only a
               // message is shown and no delete is attempted.
               if(NetUtils.hasNetwork(EChatApp.applicationContext)) {
                   MailFactory.getMaiMgr().delete(new CmdCallback() {
                       @Override
                       public void onSuccess(OutBean outBean) {
                           // The success callback may not arrive on the main thread, so the list
                           // update is posted to the UI thread.
                           activity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   notifyData(position,"DELETE");
                               }
                           });
                       }

                       @Override
                       public void onError(OutBean outBean) {
                           // Any error text containing "Connection" is replaced with a generic
                           // network hint, and other errors are shown as received.
                           if(outBean.getRealErrorMsg().contains("Connection")){
                               activity.showLongMsg("连接失败，请检查您的网络状态");
                           }else{
                               activity.showLongMsg(outBean.getRealErrorMsg());
                           }


                       }
                   },data.getStr("MAIL_ID"));
               }else{
                   activity.showLongMsg(activity.getString(com.melmeza.base.R.string.error_view_network_error_click_to_refresh));
               }
                // The row is snapped shut right away, without waiting for the delete to finish.
                finalHolder.scrollView.fullScroll(ScrollView.FOCUS_LEFT);
            }
        });
        // The label and the operation name are fixed at bind time from OPEN_FLAG. A value of 1
        // offers "mark unread" and any other value offers "mark read".
        final String operate;
        if(data.getInt("OPEN_FLAG")==1){
            holder.mark_text.setText(com.melmeza.base.R.string.marked_as_unread);
            operate="FLAG_UNREAD";
        }else {
            holder.mark_text.setText(com.melmeza.base.R.string.marked_as_read);
            operate="FLAG_READ";
        }
        holder.mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is true exactly when the mail is not currently at OPEN_FLAG
                // 1. For example, OPEN_FLAG 0 sends true and reports "FLAG_READ", while 1 sends
                // false and reports "FLAG_UNREAD".
                MailFactory.getMaiMgr().markOpen(data.getStr("MAIL_ID"),data.getInt("OPEN_FLAG")!=1);
                finalHolder.scrollView.fullScroll(ScrollView.FOCUS_LEFT);
                notifyData(position,operate);
            }
        });
        return convertView;
    }


    @Override
    protected void renderMajorData(ViewHolder holder, Bean data) {
        renderNameAndHead(data, holder);
        // A ready-made time description takes precedence. Otherwise RECEIVE_TIME is parsed and
        // formatted, and if parsing throws or returns null, the time text is left as it was.
        if (data.isNotEmpty("RECEIVE_TIME_DESC")) {
            holder.time.setText(data.getStr("RECEIVE_TIME_DESC"));
        } else {
            try {
                String time = data.getStr("RECEIVE_TIME");
                Date date = DateUtils.stringToDate(time);

                if (date != null) {
                    holder.time.setText(DateUtils.getMailTime(date));
                }
            } catch (Exception e) {
            }
        }

        if (data.isNotEmpty("SUBJECT")) {
            holder.title.setText(data.getStr("SUBJECT"));
        } else {
            holder.title.setText(com.melmeza.base.R.string.no_subject);
        }
        String content = data.getStr("SUMMARY");
        holder.content.setText(content);

        if (data.getInt("IMPORTANCE") == 1) {
            holder.important_mail_icon.setVisibility(View.VISIBLE);
        } else {
            holder.important_mail_icon.setVisibility(View.GONE);
        }
        if (data.getInt("OPEN_FLAG") == 2) {
            holder.redflag.setVisibility(View.VISIBLE);
        } else {
            holder.redflag.setVisibility(View.GONE);
        }
        if (data.getInt("FILE_FLAG") == 1) {
            holder.fileFlag.setVisibility(View.VISIBLE);
        } else {
            holder.fileFlag.setVisibility(View.GONE);
        }
        // The combined reply-and-forward icon needs both R_FLAG and F_FLAG set to "1". Otherwise
        // OPERATION_FLAG chooses reply for "1" or forward for "2". With neither, the icon turns
        // INVISIBLE so it still holds its place in the layout.
        if (data.equals("R_FLAG", "1") && data.equals("F_FLAG", "1")) {
            holder.forward_sign.setImageResource(R.drawable.gray_repley_forward);
            holder.forward_sign.setVisibility(View.VISIBLE);
        } else {
            String flag = data.getStr("OPERATION_FLAG");
            if ("1".equals(flag)) {
                holder.forward_sign.setImageResource(R.drawable.gray_reply);
                holder.forward_sign.setVisibility(View.VISIBLE);
            } else if ("2".equals(flag)) {
                holder.forward_sign.setImageResource(R.drawable.gray_forward);
                holder.forward_sign.setVisibility(View.VISIBLE);
            } else {
                holder.forward_sign.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void renderNameAndHead(Bean data, ViewHolder holder) {
        // Starts visible so a recycled row hidden by an earlier setting shows again.
        holder.user_icon_parent.setVisibility(View.VISIBLE);
        String userCode = data.getStr("USER_CODE");
        String userName = data.getStr("USER_NAME");

        // The displayed name falls back from USER_NAME to MAIL_FROM, and then to the no_sender
        // string. The result also seeds the generated avatar.
        if (TextUtils.isEmpty(userName)) {
            userName = data.getStr("MAIL_FROM");
        }
        if (TextUtils.isEmpty(userName)) {
            userName = activity.getString(com.melmeza.base.R.string.no_sender);
        }

        // A head-picture setting of "NO" hides the avatar area entirely, and no image is loaded.
        if (MailSettingMgr.getMailSettingHeadPicture().equals("NO")) {
            holder.user_icon_parent.setVisibility(View.GONE);
        } else {
            String uri = ImagebaseUtils.getUserIconUrl(userCode);
            // Only senders with a USER_CODE get a remote icon, whose options are built from the
            // name. Other senders get an icon generated from the name.
            if (!TextUtils.isEmpty(userCode)) {
                ImageLoaderService.getInstance().displayImage(uri, holder.user_icon, ImagebaseUtils.getMailImageOptions(userName), ImageLoaderParam.getIconImageParam());
            } else {
                holder.user_icon.setImageDrawable(ImagebaseUtils.getMailIconDrawable(userName));
            }
        }
        holder.name.setText(userName);
    }

}
