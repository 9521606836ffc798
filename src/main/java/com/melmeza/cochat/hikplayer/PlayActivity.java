/*
 * A full-screen-capable live viewer for a list of cameras, passed in as JSON, that plays an RTSP
 * stream through the HikVideoPlayer SDK and sends pan, tilt and zoom commands to cameras whose
 * monitor type is "3". Choosing a camera or a definition asks HikVideoManager for a stream
 * address; on success the address goes through mRunnable and MyHandler to startRealPlay.
 * startRealPlay opens the stream on a worker thread, and the player reports back through
 * onPlayerStatus. mPlayerStatus is the state that capture, record, sound, stop and the surface
 * callbacks all check. onPause stops a running stream by setting STOPPING, and onResume or a new
 * surface restarts it only from that state.
 */
package com.melmeza.cochat.hikplayer;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.open.hikvideoplayer.HikVideoPlayer;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerCallback;
import com.hikvision.open.hikvideoplayer.HikVideoPlayerFactory;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.utils.ViewUtils;
import com.melmeza.echat.R;

import java.text.MessageFormat;
import java.util.List;

/**
 * The activity is its own click, touch, surface-texture and player-status listener, so one
 * instance of each callback serves every registered view and the player.
 */
public class PlayActivity extends BaseActivity implements View.OnClickListener, HikVideoPlayerCallback, TextureView.SurfaceTextureListener, View.OnTouchListener {
    private static final String TAG = "hik_play";
    private static final int FLIP_DISTANCE = 100;//手指移动距离
    /**
     * Message codes for mLHandler.
     */
    private static final int UPDATE_UI = 101;
    private static final int STOP_UPDATE_UI = 102;
    private static final int STOP_ZOOM_OVER = 103;
    /**
     * These camera fields are static, so they outlive the activity and are shared by every
     * PlayActivity; onSaveInstanceState writes id, url, monitorType and type, but not previewUri
     * or desc.
     */
    public static String previewUri = "";
    public static String id = "";
    public static String url = "";
    public static String monitorType = "3";//3代表是鹰眼摄像头
    public static String type = "";
    public static String desc = "";
    /**
     * Set to 0 on finger down and 1 on finger up by onTouch, then passed unchanged as the
     * start/stop flag to actionControl.
     */
    private  int ACTION;
    private boolean mSoundOpen = false;
    private boolean mRecording = false;
    //播放器
    private HikVideoPlayer mPlayer;
    /**
     * Central playback state: LOADING while the SDK opens the stream, then SUCCESS, FAILED or
     * EXCEPTION from onPlayerStatus, STOPPING when the surface goes away mid-play, IDLE after the
     * stop button.
     */
    private PlayerStatus mPlayerStatus = PlayerStatus.IDLE;
    protected Button recordButton;
    protected Button soundButton;
    private ImageView ivControl;
    boolean isFullScreen = false;
    protected TextView tvDefinition;
    private ImageView toTop;
    private ImageView toDown;
    private ImageView toLeft;
    private ImageView toRight;
    private RelativeLayout rlPlus;
    private RelativeLayout rlReduce;
    private ImageView fullTop;
    private ImageView fullDown;
    private ImageView fullLeft;
    private ImageView fullRight;
    private RelativeLayout rlFullPlus;
    private RelativeLayout rlFullReduce;
    private RecyclerView recyclerView;
    private ScrollView scrollView;
    //是否长按，滑动
    private boolean mIsLong = false;
    private boolean mIsZoom = false;
    private boolean mIsMove = false;
    private TextView tv_desc;
    double nLenEnd;
    double nLenStart;
    float x1;
    float y1;

