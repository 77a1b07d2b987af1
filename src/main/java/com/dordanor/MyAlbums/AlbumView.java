/*
 * Sizes and places a cover image and two labels by hand. onMeasure derives the cell's height from
 * its width, and onLayout stacks the children from the top using the same gap, so the two methods
 * must change together. recycle empties the cell before it shows another album.
 */
package com.dordanor.MyAlbums;

import android.content.Context;

import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * One grid cell: a square cover fills the content width, with a single-line title and a
 * two-line description stacked below it, separated by PADDING_DP.
 */
public class AlbumView extends BaseLayout {

    public static final float WIDTH_DP = 75;
    private static final float PADDING_DP = 3;

    private final DrawableView mDrawableView;
    private final Label mTitleLabel;
    private final Label mDescriptionLabel;

    public AlbumView(Context context) {
        super(context);

        mDrawableView = new DrawableView(context);
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
        addView(mDrawableView);

        {
            mTitleLabel = new Label(context);
            mTitleLabel.setSingleLine(true);
            mTitleLabel.setStyle(StyleGuide.Style.H3);
            addView(mTitleLabel);
        }

        {
            mDescriptionLabel = new Label(context);
            mDescriptionLabel.setLines(2);
            addView(mDescriptionLabel);
        }

        setTouchIndicator(7);
        setClipToPadding(true);
        setClipChildren(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width is taken from the parent; the height spec is ignored and the height is
        // computed from the content.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // With a 200px width and 8px of padding on each side, the cover is measured 184 by 184; at
        // 2px per dp, the two 3dp gaps add 12px to the height.
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();

        // The cover is square, with both sides set to the content width.
        mDrawableView.measure(
                MeasureSpec.makeMeasureSpec(width - pl - pr, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width - pl - pr, MeasureSpec.EXACTLY)
        );

        // Labels may be narrower than the content width but not wider, and their height is
        // whatever their lines need.
        mTitleLabel.measure(
                MeasureSpec.makeMeasureSpec(width - pl - pr, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        mDescriptionLabel.measure(
                MeasureSpec.makeMeasureSpec(width - pl - pr, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The height is the padding plus the three children, plus two gaps. One gap sits below
        // the cover and one below the title, the same two gaps onLayout inserts.
        setMeasuredDimension(
                width,
                pt + pb + mDrawableView.getMeasuredHeight() + mTitleLabel.getMeasuredHeight() + mDescriptionLabel.getMeasuredHeight() + 2 * UIUtils.dpToPxi(PADDING_DP, getContext())
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();

        // The same gap that onMeasure counts twice, placed once below the cover and once below the
        // title.
        int pad = UIUtils.dpToPxi(PADDING_DP, getContext());

        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();

        // Children start at the left padding and keep their measured widths, so labels narrower
        // than the cover sit left-aligned.
        mDrawableView.layout(pl, pt, pl + mDrawableView.getMeasuredWidth(), pt + mDrawableView.getMeasuredHeight());

        int y = mDrawableView.getBottom() + pad;
        mTitleLabel.layout(pl, y, pl + mTitleLabel.getMeasuredWidth(), y + mTitleLabel.getMeasuredHeight());

        y = mTitleLabel.getBottom() + pad;
        mDescriptionLabel.layout(pl, y, pl + mDescriptionLabel.getMeasuredWidth(), y + mDescriptionLabel.getMeasuredHeight());
    }

    public DrawableView getDrawableView() {
        return mDrawableView;
    }

    public Label getTitleLabel() {
        return mTitleLabel;
    }

    public Label getDescriptionLabel() {
        return mDescriptionLabel;
    }

    /**
     * Drops the cover's bitmap and the texts.
     */
    public void recycle() {
        // Clearing the bitmap reference lets the cell let go of its cover before it is bound
        // again.
        mDrawableView.setBitmapRef(null, false);
        mTitleLabel.setText(null);
        mDescriptionLabel.setText(null);
    }
}
