/*
 * Plays the voice clip of a chat message when its bubble is clicked, allowing one clip at a time
 * across all instances through the static isPlaying and currentPlayListener. onClick first stops
 * whatever clip is playing; if that clip belongs to this same message, the click only stops it.
 * Otherwise onClick plays the local file when the message status is SUCCESS. playVoice prepares a
 * MediaPlayer routed to the speaker or the earpiece according to the stored headphone setting,
 * registers a proximity sensor listener, starts the icon animation, and for received messages
 * sends a read ack and marks the message listened. When the setting is "2", the sensor listener
 * re-prepares the same file through setManagerVoice on the other route. stopPlayVoice undoes this
 * state and refreshes the adapter.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CenterShowLayoutDialog2;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.echat.R;
import com.melmeza.function.body.VoiceMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;

import java.io.File;

/**
 * 声音播放类
 */
public class VoicePlayClickListener implements View.OnClickListener {
    public static final String TAG = "VoicePlayClickListener";
    /**
     * Shared by every instance. It is set true just before playback starts and cleared by
     * stopPlayVoice.
     */
    public static        boolean               isPlaying        = false;
    /**
     * Written by the proximity listener: false when something is near, true when it moves away.
     */
    public static        boolean               isShowing        = false;
    /**
     * The instance whose clip is playing now. onClick stops it through this field before starting
     * another clip.
     */
    public static        VoicePlayClickListener currentPlayListener   = null;
    /**
     * Assigned only in playVoice. stopPlayVoice and setManagerVoice use it, so they need an
     * earlier playVoice call that got past the file check.
     */
    private              AudioManager          audioManager;
    ImageView iv_read_status;
    ImageView voiceIconView;
    private AnimationDrawable voiceAnimation       = null;
    /**
     * Null before playback and after completion, error or a failed prepare.
     */
    MediaPlayer mediaPlayer = null;
    private BaseAdapter adapter;
    EMMessage    message;
    VoiceMessageBody voiceBody;
    ChatActivity activity;
    private EMMessage.ChatType  chatType;
    /**
     * Kept so setManagerVoice can load the same file again after switching the audio route.
     */
    private String voiceFilePath;
    /**
     * Created only when the music stream volume is 0 at play time, and dismissed by stopPlayVoice.
     */
    private CenterShowLayoutDialog2 volumeDialog;

    /**
     * Stores the message, its voice body and its chat type. v is the icon that gets animated, and
     * iv_read_status is the unread marker hidden on first play.
     */
    public VoicePlayClickListener(EMMessage message,
                                  ImageView v, ImageView iv_read_status, BaseAdapter adapter, ChatActivity activity, String username) {
        this.message = message;
        voiceBody = (VoiceMessageBody) message.getBody();
        this.iv_read_status = iv_read_status;
        this.adapter = adapter;
        voiceIconView = v;
        this.activity = activity;
        this.chatType = message.getChatType();
    }

    /**
     * Needs voiceAnimation, which showAnimation sets, and audioManager, which playVoice sets.
     * onClick calls this only while isPlaying is true, which is set right before showAnimation
     * runs.
     */
    public void stopPlayVoice() {
        Log.e(TAG,"stopPlayVoice==执行了");
        voiceAnimation.stop();
        stopSensors();
        // 显示语音图标
        if (message.getDirect() == EMMessage.Direct.RECEIVE) {
            // Puts the static icon back in place of the animated drawable, choosing it by message
            // direction.
            voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
        }
        // The completion and error handlers set mediaPlayer to null before calling here, so a
        // player they already released is not stopped again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Clearing the shared flag lets the next onClick on any message start playback without
        // stopping anything first.
        isPlaying = false;
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // onClick compares playMsgId with a message id to decide whether a click only stops
        // playback. Clearing it means the next click on this message plays the clip again.
        activity.playMsgId = null;
        adapter.notifyDataSetChanged();
        if (volumeDialog != null) {
            volumeDialog.dismiss();
        }
    }

