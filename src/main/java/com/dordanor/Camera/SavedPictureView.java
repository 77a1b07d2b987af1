/*
 * Draws a bitmap centre-cropped to fill the view, or a flat colour when there is none; each setter
 * invalidates so the change shows on the next draw.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * The last shot of the camera screen, filling the view; the empty colour fills it before any shot.
 */
public class SavedPictureView extends View {
    /**
     * Bitmap filtering smooths the scaled picture.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSource = new Rect();
    private final Rect mBounds = new Rect();
    private Bitmap mPicture;
    /**
     * 0, a transparent colour, until setEmptyColor is called.
     */
    private int mEmptyColor;

    public SavedPictureView(Context context) {
        super(context);
    }

    public void setEmptyColor(@ColorInt int color) {
        mEmptyColor = color;
        invalidate();
    }

    public void setPicture(@Nullable Bitmap picture) {
        mPicture = picture;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPicture == null) {
            canvas.drawColor(mEmptyColor);
            return;
        }
        // The picture's centre is cut to the view's proportions.
        int w = mPicture.getWidth(), h = mPicture.getHeight();
        // The larger ratio makes the picture cover the view. E.g. a 400x300 picture in a 100x100
        // view gives a scale of 1/3, so the source is 300x300 from x = 50 to 350.
        float scale = Math.max((float) getWidth() / w, (float) getHeight() / h);
        int sw = Math.round(getWidth() / scale), sh = Math.round(getHeight() / scale);
        mSource.set((w - sw) / 2, (h - sh) / 2, (w + sw) / 2, (h + sh) / 2);
        mBounds.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(mPicture, mSource, mBounds, mPaint);
    }
}
