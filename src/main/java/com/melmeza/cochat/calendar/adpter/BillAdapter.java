/*
 * Shows an expandable list in which each group is a header string from groups and its children are
 * the Beans stored under that same string in children. Both structures are read on every call and
 * never copied, so any change by the caller must be followed by a data-set notification. Group
 * rows come from row_time. Child rows are built by wrapping each Bean in an RHCalendar, setting
 * its times for that day, and handing it to CalendarBody.
 */
package com.melmeza.cochat.calendar.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.calendar.manager.CalendarManager;

import java.util.HashMap;
import java.util.List;

/**
 * Calendar entries grouped by day: each group is a header string from groups, its children are
 * the Beans stored under that string; a child row is built by CalendarBody.
 */
public class BillAdapter extends BaseExpandableListAdapter {

    /**
     * Group order and positions come from this list; each entry must also be a key of children.
     */
    private List<String> groups;
    /**
     * Maps a group header to its entries; getChildrenCount and getChild look up the header first
     * and then index into the list found.
     */
    private HashMap<String, List<Bean>> children;
    private Context context;

    public BillAdapter(List<String> groups, HashMap<String, List<Bean>> children, Context context) {
        this.groups = groups;
        this.children = children;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in children yields a null list here.
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just the positions, so they change when groups are inserted or removed.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the row's own root layout parameters are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_time, null);
        }
        String header = groups.get(groupPosition);
        TextView textView = (TextView) convertView.findViewById(R.id.row_time);
        textView.setText(header);
        // Today's group is shown in blue, the other days in gray.
        String strToday = DateUtils.longToStr(System.currentTimeMillis(), "yyyy-MM-dd");
        // The match is a prefix test: a header such as "2020-01-05 Sunday" is shown as today when
        // today formats as "2020-01-05".
        if (header.startsWith(strToday)) {
            textView.setTextColor(context.getResources().getColor(R.color.blue_normal));
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.gray_9));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Bean bean = (Bean) getChild(groupPosition, childPosition);
        // The row's holder (CalendarBody.UserViewHolder) is its tag, which subclasses read.
        RHCalendar rhCalendar = new RHCalendar(bean);
        // The day's times of the entry, as the other calendar lists set them (the group header starts with yyyy-MM-dd).
        CalendarManager.setShowTime(rhCalendar, groups.get(groupPosition));
        // The group header is passed on as well, so the row is drawn for the day it is listed
        // under.
        return CalendarBody.getInstance(rhCalendar).getView(context, convertView, groups.get(groupPosition));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
