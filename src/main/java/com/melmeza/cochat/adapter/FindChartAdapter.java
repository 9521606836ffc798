/*
 * Shows the results of a chat search, each row with an avatar, a name and the message with the key
 * word marked. The adapter keeps its own copy of the results, which refreshSourceMap replaces. A
 * tap hands the row's item to the host activity when that activity implements OnResultListener.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.KeywordUtil;
import com.melmeza.echat.R;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat messages found by a search in one conversation: avatar, name and the message with the key
 * word marked. A tap on a row goes to the OnResultListener.
 */
public class FindChartAdapter extends BaseAdapter {
    /**
     * ARGB colour handed to KeywordUtil for the matched part of the text.
     */
    private static final int KEYWORD_COLOR = 0xff2e9e5b;

    public interface OnResultListener {
        void onclick(FullTextSerachInterface item);
    }

    private final Activity activity;
    /**
     * The adapter's own list, filled by copying, so later changes to the caller's list are not
     * seen until refreshSourceMap.
     */
    private final List<FullTextSerachInterface> list = new ArrayList<FullTextSerachInterface>();
    private String keyWord;

    public FindChartAdapter(Activity activity, List<FullTextSerachInterface> list) {
        this.activity = activity;
        this.list.addAll(list);
    }

    public void setKeyWord(String keyWord) {
        // Does not redraw; the new word shows at the next bind, for example after
        // refreshSourceMap.
        this.keyWord = keyWord;
    }

    /** Shows a copy of the given results. */
    public void refreshSourceMap(List<FullTextSerachInterface> results) {
        list.clear();
        list.addAll(results);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FullTextSerachInterface getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_find_chat_record, null);
        }
        final FullTextSerachInterface item = getItem(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.find_chat_avatar);
        TextView name = (TextView) convertView.findViewById(R.id.find_chat_name);
        TextView content = (TextView) convertView.findViewById(R.id.find_chat_content);
        // The avatar loads through the shared ImageLoaderService, with image options built from
        // the item's name.
        ImageLoaderService.getInstance().displayImage(item.getImageUrl(), avatar,
                ImagebaseUtils.getUserImageOptions(item.getName(), avatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        name.setText(item.getName());
        content.setText(KeywordUtil.matcherSearchTitle(KEYWORD_COLOR, item.getContent(), keyWord));
        // A new listener is set on every bind so that a reused row taps through to its current
        // item, which is captured as the final local.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing when the host activity does not implement OnResultListener.
                if (activity instanceof OnResultListener) {
                    ((OnResultListener) activity).onclick(item);
                }
            }
        });
        return convertView;
    }
}
