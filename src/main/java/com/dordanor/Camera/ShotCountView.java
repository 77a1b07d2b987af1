/*
 * Lays out five labels in a column inside a view that shows three rows. Each row is a third of the
 * height, and the first label starts one row above the top, so one label waits hidden above the
 * visible three and one below. setOffset records a fractional offset and its change, and it
 * refreshes texts only when the offset crosses an integer.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.Views.Label;
import com.dordanor.Views.UIUtils;

/**
 * A view that stacks labels vertically and moves them by a fractional offset.
 */
public class ShotCountView extends ViewGroup {

    private static final int VISIBLE_LABELS_COUNT = 3;

    private Label[] mLabels = new Label[VISIBLE_LABELS_COUNT + 2];
    private float mOffset = 0;
    private float mOffsetDelta = 0;

    public ShotCountView(Context context) {
        this(context, null);
    }
    public ShotCountView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ShotCountView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }
    public ShotCountView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        for (int i = 0; i < mLabels.length; i++) {
            Label l = new Label(context);
            mLabels[i] = l;
            addView(l);
        }
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        int labelWSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        // Each label may take the full width and at most a third of this view's height.
        int labelHSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredHeight() / VISIBLE_LABELS_COUNT, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < mLabels.length; i++) {
            mLabels[i].measure(labelWSpec, labelHSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();
        // For height 300, h is 100 and labels start at y -100, 0, 100, 200 and 300; the first and
        // last lie outside the view.
        int h = Math.round((float) height / VISIBLE_LABELS_COUNT);
        int baseYOffset = -h;

        for (int i = 0; i < mLabels.length; i++) {
            int y = baseYOffset + i * h;
            Label lbl = mLabels[i];
            UIUtils.layoutCenterInRect(0, y, width, y + lbl.getMeasuredHeight(), lbl);
        }
    }

    public float getOffset() {
        return mOffset;
    }

    public void setOffset(float ofs) {
        if (mOffset != ofs) {
            mOffsetDelta = ofs - mOffset;
            // Comparing floors detects a crossing of an integer, such as 1.8 to 2.1 or 0.2 to
            // -0.1.
            boolean crossBoundary = Math.floor(ofs) != Math.floor(mOffset);
            mOffset = ofs;
            if (crossBoundary) {
                updateTexts();
            }
            updatePositions();
        }
    }

    private void updatePositions() {
    }

    private void updateTexts() {

    }
}
