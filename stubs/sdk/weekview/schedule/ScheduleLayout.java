// Stand-in for the week/month schedule view library (weekview.schedule.ScheduleLayout): a day grid (a month, or the
// week of the selected day) above a ScheduleListView. Tapping a day selects it; a sideways swipe turns to the next or
// previous month/week. Default view 1 shows the month, 0 the week.
package weekview.schedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import weekview.OnCalendarClickListener;

public class ScheduleLayout extends LinearLayout {
    private final DayGrid dayGrid;
    private final ScheduleListView listView;
    private final Calendar selected = Calendar.getInstance();
    private int defaultView;
    private OnCalendarClickListener listener;

    public ScheduleLayout(Context context) {
        this(context, null);
    }

    public ScheduleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dayGrid = new DayGrid(context);
        addView(dayGrid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout listParent = new RelativeLayout(context);
        listView = new ScheduleListView(context);
        listParent.addView(listView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(listParent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setDefaultView(int defaultView) {
        this.defaultView = defaultView;
        dayGrid.requestLayout();
        dayGrid.invalidate();
    }

    public int getDefaultView() {
        return defaultView;
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        this.listener = listener;
    }

    public ScheduleListView getSchedulerRecyclerView() {
        return listView;
    }

    /** Redraws the day grid. */
    public void refreshTaskHint() {
        dayGrid.invalidate();
    }

    private boolean isMonthView() {
        return defaultView == 1;
    }

    /** First day shown: the Sunday on or before the 1st of the month, or of the selected day's week. */
    private Calendar firstShownDay() {
        Calendar c = (Calendar) selected.clone();
        if (isMonthView()) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        return c;
    }

    private int rows() {
        if (!isMonthView()) {
            return 1;
        }
        Calendar first = (Calendar) selected.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int cells = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + selected.getActualMaximum(Calendar.DAY_OF_MONTH);
        return (cells + 6) / 7;
    }

    private void turnPage(int direction) {
        if (isMonthView()) {
            selected.set(Calendar.DAY_OF_MONTH, 1);
            selected.add(Calendar.MONTH, direction);
        } else {
            selected.add(Calendar.DAY_OF_MONTH, 7 * direction);
        }
        dayGrid.requestLayout();
        dayGrid.invalidate();
        if (listener != null) {
            listener.onPageChange(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                    selected.get(Calendar.DAY_OF_MONTH));
            listener.onClickDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                    selected.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void selectCell(int row, int column) {
        Calendar c = firstShownDay();
        c.add(Calendar.DAY_OF_MONTH, row * 7 + column);
        if (isMonthView() && c.get(Calendar.MONTH) != selected.get(Calendar.MONTH)) {
            return;
        }
        selected.setTimeInMillis(c.getTimeInMillis());
        dayGrid.invalidate();
        if (listener != null) {
            listener.onClickDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
    }

    private class DayGrid extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int rowHeight;
        private final GestureDetector detector;

        DayGrid(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            rowHeight = (int) (44 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(14 * density);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    selectCell((int) (e.getY() / rowHeight), (int) (e.getX() * 7 / Math.max(getWidth(), 1)));
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                        return false;
                    }
                    turnPage(velocityX < 0 ? 1 : -1);
                    return true;
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rowHeight * rows());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Calendar c = firstShownDay();
            float cellWidth = getWidth() / 7f;
            int rows = rows();
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < 7; column++) {
                    boolean inMonth = !isMonthView() || c.get(Calendar.MONTH) == selected.get(Calendar.MONTH);
                    boolean isSelected = c.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
                            && c.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR);
                    float cx = cellWidth * column + cellWidth / 2;
                    float cy = rowHeight * row + rowHeight / 2f;
                    if (isSelected) {
                        paint.setColor(Color.rgb(0x1e, 0x90, 0xff));
                        canvas.drawCircle(cx, cy, rowHeight / 2.5f, paint);
                    }
                    paint.setColor(isSelected ? Color.WHITE : inMonth ? Color.DKGRAY : Color.LTGRAY);
                    canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), cx,
                            cy - (paint.descent() + paint.ascent()) / 2, paint);
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }
}
