/*
 * Handles server push events about video conferences and passes results on as EventBus events.
 * EventCode 1 asks MeetingManager for the conference's current state. Room-sync, speaker and
 * status events are then posted from that state or from certain error codes. EventCode 2 is an
 * invitation. It is refused through setBusy while a call is active, and otherwise stored locally
 * with a badge update posted.
 */
package com.melmeza.function.eventlistener;

import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.DataSynEvent;
import com.melmeza.base.bean.JingyinEvent;
import com.melmeza.base.bean.NotifiEvent;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.RedUpdateMessageEvent2;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.db.VideoConferenceDao;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.listener.RhEventListener;
import com.melmeza.function.webrtc.manager.MeetingManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VideoConferenceListener implements RhEventListener {
    public static final String VideoConferenceEvent = "VideoConferenceEvent";

    /**
     * Static and shared. While true, EventCode 2 invitations are answered busy instead of being
     * stored; this class clears it only on conference error codes 2 or 4.
     */
    public static boolean isCalling = false;

    public static boolean getCallingStatus() {
        return isCalling;
    }

    public static void setIsCalling(boolean isCalling) {
        VideoConferenceListener.isCalling = isCalling;
    }

    @Override
    public void onEvent(String eventType, final Bean event) {
        Log.i("videoCoeListerner", "onEvent: " + event.toString());
        //正常视频
        if (event.getBean("datas").equals("EventCode", 1)) {
            MeetingManager.getConference(event.getBean("datas").getStr("ConferenceID"), new CmdCallback() {
                @Override
                public void onSuccess(final OutBean outBean) {
//                  设备未关闭 可以发消息通知当前群组的最新情况
                    NotifiEvent dd = new NotifiEvent();
                    // The whole conference result is broadcast first, before any of the checks
                    // below.
                    dd.setBean(outBean);
                    EventBus.getDefault().post(dd);
                    Log.i("chen", "abs===onSuccess: " + outBean.toString());
                    List<Bean> users = outBean.getBean("_DATA_").getList("users");
                    int type = outBean.getBean("_DATA_").getBean("conference").getInt("conferenceType");
                    // In conference types 3 or 4, each user with USER_STATE 5 posts one room-sync
                    // event and one busy toast, so two such users give two of each.
                    if (type == 3 || type == 4) {
                        for (Bean bean4 : users) {
                            if (bean4.getInt("USER_STATE") == 5) {
                                String roomId = outBean.getBean("_DATA_").getBean("conference").getStr("roomId");
                                DataSynEvent dds = new DataSynEvent();
                                dds.setRoomId(roomId);
                                EventBus.getDefault().post(dds);
                                // The toast goes through the app handler instead of being shown
                                // inside the callback.
                                EchatAppUtil.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.longMsg("对方正在忙,请稍后再拨");
                                    }
                                });
                            }
                        }
                    }
                    // Records whether the signed-in user appears in the users list, where that
                    // user's USER_SPEAKER value is posted as a JingyinEvent.
                    boolean hasMe = false;
                    for (Bean bean4 : users) {
                        if (bean4.get("USER_ID").equals(EMSessionManager.getUserCode())) {
                            JingyinEvent dd2 = new JingyinEvent();
                            dd2.setCount(bean4.getInt("USER_SPEAKER"));
                            EventBus.getDefault().post(dd2);
                            hasMe = true;
                        }
                    }
                    // When the signed-in user is missing from the list, a room-sync event for the
                    // conference's roomId is posted.
                    if (!hasMe) {
//设备关闭 退出会议
                        String roomId = outBean.getBean("_DATA_").getBean("conference").getStr("roomId");
                        DataSynEvent dds = new DataSynEvent();
                        dds.setRoomId(roomId);
                        EventBus.getDefault().post(dds);
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    try {
                        // Any failure reading the error data, such as a missing bean, is caught
                        // and printed so the listener keeps running.
                        int errorCode = ((Bean) outBean.getData()).getInt("ERROR_CODE");
                        if (errorCode == 2 || errorCode == 4) {
                            // Error codes 2 and 4 post room sync using the event's ConferenceID,
                            // since no conference data came back, and also clear isCalling.
                            String roomId = event.getBean("datas").getStr("ConferenceID");
                            DataSynEvent dd = new DataSynEvent();
                            dd.setRoomId(roomId);
                            EventBus.getDefault().post(dd);
                            setIsCalling(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (event.getBean("datas").equals("EventCode", 2)) { //主动通知视频会议
            final String ConferenceID = event.getBean("datas").getStr("ConferenceID");
            if (isCalling) {
                // The result of the busy reply is ignored either way.
                MeetingManager.setBusy(ConferenceID, new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });
            } else {
                // When not in a call, the invitation is saved with LOCAL_FINISHED false, and a
                // badge update keyed by the conference id is posted.
                Bean bean = new Bean();
                bean.set("CONFERENCE_ID", ConferenceID);
                bean.set("CONFERENCE_TYPE", event.getBean("datas").getStr("ConferenceID"));
                bean.set("LOCAL_FINISHED", false);
                VideoConferenceDao dao = new VideoConferenceDao();
                dao.save(bean);
                RedUpdateMessageEvent2 redUpdateMessageEvent2 = new RedUpdateMessageEvent2();
                redUpdateMessageEvent2.setId(ConferenceID);
                EventBus.getDefault().post(redUpdateMessageEvent2);
            }


        }
    }
}
