/*
 * Holds an image message's file name, local path, remote id or URL, thumbnail URL, pixel size,
 * byte length and original-image flag. It can be built from a File, from a File plus a remote URL,
 * from a JSON string or from a Parcel. toSerialized writes the IMAGE_* keys that the String
 * constructor reads back, so a body can travel as JSON and be rebuilt. Local thumbnail paths come
 * from the owning message's id, so setEMMessage must be called before the thumbnail and GIF file
 * methods. getFullRemoteUrl turns a stored id into a URL and asks for a size-200 version unless
 * the file is a GIF.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.R;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

import java.io.File;

/*图片消息实体
 * */
public class ImageMessageBody extends FileMessageBody implements Parcelable {
    private static final String TAG = ImageMessageBody.class.getSimpleName();

    /**
     * Prefix that toSerialized puts before the file name under IMAGE_FILE_NAME; "a.jpg" is written
     * as "30a.jpg".
     */
    private static final String IMG_SIZE = "30";

    private String fileId = null;
    public int resUp = 0;
    public int bg;
    public String text;
    public Bean vidoeMsgBean;

    /**
     * JSON keys shared by toSerialized and the String constructor; renaming one means JSON written
     * under the old key is no longer read.
     */
    public static final String IMAGE_FILE_ID = "IMAGE_FILE_ID";
    public static final String IMAGE_FILE_LENGTH = "IMAGE_FILE_LENGTH";
    public static final String IMAGE_LOCAL_URL = "IMAGE_LOCAL_URL";
    public static final String IMAGE_FILE_NAME = "IMAGE_FILE_NAME";
    public static final String IMAGE_BASE64 = "IMAGE_BASE64";
    public static final String IMAGE_SIZE_HEIGHT = "IMAGE_SIZE_HEIGHT";
    public static final String IMAGE_SIZE_WIDTH = "IMAGE_SIZE_WIDTH";
    public static final String IMAGE_ORIGINAL = "IMAGE_ORIGINAL";

    // thumbnailUrl是缩略图的远程url
    String thumbnailUrl;

    private int imageSizeWidth;

    private int imageSizeHeight;
    private long fileLength;
    /**
     * Full-quality flag read from and written to IMAGE_ORIGINAL; sendOriginalImage is a separate
     * flag with only a setter and getter.
     */
    private boolean isOriginal = false;

    String thumbnailSecret = null;
    private boolean sendOriginalImage;

    public ImageMessageBody() {

    }

    /**
     * Takes the path and name from the file without checking that it exists; remoteUrl is left
     * unset.
     */
    public ImageMessageBody(File file) {
        super();
        localUrl = file.getAbsolutePath();
        fileName = file.getName();
        EMLog.d("imagemsg", "create image message body for:" + file.getAbsolutePath());
    }

    /**
     * 仅当文件存在且非空时记录本地路径
     *
     * @param file
     * @param remoteUrl 已上传图片的远程URL
     */
    public ImageMessageBody(File file, String remoteUrl) {
        super();
        if (file != null && file.exists() && file.length() > 0l) {
            localUrl = file.getAbsolutePath();
            fileName = file.getName();
            EMLog.d("imagemsg", "create image message body for:" + file.getAbsolutePath());
        }
        // remoteUrl is stored even when the file check fails, so a body can refer only to an
        // uploaded image.
        this.remoteUrl = remoteUrl;
    }

