/*
 * Plays one recorded voice file at a time with a MediaPlayer and mirrors its state onto a
 * PlayVoiceBar. startPlay binds an index and a file. A repeat call with the same index notifies
 * the bar and returns, while a different index releases the old player first. reStartPlay prepares
 * the player on the first play of a file and starts a Timer that posts the position to the main
 * thread every 10 ms; later calls only resume. The isPlay, isFirst and preVoiceIndex flags carry
 * this state between calls, and stopPlay resets isPlay and preVoiceIndex.
 */
package com.melmeza.cochat.editor.common.control;

import android.media.MediaPlayer;
import android.util.Log;

import com.melmeza.cochat.editor.common.widget.PlayVoiceBar;
import com.melmeza.cochat.ui.EChatApp;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放语音控制器，该类主要控制语音的播放、暂停、播放更新进度条等操作
 */


public class PlayVoiceController {
    private PlayVoiceBar playVoiceBar;
    private MediaPlayer mPlayer;
    private Timer mTimer;
    /**
     * When false, each timer tick returns without reading the position or posting to the UI.
     */
    private boolean isUpdateUI = true;
    private boolean isPlay = false;
    /**
     * True until the current file has been prepared; reStartPlay uses it to choose between
     * preparing and resuming.
     */
    private boolean isFirst = true;
    private File voiceFile;
    private String voiceIndex;
    /**
     * The index the current player was created for; null before the first start and after
     * stopPlay.
     */
    private String preVoiceIndex = null;

    private static final String TAG = "PlayVoiceController";

    /**
     * 播放语音事件的监听器
     */
    private interface PlayVoiceListener {
        /**
         * 播放事件
         * @param totalTime
         */
        void onPlay(int totalTime);

        /**
         * 播放完成事件
         */
        void onPlayCompletion();

        /**
         * 暂停事件
         */
        void onPause();

        /**
         * 播放进度更新的事件
         * @param currentPosition
         */
        void onPlayProgress(int currentPosition);

        /**
         * 开始播放事件
         */
        void onStart();
    }

    /**
     * 动作监听器
     */
    private PlayVoiceListener listener = new PlayVoiceListener() {
        @Override
        public void onPlay(int totalTime) {
            playVoiceBar.setPlayStatus(totalTime);
        }

        @Override
        public void onPlayCompletion() {
            playVoiceBar.onCompletion();
        }

        @Override
        public void onPause() {
            playVoiceBar.setPause();
        }

        @Override
        public void onPlayProgress(int currentPosition) {
           playVoiceBar.updateProcess(currentPosition);
        }

        @Override
        public void onStart() {
            playVoiceBar.startPlay(voiceIndex);
        }
    };

    public PlayVoiceController(PlayVoiceBar playVoiceBar) {
        this.playVoiceBar = playVoiceBar;
    }

    /**
     * 在播放的过程中对播放进度的更改
     * @param progress
     */
    public void setProcess(int progress){
        // Ignored when no player exists. progress goes straight to MediaPlayer.seekTo, so it is in
        // milliseconds.
        if (mPlayer != null) {
            mPlayer.seekTo(progress);
        }
    }

    /**
     *将语音播放的界面和语音文件关联上
     * @param voiceIndex 语音序号
     * @param voiceFile 语音文件
     */
    public void startPlay(final String voiceIndex, File voiceFile) {
        this.voiceIndex = voiceIndex;
        this.voiceFile = voiceFile;
        // The bar is told to start before any checks, so it updates even when the index repeats or
        // the file is missing.
        listener.onStart();

        // Same index as the bound player: the existing player keeps its state and nothing else
        // happens.
        if (preVoiceIndex!=null&&voiceIndex.equals(preVoiceIndex)) {
            return;
        }
        // Switching to another index releases the previous player and cancels its timer first.
        if (preVoiceIndex != null&&mPlayer!=null) {
            stopPlay();
        }
        preVoiceIndex = voiceIndex;
        // A missing file creates no player, yet preVoiceIndex already holds this index.
        if (!voiceFile.exists()) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Rewinding to 0 makes the next start play from the beginning. isFirst stays
                // false, so reStartPlay resumes instead of preparing again.
                mPlayer.seekTo(0);
                listener.onPlayCompletion();
                isPlay = false;

            }
        });
        // A fresh player must be prepared, so reStartPlay has to take its first-play branch.
        isFirst = true;


        // Starts the new player unless isPlay is set, in which case it pauses instead.
        if(mPlayer!=null&&!isPlay){
            reStartPlay();
        }else {
            pausePlay();
        }


    }


    /**
     * Cancels the timer, stops and releases the player and clears preVoiceIndex, so the next
     * startPlay builds a fresh player for any index.
     */
    public void stopPlay() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        isPlay = false;
        preVoiceIndex = null;
    }

    /**
     * Notifies the bar even when no player exists. isFirst is untouched, so a later reStartPlay
     * resumes from the paused position.
     */
    public void pausePlay(){
        listener.onPause();
        if (mPlayer != null) {
            mPlayer.pause();
        }
        isPlay = false;
    }
    public void reStartPlay() {
        try {
            if (isFirst) {
                // MediaPlayer must be reset, given a data source and prepared before start;
                // prepare is synchronous and blocks the calling thread.
                mPlayer.reset();

                mPlayer.setDataSource(voiceFile.getAbsolutePath());
                mPlayer.prepare();
                final int totalTime = mPlayer.getDuration();
                listener.onPlay(totalTime);

                // A new Timer is created for each prepared file and cancelled by stopPlay. Ticks
                // run on the timer thread, so the position is read there and the listener call is
                // posted to the global handler.
                mTimer = new Timer();
                TimerTask mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!isUpdateUI) {
                            return;
                        }
                        final int currentPosition = mPlayer.getCurrentPosition();

                        EChatApp.getInstance().getGlobalHandler().post(new Runnable() {//发送到主线程显示进度
                            @Override
                            public void run() {
                                listener.onPlayProgress(currentPosition);
                            }
                        });

                    }
                };
                // A delay of 0 and a period of 10 ms give about a hundred progress updates per
                // second.
                mTimer.schedule(mTimerTask, 0, 10);
                isFirst = false;
                mPlayer.start();

            } else {
                int totalTime = mPlayer.getDuration();
                listener.onPlay(totalTime);
                mPlayer.start();

            }
        } catch (IOException e) {
            // An IOException is only logged, and execution continues to the isPlay assignment.
            Log.e(TAG,"播放失败");
        }
        isPlay = true;
    }


    /**
     * 设置是否需要更新进度条
     * @param b
     */
    public void isNeedUpdate(boolean b) {
        isUpdateUI = b;
    }
}
