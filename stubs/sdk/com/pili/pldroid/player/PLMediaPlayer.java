// Stand-in for PLDroidPlayer PLMediaPlayer: the player handed to listeners, backed by android.media.MediaPlayer.
package com.pili.pldroid.player;

import android.media.MediaPlayer;

public class PLMediaPlayer {

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer player, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer player, int preparedTime);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer player, int width, int height);
    }

    final MediaPlayer player;

    public PLMediaPlayer(MediaPlayer player) {
        this.player = player;
    }

}
