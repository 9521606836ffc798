/*
 * Backs a rich-text link message with a JSON-backed Bean: text getters and setters read and write
 * fixed keys in it, and toSerialized stamps the type into the same Bean and returns its string
 * form. showImg fills an ImageView from a PNG cached under the message id. It tries, in order, the
 * existing cache file, then embedded base64 data written into that file, then the media URI, whose
 * downloaded bitmap is saved to the cache so later calls take the first path.
 */
package com.melmeza.function.body;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

import java.io.File;
import java.io.FileOutputStream;

public class RichTextMsgBody extends MessageBody {
	/**
	 * Every accessor and toSerialized dereferences this Bean, so a body made with the no-arg
	 * constructor needs it assigned before use.
	 */
	public Bean msgBean = null;
	private static final String TAG = "RichTextMsgBody";

	public RichTextMsgBody() {
	}

	public RichTextMsgBody(Bean message) {
		this.msgBean = message;
	}

	public RichTextMsgBody(String message) {
		msgBean = JsonUtils.toBean(message);
	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.richtext;
	}

	@Override
	public String getDigest() {
		// The digest is a fixed bracketed prefix followed by the title, so a null title appears as
		// the text "null".
		return "[链接]" + getTitle();
	}

	@Override
	public String getTitle() {
		return msgBean.getStr("title");
	}

	@Override
	public String getText() {
		return msgBean.getStr("text");
	}

	public String getLink() {
		return msgBean.getStr("link");
	}

	public void setLink(String link) {
		msgBean.set("link", link);
	}

	public void setSoureCode(String soureCode) {
		msgBean.set("source_code", soureCode);
	}

	public void setSoureName(String soureName) {
		msgBean.set("source_name", soureName);
	}

	public String getSoureCode() {
		return msgBean.getStr("source_code");
	}

	public String getSoureName() {
		return msgBean.getStr("source_name");
	}

	public String getBase64() {
		return msgBean.getStr("mediaBase64");
	}

	@Override
	public String getMedia() {
		return msgBean.getStr("media");
	}

	@Override
	public EMMenu.Type[] getMenuTypes() {
		return new EMMenu.Type[] { EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE, EMMenu.Type.MORE };
	}

	public void showImg(final ImageView iv) {
		String imageUri = getMedia();
		// Cache path is derived from the message id, so an EMMessage must already be attached
		// before showImg runs.
		final File localFile = getLocalFile();
		// A zero-length file is treated as absent, so a cache file left empty by a failed write
		// falls through to the base64 or network branch.
		if (localFile.exists() && localFile.length() != 0) {
			Bitmap b = ImageLoaderService.getInstance()
					.loadImageSync("file://" + localFile.getAbsolutePath(), ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
			iv.setImageBitmap(b);
		} else if (StringUtils.isNotEmpty(getBase64())) {
			// Decodes the embedded image into the cache file first, so this call and later ones
			// both load it from disk.
			Lang.base64ToFile(getBase64(), getLocalFile());
			// loadImageSync decodes on the calling thread, unlike the asynchronous network branch
			// below.
			Bitmap b = ImageLoaderService.getInstance()
					.loadImageSync("file://" + localFile.getAbsolutePath(), ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
			iv.setImageBitmap(b);
		} else if (StringUtils.isNotEmpty(imageUri)) {
			if (!imageUri.startsWith("http") && !imageUri.startsWith("https")) {
				// Values not starting with "http" are treated as server-side ids and expanded into
				// a full URL.
				imageUri = ImagebaseUtils.getImageUrl(imageUri);
			}
			ImageLoaderService.getInstance().loadImage(imageUri, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					iv.setImageBitmap(loadedImage);
					if (loadedImage != null) {
						try {
							// Writes the downloaded bitmap as lossless PNG into the cache file; a
							// write failure is only logged, and the image is still shown.
							FileOutputStream out = new FileOutputStream(localFile.getAbsolutePath());
							try {
								loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
							} finally {
								out.close();
							}
						} catch (Exception e) {
							EMLog.d(TAG, e.toString());
						}
					}
				}
			}, ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
		}
	}

	public File getLocalFile() {
		// For example, message id "m42" gives "<imagePath>/m42.png".
		String localFilePath = StorageHelper.getInstance().getImagePath().getAbsolutePath() + "/" + getEMMessage().getMsgId() + ".png";
		File file = new File(localFilePath);
		return file;
	}

	@Override
	public String toSerialized(boolean isSend) {
		// Mutates msgBean itself, so the "type" key stays in the Bean after serializing; isSend is
		// ignored.
		msgBean.set("type", getType());
		return msgBean.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
