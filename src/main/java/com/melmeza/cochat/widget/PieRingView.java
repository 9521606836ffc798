/*
 * Ring chart that shows a single percentage: setRingBlockNum parses a string such as "35%" into
 * two slices, the value and the remainder, and shows the original string as the centre text. init
 * runs once per constructor; it starts an animation and fixes the chart's rotation so user touches
 * cannot turn it.
 */
package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.echat.R;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.PieChartView;

public class PieRingView extends PieChartView {
    /**
     * Slice count, but only cases 0 and 1 build a slice, so raising it adds nothing.
     */
    private int num = 2;

    public PieRingView(Context context) {
        super(context);
        init();
    }

    public PieRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        // Loaded through the application instance's context and started during construction,
        // before the view is attached.
        Animation animation = AnimationUtils.loadAnimation(EChatApp.getInstance().getBaseContext(), R.anim.pie_rotate_sacle);
        startAnimation(animation);
        // Rotation is set to 270 degrees without animation and then locked against touch.
        setChartRotation(270, false);
        setChartRotationEnabled(false);
        animation.setFillAfter(false);
        setCircleFillRatio(0.9f);
        setViewportCalculationEnabled(true);
    }

    /**
     * 值格式范围是"0%-100%"
     */
    public void setRingBlockNum(String name) {
        // Takes the text before the first '%': "35%" gives 0.35 and a remainder of 0.65. Input
        // without '%' makes substring throw, and non-numeric text throws NumberFormatException.
        String nowStr = name.substring(0, name.indexOf("%"));
        float nowFloat = new Float(nowStr) / 100;
        float leavFloat = 1 - nowFloat;
        List<SliceValue> values = new ArrayList<>();
        // Slice 0 is the value and slice 1 is the remainder, each with its own colour resource.
        for (int i = 0; i < num; i++) {
            switch (i) {
                case 0:
                    SliceValue sliceValue = new SliceValue(nowFloat, getResources().getColor(R.color.flow_ring_first));
                    values.add(sliceValue);
                    break;
                case 1:
                    SliceValue sliceValue1 = new SliceValue(leavFloat, getResources().getColor(R.color.flow_ring_second));
                    values.add(sliceValue1);
                    break;
            }
        }
        // A new PieChartData is built on each call, so earlier settings and slices are not kept.
        PieChartData data = new PieChartData(values);
        //不显示数值
        data.setHasLabels(false);
        //同上 默认不显示
        data.setHasLabelsOnlyForSelected(false);
        //比例缩放中心外面是否显示数值，和具体的设置数值显示在中间的线有关。
        data.setHasLabelsOutside(true);
        //是否显示中间圆圈
        data.setHasCenterCircle(true);
        //中间圈占总饼图的比例。在父容器中增加这个比例会减小饼图宽度
        data.setCenterCircleScale(.7f);
        //用来设置数值背景
        data.setValueLabelBackgroundColor(Color.TRANSPARENT);
        data.setValueLabelBackgroundEnabled(false);
        //设置数值颜色
        data.setValueLabelsTextColor(Color.BLACK);
        //分割线宽度
        data.setSlicesSpacing(1);
        //饼图的百分比前面文字（和setHasCenterCircle(true)结合使用，设置为饼图的中心）主要用于显示百分比
        data.setCenterText1(name);
        //设置百分比文字的大小
        data.setCenterText1FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity, (int) getResources().getDimension(R.dimen.pie_text1_size)));
        //设置百分比的颜色
        data.setCenterText1Color(Color.RED);
        // Replaces the chart's data, so calling this again redraws with the new value.
        setPieChartData(data);
    }

}
