/*
 * Turns each holder into a hellocharts SliceValue carrying its value, colour and label, then sets
 * a PieChartData built from them, with labels enabled. Each call replaces all slices shown before.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * Pie of the time each person spent on a flow, one coloured slice per person.
 */
public class FlowPieCakeView extends PieChartView {

    public static class PieDataHolder {
        int value;
        int color;
        String label;

        public PieDataHolder(int value, int color, String label) {
            this.value = value;
            this.color = color;
            this.label = label;
        }
    }

    public FlowPieCakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPieData(List<PieDataHolder> holders) {
        // The slices keep the order of the holder list.
        List<SliceValue> values = new ArrayList<SliceValue>();
        for (PieDataHolder holder : holders) {
            SliceValue slice = new SliceValue(holder.value, holder.color);
            slice.setLabel(holder.label);
            values.add(slice);
        }
        PieChartData data = new PieChartData(values);
        data.setHasLabels(true);
        setPieChartData(data);
    }
}
