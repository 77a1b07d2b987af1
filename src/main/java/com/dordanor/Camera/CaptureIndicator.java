/*
 * Shows capture status by fading and swapping an icon. Off fades the view out, and Processing
 * shows the processing icon pulsing in alpha without end. Success fades in the done icon and posts
 * a runnable that returns to Off, animated, 800 ms later. One ObjectAnimator on the alpha property
 * serves every state, and updateAlpha cancels it before each change, so only one fade runs at a
 * time.
 */
package com.dordanor.Camera;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.DrawableView;

/**
 * A view that indicates the status of a capture.
 */
public class CaptureIndicator extends DrawableView {
    public enum State {
        Off,
        Processing,
        Success
    }

    private State mState;

    private final Drawable mProcessingDrawable = IconFactory.getIconDrawable("Elements/process_camera_elements");
    private final Drawable mSuccessDrawable = IconFactory.getIconDrawable("Elements/done_camera_elements");

    private final ObjectAnimator mAlphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);

    /**
     * Created with no Looper argument, so the hide runnable runs on the thread that constructed
     * this view.
     */
    private Handler mHandler = new Handler();
    /**
     * True from a Success transition until its hide runs or another state is set.
     */
    private boolean mHideScheduled = false;
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mHideScheduled = false;
            setState(State.Off, true);
        }
    };

    public CaptureIndicator(Context context) {
        this(context, null);
    }

    public CaptureIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CaptureIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setFadeOut(true);

        // REVERSE makes an infinite repeat swing back and forth between the start and target alpha
        // instead of jumping back to the start.
        mAlphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        setDrawable(mProcessingDrawable);
        setState(State.Off, false);
    }

    @NonNull
    public State getState() {
        return mState;
    }

    public void setState(@NonNull State state, boolean animate) {
        // While a Success hide is pending, an animated switch to Off is dropped so the done icon
        // stays for its full 800 ms; a non-animated Off still applies at once.
        if (mState == State.Success &&
            state == State.Off &&
            animate) {
            if (mHideScheduled) {
                return;
            }
        }

        State prevState = mState;
        mState = state;
        mHideScheduled = false;

        switch (mState) {
            case Off:
                mHandler.removeCallbacks(mHideRunnable);
                updateAlpha(0f, animate, false, animate ? new DecelerateInterpolator() : null, 200);
                break;

            case Processing:
                mHandler.removeCallbacks(mHideRunnable);
                mAlphaAnimator.cancel();
                setDrawable(mProcessingDrawable, prevState == State.Success);
                // updateAlpha animates from the current alpha, so setting 0.1 first makes the
                // pulse swing between 0.1 and 1 every 500 ms.
                setAlpha(0.1f);
                updateAlpha(1f, true, true, new AccelerateDecelerateInterpolator(), 500);
                break;

            case Success:
                updateAlpha(1f, true, false, new AccelerateInterpolator(), 200);
                setDrawable(mSuccessDrawable, true);
                mHandler.removeCallbacks(mHideRunnable);
                // Removing any earlier hide before posting means repeated successes keep only the
                // latest 800 ms timer.
                mHandler.postDelayed(mHideRunnable, 800);
                mHideScheduled = true;
                break;
        }
    }

    private void updateAlpha(float alpha,
                             boolean animate,
                             boolean infiniteRepeat,
                             @Nullable TimeInterpolator interpolator,
                             long duration) {
        mAlphaAnimator.cancel();

        if (animate) {
            mAlphaAnimator.setInterpolator(interpolator);
            mAlphaAnimator.setRepeatCount(infiniteRepeat ? ObjectAnimator.INFINITE : 0);
            // Starting from the current alpha after the cancel avoids a jump when a fade is
            // interrupted part way.
            mAlphaAnimator.setFloatValues(getAlpha(), alpha);
            mAlphaAnimator.setDuration(duration);
            mAlphaAnimator.start();
        } else {
            setAlpha(alpha);
        }
    }
}
