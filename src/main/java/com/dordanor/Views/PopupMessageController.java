/*
 * Shows a modal popup as a controller pushed onto the activity's ControllerStack. The static
 * factories fill the text, listener, memo and layout-mode fields, then push the instance with
 * MyTransition; createView reads those fields when the view is built, so they must be set before
 * the push. createView picks a centered rounded card, a bottom sheet or a full-screen panel,
 * builds a NataliTaliMemo from a JSON description unless one was supplied, and tags the panel
 * "Panel". MyTransition finds that tag to slide and fade the panel separately while it fades the
 * backdrop colour. A tap on the backdrop, or any action of a generated memo, pops the controller.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;

public class PopupMessageController extends Controller {

    String mOkText;
    String mCancelText;
    String mText;
    String mIconName;
    String mCaption;
    String mTitle;

    View.OnClickListener mOkListener;
    View.OnClickListener mCancelListener;
    NataliTaliMemo mMemo;
    boolean mMakeSmall;
    boolean mShowFromBottom;
    boolean mFullScreenPopup;
    boolean mHasTail;

    /**
     * Copies toolbar and tab visibility from the current top controller, so the stack is expected
     * to already have a top controller when a popup is created.
     */
    public PopupMessageController(@NonNull BaseActivity activity) {
        super(activity);
        setDrawsStatusBar(false);
        setScreenOverlay(true);
        setToolbarVisible(activity.getControllerStack().getTopController().getToolbarVisible());
        setTabsVisible(activity.getControllerStack().getTopController().getTabsVisible());
    }

    @Nullable
    @Override
    protected View createView() {

        Context context = getActivity().getApplicationContext();
        float screenDensity = context.getResources().getDisplayMetrics().density;
        // Bottom padding of the window layout's navigation height keeps the panel, including the
        // bottom sheet, above that area.
        int bottomPadding = getWindowLayout().getNavigationHeight();
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(0, 0, 0, bottomPadding);
        frame.setBackgroundColor(Color.TRANSPARENT);
        // A clickable backdrop consumes taps outside the panel; the closer set on it below turns
        // them into a pop.
        frame.setClickable(true);
        LinearLayout content;
        // The default mode: neither full screen nor from bottom gives a wrap-content card centered
        // in the frame.
        if(!mFullScreenPopup && !mShowFromBottom) {
            content = new LayoutWithRounded(getActivity(), mHasTail);
            content.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // 15dp side padding; at density 2 this is 30px on each side.
            content.setPadding((int)(15 * screenDensity), 0, (int)(15 * screenDensity), 0);
            boolean isTablet = UIUtils.isTablet(getActivity());
            // Wider side padding narrows the card, because LayoutWithRounded draws inside its
            // padding. On a 1080px-wide display: a small popup or a tablet gets 0.25, or 270px per
            // side, leaving 540px; a small popup on a tablet gets 0.35, or 378px per side, leaving
            // 324px.
            if (mMakeSmall || isTablet) {
                float displayWidth = context.getResources().getDisplayMetrics().widthPixels;
                float padSizePercent = 0.25f;
                if(isTablet && mMakeSmall) { // a small popup on a tablet gets wider side padding
                    padSizePercent = 0.35f;
                }
                int padding = (int) (displayWidth * padSizePercent);
                content.setPadding(padding, 0, padding, 0);
            }
            content.setLayoutParams(params);
            // No background drawable, since dispatchDraw paints the rounded rectangle itself.
            content.setBackground(null);
        }
        else {
            // Bottom sheet: full width, height of its content, anchored to the bottom of the
            // frame.
            if(mShowFromBottom) {
                content = new LinearLayout(getActivity());
                content.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                content.setLayoutParams(params);
                content.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            }
            else {
                // Full-screen mode: the panel fills the frame with the light background.
                content = new LinearLayout(getActivity());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                content.setLayoutParams(params);
                content.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            }
        }
        frame.addView(content);
        // MyTransition looks up this tag to animate the panel apart from the backdrop.
        content.setTag("Panel");

        // Shared by the backdrop tap and the generated memo's actions; it pops the top of this
        // controller's stack.
        final View.OnClickListener closer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMessageController.this.getControllerStack().pop();
            }
        };

        // The memo is generated only for the text-based factories; the factories that take a memo
        // leave it set, so this block is skipped.
        if (mMemo == null) {

            // The OK entry ends with a comma because it is spliced into the middle of the Scroll
            // array below.
            String buttons = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },",
                    mOkText == null ? null : NataliTaliMemo.safeString(mOkText));

            // The OK entry is dropped only when there is neither a listener nor a button text.
            if (mOkListener == null && mOkText == null) {
                buttons = "";
            }

            String title = "";

            // A caption row with style "h" is inserted only for a non-null, non-empty caption;
            // otherwise title stays empty and adds nothing to the array.
            if (mCaption != null && mCaption.length() > 0) {
                title = String.format("{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h\" },",
                        NataliTaliMemo.safeString(mCaption));
            }

            // The icon string is inserted without safeString, unlike the caption, text, button
            // and cancel text.
            String memoContent = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Icon\", \"Icon\" : \"%s\" }," +
                            title +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\" }," +

                            "{ \"Type\" : \"SmallSpace\" }," +
                            " %s" +
                            "{ \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, { \"Type\" : \"BigSpace\" } ] }",
                    mIconName, NataliTaliMemo.safeString(mText), buttons, NataliTaliMemo.safeString(mCancelText));

            // Each action first closes the popup and then, matching the tag case-insensitively,
            // calls the OK or Cancel listener. Any other action only closes it.
            mMemo = new NataliTaliMemo(getActivity(), memoContent, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String action) {
                    closer.onClick(null);
                    if (action.equalsIgnoreCase("OK") && mOkListener != null) {
                        mOkListener.onClick(null);
                    }
                    if (action.equalsIgnoreCase("CANCEL") && mCancelListener != null) {
                        mCancelListener.onClick(null);
                    }
                }
            });
        }
        // A memo supplied by a factory is placed into this newly built panel; only a generated
        // memo carries the closing action listener.
        content.addView(mMemo);
        mMemo.setBackground(null);

        // The frame is the backdrop, so this handles taps outside the panel's children.
        frame.setOnClickListener(closer);

        // The panel starts a full display height below its place; MyTransition.animateIn moves it
        // back to 0.
        int height = getActivity().getResources().getDisplayMetrics().heightPixels;
        content.setTranslationY(height);
        return frame;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public boolean onBack() {
        return false;
    }

    /**
     * A LinearLayout that paints a rounded rectangle in the light background colour inside its
     * padding, before its children.
     */
    private static class LayoutWithRounded extends LinearLayout {
        Paint mPaint;
        boolean mDrawArrow;

        LayoutWithRounded(Context context, boolean arrow) {
            super(context);
            mDrawArrow = arrow;
            mPaint = new Paint();
            mPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        }

        @Override
        protected void dispatchDraw(Canvas canvas)  {
            float screenDensity = getContext().getResources().getDisplayMetrics().density;
            // Corner radius of 3dp, for example 9px at density 3.
            int radius = (int)(3 * screenDensity);
            canvas.drawRoundRect(
                    getPaddingLeft(),
                    getPaddingTop(),
                    (getWidth() - getPaddingRight()),
                    (getHeight() - getPaddingBottom()),
                    radius,
                    radius,
                    mPaint);
            if(mDrawArrow) {
            }
            // Children are drawn after the rectangle, so they appear on top of it.
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Same as the full overload with no cancel listener.
     */
    public static PopupMessageController show(@NonNull BaseActivity activity,
                                              String iconName, String title,
                                              String text, String ok, String cancel,
                                              View.OnClickListener okListener) {
        return show(activity, iconName, title, text, ok, cancel, okListener, null);
    }

    /**
     * Fills the fields read by createView, then pushes with MyTransition. An exception from push
     * is only logged, and the instance is returned either way.
     */
    public static PopupMessageController show(@NonNull BaseActivity activity,
                                              String iconName, String caption,
                                              String text, String ok, String cancel,
                                              View.OnClickListener okListener, View.OnClickListener cancelListener) {
        PopupMessageController msg = new PopupMessageController(activity);

        msg.mIconName = iconName;
        msg.mCaption = caption;
        msg.mText = text;
        msg.mOkText = ok;
        msg.mCancelText = cancel;
        msg.mOkListener = okListener;
        msg.mCancelListener = cancelListener;

        try {
            activity.getControllerStack().push(msg, new MyTransition());
        } catch (Exception e) {
            Log.d("PopupMessage", e.toString());
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Shows a caller-built memo in the centered card. No closing listener is attached to the memo
     * here, so its actions follow whatever listener the caller gave it; a backdrop tap still
     * closes the popup.
     */
    public static void show(@NonNull BaseActivity activity, NataliTaliMemo mem) {
        PopupMessageController msg = new PopupMessageController(activity);

        msg.mMemo = mem;


        try {
            activity.getControllerStack().push(msg, new MyTransition());
        } catch (Exception e) {
            Log.d("PopupMessage", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Shows a small, centered icon-and-text popup with no action listener and removes it after
     * 3000 ms.
     */
    public static void showAutoDisappearingMessage(@NonNull final BaseActivity activity, String imgName, String text) {
        final PopupMessageController msg = new PopupMessageController(activity);

        String memoText = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"PRIMARY\"}," +
                        "{ \"Type\" : \"SmallSpace\" }," +

                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +

                        "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" } ] }",
                imgName, NataliTaliMemo.safeString(text));

        msg.mMemo =new NataliTaliMemo(activity, memoText, null);;
        msg.mMakeSmall = true;

        try {
            activity.getControllerStack().push(msg, new MyTransition());
        } catch (Exception e) {
            Log.d("PopupMessage", e.toString());
            e.printStackTrace();
        }


        // new Handler() posts on the calling thread's Looper. The pop happens only if this popup
        // is still on top, so it never removes a controller pushed above it, and it does nothing
        // if the popup was already closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if( activity.getControllerStack().getTopController() == msg ) {
                    activity.getControllerStack().pop();
                }            }
        }, 3000);
    }

    /**
     * Same as the memo overload of show, but the panel is a full-width sheet anchored at the
     * bottom.
     */
    public static void showFromBottom(@NonNull BaseActivity activity, NataliTaliMemo mem) {
        PopupMessageController msg = new PopupMessageController(activity);
        msg.mMemo = mem;
        msg.mShowFromBottom = true;
        try {
            activity.getControllerStack().push(msg, new MyTransition());
        } catch (Exception e) {
            Log.d("PopupMessage", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Configures a full-screen popup that draws its own light status bar, but does not push it;
     * call show() to display it.
     */
    public static PopupMessageController buildFullScreen(@NonNull BaseActivity activity, NataliTaliMemo mem) {
        PopupMessageController msg = new PopupMessageController(activity);
        msg.mMemo = mem;
        msg.mFullScreenPopup = true;
        msg.setLightStatusBar(true);
        msg.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        msg.setDrawsStatusBar(true);
        return msg;
    }

    public static PopupMessageController showFullScreen(@NonNull BaseActivity activity, NataliTaliMemo mem) {
        PopupMessageController msg = buildFullScreen(activity, mem);
        return msg.show();
    }

    /**
     * Pushes this already configured instance with MyTransition, logging any exception from push,
     * and returns it.
     */
    public PopupMessageController show() {
        PopupMessageController msg = this;
        try {
            getActivity().getControllerStack().push(msg, new MyTransition());
        } catch (Exception e) {
            Log.d("PopupMessage", e.toString());
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Pushes an arbitrary controller with the stack's fade-slide-bottom transition instead of
     * MyTransition.
     */
    public static void showFullScreen(@NonNull BaseActivity activity, Controller cont) {
        try {
            activity.getControllerStack().push(cont, activity.getControllerStack().fadeSlideBottomTransition());
        } catch (Exception e) {
            Log.d("PopupMessage", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Animates the "Panel" child and the backdrop colour separately, and reports completion only
     * from the panel animation's end action.
     */
    private static class MyTransition extends ControllerStack.Transition {
        @Override
        public void animateIn(@Nullable final View prevView, @NonNull final View newView,
                              @NonNull final ControllerStack.TransitionCallbacks callbacks) {

            View v = newView;
            View content = v.findViewWithTag("Panel");
            // Falls back to animating the whole view when no child carries the "Panel" tag.
            if(content == null) {
                content = v;
            }
            // The panel fades in from alpha 0 while rising from the display-height offset set in
            // createView to 0 over 300 ms, decelerating.
            content.setAlpha(0);

            content.animate()
                    .translationY(0).alpha(1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    callbacks.onComplete();
                }
            }).setInterpolator(new DecelerateInterpolator()).setDuration(300);
            // In parallel, the root's background fades from transparent to the popup backdrop
            // colour over 250 ms.
            ObjectAnimator anim = ObjectAnimator.ofArgb(newView, "backgroundColor", Color.TRANSPARENT, StyleGuide.COLOR.POPUP_BACKGROUND);
            anim.setDuration(250);
            anim.start();
        }

        @Override
        public void animateOut(@Nullable final View prevView, @NonNull final View newView,
                               @NonNull final ControllerStack.TransitionCallbacks callbacks) {
            View content = newView.findViewWithTag("Panel");
            if(content == null) {
                content = newView;
            }

            // The reverse: the backdrop colour fades to transparent over 250 ms.
            ObjectAnimator anim = ObjectAnimator.ofArgb(newView, "backgroundColor", StyleGuide.COLOR.POPUP_BACKGROUND, Color.TRANSPARENT);
            anim.setDuration(250);
            anim.start();

            // The panel drops by prevView's height and fades out over 300 ms, accelerating;
            // completion is reported only when this animation ends.
            content.animate().translationY(prevView.getHeight()).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    callbacks.onComplete();
                }
            }).setInterpolator(new AccelerateInterpolator()).setDuration(300);

        }
    }
}
