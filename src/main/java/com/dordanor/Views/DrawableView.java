/*
 * Shows one drawable and cross-fades to a replacement. A new drawable is held as pending while an
 * ObjectAnimator drives the animation phase from 0 to 1. onDraw paints the current drawable and
 * then the pending one on top at an alpha scaled by the phase, and when the animator ends the
 * pending pair is promoted to current. Each drawable travels with an opaque data object, and an
 * optional CleanupHandler receives each pair as it is replaced or cleared, which lets BitmapRef
 * counts be released. Measuring falls back to padding plus the drawable's intrinsic size, and
 * static factories build icon views.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;

/**
 * Draws a drawable, cross-fading to the next one when it is replaced
 */
public class DrawableView extends BaseView {

    /**
     * Receives a drawable and its data object once they leave the view, either because a newer
     * drawable was promoted over them or because clear was called.
     */
    public interface CleanupHandler {
        void onDrawableCleared(@NonNull Drawable d, @Nullable Object data);
    }

    /**
     * Shared handler installed by setManagesBitmapRef; it releases one reference for each
     * BitmapRef data object and ignores any other kind of data.
     */
    private static final CleanupHandler sBitmapRefCleanupHandler = new CleanupHandler() {
        @Override
        public void onDrawableCleared(@NonNull Drawable d, @Nullable Object data) {
            if (data != null && data instanceof BitmapRef) {
                ((BitmapRef) data).decrement();
            }
        }
    };

    /**
     * Data for the drawable shown now and for the pending drawable being faded in; each is handed
     * to the cleanup handler together with its drawable.
     */
    private Object mCurrentDrawableData;
    private Object mNextDrawableData;
    private Drawable mCurrentDrawable;
    private Drawable mNextDrawable;
    /**
     * Fade progress from 0 to 1, written by the animator through setAnimationPhase; the pending
     * drawable's alpha is the phase times 255.
     */
    private float mAnimationPhase = 0.0f;
    private ObjectAnimator mAnimator;
    /**
     * When true the current drawable fades out as the pending one fades in; otherwise it stays
     * opaque underneath it.
     */
    private boolean mFadeOut = false;
    private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.Center;
    private CleanupHandler mCleanupHandler;
    private BitmapRef mBitmapRef;

    public DrawableView(Context context) {
        this(context, null);
    }

