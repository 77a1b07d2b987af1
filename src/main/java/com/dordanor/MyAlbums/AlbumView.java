package com.dordanor.MyAlbums;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * An album cell: its cover, title and details, under one another.
 */
public class AlbumView extends LinearLayout {
    private static final float COVER_RATIO = 0.75f;

    private final DrawableView mDrawableView;
    private final Label mTitleLabel;
    private final Label mDescriptionLabel;

    public AlbumView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mDrawableView = new DrawableView(context);
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
        mDrawableView.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
        addView(mDrawableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mTitleLabel = new Label(context);
        mTitleLabel.setStyle(StyleGuide.Style.H3);
        mTitleLabel.setSingleLine();
        addView(mTitleLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDescriptionLabel = new Label(context);
        mDescriptionLabel.setStyle(StyleGuide.Style.S);
        mDescriptionLabel.setMaxLines(2);
        addView(mDescriptionLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int coverWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        mDrawableView.getLayoutParams().height = Math.round(coverWidth * COVER_RATIO);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
        mDrawableView.setBitmapRef(null, false);
        mTitleLabel.setText(null);
        mDescriptionLabel.setText(null);
    }
}
