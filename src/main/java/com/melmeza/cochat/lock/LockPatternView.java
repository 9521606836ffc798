/*
 * Tracks a finger across a 3x3 grid, adding each not-yet-selected cell it passes over to an
 * ordered pattern, and reports progress to an OnPatternListener. Touch handling fills pattern and
 * selected together. onDraw reads both, plus the last touch point, and displayMode picks the color
 * of the chosen dots and lines. A new touch always clears the previous pattern, and listeners
 * receive copies of the list, never the live one.
 */
package com.melmeza.cochat.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture lock: a 3x3 grid of points joined by dragging a finger; the joined cells are the pattern.
 */
public class LockPatternView extends View {

    /**
     * One point of the grid. toString() is its number 1-9 (row by row), so a pattern reads as
     * the digits of its cells, e.g. "1235".
     */
    public static class Cell {
        /**
         * Row and column are 0-based; Cell(1, 2) prints "6" because 1*3+2+1 = 6.
         */
        private final int row;
        private final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public String toString() {
            return String.valueOf(row * 3 + column + 1);
        }
    }

    /**
     * How the drawn pattern is shown: Correct while drawing, Wrong after a rejected pattern.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_NORMAL = Color.parseColor("#BDBDBD");
    private static final int COLOR_CORRECT = Color.parseColor("#2F7CF6");
    private static final int COLOR_WRONG = Color.parseColor("#E53935");

    /**
     * Built once in the constructor; pattern entries point at these same instances.
     */
    private final Cell[][] cells = new Cell[3][3];
    /**
     * Mirrors pattern membership for fast lookup; a cell already marked true is never added again,
     * so a pattern has at most nine cells.
     */
    private final boolean[][] selected = new boolean[3][3];
    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener onPatternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean tactileFeedbackEnabled = true;
    private boolean inProgress = false;
    /**
     * The last touch position, used by onDraw for the line trailing the finger.
     */
    private float touchX;
    private float touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                cells[i][j] = new Cell(i, j);
            }
        }
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * Resets the pattern, the selection marks and the display mode together, but does not notify
     * the listener; onTouchEvent does that itself.
     */
    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                selected[i][j] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square: the smaller of the two measured sides.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // When one side measured 0, the larger side is used, so the view does not collapse to
        // nothing.
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    /**
     * Grid cell size after padding: 300 px wide with no padding gives 100 px cells, and centerX(1)
     * = 100 + 50 = 150.
     */
    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2;
    }

    /**
     * The cell whose point lies within a third of a cell of (x, y), or null.
     */
    private Cell hitCell(float x, float y) {
        // The hit radius is a third of the smaller cell side, 33.3 px for 100 px cells; the first
        // cell within reach, in row order, wins.
        float radius = Math.min(cellWidth(), cellHeight()) / 3;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float dx = x - centerX(j);
                float dy = y - centerY(i);
                if (dx * dx + dy * dy <= radius * radius) {
                    return cells[i][j];
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (onPatternListener != null) {
            // The listener gets a copy, so it can keep the list without seeing later additions.
            onPatternListener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    private void detectCell(float x, float y) {
        Cell cell = hitCell(x, y);
        // Only the cell under the finger is tested, so a fast stroke can pass between points
        // without adding them.
        if (cell != null && !selected[cell.row][cell.column]) {
            addCell(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed while the view is disabled.
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new stroke wipes the previous pattern and any Wrong display before
                // listeners hear cleared and then start.
                clearPattern();
                if (onPatternListener != null) {
                    onPatternListener.onPatternCleared();
                }
                inProgress = true;
                if (onPatternListener != null) {
                    onPatternListener.onPatternStart();
                }
                detectCell(touchX, touchY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    detectCell(touchX, touchY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    // Lifting the finger without having touched any cell reports nothing.
                    if (!pattern.isEmpty() && onPatternListener != null) {
                        onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pattern entirely and reports it as cleared.
                inProgress = false;
                clearPattern();
                if (onPatternListener != null) {
                    onPatternListener.onPatternCleared();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are a sixth of the cell side, and lines are half a dot radius thick: 100 px cells
        // give 16.7 px dots and 8.3 px lines.
        float radius = Math.min(cellWidth(), cellHeight()) / 6;
        int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        linePaint.setColor(activeColor);
        linePaint.setStrokeWidth(radius / 2);
        // Lines join consecutive cells in selection order, starting from the second cell.
        for (int k = 1; k < pattern.size(); k++) {
            Cell a = pattern.get(k - 1);
            Cell b = pattern.get(k);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        // While drawing, the last cell is joined to the finger.
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
        // Dots are drawn after the lines so they sit on top.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                dotPaint.setColor(selected[i][j] ? activeColor : COLOR_NORMAL);
                canvas.drawCircle(centerX(j), centerY(i), radius, dotPaint);
            }
        }
    }
}
