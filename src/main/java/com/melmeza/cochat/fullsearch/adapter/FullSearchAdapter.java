/*
 * Feeds a ListView of search hits grouped into sections. listToMap turns the flat result list
 * into, per SearchType, a title entry, at most three hits and a read-more entry, then flattens the
 * groups into resultList in SearchType declaration order. getItemViewType and getView pick a
 * layout and holder per entry, and title and read-more rows label themselves from the hit next to
 * them. Name and content text is highlighted with the keyword held by the hosting
 * FullTextSerachActivity. Taps on rows other than titles go to the host when it implements
 * OnResultListener, and refreshSourceMap rebuilds the sections and redraws.
 */
package com.melmeza.cochat.fullsearch.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.KeywordUtil;
import com.melmeza.cochat.fullsearch.SearchFullText;
import com.melmeza.cochat.fullsearch.activity.FullTextSerachActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface.SearchType;
import com.melmeza.function.fullsearch.interfaces.ReadMoreFullText;
import com.melmeza.function.fullsearch.interfaces.TitleFullText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FullSearchAdapter extends BaseAdapter {
    private Activity mContext;
    /**
     * Flattened entries in display order. getCount, getItem, getItemViewType and getView read only
     * this list, and listToMap rebuilds it in place.
     */
    private ArrayList<FullTextSerachInterface> resultList = new ArrayList<>();
    /**
     * Per-type groups used while building resultList. The map is kept between rebuilds but cleared
     * at the start of each one, so it never carries entries from an earlier result list.
     */
    private Map<SearchType, ArrayList<FullTextSerachInterface>> resultMap;
    private LayoutInflater inflater;
    /**
     * Colour for matched keywords, read once from application resources when the adapter is
     * created.
     */
    private int keyWordsColor = EChatApp.getInstance().getApplicationContext().getResources().getColor(R.color.clear_green);

    /**
     * The list passed in is not kept. Its items are regrouped into resultList, and a null list
     * leaves the adapter empty.
     */
    public FullSearchAdapter(Activity mContext, List<FullTextSerachInterface> resultList) {
        this.mContext = mContext;
        this.inflater = LayoutInflater.from(mContext);
        listToMap(resultList);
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


    /**
     * Must exceed 5, the largest code getItemViewType returns. SearchType has at least seven
     * constants, so this count is at least nine.
     */
    @Override
    public int getViewTypeCount() {
        return SearchType.values().length + 2;
    }

    /**
     * Each code stands for one layout and holder class, so a recycled convertView always carries
     * the tag class its getView branch casts to. GROUP and MSG share a layout but keep separate
     * codes. SEARCH and unmatched types return -1, which ListView treats as a type it does not
     * recycle.
     */
    @Override
    public int getItemViewType(int position) {
        switch (resultList.get(position).getSearchType()) {
            case TITLE:
                return 0;
            case FRIENDS:
                return 1;
            case GROUP:
                return 2;
            case APP:
                return 3;
            case READ_MORE:
                return 4;
            case MSG:
                return 5;
            case SEARCH:
                return -1;
        }
        return -1;
    }

    /**
     * Binds a row according to the entry's own SearchType. On first use each branch inflates a
     * layout and stores a holder in the view's tag, and later calls reuse that holder. Hit rows
     * cast the context to FullTextSerachActivity to read key_words, so the adapter must be hosted
     * by that activity or binding throws ClassCastException.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder1 holder1;
        ViewHolder2 holder2;
        ViewHolder3 holder3;
        ViewHolder4 holder4;
        ViewHolder6 holder6;
        Viewholder5 holder5;
        final FullTextSerachInterface item = resultList.get(position);
        switch (resultList.get(position).getSearchType()) {
            case TITLE:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_fullsearch_top, viewGroup, false);
                    holder1 = new ViewHolder1();
                    holder1.title = convertView.findViewById(com.melmeza.R.id.title);
                    holder1.top = convertView.findViewById(com.melmeza.R.id.top);
                    convertView.setTag(holder1);
                } else {
                    holder1 = (ViewHolder1) convertView.getTag();
                }
                if (position == 0) {
                    holder1.top.setVisibility(View.GONE);
                } else {
                    holder1.top.setVisibility(View.GONE);
                }

                // A title is labelled from the entry after it. listToMap always places at least
                // one hit right after each title, so position + 1 stays in range and has the
                // section's type. Types without a case here leave the label text as it was.
                switch (resultList.get(position + 1).getSearchType()) {
                    case FRIENDS:
                        holder1.title.setText("联系人");
                        break;
                    case GROUP:
                        holder1.title.setText("群聊");
                        break;
                    case APP:
                        holder1.title.setText("应用");
                        break;
                    case MSG:
                        holder1.title.setText("沟通记录");
                        break;
                }
                break;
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
                // Friend avatar options are built from the display name and a build-configured
                // count, unlike the fixed option sets used for group and app rows.
                ImageLoaderService.getInstance().displayImage(item.getImageUrl(),
                        holder2.img_avater, ImagebaseUtils.getUserImageOptions(item.getName(),
                                holder2.img_avater, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
                // Highlights the part of the name that matches the activity's current keyword,
                // using keyWordsColor.
                holder2.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),((FullTextSerachActivity) mContext).key_words));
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
                holder3.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),((FullTextSerachActivity) mContext).key_words));
                holder3.tv_content.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getContent(),((FullTextSerachActivity) mContext).key_words));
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
                holder4.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),((FullTextSerachActivity) mContext).key_words));
                break;
            case READ_MORE:
                if (convertView == null) {
                    holder5 = new Viewholder5();
                    convertView = inflater.inflate(R.layout.item_fullsearch_more, viewGroup, false);
                    holder5.bottom = convertView.findViewById(com.melmeza.R.id.bottom);
                    convertView.setTag(holder5);
                } else {
                    holder5 = (Viewholder5) convertView.getTag();
                }
                // A read-more entry is labelled from the entry before it. listToMap only adds
                // read-more right after the third hit of its section, so position - 1 is in range
                // and has the section's type.
                switch (resultList.get(position - 1).getSearchType()) {
                    case FRIENDS:
                        holder5.bottom.setText("点击查看更多好友");
                        break;
                    case GROUP:
                        holder5.bottom.setText("点击查看更多群聊");
                        break;
                    case APP:
                        holder5.bottom.setText("点击查看更多应用");
                        break;
                    case MSG:
                        holder5.bottom.setText("点击查看更多沟通记录");
                        break;
                }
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
                // Message rows load the image with the icon parameters only, with no type-specific
                // option set.
                ImageLoaderService.getInstance().displayImage(item.getImageUrl(), holder6.img_avater,
                        ImageLoaderParam.getIconImageParam());

                holder6.tv_name.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getName(),((FullTextSerachActivity) mContext).key_words));
                holder6.tv_content.setText(KeywordUtil.matcherSearchTitle(keyWordsColor, item.getContent(),((FullTextSerachActivity) mContext).key_words));
                break;
            case SEARCH:
                // Inflated anew on every call, with convertView ignored. The row echoes the text
                // currently typed in the host's query field, and the null checks let it render
                // when the layout or the activity lacks those views.
                convertView = inflater.inflate(R.layout.row_search2, viewGroup, false);
                TextView person = convertView.findViewById(R.id.dept_item_person);
                if (person != null) {
                    EditText et = mContext.findViewById(R.id.query);
                    if (et != null) {
                        person.setText(et.getText().toString());
                    }
                }
                break;
        }

        // Runs after every bind, so a recycled row's click listener is replaced by one bound to
        // this position's item.
        initListener(item, convertView);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Title entries and null views get no listener. Other rows forward their item only when the
     * hosting context implements this adapter's OnResultListener; otherwise no listener is set.
     */
    public void initListener(final FullTextSerachInterface item, View convertView) {
        if (item.getSearchType() == SearchType.TITLE || convertView == null) {
            return;
        }

        if (mContext instanceof FullSearchAdapter.OnResultListener) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FullSearchAdapter.OnResultListener) mContext).onclick(item);
                }
            });
        }
    }

    /**
     * Implemented by the hosting activity to receive the entry behind a tapped row. This includes
     * read-more and search entries, not just hits.
     */
    public interface OnResultListener {
        void onclick(FullTextSerachInterface item);
    }

    /**
     * Replaces every row with sections rebuilt from the new flat list, then redraws. Passing null
     * clears the list.
     */
    public void refreshSourceMap(List<FullTextSerachInterface> resultList) {
        Log.i("dzw","refreshSourceMap()");
        listToMap(resultList);
        notifyDataSetChanged();
    }

    /**
     * Each holder class caches the child views of one row layout and lives in that row's tag.
     * getView casts the tag back to the class that matches the row's view type.
     */
    class ViewHolder1 {
        TextView title;
        TextView top;
    }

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

    class Viewholder5 {
        TextView bottom;
    }

    /**
     * Worked example: five FRIENDS hits and one GROUP hit. FRIENDS becomes title, hits 1 to 3,
     * read-more; the fourth hit is replaced by read-more and the fifth is skipped. GROUP becomes
     * title, hit. An empty but non-null list yields only the friends search entry.
     */
    private void listToMap(List<FullTextSerachInterface> search_list) {
        if (resultMap == null) {
            resultMap = new HashMap<>();
        }
        // Both collections are cleared before the null check, so a null list leaves no rows at
        // all, not even the search entry.
        resultMap.clear();
        resultList.clear();

        if (search_list == null) {
            return;
        }

        // Group by type: a title, up to three results, then a "read more" entry
        Iterator<FullTextSerachInterface> iterator = search_list.iterator();
        while (iterator.hasNext()) {
            FullTextSerachInterface i = iterator.next();
            // Groups are keyed by each hit's own type, and hits keep their input order within a
            // group.
            ArrayList<FullTextSerachInterface> fullTextSerachInterfaces = resultMap.get(i.getSearchType());
            if (fullTextSerachInterfaces == null) {
                fullTextSerachInterfaces = new ArrayList<FullTextSerachInterface>();
                fullTextSerachInterfaces.add(new TitleFullText());
                resultMap.put(i.getSearchType(), fullTextSerachInterfaces);
            }
            // Size 4 means title plus three hits, so the next hit is not shown and a read-more
            // entry tagged with its type is added instead. Size 5 means read-more is already
            // present, so any further hits of that type are discarded.
            if (fullTextSerachInterfaces.size() == 4) {
                ReadMoreFullText readMoreFullText = new ReadMoreFullText();
                readMoreFullText.setContentType(i.getSearchType());
                fullTextSerachInterfaces.add(readMoreFullText);
            }else if(fullTextSerachInterfaces.size() == 5) {

                continue;
            }else {
                fullTextSerachInterfaces.add(i);
            }
        }

        // Walking SearchType.values() sets the section order to enum declaration order, whatever
        // order the hits arrived in.
        for(SearchType em:FullTextSerachInterface.SearchType.values()){
            ArrayList<FullTextSerachInterface> list = resultMap.get(em);
            // A friends group without read-more (size 4 or less) gets a trailing search entry. A
            // group that already has read-more gets none.
            if(list != null&& em == FullTextSerachInterface.SearchType.FRIENDS){
                if(list.size() <= 4) {
                    list.add(new SearchFullText());
                }
            }
            // With no friend hits, the search entry forms a section by itself. This list is only
            // added to resultList and is not stored in resultMap.
            if(list== null&& em == FullTextSerachInterface.SearchType.FRIENDS){
                list = new ArrayList<>();
                list.add( new SearchFullText());
            }
            if(list != null){
                resultList.addAll(list);
            }
        }
    }
}
