/*
 * A layout that places each child at an explicit rectangle stored in that child's per-view entry.
 * setFrame stores the rectangle and immediately measures and lays out the child as needed, while
 * onMeasure and onLayout replay the stored frames whenever the framework asks. An optional fixed
 * size replaces the parent's measure specs. Frames can be animated through an ObjectAnimator that
 * drives the adapter's four-int setFrame, and subclasses can recompute frames in recalculateFrames
 * when the layout's size changes.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AbsoluteLayout extends BaseLayout
{
    private static final class ViewEntry extends BaseLayout.ViewEntry
    {
        Rect                    frame = new Rect();
    }

    /**
     * ObjectAnimator.ofMultiInt with property "frame" calls setFrame(int, int, int, int) on this
     * adapter, which forwards each interpolated frame to the owning layout.
     */
    private static final class AnimationAdapter<T extends BaseLayout> extends BaseLayout.AnimationAdapter<T>
    {
        public AnimationAdapter(@NonNull T layout, @NonNull View view)
        {
            super(layout, view);
        }

        public void                 setFrame(int l, int t, int r, int b)
        {
            AbsoluteLayout          layout = (AbsoluteLayout)getLayout();

            layout.setFrame(getView(), l, t, r, b);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private List<OnSizeChangedListener>     mSizeChangedListeners = new ArrayList<>();
    private int                             mFixedWidth = -1;
    private int                             mFixedHeight = -1;

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AbsoluteLayout(Context context)
    {
        this(context, null);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public void                 setFrame(@NonNull View v, int left, int top, int right, int bottom, boolean force)
    {

        // The entry is the ViewEntry made by newViewEntry, so the cast holds for entries that come
        // from this layout.
        Rect                    r = ((ViewEntry)entryForView(v)).frame;

        if (r != null)
        {
            // The previous origin is saved before r.set overwrites it, so a pure move can still be
            // detected.
            final int           x = r.left;
            final int           y = r.top;
            boolean             needMeasure;

            // first always set the frame, even if the requested one is invalid
            r.set(left, top, right, bottom);

            final int           w = r.width();
            final int           h = r.height();

            if (force)
            {
                needMeasure = true;
            }
            else
            {
                // Example: measured size 100x50 and new frame (0,0,100,60) give a height mismatch,
                // so the child is measured again at exactly 100x60.
                needMeasure = v.getMeasuredWidth() != w ||
                              v.getMeasuredHeight() != h;
            }

            if (needMeasure)
            {
                v.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
            }

            // A move that keeps the size skips measuring but still calls layout at the new
            // position.
            if (needMeasure || left != x || top != y)
            {
                v.layout(r.left, r.top, r.right, r.bottom);
            }
        }
    }

    public void                 setFrame(@NonNull View target, int left, int top, int right, int bottom)
    {
        setFrame(target, left, top, right, bottom, false);
    }

    public void                 setFrame(@NonNull View target, @NonNull Rect frame)
    {
        setFrame(target, frame.left, frame.top, frame.right, frame.bottom);
    }

    public ObjectAnimator       frameAnimation(@NonNull final View target, final int l, final int t, final int r, final int b)
    {
        final AbsoluteLayout        layout = this;

        return createAnimatorForView("frame", target, new AnimatorCreator()
        {
            @Override
            public
            @Nullable
            ObjectAnimator              createForView(@NonNull final View view)
            {
                // dims = k x n. k = number of interpolation points. n = number of properties in each animated value.
                final int[][]           values = new int[][]{ {view.getLeft(), view.getTop(), view.getRight(), view.getBottom()},
                                                                 {l, t, r, b} };
                ObjectAnimator          out = ObjectAnimator.ofMultiInt(new AnimationAdapter<>(layout, view), "frame", values);

                UIUtils.retainAnimatorTarget(out);

                return out;
            }
        });
    }

    public @Nullable ObjectAnimator       getFrameAnimation(@NonNull View target)
    {
        return getAnimationForKey(target, "frame");
    }

    public void                 setFixedSize(int width, int height)
    {
        // Any negative size becomes -1, meaning that dimension is not fixed, and requestLayout
        // runs only when a value actually changes.
        if (width < 0) width = -1;
        if (height < 0) height = -1;

        if (mFixedWidth != width || mFixedHeight != height)
        {
            mFixedWidth = width;
            mFixedHeight = height;
            requestLayout();
        }
    }

    public int                  getFixedWidth()
    {
        return mFixedWidth;
    }

    public int                  getFixedHeight()
    {
        return mFixedHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A fixed dimension is forced as an EXACTLY spec; otherwise the parent's spec passes
        // through unchanged.
        super.onMeasure(mFixedWidth >= 0 ? MeasureSpec.makeMeasureSpec(mFixedWidth, MeasureSpec.EXACTLY) : widthMeasureSpec,
                        mFixedHeight >= 0 ? MeasureSpec.makeMeasureSpec(mFixedHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);

        // measure all children
        final int           count = getChildCount();

        for (int i = 0; i < count; ++ i)
        {
            final View      v = getChildAt(i);
            final Rect      r = ((ViewEntry)entryForView(v)).frame;

            // Each child is measured exactly to its stored frame, whatever the layout's own specs,
            // so children with an empty frame measure as 0x0.
            v.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int       count = getChildCount();

        for (int i = 0; i < count; i ++)
        {
            final View      v = getChildAt(i);
            Rect            f = ((ViewEntry)entryForView(v)).frame;

            // The layout's own bounds are ignored; children go exactly where their stored frames
            // say.
            v.layout(f.left, f.top, f.right, f.bottom);
        }
    }

    /**
     * Empty hook that subclasses override to reposition children for the new width and height.
     */
    protected void              recalculateFrames(int w, int h)
    {}

    public void                 recalculateFrames()
    {
        recalculateFrames(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Frames are recomputed before super runs, so any size-change listeners that super
        // notifies see the updated child frames.
        recalculateFrames(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected BaseLayout.AnimationAdapter<?>       newAnimationAdapter(@Nullable View target)
    {
        return new AnimationAdapter<AbsoluteLayout>(this, target);
    }

    @Override
    protected BaseLayout.ViewEntry                 newViewEntry()
    {
        return new ViewEntry();
    }
}
