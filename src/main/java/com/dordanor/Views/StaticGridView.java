/*
 * Lays child views out in a grid with a fixed number of equal-width columns, below an optional
 * title view. onMeasure measures every cell unconstrained and stores the tallest height in
 * mRowHeight, which onLayout then uses for every row. So layout depends on a measure pass having
 * run first. Row gaps sit above the first row, between rows and after the last row, and the title
 * takes extra padding only when it has a height.
 */
package com.dordanor.Views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StaticGridView extends ViewGroup {

    /**
     * Gap between rows, in dp. It is also added above the first row and below the last.
     */
    private static final float ROW_PAD_DP = 25;

    /**
     * Padding in dp above and below the title; the constructor also uses it as the view's own top
     * and bottom padding.
     */
    private static final float TITLE_PAD_DP = 5;

    private ArrayList<View> mCellViews = new ArrayList<>();

    private int mColumnCount = 3;

    private View mTitleView;

    public StaticGridView(Context context) {
        this(context, null);
    }

    public StaticGridView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        int pad = UIUtils.dpToPxi(TITLE_PAD_DP, context);
        setPadding(0, pad, 0, pad);
    }

    public List<View> getCellViews() {
        // A read-only view of the live list; use setCellViews to change the cells.
        return Collections.unmodifiableList(mCellViews);
    }

    public void setCellViews(@Nullable List<View> cellViews) {
        // A copy, since cellViews may be the list getCellViews returned, which is cleared below.
        if (cellViews != null) cellViews = new ArrayList<>(cellViews);

        for (View view : mCellViews) {
            removeView(view);
        }
        mCellViews.clear();

        if (cellViews != null) {
            for (View view : cellViews) {
                addView(view);
            }
            mCellViews.addAll(cellViews);
        }

        requestLayout();
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columnCount) {
        if (mColumnCount != columnCount) {
            mColumnCount = columnCount;
            requestLayout();
        }
    }

    public View getTitleView() {
        return mTitleView;
    }

    public void setTitleView(View titleView) {
        if (mTitleView != titleView) {
            if (mTitleView != null) {
                removeView(mTitleView);
            }

            mTitleView = titleView;

            if (titleView != null) {
                addView(titleView);
            }

            requestLayout();
        }
    }

    /**
     * Written by onMeasure as the tallest cell's measured height and read by onLayout for every
     * row.
     */
    private int mRowHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int titlePad = UIUtils.dpToPxi(TITLE_PAD_DP, getContext());

        // First measure all cells.
        mRowHeight = 0;
        for (View view : mCellViews) {
            view.measure(spec, spec);
            mRowHeight = Math.max(mRowHeight, view.getMeasuredHeight());
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rows are rounded up. For example, 7 cells in 3 columns give 3 rows, so the height is 3
        // row heights plus 4 row gaps.
        int rowCount = (int) Math.ceil(mCellViews.size()/(double)mColumnCount);
        int height = (mRowHeight * rowCount) +
                (UIUtils.dpToPxi(ROW_PAD_DP, getContext()) * (rowCount + 1));

        if (mTitleView != null) {
            mTitleView.measure(
                    MeasureSpec.makeMeasureSpec((int)(width * 0.8), MeasureSpec.AT_MOST), spec);
            int titleHeight = mTitleView.getMeasuredHeight();
            if (titleHeight > 0) {
                height += (titlePad * 2) + titleHeight;
            }
        }

        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int titlePad = UIUtils.dpToPxi(TITLE_PAD_DP, getContext());
        int w = getWidth();
        int rowPad = UIUtils.dpToPxi(ROW_PAD_DP, getContext());

        // The first row starts one row gap below the top padding and, when present, below the
        // title and its two pads.
        int yStart = getPaddingTop() + rowPad;

        // As in onMeasure, a title with no height takes no pads.
        if (mTitleView != null && mTitleView.getMeasuredHeight() > 0) {
            yStart += mTitleView.getMeasuredHeight() + (2 * titlePad);
        }

        int h = getHeight() - yStart;

        int cellW = w/mColumnCount;
        // Each cell's box includes the row gap below it. The last cell therefore ends at padTop +
        // title + (n+1)·gap + n·rowHeight, exactly where onMeasure's height minus the bottom
        // padding ends.
        int cellH = mRowHeight + rowPad;

        for (int i = 0; i < mCellViews.size(); ++i) {
            // Cells fill row by row. With 3 columns, a row height of 100 and a 50px gap, cell 4
            // lands in column 1 at x=cellW and in row 1 at yStart+150.
            int offsetX = (i%mColumnCount) * cellW;
            int offsetY = yStart + (i/mColumnCount) * cellH;

            View view = mCellViews.get(i);
            view.layout(offsetX, offsetY, offsetX + cellW, offsetY + cellH);
        }

        if (mTitleView != null) {
            // The title is centered in the band from one title pad down to yStart, across the full
            // width.
            UIUtils.layoutCenterInRect(0, titlePad, w, yStart, mTitleView);
        }
    }

}  // end public class StaticGridView extends ViewGroup
