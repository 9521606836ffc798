/*
 * Drives one MediaRecorder at a time through start, then stop or discard, and writes mono AAC into
 * a file it names and owns. startRecording builds and starts the recorder. When a handler was
 * given, it also starts a polling thread that samples the amplitude while isRecording holds and
 * the recorder field is non-null. stopRecoding and discardRecording both clear isRecording and
 * release the recorder, and they delete the file when the result is unusable. length keeps the
 * last answer, so repeated stops return it.
 */
package com.melmeza.function.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;

import java.io.File;

/**
 * Records a voice message from the microphone into an AAC file. While recording, the handler (if
 * any) gets a message every 100 ms whose what is the sound level 0..13, for the microphone image.
 */
public class VoiceRecorder {

    private static final String TAG = "VoiceRecorder";
    private static final String EXTENSION = ".aac";

    /** stopRecoding's answer when nothing could be recorded (no microphone permission). */
    private static final int NO_PERMISSION = -1011;

    private final Handler handler;
    private MediaRecorder recorder;
    /**
     * Cleared by stop and discard, which ends the level thread's loop.
     */
    private boolean isRecording = false;
    private long startTime;
    /**
     * Last result of stopRecoding; reset to 0 on each start and on discard.
     */
    private int length = 0;
    private File file;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts recording into dir/fileName.aac; a null dir means the app's voice folder, an empty
     * file name a name from the current time. A recording still running is discarded first.
     */
    public void startRecording(String dir, String fileName, Context context) {
        if (isRecording) {
            discardRecording();
        }
        File folder = dir == null ? StorageHelper.getInstance().getVoicePath() : new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (fileName == null || fileName.length() == 0) {
            fileName = "voice" + System.currentTimeMillis();
        }
        file = new File(folder, fileName + EXTENSION);
        length = 0;
        // MediaRecorder needs this order: source, then format, then encoder and output file, all
        // before prepare. Reordering them throws an IllegalStateException.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On failure the recorder is released and isRecording stays false, so a later stop
            // just returns length; the caller gets the exception.
            EMLog.e(TAG, "start recording failed: " + e.getMessage());
            release();
            throw new IllegalStateException("录音启动失败", e);
        }
        isRecording = true;
        // elapsedRealtime does not follow wall-clock changes, so the measured duration holds if
        // the user changes the time while recording.
        startTime = SystemClock.elapsedRealtime();
        if (handler != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRecording) {
                        // Read into a local because release, on the caller's thread, can set the
                        // field to null between the check and the call.
                        MediaRecorder current = recorder;
                        if (current == null) {
                            break;
                        }
                        try {
                            // getMaxAmplitude ranges 0..32767 and is scaled to 0..13 with integer
                            // division: 16384 gives 212992 / 32767 = 6, and the top value gives
                            // 13.
                            int level = current.getMaxAmplitude() * 13 / 0x7FFF;
                            handler.sendEmptyMessage(Math.min(level, 13));
                            Thread.sleep(100);
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Stops and returns the length in whole seconds: 0 when shorter than a second (the file is
     * deleted), NO_PERMISSION when nothing was recorded. Once stopped it answers the same length
     * again.
     */
    public int stopRecoding() {
        if (!isRecording) {
            return length;
        }
        isRecording = false;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; that
            // case is answered as no microphone access.
            recorder.stop();
        } catch (RuntimeException e) {
            release();
            deleteFile();
            length = NO_PERMISSION;
            return length;
        }
        release();
        // Whole seconds, truncated: 1999 ms gives 1 and 900 ms gives 0.
        length = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        // A recording under a second is deleted and answers 0. A file with no bytes despite a
        // positive duration is also deleted and answers NO_PERMISSION.
        if (length <= 0 || file.length() == 0) {
            deleteFile();
            length = length <= 0 ? 0 : NO_PERMISSION;
        }
        return length;
    }

    /** Stops a running recording and deletes its file; a finished recording is kept. */
    public void discardRecording() {
        // The recorder is null once stopped or released, which is why a finished recording's file
        // is kept.
        if (recorder == null) {
            return;
        }
        isRecording = false;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // nothing recorded yet
        }
        release();
        deleteFile();
        length = 0;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void deleteFile() {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
