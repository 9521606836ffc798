/*
 * Describes a single video message: the local video and thumbnail paths, the remote video and
 * thumbnail ids, the duration and the byte size. It is built either from local files when
 * composing or from a received JSON string whose keys are the constants below. toSerialized writes
 * those keys back, reading the thumbnail's pixel size from the file on disk, and adds local paths
 * only for the locally stored form. getDownLoadFile fills in a local path on first use so later
 * reads reuse it.
 */
package com.melmeza.function.body;

import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.R;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频消息体
 * 
 */
public class VideoMessageBody extends FileMessageBody implements Parcelable {
	private static final String TAG = "VideoMessageBody";
	public static final String VIDEO_ID = "videoId";
	public static final String THUMB_ID = "imgId";
	public static final String VIDEO_PATH = "video_path";
	public static final String THUMB_PATH = "thumb_path";
	public static final String THUMB_HEIGHT = "height";
	public static final String THUMB_WIDTH = "width";
	public static final String VIDEO_TIME = "duration";
	public static final String VIDEO_FILE_LENGTH = "length";
	private String thumbRemoteUrl;
	String localThumb;

	/**
	 * Byte size of the video file, carried as the JSON "length" value.
	 */
	long file_length = 0;

	int videoTime = 0;
	public ImageMessageBody imageMessageBody;

	/**
	 * video消息
	 * 
	 */
	public VideoMessageBody(File videoFile, File thumbnailFile, int length, long filelength) {
		localUrl = videoFile.getAbsolutePath();
		fileName = videoFile.getName();
		localThumb = thumbnailFile.getAbsolutePath();
		videoTime = length;
		file_length = filelength;
		// Composing path: the remote ids stay unset until set later, e.g. through
		// setThumbRemoteUrl.
		EMLog.d("videomsg", "create video,message body for:" + videoFile.getAbsolutePath());
	}

	public VideoMessageBody(String msg) {
		Bean videoBean = JsonUtils.toBean(msg);
		remoteUrl = videoBean.getStr(VIDEO_ID);
		videoTime = videoBean.getInt(VIDEO_TIME);
		// The length is read as a string and parsed, so a missing or non-numeric value throws
		// NumberFormatException and the constructor fails.
		file_length = Long.parseLong(videoBean.getStr(VIDEO_FILE_LENGTH));
		thumbRemoteUrl = videoBean.getStr(THUMB_ID);
		// Local paths are present only in the locally stored JSON, since toSerialized omits them
		// when sending.
		localThumb = videoBean.getStr(THUMB_PATH);
		localUrl = videoBean.getStr(VIDEO_PATH);

	}

	public Map<String, Timer> timers = new ConcurrentHashMap<String, Timer>();

	public long getVideoFileLength() {
		return file_length;
	}

	public String getLocalThumb() {
		return localThumb;
	}

	public String getThumbRemoteUrl() {
		return thumbRemoteUrl;
	}

	public void setThumbRemoteUrl(String value) {
		thumbRemoteUrl = value;

	}

	public int getLength() {
		return videoTime;
	}

	@Override
	public File getDownLoadFile() {
		String localPath = getLocalUrl();
		if (localPath == null || localPath.length() == 0) {
			// For example, a remote id mapping to "abc" gives "<videoPath>/abc"; storing it with
			// setLocalUrl keeps later calls on the same file.
			localPath = StorageHelper.getInstance().getVideoPath().getAbsolutePath() + "/" + FileUtils.getRemoteFileId(getRemoteUrl());
			setLocalUrl(localPath);
		}
		return new File(localPath);
	}

	public String getLocalThumbPath() {
		try {
			// GIF file names get a .gif thumbnail name and all others .jpg; any exception, such as
			// no attached message, makes this return null.
			if (StringUtils.isNotEmpty(fileName) && ImagebaseUtils.isGif(fileName)) {
				String localFilePath = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + this.getEMMessage().getMsgId() + "_thumb200.gif";
				return localFilePath;
			} else {
				String localFilePath = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + this.getEMMessage().getMsgId() + "_thumb200.jpg";
				return localFilePath;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getFullRemoteUrl() {
		return FileUtils.getRemoteFileUrl(getRemoteUrl());
	}

	@Override
	public String toString() {
		return "video:" + fileName + ",localUrl:" + localUrl + ",remoteUrl:" + remoteUrl + ",thumbnailUrl:" + localThumb + ",videoTime:" + videoTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order: name, local path, remote id, the thumbnail path
		// twice, duration, then size; any reader must consume them in that exact order.
		dest.writeString(fileName);
		dest.writeString(localUrl);
		dest.writeString(remoteUrl);
		dest.writeString(localThumb);
		dest.writeString(localThumb);
		dest.writeInt(videoTime);
		dest.writeLong(file_length);
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.video;
	}

	@Override
	public String getDigest() {
		return this.getString(R.string.video);
	}

	@Override
	public String toSerialized(boolean isSend) {
		Bean videoBean = new Bean();
		videoBean.set("type", getType().toString());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels, which is
		// all that is needed for the size keys.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(getLocalThumb(), options);
		videoBean.set(THUMB_ID, getThumbRemoteUrl());
		videoBean.set(THUMB_HEIGHT, options.outHeight);
		videoBean.set(THUMB_WIDTH, options.outWidth);
		videoBean.set(VIDEO_ID, getRemoteUrl());
		videoBean.set(VIDEO_FILE_LENGTH, getVideoFileLength());
		videoBean.set(VIDEO_TIME, getLength());

		// The form that is sent leaves out device-local paths; the stored form keeps them so a
		// reloaded message finds its files.
		if (!isSend) {
			videoBean.set(THUMB_PATH, getLocalThumb());
			videoBean.set(VIDEO_PATH, getLocalUrl());
		}
		String jsonString = JsonUtils.toJson(videoBean);
		return jsonString;
	}
}
