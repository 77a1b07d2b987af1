/*
 * A plain View that can show a touch indicator drawable covering the whole view, drawn behind the
 * content in onDraw or in front of it in dispatchDraw. setTouchIndicator reads the same bit values
 * as BaseLayout, and the drawable's bounds, state, hotspot and state jumps follow the view. Its
 * invalidations redraw the view, and its scheduled runnables run on a Handler.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class BaseView extends View {

    /**
     * Bit 2 draws the indicator in front (the ABOVE values) and bit 4 is passed to
     * StyleGuide.createTouchIndicator; 0 removes it.
     */
    public final static int TOUCH_INDICATOR_NONE = 0;
    public final static int TOUCH_INDICATOR_LIGHT_BELOW = 1;
    public final static int TOUCH_INDICATOR_LIGHT_ABOVE = 3;
    public final static int TOUCH_INDICATOR_DARK_BELOW = 5;
    public final static int TOUCH_INDICATOR_DARK_ABOVE = 7;

    private boolean mTouchIndicatorForeground = false;
    private Drawable mTouchIndicatorDrawable;
    /**
     * Redraws the view on the drawable's invalidations and posts its runnables with the drawable
     * as token, so unscheduling removes only its own.
     */
    private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        private final Handler mHandler = new Handler();
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            mHandler.postAtTime(what, who, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            mHandler.removeCallbacks(what, who);
        }
    };

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BaseView(Context context) {
        this(context, null);
    }

    public BaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The indicator is drawn behind or in front of the content depending on
        // mTouchIndicatorForeground. A plain view draws its content in onDraw, which subclasses
        // begin with super.onDraw, so the one behind is drawn here.
        if (mTouchIndicatorDrawable != null && !mTouchIndicatorForeground)
            mTouchIndicatorDrawable.draw(canvas);

        super.onDraw(canvas);
    }

    /**
     * View.draw calls dispatchDraw after onDraw, so an indicator painted here covers the content.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mTouchIndicatorDrawable != null && mTouchIndicatorForeground)
            mTouchIndicatorDrawable.draw(canvas);
    }

    /**
     * Moves the hotspot to the touch point so a hotspot-aware drawable centres its effect there.
     */
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        if (mTouchIndicatorDrawable != null)
            mTouchIndicatorDrawable.setHotspot(x, y);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (mTouchIndicatorDrawable != null)
            mTouchIndicatorDrawable.jumpToCurrentState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful drawables take the view's pressed, focused and similar states.
        if (mTouchIndicatorDrawable != null && mTouchIndicatorDrawable.isStateful())
            mTouchIndicatorDrawable.setState(getDrawableState());
    }

    /**
     * Example: LIGHT_ABOVE is 3, so 3 & 2 is 2 (in front) and 3 & 4 is 0, passing false. NONE
     * keeps the previous placement flag.
     */
    public void setTouchIndicator(@Nullable int indicator) {
        if (indicator == TOUCH_INDICATOR_NONE) {
            setTouchIndicatorDrawable(null);
        } else {
            mTouchIndicatorForeground = (indicator & 2) != 0;
            setTouchIndicatorDrawable(StyleGuide.createTouchIndicator((indicator & 4) != 0));
        }
    }

    public Drawable getTouchIndicatorDrawable() {
        return mTouchIndicatorDrawable;
    }

    public void setTouchIndicatorDrawable(Drawable touchIndicatorDrawable) {
        mTouchIndicatorDrawable = touchIndicatorDrawable;
        if (mTouchIndicatorDrawable != null) {
            mTouchIndicatorDrawable.setCallback(mDrawableCallback);
            if (mTouchIndicatorDrawable.isStateful())
                mTouchIndicatorDrawable.setState(getDrawableState());
            // A view already laid out gets no size change, so the bounds are set here too.
            mTouchIndicatorDrawable.setBounds(0, 0, getWidth(), getHeight());
        }

        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the indicator at the full new size, 0,0 to w,h.
        if (mTouchIndicatorDrawable != null)
            mTouchIndicatorDrawable.setBounds(0, 0, w, h);
    }
}
