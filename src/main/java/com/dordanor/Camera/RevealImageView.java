/*
 * Draws a bitmap centred and unscaled, clipped to a circle around the view's centre, with an
 * optional ring just outside that circle. The radius is a fraction of half the view's diagonal, so
 * 0 hides the bitmap and 1 shows the whole view. Each setter redraws only when its value changes.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.dordanor.Views.UIUtils;

/**
 * A view that renders a bitmap, but can be only partially revealed through a circle of adjustable radius.
 */
public class RevealImageView extends View {
    private Bitmap mBitmap;
    /**
     * Reveal fraction, not pixels; onDraw scales it by half the diagonal.
     */
    private float mRadius = 0f;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mPath = new Path();

    public RevealImageView(Context context) {
        this(context, null);
    }

    public RevealImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RevealImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mPaint.setStrokeWidth(UIUtils.dpToPx(1, context));
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @FloatRange(from = 0f)
    public float getRadius() {
        return mRadius;
    }

    public void setRadius(@FloatRange(from = 0f) float rad) {
        if (mRadius != rad) {
            mRadius = rad;
            invalidate();
        }
    }

    public float getStrokeWidth() {
        return mPaint.getStrokeWidth();
    }

    public void setStrokeWidth(float w) {
        if (mPaint.getStrokeWidth() != w) {
            mPaint.setStrokeWidth(w);
            invalidate();
        }
    }

    @ColorInt
    public int getStrokeColor() {
        return mPaint.getColor();
    }

    public void setStrokeColor(@ColorInt int color) {
        if (mPaint.getColor() != color) {
            mPaint.setColor(color);
            invalidate();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        if (mBitmap != bitmap) {
            mBitmap = bitmap;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save(Canvas.CLIP_SAVE_FLAG);

        float w = getWidth();
        float h = getHeight();
        float stroke = mPaint.getStrokeWidth();
        // Half the diagonal reaches every corner from the centre; a 300 by 400 view gives 250 px,
        // so a radius of 0.5 makes a 125 px circle.
        float r = (float)Math.sqrt(w * w + h * h) / 2 * mRadius;

        // First draw the clipped bitmap.
        canvas.clipRect(0, 0, w, h);
        mPath.reset();
        mPath.addCircle(w / 2, h / 2, r, Path.Direction.CW);
        canvas.clipPath(mPath, Region.Op.INTERSECT);

        if (mBitmap != null) {
            // Centred without scaling, so any part larger than the view is cut off by the clip.
            canvas.drawBitmap(mBitmap,
                    (w - mBitmap.getWidth()) / 2,
                    (h - mBitmap.getHeight()) / 2,
                    null);
        }

        // Now draw the stroke.
        if (stroke > 0f && Color.alpha(getStrokeColor()) != 0) {
            mPath.reset();
            mPath.addCircle(w / 2, h / 2, r + stroke, Path.Direction.CW);
            // REPLACE drops the reveal clip and clips to the ring's outer edge. Drawing at r +
            // stroke/2 with that width fills the band from r to r + stroke, just outside the
            // revealed area, and the rect keeps the ring inside the view.
            canvas.clipPath(mPath, Region.Op.REPLACE);
            canvas.clipRect(0, 0, w, h);
            canvas.drawCircle(w / 2, h / 2, r + stroke / 2, mPaint);
        }

        // Undoes both clips set since the save at the start.
        canvas.restore();
    }
}
