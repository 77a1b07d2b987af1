/*
 * Draws an indeterminate loading bar: a faint track in the primary colour across the bounds, plus
 * a solid block that slides left to right as the phase goes from 0 to 1 and widens in the middle.
 * The caller drives the animation through setPhase, which redraws only when the value changes.
 * Alpha and colour filter are kept on the paints and applied at draw time.
 */
package com.dordanor.LoadingScreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class SpinnerDrawable extends Drawable {

    private Paint mGradPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mPhase = 0;
    private int mLineStep;
    private float mLines[];
    private int mLineCount;

    public SpinnerDrawable(Context context) {

        int gradColors[] = new int[]{Color.WHITE & 0x00ffffff, Color.WHITE & 0x66ffffff, Color.WHITE & 0xb2ffffff,
                Color.WHITE & 0x66ffffff, Color.WHITE & 0x00ffffff};

        mGradPaint.setShader(new LinearGradient(0, 0.5f, 1, 0.5f, gradColors, null, Shader.TileMode.CLAMP));

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(UIUtils.dpToPxi(2, context));
        mLineStep = UIUtils.dpToPxi(5, context);

        mBackgroundPaint.setColor(StyleGuide.COLOR.PRIMARY);

    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float w = bounds.width();
        float h = bounds.height();

        // The track is the same colour as the bar but about 10% as opaque; both follow the alpha
        // set on the drawable, kept in mGradPaint.
        mBackgroundPaint.setAlpha(25 * mGradPaint.getAlpha() / 255);
        canvas.drawRect(bounds, mBackgroundPaint);

        // The block width is 10% of w at phase 0 and 1, and 25% at phase 0.5. For w = 200 at phase
        // 0.5, w2 = 30 + 20 = 50.
        float w2 = (float) (Math.sin(mPhase * Math.PI) * w * .15f) + w * .1f;

        // The left edge moves from 0 to w - w2, so the block stays inside the bounds. For w = 200
        // at phase 0.5, x = 150 * 0.5 = 75.
        int x = (int) ((w - w2) * mPhase);

        mBackgroundPaint.setAlpha(mGradPaint.getAlpha());
        canvas.drawRect(x, 0, x + w2, h, mBackgroundPaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int w = bounds.width();
        bounds.height();
        // Sizes a buffer of four floats per line, with one line every mLineStep pixels plus two
        // more. For w = 100 and a 15 px step this gives (7 + 2) * 4 = 36 floats. An existing array
        // is reused when it is already large enough.
        int count = (int) Math.ceil((float) w / mLineStep) + 2;
        count = count * 4;
        if (mLines == null || mLines.length < count) {
            mLines = new float[count];
        }
        mLineCount = count;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only mGradPaint stores the alpha; draw derives both the track and block alpha from it.
        mGradPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mGradPaint.setColorFilter(colorFilter);
        mBackgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        int a = mGradPaint.getAlpha();
        // The track is never opaque.
        return a == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
    }

    public float getPhase() {
        return mPhase;
    }

    public void setPhase(float phase) {
        // For phases above 1 the integer part is removed, so 1.3 becomes about 0.3; phases from 0
        // up to 1 are kept as they are.
        float f = phase + (phase > 1 ? -1 : 0) * (int) phase;
        // Skipping equal values avoids redundant redraws when the caller repeats a phase.
        if (f != mPhase) {
            mPhase = f;
            invalidateSelf();
        }
    }
}
