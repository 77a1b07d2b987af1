/*
 * Draws a speech-bubble tip: a padded Label with white text sits on a rectangle filled with the
 * primary colour, with a small triangle above it pointing up from the centre. Measuring sizes the
 * bubble to the label plus the arrow height, and layout puts the label at the bottom.
 * onSizeChanged rebuilds the arrow path for the new width, and onDraw fills both shapes with the
 * same paint.
 */
package com.dordanor.InfoBubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class BubbleView extends BaseLayout {

    private final Label mLabel;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mArrowPath = new Path();
    private int mArrowHeight;
    private int mArrowWidth;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mLabel = new Label(context);

        int padde = UIUtils.dpToPxi(10, context);
        int paddei = UIUtils.dpToPxi(8, context);

        mLabel.setPadding(paddei, padde, paddei, padde);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setColor(Color.WHITE);
        mLabel.setStyle(StyleGuide.Style.REMARK);

        addView(mLabel);
        // ViewGroups skip onDraw by default; without this the rectangle and arrow would not be
        // drawn.
        setWillNotDraw(false);


        mArrowHeight = UIUtils.dpToPxi(7, context);
        mArrowWidth = UIUtils.dpToPxi(15, context);

        mPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mPaint.setStyle(Paint.Style.FILL);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setText(@Nullable CharSequence text) {
        mLabel.setText(text);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The label takes the parent's width constraint but unlimited height, and the arrow height
        // is added on top.
        mLabel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(mLabel.getMeasuredWidth(), mLabel.getMeasuredHeight() + mArrowHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int h = getHeight();
        // The label is aligned to the bottom edge, leaving the top mArrowHeight pixels for the
        // arrow.
        mLabel.layout(0, h - mLabel.getMeasuredHeight(), getWidth(), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        int w = getWidth();
        int labelHeight = mLabel.getHeight();
        canvas.drawRect(0, h - labelHeight, w, h, mPaint);

        canvas.drawPath(mArrowPath, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mLabel.getMeasuredHeight();

        mArrowPath.reset();

        // The triangle's apex is at the top centre and its base at mArrowHeight. For w = 200 and a
        // 30 px arrow width, the base runs from x 85 to 115.
        mArrowPath.moveTo(w / 2, 0);
        mArrowPath.lineTo((w - mArrowWidth) / 2, mArrowHeight);
        mArrowPath.lineTo((w - mArrowWidth) / 2 + mArrowWidth, mArrowHeight);
        mArrowPath.close();

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
