/*
 * Shows the waiting screen for an incoming or outgoing call or conference. onCreate parses the
 * "data" extra into a Bean, copies the "_DATA_" users into beanList, starts the ring, and fills
 * the header from users flagged USER_AUTH 1. onResume asks MeetingManager for the conference. On
 * success the result is reposted as a NotifiEvent that refreshes the participant list; error codes
 * 2 or 4 become a DataSynEvent, which closes the screen when its room matches. agree checks camera
 * and then audio permission before joining, while refuse and Back send a declined message and
 * inform the server.
 */
package com.melmeza.cochat.webrtc.activity.other;

import android.Manifest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.DataSynEvent;
import com.melmeza.base.bean.NotifiEvent;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.cochat.ui.activity.CallActivity;
import com.melmeza.cochat.webrtc.adapter.PersionAdapter;
import com.melmeza.cochat.webrtc.helper.MeetingHelper;
import com.melmeza.echat.R;
import com.melmeza.function.body.ConferenceCallMsgBody;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.webrtc.manager.MeetingManager;

import hei.permission.PermissionActivity;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaitingCallActivity  extends CallActivity {
    /**
     * Parsed "data" extra, null when no extra is given; getRoomId, getCallType and getp2pid read
     * through it directly, so onResume, refuse and agree check it first.
     */
    private Bean data = null;
    /**
     * Stream id from playMakeCallSounds; a value of zero or less means the pool did not play, and
     * each stop path then calls closeRingAnotherWay instead of soundPool.stop.
     */
    private int streamID =0;
    private PersionAdapter adapter;
    /**
     * The adapter is built on this same list, so the NotifiEvent handler clears and refills it in
     * place rather than replacing it.
     */
    private List<Bean> beanList=new ArrayList();
    private HListView horizontalListView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_call);
        final  String intent =getIntent().getStringExtra("data");
        if(intent != null) {
            data = JsonUtils.toBean(intent);
            // The payload must contain "_DATA_" with a "users" list; refuse and agree later take
            // CONFERENCE_ID from element 0 of this list.
            List<Bean> userList = data.getBean("_DATA_").getList("users");
            beanList.addAll(userList);
        }
        soundPool=new SoundPool(1, AudioManager.STREAM_RING, 0);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        outgoing=soundPool.load(this,R.raw.outgoing,1);
        // SoundPool cannot play a sample until loading finishes, so ringing starts from this
        // callback; a stream id of zero or less falls back to ringAnotherWay(1).
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                streamID=playMakeCallSounds();
                if(streamID<=0){
                    ringAnotherWay(1);
                }
            }
        });
        horizontalListView = (HListView) findViewById(R.id.list);
        adapter = new PersionAdapter(this, R.layout.user, beanList);
        horizontalListView.setAdapter(adapter);
        // Call types 3 and 4 are one-to-one calls, so the participant strip is hidden; every other
        // type shows it.
        if(isp2p()) {
            horizontalListView.setVisibility(View.GONE);
        }else{
            horizontalListView.setVisibility(View.VISIBLE);
        }
        // Both subscribers below depend on this registration, which is undone in onDestroy.
        EventBus.getDefault().register(this);
        if(isp2p()){
            for(Bean bean:beanList){
                if(bean.equals("USER_AUTH",1)){
                    if(!bean.getStr("USER_ID").equals(EMSessionManager.getUserCode())){
                        ImageView duifangimg=(ImageView) findViewById(R.id.duifangimg);
                        ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(bean.getStr("USER_ID")), duifangimg, ImagebaseUtils.getUserImageOptions(bean.getStr("USER_NAME"), duifangimg, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getDefaultImageParam());
                        TextView author_tv=(TextView) findViewById(R.id.author_tv);
                        // Type 3 gets the video-call text and 4 the voice-call text; any other
                        // type leaves the text view unchanged.
                        if(getCallType()==3){
                            author_tv.setText(bean.getStr("USER_NAME")+"邀请你视频通话");
                        }else if(getCallType()==4){
                            author_tv.setText(bean.getStr("USER_NAME")+"邀请你语音通话");
                        }
                    }else{
                        ImageView duifangimg=(ImageView) findViewById(R.id.duifangimg);
                        ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(bean.getStr("USER_ID")), duifangimg, ImagebaseUtils.getUserImageOptions(bean.getStr("USER_NAME"), duifangimg, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getDefaultImageParam());
                        TextView author_tv=(TextView) findViewById(R.id.author_tv);
                        if(getCallType()==3){
                            author_tv.setText("我发起的视频通话");
                        }else if(getCallType()==4){
                            author_tv.setText("我发起的语音通话");
                        }
                    }
                }
            }
        }else {
            for (Bean bean : beanList) {
                if (bean.equals("USER_AUTH", 1)) {
                    if (bean.getStr("USER_ID").equals(EMSessionManager.getUserCode())) {
                        ImageView duifangimg = (ImageView) findViewById(R.id.duifangimg);
                        ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(bean.getStr("USER_ID")), duifangimg, ImagebaseUtils.getUserImageOptions(bean.getStr("USER_NAME"), duifangimg, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getDefaultImageParam());
                        TextView author_tv = (TextView) findViewById(R.id.author_tv);
                        if (getCallType() == 1) {
                            author_tv.setText("我发起的视频会议");
                        } else if (getCallType() == 2) {
                            author_tv.setText("我发起的语音会议");
                        }
                    } else {
                        ImageView duifangimg = (ImageView) findViewById(R.id.duifangimg);
                        ImageLoaderService.getInstance().displayImage(ImagebaseUtils.getUserIconUrl(bean.getStr("USER_ID")), duifangimg, ImagebaseUtils.getUserImageOptions(bean.getStr("USER_NAME"), duifangimg, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getDefaultImageParam());
                        TextView author_tv = (TextView) findViewById(R.id.author_tv);
                        if (getCallType() == 1) {
                            author_tv.setText(bean.getStr("USER_NAME") + "邀请你参加视频会议");
                        } else if (getCallType() == 2) {
                            author_tv.setText(bean.getStr("USER_NAME") + "邀请你参加语音会议");
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for call types 3 and 4, so any other value, unknown ones included, is handled as a
     * conference.
     */
    private boolean isp2p() {
        if(getCallType()==3||getCallType()==4){
            return true;
        }
        return false;
    }

    /**
     * Finishes only when the event names this room; for example, waiting in room "A" ignores an
     * event for room "B".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DataSynEvent event) {
        if(getRoomId().equals(event.getRoomId())) {
            finish();
        }
    }

    public String getRoomId(){
        return  data.getBean("_DATA_").getBean("conference").getStr("roomId");
    }

    /**
     * Refreshes the list from a fresh conference payload, such as the one posted by onResume; the
     * adapter is notified after the in-place refill so the strip matches beanList.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NotifiEvent event) {
        List<Bean> list=event.getBean().getBean("_DATA_").getList("users");
        beanList.clear();
        beanList.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Read from the payload: 1 and 2 are handled as conferences and 3 and 4 as one-to-one calls,
     * matching the texts set in onCreate.
     */
    public int getCallType(){
        return  data.getBean("_DATA_").getBean("conference").getInt("conferenceType");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume queries the conference again, so the participant list stays current and
        // certain errors close the screen.
        if(data!=null) {
            MeetingManager.getConference(getRoomId(), new CmdCallback() {

                @Override
                public void onSuccess(OutBean outBean) {
                    // Routed through EventBus so that the MAIN-thread subscriber updates the list,
                    // whatever thread this callback runs on.
                    NotifiEvent dd=new NotifiEvent();
                    dd.setBean(outBean);
                    EventBus.getDefault().post(dd);
                }

                @Override
                public void onError(OutBean outBean) {
                    // Only ERROR_CODE 2 or 4 posts a DataSynEvent for this room, which the
                    // subscriber turns into finish(). Other codes, or a payload that is not a
                    // Bean, are printed and the screen keeps waiting.
                    try {
                        Bean errorBean = (Bean) outBean.getData();
                        int errorcode=errorBean.getInt("ERROR_CODE");
                        if (errorcode == 2||errorcode==4) {
                            DataSynEvent dataSynEvent = new DataSynEvent();
                            dataSynEvent.setRoomId(getRoomId());
                            EventBus.getDefault().post(dataSynEvent);
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            });


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Declines the call. A local conference_call message with content "已拒绝" is first added to the
     * conversation, then the screen finishes, then the server is told: refuseConference for
     * conferences, or quitP2PCall2 with the peer id for one-to-one calls. The ring stops only on
     * server success, and errors do nothing. view may be null because Back and a failed accept
     * also call this.
     */
    public void refuse(View view) {
        EMMessage emMessage = EMMessage.createSendMessage();

        // Addressed to the first user other than the current one; getp2pid gives "" if there is
        // none.
        emMessage.setTo(IDUtils.getFullId(getp2pid(), IDUtils.IDType.TYPE_USER));
        emMessage.status = EMMessage.Status.SUCCESS;
        Bean text = new Bean();
        Bean body = new Bean();
        body.set("content", "已拒绝");
        text.set("conference", body);
        text.set("type", "conference_call");
        ConferenceCallMsgBody conferenceCallMsgBody = new ConferenceCallMsgBody(text.toString());
        emMessage.addBody(conferenceCallMsgBody);
        EMConversationManager.getInstance().addMessage(emMessage, false, true);
       // finish() does not end this method, so the server request below is still sent while the
       // screen closes.
       finish();
        if(data!=null){
            if(!isp2p()) {
                MeetingManager.refuseConference(((Bean) data.getBean("_DATA_").getList("users").get(0)).getStr("CONFERENCE_ID"), new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Mirrors how the ring was started: a non-positive streamID
                                    // means the fallback ringer is playing, so that one is closed.
                                    // Exceptions here are swallowed.
                                    if(streamID<=0){
                                        closeRingAnotherWay();
                                    }else{
                                        if(soundPool!=null)
                                            soundPool.stop(streamID);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });

                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });
            }else {
                MeetingManager.quitP2PCall2(((Bean) data.getBean("_DATA_").getList("users").get(0)).getStr("CONFERENCE_ID"),getp2pid(), new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(streamID<=0){
                                        closeRingAnotherWay();
                                    }else{
                                        if(soundPool!=null)
                                        soundPool.stop(streamID);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });

                    }

                    @Override
                    public void onError(OutBean outBean) {

                    }
                });
            }
        }

    }

    /**
     * The camera permission is checked first and audio in the nested check; joining starts only
     * after both pass. Conferences (types 1 and 2) must be accepted on the server before the group
     * call opens, and other types open the one-to-one call directly.
     */
    public void agree(View view) {
        //检查权限
        checkPermission(new PermissionActivity.CheckPermListener() {
            @Override
            public void superPermission() {

                checkPermission(new PermissionActivity.CheckPermListener() {
                    @Override
                    public void superPermission() {
                        if (data != null) {
                            if (getCallType() == 1 || getCallType() == 2)//会议：先接受会议，再进入会议界面
                            {
                                // CONFERENCE_ID comes from the first user entry, the same source
                                // that refuse uses.
                                final Bean bean = (Bean) data.getBean("_DATA_").getList("users").get(0);
                                MeetingManager.acceptConference(bean.getStr("CONFERENCE_ID"), new CmdCallback() {
                                    @Override
                                    public void onSuccess(final OutBean outBean) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if(streamID<=0){
                                                        closeRingAnotherWay();
                                                    }else{
                                                        if(soundPool!=null)
                                                            soundPool.stop(streamID);
                                                    }
                                                } catch (Exception e) {

                                                }
                                                // The ring is stopped and this screen finished
                                                // before the group call is launched with the
                                                // conference's server URL, room id, password and
                                                // full user list.
                                                finish();
                                                List<Bean> user = data.getBean("_DATA_").getList("users");
                                                MeetingHelper.startGroupCall(WaitingCallActivity.this, data.getBean("_DATA_").getBean("conference").getStr("serverUrl"), data.getBean("_DATA_").getBean("conference").getStr("roomId"), data.getBean("_DATA_").getBean("conference").getStr("passWord"), "", 0, user, data.getBean("_DATA_").getBean("conference").getInt("conferenceType"));

                                            }
                                        });

                                    }

                                    @Override
                                    public void onError(OutBean outBean) {

                                         // A failed accept is handled as a decline: refuse runs on
                                         // the UI thread and closes the screen.
                                         runOnUiThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 refuse(null);
                                             }
                                         });

                                    }
                                });
                            } else  //单人通话：直接进入通话界面
                            {
                                // There is no server accept step here; the call gets whether the
                                // current user carries USER_AUTH "1" (isAuth) and the peer id from
                                // getp2pid.
                                MeetingHelper.startUserCall(WaitingCallActivity.this, data.getBean("_DATA_").getBean("conference").getStr("serverUrl"),getp2pid(), isAuth(), getCallType(), data.getBean("_DATA_").getBean("conference").getStr("roomId"));
                                finish();
                            }
                        }
                    }
                },R.string.RECORD_AUDIO,Manifest.permission.RECORD_AUDIO);
            }
        }, R.string.camera, Manifest.permission.CAMERA);

    }

    /**
     * Returns true when the current user's entry has USER_AUTH equal to the string "1"; it returns
     * false for an empty list.
     */
    private boolean isAuth() {
        for (Bean bean : beanList) {
            if (bean.get("USER_ID").equals(EMSessionManager.getUserCode()) && bean.getStr("USER_AUTH").equals("1")) {
                return true;
            }
        }
        return false;
    }



    /**
     * Returns the first USER_ID that differs from the current user's code. With users A (self) and
     * B, this is B; with no other user it is "".
     */
    public String getp2pid(){
        List<Bean> list=data.getBean("_DATA_").getList("users");
        for(Bean bean:list){
            if(!bean.equals("USER_ID",EMSessionManager.getUserCode())){
                return bean.getStr("USER_ID");
            }
        }
        return "";
    }


    /**
     * Back runs the full decline rather than just closing, so the server is still informed.
     */
    public void onBackPressed(){
        refuse(null);
    }
}
