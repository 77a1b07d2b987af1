package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.util.AttributeSet;
import android.view.View;

/**
 * A toggle that draws a {@link Drawable} crossed by an animated diagonal stroke. The drawable is
 * clipped away along the stroke, and the stroke grows or retracts when the state changes.
 */
public class DrawableToggle extends View {
    private static final float CLIP_WIDTH_DP = 3.5f;
    private static final float STROKE_WIDTH_DP = 2.f;

    private float mClipWidth;
    private float mStrokeWidth;
    /**
     * Fraction from 0 to 1 of the view diagonal used as the stroke length.
     */
    private float mStrokeLengthPerc = 1.f;
    private float mStrokeDeg = 45.f;
    private Drawable mDrawable;
    private Path mPath = new Path();
    private Matrix mMatrix = new Matrix();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mIsOn = false;
    /**
     * Stroke stage runs from -1 to 1: 1 is the full stroke, 0 is none, and negative values retract
     * it from its start.
     */
    private float mStrokeStage = 1.f;
    private int mDrawableOffsetX;
    private int mDrawableOffsetY;
    /**
     * Bound by name to setStrokeStage and getStrokeStage, so those methods must keep their names.
     */
    private ObjectAnimator mStateAnimator = ObjectAnimator.ofFloat(this, "strokeStage",
            1f, 0f);

    public DrawableToggle(Context context) {
        this(context, null);
    }

    public DrawableToggle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DrawableToggle(Context context,
                          AttributeSet attrs,
                          int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mClipWidth = UIUtils.dpToPxi(CLIP_WIDTH_DP, context);
        mStrokeWidth = UIUtils.dpToPxi(STROKE_WIDTH_DP, context);
        mPaint.setStyle(Paint.Style.FILL);
        mStateAnimator.setDuration(200);
        mStateAnimator.setStartDelay(100);

        setClickable(true);
        // A hardware layer is used so the DIFFERENCE clip cuts through the drawable on its own
        // layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        if (mDrawable != drawable) {
            // Mutating first keeps setTint from changing other users of the same drawable state.
            mDrawable = (drawable != null ? drawable.mutate() : null);
            // A drawable set after the color takes the same tint.
            if (mDrawable != null) mDrawable.setTint(mPaint.getColor());
            invalidate();
        }
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setColor(int color) {
        if (mPaint.getColor() != color) {
            mPaint.setColor(color);
            if (mDrawable != null) {
                // The same color tints the drawable and paints the stroke.
                mDrawable.setTint(color);
            }
            invalidate();
        }
    }

    public float getStrokeStage() {
        return mStrokeStage;
    }

    public void setStrokeStage(float strokeStage) {
        if (mStrokeStage != strokeStage) {
            mStrokeStage = strokeStage;
            invalidate();
        }
    }

    public void setStrokeLength(@FloatRange(from = 0.0, to = 1.0) float strokeLength) {
        // Out-of-range values are clamped, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        float newValue = Math.min(Math.max(strokeLength, 0.0f), 1.0f);
        if (mStrokeLengthPerc != newValue) {
            mStrokeLengthPerc = newValue;
            invalidate();
        }
    }

    public float getStrokeLength() {
        return mStrokeLengthPerc;
    }

    public int getDrawableOffsetX() {
        return mDrawableOffsetX;
    }

    public void setDrawableOffsetX(int drawableOffsetX) {
        if (mDrawableOffsetX != drawableOffsetX) {
            mDrawableOffsetX = drawableOffsetX;
            // Offsets are only read during draw, yet a layout pass is requested.
            requestLayout();
        }
    }

    public int getDrawableOffsetY() {
        return mDrawableOffsetY;
    }

    public void setDrawableOffsetY(int drawableOffsetY) {
        if (mDrawableOffsetY != drawableOffsetY) {
            mDrawableOffsetY = drawableOffsetY;
            requestLayout();
        }
    }

    public boolean isOn() {
        return mIsOn;
    }

