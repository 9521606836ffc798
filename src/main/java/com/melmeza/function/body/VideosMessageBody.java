/*
 * Represents a video-set message whose raw JSON string is kept verbatim. It serves as the parcel
 * payload and as the base for serialization, while the constructor parses it into msgBean and into
 * the inherited remote and local URL and file-name fields. The title, duration and digest are read
 * live from msgBean. Thumbnail paths are derived from the attached message's id, so an EMMessage
 * must be attached before those helpers run.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.R;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

import java.io.File;

public class VideosMessageBody extends FileMessageBody implements Parcelable {
	private static final String TAG = "VideosMessageBody";
	public static final String IMAGE_LOCAL_URL = "IMAGE_LOCAL_URL";
	public static final String IMAGE_ORIGINAL = "IMAGE_ORIGINAL";
	public static final String IMAGE_SIZE_HEIGHT = "IMAGE_SIZE_HEIGHT";
	public static final String IMAGE_SIZE_WIDTH = "IMAGE_SIZE_WIDTH";
	public static final String IMAGE_FILE_ID = "IMAGE_FILE_ID";
	public static final String IMAGE_FILE_NAME = "IMAGE_FILE_NAME";
	public static final String IMAGE_FILE_LENGTH = "IMAGE_FILE_LENGTH";
	public static final String FILE_ID = "FILE_ID";
	public static final String IMAGE_BASE64 = "IMAGE_BASE64";
	/**
	 * Plain public state with no logic in this class.
	 */
	public int bg;
	public String text;
	private long fileLength;
	private int imageSizeHeight;

	/**
	 * Only the raw string is read back, matching writeToParcel. msgBean is rebuilt from it; the
	 * other parsed fields are not rebuilt here.
	 */
	protected VideosMessageBody(Parcel in) {
		this.message = in.readString();
		this.msgBean = JsonUtils.toBean(this.message);
	}

	public VideosMessageBody(String msg) {
		message = msg;
		EMLog.d(TAG, msg);
		Log.e(TAG, "msg=" + msg);
		msgBean = JsonUtils.toBean(msg);
		remoteUrl = msgBean.getStr("imageUrl");
		localUrl = msgBean.getStr(IMAGE_LOCAL_URL);
		// fileName keeps its inherited value when the JSON has no file-name key.
		if (msgBean.getStr(IMAGE_FILE_NAME) != null) {
			fileName = msgBean.getStr(IMAGE_FILE_NAME);
		}

		// Only the strings "true" or "1" mark the item as original; any other value leaves the
		// default false.
		if (msgBean.getStr(IMAGE_ORIGINAL).equals("true") || msgBean.getStr(IMAGE_ORIGINAL).equals("1")) {
			isOriginal = true;
		}

		String fileLen = msgBean.getStr(IMAGE_FILE_LENGTH);
		// Length and size keys are parsed only when present and non-empty; a non-numeric value
		// throws NumberFormatException from the constructor.
		if (StringUtils.isNotEmpty(fileLen)) {
			long fileSize = Long.parseLong(fileLen);
			fileLength = fileSize;
		}
		String imageHeight = msgBean.getStr(IMAGE_SIZE_HEIGHT);
		String imageWidth = msgBean.getStr(IMAGE_SIZE_WIDTH);
		if (StringUtils.isNotEmpty(imageHeight)) {
			int height = Integer.parseInt(imageHeight);
			imageSizeHeight = height;
		}
		if (StringUtils.isNotEmpty(imageWidth)) {
			int width = Integer.parseInt(imageWidth);
			imageSizeHeight = width;
		}

	}

	@Override
	public String getLocalUrl() {
		return super.getLocalUrl();
	}

	public void setResUp(int res) {
		resUp = res;
	}

	public int resUp = 0;

	String thumbnailUrl;
	/**
	 * 是否原图
	 */
	private boolean isOriginal = false;
	/**
	 * The raw JSON exactly as received; it is never updated, so later changes to fields or msgBean
	 * do not reach the parcel or the serialized form.
	 */
	private String message;

	@Override
	public String getFullRemoteUrl() {
		String imageurl = getRemoteUrl();
		if (!imageurl.startsWith("http://")) {
			imageurl = ImagebaseUtils.getImageUrl(imageurl);
		}
		if (!ImagebaseUtils.isGif(getFileName())) {
			imageurl = imageurl + "?size=200";
		}
		return imageurl;
	}

	public Bean msgBean;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.message);
	}

	/**
	 * Both return null until msgBean is set.
	 */
	public Bean getBean() {
		if (msgBean != null) {
			return msgBean;
		}
		return null;
	}

	public String getBeanJson() {
		if (msgBean != null) {
			return JsonUtils.toJson(msgBean);
		}
		return null;
	}

	public static final Parcelable.Creator<VideosMessageBody> CREATOR = new Parcelable.Creator<VideosMessageBody>() {
		@Override
		public VideosMessageBody createFromParcel(Parcel source) {
			return new VideosMessageBody(source);
		}

		@Override
		public VideosMessageBody[] newArray(int size) {
			return new VideosMessageBody[size];
		}
	};

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.videos;
	}

	@Override
	public String getDigest() {
		String title = EchatAppUtil.getAppContext().getResources().getString(R.string.video_set);
		// The digest is a localized label from resources followed by the title from the JSON.
		return title + msgBean.getStr("title");
	}

	@Override
	public String getTitle() {
		return msgBean.getStr("title");
	}

	public String getTimeLong() {
		return msgBean.getStr("duration");
	}

	@Override
	public EMMenu.Type[] getMenuTypes() {
		return new EMMenu.Type[] { EMMenu.Type.TRANS, EMMenu.Type.DELETE, EMMenu.Type.MORE };
	}

	@Override
	public String toSerialized(boolean isSend) {
		// Re-parses the original string rather than using msgBean, then adds the type; isSend is
		// ignored.
		Bean bean = JsonUtils.toBean(message);
		bean.set("type", getType().toString());
		return JsonUtils.toJson(bean);

	}

	public File getLocalThumb() {
		// If getLocalThumbPath returns null, the File constructor throws NullPointerException.
		return new File(getLocalThumbPath());
	}

	public String getLocalThumbPath() {
		try {
			// The suffix follows the file name: .gif for GIF names and .jpg otherwise, both keyed
			// by message id; failures return null.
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

	public File getGifFile() {
		// Returns the GIF thumbnail only when it exists with non-zero length, so callers get null
		// for missing or empty files.
		if (new File(getLocalThumbPathgif()).exists() && new File(getLocalThumbPathgif()).length() > 0) {
			return new File(getLocalThumbPathgif());
		} else {
			return null;
		}
	}

	public String getLocalThumbPathgif() {
		// Always uses the .gif name regardless of fileName and, unlike getLocalThumbPath, lets
		// exceptions propagate.
		String localFilePath = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + this.getEMMessage().getMsgId() + "_thumb200.gif";
		return localFilePath;
	}
}
