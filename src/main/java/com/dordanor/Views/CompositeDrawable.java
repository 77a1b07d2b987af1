/*
 * Combines several drawables into one, drawing them in list order so later ones paint over earlier
 * ones. At every draw each child is given this drawable's bounds, so all children cover the same
 * area. Alpha and colour filter calls are passed on to each child; a null list makes draw,
 * setAlpha and setColorFilter do nothing.
 */
package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.List;

public class CompositeDrawable extends Drawable {
    /**
     * May be null; the list passed in is kept as is, so later changes to it show up at the next
     * draw.
     */
    private List<Drawable> mDrawableList;

    public CompositeDrawable(List<Drawable> drawableList) {
        super();

        mDrawableList = drawableList;
    }

    public CompositeDrawable() {
        // The cast picks the List constructor instead of the varargs one.
        this((List<Drawable>) null);
    }

    public CompositeDrawable(Drawable... drawableList) {
        // Arrays.asList yields a fixed-size view backed by the given array.
        this(drawableList != null ? Arrays.asList(drawableList) : null);
    }

    public List<Drawable> getDrawableList() {
        return mDrawableList;
    }

    public void setDrawableList(List<Drawable> drawableList) {
        mDrawableList = drawableList;
        invalidateSelf();
    }

    public void setDrawables(Drawable... drawableList) {
        setDrawableList(Arrays.asList(drawableList));
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawableList == null) {
            return;
        }

        Rect b = getBounds();
        for (Drawable drawable : mDrawableList) {
            // Bounds are pushed to each child on every draw rather than in onBoundsChange.
            drawable.setBounds(b);
            drawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mDrawableList == null) {
            return;
        }
        for (Drawable drawable : mDrawableList) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mDrawableList == null) {
            return;
        }
        for (Drawable drawable : mDrawableList) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // Always TRANSLUCENT, since the children's opacities are not combined.
        return PixelFormat.TRANSLUCENT;
    }
}
