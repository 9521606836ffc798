/*
 * Wraps a note-sharing message. The constructor drops an optional header prefix and parses the
 * rest as JSON into msgBean, which the getters read for the note id, title, summary, images and
 * media. toSerialized re-parses the stored message string rather than msgBean, and stamps the note
 * type and a fixed notes-folder source onto it.
 */
package com.melmeza.function.body;

import android.os.Parcel;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.R;
import com.melmeza.function.em.EMMessage;

import java.util.ArrayList;

public class NoteMessageBody extends RichTextMsgBody {
	private static final String TAG = "NoteMessageBody";
	public static final String NOTE_ID = "NOTE_ID";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String IMAGE_LIST = "imageList";

	public Bean msgBean = null;
	public static final String LINK = "link";
	public static final String MEDIA = "media";

	private String message = null;

	/**
	 * A null msg fails at startsWith. The stripped text is kept in message, so toSerialized later
	 * serializes it without the header.
	 */
	public NoteMessageBody(String msg) {
		message = msg;
		if (message.startsWith(getMessageHeader())) {
			message = message.substring(getMessageHeader().length());
		}
		msgBean = JsonUtils.toBean(message);

	}

	@Override
	public EMMessage.Type getType() {
		return EMMessage.Type.richtext_note;
	}

	public String getNoteid() {
		return msgBean.getStr(NOTE_ID);
	}

	public String getNoteTitle() {
		return msgBean.getStr(TITLE);
	}
	
	@Override
	public String getText() {
		// An empty summary becomes a single space rather than an empty string.
		if(!msgBean.getStr(SUMMARY).equals("")){
			return msgBean.getStr(SUMMARY);
		}
		else {
			return " ";
		}
	}

	public ArrayList<String> getImageList() {
		// A missing list and an empty list both come back as null, so callers only need to test
		// for null.
		ArrayList<String> list = (ArrayList<String>) msgBean.get(IMAGE_LIST);
		if (list == null || list.size() == 0) {
			return null;
		}
		return list;
	}

	@Override
	public String getMedia() {
		return msgBean.getStr(MEDIA);
	}

	@Override
	public String getDigest() {
		return "[笔记]" + getNoteTitle();
	}

	@Override
	public String toSerialized(boolean isSend) {
		Bean bean ;
		// If message has been cleared through setMessage, an empty bean is used and only the type
		// and source keys are written.
		if(StringUtils.isNotEmpty(message)) {
			bean = JsonUtils.toBean(message);
		}else {
			bean = new Bean();
		}
		bean.set(RhMessageHelper.TYPE, getType().toString());
		bean.set("source_name", getString(R.string.notes_folder));
		bean.set("source_code", "CC_NOTE_FOLDER");
		return bean.toString();
	}

	/**
	 * This changes only what toSerialized emits; msgBean and its getters keep the values parsed in
	 * the constructor.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
