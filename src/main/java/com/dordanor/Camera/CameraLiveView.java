/*
 * Builds the full-screen camera capture screen: a live preview texture, a black shutter-flash
 * overlay, a capture-state indicator, a hint label, a top toolbar and the bottom strip. Each
 * measure pass compares the preview's aspect ratio with the view's, decides whether the preview
 * fills the screen, and picks toolbar and strip colours and sizes from that decision.
 * Shutter-button touches are forwarded to a Callback, which decides whether capture starts or
 * aborts, and the Callback in turn reports a saved picture through onSnapshotTaken. The hint, the
 * indicator state and the shutter flash are driven from those touch and snapshot events.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.BaseActivity;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;

/**
 * Camera preview view
 */
public class CameraLiveView extends BaseLayout {
    private static final String ICON_DONE_DISABLED = "Navigation/continue_disabled_navigation";
    private static final String ICON_DONE_ACTIVE = "Navigation/continue_navigation";
    private static final float BOTTOM_STRIP_MIN_HEIGHT_DP = 96F;
    private static final float HINT_HEIGHT_DP = 120F;

    private final PortraitTextureView mTextureView;
    private final View mShutterOverlayView;
    /**
     * Animates the "shutterOverlay" property from 0 up to 0.8 and back to 0 over 320 ms;
     * performShutterAnimation replaces these values before each run.
     */
    private final ObjectAnimator mShutterAnimation;
    private final Label mHintLabel;
    private final CaptureIndicator mCaptureIndicator;
    private final BottomStripView mBottomStrip;
    private final Toolbar mToolbar;
    private final DrawableView mCloseBtn;
    private final DrawableView mDoneButton;

    private boolean mTookFirstPicture;
    private boolean mIsFullScreen;
    private boolean mTookPictureInRecentTap;
    private Callback mCallback;



    public CameraLiveView(Context context) {
        this(context, null);
    }

    public CameraLiveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CameraLiveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setBackground(null);
        setWillNotDraw(true);

        mTextureView = new PortraitTextureView(context);
        addView(mTextureView);

        mShutterOverlayView = new View(context);
        mShutterOverlayView.setBackgroundColor(Color.BLACK);
        mShutterOverlayView.setWillNotDraw(true);
        mShutterOverlayView.setVisibility(GONE);
        mShutterOverlayView.setAlpha(0f);
        addView(mShutterOverlayView);

        mShutterAnimation = ObjectAnimator.ofFloat(this, "shutterOverlay", 0f, 0.8f, 0f);
        mShutterAnimation.setDuration(320);
        mShutterAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay is hidden once a flash finishes so it takes no part in drawing until
                // the next shot.
                mShutterOverlayView.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        mCaptureIndicator = new CaptureIndicator(context);
        addView(mCaptureIndicator);

