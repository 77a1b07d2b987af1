/*
 * A circular action button that fills an oval with a background colour and draws an icon inside
 * its padding. Its elevation animates between a rest value and a pressed value whenever the
 * pressed state changes, using one reused animator. Static factories build buttons from a drawable
 * resource or a named icon, tinting the icon with an overlay colour; the named-icon variants also
 * size the button to the icon. Setting alpha also switches visibility, so a fully transparent
 * button takes no layout space.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Utilities.IconFactory;

public class ActionButton extends View implements Toolbar.ActionButton {

    private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mIconDrawable;
    private float mElevationPressed = 0;
    private float mElevationRest = 0;
    private boolean mPressed = false;
    /**
     * Reused for every press change; its start and end values are replaced in setPressed before
     * each run.
     */
    private ObjectAnimator mElevationAnimation = ObjectAnimator.ofFloat(this, "elevation", 0, 0);

    public ActionButton(Context context) {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mBackgroundPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // An oval outline matches the drawn shape, so the elevation shadow follows the
                // circle rather than the bounding box.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClickable(true);
        mElevationAnimation.setInterpolator(new DecelerateInterpolator());
        mElevationAnimation.setDuration(100);
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public void setIconDrawable(Drawable drawable) {
        if (mIconDrawable != drawable) {
            // mutate gives this button its own drawable state, so later tinting does not change
            // other drawables loaded from the same resource.
            mIconDrawable = drawable != null ? drawable.mutate() : null;
            invalidate();
        }
    }

    public Paint getBackgroundPaint() {
        return mBackgroundPaint;
    }

    private void layoutDrawable() {
        Drawable drawable = mIconDrawable;
        if (drawable != null) {
            final int left = getPaddingStart();
            final int top = getPaddingTop();
            // The icon area is the view minus padding, using start and end padding so the insets
            // follow layout direction.
            final int width = getMeasuredWidth() - left - getPaddingEnd();
            final int height = getMeasuredHeight() - top - getPaddingBottom();

            UIUtils.scaleInRect(left, top, left + width, top + height, drawable, UIUtils.ScaleType.AspectFill);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Paint backgroundPaint = getBackgroundPaint();
        // Only the alpha byte is tested: createCloseButton passes 0 as background, so no circle is
        // drawn and only the icon shows.
        if ((backgroundPaint.getColor() & 0xFF000000) != 0) {
            final int width = getWidth();
            final int height = getHeight();
            // Corner radii of half the width and height turn the rectangle into an oval, a circle
            // when the view is square.
            canvas.drawRoundRect(0, 0, width, height, width / 2, height / 2, backgroundPaint);
        }
        // The icon bounds are recomputed on each draw, so size or padding changes need no separate
        // hook.
        Drawable drawable = getIconDrawable();
        if (drawable != null) {
            layoutDrawable();
            drawable.draw(canvas);
        }
    }

    public static ActionButton createButton(@NonNull Context context, @DrawableRes int icon) {
        return createButton(context, icon, StyleGuide.COLOR.PRIMARY);
    }

    public static ActionButton createButton(@NonNull Context context, @DrawableRes int icon, @ColorInt int background) {
        return createButton(context, icon, background, Color.WHITE);
    }

    public static ActionButton createButton(@NonNull Context context, @DrawableRes int icon, @ColorInt int background, @ColorInt int overlay) {
        ActionButton button = new ActionButton(context);
        Drawable d = UIUtils.getTintedDrawable(icon, context, overlay);
        button.setIconDrawable(d);
        button.getBackgroundPaint().setColor(background);
        return button;
    }

    public static ActionButton createButton(@NonNull Context context, @NonNull String icon, @ColorInt int background, @ColorInt int overlay) {
        ActionButton button = new ActionButton(context);
        Drawable d = IconFactory.getIconDrawable(icon, overlay);
        button.setIconDrawable(d);
        button.getBackgroundPaint().setColor(background);
        // Only the named-icon factories set layout params, taken from the icon's intrinsic size.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight());
        button.setLayoutParams(lp);
        return button;
    }

    public static ActionButton createButton(@NonNull Context context, @NonNull String icon) {
        return createButton(context, icon, StyleGuide.COLOR.PRIMARY, Color.WHITE);
    }

    public static ActionButton createCloseButton(@NonNull Context context, @ColorInt int overlay) {
        return createButton(context, "Item/close_item", 0, overlay);
    }

    public float getElevationPressed() {
        return mElevationPressed;
    }

    public void setElevationPressed(float elevationPressedDP) {
        this.mElevationPressed = elevationPressedDP;
        // While pressed, the new value is applied directly with no animation; otherwise it waits
        // for the next release.
        if (mPressed) {
            setElevation(mElevationPressed);
        }
    }

    public float getElevationRest() {
        return mElevationRest;
    }

    public void setElevationRest(float elevationRestDP) {
        this.mElevationRest = elevationRestDP;
        if (!mPressed) {
            setElevation(mElevationRest);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // The animation runs only on a real state change, starting from the current elevation so
        // an interrupted press reverses smoothly.
        if (pressed != isPressed()) {
            mElevationAnimation.cancel();
            mElevationAnimation.setFloatValues(getElevation(), pressed ? mElevationPressed : mElevationRest);
            mElevationAnimation.start();
        }
        mPressed = pressed;
        super.setPressed(pressed);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Alpha 0 makes the view GONE, so a fade-out also removes it from layout; any positive
        // alpha makes it visible again.
        setVisibility(alpha > 0 ? VISIBLE : GONE);
    }

    public void setIconTint(@ColorInt int tint) {
        // Without an icon the tint is dropped, not stored for a later setIconDrawable.
        if (mIconDrawable != null) {
            mIconDrawable.setTint(tint);
            invalidate();
        }
    }
}