    /**
     * Returns before touching audio state when the file is missing, so a missing file leaves no
     * sensor listener registered and no mode changed.
     */
    public void playVoice(final String filePath) {
        Log.e(TAG,"playVoice==开始执行");
        voiceFilePath = filePath;
        if (!(new File(filePath).exists())) {
            return;
        }
        // audioManager and mediaPlayer are assigned here, before the proximity listener is
        // registered, because the listener's setManagerVoice relies on both.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        //注册一个传感器监听器
        activity.sensorManager.registerListener(listener,//监听器,getDefaultSensor()获取默认传感
                activity.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_UI);

        // Marks this message as the one playing. The failure path in the catch block resets it to
        // null.
        activity.playMsgId = message.getMsgId();
        // "2" is also the default, so an unset preference routes playback to the music stream and
        // the speaker.
        if (KeyValueMgr.getValue(KeyValueMgr.HEAD_PHONE_MODEL, "2").equals("2")) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A muted music stream gets the volume-attention dialog instead of silent playback.
            if (streamVolume == 0) {
                volumeDialog=new CenterShowLayoutDialog2(activity, R.layout.layout_volume_attention);
            }
        } else {
            // API 21 and above use MODE_IN_COMMUNICATION and older versions MODE_IN_CALL. Either
            // way the player goes to the voice-call stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            // The mode tip is shown now and hidden on the UI thread after a 2000 ms sleep on a
            // background thread.
            final View modeTipView = activity.getModeTipView();
            modeTipView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            modeTipView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();

        }

