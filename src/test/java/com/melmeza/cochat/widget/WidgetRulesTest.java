package com.melmeza.cochat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.melmeza.cochat.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

/** The app's own widgets: what they lay out and draw for a plain use. */
@RunWith(AppHost.class)
public class WidgetRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Two columns inside a padded grid are laid out as wide as they are measured, within the padding. */
    @Test
    public void gridColumnsKeepInsideThePadding() {
        GroupView grid = new GroupView(context);
        grid.setPadding(10, 0, 10, 0);
        grid.setColAmount(2);
        View first = new View(context);
        View second = new View(context);
        grid.addSubItems(first, second);
        grid.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 200, grid.getMeasuredHeight());
        assertEquals(first.getMeasuredWidth(), first.getWidth());
        assertEquals(second.getMeasuredWidth(), second.getWidth());
        assertEquals(200 - 10, second.getRight());
    }

    /** A watermark layout with no background still draws its text under its children. */
    @Test
    public void watermarkLayoutDrawsItsText() {
        FrameLayout parent = new FrameLayout(context);
        WaterMarkLinearLayout layout = new WaterMarkLinearLayout(context);
        parent.addView(layout, new FrameLayout.LayoutParams(300, 200));
        parent.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 300, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        parent.draw(canvas);
        assertEquals(1, Shadows.shadowOf(canvas).getTextHistoryCount());
    }
}
