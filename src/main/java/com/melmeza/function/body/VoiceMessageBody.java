/*
 * Holds a voice message's file name, local path, remote id and length, and moves them across a
 * Parcel and into a serialized Bean. ensureDownload resolves the local file through
 * getDownLoadFile, which also writes the chosen path back into localUrl. If that file already
 * exists it reports success at once; otherwise it downloads from getFullRemoteUrl and passes
 * success, error and progress to downloadCallback. transFromBase64 writes embedded base64 audio to
 * disk, and toSerialized builds the payload, adding base64 only for non-send serialization.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.function.R;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.task.FileDownLoad;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 语音消息body.
 */
@SuppressWarnings("serial")
public class VoiceMessageBody extends FileMessageBody implements Parcelable {

    private static final String TAG = "VoiceMessageBody";

    // 语音数据
    public static final String coding = "coding";
    /**
     * Bean keys written by toSerialized, next to the coding key declared just above, which
     * toSerialized always sets to aac.
     */
    public static final String base64 = "base64";
    public static final String time = "time";
    public static final String audio_id = "audio_id";

    /**
     * Rebuilds a body through the private Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<VoiceMessageBody> CREATOR = new Parcelable.Creator<VoiceMessageBody>() {
        public VoiceMessageBody createFromParcel(Parcel source) {
            return new VoiceMessageBody(source);
        }

        public VoiceMessageBody[] newArray(int size) {
            return new VoiceMessageBody[size];
        }
    };

    /**
     * Stored as given by the caller and written under the time key; no unit conversion happens
     * here.
     */
    int length = 0;

    /**
     * The read order (fileName, localUrl, remoteUrl, then length) must match writeToParcel
     * exactly, or fields shift into each other.
     */
    private VoiceMessageBody(Parcel in) {
        fileName = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        length = in.readInt();
    }

    /**
     * Constructor a voice message body.
     *
     * @param file
     * @param length
     */
    public VoiceMessageBody(File file, int length) {
        // Only the local side is filled here; remoteUrl stays unset until something else sets it.
        localUrl = file.getAbsolutePath();
        this.fileName = file.getName();
        this.length = length;
        EMLog.d("voicemsg", "create voice, message body for:" + file.getAbsolutePath());
    }

    /**
     * Constructor a voice message body.
     *
     * @param fileName
     * @param remoteUrl
     * @param length
     */
    public VoiceMessageBody(String fileName, String remoteUrl, int length) {
        // localUrl stays unset, so getDownLoadFile later derives a path from the remote file id.
        this.fileName = fileName;
        this.remoteUrl = remoteUrl;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;

    }

    @Override
    public String toString() {
        return "voice:" + fileName + ",localurl:" + localUrl + ",remoteurl:" + remoteUrl + ",length:" + length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeInt(length);
    }

    /**
     * Calling getDownLoadFile first also fixes localUrl, so an existing file reports success
     * synchronously without a network call.
     */
    public void ensureDownload() {
        String remoteUrl = getFullRemoteUrl();
        final File localFile = getDownLoadFile();
        if (localFile.exists()) {
            setLocalUrl(localFile.getAbsolutePath());
            downloadCallback.onSuccess();
        } else {
            FileDownLoad.getInstance().downLoad(remoteUrl, localFile, new FileDownLoad.RHFileDownLoadListener() {
                @Override
                public void onSuccess(BaseDownloadTask task) {
                    setLocalUrl(localFile.getAbsolutePath());
                    downloadCallback.onSuccess();
                }
                @Override
                public void onError(ArrayList<FileDownLoad.DownFileInfo> task, Throwable e) {
                    // Every download failure is reported with code 1 and the throwable's message.
                    downloadCallback.onError(1, e.getMessage());
                }

                @Override
                public void onProgress(BaseDownloadTask task, long percent) {
                    // Narrows the long progress value to int before passing it on.
                    downloadCallback.onProgress(new Long(percent).intValue(), "download");
                }
            });
        }
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.audio;
    }

    @Override
    public String getDigest() {
        return getString(R.string.voice);
    }

    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[]{EMMenu.Type.DELETE, EMMenu.Type.MORE};
    }

    /**
     * The path and file belong to the body passed in, but a missing path is named after this
     * body's message id, e.g. <voice dir>/<msgId>.aac. Decoding is skipped when the file already
     * exists, so repeat calls do not rewrite it.
     */
    public void transFromBase64(VoiceMessageBody voiceBody) {
        String localPath = voiceBody.getLocalUrl();
        if (localPath == null || localPath.length() == 0) {
            localPath = StorageHelper.getInstance().getVoicePath().getAbsolutePath()
                    + "/" + getEMMessage().getMsgId() + '.' + "aac";
            voiceBody.setLocalUrl(localPath);
        }
        File localFile = new File(localPath);
        if (!localFile.exists()) {
            Lang.base64ToFile(voiceBody.getBase64(), localFile);
        }
    }

    @Override
    public String toSerialized(boolean isSend) {
        String fileId = getRemoteUrl();
        int length = getLength();

        Bean voiceBase = new Bean();
        voiceBase.set("type", getType());
        voiceBase.set(coding, "aac");
        // When sending, or when no base64 is held, the payload carries only the audio_id
        // reference.
        if (!isSend && !TextUtils.isEmpty(getBase64())) {
            voiceBase.set(base64, getBase64());
        }
        voiceBase.set(time, length);
        // audio_id is the stored remoteUrl as is, not the full URL from getFullRemoteUrl.
        voiceBase.set(audio_id, fileId);
        return voiceBase.toString();
    }

    @Override
    public File getDownLoadFile() {
        // Falls back to the voice directory plus the file id taken from remoteUrl. The path is
        // written back in every case, so later calls and ensureDownload reuse it.
        String path = getLocalUrl();
        if (path == null || path.length() == 0) {
            path = StorageHelper.getInstance().getVoicePath().getAbsolutePath()
                    + '/' + FileUtils.getRemoteFileId(getRemoteUrl());
        }
        setLocalUrl(path);
        return new File(path);
    }

    @Override
    public String getFullRemoteUrl() {
        // Expands the stored remote id into a downloadable URL.
        return FileUtils.getRemoteFileUrl(getRemoteUrl());
    }

}
