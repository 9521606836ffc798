/*
 * Holds a list of news items parsed from the "list" array of a JSON message, and keeps the raw
 * string for serialization and parcelling. Item fields can be read by Bean or by list position.
 * Position getters throw IndexOutOfBoundsException outside the list. The digest is the first
 * item's title.
 */
package com.melmeza.function.body;

import android.os.Parcel;
import android.text.Html;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 组合图文消息
 */
public class NewsRichtextListMsgBody extends MessageBody {
    private static final String TAG = NewsRichtextListMsgBody.class.getSimpleName();

    private String message;
    public List<Bean> newsList;

    /**
     * If parsing or reading "list" throws, the list becomes an empty ArrayList, so getDigest sees
     * size 0.
     */
    public NewsRichtextListMsgBody(String message) {
        this.message = message;
        try {
            Bean obj = JsonUtils.toBean(message);
            newsList = obj.getList("list");
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
            newsList = new ArrayList<Bean>();
        }
    }


    /**
     * A null bean gives "" here, while the other per-Bean getters read from the bean directly.
     */
    public String getBeanTitle(Bean bean) {
        return bean != null ? bean.getStr("title") : "";
    }

    public String getBeanTitle(int pos) {
        return getBeanTitle(newsList.get(pos));
    }

    public String getText(Bean bean) {
        String text = bean.getStr("text");
        return Html.fromHtml(text).toString();
    }

    /**
     * Strips HTML from the item's "text" like getText(Bean), but reads the list item itself.
     */
    public String getText(int pos) {
        String text = newsList.get(pos).getStr("text");
        return Html.fromHtml(text).toString();
    }

    public String getMedia(Bean bean) {
        return bean.getStr("media");
    }

    public String getMedia(int pos) {
        return getMedia(newsList.get(pos));
    }

    public String getMediaBase64(Bean bean) {
        return bean.getStr("mediaBase64");
    }

    public String getLink(Bean bean) {
        return bean.getStr("link");
    }

    public String getLink(int postion) {
        return getLink(newsList.get(postion));
    }

    @Override
    public EMMenu.Type[] getMenuTypes() {
        return new EMMenu.Type[]{EMMenu.Type.COLLECT, EMMenu.Type.DELETE};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
    }


    @Override
    public EMMessage.Type getType() {
        return EMMessage.Type.news_richtextlist;
    }

    /**
     * An empty list gives "" instead of reading index 0.
     */
    @Override
    public String getDigest() {
        if (newsList.size() > 0) {
            return getBeanTitle(newsList.get(0));
        }
        return "";
    }

    @Override
    public String toSerialized(boolean isSend) {
        return getMessageHeader() + message;
    }

}
