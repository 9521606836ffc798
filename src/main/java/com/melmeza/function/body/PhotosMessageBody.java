/*
 * Holds an album message whose JSON carries a photosList plus optional image metadata. The String
 * constructor parses that JSON once. It takes the first photo's FILE_ID as both the remote id and
 * the file name, and reads the original flag, length and size fields. The display getters read
 * msgBean directly. The raw JSON string is the unit of persistence: toSerialized re-parses it and
 * stamps the photos type, and parceling writes and reads only that string. Thumbnail paths are
 * built from the shared image directory and the owning message id.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

import java.io.File;
import java.util.List;

public class PhotosMessageBody extends FileMessageBody implements Parcelable {

	private static final String TAG = "PhotosMessageBody";

	public static final String FILE_ID = "FILE_ID";

	public Bean msgBean;
	public final static String IMAGE_BASE64 = "IMAGE_BASE64";
	public final static String IMAGE_LOCAL_URL = "IMAGE_LOCAL_URL";
	public final static String IMAGE_FILE_NAME = "IMAGE_FILE_NAME";
	public final static String IMAGE_ORIGINAL = "IMAGE_ORIGINAL";
	public final static String IMAGE_FILE_LENGTH = "IMAGE_FILE_LENGTH";
	public final static String IMAGE_SIZE_HEIGHT = "IMAGE_SIZE_HEIGHT";
	public final static String IMAGE_SIZE_WIDTH = "IMAGE_SIZE_WIDTH";
	public final static String IMAGE_FILE_ID = "IMAGE_FILE_ID";
	public int bg;
	public String text;
	String thumbnailUrl;
	private long fileLength;
	public int resUp;
	private String message = null;

	private boolean isOriginal = false;
	private int imageSizeHeight;
 

	/**
	 * Only message is restored here; msgBean and the fields derived from it in the String
	 * constructor are not set by this constructor.
	 */
	protected PhotosMessageBody(Parcel in) {
		message = in.readString();
	}

	public PhotosMessageBody(String msg) {
		resUp = 0;
		message = msg;
		EMLog.d(TAG, msg);
		Log.e(TAG, "msg=" + msg);
		msgBean = JsonUtils.toBean(msg);
		// An empty photosList makes get(0) throw, so the JSON must hold at least one photo. The
		// file name taken from the first entry is replaced below whenever IMAGE_FILE_NAME is
		// non-null.
		List<Bean> photosList = msgBean.getList("photosList");
		photosList.get(0).getStr(FILE_ID);
		this.remoteUrl = photosList.get(0).getStr(FILE_ID);
		this.fileName = photosList.get(0).getStr(FILE_ID);
		this.localUrl = msgBean.getStr(IMAGE_LOCAL_URL);
		
		if (msgBean.getStr(IMAGE_FILE_NAME) != null) {
			this.fileName = msgBean.getStr(IMAGE_FILE_NAME);
		}
		// Both "true" and "1" count as original; any other value leaves isOriginal false.
		if (msgBean.getStr(IMAGE_ORIGINAL).equals("true") || msgBean.getStr(IMAGE_ORIGINAL).equals("1")) {
			isOriginal = true;
		}
		String fileLen = msgBean.getStr(IMAGE_FILE_LENGTH);
		// Length, height and width are parsed only when non-empty. A non-numeric value makes
		// parseLong or parseInt throw out of the constructor.
		if (StringUtils.isNotEmpty(fileLen)) {
			fileLength = Long.parseLong(fileLen);
		}

		String heightStr = msgBean.getStr(IMAGE_SIZE_HEIGHT);
		String widthStr = msgBean.getStr(IMAGE_SIZE_WIDTH);

		if (StringUtils.isNotEmpty(heightStr)) {
			imageSizeHeight = Integer.parseInt(heightStr);
		}

		if (StringUtils.isNotEmpty(widthStr)) {
			imageSizeHeight = Integer.parseInt(widthStr);
		}
	}

	public Bean getBean() {
		if (msgBean != null) {
			return msgBean;
		} else {
			return null;
		}
	}

	public String getBeanJson() {
		if (msgBean != null) {
			return JsonUtils.toJson(msgBean);
		} else {
			return null;
		}
	}

	@Override
	public String getLocalUrl() {
		return super.getLocalUrl();
	}

	@Override
	public String getFullRemoteUrl() {
		String sr = getRemoteUrl();
		if (!sr.startsWith("http://")) {
			sr = ImagebaseUtils.getImageUrl(sr);
		}
		if (!ImagebaseUtils.isGif(getFileName())) {
			sr += "?size=200";
		}
		return sr;
	}

	/**
	 * 获取第一张图片id
	 * 
	 * @return
	 */
	public String getFirstImg() {

		return ((Bean) msgBean.getList("photosList").get(0)).getStr(FILE_ID);
	}

	/**
	 * 获取图集标题
	 * 
	 * @return
	 */
	@Override
	public String getTitle() {
		return msgBean.getStr("title");
	}

	/**
	 * 获取相册图片数量
	 * 
	 * @return
	 */
	public String getImgNum() {
		// Returns the photo count as text, e.g. "3" for three entries.
		return "" + msgBean.getList("photosList").size();
	}

	@Override
	public String getDigest() {
		return "[图集]" + msgBean.getStr("title");
	}

	@Override
	public EMMenu.Type[] getMenuTypes() {
		return new EMMenu.Type[] { EMMenu.Type.TRANS, EMMenu.Type.DELETE, EMMenu.Type.MORE };
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.photos;
	}

	@Override
	public String toSerialized(boolean isSend) {
		// Starts from the original JSON rather than msgBean, so every key present when the body
		// was created is kept; isSend is not used.
		Bean bean = JsonUtils.toBean(message);
		bean.set(RhMessageHelper.TYPE, getType().toString());
		return JsonUtils.toJson(bean);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
	}

	public static final Parcelable.Creator<PhotosMessageBody> CREATOR = new Parcelable.Creator<PhotosMessageBody>() {
		@Override
		public PhotosMessageBody createFromParcel(Parcel in) {
			return new PhotosMessageBody(in);
		}

		@Override
		public PhotosMessageBody[] newArray(int size) {
			return new PhotosMessageBody[size];
		}
	};

	public File getLocalThumb() {
		return new File(getLocalThumbPath());
	}
	
	public String getLocalThumbPath() {
		try {
			// GIF files get a .gif thumbnail name and everything else gets .jpg; for example,
			// message id m1 gives the image directory plus /m1_thumb200.jpg. Any exception, such
			// as one from the storage helper or the message lookup, is printed and null is
			// returned.
			if (StringUtils.isNotEmpty(fileName) && ImagebaseUtils.isGif(fileName)) {
				return StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/"
						+ getEMMessage().getMsgId() + "_thumb200.gif";
			}else {
				return StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/"
						+ getEMMessage().getMsgId() + "_thumb200.jpg";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public File getGifFile(){
		// A missing file and a zero-length file are both treated as absent and give null.
		if(!new File(getLocalThumbPathgif()).exists()||new File(getLocalThumbPathgif()).length()<=0){
			return null;
		}else {
			return new File(getLocalThumbPathgif());
		}
	}
	
	public String getLocalThumbPathgif(){
		return StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" +  getEMMessage().getMsgId() + "_thumb200.gif";
	}
}