    /**
     * Set the state of this toggle without running the animation.
     *
     * @param on the state to set
     */
    public void setIsOn(boolean on) {
        if (mIsOn == on) {
            return;
        }

        mIsOn = on;

        // A click animation still running or waiting would overwrite the stage set here.
        mStateAnimator.cancel();
        // "on" shows no stroke, "off" shows the full stroke, matching animateState
        setStrokeStage(on ? 0.f : 1.f);
    }

    /**
     * Animate to the next state.
     *
     * @param state the state to animate into.
     */
    public void animateState(boolean state) {
        // Cancelling first keeps an earlier run from ending after the new target is set; mIsOn
        // changes at once, before the animation finishes.
        mStateAnimator.cancel();
        mIsOn = state;
        if (state) {
            // Turning on moves from -1 to 0, retracting the stroke from its start; turning off
            // moves from 0 to 1, growing it.
            mStateAnimator.setFloatValues(-1.f, 0.f);
        } else {
            mStateAnimator.setFloatValues(0.f, 1.f);
        }
        mStateAnimator.start();
    }

    @Override
    public boolean performClick() {
        animateState(!isOn());

        return super.performClick();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The length of the stroke line to enclose the drawable even under rotation.
        double rawClampLen = Math.sqrt(Math.pow(getMeasuredWidth(), 2)
                + Math.pow(getMeasuredHeight(), 2));
        float radClampLen = Math.round(mStrokeLengthPerc * rawClampLen);

        float x1 = getWidth(), y1 = getHeight();
        float offsetClipX = (x1 - radClampLen) / 2;
        // The clip band is the strip of height mClipWidth just above the stroke, so the drawable
        // is cut away beside the line.
        float offsetClipY = (y1 - mStrokeWidth) / 2 - mClipWidth;
        float offsetClipMaxX = offsetClipX + radClampLen;
        float offsetStrokeX = offsetClipX;
        float offsetStrokeY = (y1 - mStrokeWidth) / 2;
        float offsetStrokeMaxX = offsetClipMaxX;
        float offsetStrokeMaxY = offsetStrokeY + mStrokeWidth;

        // A negative stage retracts the stroke from its start, a positive one grows it from the start
        if (mStrokeStage < 0) {
            // Stage -0.25 puts the start three quarters of the way along, leaving the last quarter
            // visible.
            offsetStrokeX = offsetClipX * -mStrokeStage
                    + offsetClipMaxX * (1.f + mStrokeStage);
        } else {
            // Stage 0.5 draws the first half of the stroke; stage 0 leaves zero length.
            offsetStrokeMaxX = offsetClipX + mStrokeStage * radClampLen;
        }

        // clip the cleared away drawable
        mMatrix.reset();
        // The rotation pivot for the clip band is shifted by the clip width, unlike the stroke
        // pivot below.
        mMatrix.setRotate(mStrokeDeg, (x1 - mClipWidth) / 2, (y1 - mClipWidth) / 2);

        mPath.reset();
        mPath.addRect(offsetStrokeX, offsetClipY, offsetStrokeMaxX, offsetStrokeY,
                Path.Direction.CW);
        mPath.transform(mMatrix);
        // The save is balanced by restore so the clip applies only to the drawable, not the
        // stroke.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipPath(mPath, Region.Op.DIFFERENCE);
        if (mDrawable != null) {
            // Offsets shift the whole drawable, keeping its measured size.
            mDrawable.setBounds(mDrawableOffsetX, mDrawableOffsetY, mDrawableOffsetX + getMeasuredWidth(), mDrawableOffsetY + getMeasuredHeight());
            mDrawable.draw(canvas);
        }
        canvas.restore();

        // draw the stroke path
        mMatrix.reset();
        mMatrix.setRotate(mStrokeDeg, (x1 - mStrokeWidth) / 2, (y1 - mStrokeWidth) / 2);
        mPath.reset();
        mPath.addRect(offsetStrokeX, offsetStrokeY, offsetStrokeMaxX,
                offsetStrokeMaxY, Path.Direction.CW);
        mPath.transform(mMatrix);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setRotation(float rotation) {
        super.setRotation(rotation);

        // Redraw after rotating the view so the stroke is painted again.
        invalidate();
    }
}
