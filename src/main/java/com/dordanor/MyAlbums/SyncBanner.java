/*
 * Builds a full-width banner on the primary color that shows a white sync icon beside styled,
 * localized text, and spins the icon while syncing. The banner measures and places both children
 * itself: onMeasure sizes the icon to fit, gives the text whatever width is left, and takes the
 * taller child plus padding as its height. onLayout then puts the icon at the left padding and the
 * text one gap to its right, each centered vertically. Callers drive it through setAnimating and
 * setPhotosCount.
 */
package com.dordanor.MyAlbums;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.text.NumberFormat;

public class SyncBanner extends BaseLayout {
    private static final float CONTENT_PAD_DP = 20;
    private static final float OUTER_PADDING_DP = 14;
    private static final float BANNER_HEIGHT_DP = 100;
    private final DrawableView mSyncDrawable;
    private final TextView mTextView;
    private final ObjectAnimator mAnimator;

    public SyncBanner(Context context) {
        this(context, null);
    }

    public SyncBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyncBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SyncBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The banner draws no content of its own, so onDraw can be skipped.
        setWillNotDraw(true);
        setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final int padding = UIUtils.dpToPxi(OUTER_PADDING_DP, context);
        setPadding(padding, padding, padding, padding);

        mSyncDrawable = new DrawableView(context);
        mSyncDrawable.setDrawable(IconFactory.getIconDrawable("Item/sync_big_item", Color.WHITE));
        addView(mSyncDrawable);

        mTextView = new TextView(context);
        addView(mTextView);

        // Continuous spin of the sync icon while syncing
        mAnimator = ObjectAnimator.ofFloat(mSyncDrawable, "rotation", 0, 360f);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mAnimator.setDuration(3000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);

        mSyncDrawable.measureToFit();

        // With one dp at 3 px and a 1080 px spec, a 150 px icon leaves 1080 - 150 - 60 gap - 42 -
        // 42 padding = 786 px as the most the text may use, so long text wraps instead of
        // overflowing.
        final int textViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w - mSyncDrawable.getMeasuredWidth() - UIUtils.dpToPxi(
                CONTENT_PAD_DP, getContext()) - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
        mTextView.measure(textViewWidthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(w, Math.max(mSyncDrawable.getMeasuredHeight(), mTextView.getMeasuredHeight()) + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = getWidth();
        final int h = getHeight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();

        // The starting y is replaced here, so each child is centered across the full height rather
        // than offset from the top padding.
        y = (h - mSyncDrawable.getMeasuredHeight()) / 2;
        mSyncDrawable.layout(x, y, x + mSyncDrawable.getMeasuredWidth(), y + mSyncDrawable.getMeasuredHeight());

        x = mSyncDrawable.getRight() + UIUtils.dpToPxi(CONTENT_PAD_DP, getContext());
        y = (h - mTextView.getMeasuredHeight()) / 2;
        mTextView.layout(x, y, x + mTextView.getMeasuredWidth(), y + mTextView.getMeasuredHeight());
    }

    public void setAnimating(boolean animating) {
        if (animating) {
            // Calling start on a running animator would snap the icon back to zero, so repeated
            // calls while syncing keep the spin smooth.
            if (!mAnimator.isRunning()) {
                mAnimator.start();
            }
        } else {
            // Cancelling stops the icon at its current angle rather than resetting it.
            mAnimator.cancel();
        }
    }

    /**
     * Formats counts with the default locale's grouping, for example 1234 becomes 1,234 in a US
     * locale.
     */
    private final NumberFormat mNumberFormat = NumberFormat.getNumberInstance();

    public void setPhotosCount(int photosCount) {
        // A zero or negative count shows only the heading, without the number of photos left.
        if (photosCount > 0) {
            final Spannable s = StyleGuide.formatString(getContext(), StringsLocalizer.localize("<h2>Syncing your photos</h2>Dordanor is saving the photos to your account (%s photos left).", mNumberFormat.format(photosCount)), Color.WHITE);
            mTextView.setText(s);
        } else {
            final Spannable s = StyleGuide.formatString(getContext(), StringsLocalizer.Localize("<h2>Syncing your photos</h2>"), Color.WHITE);
            mTextView.setText(s);
        }
    }
}
