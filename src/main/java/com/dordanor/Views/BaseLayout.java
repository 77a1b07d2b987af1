/*
 * Base ViewGroup that keeps per-child state (named animators and an optional enlarged touch area)
 * in a map keyed by each child's identity hash, filled in onViewAdded and cleared in
 * onViewRemoved. The transform, background colour and rotation helpers all go through
 * createAnimatorForView, which cancels the animator already stored under the same key before
 * storing a new one; the matching getters read that entry back. Touch events go first to the
 * children's TouchMargin objects, topmost child first, and only then to normal dispatch. An
 * optional foreground view is kept last in the child list and sized to the whole layout after each
 * layout pass. An optional touch indicator drawable is drawn below or above the children and
 * follows the layout's size, drawable state and hotspot, while size-change listeners are told from
 * onSizeChanged.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dordanor.BaseActivity;
import com.dordanor.ControllerStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class BaseLayout extends ViewGroup {
    private static final boolean SHOW_TOUCH_PADDING = false;

    /**
     * The indicator values are bit sets read by setTouchIndicator: bit 2 draws the drawable above
     * the children and bit 4 becomes the argument to StyleGuide.createTouchIndicator, while 0
     * removes it. For example LIGHT_ABOVE is 3, so 3 & 2 is 2 (above) and 3 & 4 is 0.
     */
    public final static int TOUCH_INDICATOR_NONE = 0;
    public final static int TOUCH_INDICATOR_LIGHT_BELOW = 1;
    public final static int TOUCH_INDICATOR_LIGHT_ABOVE = 3;
    public final static int TOUCH_INDICATOR_DARK_BELOW = 5;
    public final static int TOUCH_INDICATOR_DARK_ABOVE = 7;

    /**
     * Its bounds are set to the layout's full size from the layout change listener and from
     * onSizeChanged.
     */
    private Drawable mTouchIndicatorDrawable;
    /**
     * Child that covers the whole layout and is moved back to the end of the child list on every
     * addView, so it draws over children added after it.
     */
    private View mForegroundView;
    /**
     * Keyed by System.identityHashCode, so lookup ignores a child's equals and hashCode; a view
     * has an entry only while it is a child here, and the helpers return null or do nothing for
     * any other view.
     */
    private Map<Integer, ViewEntry> mEntriesMap = new HashMap<>();
    private List<OnSizeChangedListener> mSizeChangedListeners = new ArrayList<>();
    private Paint mTouchPaddingPaint;
    /**
     * True draws the indicator after the children in dispatchDraw, false draws it before them.
     */
    private boolean mTouchIndicatorForeground = false;
    /**
     * Given to the indicator drawable so its invalidations redraw this layout and its scheduled
     * runnables are posted to a Handler on the creating thread's looper, with the drawable as
     * token so unscheduling removes only that drawable's runnables.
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

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // After each layout pass the foreground view is measured exactly to the layout's width and
        // height and placed at 0,0, whatever the subclass's onLayout did with it; the indicator
        // bounds are refreshed here too, which also covers a drawable set after the last size
        // change.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int w = v.getWidth();
                final int h = v.getHeight();
                if (mForegroundView != null) {
                    mForegroundView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    mForegroundView.layout(0, 0, w, h);
                }
                if (mTouchIndicatorDrawable != null) {
                    mTouchIndicatorDrawable.setBounds(0, 0, w, h); 
                }
            }
        });
    }

    public BaseLayout(Context context) {
        this(context, null);
    }

    public BaseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Drawable getTouchIndicatorDrawable() {
        return mTouchIndicatorDrawable;
    }

    /**
     * Attaches the callback and copies the current drawable state so a pressed or focused look
     * shows at once; bounds are not set here but by the layout change listener, which the
     * requested layout pass runs.
     */
    public void setTouchIndicatorDrawable(Drawable touchIndicatorDrawable) {
        mTouchIndicatorDrawable = touchIndicatorDrawable;
        if (mTouchIndicatorDrawable != null) {
            mTouchIndicatorDrawable.setCallback(mDrawableCallback);
            if (mTouchIndicatorDrawable.isStateful())
                mTouchIndicatorDrawable.setState(getDrawableState());
        }
        
        requestLayout();
        invalidate();
    }

    public View getForegroundView() {
        return mForegroundView;
    }

    /**
     * Passing the view already held does nothing. Removing and adding go through ViewGroup, so
     * onViewRemoved and onViewAdded drop the old entry and create a new one, and requestLayout
     * lets the layout change listener size the new view to the whole layout.
     */
    public void setForegroundView(View foregroundView) {
        if (mForegroundView != foregroundView) {
            if (mForegroundView != null)
                super.removeView(mForegroundView);

            if (foregroundView != null)
                super.addView(foregroundView);
            mForegroundView = foregroundView;
            requestLayout();
        }
    }

    /**
     * The other ViewGroup.addView overloads all end in this three-argument form, so every add
     * re-raises the foreground view.
     */
    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        if (mForegroundView != null)
            bringChildToFront(mForegroundView);
    }

    /**
     * Animates translation, alpha and scale together through a five-value "transform" property on
     * an AnimationAdapter, from the view's values when the creator runs to the given targets.
     * Returns null when v is not a child; the animator is created but not started.
     */
    public ObjectAnimator transformAnimation(@NonNull final View v, final float translationX, final float translationY, final float alpha, final float scaleX, final float scaleY) {
        return createAnimatorForView("transform", v, new AnimatorCreator() {
            @Nullable
            @Override
            public ObjectAnimator createForView(@NonNull View v) {
                // Row 0 holds the start values and row 1 the targets; ofMultiFloat animates each
                // of the five columns and passes them to setTransform in this order.
                float[][] values = new float[2][5];

                values[0][0] = v.getTranslationX();
                values[0][1] = v.getTranslationY();
                values[0][2] = v.getAlpha();
                values[0][3] = v.getScaleX();
                values[0][4] = v.getScaleY();

                values[1][0] = translationX;
                values[1][1] = translationY;
                values[1][2] = alpha;
                values[1][3] = scaleX;
                values[1][4] = scaleY;

                ObjectAnimator animator = ObjectAnimator.ofMultiFloat(
                        newAnimationAdapter(v),
                        "transform", values);

                UIUtils.retainAnimatorTarget(animator);

                return animator;
            }
        });        
    }

    @Nullable
    public ObjectAnimator getTransformAnimation(@NonNull View v) {
        return getAnimationForKey(v, "transform");        
    }

    /**
     * Targets the view's present translation and scale so only alpha moves; a transform animation
     * still running on v is cancelled, which stops its motion where it had reached.
     */
    public ObjectAnimator alphaAnimation(@NonNull View v, float alpha) {
        return transformAnimation(v, v.getTranslationX(), v.getTranslationY(), alpha, v.getScaleX(), v.getScaleY());
    }

    /**
     * Starts from the background's colour when it is a ColorDrawable; otherwise from the target
     * colour with alpha cleared, so 0xFF336699 starts at 0x00336699 and fades in. ofArgb
     * interpolates each ARGB channel separately.
     */
    public ObjectAnimator backgroundColorAnimation(@NonNull final View v, final @ColorInt int color) {
        return createAnimatorForView("background", v, new AnimatorCreator() {
            @Nullable
            @Override
            public ObjectAnimator createForView(@NonNull View v) {
                final Drawable d = v.getBackground();
                final int start;
                if (d != null && d instanceof ColorDrawable) {
                    start = ((ColorDrawable)d).getColor();
                } else {
                    start = color & 0x00ffffff;
                }

                return ObjectAnimator.ofArgb(v, "backgroundColor", start, color);
            }
        });
    }

    @Nullable
    public ObjectAnimator getBackgroundColorAnimation(@NonNull View v) {
        return getAnimationForKey(v, "background");
    }

    /**
     * Rotates from the view's rotation when the creator runs to deg, in degrees.
     */
    @Nullable
    public ObjectAnimator rotationAnimation(@NonNull final View v, final float deg) {
        return createAnimatorForView("rotation", v, new AnimatorCreator() {
            @Nullable
            @Override
            public ObjectAnimator createForView(@NonNull View v) {
                return ObjectAnimator.ofFloat(v, "rotation", v.getRotation(), deg);
            }
        });
    }

    @Nullable
    public ObjectAnimator getRotationAnimation(@NonNull View v) {
        return getAnimationForKey(v, "rotation");
    }

    /**
     * Returns null when v has no entry. Keying by name ensures at most one stored animator per
     * property group per child, since the old one is cancelled before the new one replaces it.
     */
    @Nullable
    protected ObjectAnimator createAnimatorForView(@NonNull String key, @NonNull View v, @NonNull AnimatorCreator creator) {
        ViewEntry e = entryForView(v);
        if (e != null) {
            ObjectAnimator a = (ObjectAnimator)e.getAnimator(key);
            if (a != null) {
                // Cancelling a running animator ends it, and its end listener removes it while it
                // is still the stored one; the new animator is stored only afterward, so it is not
                // removed.
                a.cancel();
            }
            a = creator.createForView(v);
            e.setAnimator(a, key);
            return a;
        }

        return null;
    }

    /**
     * Duplicates, judged by equals, are ignored; listeners are called in the order added.
     */
    public void addOnSizeChangedListener(@NonNull OnSizeChangedListener listener) {
        if (!mSizeChangedListeners.contains(listener))
            mSizeChangedListeners.add(listener);
    }

    public void removeOnSizeChangedListener(@NonNull OnSizeChangedListener listener) {
        mSizeChangedListeners.remove(listener);
    }

    @CallSuper
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Each added child gets a fresh entry, replacing any held under the same identity hash;
        // onViewRemoved drops it, so margins and stored animators exist only while the view is a
        // child.
        mEntriesMap.put(System.identityHashCode(child), newViewEntry());
    }

    @CallSuper
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mEntriesMap.remove(System.identityHashCode(child));
    }

    @Nullable
    public TouchMargin getTouchMargin(@NonNull View child) {
        ViewEntry e = entryForView(child);
        return e == null ? null : e.getTouchMargin();
    }

    /**
     * Binds the margin to child so its bounds follow the child's frame plus the outsets; null
     * clears the child's margin. A view that is not a child is ignored.
     */
    public void setTouchMargin(@NonNull View child, @Nullable TouchMargin touchMargin) {
        ViewEntry e = entryForView(child);
        if (e != null) {
            if (touchMargin != null)
                touchMargin.setDelegateView(child);
            e.setTouchMargin(touchMargin);                    
        }
    }

    /**
     * UNSPECIFIED in both directions lets onMeasure choose the size with no limit from a parent.
     */
    public void measureToFit() {
        final int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(spec, spec);        
    }

    /**
     * Walks up the parent chain to the nearest WindowLayout; null when none is an ancestor.
     */
    @Nullable
    public WindowLayout getViewWindowLayout() {
        ViewParent p = getParent();
        while (p != null && !(p instanceof WindowLayout)) {
            p = p.getParent();
        }

        return (WindowLayout)p;        
    }

    /**
     * Returns null when there is no WindowLayout ancestor or its context is not itself a
     * BaseActivity, as with a wrapper context.
     */
    @Nullable
    public ControllerStack getControllerStack() {
        WindowLayout wl = getViewWindowLayout();
        if (wl != null) {
            Context c = wl.getContext();
            if (c instanceof BaseActivity)
                return ((BaseActivity)c).getControllerStack();
        }

        return null;
    }

    //
    // Protected
    //

    protected AnimationAdapter<?> newAnimationAdapter(@Nullable View v) { return new AnimationAdapter(this, v); }

    /**
     * Subclasses can return a ViewEntry subclass to hold extra per-child data, read back through
     * entryForView.
     */
    protected ViewEntry newViewEntry() { return new ViewEntry(); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mTouchIndicatorDrawable != null)
            mTouchIndicatorDrawable.setBounds(0, 0, w, h);
        // Listeners run after the indicator bounds are updated, with new and old sizes in pixels.
        for (OnSizeChangedListener l : mSizeChangedListeners) {
            l.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    /**
     * Finished animators are removed from the entry, so this returns an animator only until it
     * ends, and null for a view that is not a child.
     */
    @Nullable
    protected ObjectAnimator getAnimationForKey(@NonNull View v, String key) {
        ViewEntry e = entryForView(v);
        return e != null ? (ObjectAnimator)e.getAnimator(key) : null;
    }

    /**
     * The cast is unchecked: the caller picks T, and a mismatch surfaces as ClassCastException
     * where the result is used.
     */
    protected <T extends ViewEntry> T entryForView(@NonNull View v) {
        return (T)mEntriesMap.get(System.identityHashCode(v));
    }

    /**
     * Margins see the event in this layout's coordinates, the same frame as their bounds built
     * from the child's left, top, right and bottom. The first margin whose delegate handles the
     * event consumes it and normal dispatch is skipped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int count = getChildCount();
        for (int i = count-1; i >= 0; --i) {
            View v = getChildAt(i);
            TouchMargin touchMargin = getTouchMargin(v);
            if (touchMargin != null && touchMargin.dispatchTouchEvent(event))
                return true;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * With the foreground flag false the indicator is painted under the children, otherwise over
     * them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mTouchIndicatorDrawable != null && !mTouchIndicatorForeground)
            mTouchIndicatorDrawable.draw(canvas);

        super.dispatchDraw(canvas);

        if (mTouchIndicatorDrawable != null && mTouchIndicatorForeground)
            mTouchIndicatorDrawable.draw(canvas);
    }

    /**
     * Moves the indicator's hotspot to the touch point so a hotspot-aware drawable centres its
     * effect there.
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

    /**
     * Keeps a stateful indicator in the layout's pressed, focused and similar states.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mTouchIndicatorDrawable != null && mTouchIndicatorDrawable.isStateful())
            mTouchIndicatorDrawable.setState(getDrawableState());
    }

    /**
     * Example: DARK_BELOW is 5, so 5 & 2 is 0 (below) and 5 & 4 is 4, passing true. NONE clears
     * the drawable but leaves the placement flag as it was.
     */
    public void setTouchIndicator(@Nullable int indicator) {
        if (indicator == TOUCH_INDICATOR_NONE) {
            setTouchIndicatorDrawable(null);
        } else {
            mTouchIndicatorForeground = (indicator & 2) != 0;
            setTouchIndicatorDrawable(StyleGuide.createTouchIndicator((indicator & 4) != 0));
        }
    }

    //
    // Classes
    //

    public static class TouchMargin {
        /**
         * The delegate's frame in its parent's coordinates grown by the outsets; mSlopBounds is
         * kept equal to it.
         */
        private Rect mBounds = new Rect();
        private Rect mSlopBounds = new Rect();
        /**
         * Set by a DOWN inside mBounds and cleared by CANCEL or a DOWN outside; while set, every
         * event of the gesture is forwarded.
         */
        private boolean mDelegateTargeted;
        private View mDelegateView;
        private int mOutsetLeft;
        private int mOutsetTop;
        private int mOutsetRight;
        private int mOutsetBottom;

        public TouchMargin() { }

        /**
         * The same outset on all four sides, converted from dp to whole pixels.
         */
        public TouchMargin(@NonNull Context context, float dp) {
            final int size = UIUtils.dpToPxi(dp, context);
            setOutsets(size, size, size, size);
        }

        public int getOutsetLeft() {
            return mOutsetLeft;
        }

        public void setOutsetLeft(int outsetLeft) {
            mOutsetLeft = outsetLeft;
            updateBounds();
        }

        public int getOutsetTop() {
            return mOutsetTop;
        }

        public void setOutsetTop(int outsetTop) {
            mOutsetTop = outsetTop;
            updateBounds();
        }

        public int getOutsetRight() {
            return mOutsetRight;
        }

        public void setOutsetRight(int outsetRight) {
            mOutsetRight = outsetRight;
            updateBounds();
        }

        public int getOutsetBottom() {
            return mOutsetBottom;
        }

        public void setOutsetBottom(int outsetBottom) {
            mOutsetBottom = outsetBottom;
            updateBounds();
        }

        public void setOutsets(int l, int t, int r, int b) {
            mOutsetLeft = l;
            mOutsetTop = t;
            mOutsetRight = r;
            mOutsetBottom = b;
            updateBounds();
        }

        private Rect getBounds() {
            return mBounds;
        }

        /**
         * Until a delegate is set only the outsets are stored. Example: a child at 100,50,140,90
         * with 12 px outsets gives bounds 88,38,152,102.
         */
        private void updateBounds() {
            if (mDelegateView != null) {
                mBounds.set(mDelegateView.getLeft() - mOutsetLeft,
                        mDelegateView.getTop() - mOutsetTop,
                        mDelegateView.getRight() + mOutsetRight,
                        mDelegateView.getBottom() + mOutsetBottom);
                mSlopBounds.set(mBounds);
            }
        }

        /**
         * Registers a listener on the delegate so the bounds follow its later layouts, then
         * computes them at once.
         */
        private void setDelegateView(@NonNull View delegateView) {
            mDelegateView = delegateView;
            if (mDelegateView != null) {
                mDelegateView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        updateBounds();
                    }
                });
                updateBounds();                
            }
        }

        /**
         * A delegate with alpha 0 or less gets nothing. Returns true only when the event was
         * forwarded and the delegate handled it.
         */
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (mDelegateView.getAlpha() <= 0f)
                return false;

            boolean result = false;
            boolean gotHit = true;
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a DOWN inside the enlarged bounds starts targeting, so a gesture begun
                    // elsewhere stays with its own view. CANCEL always clears it.
                    mDelegateTargeted = mBounds.contains(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (mDelegateTargeted)
                        gotHit = mSlopBounds.contains(x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDelegateTargeted = false;
                    break;
            }

            if (mDelegateTargeted) {
                View v = mDelegateView;
                final float ex = event.getX(), ey = event.getY();
                // Events inside the slop area are moved to the delegate's center
                if (gotHit) {
                    // Example: a 40 by 40 delegate receives the event at 20,20, inside itself
                    // whatever the real point in the margin was.
                    event.setLocation(v.getWidth() / 2, v.getHeight() / 2);
                }
                result = v.dispatchTouchEvent(event);
                // The event is shared with the other margins and the normal dispatch.
                event.setLocation(ex, ey);
            }

            return result;
        }
    }

    public static interface OnSizeChangedListener<T extends BaseLayout> {
        void onSizeChanged(@NonNull T layout, int w, int h, int oldw, int oldh);
    }

    /**
     * Target for the "transform" property: ObjectAnimator calls setTransform with the five
     * interpolated values each frame, and they are applied to mView.
     */
    protected static class AnimationAdapter<T extends BaseLayout> {
        private T mLayout;
        private View mView;

        public AnimationAdapter(@NonNull T layout, @NonNull View view) {
            mLayout = layout;
            mView = view;
        }

        public void setTransform(float tx, float ty, float alpha, float sx, float sy) {
            mView.setTranslationX(tx);
            mView.setTranslationY(ty);
            mView.setAlpha(alpha);
            mView.setScaleX(sx);
            mView.setScaleY(sy);
        }

        public T getLayout() {
            return mLayout;
        }

        public void setLayout(T layout) {
            mLayout = layout;
        }

        public View getView() {
            return mView;
        }

        public void setView(View view) {
            this.mView = view;
        }
    }

    /**
     * Per-child record of animators by key and the optional touch margin.
     */
    protected static class ViewEntry {
        private Map<String, Animator> mAnimators = new HashMap<>();
        private TouchMargin mTouchMargin;

        public ViewEntry() {
        }

        /**
         * The identity check in the end listener keeps a newer animator stored under the same key
         * from being removed when an older one ends.
         */
        public void setAnimator(Animator animator, final String key) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (animator == mAnimators.get(key))
                        mAnimators.remove(key);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mAnimators.put(key, animator);
        }

        public Animator getAnimator(String key) {
            return mAnimators.get(key);
        }

        public TouchMargin getTouchMargin() {
            return mTouchMargin;
        }

        public void setTouchMargin(TouchMargin touchMargin) {
            this.mTouchMargin = touchMargin;
        }
    }

    protected interface AnimatorCreator {
        @Nullable
        ObjectAnimator createForView(@NonNull View v);
    }
}
