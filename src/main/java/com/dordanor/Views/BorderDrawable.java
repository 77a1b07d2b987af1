/*
 * Paints a rectangle filled with one colour, then solid bars on any chosen subset of its four
 * sides, all with a single shared Paint. draw() first covers the full bounds with the fill colour,
 * then shrinks the rectangle by the insets and draws each selected side as a filled bar as wide as
 * the border width. The paint's stroke width holds the border width, and a drawable-level alpha
 * scales the alpha of both colours. Every setter stores its value and calls invalidateSelf so the
 * next draw uses it.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

/**
 * A drawable object that paints a solid background (of a given fill color) and a stroke of
 * specified width and color on {@code top}, {@code left}, {@code bottom} and {@code right}
 * independently.
 */
public class BorderDrawable extends Drawable {
    /**
     * Default border width in dp; the constructor converts it to pixels for the current context.
     */
    public static final float BORDER_DP = 1.0f;

    /**
     * Side flags are single bits so they can be OR-ed together; draw tests each bit on its own.
     */
    public static final int BORDER_LEFT = 1;
    public static final int BORDER_TOP = 2;
    public static final int BORDER_RIGHT = 4;
    public static final int BORDER_BOTTOM = 8;
    /**
     * All four bits set, 1|2|4|8 = 15.
     */
    public static final int BORDER_ALL = BORDER_TOP | BORDER_BOTTOM | BORDER_LEFT | BORDER_RIGHT;

    /**
     * Shared by fill and border drawing; draw sets colour and alpha again before each use, and its
     * stroke width stores the border width.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mFillColor = Color.WHITE;
    private int mStrokeColor = StyleGuide.COLOR.SEPARATOR;
    private int mBorder = BORDER_ALL;
    private int mInsetLeft;
    private int mInsetTop;
    private int mInsetRight;
    private int mInsetBottom;
    /**
     * Drawable-level alpha from setAlpha, 0 to 255, multiplied into each colour's own alpha at
     * draw time.
     */
    private int mAlpha = 255;

    public BorderDrawable(@NonNull Context context) {
        super();

        mPaint.setStrokeWidth(UIUtils.dpToPx(BORDER_DP, context));
        // FILL style because each side is drawn as a filled rectangle, not as a stroked line.
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();

        // A fully transparent fill is skipped, so a TRANSPARENT fill draws only the borders.
        if (Color.alpha(mFillColor) > 0) {
            mPaint.setColor(mFillColor);
            // Combines the two alphas, e.g. fill alpha 128 with mAlpha 128 gives 128*128/255 = 64.
            mPaint.setAlpha(Color.alpha(mFillColor) * mAlpha / 255);
            c.drawRect(b, mPaint);
        }

        // Insets shrink only the rectangle the borders are drawn in, never the fill.
        int left = b.left + mInsetLeft;
        int top = b.top + mInsetTop;
        int right = b.right - mInsetRight;
        int bottom = b.bottom - mInsetBottom;

        if (Color.alpha(mStrokeColor) > 0) {
            int borderSides = getBorder();
            int w = getBorderWidth();

            mPaint.setColor(mStrokeColor);
            mPaint.setAlpha(Color.alpha(mStrokeColor) * mAlpha / 255);

            // Each side is a bar w pixels thick inside the inset rectangle, e.g. left bar spans x
            // from left to left+w; where two sides meet, their bars overlap at the corner.
            if ((borderSides & BORDER_LEFT) != 0) {
                c.drawRect(left, top, left + w, bottom, mPaint);
            }
            if ((borderSides & BORDER_TOP) != 0) {
                c.drawRect(left, top, right, top + w, mPaint);
            }
            if ((borderSides & BORDER_RIGHT) != 0) {
                c.drawRect(right - w, top, right, bottom, mPaint);
            }
            if ((borderSides & BORDER_BOTTOM) != 0) {
                c.drawRect(left, bottom - w, right, bottom, mPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter affect both fill and strokes; draw sets each colour on the shared
        // paint and then applies this alpha over the colour's own.
        mAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Opacity comes from the two colours' own alphas: both 0 gives TRANSPARENT, both 255 gives
        // OPAQUE, any other mix gives TRANSLUCENT.
        int fillAlpha = Color.alpha(mFillColor);
        int strokeAlpha = Color.alpha(mStrokeColor);

        if (fillAlpha == 0 && strokeAlpha == 0) {
            return PixelFormat.TRANSPARENT;
        }
        if (fillAlpha == 255 && strokeAlpha == 255) {
            return PixelFormat.OPAQUE;
        }
        return PixelFormat.TRANSLUCENT;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        invalidateSelf();
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        invalidateSelf();
    }

    public int getBorder() {
        return mBorder;
    }

    public void setBorder(int border) {
        mBorder = border;
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Redraws after a bounds change, because draw reads the bounds on every call.
        super.setBounds(left, top, right, bottom);

        invalidateSelf();
    }

    public int getBorderWidth() {
        // The float stroke width is truncated, e.g. 2.75 px from dp conversion becomes 2.
        return (int) mPaint.getStrokeWidth();
    }

    public void setBorderWidth(int borderWidth) {
        // The width is in pixels, unlike BORDER_DP, which the constructor converts from dp.
        mPaint.setStrokeWidth(borderWidth);
        invalidateSelf();
    }

    public int getInsetLeft() {
        return mInsetLeft;
    }

    public int getInsetRight() {
        return mInsetRight;
    }

    public int getInsetTop() {
        return mInsetTop;
    }

    public int getInsetBottom() {
        return mInsetBottom;
    }

    /**
     * Set the insets applied to the border strokes. The fill color still covers the full bounds.
     *
     * @param left The left inset.
     * @param top The top inset.
     * @param right The right inset.
     * @param bottom The bottom inset.
     */
    public void inset(int left, int top, int right, int bottom) {
        // Insets are in pixels and are subtracted from the matching edge of the bounds in draw.
        mInsetLeft = left;
        mInsetTop = top;
        mInsetRight = right;
        mInsetBottom = bottom;
        invalidateSelf();
    }

    public static BorderDrawable create(@NonNull Context context,
                                        @ColorInt int fillColor,
                                        @ColorInt int strokeColor,
                                        int border) {
        // The constructor sets the default border width, so the setters below only override
        // colours and sides.
        BorderDrawable drawable = new BorderDrawable(context);

        drawable.setFillColor(fillColor);
        drawable.setStrokeColor(strokeColor);
        drawable.setBorder(border);

        return drawable;
    }
}