        try {
            mediaPlayer.setDataSource(filePath);
            // prepare runs synchronously and throws on an unreadable file, which sends control to
            // the catch block before isPlaying is set.
            mediaPlayer.prepare();
            mediaPlayer
                    .setOnCompletionListener(new OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            stopPlayVoice(); // stop animation
                        }

                    });

            mediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    mediaPlayer = null;
                    stopPlayVoice();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("语音文件有问题，播放失败");
                        }
                    });
                    // Returning true marks the error as handled, so the completion listener is not called.
                    return true;
                }
            });

            // Set before start so that a click on any bubble during playback finds this instance
            // and can stop it.
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            showAnimation();

            // 如果是接收的消息
            if (message.getDirect() == EMMessage.Direct.RECEIVE) {
                try {
                    // isAcked is set before sending. If ackMessageRead throws, it goes back to
                    // false so a later play tries again. Group chats are marked acked without
                    // sending anything.
                    if (!message.isAcked) {
                        message.isAcked = true;
                        // 告知对方已读这条语音
                        if (chatType != EMMessage.ChatType.GroupChat)
                            EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                    }
                } catch (Exception e) {
                    message.isAcked = false;
                }
                // The listened state is recorded only while the unread marker is still visible, so
                // a replay does not record it twice.
                if (!message.isListened() && iv_read_status != null && iv_read_status.getVisibility() == View.VISIBLE) {
                    iv_read_status.setVisibility(View.INVISIBLE);
                    EMChatManager.getInstance().setMessageListened(message);
                }

            }

        } catch (Exception e) {
            // Undoes the sensor registration, audio mode and playMsgId set earlier in this method,
            // and drops the player.
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            stopSensors();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            activity.playMsgId = null;
        }
    }

    // show the voice playing animation
    private void showAnimation() {
        // play voice, and start animation
        if (message.getDirect() == EMMessage.Direct.RECEIVE) {
            // Each resource is expected to be an AnimationDrawable, since getDrawable is cast to
            // one right after.
            voiceIconView.setImageResource(R.drawable.voice_from_icon);
        } else {
            voiceIconView.setImageResource(R.drawable.voice_to_icon);
        }
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    @Override
    public void onClick(View v) {
        // The same "download, click later" message is shown for both the INPROGRESS and the FAIL
        // status.
        String st = activity.getResources().getString(com.melmeza.base.R.string.Is_download_voice_click_later);
        // A click on the message that is playing acts as a stop toggle. A click on another message
        // stops the current clip and then goes on to play this one.
        if (isPlaying) {
            if (activity.playMsgId != null && activity.playMsgId.equals(message.getMsgId())) {
                currentPlayListener.stopPlayVoice();
                return;
            }
            currentPlayListener.stopPlayVoice();
        }

        if (message.status == EMMessage.Status.SUCCESS) {
            // A null or empty local path, a missing file or a zero-length file ends the click with
            // no feedback.
            if (voiceBody.getLocalUrl() == null || voiceBody.getLocalUrl().length() == 0) {
                return;
            }
            // 检查语音文件是否存在，不存在则不播放
            File file = new File(voiceBody.getLocalUrl());
            if (!file.exists() || file.length() <= 0) {
                return;
            }
            // isFile excludes a directory that happens to exist at the local path.
            if (file.exists() && file.isFile()) {
                playVoice(voiceBody.getLocalUrl());
            } else {
                System.err.println("file not exist");
            }
        } else if (message.status == EMMessage.Status.INPROGRESS) {
            ToastUtils.shortMsg(st);
        } else if (message.status == EMMessage.Status.FAIL) {
            ToastUtils.shortMsg(st);
            // The background step does nothing. The task only makes onPostExecute refresh the
            // adapter on the UI thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    adapter.notifyDataSetChanged();
                }
            }.execute();
        }


    }
    /**
     * 监听当听筒有接近/离开手机时，参数变化
     */
    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[0] is the proximity reading. Exactly 0.0 counts as near; any other value, for
            // example 5.0, counts as far.
            float[] its = sensorEvent.values;
            if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                String headphoneMode = KeyValueMgr.getValue(KeyValueMgr.HEAD_PHONE_MODEL, "2");
                // Near: in mode "2" playback switches to the earpiece. The wake lock is acquired
                // unless it is already held.
                if (its[0] == 0.0) {// 贴近手机
                    Log.e(TAG,"SensorEventListener==贴近手机");
                    isShowing = false;
                        if (headphoneMode.equals("2")){
                            setManagerVoice(false);
                        }
                    if (activity.localWakeLock.isHeld()) { return;
                    } else {//让电源锁常亮
                        activity.localWakeLock.acquire();}

                } else {// 远离手机

                    // Far: in mode "2" playback switches back to the speaker. A held wake lock is
                    // released; otherwise the lock is made non-reference-counted.
                    Log.e(TAG,"SensorEventListener==远离手机");
                    isShowing = true;
                        if (headphoneMode.equals("2")){
                            setManagerVoice(true);
                        }
                    if (activity.localWakeLock.isHeld()) {
                        activity.localWakeLock.release();//释放锁
                    } else {
                        activity.localWakeLock.setReferenceCounted(false);
                    }
                }
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * {说明} 切换声音播放方式 True 为扬声器模式 False 为听筒模式
     */
    private void setManagerVoice(final boolean isOpen) {
        // reset keeps the same player object but returns it to the idle state. The method gives up
        // when there is no player, when reset throws IllegalStateException, or when the file has
        // gone.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (IllegalStateException e) {
                return;
            }
        } else {
            return;
        }
        // The animation stops here, and showAnimation starts it again once the player restarts.
        if (voiceAnimation != null)
            voiceAnimation.stop();
        if (!(new File(voiceFilePath).exists())) {
            return;
        }
        // true selects the speaker (MODE_NORMAL and the music stream). false selects the earpiece,
        // with the same API split and tip view as playVoice.
        if (isOpen) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            final View modeTipView = activity.getModeTipView();
            modeTipView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            modeTipView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();

        }

        // The file is prepared again from the start, so each route switch replays the clip from
        // the beginning.
        try {
            mediaPlayer.setDataSource(voiceFilePath);
            mediaPlayer.prepare();
            // The listeners are registered again because reset clears those set in playVoice.
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice(); // stop animation
                }

            });
            mediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    mediaPlayer = null;
                    stopPlayVoice();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortMsg("语音文件有问题，播放失败");
                        }
                    });
                    return true;
                }
            });
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
            showAnimation();

            // 如果是接收的消息
            if (message.getDirect() == EMMessage.Direct.RECEIVE) {
                try {
                    // After the first play isAcked is already true, so a route switch does not
                    // send a second read ack.
                    if (!message.isAcked) {
                        message.isAcked = true;
                        // 告知对方已读这条语音
                        if (chatType != EMMessage.ChatType.GroupChat)
                            EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                    }
                } catch (Exception e) {
                    message.isAcked = false;
                }
                if (!message.isListened() && iv_read_status != null && iv_read_status.getVisibility() == View.VISIBLE) {
                    iv_read_status.setVisibility(View.INVISIBLE);
                    EMChatManager.getInstance().setMessageListened(message);
                }

            }

        } catch (Exception e) {
            // A failure here is only printed. playMsgId, the sensor listener and the audio mode
            // stay as they were.
            e.printStackTrace();
        }

    }

    /**
     * 是否注销监听和释放电源锁
     */
    private void stopSensors() {
        // Runs only when the activity has both a sensor manager and a wake lock. Any exception
        // from unregistering or releasing is printed, so stopPlayVoice and the failure path still
        // finish.
        if (activity.sensorManager != null && activity.localWakeLock != null) {
            try {
                activity.sensorManager.unregisterListener(listener);//注销监听
                activity.localWakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
