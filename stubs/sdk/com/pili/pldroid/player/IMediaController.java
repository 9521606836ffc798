// Stand-in for PLDroidPlayer IMediaController: the playback controls a video view drives (attach, show, hide) and the player they control.
package com.pili.pldroid.player;

import android.view.View;

public interface IMediaController {

    /** The player side the controls act on. */
    interface MediaPlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        int getBufferPercentage();
    }

    void setMediaPlayer(MediaPlayerControl player);

    void show();

    void show(int timeout);

    void hide();

    boolean isShowing();

    void setEnabled(boolean enabled);

    void setAnchorView(View view);
}
