/*
 * Feeds a RecyclerView calendar from one list of DayList entries, in which every index found in
 * headerPositions is a month heading and every other index is a day. Both kinds use TextHolder and
 * are bound from the same entry: headings use its year and month, and days use its day and flags.
 * Text colour marks weekends and holidays and whether the day has records, and the background
 * marks the chosen day.
 */
package com.melmeza.cochat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmeza.echat.R;
import com.melmeza.function.common.DayList;

import java.util.ArrayList;

/**
 * Cells of the find-by-date calendar: a month heading at each position in headerPositions, else a
 * day. Days with records are dark (the chosen one highlighted), days without are grey; weekends
 * and holidays are red.
 */
public class CalenderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DAY = 1;

    private final Context context;
    private final ArrayList<DayList> days;
    private final ArrayList<Integer> headerPositions;

    public CalenderRecyclerAdapter(Context context, ArrayList<DayList> days, ArrayList<Integer> headerPositions) {
        this.context = context;
        this.days = days;
        this.headerPositions = headerPositions;
    }

    @Override
    public int getItemViewType(int position) {
        // ArrayList.contains scans headerPositions on every call, and onBindViewHolder calls this
        // again to tell the two kinds apart.
        return headerPositions.contains(position) ? TYPE_HEADER : TYPE_DAY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.item_calender_header : R.layout.item_calender_day;
        return new TextHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // days needs an entry at every position, headings included, because a heading reads its
        // year and month from that entry.
        DayList day = days.get(position);
        TextView text = ((TextHolder) holder).text;
        if (getItemViewType(position) == TYPE_HEADER) {
            text.setText(context.getString(R.string.ui6_year_month, day.year, day.month));
            return;
        }
        text.setText(day.day);
        if (day.isSunday || day.isSaturday || day.isHoliday) {
            // Text colour and background are set on every bind because a recycled holder keeps the
            // colours of the day it showed before.
            text.setTextColor(day.isHaveData ? Color.RED : Color.rgb(0xf0, 0xa0, 0xa0));
        } else {
            text.setTextColor(day.isHaveData ? Color.BLACK : Color.LTGRAY);
        }
        text.setBackgroundColor(day.isChooseItem ? Color.rgb(0xdc, 0xe6, 0xff) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.item_calender_text);
        }
    }
}
