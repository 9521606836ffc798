// Stand-in for PLDroidPlayer PLVideoTextureView: plays a local file or URL with android.media.MediaPlayer on a TextureView, with buffering indicator, cover view, controller, rotation and aspect-ratio modes.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoTextureView extends FrameLayout implements TextureView.SurfaceTextureListener,
        IMediaController.MediaPlayerControl {
    private static final int ASPECT_RATIO_FIT_PARENT = 1;
    private static final int ASPECT_RATIO_PAVED_PARENT = 2;
    private static final int ASPECT_RATIO_16_9 = 3;

    private static final int INFO_RENDERING_START = 3;
    private static final int INFO_BUFFERING_START = 701;
    private static final int INFO_BUFFERING_END = 702;

    private final TextureView textureView;
    private MediaPlayer player;
    private PLMediaPlayer plPlayer;
    private Surface surface;
    private String path;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int bufferPercentage;
    private int aspectRatio = ASPECT_RATIO_FIT_PARENT;
    private View bufferingIndicator;
    private View coverView;
    private IMediaController mediaController;
    private PLMediaPlayer.OnInfoListener onInfoListener;
    private PLMediaPlayer.OnPreparedListener onPreparedListener;
    private PLMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    public void setCoverView(View view) {
        coverView = view;
    }

    public void setMediaController(IMediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
            controller.setEnabled(prepared);
        }
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setVideoPath(String videoPath) {
        path = videoPath;
        startWhenPrepared = false;
        openVideo();
    }

    public void setDisplayOrientation(int degrees) {
        textureView.setRotation(degrees);
        applyAspectRatio();
    }

    public void setDisplayAspectRatio(int ratio) {
        aspectRatio = ratio;
        applyAspectRatio();
    }

    @Override
    public void start() {
        if (prepared) {
            player.start();
            if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }
        }
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        startWhenPrepared = false;
    }

    public void stopPlayback() {
        release();
        startWhenPrepared = false;
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(long pos) {
        if (prepared) {
            player.seekTo((int) pos);
        }
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && prepared && mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return super.onTouchEvent(ev);
    }

    private void openVideo() {
        if (path == null || surface == null) {
            return;
        }
        release();
        player = new MediaPlayer();
        // Listeners receive this bare PLMediaPlayer, which controls nothing, while the library
        // hands them the player that is playing.
        plPlayer = new PLMediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                showBuffering(false);
                if (mediaController != null) {
                    mediaController.setEnabled(true);
                }
                if (onPreparedListener != null) {
                    // preparedTime is always 0 here, while the library passes how long preparing
                    // took, in milliseconds.
                    onPreparedListener.onPrepared(plPlayer, 0);
                }
                if (startWhenPrepared) {
                    start();
                }
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == INFO_BUFFERING_START) {
                    showBuffering(true);
                } else if (what == INFO_BUFFERING_END) {
                    showBuffering(false);
                } else if (what == INFO_RENDERING_START && coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
                return onInfoListener != null && onInfoListener.onInfo(plPlayer, what, extra);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                applyAspectRatio();
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(plPlayer, width, height);
                }
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        try {
            // The path goes to android.media.MediaPlayer, so sources it cannot open, such as RTMP
            // streams that PLDroidPlayer plays, do not play here.
            player.setDataSource(path);
            player.setSurface(surface);
            showBuffering(true);
            player.prepareAsync();
        } catch (Exception e) {
            // A failure only hides the indicator and releases the player; no error reaches the
            // app, as this stub has no error listener, unlike the library with its
            // OnErrorListener.
            showBuffering(false);
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void showBuffering(boolean show) {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Sizes the texture inside this view for the chosen aspect-ratio mode. */
    private void applyAspectRatio() {
        if (player == null || !prepared || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        boolean turned = ((int) textureView.getRotation()) % 180 != 0;
        float videoW = turned ? player.getVideoHeight() : player.getVideoWidth();
        float videoH = turned ? player.getVideoWidth() : player.getVideoHeight();
        // Only 16:9 replaces the video's own shape; other modes but PAVED_PARENT, including the
        // library's original-size and 4:3 modes, are scaled to fit like FIT_PARENT.
        if (aspectRatio == ASPECT_RATIO_16_9) {
            videoW = 16;
            videoH = 9;
        }
        if (videoW <= 0 || videoH <= 0) {
            return;
        }
        float viewW = getWidth();
        float viewH = getHeight();
        float scale;
        if (aspectRatio == ASPECT_RATIO_PAVED_PARENT) {
            scale = Math.max(viewW / videoW, viewH / videoH);
        } else {
            scale = Math.min(viewW / videoW, viewH / videoH);
        }
        int w = (int) (videoW * scale);
        int h = (int) (videoH * scale);
        if (turned) {
            int t = w;
            w = h;
            h = t;
        }
        textureView.setLayoutParams(new LayoutParams(w, h, Gravity.CENTER));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