    /**
     * Rebuilds a body from toSerialized output. IMAGE_FILE_ID fills thumbnailUrl, remoteUrl and
     * fileName at once, and a present IMAGE_FILE_NAME then replaces the name. IMAGE_ORIGINAL
     * counts as true only for "true" or "1". Length, height and width are parsed only when
     * non-empty, so missing keys leave them at 0. A non-numeric value throws NumberFormatException
     * out of the constructor.
     */
    public ImageMessageBody(String message) {
        Bean bean = JsonUtils.toBean(message);
        thumbnailUrl = bean.getStr(IMAGE_FILE_ID);
        remoteUrl = bean.getStr(IMAGE_FILE_ID);
        fileName = bean.getStr(IMAGE_FILE_ID);
        base64 = bean.getStr(IMAGE_BASE64);
        localUrl = bean.getStr(IMAGE_LOCAL_URL);
        if (bean.getStr(IMAGE_FILE_NAME) != null) {
            fileName = bean.getStr(IMAGE_FILE_NAME);
        }
        if ("true".equals(bean.getStr(IMAGE_ORIGINAL)) || "1".equals(bean.getStr(IMAGE_ORIGINAL))) {
            isOriginal = true;
        }
        String fileLength = bean.getStr(IMAGE_FILE_LENGTH);
        if (StringUtils.isNotEmpty(fileLength)) {
            long l = Long.parseLong(fileLength);
            this.fileLength = l;
        }
        String height = bean.getStr(IMAGE_SIZE_HEIGHT);
        String width = bean.getStr(IMAGE_SIZE_WIDTH);
        if (StringUtils.isNotEmpty(height)) {
            int h = Integer.parseInt(height);
            this.imageSizeHeight = h;
        }
        if (StringUtils.isNotEmpty(width)) {
            int w = Integer.parseInt(width);
            this.imageSizeWidth = w;
        }
    }

    public int getImageSizeHeight() {
        return imageSizeHeight;
    }

    public void setImageSizeHeight(int imageSizeHeight) {
        this.imageSizeHeight = imageSizeHeight;
    }

    public int getImageSizeWidth() {
        return imageSizeWidth;
    }

    public void setImageSizeWidth(int imageSizeWidth) {
        this.imageSizeWidth = imageSizeWidth;
    }

