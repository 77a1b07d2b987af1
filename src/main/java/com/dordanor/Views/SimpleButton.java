/*
 * A clickable button built on AbsoluteLayout with three children: an icon, a single-line label and
 * a badge. onMeasure computes a wrap size from the icon and label for any dimension that is not
 * exact. recalculateFrames places the icon and label according to ContentPlacement, and always
 * pins the badge to the top-right corner. Each setter calls requestLayout so the frames are
 * recomputed.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class SimpleButton extends AbsoluteLayout {

    public enum ContentPlacement {
        Bottom,
        Center
    }

    /**
     * Bottom pins the label to the bottom with the icon above it; Center stacks both in the
     * vertical middle.
     */
    private ContentPlacement mContentPlacement = ContentPlacement.Bottom;
    /**
     * The gap in pixels between the icon and the label. It is also counted in the measured height.
     */
    private int mInternalPadding;
    private final DrawableView mIconView;
    private final Label mLabel;
    private final DrawableView mBadgeView;

    public SimpleButton(Context context) {
        this(context, null);
    }

    public SimpleButton(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SimpleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SimpleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // With clipping to padding turned off, children may draw into the padding area, for
        // example a badge at the corner.
        setClipToPadding(false);

        // Add internal views.
        mIconView = new DrawableView(context);
        mIconView.setScaleType(UIUtils.ScaleType.Center);
        addView(mIconView);

        mLabel = new Label(context);
        mLabel.setSingleLine(true);
        mLabel.setStyle(StyleGuide.Style.REMARK);
        addView(mLabel);

        mBadgeView = new DrawableView(context);
        mBadgeView.setScaleType(UIUtils.ScaleType.Center);
        addView(mBadgeView);

        setClickable(true);
    }

    // <editor-fold desc="Data Model">
    // ---------------------------------------------------------------------------------------------

    public int getInternalPadding() {
        return mInternalPadding;
    }

    public void setInternalPadding(int internalPadding) {
        mInternalPadding = internalPadding;
        requestLayout();
    }

    @Nullable
    public CharSequence getText() {
        return mLabel.getText();
    }

    public void setText(@Nullable CharSequence text) {
        mLabel.setText(text);
        requestLayout();
    }

    @Nullable
    public Drawable getDrawable() {
        return mIconView.getBackground();
    }

    public void setDrawable(@Nullable Drawable drawable) {
        mIconView.setDrawable(drawable, false, null);
        requestLayout();
    }

    @NonNull
    public ContentPlacement getContentPlacement() {
        return mContentPlacement;
    }

    public void setContentPlacement(@NonNull ContentPlacement contentPlacement) {
        mContentPlacement = contentPlacement;
        requestLayout();
    }

    // ---------------------------------------------------------------------------------------------
    // </editor-fold>

    // <editor-fold desc="Layout">
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void recalculateFrames(int w, int h) {
        int pL = getPaddingLeft();
        int pT = getPaddingTop();
        int pR = getPaddingRight();
        int pB = getPaddingBottom();

        // The label may take at most the width inside the side paddings and half the height.
        mLabel.measure(MeasureSpec.makeMeasureSpec(w - pL - pR, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h/2, MeasureSpec.AT_MOST));

        mIconView.measureToFit();
        mBadgeView.measureToFit();

        int labelW = mLabel.getMeasuredWidth();
        int labelH = mLabel.getMeasuredHeight();

        // Center: icon, gap and label are centered as one block, and top and bottom padding are
        // not used. With h=100, icon 40, label 20 and gap 8, the block is 68 high, so y=16; the
        // icon spans 16–56 and the label 64–84.
        if (mContentPlacement == ContentPlacement.Center) {
            int totalHeight = mIconView.getMeasuredHeight() +
                    mLabel.getMeasuredHeight() + getInternalPadding();
            int y = (h - totalHeight)/2;

            setFrame(mIconView, pL, y, w - pR, y + mIconView.getMeasuredHeight());
            y += mIconView.getMeasuredHeight() + getInternalPadding();

            setFrame(mLabel, (w - labelW)/2, y, (w + labelW)/2, y + mLabel.getMeasuredHeight());
        }
        else {
            // Bottom: the label sits on the bottom padding and the icon ends one gap above it.
            // With h=100, pB=10, label 20 and gap 8, the label spans 70–90 and the icon, 40 high,
            // spans 22–62.
            setFrame(mLabel, (w - labelW)/2, h - labelH - pB, (w + labelW)/2, h - pB);

            int y = h - labelH - getInternalPadding() - pB;
            setFrame(mIconView, pL, y - mIconView.getMeasuredHeight(), w - pR, y);
        }

        // The badge is placed at its measured size in the top-right corner, ignoring padding.
        setFrame(mBadgeView, w - mBadgeView.getMeasuredWidth(), 0, w, mBadgeView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When both specs are EXACTLY, the size from super stands. Otherwise each non-exact
        // dimension is replaced by the wrap size, and the spec's AT_MOST limit is not applied.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int precalcWidth = MeasureSpec.getSize(widthMeasureSpec);
        int precalcHeight = MeasureSpec.getSize(heightMeasureSpec);

        int wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        if (hMode != MeasureSpec.EXACTLY || wMode != MeasureSpec.EXACTLY) {
            mIconView.measure(wrapSpec, wrapSpec);
            mLabel.measure(wrapSpec, wrapSpec);

            // Height
            if (hMode != MeasureSpec.EXACTLY) {
                // Worked example: icon 40×40, label 60×20, padding 4 on each side and gap 8 give a
                // height of 40+20+8+8=76.
                precalcHeight =
                        mIconView.getMeasuredHeight() + mLabel.getMeasuredHeight() +
                                getPaddingTop() + getPaddingBottom() + getInternalPadding();
            }

            // Width
            if (wMode != MeasureSpec.EXACTLY) {
                // With the same numbers, the width is max(40,60)+8=68.
                precalcWidth = Math.max(mIconView.getMeasuredWidth(), mLabel.getMeasuredWidth())
                        + getPaddingLeft() + getPaddingRight();
            }

            setMeasuredDimension(precalcWidth, precalcHeight);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // </editor-fold>

    public DrawableView getIconView() {
        return mIconView;
    }

    public Label getLabel() {
        return mLabel;
    }

    public DrawableView getBadgeView() {
        return mBadgeView;
    }

}  // end public class SimpleButton