    public DrawableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The animator reaches setAnimationPhase through this property name, so renaming either
        // one stops the fade from updating.
        mAnimator = ObjectAnimator.ofFloat(this, "animationPhase", 0.0f, 1.0f);
        mAnimator.addListener(new Animator.AnimatorListener() {
            // Set by a cancel so that the end callback which follows keeps the phase where the
            // fade stopped; reset after every end.
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Android calls onAnimationEnd after onAnimationCancel as well, so a cancelled
                // fade still promotes the pending drawable and releases the old one.
                pushDrawables();
                if (!cancelled) {
                    mAnimationPhase = 0.0f;
                }
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        boolean dCur = mCurrentDrawable != null;
        // A BitmapDrawable whose bitmap has been recycled is skipped, because drawing a recycled
        // bitmap fails; the same check guards the pending drawable below.
        if (dCur && mCurrentDrawable instanceof BitmapDrawable) {
            dCur = !((BitmapDrawable) mCurrentDrawable).getBitmap().isRecycled();
        }
        if (dCur) {
            // Both drawables are fitted into the padded content box with the same scale type, so
            // they line up during the fade.
            UIUtils.scaleInRect(pl, pt, w - pr, h - pb, mCurrentDrawable, mScaleType);
            if (mFadeOut) {
                // With fade-out on, a phase of 0.25 gives (int)(0.75 * 255) = 191 for the current
                // drawable.
                mCurrentDrawable.setAlpha((int) ((1.0f-mAnimationPhase) * 255.0f));
            }
            else {
                mCurrentDrawable.setAlpha(255);
            }
            mCurrentDrawable.draw(canvas);
        }
        boolean dNext = mNextDrawable != null;
        if (dNext && mNextDrawable instanceof BitmapDrawable) {
            dNext = !((BitmapDrawable) mNextDrawable).getBitmap().isRecycled();
        }
        if (dNext) {
            UIUtils.scaleInRect(pl, pt, w - pr, h - pb, mNextDrawable, mScaleType);
            // Drawn last so it sits on top; at phase 0.5 its alpha is (int)127.5 = 127. After
            // promotion it is drawn as the current drawable at 255.
            mNextDrawable.setAlpha((int) (mAnimationPhase * 255.0f));
            mNextDrawable.draw(canvas);
        }
    }

    public void setDrawable(@Nullable Drawable d, boolean animated, @Nullable Object data) {
        // Cancelling a running fade promotes its pending drawable through the end callback and
        // leaves no pending one; the explicit push below covers a pending drawable left over when
        // the animator was not running.
        mAnimator.cancel();
        if (mNextDrawable != null) {
            pushDrawables();
        }
        mNextDrawable = d;
        mNextDrawableData = data;
        if (animated) {
            // The pending drawable becomes current only when the animator ends; until then
            // getDrawable and getData report it.
            mAnimator.start();
        }
        else {
            // Without animation, the new drawable replaces the current one immediately and the old
            // one is released; a cancelled fade's phase no longer applies to it.
            mAnimationPhase = 0.0f;
            pushDrawables();
        }
    }

    public void setDrawable(@Nullable Drawable d, boolean animated) {
        setDrawable(d, animated, null);
    }

    /**
     * Does nothing when the same bitmap with the same data is already shown or pending. A null
     * bitmap always goes through and replaces the drawable with null, with a fade if animated.
     */
    public void setBitmap(Bitmap bitmap, boolean animated, @Nullable Object data) {
        Drawable cur = getDrawable();
        if (bitmap == null || cur == null || !(cur instanceof BitmapDrawable)
                || ((BitmapDrawable) cur).getBitmap() != bitmap || data != getData()) {
            if (bitmap != null) {
                BitmapDrawable d = new BitmapDrawable(bitmap);
                setDrawable(d, animated, data);
            }
            else {
                setDrawable(null, animated, data);
            }
        }
    }

    public void setBitmap(Bitmap bitmap, boolean animated) {
        setBitmap(bitmap, animated, null);
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    public void setManagesBitmapRef(boolean flag) {
        setCleanupHandler(flag ? sBitmapRefCleanupHandler : null);
    }

    public boolean getManagesBitmapRef() {
        return getCleanupHandler() == sBitmapRefCleanupHandler;
    }

    /**
     * Increments the reference here; the matching decrement happens when the drawable is cleared.
     * The same ref already shown or pending is left as it is, without another increment.
     */
    public void setBitmapRef(BitmapRef bitmapRef, boolean animated) {
        // Turns on BitmapRef cleanup first, so the ref passed below is released when its drawable
        // is later replaced or cleared.
        setManagesBitmapRef(true);
        if (bitmapRef == null) {
            setBitmap(null, animated, null);
        }
        else if (bitmapRef != getData()) {
            setBitmap(bitmapRef.increment(), animated, bitmapRef);
        }
    }

    public Drawable getCurrentDrawable() {
        return mCurrentDrawable;
    }

    public Drawable getNextDrawable() {
        return mNextDrawable;
    }

    /**
     * Called by the animator on each frame; schedules a redraw only when the phase actually
     * changes.
     */
    public void setAnimationPhase(float phase) {
        if (phase != mAnimationPhase) {
            mAnimationPhase = phase;
            postInvalidateOnAnimation();
        }
    }

    public UIUtils.ScaleType getScaleType() {
        return mScaleType;
    }

    public void setScaleType(UIUtils.ScaleType scaleType) {
        if (mScaleType != scaleType) {
            mScaleType = scaleType;
            invalidate();
        }
    }

    public CleanupHandler getCleanupHandler() {
        return mCleanupHandler;
    }

    public void setCleanupHandler(CleanupHandler cleanupHandler) {
        mCleanupHandler = cleanupHandler;
    }

    @Nullable
    public Drawable getDrawable() {
        // A pending drawable wins, so callers see the most recently requested drawable even in the
        // middle of a fade; getData follows the same rule.
        return mNextDrawable != null ? mNextDrawable : mCurrentDrawable;
    }

    public void setDrawable(@Nullable Drawable d) {
        setDrawable(d, false);
    }

    @Nullable
    public Object getData() {
        return mNextDrawable != null ? mNextDrawableData : mCurrentDrawableData;
    }

    public Bitmap getBitmap() {
        Drawable d = getDrawable();
        return d != null && d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    public ObjectAnimator getAnimator() {
        return mAnimator;
    }

    /**
     * Releases the current pair through the cleanup handler before overwriting it, then promotes
     * the pending pair and empties the pending slot. It is called from the animator's end callback
     * and from setDrawable.
     */
    private void pushDrawables() {
        if (mCleanupHandler != null && (mCurrentDrawable != null || mCurrentDrawableData != null)) {
            mCleanupHandler.onDrawableCleared(mCurrentDrawable, mCurrentDrawableData);
        }
        mCurrentDrawable = mNextDrawable;
        mCurrentDrawableData = mNextDrawableData;
        mNextDrawable = null;
        mNextDrawableData = null;
        invalidate();
    }

    public void clear() {
        // Cancel runs the end callback, which may promote a pending drawable and release the old
        // one first. Whatever remains is released below, the pending pair before the current one,
        // each only if its drawable or data is set.
        mAnimator.cancel();
        mAnimationPhase = 0.0f;
        if (mCleanupHandler != null) {
            if (mNextDrawable != null || mNextDrawableData != null) {
                mCleanupHandler.onDrawableCleared(mNextDrawable, mNextDrawableData);
            }
            if (mCurrentDrawable != null || mCurrentDrawableData != null) {
                mCleanupHandler.onDrawableCleared(mCurrentDrawable, mCurrentDrawableData);
            }
        }
        mCurrentDrawable = null;
        mCurrentDrawableData = null;
        mNextDrawable = null;
        mNextDrawableData = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpec = MeasureSpec.getMode(widthMeasureSpec);
        int hSpec = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only a dimension whose spec is not EXACTLY is derived from content: padding plus the
        // drawable's intrinsic size, taken whole when UNSPECIFIED and capped by the spec size when
        // AT_MOST.
        if (hSpec != MeasureSpec.EXACTLY || wSpec != MeasureSpec.EXACTLY) {
            int w = getPaddingLeft() + getPaddingRight();
            int h = getPaddingTop() + getPaddingBottom();
            Drawable d = getDrawable();
            if (d != null) {
                w += d.getIntrinsicWidth();
                h += d.getIntrinsicHeight();
            }
            if (wSpec != MeasureSpec.EXACTLY) {
                if (wSpec == MeasureSpec.UNSPECIFIED) {
                    width = w;
                }
                else {
                    // For example, padding of 4 on each side and a 24 px drawable give 32, so an
                    // AT_MOST of 20 measures 20 and an AT_MOST of 40 measures 32.
                    width = Math.min(w, width);
                }
            }
            if (hSpec != MeasureSpec.EXACTLY) {
                if (hSpec == MeasureSpec.UNSPECIFIED) {
                    height = h;
                }
                else {
                    height = Math.min(h, height);
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    public void measureToFit() {
        // Both specs are UNSPECIFIED, so onMeasure sets the measured size to padding plus the
        // drawable's intrinsic size.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
    }

    @Nullable
    public String getIconName() {
        Drawable d = getDrawable();
        return d != null && d instanceof IconFactory.IconDrawable
                ? ((IconFactory.IconDrawable) d).getIconName() : null;
    }

    public boolean isFadeOut() {
        return mFadeOut;
    }

    /**
     * Does not trigger a redraw; the new mode applies from the next draw.
     */
    public void setFadeOut(boolean fadeOut) {
        mFadeOut = fadeOut;
    }

    public static DrawableView createCloseButton(@NonNull Context context, @ColorInt int tint) {
        // Built as a DrawableViewAction so the close button can be used where a
        // Toolbar.ActionButton is expected.
        DrawableView d = new DrawableViewAction(context);
        d.setDrawable(IconFactory.getIconDrawable("Item/close_item", tint));
        return d;
    }

    public static DrawableView createBackButton(@NonNull Context context, boolean light) {
        DrawableView d = new DrawableView(context);
        d.setDrawable(IconFactory.getIconDrawable("Navigation/back_navigation",
                light ? Color.WHITE : StyleGuide.COLOR.TITLE));
        d.setBackground(StyleGuide.createTouchIndicator(!light));
        // The 4 dp of padding on each side adds to the icon's intrinsic size when the view is
        // measured with wrap-content.
        int pad = UIUtils.dpToPxi(4.0f, context);
        d.setPadding(pad, pad, pad, pad);
        d.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return d;
    }

    public static DrawableView createWithIcon(@NonNull Context context, @NonNull String iconName,
            @ColorInt int tint) {
        DrawableView d = new DrawableView(context);
        d.setDrawable(IconFactory.getIconDrawable(iconName, tint));
        return d;
    }

    public static DrawableView createWithIcon(@NonNull Context context, @NonNull String iconName) {
        DrawableView d = new DrawableView(context);
        d.setDrawable(IconFactory.getIconDrawable(iconName));
        return d;
    }

    /**
     * A DrawableView typed as a Toolbar.ActionButton; it adds no code of its own beyond the
     * constructors.
     */
    public static class DrawableViewAction extends DrawableView implements Toolbar.ActionButton {
        public DrawableViewAction(Context context) {
            this(context, null);
        }

        public DrawableViewAction(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DrawableViewAction(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public DrawableViewAction(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
    }
}
