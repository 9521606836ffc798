/*
 * Sets up one pager page so it can play a video. It wires a PLVideoTextureView with a
 * MediaController, a buffering indicator, a play/pause toggle and player listeners, and then picks
 * where the video comes from. A non-empty file that already exists plays at once. Otherwise the
 * video is downloaded, either from a chat message or, for a non-local path, as a moments video.
 * Off wifi and with a length above 10000, the user must confirm before the download starts.
 * Download callbacks drive the loading views, and on success they switch the player to the
 * downloaded file. The fields hold the activity and the state that the player listeners share.
 */
package com.melmeza.cochat.ui.helper;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eralp.circleprogressview.CircleProgressView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.widget.MediaController;
import com.melmeza.echat.R;
import com.melmeza.function.body.VideoMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.file.FileMgr;
import com.melmeza.function.file_cache.LocalFileBean;
import com.melmeza.function.moments.manager.MomentsVideoManager;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 视频播放
 */
public class VideoHelper {

    /**
     * Assigned at the start of each initVideo call; the back listeners set up in ivBackButton read
     * it to finish the screen, so they always act on the most recent activity passed in.
     */
    private ImageViewActivity activity;
    /**
     * Filled from the info event marked as rotation below and read by the size-changed listener;
     * it stays 0 until such an event arrives, so no orientation change is applied before then.
     */
    private int mVideoRotation;
    /**
     * Set when a buffering-start event paused a playing video and cleared once that video is
     * restarted. Being a field, it is shared by every page this one helper instance has
     * initialized.
     */
    private boolean needResume;