    private String streamType = "0";//0 高清  1 流畅
    /**
     * Stream address from the last successful getStreamAddress call; getPreviewUri checks it
     * before playback starts.
     */
    private String mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "oncreate");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.setContentView(R.layout.activity_preview);
        initView();
        // The player must exist before initData, because initData's camera selection and the
        // stream request that follows lead to startRealPlay, which uses mPlayer.
        mPlayer = HikVideoPlayerFactory.provideHikVideoPlayer();
        initData();
        initAdapter();
        // On a fresh start the first camera chosen by initData is played. On recreation the saved
        // camera and stream type replace that choice, and changeSelect then marks it and requests
        // its stream.
        if (savedInstanceState == null) {
            getStreamAddress(streamType);
        } else {
            id = savedInstanceState.getString("id");
            url = savedInstanceState.getString("url");
            monitorType = savedInstanceState.getString("monitorType");
            type = savedInstanceState.getString("type");
            streamType = savedInstanceState.getString("streamType");
            // Restores the label to match the saved stream type: "0" shows 高清, anything else 流畅.
            tvDefinition.setText(streamType.equals("0")?"高清":"流畅");
            changeSelect(id);
        }
    }

    private void initAdapter() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait orientation sets isFullScreen to true and adds the window's full-screen flag;
        // otherwise it is false, and toSwitchScreen then applies the matching layout.
        if (ViewUtils.isScreenOriatationPortrait(this)) {
            isFullScreen = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            isFullScreen = false;
        }
        toSwitchScreen();
        // When the surface survived the pause, onSurfaceTextureAvailable is not fired again by the
        // system, so it is called by hand to restart a stream that onPause left in STOPPING.
        if (textureView.isAvailable()) {
            Log.i(TAG, "onResume: onSurfaceTextureAvailable");
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    private List<Bean> groups;
    private PlayAdapter adapter;

    private void initData() {
        // The "list" extra holds a JSON object with a name and a "groups" list, and each group
        // carries a "cameras" list; a null result or a missing list would throw here.
        String list = getIntent().getStringExtra("list");
        Bean bean = JsonUtils.toBean(list);
        tvAcTitle.setText(bean.getStr("name"));
        fullTitle.setText(bean.getStr("name"));
        groups = bean.getList("groups");
        for (int i = 0; i < groups.size(); i++) {
            List<Bean> cameras = groups.get(i).getList("cameras");
            for (int j = 0; j < cameras.size(); j++) {
                // Only the first camera of the first group is preselected and copied into the
                // static fields. If that group has no cameras, nothing is marked and id keeps
                // whatever value it held before.
                if (i == 0 && j == 0) {
                    cameras.get(j).setBoolean("isClick", true);
                    id = cameras.get(j).getStr("id");
                    url = cameras.get(j).getStr("url");
                    monitorType = cameras.get(j).getStr("MonitorType");
                    type = cameras.get(j).getStr("type");
                } else {
                    cameras.get(j).setBoolean("isClick", false);
                }
            }
        }
        adapter = new PlayAdapter(R.layout.item_play_layout);
        adapter.setNewData(groups);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    private boolean isHawkeye() {
        // The emptiness test adds nothing beyond the equals check: any value other than exactly
        // "3", including null, returns false.
        return StringUtils.isNotEmpty(monitorType) && "3".equals(monitorType);
    }

    private void getStreamAddress(String streamType) {
        Log.i(TAG, "getStreamAddress() id:" + id);
        // With no camera id no request is made, so mUri stays as it was and nothing plays.
        if (StringUtils.isEmpty(id)) return;
        HikVideoManager.getVideoRTSPStream(id, streamType, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // A successful reply stores the address and starts the hand-off to MyHandler;
                // whether it actually plays depends on getPreviewUri finding "rtsp" in it.
                mUri = outBean.getStr("url");
                startRTSP();
            }

            @Override
            public void onError(OutBean outBean) {
                // Failures are only logged: the state, the hint text and the progress bar stay as
                // they are.
                Log.i(TAG, "getStreamAddress() onError() outBean.json:" + JsonUtils.toJson(outBean));
            }
        });
    }

    private void initView() {
        tvAcTitle = (TextView) findViewById(R.id.tv_ac_title);
        fullTitle = (TextView) findViewById(R.id.aty_preview_full_title);
        textureView = (TextureView) findViewById(R.id.texture_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        playHintText = (TextView) findViewById(R.id.result_hint_text);
        captureButton = (Button) findViewById(R.id.capture_button);
        rlZoom = (RelativeLayout) findViewById(R.id.aty_preview_full_screen_rlZoom);
        rlControl = (RelativeLayout) findViewById(R.id.aty_preview_full_screen_rlControl);
        ivControl = (ImageView) findViewById(R.id.aty_prevideo_ivControl);
        tvDefinition = (TextView) findViewById(R.id.aty_preview_tvDefinition);
        toTop = (ImageView) findViewById(R.id.aty_preview_toTop);
        toDown = (ImageView) findViewById(R.id.aty_preview_toDown);
        toLeft = (ImageView) findViewById(R.id.aty_preview_toLeft);
        toRight = (ImageView) findViewById(R.id.aty_preview_toRight);
        rlPlus = (RelativeLayout) findViewById(R.id.aty_preview_rlPlus);
        rlReduce = (RelativeLayout) findViewById(R.id.aty_preview_rlReduce);
        fullTop = (ImageView) findViewById(R.id.aty_preview_full_screen_toTop);
        fullDown = (ImageView) findViewById(R.id.aty_preview_full_screen_toDown);
        fullLeft = (ImageView) findViewById(R.id.aty_preview_full_screen_toLeft);
        fullRight = (ImageView) findViewById(R.id.aty_preview_full_screen_toRight);
        rlFullPlus = (RelativeLayout) findViewById(R.id.aty_preview_full_screen_rlPlus);
        rlFullReduce = (RelativeLayout) findViewById(R.id.aty_preview_full_screen_rlReduce);
        recyclerView = (RecyclerView) findViewById(R.id.aty_preview_rv);
        scrollView = (ScrollView) findViewById(R.id.aty_preview_sv);

        // Every control button, the definition label and the stop button route to onClick. The PTZ
        // arrows and zoom buttons also get click listeners, but onClick has no case for their ids.
        captureButton.setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        soundButton = (Button) findViewById(R.id.sound_button);
        soundButton.setOnClickListener(this);
        ivControl.setOnClickListener(this);
        toTop.setOnClickListener(this);
        toDown.setOnClickListener(this);
        toLeft.setOnClickListener(this);
        toRight.setOnClickListener(this);
        rlPlus.setOnClickListener(this);
        rlReduce.setOnClickListener(this);
        fullTop.setOnClickListener(this);
        fullDown.setOnClickListener(this);
        fullLeft.setOnClickListener(this);
        fullRight.setOnClickListener(this);
        rlFullPlus.setOnClickListener(this);
        rlFullReduce.setOnClickListener(this);
        // The PTZ arrows and zoom buttons are driven by onTouch, which sends a command on press
        // and another on release.
        toTop.setOnTouchListener(this);
        toDown.setOnTouchListener(this);
        toLeft.setOnTouchListener(this);
        toRight.setOnTouchListener(this);
        rlPlus.setOnTouchListener(this);
        rlReduce.setOnTouchListener(this);
        fullTop.setOnTouchListener(this);
        fullDown.setOnTouchListener(this);
        fullLeft.setOnTouchListener(this);
        fullRight.setOnTouchListener(this);
        rlFullPlus.setOnTouchListener(this);
        rlFullReduce.setOnTouchListener(this);
        tvDefinition.setOnClickListener(this);
        stop = (Button) findViewById(R.id.stop);
        stop.setOnClickListener(this);
        // Surface callbacks drive the pause/resume restart logic in onSurfaceTextureAvailable and
        // onSurfaceTextureDestroyed.
        textureView.setSurfaceTextureListener(this);
        tv_desc = (TextView) findViewById(R.id.desc);
        // Back finishes the activity, while the second back icon and the full-screen icon both
        // only flip the orientation through switchScreen.
        findViewById(R.id.icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayActivity.this.finish();
            }
        });
        findViewById(R.id.icon_back2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchScreen();
            }
        });
        linearlayout = findViewById(R.id.linearlayout);
        toplayout = findViewById(R.id.toplayout);
        toplayout2 = findViewById(R.id.top_layout);
        bottomlayout = findViewById(R.id.bottom_layout);
        quanping = (ImageView) findViewById(R.id.quanping);
        frame_layout = findViewById(R.id.frame_layout);
        quanping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchScreen();
            }
        });
    }

    View linearlayout, toplayout, toplayout2, bottomlayout;
    ImageView quanping;
    View frame_layout;

    /**
     * 全屏或小屏播放时,设置视图
     */
    @SuppressLint("ClickableViewAccessibility")
    private void toSwitchScreen() {
        // Full-screen hides both control panels and all three bars, and stretches the video frame
        // to fill its parent. It also makes the video clickable, so a tap can show or hide the
        // bars.
        if (isFullScreen) {
            quanping.setImageResource(R.drawable.hik_exit_full_screen);
            rlZoom.setVisibility(View.GONE);
            rlControl.setVisibility(View.GONE);
            toplayout.setVisibility(View.GONE);
            bottomlayout.setVisibility(View.GONE);
            toplayout2.setVisibility(View.GONE);
            frame_layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            textureView.setOnClickListener(this);
        } else {
            // Leaving full-screen hides the PTZ panels, switches the icon and shows the main top
            // bar, but does not reset the frame's layout params.
            rlZoom.setVisibility(View.GONE);
            rlControl.setVisibility(View.GONE);
            quanping.setImageResource(R.drawable.hik_full_secreen);
            toplayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换横竖屏
     */
    @SuppressLint("ClickableViewAccessibility")
    private void switchScreen() {
        // Only flips the flag and requests the new orientation; the view changes come from
        // toSwitchScreen, which onResume calls after recomputing isFullScreen from the
        // orientation.
        if (isFullScreen) { //设置为小屏
            isFullScreen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            isFullScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private RelativeLayout rlZoom;
    private RelativeLayout rlControl;
    protected Button captureButton;
    protected Button stop;
    protected ProgressBar progressBar;
    protected TextView playHintText;
    protected TextureView textureView;
    protected TextView tvAcTitle;
    protected TextView fullTitle;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aty_prevideo_ivControl://控制摄像头转动
                // Non-hawkeye cameras get a toast and no panel change, in either screen mode.
                if (!isHawkeye()) {
                    ToastUtils.shortMsg("当前设备不支持动作操作");
                    return;
                }
                // In full-screen the PTZ arrows and zoom panels are shown or hidden together. In
                // the small layout the camera list and the scroll view trade places instead.
                if (isFullScreen) {
                    if (rlControl.getVisibility() == View.GONE) {
                        rlControl.setVisibility(View.VISIBLE);
                        rlZoom.setVisibility(View.VISIBLE);
                    } else {
                        rlControl.setVisibility(View.GONE);
                        rlZoom.setVisibility(View.GONE);
                    }
                } else {
                    if (recyclerView.getVisibility() == View.VISIBLE) {
                        recyclerView.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.aty_preview_tvDefinition: //切换清晰度
                // The label is set from the old type before it flips, so each text is the opposite
                // of the old type. From "0" the label becomes 流畅, streamType becomes "1", and the
                // "1" stream is requested for the current camera.
                tvDefinition.setText(streamType.equals("0")?"流畅":"高清");
                streamType = streamType.equals("0") ? "1" : "0";
                getStreamAddress(streamType);
                break;
            case R.id.stop:
                // Stopping only acts during SUCCESS and sets IDLE rather than STOPPING, so a later
                // surface callback will not restart playback.
                if (mPlayerStatus == PlayerStatus.SUCCESS) {
                    mPlayerStatus = PlayerStatus.IDLE;
                    mPlayer.stopPlay();
                }
                break;
            case R.id.capture_button://抓图
                executeCaptureEvent();
                break;
            case com.melmeza.base.R.id.start:
                startRTSP();
                break;
            case R.id.record_button://录像
                executeRecordEvent();
                break;
            case R.id.sound_button://声音
                executeSoundEvent();
                break;
            case R.id.texture_view:
                // Taps on the video only toggle the bottom bar and the second top bar in
                // full-screen; the listener itself is only set by toSwitchScreen's full-screen
                // branch.
                if (isFullScreen) {
                    if (bottomlayout.getVisibility() == View.GONE) {
                        bottomlayout.setVisibility(View.VISIBLE);
                        toplayout2.setVisibility(View.VISIBLE);
                    } else {
                        bottomlayout.setVisibility(View.GONE);
                        toplayout2.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Last command chosen by controlHawkEye. It stays unchanged when a touched view matches no
     * case, so the previous command would be resent.
     */
    private String COMMAND = "";
    private String mAction;

    /**
     * Case UPDATE_UI sends action 0 only when no long press was flagged, and clears the flag
     * either way.
     */
    private Handler mLHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_UI:
                    Log.i(TAG, "handleMessage: mIsLong=" + mIsLong);
                    if (!mIsLong) {
                        doHik(mAction, 0);
                    }
                    mIsLong = false;
                    break;
                // The other two codes need no long-press check: STOP_UPDATE_UI always sends the
                // release action for mAction, and STOP_ZOOM_OVER only clears the zoom flag.
                case STOP_UPDATE_UI:
                    doHik(mAction, 1);
                    break;
                case STOP_ZOOM_OVER:
                    mIsZoom = false;
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Sends one PTZ command for the current camera, with i as 0 for start or 1 for stop. The
     * network call runs on a new thread because it is synchronous, and its result is only logged.
     */
    private void doHik(final String command, final int i) {
        if (!isHawkeye()) {
            ToastUtils.shortMsg("当前设备不支持动作操作");
            return;
        }
        // The hawkeye check runs first, so a non-hawkeye camera toasts even when no camera is
        // selected; an empty id then returns silently.
        if ("".equals(id)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String VechicleDataResult = HikVideoManager.actionControl(id, streamType, command, i);
                Log.i(TAG, "===========id=" + id + "  commadn=" + command + "  i=" + i + "\n" + VechicleDataResult);
            }
        }).start();
    }

    /**
     * Same command path as doHik, but silent for non-hawkeye cameras, and it waits about a second
     * before sending.
     */
    private void doHikDelayed(final String command, final int i) {
        if ("".equals(id) || !isHawkeye()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The zoom flag is cleared on the worker thread after the wait, just before the
                // command is sent, whether or not the sleep was interrupted.
                mIsZoom = false;
                String VechicleDataResult = HikVideoManager.actionControl(id, streamType, command, i);
                Log.i(TAG, "===========id=" + id + "  commadn=" + command + "  i=" + i + "\n" + VechicleDataResult);
            }
        }).start();
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged() hasCapture=" + hasCapture);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down and up are handled: pressing a button starts movement (ACTION 0) and lifting
        // stops it (ACTION 1), so holding a button keeps the camera moving. Move and cancel events
        // send nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ACTION = 0;
            controlHawkEye(v);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            ACTION = 1;
            controlHawkEye(v);
        }
        // Returning false leaves the event unconsumed, so the view still runs its normal click
        // handling after the command is sent.
        return false;
    }

    /**
     * Full-screen and small-layout buttons map to the same six commands, so both layouts drive the
     * camera the same way.
     */
    private void controlHawkEye(View v) {
        switch (v.getId()) {
            case R.id.aty_preview_full_screen_rlPlus:
                COMMAND = "ZOOM_IN";
                break;
            case R.id.aty_preview_full_screen_rlReduce:
                COMMAND = "ZOOM_OUT";
                break;
            case R.id.aty_preview_full_screen_toDown:
                COMMAND = "DOWN";
                break;
            case R.id.aty_preview_full_screen_toLeft:
                COMMAND = "LEFT";
                break;
            case R.id.aty_preview_full_screen_toRight:
                COMMAND = "RIGHT";
                break;
            case R.id.aty_preview_full_screen_toTop:
                COMMAND = "UP";
                break;
            case R.id.aty_preview_rlPlus:
                COMMAND = "ZOOM_IN";
                break;
            case R.id.aty_preview_rlReduce:
                COMMAND = "ZOOM_OUT";
                break;
            case R.id.aty_preview_toDown:
                COMMAND = "DOWN";
                break;
            case R.id.aty_preview_toLeft:
                COMMAND = "LEFT";
                break;
            case R.id.aty_preview_toRight:
                COMMAND = "RIGHT";
                break;
            case R.id.aty_preview_toTop:
                COMMAND = "UP";
                break;
        }
        doHik(COMMAND, ACTION);
    }

    /**
     * 开播
     */
    private void startRTSP() {
        // The runnable only posts to mHandler, so the actual start happens on the handler's
        // thread, not on this new thread.
        new Thread(mRunnable).start();
    }

    private void executeCaptureEvent() {
        // Capture, record and sound all need a stream in SUCCESS, otherwise they show the same
        // "nothing playing" toast.
        if (mPlayerStatus != PlayerStatus.SUCCESS) {
            Toast.makeText(this, "没有视频在播放", Toast.LENGTH_SHORT).show();
            return;
        }
        final String file = FileUtils.getCaptureImagePath();
        boolean result = mPlayer.capturePicture(file);
        // A failed capture gives no message; only success is reported.
        if (result) {
            Toast.makeText(this, "抓图成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 录像
     */
    private void executeRecordEvent() {
        if (mPlayerStatus != PlayerStatus.SUCCESS) {
            Toast.makeText(this, "没有视频在播放", Toast.LENGTH_SHORT).show();
            return;
        }
        // Recording starts only if startRecord returns true, and only then do the flag and button
        // text change.
        if (!mRecording) {
            String path = FileUtils.getLocalRecordPath();
            boolean result = mPlayer.startRecord(path);
            if (result) {
                Toast.makeText(this, "开始录像", Toast.LENGTH_SHORT).show();
                mRecording = true;
                recordButton.setText("停录");
            }
        } else {
            // Stopping always clears the flag and resets the text, whatever stopRecord does.
            mPlayer.stopRecord();
            Toast.makeText(this, "关闭录像", Toast.LENGTH_SHORT).show();
            mRecording = false;
            recordButton.setText("开录");
        }
    }

    /**
     * 声音
     */
    private void executeSoundEvent() {
        if (mPlayerStatus != PlayerStatus.SUCCESS) {
            Toast.makeText(this, "没有视频在播放", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sound toggles in the same way: mSoundOpen and the button text change only when
        // enableSound returns true, so a refused call leaves the state as it was.
        if (!mSoundOpen) {
            boolean result = mPlayer.enableSound(true);
            if (result) {
                Toast.makeText(this, "声音开", Toast.LENGTH_SHORT).show();
                mSoundOpen = true;
                soundButton.setText("关");
            }
        } else {
            boolean result = mPlayer.enableSound(false);
            if (result) {
                Toast.makeText(this, "声音关", Toast.LENGTH_SHORT).show();
                mSoundOpen = false;
                soundButton.setText("开");
            }
        }
    }

    /**
     * 在onPause中停止播放
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Calls the destroyed-surface handler by hand so a running or loading stream moves to
        // STOPPING. onResume, or a new surface, then restarts it.
        if (textureView.isAvailable()) {
            Log.i(TAG, "onPause: onSurfaceTextureDestroyed");
            onSurfaceTextureDestroyed(textureView.getSurfaceTexture());
        }
    }

    /**
     * The surface is attached on the calling thread before the blocking startRealPlay call is
     * moved to a worker thread. The progress bar stays visible until onPlayerStatus hides it.
     */
    private void startRealPlay(@NonNull SurfaceTexture surface) {
        mPlayerStatus = PlayerStatus.LOADING;
        progressBar.setVisibility(View.VISIBLE);
        try {
            playHintText.setVisibility(View.GONE);
            mPlayer.setSurfaceTexture(surface);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run:  播放地址=" + mUri);
                    // A false return is sent through the same status callback the SDK uses, so an
                    // immediate failure and a later failure update the UI the same way.
                    if (!mPlayer.startRealPlay(mUri, PlayActivity.this)) {
                        onPlayerStatus(Status.FAILED, mPlayer.getLastError());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "startRealPlay() e:" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    @WorkerThread
    public void onPlayerStatus(@NonNull final Status status, final int param) {
        // The SDK calls this off the main thread, so all view and state updates are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                switch (status) {
                    case SUCCESS:
                        mPlayerStatus = PlayerStatus.SUCCESS;
                        playHintText.setVisibility(View.GONE);
                        textureView.setKeepScreenOn(true);
                        break;
                    case FAILED:
                        mPlayerStatus = PlayerStatus.FAILED;
                        playHintText.setVisibility(View.VISIBLE);
                        // The error code is shown in hex without a prefix: param 23 shows "17",
                        // and -1 shows "ffffffff".
                        playHintText.setText(MessageFormat.format("预览失败，错误码：{0}", Integer.toHexString(param)));
                        break;
                    case EXCEPTION:
                        mPlayerStatus = PlayerStatus.EXCEPTION;
                        playHintText.setVisibility(View.VISIBLE);
                        playHintText.setText(MessageFormat.format("取流发生异常，错误码：{0}", Integer.toHexString(param)));
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * MyHandler is constructed with no Looper during field initialization, so it is bound to the
     * looper of the thread that builds the activity, the main thread.
     */
    private MyHandler mHandler = new MyHandler();
    /**
     * Set in onDestroy so a message already queued by mRunnable cannot start playback on a
     * destroyed activity.
     */
    private boolean mDestroyed = false;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Runnable run():currentThread:" + Thread.currentThread().getName() + " Thread run");
            // Returns without posting when no camera id is set, so nothing reaches startRealPlay.
            if ("".equals(id)) return;
            mHandler.sendEmptyMessage(0);
        }
    };

    private boolean getPreviewUri() {
        Log.e("dev_log", "getPreviewUri(0) return true previewUri:" + previewUri);
        // True only when mUri is non-empty and contains "rtsp" anywhere, so an address using the
        // rtsp scheme passes, and an empty reply or another scheme does not.
        return !TextUtils.isEmpty(mUri) && mUri.contains("rtsp");
    }

    /**
     * Each message means "try to play mUri"; what, arg and obj are ignored apart from the log.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage() currentThread:" + Thread.currentThread().getName() + "," + msg.obj);
            if (mDestroyed) return;
            // The surface texture is read here, at message time; if the TextureView has no surface
            // yet it can be null.
            if (getPreviewUri()) {
                startRealPlay(textureView.getSurfaceTexture());
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int i, int i1) {
        // Only a stream stopped by a lost surface or by onPause is restarted; IDLE, FAILED and
        // EXCEPTION leave the player alone.
        if (mPlayerStatus == PlayerStatus.STOPPING) {
            startRealPlay(textureView.getSurfaceTexture());
            Log.i(TAG, "onSurfaceTextureAvailable(): startRealPlay");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Only an active or loading stream is stopped; STOPPING marks it for restart when the
        // surface returns.
        if (mPlayerStatus == PlayerStatus.SUCCESS || mPlayerStatus == PlayerStatus.LOADING) {
            mPlayerStatus = PlayerStatus.STOPPING;
            mPlayer.stopPlay();
            Log.i(TAG, "onSurfaceTextureDestroyed(): stopPlay");
        }
        // Returning false tells the TextureView not to release the SurfaceTexture itself, so the
        // same texture can be reused on resume.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ondestroy()....");
        mDestroyed = true;
        // Drops any queued play request; null removes every callback and message of this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop()....");
    }

    /**
     * Marks the camera whose id matches dataId, copies its fields into the static camera fields
     * and requests its stream at the current streamType. Every other camera is unmarked; an empty
     * dataId changes nothing.
     */
    public void changeSelect(String dataId) {
        if (TextUtils.isEmpty(dataId)) return;
        for (int i = 0; i < groups.size(); i++) {
            List<Bean> cameras = groups.get(i).getList("cameras");
            for (int j = 0; j < cameras.size(); j++) {
                if (dataId.equals(cameras.get(j).getStr("id"))) {
                    cameras.get(j).setBoolean("isClick", true);
                    id = cameras.get(j).getStr("id");
                    url = cameras.get(j).getStr("url");
                    monitorType = cameras.get(j).getStr("MonitorType");
                    type = cameras.get(j).getStr("type");
                    // The stream request runs inside the loop, so two cameras with the same id
                    // would each trigger a request, and the last match wins the static fields.
                    this.getStreamAddress(streamType);
                } else {
                    cameras.get(j).setBoolean("isClick", false);
                }
            }
        }
        // The list is redrawn so the isClick marks show the new selection.
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These values are restored in onCreate, not in onRestoreInstanceState, so the restored
        // camera's stream can be requested during creation.
        outState.putString("id", id);
        outState.putString("url", url);
        outState.putString("monitorType", monitorType);
        outState.putString("type", type);
        outState.putString("streamType", streamType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
