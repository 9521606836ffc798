/*
 * Decides how much of a moment's text a list row shows and wires the expand/collapse control. A
 * subclass measures the text with calLines and passes the count to dealWithContent. That method
 * caches the count on the Bean under LINE and picks one of three displays: one ellipsized line
 * that opens a detail screen when tapped, a shortened view with a toggle, or plain text with no
 * toggle. The toggle state is kept on the Bean under SHOW_CATOGERY and SHOW_NUM, so binding the
 * same Bean again restores it.
 */
package com.melmeza.cochat.moments.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.cochat.ui.activity.TextDetailActivity;
import com.melmeza.echat.R;

import java.util.List;

public class MomentsBaseAdapter extends ArrayAdapter<Bean>
{
	protected Context context;

	/**
	 * Collapsed line limit for medium-length text, read from an integer resource.
	 */
	protected int maxLine;

	/**
	 * Threshold, read from an integer resource: text with at least this many lines is cut to a
	 * single line.
	 */
	protected int tenLine;

	private static final String SHOW_CATOGERY = "SHOW_CATOGERY";

	private static final String SHOW_NUM = "SHOW_NUM";

	private static final String LINE = "LINE";

	private static final String CLICK = "CLICK";

	public MomentsBaseAdapter(Context context, int resource, List<Bean> objects)
	{
		super(context, resource, objects);
		this.context = context;
		maxLine = context.getResources().getInteger(
				R.integer.moments_text_maxline);
		tenLine = context.getResources().getInteger(R.integer.moments_text_ten);
	}

	/**
	 * Counts wrapped lines by laying the text out offscreen with the TextView's own paint.
	 */
	protected int calLines(TextView tv, String content)
	{
		int winWidth = DensityUtil.getWindowWidth(context);
		// The text is assumed to span the window minus 77dp; for example, a 1080px window at
		// density 3 leaves 1080 - 231 = 849px.
		int viewWidth = winWidth - DensityUtil.dip2px(context, 77);
		TextPaint paint = tv.getPaint();
		StaticLayout layout = new StaticLayout(content, paint,
				viewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		return layout.getLineCount();
	}
	
	
	protected void dealWithContent(final TextView content, final TextView more,
			final Bean feedBean, int lines)
	{
		// Zero means not yet measured, so only the first count is stored and later counts are
		// ignored.
		if (feedBean.getInt(LINE)==0)
		{
			feedBean.set(LINE, lines);
		}
		final int line = feedBean.getInt(LINE);
		// For example, with tenLine 10 and maxLine 6: 12 lines gives the single-line case, 8 gives
		// the toggle case and 4 gives plain text.
		if (line >= tenLine)
		{
			content.setMaxLines(1);
			content.setEllipsize(TextUtils.TruncateAt.END);
			content.setBackgroundColor(context.getResources().getColor(
					R.color.common_bg));
			more.setVisibility(View.GONE);
			// CLICK decides whether tapping the text opens the detail screen.
			feedBean.set(CLICK, true);
		}
		else if (line < tenLine && line > maxLine)
		{
			// State 2 means expanded, so a re-bound row keeps the line count saved at the last
			// toggle.
			if (feedBean.getInt(SHOW_CATOGERY)==2)
			{ // 收起
				content.setMaxLines(feedBean.getInt(SHOW_NUM));
				more.setText(context.getResources().getString(
						com.melmeza.base.R.string.shouqi_text));
			}
			else
			{
				content.setMaxLines(maxLine);
				more.setText(context.getResources().getString(
							com.melmeza.base.R.string.whole_text));
			}
			content.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
			more.setVisibility(View.VISIBLE);
			feedBean.set(CLICK, false);
		}
		else
		{
			content.setMaxLines(maxLine);
			content.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
			more.setVisibility(View.GONE);
			feedBean.set(CLICK, false);
		}
		
		
		// Cycles the state: 0 (never toggled) and 1 (collapsed) both go to 2 with all LINE rows
		// shown, and 2 goes back to 1 at maxLine.
		more.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (feedBean.getInt(SHOW_CATOGERY)==0)
				{
					feedBean.set(SHOW_CATOGERY, 2);
					feedBean.set(SHOW_NUM, feedBean.getInt(LINE));
					more.setText(context.getResources().getString(
							com.melmeza.base.R.string.shouqi_text));
					content.setMaxLines(feedBean.getInt(LINE));
				}
				else if (feedBean.getInt(SHOW_CATOGERY)==2)
				{
					content.setMaxLines(maxLine);
					feedBean.set(SHOW_CATOGERY, 1);
					feedBean.set(SHOW_NUM, maxLine);
					more.setText(context.getResources().getString(
							com.melmeza.base.R.string.whole_text));
				}
				else
				{
					content.setMaxLines(feedBean.getInt(LINE));
					feedBean.set(SHOW_CATOGERY, 2);
					feedBean.set(SHOW_NUM, feedBean.getInt(LINE));
					more.setText(context.getResources().getString(
							com.melmeza.base.R.string.shouqi_text));
				}
			}
		});

		content.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the single-line case sets CLICK to true.
				if (feedBean.getBoolean(CLICK))
				{
					context.startActivity(new Intent(context, TextDetailActivity.class)
					.putExtra("text", content.getText().toString()));
				}
			}
		});
	}
}
