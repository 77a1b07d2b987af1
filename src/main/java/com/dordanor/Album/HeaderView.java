/*
 * Builds the album header as a custom ViewGroup that places its three children by hand: a back
 * button in the bar under the status bar, then a title label and a description label stacked with
 * padding. onMeasure sizes the children first, so getMaxHeight() is valid only after a measure
 * pass. The parent's height spec decides how much of that stack shows. onLayout places the
 * children at the same offsets whatever the height, so a shorter header clips the bottom.
 */
package com.dordanor.Album;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * The album's header over its grid: a back button in the toolbar's row, then the title and the
 * album's details. It is laid out at any height from getMinHeight() (the toolbar's) to getMaxHeight()
 * (everything shown); what does not fit is cut off.
 */
public class HeaderView extends ViewGroup
{
    private final DrawableView mBackButton;
    private final Label mTitleLabel;
    private final Label mDescriptionLabel;

    public HeaderView(Context context)
    {
        super(context);
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setElevation(UIUtils.dpToPx(4, context));

        mBackButton = DrawableView.createWithIcon(context, "Navigation/back_navigation", StyleGuide.COLOR.TITLE);
        // The press goes to the hosting activity's back handling, so the context must be a
        // BaseActivity.
        mBackButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((BaseActivity) getContext()).onBackPressed();
            }
        });
        addView(mBackButton);

        mTitleLabel = new Label(context);
        mTitleLabel.setStyle(StyleGuide.Style.H);
        addView(mTitleLabel);

        mDescriptionLabel = new Label(context);
        addView(mDescriptionLabel);
    }

    public void setTitle(CharSequence title)
    {
        mTitleLabel.setText(title);
        // New text can change the label's height and so getMaxHeight(), hence the new layout pass.
        requestLayout();
    }

    public void setDescription(CharSequence description)
    {
        mDescriptionLabel.setText(description);
        requestLayout();
    }

    public DrawableView getBackButton()
    {
        return mBackButton;
    }

    public int getMinHeight()
    {
        // The collapsed height is the status bar plus the toolbar row, whatever the content.
        return StyleGuide.SIZEI.STATUS_BAR + StyleGuide.SIZEI.NAVIGATION_BAR;
    }

    public int getMaxHeight()
    {
        // It depends on the labels' measured heights, so it reads zero-height labels until
        // onMeasure has run. E.g. status bar 24, bar 56, title 30, description 40 and padding 16
        // give 24+56+30+40+32 = 182.
        return getMinHeight() + mTitleLabel.getMeasuredHeight() + mDescriptionLabel.getMeasuredHeight() + 2 * StyleGuide.SIZEI.PADDING;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Both labels get the full width minus padding on each side, with unbounded height, so
        // they report their natural wrapped height.
        int textSpec = MeasureSpec.makeMeasureSpec(width - 2 * StyleGuide.SIZEI.PADDING, MeasureSpec.EXACTLY);
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int bar = MeasureSpec.makeMeasureSpec(StyleGuide.SIZEI.NAVIGATION_BAR, MeasureSpec.EXACTLY);

        // The back button is a square as tall as the toolbar row.
        mBackButton.measure(bar, bar);
        mTitleLabel.measure(textSpec, free);
        mDescriptionLabel.measure(textSpec, free);

        // An unspecified height takes the full content height; otherwise the given size is used
        // even when it cuts into the labels.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? getMaxHeight() : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The back button sits directly under the status bar, at the left edge.
        int top = StyleGuide.SIZEI.STATUS_BAR;
        mBackButton.layout(0, top, mBackButton.getMeasuredWidth(), top + mBackButton.getMeasuredHeight());

        int pad = StyleGuide.SIZEI.PADDING;
        // The text starts one padding below the collapsed part; the second PADDING in
        // getMaxHeight() is the space left below the description.
        int y = getMinHeight() + pad;
        mTitleLabel.layout(pad, y, pad + mTitleLabel.getMeasuredWidth(), y + mTitleLabel.getMeasuredHeight());
        y += mTitleLabel.getMeasuredHeight();
        mDescriptionLabel.layout(pad, y, pad + mDescriptionLabel.getMeasuredWidth(), y + mDescriptionLabel.getMeasuredHeight());
    }
}
