/*
 * Wraps a subclass's content view in a full-screen container that dims the screen and slides the
 * content in from the left edge. createView gets the content from createContentView and wraps it
 * in ContainerView, which gives the content a capped width, places a close button at the top
 * right, and pops the controller stack on touches outside the content. DrawerTransition, returned
 * by getTransition, casts the incoming or outgoing view to ContainerView and plays a slide and a
 * background fade together, then reports completion to the stack. The transition therefore only
 * works with views built by createView.
 */
package com.dordanor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * Controller that slides in from the left over the current screen.
 */
public abstract class DrawerController extends Controller {

    /* Duration in milliseconds for the transition */
    private static final long DURATION_MS = 250;

    /* Maximum width of the visible area when this layout appears */
    private static final float MAX_WIDTH_PHONE = 280;
    /**
     * Both caps are in dp and become pixels in onMeasure; tablets allow a slightly wider drawer
     * than phones.
     */
    private static final float MAX_WIDTH_TABLET = 320;

    /**
     * DrawerTransition keeps no state of its own, so this one instance serves both entering and
     * leaving.
     */
    private DrawerTransition mTransition = new DrawerTransition();
    private View mContentView;

    /**
     * Window settings are fixed here, before any view exists for this controller.
     */
    public DrawerController(@NonNull BaseActivity activity) {
        super(activity);

        setStatusBarColor(Color.BLACK);
        setToolbarVisible(true);
        setTabsVisible(true);
        setScreenOverlay(true);
    }

    /**
     * Final because DrawerTransition casts the view it animates to ContainerView; subclasses
     * supply only the inner content through createContentView.
     */
    @Override
    @Nullable
    protected final View createView() {
        mContentView = createContentView();
        return new ContainerView(mContentView);
    }

    @NonNull
    protected abstract View createContentView();

    /**
     * Not opaque because the container's background only fades to a translucent dim colour and the
     * drawer covers part of the width.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    public ControllerStack.Transition getTransition() {
        return mTransition;
    }

    private final class ContainerView extends BaseLayout {

        private final View mContentView;
        /**
         * One background animator per container, reused by every transition; DrawerTransition
         * cancels it and resets its start and end colours before each run.
         */
        private final ObjectAnimator mBackgroundAnimator = ObjectAnimator.ofArgb(this, "backgroundColor", Color.TRANSPARENT, StyleGuide.COLOR.POPUP_BACKGROUND);
        private final DrawableView mCloseButton;
        private final Rect mTouchRect = new Rect();

