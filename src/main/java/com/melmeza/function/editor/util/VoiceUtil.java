/*
 * Formats audio lengths as text and reads a file's duration by opening it with MediaPlayer.
 */
package com.melmeza.function.editor.util;

import android.media.MediaPlayer;
import android.net.Uri;

import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ToastUtils;

import java.io.File;

public class VoiceUtil {

	public static String getTimeStr(int time) {
		// Milliseconds are cut to whole seconds and split with zero padding: 125000 gives "02:05";
		// minutes are not capped, so 6000000 gives "100:00".
		time = time / 1000;
		String time_str;
		String mintime_str;
		String sectime_str;
		int sectime = time % 60;
		int mintime = time / 60;

		if (sectime < 10) {
			sectime_str = "0" + sectime;
		} else {
			sectime_str = "" + sectime;
		}
		if (mintime < 10) {
			mintime_str = "0" + mintime;
		} else {
			mintime_str = "" + mintime;
		}
		time_str = mintime_str + ":" + sectime_str;
		return time_str;
	}

	public static int getDuration(File voiceFile) {

		if (voiceFile == null || !voiceFile.exists() || voiceFile.length() <= 0) {
			return 0;
		}
		MediaPlayer player = MediaPlayer.create(EchatAppUtil.getAppContext(),
				Uri.fromFile(voiceFile));
		// create returns null when the file cannot be played; a toast then hints at recording
		// permission and 0 is returned.
		if (player == null) {
			ToastUtils.shortMsg(
							"您可能没有开启录音权限，请检查。");
			return 0;
		}
		int time = player.getDuration();
		player.release();
		return time;
	}

}