    public boolean getOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean isOriginal) {
        this.isOriginal = isOriginal;

    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public String toString() {
        return "image:" + fileName + ",localurl:" + localUrl + ",remoteurl:" + remoteUrl + ",thumbnial:" + thumbnailUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six values in the order the Parcel constructor reads them; changing one side without
     * the other shifts every later field. fileLength, the original flags and base64 are not
     * carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeString(thumbnailUrl);
        dest.writeInt(imageSizeWidth);
        dest.writeInt(imageSizeHeight);
    }

    public void setThumbnailSecret(String fileKey) {
        this.thumbnailSecret = fileKey;
    }

    public String getThumbnailSecret() {
        return thumbnailSecret;
    }

    public void setSendOriginalImage(boolean sendOriginal) {
        this.sendOriginalImage = sendOriginal;
    }

    public boolean isSendOriginalImage() {
        return sendOriginalImage;
    }

    /**
     * Must mirror writeToParcel's order; the message link and all other fields keep their
     * defaults.
     */
    private ImageMessageBody(Parcel in) {
        fileName = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        thumbnailUrl = in.readString();
        imageSizeWidth = in.readInt();
        imageSizeHeight = in.readInt();
    }

    public static final Parcelable.Creator<ImageMessageBody> CREATOR = new Parcelable.Creator<ImageMessageBody>() {
        @Override
        public ImageMessageBody createFromParcel(Parcel source) {
            return new ImageMessageBody(source);
        }

        @Override
        public ImageMessageBody[] newArray(int size) {
            return new ImageMessageBody[size];
        }
    };

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.img;
    }

    @Override
    public String getDigest() {
        return getString(R.string.picture);
    }

    /**
     * GIF images get an extra ADDEMOJI entry after the four shared items; the check runs
     * ImagebaseUtils.isGif on getFileName.
     */
    @Override
    public EMMenu.Type[] getMenuTypes() {
        if (ImagebaseUtils.isGif(getFileName())) {
            return new EMMenu.Type[]{EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE, EMMenu.Type.MORE, EMMenu.Type.ADDEMOJI};
        } else {
            return new EMMenu.Type[]{EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE, EMMenu.Type.MORE};
        }
    }

    public void setResUp(int resUp) {
        this.resUp = resUp;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns "" when the superclass name is empty by StringUtils.isEmpty; with such a name
     * toSerialized writes just "30".
     */
    @Override
    public String getFileName() {
        if (StringUtils.isEmpty(super.getFileName())) {
            return "";
        }
        return super.getFileName();
    }

    @Override
    public String getLocalUrl() {
        return super.getLocalUrl();
    }

    /**
     * Reports the local thumbnail file as the download target.
     */
    @Override
    public File getDownLoadFile() {
        return getLocalThumb();
    }

    public File getLocalThumb() {
        return new File(getLocalThumbPath());
    }

    /**
     * Returns the message's .gif thumbnail only if it exists and has bytes; a missing or empty
     * file gives null. The path lookup is not wrapped in a try, so a body without an EMMessage
     * throws here.
     */
    public File getGifFile() {
        if (new File(getLocalThumbPathgif()).exists() && new File(getLocalThumbPathgif()).length() > 0l) {
            return new File(getLocalThumbPathgif());
        } else {
            return null;
        }
    }

    /**
     * Builds "<image dir>/<msgId>_thumb200" plus ".gif" when fileName is a GIF and ".jpg"
     * otherwise. Message "m1" with "a.gif" gives ".../m1_thumb200.gif". Any exception, such as one
     * from a body with no EMMessage yet, is printed and turned into null.
     */
    public String getLocalThumbPath() {
        try {
            String thumbFile;
            if (StringUtils.isNotEmpty(fileName) && ImagebaseUtils.isGif(fileName)) {
                thumbFile = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + getEMMessage().getMsgId() + "_thumb200" + ".gif";
            } else {
                thumbFile = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + getEMMessage().getMsgId() + "_thumb200" + ".jpg";
            }
            return thumbFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public String getLocalThumbPathgif() {
        String thumbFile = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + getEMMessage().getMsgId() + "_thumb200" + ".gif";
        return thumbFile;
    }

    @Override
    public String getFullRemoteUrl() {
        String url = getRemoteUrl();
        if (!url.startsWith("http://")) {
            url = ImagebaseUtils.getImageUrl(url);
        }
        if (!ImagebaseUtils.isGif(getFileName())) {
            url = url + "?size=200";
        }
        return url;
    }

    /**
     * Produces JSON that the String constructor can read, and ignores isSend. The name is written
     * with the IMG_SIZE prefix, and "type" records getType() so the message kind survives.
     */
    @Override
    public String toSerialized(boolean isSend) {
        Bean imgmap = new Bean();
        imgmap.set(IMAGE_FILE_ID, getRemoteUrl());
        imgmap.set(IMAGE_BASE64, getBase64());
        imgmap.set(IMAGE_LOCAL_URL, localUrl);
        imgmap.set(IMAGE_FILE_NAME, IMG_SIZE + getFileName());
        imgmap.set(IMAGE_ORIGINAL, getOriginal());
        imgmap.set(IMAGE_FILE_LENGTH, getFileLength());
        imgmap.set(IMAGE_SIZE_HEIGHT, getImageSizeHeight());
        imgmap.set(IMAGE_SIZE_WIDTH, getImageSizeWidth());
        imgmap.set("type", getType().toString());
        return JsonUtils.toJson(imgmap);
    }

    /**
     * Copies getLength, getThumbRemoteUrl, getVideoFileLength and getRemoteUrl of a video body
     * into DURATION, IMAGE_ID, LENGTH and VIDEO_ID; a null body yields an empty Bean.
     */
    public static Bean createMsgBeanByChat(VideoMessageBody msg) {
        Bean msgBean = new Bean();
        if (msg != null) {
            msgBean.set("DURATION", msg.getLength());
            msgBean.set("IMAGE_ID", msg.getThumbRemoteUrl());
            msgBean.set("LENGTH", msg.getVideoFileLength());
            msgBean.set("VIDEO_ID", msg.getRemoteUrl());
        }
        return msgBean;
    }
}
