/*
 * Lays out a scrolling photo grid with a header over its top edge that collapses as the grid
 * scrolls. The grid fills the whole view and gets top padding equal to the header's maximum
 * height, so its first row starts below the fully expanded header. Each grid scroll calls
 * requestLayout, and onLayout recomputes the header height from the grid's scrollY, clamped to the
 * header's minimum.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.GridView;
import com.dordanor.Views.UIUtils;

public class AlbumView extends BaseLayout implements GridView.OnScrollListener
{
    private static final float MIN_CELL_SIZE_DP = 135;
    private static final int MIN_COLUMN_COUNT = 3;
    /**
     * Spacing between grid items in dp, converted to pixels and applied to the grid in onLayout.
     */
    private static final float GRID_PADDING = 3;

    private final GridView          mGridView;
    private final HeaderView        mHeaderView;

    public AlbumView(Context context)
    {
        this(context, null);
    }

    public AlbumView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Create grid view
        mGridView = new GridView(context);
        mGridView.addOnScrollListener(this);
        mGridView.setBackgroundColor(Color.WHITE);
        mGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(mGridView);

        // Create header
        mHeaderView = new HeaderView(context);
        addView(mHeaderView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure grid view
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();
        // The grid is measured at exactly this view's size, while the header gets the full width
        // and an unspecified height so it can report its natural height.
        int widthSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
        mGridView.measure(widthSpec, heightSpec);

        // Measure header view
        mHeaderView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int width = right - left;
        int height = bottom - top;

        // Layout the grid view. Set padding to make room for the header
        mGridView.layout(0, 0, width, height);
        Context context = getContext();
        int SIDE_PADDING = UIUtils.dpToPxi(14, context);
        final int itemPadding = UIUtils.dpToPxi(GRID_PADDING, context);
        mGridView.setItemPadding(itemPadding);
        // extra is the space left below the grid's content once the header's minimum height and
        // one side padding are taken off. Example: grid height 2000, content 1200, header minimum
        // 200 and padding 42 give extra 558.
        int extra = mGridView.getHeight() - mGridView.getBaseContentHeight() - mHeaderView.getMinHeight() - SIDE_PADDING;
        final int navBarHeight = UIUtils.getNavBarHeight((BaseActivity) getContext());
        int bottomPadding = SIDE_PADDING + navBarHeight;
        // If the leftover exceeds the bottom padding (side padding plus navigation bar, e.g. 42 +
        // 126 = 168), the grid gets no bottom padding and the leftover goes to setExtraPadding.
        // Otherwise the bottom padding keeps the last row clear of the navigation bar.
        if (extra > bottomPadding) {
            mGridView.setPadding(SIDE_PADDING, mHeaderView.getMaxHeight() + SIDE_PADDING, SIDE_PADDING, 0);
            mGridView.setExtraPadding(extra);
        }
        else {
            mGridView.setPadding(SIDE_PADDING, mHeaderView.getMaxHeight() + SIDE_PADDING, SIDE_PADDING, bottomPadding);
            mGridView.setExtraPadding(0);
        }

        // Layout the header, shrinking it as the grid scrolls but never below its minimum height
        int headerHeight = Math.max(mHeaderView.getMaxHeight() - mGridView.getScrollY(), mHeaderView.getMinHeight());
        mHeaderView.layout(0, 0, width, headerHeight);
    }

    public HeaderView getHeaderView()
    {
        return mHeaderView;
    }

    public GridView getGridView()
    {
        return mGridView;
    }

    @Override
    public void onScroll(@NonNull GridView scrollView, int l, int t, int oldl, int oldt)
    {
        // Move the header by relayout
        requestLayout();
    }
}
