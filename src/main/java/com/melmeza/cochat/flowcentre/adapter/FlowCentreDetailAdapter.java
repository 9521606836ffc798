/*
 * Lists FlowCentreDetailBean rows with the same row layout and holder recycling as the generic
 * menu adapter, and adds SectionIndexer support keyed by each item's SIDE_LETTER value.
 * getSections builds the section list from the displayed items and fills sectionMap. The other two
 * indexer methods only read that map, so getSections must run before them.
 */
package com.melmeza.cochat.flowcentre.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.flowcentre.bean.FlowCentreDetailBean;

import java.util.ArrayList;
import java.util.List;

public class FlowCentreDetailAdapter extends BaseArrayAdapter implements SectionIndexer {

    private SparseIntArray sectionMap;

    public FlowCentreDetailAdapter(Activity activity, List<FlowCentreDetailBean> dataList) {
        super(activity, 1, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_fcdetail, null);
            holder = new ViewHolder();
            holder.tv_work = (TextView) convertView.findViewById(R.id.tv_work);
            holder.tv_app_form = (TextView) convertView.findViewById(R.id.tv_app_form);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FlowCentreDetailBean detailBean = (FlowCentreDetailBean) getItem(position);
        getItem(position);

        holder.tv_work.setText(detailBean.getMenuTitle());

        holder.tv_app_form.setText(detailBean.getMenuDesc());

        return convertView;
    }


    @Override
    public Object[] getSections() {
        // Sections are the distinct SIDE_LETTER values in order of first appearance, and
        // sectionMap maps each section index to the position where that letter first appears.
        // Example: letters A, A, B, C, C give sections A, B, C and the map 0→0, 1→2, 2→3.
        sectionMap = new SparseIntArray();
        List<String> stringList = new ArrayList<>();
        List<FlowCentreDetailBean> list = getDisplayList();
        for (int i = 0; i < list.size(); i++) {
            String letterTag = list.get(i).getStr("SIDE_LETTER");
            if (!stringList.contains(letterTag)) {
                stringList.add(letterTag);
                sectionMap.put(stringList.indexOf(letterTag), i);
            }
        }
        return stringList.toArray(new String[stringList.size()]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // SparseIntArray.get returns 0 for a key with no entry, so an unknown section index gives
        // position 0.
        return sectionMap.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        List<FlowCentreDetailBean> list = getDisplayList();
        String letterTag = list.get(position).getStr("SIDE_LETTER");
        // Finds the first item carrying this position's letter, then returns the section whose
        // start is that item. Example with A, A, B, C, C: position 4 has C, the first C is at 3,
        // and value 3 is stored under key 2, so the result is section 2.
        for (int i = 0; i <= position; i++) {
            if (TextUtils.equals(letterTag, list.get(i).getStr("SIDE_LETTER"))) {
                int index = sectionMap.indexOfValue(i);
                return index >= 0 ? sectionMap.keyAt(index) : 0;
            }
        }
        return 0;
    }

    class ViewHolder {
        TextView tv_work;
        TextView tv_app_form;
    }
}
