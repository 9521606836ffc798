/*
 * Feeds a ListView with the hits of one SearchType, fixed at construction. It shows the caller's
 * list as given, with no title or read-more entries. getView chooses the layout from the adapter's
 * type rather than each item's, and highlights name and content with the keyword set through
 * setKeyWords. Tapping a row hands its item to the hosting context when it implements
 * OnResultListener, and refreshSourceMap swaps in a new list and redraws.
 */
package com.melmeza.cochat.fullsearch.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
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
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;

import java.util.ArrayList;
import java.util.List;

public class FullSearchMoreAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Holds the caller's list reference, not a copy. The initial empty list is replaced by the
     * constructor and again by refreshSourceMap.
     */
    private List<FullTextSerachInterface> resultList = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Selects the layout for every row. getView branches on this value, not on each item's type.
     */
    private FullTextSerachInterface.SearchType type;
    /**
     * Null until setKeyWords is called and passed to the highlighter on every bind. Set it before
     * the list is first drawn, or redraw afterwards.
     */
    private String keyWords;
    private int keyWordsColor = EChatApp.getInstance().getApplicationContext().getResources().getColor(R.color.clear_green);

    public FullSearchMoreAdapter(Activity mContext, List<FullTextSerachInterface> resultList, FullTextSerachInterface.SearchType type) {
        this.mContext = mContext;
        this.inflater = LayoutInflater.from((Context) mContext);
        this.resultList = resultList;
        this.type = type;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Object getItem(int i) {
        return resultList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public int getViewTypeCount() {
        // Must stay above 5, the largest code getItemViewType returns.
        return FullTextSerachInterface.SearchType.values().length;
    }

    /**
     * FRIENDS, GROUP and APP map to 0 to 2 and MSG to 5. Any other type returns -1, which ListView
     * does not recycle.
     */
    @Override
    public int getItemViewType(int position) {
        switch (resultList.get(position).getSearchType()) {
            case FRIENDS:
                return 0;
            case GROUP:
                return 1;
            case APP:
                return 2;
            case MSG:
                return 5;
        }
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder2 holder2;
        ViewHolder3 holder3;
        ViewHolder4 holder4;
        ViewHolder6 holder6;
        final FullTextSerachInterface item = resultList.get(position);
        // Every row is bound with the layout of the adapter's type, even if an item reports
        // another type. Only FRIENDS, GROUP, APP and MSG have branches here.
        switch (type) {
            case FRIENDS:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_fullsearch_friend_content, viewGroup, false);
                    holder2 = new ViewHolder2();
                    holder2.img_avater = convertView.findViewById(R.id.avater);
                    holder2.tv_name = convertView.findViewById(R.id.name);
                    convertView.setTag(holder2);
                } else {
                    holder2 = (ViewHolder2) convertView.getTag();
                }
                // Friend avatar options come from the name and a build-configured count. Group and
                // app rows use fixed option sets, and message rows use none.
                ImageLoaderService.getInstance().displayImage(item.getImageUrl(),
                        holder2.img_avater, ImagebaseUtils.getUserImageOptions(item.getName(),
                                holder2.img_avater, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
                // Highlights matches of keyWords in the name with the shared highlight colour.
                holder2.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),keyWords));
                break;
            case GROUP:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_fullsearch_group_content, viewGroup, false);
                    holder3 = new ViewHolder3();
                    holder3.img_avater = convertView.findViewById(R.id.avater);
                    holder3.tv_name = convertView.findViewById(R.id.name);
                    holder3.tv_content = convertView.findViewById(R.id.message);
                    convertView.setTag(holder3);
                } else {
                    holder3 = (ViewHolder3) convertView.getTag();
                }
                ImageLoaderService.getInstance().displayImage(item.getImageUrl(), holder3.img_avater,
                        ImagebaseUtils.getGroupImageOptions(), ImageLoaderParam.getIconImageParam());
                holder3.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),keyWords));
                holder3.tv_content.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getContent(),keyWords));
                break;
            case APP:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_fullsearch_app_content, viewGroup, false);
                    holder4 = new ViewHolder4();
                    holder4.img_avater = convertView.findViewById(R.id.avater);
                    holder4.tv_name = convertView.findViewById(R.id.name);
                    convertView.setTag(holder4);
                } else {
                    holder4 = (ViewHolder4) convertView.getTag();
                }
                ImageLoaderService.getInstance().displayImage(item.getImageUrl(), holder4.img_avater,
                        ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
                holder4.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),keyWords));
                break;
            case MSG:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_fullsearch_group_content, viewGroup, false);
                    holder6 = new ViewHolder6();
                    holder6.img_avater = convertView.findViewById(R.id.avater);
                    holder6.tv_name = convertView.findViewById(R.id.name);
                    holder6.tv_content = convertView.findViewById(R.id.message);
                    convertView.setTag(holder6);
                } else {
                    holder6 = (ViewHolder6) convertView.getTag();
                }
                ImageLoaderService.getInstance().displayImage(item.getImageUrl(), holder6.img_avater,
                        ImageLoaderParam.getIconImageParam());

                holder6.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),keyWords));
                holder6.tv_content.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getContent(),keyWords));
                break;
        }
        // Rebinds the click listener on each call, so a recycled row reports the item now at its
        // position.
        initListener(item, convertView);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    /**
     * Takes effect on the next bind, so call notifyDataSetChanged to restyle rows already on
     * screen.
     */
    public void setKeyWords(String keyWords){
        this.keyWords = keyWords;
    }


    /**
     * TITLE items and null views get no listener. Otherwise the item goes to the context only if
     * it implements this adapter's OnResultListener, which is a separate interface from
     * FullSearchAdapter.OnResultListener.
     */
    public void initListener(final FullTextSerachInterface item, View convertView) {
        if (item.getSearchType() == FullTextSerachInterface.SearchType.TITLE || convertView == null) {
            return;
        }

        if (mContext instanceof OnResultListener) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OnResultListener) mContext).onclick(item);
                }
            });
        }
    }

    public interface OnResultListener {
        void onclick(FullTextSerachInterface item);
    }

    /**
     * Shows the caller's new list reference and redraws. The adapter's type and keyword stay
     * unchanged.
     */
    public void refreshSourceMap(List<FullTextSerachInterface> resultList) {
        this.resultList = resultList;
        notifyDataSetChanged();
    }

    /**
     * Holders cache one layout's child views in the row's tag, and each getView branch casts the
     * tag back to its own class.
     */
    class ViewHolder2 {
        ImageView img_avater;
        TextView tv_name;
    }

    class ViewHolder3 {
        ImageView img_avater;
        TextView tv_name;
        TextView tv_content;
    }

    class ViewHolder4 {
        ImageView img_avater;
        TextView tv_name;
    }

    class ViewHolder6 {
        ImageView img_avater;
        TextView tv_name;
        TextView tv_content;
    }
}
