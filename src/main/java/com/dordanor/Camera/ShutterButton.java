/*
 * Draws a round shutter control: an outer ring, a filled disc inset by 5 dp and a centred icon,
 * all in a square view. Ring and disc share one Paint, so touch-down greys both and a release or
 * cancel restores white. Each change is followed by a redraw and a call to the optional
 * InteractionListener.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class ShutterButton extends View {
    /**
     * onTouchUp also fires when the gesture is cancelled.
     */
    public interface InteractionListener {
        void onTouchDown();
        void onTouchUp();
    }

    /**
     * Side length used when a measure spec is UNSPECIFIED.
     */
    private static final float DEFAULT_SIZE_DP = 80;
    private static final float DEFAULT_STROKE_DP = 1.5f;
    private static final float DEFAULT_SPACE_DP = 5;

    private Drawable mIconDrawable;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private InteractionListener mInteractionListener;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterButton(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setIconDrawable(IconFactory.getIconDrawable("Actions/scan_camera_action", Color.WHITE));

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(UIUtils.dpToPx(DEFAULT_STROKE_DP, context));

        setBackground(null);
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public void setIconDrawable(@Nullable Drawable d) {
        if (mIconDrawable != d) {
            // Mutating first keeps the filter and tint below from changing other drawables that
            // share this one's state.
            mIconDrawable = d != null ? d.mutate() : null;

            if (mIconDrawable != null) {

                mIconDrawable.setColorFilter(StyleGuide.COLOR.TEXT_ACCENT, PorterDuff.Mode.SRC_ATOP);
                mIconDrawable.setTint(Color.BLACK);
            }

            invalidate();
            requestLayout();
        }
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // UNSPECIFIED sizes fall back to 80 dp and the smaller side wins; an exact 200 px width
        // with an unspecified height at density 2 gives 160 by 160.
        int w = View.MeasureSpec.getSize(wSpec);
        if (View.MeasureSpec.getMode(wSpec) == View.MeasureSpec.UNSPECIFIED) {
            w = UIUtils.dpToPxi(DEFAULT_SIZE_DP, getContext());
        }

        int h = View.MeasureSpec.getSize(hSpec);
        if (View.MeasureSpec.getMode(hSpec) == View.MeasureSpec.UNSPECIFIED) {
            h = UIUtils.dpToPxi(DEFAULT_SIZE_DP, getContext());
        }

        // Make the view square:
        int s = Math.min(w, h);
        setMeasuredDimension(s, s);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        mPaint.setStyle(Paint.Style.STROKE);

        float strokeWidth = mPaint.getStrokeWidth();
        float w = getWidth();
        float h = getHeight();
        // Strokes are centred on the path, so an inset of half the stroke keeps the ring's full
        // width inside the view.
        c.drawArc(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2, 0, 360, false, mPaint);


        mPaint.setStyle(Paint.Style.FILL);
        float space = UIUtils.dpToPx(DEFAULT_SPACE_DP, getContext());
        // The 5 dp inset leaves a 3.5 dp gap inside the 1.5 dp ring.
        c.drawArc(space, space, w - space, h - space, 0, 360, false, mPaint);


        if (mIconDrawable != null) {
            // Bounds are recomputed on every draw so the icon follows the current view size.
            UIUtils.scaleInRect(0, 0, getWidth(), getHeight(), mIconDrawable, UIUtils.ScaleType.Center);
            mIconDrawable.draw(c);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            mPaint.setColor(0xFFB2B2B2);
            invalidate();
            if (mInteractionListener != null) {
                mInteractionListener.onTouchDown();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPaint.setColor(Color.WHITE);
            invalidate();
            if (mInteractionListener != null) {
                mInteractionListener.onTouchUp();
            }
        }

        // Returning true for every event keeps this view receiving the rest of the gesture,
        // including the up or cancel that restores the colour.
        return true;
    }

    public InteractionListener getInteractionListener() {
        return mInteractionListener;
    }

    public void setInteractionListener(InteractionListener listener) {
        mInteractionListener = listener;
    }

}
