/*
 * Each row is a SwipeRow: a HorizontalScrollView holding a frame as wide as the list followed by
 * fixed-width buttons, so scrolling left reveals the buttons. getView reuses a SwipeRow passed as
 * convertView, stores the position in it, scrolls it shut, lets the subclass fill the frame
 * through getView2, and then shows or hides the buttons from type. On release a row snaps fully
 * open or shut, depending on how far it was dragged. Taps go to clickItem, longClickItem,
 * clickDelete or clickRemove with the row's stored position.
 */
package com.melmeza.cochat.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;

import java.util.List;

/**
 * List adapter whose rows slide left to show action buttons: type 1 shows delete, type 2 no
 * buttons, type 3 move and delete. Subclasses fill the row's content in getView2 and call setType
 * there for that row.
 */
public abstract class LeftDelteAdapter extends BaseArrayAdapter<Bean> {
    private final int resource;
    private final LayoutInflater inflater;
    private final int buttonWidth;
    /**
     * getView reads this right after getView2, so a value set there applies to that row and stays
     * in force for later rows until it is set again. Starts at 3.
     */
    private int type = 3;

    public LeftDelteAdapter(Activity activity, int resource, List<Bean> objects) {
        super(activity, resource, objects);
        this.resource = resource;
        this.inflater = LayoutInflater.from(activity);
        // 70 dp in pixels, so each button is 140 px wide on a density-2 screen.
        this.buttonWidth = (int) (70 * activity.getResources().getDisplayMetrics().density);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Label of the delete button. It is read only when a SwipeRow is created, so an overriding
     * value reaches only new rows.
     */
    protected String settvDelstr() {
        return "删除";
    }

    protected abstract String settvMoveOut();

    public abstract void getView2(int position, View convertView, ViewGroup parent, ViewGroup container);

    public abstract void clickItem(View view, int position);

    public abstract void longClickItem(View view, int position);

    public abstract void clickDelete(int position);

    public abstract void clickRemove(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeRow row;
        if (convertView instanceof SwipeRow) {
            row = (SwipeRow) convertView;
        } else {
            row = new SwipeRow(getContext());
            // The subclass layout is inflated into the frame once per new row; reused rows keep
            // it, so getView2 must set all of its content again.
            inflater.inflate(resource, row.container, true);
        }
        // The position is stored per row because recycled rows show other items; the listeners
        // read it at click time.
        row.position = position;
        // A recycled row may still be open, so it is shut before reuse.
        row.scrollTo(0, 0);
        getView2(position, row, parent, row.container);
        row.tvMove.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
        row.tvDel.setVisibility(type == 1 || type == 3 ? View.VISIBLE : View.GONE);
        return row;
    }

    /** One row: the content as wide as the list, then the buttons, scrolled sideways. */
    private class SwipeRow extends HorizontalScrollView {
        final FrameLayout container;
        final TextView tvMove;
        final TextView tvDel;
        int position;

        SwipeRow(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.HORIZONTAL);
            container = new FrameLayout(context);
            tvMove = button(context, settvMoveOut(), Color.GRAY);
            tvDel = button(context, settvDelstr(), Color.RED);
            // The zero width is replaced in onMeasure by the row's own width, so the content fills
            // the row and the buttons start just past its right edge.
            content.addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(tvMove, new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(tvDel, new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(content);
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an open row shuts the row instead of clicking the item.
                    if (getScrollX() > 0) {
                        smoothScrollTo(0, 0);
                    } else {
                        clickItem(v, position);
                    }
                }
            });
            container.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longClickItem(v, position);
                    return true;
                }
            });
            tvDel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row shuts at once, without animation, before the callback runs.
                    scrollTo(0, 0);
                    clickDelete(position);
                }
            });
            tvMove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollTo(0, 0);
                    clickRemove(position);
                }
            });
        }

        private TextView button(Context context, String text, int color) {
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(color);
            return tv;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Set before the superclass measures, so every pass uses the current width; a list 720
            // px wide gives a 720 px frame.
            container.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean handled = super.onTouchEvent(ev);
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // With both buttons at 140 px the open width is 280, so a release past 140 opens
                // the row fully and anything less shuts it. Hidden buttons count as 0, so a type 2
                // row always snaps shut.
                int buttons = (tvMove.getVisibility() == VISIBLE ? buttonWidth : 0)
                        + (tvDel.getVisibility() == VISIBLE ? buttonWidth : 0);
                smoothScrollTo(getScrollX() > buttons / 2 ? buttons : 0, 0);
                return true;
            }
            return handled;
        }
    }
}
