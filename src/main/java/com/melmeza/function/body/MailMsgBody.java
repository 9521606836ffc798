/*
 * Wraps a rich-text mail message kept as raw JSON. The original string is stored for serialization
 * and parcelling, and a parsed Bean answers title, text, link and base64 image lookups. The sender
 * image is cached as a file named after the message id and is decoded from the "media" value on
 * the first request.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

import java.io.File;

/*电子邮件消息实体*/
public class MailMsgBody extends MessageBody {
    private static final String TAG = MailMsgBody.class.getSimpleName();

    private String message = null;
    private Bean data = null;

    /**
     * A parse failure is logged and replaced by an empty Bean, so later getters read an empty map
     * instead of a null field.
     */
    public MailMsgBody(String userInfo) {
        message = userInfo;
        EMLog.d(TAG, userInfo);
        try {
            EMLog.d(TAG, userInfo);
            data = JsonUtils.toBean(userInfo);
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
            data = new Bean();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[]{EMMenu.Type.DELETE, EMMenu.Type.MORE};
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }

    public String getBase64() {

        return data.getStr("media");
    }

    /**
     * Returns the cached file whether or not it exists. When the file is missing and "media" is
     * non-empty, the value is first decoded into that path with Lang.base64ToFile. Needs the
     * EMMessage set, since the file name comes from its id.
     */
    public File getUserImg() {
        File local = getLocalThumb();
        if (local.exists()) {
            return local;
        } else {
            if (!TextUtils.isEmpty(getBase64())) {
                Lang.base64ToFile(getBase64(), local);
            }
            return local;
        }
    }

    private File getLocalThumb() {

        return new File(StorageHelper.getInstance().getImagePath().getAbsolutePath(), getEMMessage().getMsgId() + "_thumb200" + ".jpg");
    }

    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.app_richtext;
    }

    @Override
    public String getDigest() {
        return data.getStr("title");
    }

    /**
     * Gives getMessageHeader (the type plus "::") followed by the string passed to the
     * constructor.
     */
    @Override
    public String toSerialized(boolean isSend) {
        EMLog.d(TAG, message);
        return getMessageHeader() + message;
    }

    /**
     * The title goes through Html.fromHtml and toString, which drops the markup; getContent keeps
     * the Spanned styling.
     */
    public String getMessageTitle() {
        String messageTitle = data.getStr("title");
        return Html.fromHtml(messageTitle).toString();
    }

    public Spanned getContent() {
        String title = data.getStr("text");
        return Html.fromHtml(title);
    }

    public String getLink() {
        return data.getStr("link");
    }
}