    /**
     * 初始视频
     */
    public void initVideo(final ImageViewActivity activity, final View view, int mIsLiveStreaming, final String videPath, final int position, final int currentItem, final ViewPager mViewPager, final List<EMMessage> imageMsg, int videoLen) {
        // Parameters: position is this page's index, currentItem is the page selected when this
        // call is made, imageMsg is non-null only for chat videos and is indexed by position, and
        // videoLen is compared against 10000 to decide whether to ask before downloading off wifi.
        this.activity = activity;
        // Every view is looked up inside the given page view, so the page layout must contain all
        // these ids for the casts and later calls to work.
        final PLVideoTextureView videoView = (PLVideoTextureView) view.findViewById(R.id.video_view);
        final CircleProgressView mCircleProgressView = (CircleProgressView) view.findViewById(R.id.loadingView_loading);
        final LinearLayout ll_loading = (LinearLayout) view.findViewById(R.id.loadingView);
        final TextView loadingFailedMsgview = (TextView) view.findViewById(R.id.loadingView_msg);//下载失败信息
        final ImageView startPause = (ImageView) view.findViewById(R.id.start_pause);
        final ImageView touchImageView = (ImageView) view.findViewById(R.id.touchImageView);
        final ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        // The third argument is true only when mIsLiveStreaming is exactly 1; any other value,
        // including 0, builds a non-live controller.
        MediaController mMediaController = new MediaController(activity, false, mIsLiveStreaming == 1);
        // Must run after the activity field is set above, since the back click finishes that
        // activity.
        ivBackButton(mMediaController, ivBack);
        videoView.setBufferingIndicator(mCircleProgressView);
        videoView.setMediaController(mMediaController);
        // Keeps the controller reachable from the video view through getTag().
        videoView.setTag(mMediaController);
        // The incoming path is set first; the download branches later replace it with the
        // downloaded file's path, and an empty or missing path still gets this call.
        videoView.setVideoPath(videPath);
        // Toggles on the player's own playing state rather than on a flag, so it stays correct
        // after pauses made by the buffering and prepared listeners.
        startPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    startPause.setImageResource(android.R.drawable.ic_media_play);
                    videoView.pause();
                } else {
                    startPause.setImageResource(android.R.drawable.ic_media_pause);
                    videoView.start();
                }
                // Both the cover image and the button are hidden after any tap, so neither comes
                // back until another branch sets them visible again.
                touchImageView.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);
            }
        });
        videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
                switch (what) {
                    case 10001://视频旋转角度变化
                        mVideoRotation = extra;
                        break;
                    case 701://开始缓冲
                        Log.i("tag", "正在缓冲");
                        // Pausing only when something is playing means needResume is set only for
                        // real interruptions; a video the user paused stays paused when buffering
                        // ends.
                        if (videoView.isPlaying()) {
                            if (videoView != null) {
                                videoView.pause();
                            }
                            needResume = true;
                        }
                        break;
                    // Both events share one branch: playback resumes only if the buffering branch
                    // paused it, and any old failure text is hidden once frames or data arrive.
                    case 3://开始渲染
                    case 702://缓冲结束
                        Log.i("tag", "缓冲完成----");
                        if (needResume && videoView != null) {
                            videoView.start();
                            needResume = false;
                        }
                        loadingFailedMsgview.setVisibility(View.INVISIBLE);
                        break;
                }
                Log.i("tag", "onInfo:" + what + "___" + extra);

                // Returning false leaves the event unconsumed in the listener's result.
                return false;
            }
        });

        // Preparation can finish after the user has swiped away, so the decision to play is posted
        // to the app handler and made there against the pager's current item.
        PLMediaPlayer.OnPreparedListener onPreparedListener1 = new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer, int i) {
                EChatApp.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Plays only if this page was selected when initVideo ran and is still the
                        // pager's current item. For example, with position 2 and currentItem 2, if
                        // the user has moved to page 3 the else branch pauses instead.
                        if (position == currentItem && position == mViewPager.getCurrentItem()) {
                            touchImageView.setVisibility(View.INVISIBLE);
                            startPause.setVisibility(View.INVISIBLE);
                            loadingFailedMsgview.setVisibility(View.INVISIBLE);
                            videoView.start();
                        } else {
                            videoView.pause();
                            ImageLoaderService.getInstance().displayImage("file://" + videPath, touchImageView, ImagebaseUtils.getNullOptions(), ImageLoaderParam.getDefaultImageParam());
                        }
                    }
                });
            }
        };
        videoView.setOnPreparedListener(onPreparedListener1);
        // A rotation of 90 from the info listener turns the display to 270. For ratio, a 1280x720
        // video takes 3 and a 720x1280 one takes 2; a square 720x720 also takes 2, because only a
        // strictly wider width selects 3.
        videoView.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {
                if (mVideoRotation == 90) {
                    videoView.setDisplayOrientation(270);
                }

                if (width > height) {
                    videoView.setDisplayAspectRatio(3);
                } else {
                    videoView.setDisplayAspectRatio(2);
                }
            }
        });

        // An empty path skips every source branch and falls through to setCoverView at the end of
        // the method.
        if (StringUtils.isNotEmpty(videPath)) {
            // The file must both exist and be non-empty; a zero-length file is treated like a
            // missing one and goes on to the download code below.
            if (new File(videPath).exists()) {
                if (new File(videPath).length() != 0) {
                    // Shows the local file as the cover image before any start, so a page that is
                    // not current still has something to show.
                    ImageLoaderService.getInstance().displayImage("file://" + videPath, touchImageView, ImagebaseUtils.getNullOptions(), ImageLoaderParam.getDefaultImageParam());
                    if (position == currentItem && position == mViewPager.getCurrentItem()) {
                        touchImageView.setVisibility(View.INVISIBLE);
                        startPause.setVisibility(View.INVISIBLE);
                        videoView.start();
                    }
                    videoView.setCoverView(touchImageView);
                    // Returning here skips the setCoverView call at the end, which is why it is
                    // also made just above.
                    return;
                }
            }
            //加载视频文件
            final LocalFileBean[] videoFileBean = {null};
            if (imageMsg != null) {//聊天中的视频
                // The prompt appears only when the network type is not the string "wifi" and
                // videoLen is above 10000. For example, videoLen 8000 on a mobile network
                // downloads at once, while 12000 asks first.
                if (!NetUtils.getCurrentNetType(activity).equals("wifi") && videoLen > 10000) {
                    // position must be a valid index into imageMsg, and that message's body must
                    // be a VideoMessageBody for the cast inside the download call.
                    final EMMessage emMessage = imageMsg.get(position);
                    // Cancelling closes the whole viewer, so declining the download never leaves a
                    // page without a video.
                    final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity)
                            .setContentText(activity.getString(R.string.play_without_wifi))
                            .setConfirmText(activity.getString(R.string.click_confirm))
                            .setCancelListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.finish();
                                }
                            });
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before the download starts, so progress
                            // shows on the page itself.
                            dialog.dismiss();

                            // This assignment happens later, on a click, after the check that
                            // follows this branch has already run; that check therefore only sees
                            // a value from the direct download in the else branch.
                            videoFileBean[0] = EMChatManager.downloadVideoFile((VideoMessageBody) emMessage.getBody(), new FileDownLoad.RHFileDownLoadListener() {
                                @Override
                                public void onSuccess(BaseDownloadTask task) {
                                    final VideoMessageBody videoMessageBody = (VideoMessageBody) emMessage.getBody();
                                    // The player is touched only from the UI thread, and
                                    // auto-start follows the same two-part current-page test as in
                                    // the prepared listener.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoView.setVideoPath(videoMessageBody.getDownLoadFile().getAbsolutePath());
                                            if (position == currentItem && position == mViewPager.getCurrentItem()) {
                                                touchImageView.setVisibility(View.INVISIBLE);
                                                startPause.setVisibility(View.INVISIBLE);
                                                videoView.start();
                                            }
                                        }
                                    });

                                    // Records the downloaded file as a MESSAGE entry keyed by a
                                    // new UUID, with the id derived from the remote URL, the chat
                                    // partner, and the file length turned into a string.
                                    FileMgr.save(Lang.getUUID(), ImagebaseUtils.getImageId(videoMessageBody.getFullRemoteUrl()), "MESSAGE", emMessage.getConversationChatter(), videoMessageBody.getDownLoadFile().length() + "", videoMessageBody.getDownLoadFile().getAbsolutePath());

                                    // Loading views are hidden and the play button shown after the
                                    // UI block is queued. If this callback already runs on the UI
                                    // thread, runOnUiThread runs that block first and this line
                                    // shows the button again after it.
                                    mCircleProgressView.setVisibility(View.GONE);
                                    ll_loading.setVisibility(View.GONE);
                                    startPause.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {
                                    if (!NetUtils.hasNetwork(activity)) {
                                        activity.showShortMsg(activity.getString(R.string.network_exception));
                                    }
                                    ll_loading.setVisibility(View.VISIBLE);
                                    loadingFailedMsgview.setVisibility(View.VISIBLE);
                                    loadingFailedMsgview.setText(activity.getResources().getString(com.melmeza.base.R.string.download_video_failed));
                                    mCircleProgressView.setVisibility(View.INVISIBLE);

                                }

                                @Override
                                public void onProgress(BaseDownloadTask task, long percent) {
                                    ll_loading.setVisibility(View.VISIBLE);

                                    loadingFailedMsgview.setVisibility(View.INVISIBLE);

                                    mCircleProgressView.setVisibility(View.VISIBLE);

                                    mCircleProgressView.setProgress((int) percent);

                                    if (startPause.getVisibility() == View.VISIBLE) {
                                        startPause.setVisibility(View.GONE);
                                    }
                                }
                            });

                        }
                    });

                } else {

                    // Same download as the confirm branch but started immediately, so its returned
                    // LocalFileBean is available to the check after this branch.
                    final EMMessage emMessage = imageMsg.get(position);
                    videoFileBean[0] = EMChatManager.downloadVideoFile((VideoMessageBody) emMessage.getBody(), new FileDownLoad.RHFileDownLoadListener() {
                        @Override
                        public void onSuccess(BaseDownloadTask task) {
                            final VideoMessageBody videoMessageBody = (VideoMessageBody) emMessage.getBody();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoView.setVideoPath(videoMessageBody.getDownLoadFile().getAbsolutePath());
                                    if (position == currentItem && position == mViewPager.getCurrentItem()) {
                                        touchImageView.setVisibility(View.INVISIBLE);
                                        startPause.setVisibility(View.INVISIBLE);
                                        videoView.start();
                                    }
                                }
                            });
                            FileMgr.save(Lang.getUUID(), ImagebaseUtils.getImageId(videoMessageBody.getFullRemoteUrl()), "MESSAGE", emMessage.getConversationChatter(), videoMessageBody.getDownLoadFile().length() + "", videoMessageBody.getDownLoadFile().getAbsolutePath());

                            mCircleProgressView.setVisibility(View.GONE);
                            ll_loading.setVisibility(View.GONE);
                            startPause.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {
                            if (!NetUtils.hasNetwork(activity)) {
                                activity.showShortMsg(activity.getString(R.string.network_exception));
                            }
                            ll_loading.setVisibility(View.VISIBLE);
                            loadingFailedMsgview.setVisibility(View.VISIBLE);
                            loadingFailedMsgview.setText(activity.getResources().getString(com.melmeza.base.R.string.download_video_failed));
                            mCircleProgressView.setVisibility(View.INVISIBLE);

                        }

                        @Override
                        public void onProgress(BaseDownloadTask task, long percent) {
                            ll_loading.setVisibility(View.VISIBLE);

                            loadingFailedMsgview.setVisibility(View.INVISIBLE);

                            mCircleProgressView.setVisibility(View.VISIBLE);

                            mCircleProgressView.setProgress((int) percent);

                            if (startPause.getVisibility() == View.VISIBLE) {
                                startPause.setVisibility(View.GONE);
                            }
                        }
                    });

                }
                // When the download call hands back a LocalFileBean, its PATH becomes the player
                // source at once, replacing the path set earlier.
                if (videoFileBean[0] != null) {
                    videoView.setVideoPath(videoFileBean[0].getPATH());
                }
            } else {
                // A local path that reached here is missing or empty; the method returns without
                // downloading and without setting the cover view.
                if (FileUtils.isLocalFile(videPath)) {//本地视频
                    return;

                } else {//朋友圈视频
                    // Holds the LocalFileBean from MomentsVideoManager in a one-element array for
                    // the same reason as the chat case.
                    final LocalFileBean[] fileMomentsBean = {null};
                    // Uses the same non-wifi and above-10000 rule as chat videos before
                    // downloading a moments video.
                    if (!NetUtils.getCurrentNetType(activity).equals("wifi") && videoLen > 10000) {
                        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity)
                                .setContentText(activity.getString(R.string.play_without_wifi))
                                .setConfirmText(activity.getString(R.string.click_confirm))
                                .setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // As in chat, declining the prompt finishes the activity.
                                        activity.finish();
                                    }
                                });
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // The moments download is keyed by the path itself. It is assigned
                                // on the click, after the check following this branch has run.
                                fileMomentsBean[0] = MomentsVideoManager.downloadVideo(videPath, new FileDownLoad.RHFileDownLoadListener() {
                                    @Override
                                    public void onSuccess(BaseDownloadTask task) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The player source becomes the file
                                                // MomentsVideoManager maps this path to, rather than
                                                // the incoming path.
                                                videoView.setVideoPath(MomentsVideoManager.getDownLoadFile(videPath).toString());
                                                if (position == currentItem && position == mViewPager.getCurrentItem()) {
                                                    touchImageView.setVisibility(View.INVISIBLE);
                                                    startPause.setVisibility(View.INVISIBLE);
                                                    videoView.start();
                                                }
                                            }
                                        });
                                        // The record is saved only when the stored moments JSON is
                                        // non-empty and its VIDEO_ID equals this path, so details
                                        // of a different moment are never filed under this video.
                                        String momentsStr = MomentsVideoManager.getMomentsStr();
                                        if (StringUtils.isNotEmpty(momentsStr)) {
                                            Bean momentsBean = JsonUtils.toBean(momentsStr);
                                            if (momentsBean.getStr("VIDEO_ID").equals(videPath)) {
                                                // Saved as a MOMENTS entry using the moment's ID and
                                                // its VIDEO_SIZE string instead of the measured file
                                                // length.
                                                FileMgr.save(Lang.getUUID(), ImagebaseUtils.getImageId(videPath), "MOMENTS", momentsBean.getStr("ID"), momentsBean.getStr("VIDEO_SIZE"), MomentsVideoManager.getDownLoadFile(videPath).getAbsolutePath());
                                            }
                                        }
                                        ll_loading.setVisibility(View.GONE);
                                        mCircleProgressView.setVisibility(View.GONE);
                                        startPause.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {
                                        // The failure handling matches the chat downloads: a
                                        // network message only when offline, then the failure text
                                        // in place of the spinner.
                                        if (!NetUtils.hasNetwork(activity)) {
                                            activity.showShortMsg(activity.getString(R.string.network_exception));
                                        }
                                        ll_loading.setVisibility(View.VISIBLE);
                                        loadingFailedMsgview.setVisibility(View.VISIBLE);
                                        loadingFailedMsgview.setText(activity.getResources().getString(com.melmeza.base.R.string.download_video_failed));
                                        mCircleProgressView.setVisibility(View.INVISIBLE);

                                    }

                                    @Override
                                    public void onProgress(BaseDownloadTask task, long percent) {
                                        // The loading container and spinner are shown on every
                                        // progress tick, since an earlier failure may have hidden
                                        // the spinner.
                                        ll_loading.setVisibility(View.VISIBLE);
                                        mCircleProgressView.setVisibility(View.VISIBLE);

                                        mCircleProgressView.setProgress((int) percent);

                                        if (startPause.getVisibility() == View.VISIBLE) {
                                            startPause.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Downloads without asking; the returned bean is checked right after this
                        // branch.
                        fileMomentsBean[0] = MomentsVideoManager.downloadVideo(videPath, new FileDownLoad.RHFileDownLoadListener() {
                            @Override
                            public void onSuccess(BaseDownloadTask task) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoView.setVideoPath(MomentsVideoManager.getDownLoadFile(videPath).toString());
                                        if (position == currentItem && position == mViewPager.getCurrentItem()) {
                                            touchImageView.setVisibility(View.INVISIBLE);
                                            startPause.setVisibility(View.INVISIBLE);
                                            videoView.start();
                                        }
                                    }
                                });
                                // The same matching rule as in the confirm branch decides whether
                                // this download is recorded.
                                String momentsStr = MomentsVideoManager.getMomentsStr();
                                if (StringUtils.isNotEmpty(momentsStr)) {
                                    Bean momentsBean = JsonUtils.toBean(momentsStr);
                                    if (momentsBean.getStr("VIDEO_ID").equals(videPath)) {
                                        FileMgr.save(Lang.getUUID(), ImagebaseUtils.getImageId(videPath), "MOMENTS", momentsBean.getStr("ID"), momentsBean.getStr("VIDEO_SIZE"), MomentsVideoManager.getDownLoadFile(videPath).getAbsolutePath());
                                    }
                                }
                                ll_loading.setVisibility(View.GONE);
                                mCircleProgressView.setVisibility(View.GONE);
                                startPause.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {
                                if (!NetUtils.hasNetwork(activity)) {
                                    activity.showShortMsg(activity.getString(R.string.network_exception));
                                }
                                ll_loading.setVisibility(View.VISIBLE);
                                loadingFailedMsgview.setVisibility(View.VISIBLE);
                                loadingFailedMsgview.setText(activity.getResources().getString(com.melmeza.base.R.string.download_video_failed));
                                mCircleProgressView.setVisibility(View.INVISIBLE);

                            }

                            @Override
                            public void onProgress(BaseDownloadTask task, long percent) {
                                ll_loading.setVisibility(View.VISIBLE);
                                mCircleProgressView.setVisibility(View.VISIBLE);

                                mCircleProgressView.setProgress((int) percent);

                                if (startPause.getVisibility() == View.VISIBLE) {
                                    startPause.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    if (fileMomentsBean[0] != null) {
                        //视频已存在,直接设置播放路径
                        fileMomentsBean[0].getPATH();
                        // The bean's PATH replaces the remote path as the player source.
                        videoView.setVideoPath(fileMomentsBean[0].getPATH());
                    }
                }
            }
        }
        // Reached by every path that did not return early, including an empty path and every
        // download branch, before any download has finished.
        videoView.setCoverView(touchImageView);
    }

    /**
     * The back icon finishes the activity stored in the field. The controller's show/hide callback
     * drives the icon, using GONE so a hidden icon also takes no space in the layout.
     */
    private void ivBackButton(MediaController mMediaController, final ImageView ivBack) {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        mMediaController.setOnBackListner(new MediaController.OnBackShowListener() {
            @Override
            public void onBackShow(boolean isShow) {
                if (isShow) {
                    ivBack.setVisibility(View.VISIBLE);
                } else {
                    ivBack.setVisibility(View.GONE);
                }
            }
        });
    }
}
