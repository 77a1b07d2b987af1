/*
 * LoadingController shows a wait screen over the one below. createView builds a dimmed, clickable
 * layer holding a label and a bar drawn by a SpinnerDrawable, together with the animator that
 * drives the spinner's phase. The animator runs only between didAppear and willDisappear, so the
 * view must exist before the screen appears. setText can be called before or after the view is
 * built.
 */
package com.dordanor.LoadingScreen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * A wait screen laid over the one below: a text and the red SpinnerDrawable bar on a dimmed
 * background that takes the touches. Back pops it and tells the BackListener, unless back is disabled.
 */
public class LoadingController extends Controller {

    public interface BackListener {
        void onBack();
    }

    /**
     * Kept so that text set before createView is shown once the label exists.
     */
    private String mText;
    private boolean mBackDisabled = false;
    private BackListener mBackListener;

    private Label mLabel;
    private SpinnerDrawable mSpinner;
    private ValueAnimator mAnimator;

    public LoadingController(@NonNull BaseActivity activity) {
        super(activity);
    }

    @Override
    protected @Nullable View createView() {
        Context context = getActivity();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        // Being clickable lets the layer take touches, so they do not reach the screen below.
        layout.setClickable(true);

        mLabel = new Label(context);
        mLabel.setStyle(StyleGuide.Style.H3);
        mLabel.setColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setText(mText);
        layout.addView(mLabel);

        mSpinner = new SpinnerDrawable(context);
        View bar = new View(context);
        bar.setBackground(mSpinner);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UIUtils.dpToPxi(200, context), UIUtils.dpToPxi(4, context));
        lp.topMargin = UIUtils.dpToPxi(16, context);
        layout.addView(bar, lp);

        // The phase swings from 0 to 0.99 and back over one second per leg, without end.
        mAnimator = ValueAnimator.ofFloat(0f, 0.99f);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSpinner.setPhase((float) animation.getAnimatedValue());
            }
        });

        return layout;
    }

    public void setText(String text) {
        mText = text;
        // Before the view is built, the text is only stored.
        if (mLabel != null) mLabel.setText(text);
    }

    /**
     * True swallows back; false lets back pop this screen.
     */
    public void setBackDisabled(boolean backDisabled) {
        mBackDisabled = backDisabled;
    }

    public void setBackListener(BackListener backListener) {
        mBackListener = backListener;
    }

    @Override
    public boolean onBack() {
        if (mBackDisabled) return true;
        // The listener hears of back before false lets the screen be popped.
        if (mBackListener != null) mBackListener.onBack();
        return false;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public void didAppear() {
        super.didAppear();
        mAnimator.start();
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        // Cancelling stops the endless animation while the screen is off view; didAppear restarts
        // it.
        mAnimator.cancel();
    }
}
