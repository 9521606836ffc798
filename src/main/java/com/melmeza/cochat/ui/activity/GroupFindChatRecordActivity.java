/*
 * Adds two searches, by member and by date, to the empty state of the group chat record screen. By
 * member opens a user picker for the group and, on its result, GroupFindChatByIdActivity. By date
 * loads the conversation's messages into the messages field and sends ChooseDateActivity the
 * distinct days with messages and the date range. The chosen day returns through onActivityResult
 * or a "ResultActivon" broadcast, and either way chooseBack opens ChatActivity2 at the first
 * message of that day. GroupId and Objid come from FindChatRecordActivity.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GroupFindChatRecordActivity extends FindChatRecordActivity {
    /**
     * The anonymous listeners use this field to refer to the activity.
     */
    private BaseActivity activity = this;
    public static final String contentId = "contentId";
    private String startTime;
    private static final int USER_FIND = 101;
    private List<EMMessage> messages;
    private final int requestCode = 129;

    @Override
    protected View getEmpytView() {
        // Each call also sets the two click listeners and registers the broadcast receiver.
        View group = findViewById(R.id.empty_group);
        View find_by_groupmamber = group.findViewById(R.id.find_by_groupmamber);
        View find_by_date = group.findViewById(R.id.find_by_data);
        find_by_groupmamber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, UserSelectorWithSidebarActivity.class);
                intent.putExtra("GROUP_ID", GroupId);
                startActivityForResult(intent, USER_FIND);
            }
        });
        find_by_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupFindChatRecordActivity.this, ChooseDateActivity.class);
                intent.putExtra("title", "按日期查找");
                EMConversation localEMConversation = EMChatManager.getInstance().getConversation(Objid);
                messages = localEMConversation.getAllMessages();
                if (messages.size() > 0) {
                    // Builds a ";"-terminated list of days, adding a day only when it differs from
                    // the previous message's day, so the list is distinct only if messages are in
                    // time order; e.g. days A, A, B give "A;B;".
                    String  timeMsgStr = "";
                    for (int i = 0; i < messages.size(); i++) {
                        if (i == 0) {
                            timeMsgStr = timeMsgStr + DateUtils.longToStr(messages.get(0).getMsgTime(), "yyyy-MM-dd") + ";";
                        } else {
                            String time = DateUtils.longToStr(messages.get(i).getMsgTime(), "yyyy-MM-dd");
                            String timePre = DateUtils.longToStr(messages.get(i - 1).getMsgTime(), "yyyy-MM-dd");
                            if (!time.equals(timePre)) {
                                timeMsgStr = timeMsgStr + time + ";";
                            }
                        }
                    }
                    intent.putExtra("timeMS", timeMsgStr);

                    // The range runs from the first message's day to today, in the same format as
                    // the list.
                    Date startTime = new Date(messages.get(0).getMsgTime());
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    String formatstartTime = formatter.format(startTime);

                    intent.putExtra("startTime", formatstartTime);

                    String endTime = DateUtils.getCurrentTime("yyyy-MM-dd");
                    intent.putExtra("endTime", endTime);
                    startActivityForResult(intent, requestCode);
                } else
                    ToastUtils.shortMsg("无聊天记录");

            }
        });
        // Lets the date chooser report its day by broadcast as well as by activity result.
        registerReceiver("ResultActivon", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chooseBack(intent);
            }
        });
        return group;
    }

    /**
     * Returns early, with no broadcast, if the date button was never tapped, because messages is
     * filled only there. Otherwise the first message whose day equals the "data" extra is the one
     * opened.
     */
    public void chooseBack(Intent data) {
        boolean has = true;
        String date;
        date = data.getStringExtra("data");
        if (messages == null) return;
        for (int i = 0; i < messages.size(); i++) {
            Date date1 = new Date(messages.get(i).getMsgTime());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // startTime is reused as a scratch field for each message's day.
            startTime = formatter.format(date1);
            if (date.equals(startTime)) {
                String contentId = messages.get(i).getMsgId();
                ChatActivity.CHAT_QUERY = 1;
                Intent intent = new Intent(this, ChatActivity2.class);
                intent.putExtra("id", Objid);

                if (Objid != null) {
                    intent.putExtra("type", CommTypeUtils.GROUP);
                }
                // Broadcasts FLAG "FLAG" on ChooseDateActivityMESSAGE to report a match before
                // opening the chat; the no-match branch below sends "NO" instead.
                Intent intent11 = new Intent();
                intent11.setAction("ChooseDateActivityMESSAGE");
                intent11.putExtra("FLAG", "FLAG");
                sendBroadcast(intent11);
                intent.putExtra("contentId", contentId);
                startActivity(intent);
                has = false;
                break;
            }
        }
        // has stays true only when no message fell on the chosen day.
        if (has) {
            Intent intent = new Intent();
            intent.setAction("ChooseDateActivityMESSAGE");
            intent.putExtra("FLAG", "NO");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 129 is the ChooseDateActivity result, and USER_FIND carries the picked member's id.
        // Results other than RESULT_OK are ignored.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            chooseBack(data);
        } else if (requestCode == USER_FIND && resultCode == RESULT_OK) {
            String id = data.getStringExtra("id");
            // Objid goes in as groupId, which GroupFindChatByIdActivity uses to load the
            // conversation.
            Intent intent = new Intent(activity, GroupFindChatByIdActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("groupId", Objid);
            startActivity(intent);
        }
    }
}
