/*
 * Holds a single rich-text news message. The raw JSON is kept for serialization and parcelling,
 * and its top-level fields supply title, text, media and link. A nested "datas" JSON supplies
 * time, department and user, and getDigest returns the title.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.text.Html;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

/*图文混排消息实体*/

public class NewsRichtextMsgBody extends MessageBody {
    private static final String TAG = NewsRichtextMsgBody.class.getSimpleName();

    private String message;
    private Bean data;

    private Bean dataBean;

    /**
     * "datas" holds a second JSON string parsed on its own. dataBean is filled only when both parses
     * succeed; on failure data and dataBean become empty Beans.
     */
    public NewsRichtextMsgBody(String message) {
        this.message = message;
        try {
            data = JsonUtils.toBean(message);
            dataBean = JsonUtils.toBean(data.getStr("datas"));
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
            data = new Bean();
            dataBean = new Bean();
        }
    }


    public Bean getMsgBean() {
        return data;
    }

    @Override
    public String getTitle() {
        return data.getStr("title");
    }

    public String getMediaBase64() {
        return data.getStr("mediaBase64");
    }

    /**
     * Passes "text" through Html.fromHtml and toString, so callers get plain text without markup.
     */
    @Override
    public String getText() {
        String text = data.getStr("text");
        return Html.fromHtml(text).toString();
    }

    @Override
    public String getMedia() {
        return data.getStr("media");
    }

    public String getLink() {
        return data.getStr("link");
    }

    /**
     * These read the nested "datas" object; after a failed parse they read from an empty Bean.
     */
    public String getDataBeanTime() {
        return dataBean.getStr("NEWS_TIME");
    }

    public String getDataBeanDEPT() {
        return dataBean.getStr("S_DEPT");
    }

    public String getDataBeanUser() {
        return dataBean.getStr("NEWS_USER");
    }

    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[]{EMMenu.Type.TRANS, EMMenu.Type.COLLECT, EMMenu.Type.DELETE};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the raw string is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }


    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.news_richtext;
    }

    @Override
    public String getDigest() {
        return getTitle();
    }

    /**
     * Type header, "::", then the raw string; isSend is ignored.
     */
    @Override
    public String toSerialized(boolean isSend) {
        return getMessageHeader() + message;
    }
}
