/*
 * Fills a view with a two-colour linear gradient whose end points are fractions of the view's
 * width and height, so the gradient follows the view as it resizes. Each setter and each size
 * change rebuilds the shader and requests a redraw.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public class LinearGradientView extends View {
    /**
     * End points as fractions of the size; the defaults run from top-left (0,0) to bottom-right
     * (1,1).
     */
    private float mX0 = 0, mY0 = 0, mX1 = 1, mY1 = 1;
    private int mStartColor = Color.BLACK, mEndColor = Color.WHITE;
    private Shader.TileMode mTileMode = Shader.TileMode.CLAMP;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LinearGradientView(Context c) {
        super(c);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Rebuilds even when the points are unchanged, unlike the colour setters.
     */
    public void setPositions(float x0, float y0, float x1, float y1) {
        mX0 = x0;
        mY0 = y0;
        mX1 = x1;
        mY1 = y1;
        recreateShader();
    }

    public int getStartColor() {
        return mStartColor;
    }

    public void setStartColor(int c) {
        if (mStartColor != c) {
            mStartColor = c;
            recreateShader();
        }
    }

    public int getEndColor() {
        return mEndColor;
    }

    public void setEndColor(int c) {
        if (mEndColor != c) {
            mEndColor = c;
            recreateShader();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            recreateShader();
    }

    /**
     * Converts fractional points to pixels: a 200×100 view with points (0,0)–(1,1) gets a gradient
     * from (0,0) to (200,100). Before layout the size is zero, so the shader is cleared and onDraw
     * draws nothing.
     */
    private void recreateShader() {
        final float w = getWidth(),
                h = getHeight();

        if (w == 0 || h == 0) {
            mPaint.setShader(null);
        } else {
            mPaint.setShader(new LinearGradient(mX0 * w, mY0 * h, mX1 * w, mY1 * h, mStartColor, mEndColor, mTileMode));
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float w = getWidth(),
                h = getHeight();

        if (w == 0 || h == 0)
            return;

        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }
}
