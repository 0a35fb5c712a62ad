/*
 * Wraps one item view together with its index, sizing itself to the child's height plus a bottom
 * strip and drawing that strip as a black line.
 */
package com.dalvotix.dxlistview.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class ListViewItemHolder extends ViewGroup {
    public View child;
    public int index;

    private Paint borderPaint = new Paint();
    /**
     * Pixels reserved below the child for the border; a child measuring 40 gives a holder 42 tall
     * with the child laid out over rows 0 to 40.
     */
    private int borderHeight = 2;

    public ListViewItemHolder(View view, int index) {
        super(view.getContext());
        this.index = index;
        this.child = view;
        // ViewGroups skip onDraw unless this flag is cleared, so without it the border would never
        // be drawn.
        setWillNotDraw(false);
        addView(view);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(0);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        child.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, child.getMeasuredHeight() + borderHeight);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child spans the full width but stops borderHeight short of the bottom, leaving the
        // strip free.
        if (child != null)
            child.layout(0, 0, r - l, getHeight() - borderHeight);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        Rect rect = canvas.getClipBounds();
        // Fills the last borderHeight rows of the current clip area.
        canvas.drawRect(rect.left, rect.bottom - borderHeight, rect.right, rect.bottom, borderPaint);
    }
}
