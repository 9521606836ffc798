/*
 * The base for call screens, holding the waiting ring. Subclasses load a SoundPool and its
 * outgoing sample; playMakeCallSounds loops that sample, and ringAnotherWay loops a system
 * ringtone through a MediaPlayer instead. onDestroy releases both, so neither keeps ringing after
 * the screen is gone.
 */
package com.melmeza.cochat.ui.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;

import com.melmeza.base.log.EMLog;

/**
 * The base of the call screens: the ring while a call waits, from the sound pool the screen
 * loads, or from the system's ringtone when the pool can't play.
 */
public class CallActivity extends BaseActivity {
	private static final String TAG = "CallActivity";

	/**
	 * Created and loaded by subclasses; released and set to null in onDestroy.
	 */
	protected SoundPool soundPool;
	/** Sample id of the outgoing ring in soundPool. */
	protected int outgoing;

	private MediaPlayer ringPlayer;

	/** Plays the outgoing ring on a loop; returns the stream id, 0 when it could not play. */
	public int playMakeCallSounds() {
		if (soundPool == null) {
			return 0;
		}
		// A loop count of -1 repeats until stopped, at priority 0 and normal rate; SoundPool
		// returns 0 when it cannot play.
		return soundPool.play(outgoing, 1f, 1f, 0, -1, 1f);
	}

	/** Rings with the system sound of the given RingtoneManager type when the sound pool can't. */
	public void ringAnotherWay(int type) {
		// Any earlier player is released first so two rings never overlap.
		closeRingAnotherWay();
		try {
			ringPlayer = new MediaPlayer();
			ringPlayer.setDataSource(this, RingtoneManager.getDefaultUri(type));
			ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			ringPlayer.setLooping(true);
			// prepare is synchronous; if any step throws, the error is logged and the half-built
			// player is released.
			ringPlayer.prepare();
			ringPlayer.start();
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
			closeRingAnotherWay();
		}
	}

	public void closeRingAnotherWay() {
		if (ringPlayer != null) {
			ringPlayer.release();
			ringPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeRingAnotherWay();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
}
