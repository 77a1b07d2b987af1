/*
 * Shows a short text bubble as a transparent overlay controller pushed on the activity's
 * ControllerStack. show builds a BubbleView, places it in a full-screen Layout at the requested
 * point, and pushes the controller with a rise-and-fade transition. A tap on the overlay or a
 * 10-second timer calls performBack to remove it.
 */
package com.dordanor.InfoBubble;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.UIUtils;

public class InfoBubbleController extends Controller {

    private final Layout mLayout;

    private InfoBubbleController(@NonNull BaseActivity activity, Layout layout) {
        super(activity);
        mLayout = layout;
        setScreenOverlay(true);
        setDrawsStatusBar(false);
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected @Nullable
    View createView() {
        return mLayout;
    }

    /**
     * positionX is the bubble's horizontal centre and positionY the top of its arrow, in the
     * overlay layout's coordinates. The returned controller is already on the stack.
     */
    public static InfoBubbleController show(@NonNull BaseActivity activity, @NonNull CharSequence text,
                                            int positionX, int positionY) {


        final BubbleView bubbleView = new BubbleView(activity);
        bubbleView.setText(text);

        Layout layout = new Layout(activity, bubbleView);
        layout.setTarget(positionX, positionY);

        final InfoBubbleController controller = new InfoBubbleController(activity, layout);

        // The listener sits on the full-screen layout, so a tap on the overlay dismisses the
        // bubble.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.performBack();
            }
        });
        ControllerStack.ValueTransition transition = ControllerStack.fadeTransition();
        transition.setDuration(300);
        transition.getAnimator().setInterpolator(new AccelerateInterpolator());

        ControllerStack controllerStack = activity.getControllerStack();
        controllerStack.push(controller, new Transition());

        // autoclose
        Promise.runLater(10000, new Runnable() {
            @Override
            public void run() {
                controller.performBack();
            }
        });

        return controller;
    }


    private static class Transition extends ControllerStack.Transition {

        /**
         * Vertical distance in dp that the bubble slides through on entry and exit.
         */
        private final static float DIST_DP = 20;

        @Override
        public void animateIn(@Nullable View prevView, @NonNull View newView,
                              @NonNull final ControllerStack.TransitionCallbacks callbacks) {
            newView.setAlpha(0);
            // The bubble starts transparent and 20 dp lower, then rises into place while fading
            // in. The stack is told the transition finished only when the animation ends.
            newView.setTranslationY(UIUtils.dpToPx(DIST_DP, newView.getContext()));
            newView.animate().alpha(1).translationY(0).setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onComplete();
                        }
                    });
        }

        @Override
        public void animateOut(@Nullable View prevView, @NonNull View newView,
                               @NonNull final ControllerStack.TransitionCallbacks callbacks) {
            // Mirror of animateIn: the bubble fades out while sinking 20 dp with acceleration,
            // then reports completion.
            newView.animate().alpha(0).translationY(UIUtils.dpToPx(DIST_DP, newView.getContext())).setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onComplete();
                        }
                    });
        }
    }

    /**
     * Full-screen container that places its single bubble at the target point instead of following
     * normal layout rules.
     */
    private static class Layout extends BaseLayout {
        private final BubbleView mBubbleView;
        private int mTargetX;
        private int mTargetY;

        public Layout(Context context, BubbleView bubbleView) {
            super(context);
            mBubbleView = bubbleView;
            addView(mBubbleView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Bubble width is capped at the layout width divided by 3.5, so a 1080 px wide layout
            // allows at most 308 px; height is unlimited.
            mBubbleView.measure(MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() / 3.5), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = mBubbleView.getMeasuredWidth();
            int h = mBubbleView.getMeasuredHeight();
            // Centres the bubble horizontally on the target and puts its top, the arrow tip, at
            // the target's y.
            int left = mTargetX - w / 2;
            mBubbleView.layout(left, mTargetY, left + w, mTargetY + h);
        }

        public void setTarget(int positionX, int y) {
            mTargetX = positionX;
            mTargetY = y;

        }
    }
}
