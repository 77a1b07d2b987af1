/*
 * Draws an ImageView's image inside up to two stroked rectangular frames, an outer one at the
 * view's edge and an inner one just inside it. A frame is drawn only when its paint has a positive
 * stroke width and non-zero alpha. With clipping on, the image is drawn after the frames and
 * clipped to the area inside them. With clipping off, the image is drawn first and the frames
 * overlap it.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FramedImageView extends ImageView {

    private Paint mPaintOuter;
    private Paint mPaintInner;
    private boolean mClipImageToBorder = true;

    public FramedImageView(Context context) {
        this(context, null);
    }

    public FramedImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FramedImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Paints are created on first access with stroke style and otherwise default settings, so the
     * stroke width starts at zero and no frame is drawn until one is set.
     */
    public Paint getPaintOuter() {
        if (mPaintOuter == null) {
            mPaintOuter = new Paint();
            mPaintOuter.setStyle(Paint.Style.STROKE);
        }
        return mPaintOuter;
    }

    /**
     * There are no setters for the inner frame; callers style it by changing the returned Paint
     * directly.
     */
    public Paint getPaintInner() {
        if (mPaintInner == null) {
            mPaintInner = new Paint();
            mPaintInner.setStyle(Paint.Style.STROKE);
        }
        return mPaintInner;
    }

    public void setOuterBorderColor(int color) {
        Paint p = getPaintOuter();
        if (p.getColor() != color) {
            p.setColor(color);
            invalidate();
        }
    }

    /**
     * Reports 0 until the outer paint exists, and does not create it.
     */
    public int getOuterBorderColor() {
        return mPaintOuter != null ? mPaintOuter.getColor() : 0;
    }

    public void setOuterBorderSize(float s) {
        Paint p = getPaintOuter();
        if (p.getStrokeWidth() != s) {
            p.setStrokeWidth(s);
            invalidate();
        }
    }

    public float getOuterBorderSize() {
        return mPaintOuter != null ? mPaintOuter.getStrokeWidth() : 0;
    }

    public boolean getClipImageToBorder() {
        return mClipImageToBorder;
    }

    public void setClipImageToBorder(boolean b) {
        if (mClipImageToBorder != b) {
            mClipImageToBorder = b;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mClipImageToBorder) {
            super.onDraw(canvas);
        }
        int w = getWidth();
        int h = getHeight();
        Paint outer = getPaintOuter();
        Paint inner = getPaintInner();
        // d is the inset reached so far. A stroke is centred on its rectangle, so each frame is
        // inset by half its width to stay inside the view. An outer width of 4 and an inner width
        // of 2 put the outer rectangle at 2, the inner one at 5, and the clip at 6.
        float d = 0;
        if (outer != null) {
            float strokeWidth = outer.getStrokeWidth();
            if (strokeWidth > 0 && (outer.getColor() & 0xff000000) != 0) {
                d += strokeWidth / 2.0f;
                canvas.drawRect(d, d, w - d, h - d, outer);
                // After the outer frame the inset is its full width, so the inner frame starts
                // right at the outer frame's inner edge.
                d = strokeWidth;
            }
        }
        if (inner != null) {
            float strokeWidth = inner.getStrokeWidth();
            if (strokeWidth > 0 && (inner.getColor() & 0xff000000) != 0) {
                d += strokeWidth / 2.0f;
                canvas.drawRect(d, d, w - d, h - d, inner);
                d += strokeWidth / 2.0f;
            }
        }
        if (mClipImageToBorder) {
            // The clip is saved and restored so that the frame inset does not affect anything
            // drawn after this view's image.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(d, d, w - d, h - d);
            super.onDraw(canvas);
            canvas.restore();
        }
    }

}