        public ContainerView(View contentView) {
            super(contentView.getContext());
            mContentView = contentView;
            addView(mContentView);

            mContentView.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.NAV_DRAWER, getContext()));
            mBackgroundAnimator.setInterpolator(new DecelerateInterpolator());

            // The content is laid out from y = 0, so this top padding, equal to the status bar
            // height, keeps its children below the status bar.
            mContentView.setPadding(0, DrawerController.this.getWindowLayout().getStatusBarHeight(), 0, 0);

            mCloseButton = DrawableView.createCloseButton(getContext(), Color.WHITE);
            addView(mCloseButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            Context context = getContext();

            final int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            final int widthMeasurement;

            // The drawer width is the smaller of the container width minus a margin and the cap;
            // e.g. a phone 360dp wide at 0 degrees gives min(360 - 50, 280) = 280dp, while one
            // 320dp wide gives min(270, 280) = 270dp.
            if (UIUtils.isTablet(getContext())) {
                widthMeasurement = Math.min(
                        (getMeasuredWidth() - UIUtils.dpToPxi(64, context)),
                        UIUtils.dpToPxi(MAX_WIDTH_TABLET, context));
            } else {
                // Orientation is in degrees
                switch (DrawerController.this.getOrientation()) {
                    // 0 and 180 degrees leave a 50dp margin; any other orientation value, such as
                    // 90 or 270, leaves 48dp.
                    case 0:
                    case 180:
                        widthMeasurement = Math.min(
                                (getMeasuredWidth() - UIUtils.dpToPxi(50, context)),
                                UIUtils.dpToPxi(MAX_WIDTH_PHONE, context));
                        break;

                    default:
                        widthMeasurement = Math.min(
                                (getMeasuredWidth() - UIUtils.dpToPxi(48, context)),
                                UIUtils.dpToPxi(MAX_WIDTH_PHONE, context));
                        break;
                }
            }

            // The navigation bar height is subtracted so the content's bottom edge stays above it.
            final int heightMeasurement = getMeasuredHeight() - DrawerController.this.getWindowLayout().getNavigationHeight();

            // EXACTLY forces the content to the computed size whatever it would ask for.
            mContentView.measure(
                    MeasureSpec.makeMeasureSpec(widthMeasurement, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightMeasurement, MeasureSpec.EXACTLY));

            mCloseButton.measureToFit();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The content is always laid out flush at the left; hiding it off-screen is done only
            // through translationX by the transition.
            mContentView.layout(0, 0, mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());

            int w = getWidth();
            int h = getHeight();
            // 14dp doubled serves as both the inset from the right edge and the gap below the
            // status bar; at a density of 2 that is 56px.
            int padding = UIUtils.dpToPxi(14, getContext()) * 2;
            int viewTop = getViewWindowLayout().getStatusBarHeight();

            mCloseButton.layout(w - padding - mCloseButton.getMeasuredWidth(), padding+ viewTop, w - padding, padding + viewTop + mCloseButton.getMeasuredHeight());
        }

        public View getContentView() {
            return mContentView;
        }

        public ObjectAnimator getBackgroundAnimator() {
            return mBackgroundAnimator;
        }

        /**
         * getHitRect reports the content's bounds in this container's coordinates, including its
         * translation, so it can be compared directly with the event position.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            ControllerStack controllerStack = getControllerStack();
            if (controllerStack != null) {
                mContentView.getHitRect(mTouchRect);
                if (!mTouchRect.contains((int)event.getX(), (int)event.getY())) {
                    getControllerStack().pop();
                }
            }

            // Every event is consumed, so touches never reach the screen under the dimmed area.
            return true;
        }
    }

    private static class DrawerTransition extends ControllerStack.Transition {

        @Override
        public void animateIn(@Nullable View prevView, @NonNull View newView, @NonNull ControllerStack.TransitionCallbacks callbacks) {
            // The cast needs newView to be the ContainerView built by createView.
            ContainerView containerView = (ContainerView) newView;
            ObjectAnimator backgroundAnimator = containerView.getBackgroundAnimator();
            // Cancelling first stops any fade still running from an earlier transition before the
            // same animator gets new values.
            backgroundAnimator.cancel();
            backgroundAnimator.setIntValues(Color.TRANSPARENT, StyleGuide.COLOR.POPUP_BACKGROUND);

            View contentView = containerView.getContentView();
            // The content starts one full width to the left, completely off-screen, and the slide
            // animation targets an offset of zero.
            contentView.setTranslationX(-contentView.getMeasuredWidth());

            ObjectAnimator slideAnimation = containerView.transformAnimation(contentView, 0, 0, 1, 1, 1);
            playAnimations(slideAnimation, backgroundAnimator, new DecelerateInterpolator(), callbacks);
        }

        @Override
        public void animateOut(@Nullable View prevView, @NonNull View newView, @NonNull ControllerStack.TransitionCallbacks callbacks) {
            ContainerView containerView = (ContainerView) newView;
            ObjectAnimator backgroundAnimator = containerView.getBackgroundAnimator();
            backgroundAnimator.cancel();
            backgroundAnimator.setIntValues(StyleGuide.COLOR.POPUP_BACKGROUND, Color.TRANSPARENT);

            View contentView = containerView.getContentView();
            // Leaving reverses the entrance by targeting an offset of minus the content width, so
            // the drawer slides out to the left.
            ObjectAnimator slideAnimation = containerView.transformAnimation(contentView, -contentView.getMeasuredWidth(), 0, 1, 1, 1);
            playAnimations(slideAnimation, backgroundAnimator, new AccelerateInterpolator(), callbacks);
        }

        /**
         * Slide and fade run as one set with a shared interpolator and the 250 ms duration; the
         * set's interpolator replaces the one set on the background animator.
         */
        private void playAnimations(ObjectAnimator slide, ObjectAnimator fade, Interpolator interpolator, final ControllerStack.TransitionCallbacks callbacks) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(slide, fade);
            animatorSet.setInterpolator(interpolator);
            animatorSet.setDuration(DURATION_MS);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    callbacks.onComplete();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Cancellation also reports completion so the stack is not left waiting on an
                    // interrupted transition.
                    callbacks.onComplete();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animatorSet.start();
        }
    }
}
