/*
 * Builds one TextView that lists every comment in data and puts it in container, or hides the
 * container when there are no comments. Each line shows the author name, then rep and the target
 * name if there is one, then a colon and the text. Emoji come from SmileUtils, and clickable spans
 * are then laid over the text. A whole-line span passes the tapped comment to listener, and each
 * name span opens that user's moments page unless isTask is set.
 */
package com.melmeza.cochat.moments.widget;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.SmileUtils;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsBaseActivity;
import com.melmeza.echat.R;

import java.util.List;

public class CommentShow {

	private List<Bean> data;
	private LinearLayout container;
	private MomentsBaseActivity activity;
	private static final int RESOURCE_ITEM = R.layout.row_feedcomments_list;
	private View.OnClickListener listener;
	/**
	 * When true, tapping a name does nothing, but a tap on the line still reaches the listener.
	 */
	private boolean isTask;

	public CommentShow(MomentsBaseActivity activity, List<Bean> data, LinearLayout container, boolean isTask) {
		this.activity = activity;
		this.data = data;
		this.container = container;
		this.isTask = isTask;
	}

	/**
	 * Old views are removed before adding, so calling this again on a reused container shows only
	 * the current comments.
	 */
	public void show(View.OnClickListener listener) {
		this.listener = listener;
		if (data != null && data.size() > 0) {
			container.removeAllViews();
			addView();
			container.setVisibility(View.VISIBLE);
		}
		else {
			container.setVisibility(View.GONE);
		}
	}

	private void addView() {
		TextView tv = (TextView) View.inflate(activity, RESOURCE_ITEM, null);
		container.addView(tv);
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < data.size(); i++) {
			Bean bean = data.get(i);
			String from = bean.getStr("_USER_CODE");
			String fromName = bean.getStr("_USER_NAME");
			String toUser = bean.getStr("_TO_CODE");
			String toUserName = bean.getStr("_TO_NAME");
			String text = bean.getStr("_CONTENT");
			String rep = "回复";
			Bean bean1 = new Bean();
			bean1.set("author", from);
			bean1.set("text", text);
			// Every comment registers the copy menu on the same TextView, each with its own text
			// and author bean.
			activity.registerMenu(tv, MomentsBaseActivity.COPY, text, bean1);
			String content = fromName;
			if (!TextUtils.isEmpty(toUser)) {
				content += rep + toUserName;
			}
			content += ": " + text;
			if (i != data.size() - 1) {
				content += "\n";
			}
			stringBuilder.append(content);
		}
		int size = (int) tv.getTextSize();
		Spannable span = SmileUtils.getSmiledText(activity, stringBuilder.toString(), size);
		SpannableString spanText = new SpannableString(span);
		// This is the running start offset of each line. The second loop must rebuild content
		// exactly as the first loop did, or every span after a mismatch lands on the wrong
		// characters.
		int beginIndex = 0;
		for (int i = 0; i < data.size(); i++) {
			Bean bean = data.get(i);
			String from = bean.getStr("_USER_CODE");
			String fromName = bean.getStr("_USER_NAME");
			String toUser = bean.getStr("_TO_CODE");
			String toUserName = bean.getStr("_TO_NAME");
			String text = bean.getStr("_CONTENT");
			String rep = "回复";
			String content = fromName;
			if (!TextUtils.isEmpty(toUser)) {
				content += rep + toUserName;
			}
			content += ": " + text;
			if (i != data.size() - 1) {
				content += "\n";
			}
			int beginStart = beginIndex;
			beginIndex += content.length();
			int beginEnd = beginIndex;
			// For example, take fromName "Ann", toUserName "Bob" and text "hi" on a line that is
			// not the last. Content is Ann, rep, Bob, ": hi" and a newline, 13 characters in all.
			// The line span covers 0 to 13, Ann covers 0 to 3 and Bob covers 5 to 8, and the next
			// line starts at 13.
			spanText.setSpan(typeClickLine(i, toUserName, toUser), beginStart, beginEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			spanText.setSpan(typeClick(fromName, from), beginStart + 0, fromName.length() + beginStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			if (!TextUtils.isEmpty(toUser)) {
				int start = fromName.length() + rep.length();
				int end = toUserName.length() + start;
				spanText.setSpan(typeClick(toUserName, toUser), start + beginStart, end + beginStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		tv.setText(spanText);
	}

	/**
	 * updateDrawState is overridden without calling the superclass, so only the colour is set and
	 * the name has no underline.
	 */
	private ClickableSpan typeClick(final String userName, final String userCode) {
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				if (!isTask) {
					MomentsUtils.toMomentsMeActivity(activity, userCode, userName);
				}
			}

			public void updateDrawState(TextPaint ds) {
				ds.setColor(activity.getResources().getColor(R.color.comment_person));
			}
		};
		return clickableSpan;
	}

	/**
	 * Before calling the listener, the comment bean is stored as the container's plain tag and its
	 * position under tag_index, so the listener reads both from the view it receives.
	 */
	private ClickableSpan typeClickLine(final int index, final String userName, final String userCode) {
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				container.setTag(data.get(index));
				container.setTag(com.melmeza.base.R.string.tag_index, index);
				if (listener != null) {
					listener.onClick(container);
				}
			}

			public void updateDrawState(TextPaint ds) {
				ds.setColor(activity.getResources().getColor(R.color.black));
			}
		};
		return clickableSpan;
	}

}
