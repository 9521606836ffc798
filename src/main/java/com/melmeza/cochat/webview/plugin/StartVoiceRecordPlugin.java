/*
 * Records a voice clip for the web page and returns its file path. startRecord first sends a
 * kept-open OK result, then starts a VoiceRecorder and arms a daemon Timer that calls stopRecord
 * on the UI thread after one minute. A stopRecord call from the page ends the recording earlier.
 * The recorder and timer live in the singleton, so only one recording is tracked at a time.
 */
package com.melmeza.cochat.webview.plugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.function.utils.VoiceRecorder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.chromium.base.ThreadUtils;

public class StartVoiceRecordPlugin {

    static final String EXTENSION = ".aac";
    private static StartVoiceRecordPlugin instance = new StartVoiceRecordPlugin();
    private VoiceRecorder voiceRecorder;
    private File voiceRecorderFile;
    private String voiceRecorderFileName;
   
    
    
    public static StartVoiceRecordPlugin getInstance() {
		return instance;
	}
    
    
    private MediaRecorder recorder;
    private long startTime;
    private int duringTime;
    private String fileAbsolutePath;
    private MediaPlayer mediaPlayer;
    private boolean isRecording = false;
    private String voiceFilePath;
    






	public void startRecord(final Context context,final Bean param,final CallbackContext callbackcontext) {
		PluginResult startResult = new PluginResult(PluginResult.Status.OK);
		// Keeping the callback open lets the later success or error from stopRecord reach the same
		// JavaScript call.
		startResult.setKeepCallback(true);
		callbackcontext.sendPluginResult(startResult);
		voiceRecorder = new VoiceRecorder(null);
		voiceRecorder.startRecording(null, getVoiceRecorderFileName(), context);
		// The timer fires after 60000 ms (1 × 60 × 1000) and posts stopRecord to the UI thread
		// with the same context, param and callback.
		timer = new Timer(true);
		// 录音最长一分钟，到时自动停止
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopRecord(context, param, callbackcontext);
					}
				});
			}
		}, (long) (1 * 60 * 1000));
    }

    private String getVoiceRecorderFileName() {
        String fileName = System.currentTimeMillis() + "";
        fileName = fileName.substring(0, 6);
        return fileName;
    }

	Timer timer ;



	public void stopRecord(Context context , Bean param, CallbackContext callbackcontext ) {
	  	// When nothing is recording, for example on a second stop call, the timer is cancelled and
	  	// the callback gets an error with an empty message.
	  	if (voiceRecorder != null && voiceRecorder.isRecording()) {
           int length = voiceRecorder.stopRecoding();
           
        
           // A positive length returns the file path. A length of -1011 shows the permission
           // message and any other value shows the too-short message; neither of those answers the
           // callback.
           if (length > 0) {
             callbackcontext.success(voiceRecorder.getVoiceFilePath());
           } else if (length ==-1011) {
               ToastUtils.shortMsg(context.getString(R.string.Recording_without_permission));
           }else{
               ToastUtils.shortMsg(context.getString(R.string.The_recording_time_is_too_short));
           }
           // Cancelling here keeps the one-minute timer from calling stopRecord again.
           if (timer!= null) {
				timer.cancel();
				timer = null;
			}
       }else{
      	 if (timer!= null) {
				timer.cancel();
				timer = null;
		   }
           callbackcontext.error("");
       }


    }

}
