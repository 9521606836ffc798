/*
 * Starts and stops voice recording through RecordHelper for one editor item, identified by type
 * and editorId, and reports file paths to a RecoderListener. Recording begins only after the
 * activity grants RECORD_AUDIO and then SD-card read/write permission, requested through nested
 * callbacks. The index of the last started recording is kept, so stopRecoderEvent can find that
 * file's path and duration.
 */
package com.melmeza.cochat.editor.common.control;

import android.Manifest;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.editor.util.RecordHelper;
import com.melmeza.function.note.util.ConstantUtil;

import hei.permission.PermissionActivity;

/**
 * 处理录音的控制器
 */

public class RecoderController {
    private RecordHelper recordHelper;
    private final String type;
    private final String editorId;
    private final RecoderListener recoderListener;
    private String lastVoiceIndex;
    private BaseActivity activity = null;
    private boolean isRecord = false;

    /**
     * 录音事件监听器
     */
    public interface RecoderListener{
        /**
         * 开始录音
         * @param voiceIndex
         * @param recordFilePath 存储路径
         */
        void startRecoder(String voiceIndex, String recordFilePath);

        /**
         * 停止录音
         * @param voiceIndex
         * @param recordFilePath 存储路径
         * @param recordTime 录音时长
         */
        void stopRecoder(String voiceIndex, String recordFilePath, String recordTime);
    }

    /**
     *
     * @param type 图文的类型
     * @param editorId 图文的id
     * @param listener 监听事件
     * @param activity 触发事件的activity，用于请求权限
     */
    public RecoderController(String type, String editorId, RecoderListener listener, final BaseActivity activity) {
        this.type=type;
        this.editorId=editorId;
        this.recoderListener = listener;
        this.activity = activity;

        recordHelper=new RecordHelper();

    }

    /**
     * 启动录音，需要先请求RECORD_AUDIO权限
     * @param voiceIndex
     */
    public void startRecoderEvent(final String voiceIndex){
        //请求RECORD_AUDIO
        activity.checkPermission(new PermissionActivity.CheckPermListener() {
            @Override
            public void superPermission() {
                //请求SD卡读写权限
                activity.checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
                    @Override
                    public void superPermission() {
                        // Runs only after both permission checks pass. The path is computed from
                        // the same type, editorId and index passed to RecordHelper.startRecorder.
                        isRecord = true;
                        lastVoiceIndex = voiceIndex;
                        recordHelper.startRecorder(type,editorId,voiceIndex);
                        String recordFilePath=ConstantUtil.getFilePath(type, editorId, voiceIndex);
                        recoderListener.startRecoder(voiceIndex, recordFilePath);
                    }
                });
            }
        }, R.string.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * 停止录音
     * @param type 图文的类型
     */
    public void stopRecoderEvent(String type){
        // The type argument, not the constructor's type field, is passed to getDuration and
        // getFilePath.
        isRecord = false;
        String recordTime= null;
        // lastVoiceIndex is null if no recording has been started.
        String voiceIndex = lastVoiceIndex;
        // The recorder is stopped before its duration is read.
        recordHelper.stopRecoder();
        recordTime = RecordHelper.getDuration(type,editorId, voiceIndex);
        String recordFilePath=ConstantUtil.getFilePath(type, editorId, voiceIndex);
        recoderListener.stopRecoder(voiceIndex, recordFilePath, recordTime);
    }

    public boolean isRecording(){
        return isRecord;
    }
}