        // Hint label
        mHintLabel = new Label(context);
        mHintLabel.setColor(Color.WHITE);
        mHintLabel.setGravity(Gravity.CENTER);
        mHintLabel.setText(StringsLocalizer.Localize("Tap and hold the camera button until you see the check sign " +
                "above"));
        int pad = UIUtils.dpToPxi(14F, context);
        mHintLabel.setPadding(pad, 0, pad, 0);
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x50000000, Color.TRANSPARENT});
        mHintLabel.setBackground(grad);
        addView(mHintLabel);

        // Bottom strip
        mBottomStrip = new BottomStripView(context);
        addView(mBottomStrip);
        // Configure the shutter interaction callback
        mBottomStrip.getCaptureButton().setInteractionListener(new ShutterButton.InteractionListener() {
            @Override
            public void onTouchDown() {
                // Once the user tries taking a picture, hide the hint
                hideShutterHint();
                // The flag is cleared on each press so that a snapshot from an earlier tap cannot
                // suppress the abort handling of this one.
                mTookPictureInRecentTap = false;
                // Check the callback
                if (mCallback != null) {
                    // Capture starts only when the callback agrees; otherwise the indicator stays
                    // in its current state and no picture is requested.
                    if (mCallback.prepareCapture()) {
                        mCallback.takePicture();
                        mCaptureIndicator.setState(CaptureIndicator.State.Processing, true);
                    }
                }
            }

            @Override
            public void onTouchUp() {
                // Don't control this if we have already taken a picture
                if (mTookPictureInRecentTap) {
                    // Once onSnapshotTaken has marked this tap as successful, releasing the button
                    // must not abort or bring the hint back.
                    return;
                }
                // Check on the callback
                if (mCallback != null && mCallback.abortCapture()) {
                    // The hint reappears only when the callback reports that a pending capture was
                    // actually aborted, i.e. the user let go too early.
                    showShutterHint();
                    mCaptureIndicator.setState(CaptureIndicator.State.Off, true);
                }
            }
        });

        // Toolbar
        mToolbar = new Toolbar(context);
        addView(mToolbar);
        mToolbar.setElevation(0f);

        // Close button
        DrawableView closeBtn = DrawableView.createCloseButton(getContext(), Color.WHITE);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerStack s = getControllerStack();
                if (s != null) {
                    // Closing pops the current controller off the stack; when the view is not
                    // attached to a stack, the tap does nothing.
                    s.pop();
                }
            }
        });

        DrawableView helpBtn = new DrawableView(context);
        helpBtn.setDrawable(IconFactory.getIconDrawable("Navigation/help_nevigation", Color.WHITE));
        helpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context is cast to BaseActivity here and in layoutChildren, so this
                // view must be created with a BaseActivity context.
                CameraTipsController tipsController = new CameraTipsController((BaseActivity) getContext());
                PopupMessageController.showFullScreen((BaseActivity) getContext(), tipsController);
            }
        });

        mCloseBtn = closeBtn;
        ArrayList<View> leftViews = new ArrayList<>();
        leftViews.add(mCloseBtn);
        leftViews.add(helpBtn);
        mToolbar.setLeftViews(leftViews);

        // Done button
        mDoneButton = DrawableView.createWithIcon(getContext(), ICON_DONE_DISABLED);
        // Done starts disabled; showDoneButton enables it and hideDoneButton disables it again.
        mDoneButton.setEnabled(false);
        mToolbar.setRightView(mDoneButton);
    }

    public PortraitTextureView getTextureView() {
        return mTextureView;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Height excludes top and bottom padding, so the screen ratio describes only the usable
        // area.
        int height = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
        float screenRatio = width / (float) height;
        int minBottomStrip = UIUtils.dpToPxi(BOTTOM_STRIP_MIN_HEIGHT_DP, getContext());

        // Measure toolbar
        mToolbar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure texture view
        mTextureView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        // Check if camera view is fullscreen
        float previewRatio = mTextureView.getMeasuredWidth() / (float) mTextureView.getMeasuredHeight();
        // The same 10% tolerance as isFullScreen(), since measured sizes rarely give equal ratios.
        mIsFullScreen = Math.abs((screenRatio - previewRatio)) < 0.1 * previewRatio;

        if (mCallback != null) {
            // The callback is notified on every measure pass, whether or not the full-screen state
            // actually changed.
            mCallback.changedFullScreen();
        }

        // Measure bottom strip
        int color = StyleGuide.COLOR.BACKGROUND_DARK;
        if (mIsFullScreen) {
            // In full screen the bars overlay the preview, so they take a semi-transparent dark
            // grey with alpha 0x7F instead of the opaque dark background.
            color = 0x7F000000 | 0x111111;
            // In full screen the strip keeps its minimum height, because it floats over the
            // preview instead of filling leftover space.
            mBottomStrip.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(minBottomStrip, MeasureSpec.EXACTLY));
        } else {
            // Get height left for bottom strip (subtract toolbar, texture view, padding bottom)
            int h = height - mToolbar.getMeasuredHeight() - mTextureView.getMeasuredHeight() - getPaddingBottom();
            // Otherwise the strip takes whatever height is left under the preview, but never less
            // than the minimum; for example, 1800 − 150 − 1440 − 0 = 210 px is raised to 288 px
            // when 96 dp equals 288 px.
            mBottomStrip.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(h, minBottomStrip), MeasureSpec.EXACTLY));
        }

        // Set color for toolbar and bottom strip
        mToolbar.setBackgroundColor(color);
        mBottomStrip.setBackgroundColor(color);

        // Measure capture indicator to fit into texture view
        mCaptureIndicator.measureToFit();

        // Set saved picture color
        mBottomStrip.getSavedPictureView().setEmptyColor(mIsFullScreen ? StyleGuide.COLOR.BLACK_TRANSPARENT : StyleGuide.COLOR.TEXT_BODY);

        // The overlay and the hint are sized from the preview's measured width, so they must be
        // measured after the texture view.
        mShutterOverlayView.measure(MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        mHintLabel.measure(MeasureSpec.makeMeasureSpec(mTextureView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(UIUtils.dpToPxi(HINT_HEIGHT_DP, getContext()), MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int top, int left, int bottom, int right) {
        // The framework's layout bounds are ignored; children are placed from the view's current
        // width and height.
        layoutChildren();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout is also redone on a size change so children follow the new size immediately.
        layoutChildren();
    }

    private void layoutChildren() {
        int w = getWidth();
        int h = getHeight();

        // Layout toolbar
        mToolbar.layout(0, getPaddingTop(), mToolbar.getMeasuredWidth(), getPaddingTop() + mToolbar.getMeasuredHeight());

        // Layout bottom strip at the bottom
        int bh = mBottomStrip.getMeasuredHeight();
        // The strip sits above the navigation bar, so it stays visible when the activity draws
        // behind that bar.
        int bottom = h - getPaddingBottom() - UIUtils.getNavBarHeight((BaseActivity) getContext());
        mBottomStrip.layout(0, bottom - bh, w, bottom);

        // Camera view in center of free space or full screen if needed
        if (mIsFullScreen) {
            UIUtils.layoutCenterInParent(mTextureView);
            // In full screen the flash overlay covers the whole view; otherwise it covers only the
            // space between the toolbar and the strip.
            mShutterOverlayView.layout(0, 0, w, h);
        } else {
            // This relies on the toolbar and the strip having been laid out first, since their
            // edges bound the preview.
            UIUtils.layoutCenterInRect(0, mToolbar.getBottom(), w, mBottomStrip.getTop(), mTextureView);
            mShutterOverlayView.layout(0, mToolbar.getBottom(), w, mBottomStrip.getTop());
        }

        // Layout mCaptureIndicator
        UIUtils.layoutCenterInRect(mTextureView.getLeft(), mTextureView.getTop(), mTextureView.getRight(),
                mTextureView.getBottom(), mCaptureIndicator);

        // Layout mHintLabel on top of bottom strip
        mHintLabel.layout(0, bottom - bh - mHintLabel.getMeasuredHeight(), w, bottom - bh);
    }

    /**
     * Get callback
     */
    public Callback getCallback() {
        return mCallback;
    }

    /**
     * Set callback
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Get bottom strip
     */
    public BottomStripView getBottomStrip() {
        return mBottomStrip;
    }

    /**
     * Get done button
     */
    public DrawableView getDoneButton() {
        return mDoneButton;
    }

    /**
     * Check if camera view is full screen
     */
    public boolean isFullScreen() {
        // Check if camera view is fullscreen
        float screenRatio = getWidth() / (float) getHeight();
        // The ratio is recomputed from the current view size including padding, so it can differ
        // from the full-screen flag cached during measurement.
        float previewRatio = mTextureView.getMeasuredWidth() / (float) mTextureView.getMeasuredHeight();
        return Math.abs((screenRatio - previewRatio)) < 0.1 * previewRatio;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }

    /**
     * Get toolbar
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Get shutter hint view
     */
    public View getHint() {
        return mHintLabel;
    }

    /**
     * Perform shutter animation
     */
    public void performShutterAnimation() {
        // Cancelling first runs the end listener, which sets GONE, so visibility is set back to
        // VISIBLE after the cancel rather than before it.
        mShutterAnimation.cancel();
        mShutterOverlayView.setVisibility(VISIBLE);
        // Starting from the current alpha means a shot taken mid-flash rises to fully black
        // without first jumping back to transparent.
        mShutterAnimation.setFloatValues(mShutterOverlayView.getAlpha(), 1f, 0f);
        mShutterAnimation.start();
    }

    private void setShutterOverlay(float alpha) {
        mShutterOverlayView.setAlpha(alpha);
    }

    public View getCloseButton() {
        return mCloseBtn;
    }

    /**
     * Enables the "done" button and shows its active icon
     */
    public void showDoneButton() {
        mDoneButton.setEnabled(true);
        // The active icon is swapped in, with animation, only when the disabled icon is showing,
        // so repeated calls do not restart the swap.
        if (mDoneButton.getIconName().equals(ICON_DONE_DISABLED)) {
            mDoneButton.setDrawable(IconFactory.getIconDrawable(ICON_DONE_ACTIVE), true);
        }
    }

    /**
     * Disables the "done" button and shows its disabled icon
     */
    public void hideDoneButton() {
        // Unlike showDoneButton, this replaces the icon on every call, without animation.
        mDoneButton.setDrawable(IconFactory.getIconDrawable(ICON_DONE_DISABLED));
        mDoneButton.setEnabled(false);
    }

    public void setRotation(final int deg, boolean animated)
    {
        // Device angles are mapped to counter-rotations: 270 becomes 90 and 90 becomes −90; 0, 180
        // and any other value pass through unchanged.
        int degFix = deg;
        if (deg == 270)
        {
            degFix = 90;
        }
        else if (deg == 90)
        {
            degFix = -90;
        }

        if (animated)
        {
            // Only the controls are rotated so their icons stay upright; the preview, the hint and
            // the done button keep their orientation.
            mBottomStrip.getSavedPictureView().animate().rotation(degFix);
            mBottomStrip.getFlashButton().animate().rotation(degFix);
            mBottomStrip.getCaptureButton().animate().rotation(degFix);
            mCaptureIndicator.animate().rotation(degFix);

            for (View v : mToolbar.getLeftViews())
            {
                v.animate().rotation(degFix);
            }
        }
        else
        {
            mBottomStrip.getSavedPictureView().setRotation(degFix);
            mBottomStrip.getFlashButton().setRotation(degFix);
            mBottomStrip.getCaptureButton().setRotation(degFix);
            mCaptureIndicator.setRotation(degFix);

            for (View v : mToolbar.getLeftViews())
            {
                v.setRotation(degFix);
            }
        }
    }


    private void showShutterHint() {
        ObjectAnimator animator = alphaAnimation(mHintLabel, 1f);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(200);
        animator.start();
    }

    private void hideShutterHint() {
        ObjectAnimator animator = alphaAnimation(mHintLabel, 0f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Called by callback when the image has been saved
     */
    public void onSnapshotTaken() {
        // The flag is set before the touch-up can arrive, so releasing the button after a
        // successful shot skips abortCapture.
        mTookPictureInRecentTap = true;
        mCaptureIndicator.setState(CaptureIndicator.State.Success, true);
        performShutterAnimation();
        hideShutterHint();
    }

    /**
     * Callback for the capture view
     */
    public interface Callback {
        /**
         * Called after the full screen state of the camera view has been measured
         */
        void changedFullScreen();

        /**
         * Called when user wants to try taking the picture - capture button has become down.
         * @return True if can take picture, false otherwise. If return value is true, takePicture() callback is called
         * after this call finishes (but not necessarily before it finishes).
         */
        boolean prepareCapture();

        /**
         * Called when picture should be taken
         */
        void takePicture();

        /**
         * Called when capture button is released so camera should quit preparing picture taking
         */
        boolean abortCapture();
    }
}
