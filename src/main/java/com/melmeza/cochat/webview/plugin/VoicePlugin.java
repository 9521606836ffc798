/*
 * Plays, pauses, stops, uploads and downloads voice clips for the web page, keeping one
 * MediaPlayer in the singleton. playVoice resumes a clip whose id pauseVoice recorded; otherwise
 * it stops the current player and prepares a new one from a URL or file path. pauseVoice and
 * stopVoice act only while something is playing. Audio routing follows the stored headphone
 * setting and is reset to normal mode on completion or stop. Uploads and downloads go through
 * ShortConnection and answer asynchronously.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.format.Time;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;

public class VoicePlugin {
	private static VoicePlugin instance = new VoicePlugin();
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	/**
	 * Holds the id saved by pauseVoice; playVoice clears it on every call.
	 */
	private String lastVoiceId = "";

	public static VoicePlugin getInstance() {
		return instance;
	}

	public void playVoice(Context context, Bean param ,CallbackContext callback) {
		String fileId = param.getStr("localId");
		if (lastVoiceId.endsWith(fileId)) {
			// Resumes the paused player in place, keeping the audio routing set when it was
			// prepared.
			mediaPlayer.start();
			lastVoiceId = "";
			return;
		}else if(mediaPlayer != null){
			mediaPlayer.stop();
		}
		lastVoiceId = "";
		mediaPlayer = new MediaPlayer();
		try {
			if (fileId.startsWith("http://")) {
				mediaPlayer.setDataSource(fileId);
			} else {
				File file = new File(fileId);
				mediaPlayer.setDataSource(file.getAbsolutePath());
			}
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// A stored HEAD_PHONE_MODEL of "2" plays through the speaker on the ring stream. Any
			// other value routes to the earpiece in communication mode.
			if (KeyValueMgr.getValue(KeyValueMgr.HEAD_PHONE_MODEL).equals("2")) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			} else {
		        audioManager.setSpeakerphoneOn(false);
		        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		        // 设置播放的声道为通话声道
		        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		    }			
			
			// prepare is synchronous, so a remote source is fetched here before playback. Any
			// failure releases the player and returns the error text to the callback.
			mediaPlayer.prepare();
		} catch (Exception e) {
			System.out.print("" + e.toString());
			mediaPlayer.release();
			mediaPlayer = null;
			callback.error(e.toString());
			return;
		}
		mediaPlayer.start();
		// The listener is attached after start. On completion it frees the player and restores
		// normal audio mode.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayer.release();
				mediaPlayer = null;
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		});
		callback.success();

	}




	public void pauseVoice(Bean param , CallbackContext callback) {
		String fileId = param.getStr("localId");
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			lastVoiceId = fileId;
			if (mediaPlayer.isPlaying()) mediaPlayer.pause();
			mediaPlayer.pause();
			callback.success();
		}else{
			callback.error("没有资源在播放");
		}
	}


	public void stopVoice(Bean param ,CallbackContext callback ) {
		param.getStr("localId");
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			// The player stays allocated after stop, so the next playVoice stops it again and
			// creates a new one.
			mediaPlayer.stop();
			audioManager.setMode(AudioManager.MODE_NORMAL);
			callback.success();
		}else{
			callback.error("没有资源在播放");
		}
	}


	public void uploadVoice(Bean param ,final CallbackContext callback ) {
		String fileId = param.getStr("localId");
		ShortConnection.uploadFile(fileId, null, new HttpPostProgressHandler() {
			@Override
			public void onSuccess(OutBean ex) {
				List<Bean> list = ex.getDataList();
				// Reports the FILE_ID of each entry in the upload response through success.
				for(Bean b:list){
					callback.success(b.getStr("FILE_ID"));
				}
			}
			@Override
			public void onError(OutBean ex) {
				callback.error(ex.getRealErrorMsg());
			}

			@Override
			public void onProgress(long progress) {}

		});
	}

	public void downLoadVoice(Bean param,final CallbackContext callback ) {
		String fileId = param.getStr("serveId");
		String url = FileUtils.getRemoteFileUrl(fileId);
		final File file = new File(getVoiceFilePath());
		ShortConnection.download(url, file, new HttpPostProgressHandler() {
			@Override
			public void onProgress(long progress) {}
			@Override
			public void onSuccess(OutBean ex) {
				callback.success(file.getAbsolutePath());
			}
			@Override
			public void onError(OutBean ex) {
				callback.error(ex.getRealErrorMsg());
			}
		});
	}

	public String getVoiceFileName() {
		Time localTime = new Time();
		localTime.setToNow();
		// Time.toString begins with a yyyyMMddTHHmmss stamp, so the first 15 characters plus .aac
		// give one file name per second.
		return localTime.toString().substring(0, 15) + StartVoiceRecordPlugin.EXTENSION;
	}

	public String getVoiceFilePath() {
		return StorageHelper.getInstance().getVoicePath() + "/" + getVoiceFileName();
	}
}
