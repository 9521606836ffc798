/*
 * Lists countries with their dialing codes and serves the letter sidebar through SectionIndexer.
 * The list must already be sorted by its "header" letter, because both the visible letter headings
 * and the section maps rely on equal letters being next to each other. getSections builds the two
 * maps that getPositionForSection and getSectionForPosition read.
 */
package com.melmeza.cochat.adapter;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Countries with their dialing codes, sorted by the first letter of the name ("header"); the
 * letter is shown above the first country of each letter and serves the letter sidebar.
 */
public class CountrySortAdapter extends BaseArrayAdapter<Bean> implements SectionIndexer {
    private SparseIntArray positionOfSection;
    private SparseIntArray sectionOfPosition;

    public CountrySortAdapter(Activity activity, int resource, List<Bean> objects) {
        super(activity, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
        }
        Bean bean = getItem(position);
        TextView header = (TextView) convertView.findViewById(R.id.country_header);
        String letter = bean.getStr("header");
        // A row shows its letter only when it is the first row or its letter differs from the row
        // above; with letters A, A, B the heading appears on rows 0 and 2.
        if (position == 0 || !letter.equals(getItem(position - 1).getStr("header"))) {
            header.setVisibility(View.VISIBLE);
            header.setText(letter);
        } else {
            header.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.country_name)).setText(bean.getStr("country"));
        ((TextView) convertView.findViewById(R.id.country_number)).setText("+" + bean.getStr("number"));
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // Both maps are rebuilt on every call. For letters A, A, B the sections are [A, B],
        // positionOfSection is {0→0, 1→2}, and sectionOfPosition is {0→0, 1→0, 2→1}.
        positionOfSection = new SparseIntArray();
        sectionOfPosition = new SparseIntArray();
        List<String> sections = new ArrayList<String>();
        for (int i = 0; i < getCount(); i++) {
            String letter = getItem(i).getStr("header");
            if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(letter)) {
                sections.add(letter);
                positionOfSection.put(sections.size() - 1, i);
            }
            sectionOfPosition.put(i, sections.size() - 1);
        }
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // SparseIntArray.get gives 0 for a key that is not present.
        return positionOfSection.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionOfPosition.get(position);
    }
}
