/*
 * Shows a cloud sync status icon whose picture follows the current State, with a separate sync
 * badge in the bottom-right corner that fades in and spins only while the state is InProgress.
 * Tapping the view opens or closes a popup message describing the state. For NotRegistered, the
 * popup's confirm button forwards to the SubscribeCallback. The popup is tracked through
 * mStatePopupController: showStatePopup sets it, a lifecycle listener clears it when that popup
 * disappears, and setState reads it to schedule an automatic close after a state change. When the
 * parent does not fix its size, the view sizes itself from the Finished icon.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;

import java.util.Map;
import java.util.TreeMap;

public class SyncIndicator extends BaseLayout {
    /**
     * How long an open popup stays up after a state change before setState closes it: 10 000 ms.
     */
    private static final long AUTO_CLOSE_DELAY_MS = 10000l;

    public interface SubscribeCallback {
        void onSubscribe();
    }

    public enum State {
        None,
        NotRegistered,
        InProgress,
        Finished,
        Shared,
    }

    /**
     * Icon for each state, filled in the constructor for every state except None, so a lookup for
     * None yields null.
     */
    private final Map<State, Drawable> mDrawableMap = new TreeMap<>();

    private final DrawableView mDrawableView;
    private final DrawableView mAnimatingDrawableView;

    /**
     * Confirm action of the NotRegistered popup. While a popup is tracked, the callback runs 350
     * ms later instead of at once. With no callback set, the click does nothing.
     */
    private final View.OnClickListener mSignupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSubscribeCallback != null) {
                if (mStatePopupController != null) {
                    Promise.runLater(350L, new Runnable() {
                        @Override
                        public void run() {
                            SyncIndicator.this.mSubscribeCallback.onSubscribe();
                        }
                    });
                } else {
                    SyncIndicator.this.mSubscribeCallback.onSubscribe();
                }
            }
        }
    };

    /**
     * Non-null while a popup opened by showStatePopup has not yet disappeared;
     * getStatePopupVisible and performClick read it to decide whether a tap hides or shows.
     */
    private Controller mStatePopupController;

    private State mState = State.None;

    /**
     * Pending auto-close timer, cancelled whenever the state changes again.
     */
    private Promise mAutoClosePromise = null;
    private SubscribeCallback mSubscribeCallback = null;
    /**
     * Inserted into the Shared popup text; defaults to a localized fallback name until
     * setOwnerName is called.
     */
    private String mOwnerName = StringsLocalizer.Localize("Dordanor User");

    public State getState() {
        return mState;
    }

    public void setState(@NonNull State state) {
        setState(state, true);
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls with the same state leave the
     * badge animation and any pending auto-close untouched. A null state is treated as None.
     */
    public void setState(@NonNull State state, boolean animated) {
        if (state == null) {
            state = State.None;
        }

        if (mState != state) {
            // Each new change restarts the auto-close countdown, so an older timer cannot fire
            // early.
            if (mAutoClosePromise != null) {
                mAutoClosePromise.cancel();
            }
            if (mStatePopupController != null) {
                // Captured so the timer closes only the popup that was open when it was scheduled;
                // if that one closed and another was opened, the newer one is left alone.
                final Controller currentPopupController = mStatePopupController;

                mAutoClosePromise = Promise.runLater(AUTO_CLOSE_DELAY_MS, new Runnable() {
                    @Override
                    public void run() {
                        if (mStatePopupController == currentPopupController) {
                            hideStatePopup();
                        }
                        mAutoClosePromise = null;
                    }
                });
            }

            mState = state;
            // For None the map has no entry, so the main icon is given null.
            mDrawableView.setDrawable(mDrawableMap.get(mState), true);
            // The new icon may have a different size, so layout is redone.
            requestLayout();

            // One full turn every 3000 ms, linear and endless. A fresh animator is made on each
            // change, and making it cancels the one an earlier InProgress started, as both use
            // the "rotation" key.
            ObjectAnimator animator = rotationAnimation(mAnimatingDrawableView, 360f);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setDuration(3000);

            switch (mState) {
                // Visibility is set first because the default branch leaves the badge visible but
                // at alpha 0; the fade-in and the rotation then run side by side.
                case InProgress: {
                    mAnimatingDrawableView.setVisibility(VISIBLE);
                    if (animated) {
                        alphaAnimation(mAnimatingDrawableView, 1f).start();
                    } else {
                        mAnimatingDrawableView.setAlpha(1f);
                    }
                    animator.start();
                    break;
                }
                default: {
                    // This animator was never started, but creating it already replaced the
                    // running rotation, so cancelling it stops the spin.
                    animator.cancel();
                    if (animated) {
                        alphaAnimation(mAnimatingDrawableView, 0f).start();
                    } else {
                        mAnimatingDrawableView.setAlpha(0f);
                    }
                    break;
                }
            }
        }
    }

    public SyncIndicator(Context context) {
        this(context, null);
    }

    public SyncIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyncIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Builds two stacked children: the state icon filling the padded area from the top-left, and
     * the sync badge aligned bottom-right, starting fully transparent. The badge gets a hardware
     * layer so its endless rotation and its fades are drawn from a cached layer. All state icons
     * share the secondary text tint.
     */
    public SyncIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setClipToPadding(false);
        setClickable(true);

        mDrawableView = new DrawableView(context);
        mDrawableView.setScaleType(UIUtils.ScaleType.TopLeft);
        mDrawableView.setClipToOutline(false);
        addView(mDrawableView);

        mAnimatingDrawableView = new DrawableView(context);
        mAnimatingDrawableView.setScaleType(UIUtils.ScaleType.BottomRight);
        mAnimatingDrawableView.setAlpha(0f);
        mAnimatingDrawableView.setDrawable(IconFactory.getIconDrawable("Item/sync_item"));
        mAnimatingDrawableView.setLayerType(LAYER_TYPE_HARDWARE, new Paint(Paint.ANTI_ALIAS_FLAG));
        addView(mAnimatingDrawableView);

        mDrawableMap.put(State.NotRegistered, IconFactory.getIconDrawable("Item/upload_cloud_item", StyleGuide.COLOR.TEXT_SECONDARY));
        mDrawableMap.put(State.InProgress, IconFactory.getIconDrawable("Item/sync_cloud_item", StyleGuide.COLOR.TEXT_SECONDARY));
        mDrawableMap.put(State.Finished, IconFactory.getIconDrawable("Item/backup_cloud_item", StyleGuide.COLOR.TEXT_SECONDARY));
        mDrawableMap.put(State.Shared, IconFactory.getIconDrawable("Item/shared_cloud_item", StyleGuide.COLOR.TEXT_SECONDARY));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // When either dimension is not fixed, the desired size is the Finished icon plus padding.
        // For example, a 24 px intrinsic width with 4 px padding on each side wants 32 px, so an
        // AT_MOST limit of 100 gives 32 and a limit of 20 gives 20.
        if (wMode != MeasureSpec.EXACTLY || hMode != MeasureSpec.EXACTLY) {
            final Drawable d = mDrawableMap.get(State.Finished);
            final int w = d.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
            final int h = d.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
            if (wMode == MeasureSpec.UNSPECIFIED) {
                width = w;
            } else {
                width = Math.min(w, width);
            }
            if (hMode == MeasureSpec.UNSPECIFIED) {
                height = h;
            } else {
                height = Math.min(h, height);
            }
        }

        // The state icon is forced to exactly the padded inner box, while the badge keeps its own
        // fitted size.
        int w = width - getPaddingLeft() - getPaddingRight();
        int h = height - getPaddingTop() - getPaddingBottom();
        mDrawableView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        mAnimatingDrawableView.measureToFit();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int w = getWidth();
        final int h = getHeight();

        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();

        mDrawableView.layout(pl, pt, w - pr, h - pb);
        // Places the badge at its measured size in the bottom-right corner inside the padding, on
        // top of the state icon.
        mAnimatingDrawableView.layout(w - mAnimatingDrawableView.getMeasuredWidth() - pr, h - mAnimatingDrawableView.getMeasuredHeight() - pb,
                w - pr, h - pb);
    }

    /**
     * Opens a popup only if none is tracked, choosing icon, caption, text and buttons from the
     * current state; None returns without showing anything. Only NotRegistered gets a confirm
     * button, wired to mSignupClickListener; the other states offer just a close button. The
     * view's context must be a BaseActivity, as the cast requires.
     */
    public void showStatePopup() {
        if (mStatePopupController == null) {
            final String caption;
            final String text;
            final String cancel;
            final String ok;
            final String iconName;
            View.OnClickListener okAction = null;

            switch (getState()) {
                case InProgress: {
                    iconName = "Main/cloud_sync_main";
                    caption = "Backup in progress";

                    text = "Photos are saved to the Dordanor cloud and will be kept private. This may take a few minutes.";

                    ok = null;
                    cancel = "Close";

                    break;
                }
                case NotRegistered: {
                    iconName = "Main/cloud_upload_main";
                    caption = "Join Dordanor";
                    text = "Access your scanned photos from any device or PC. Keep photos backed up and free up space on your device.";
                    ok = "Join now";
                    cancel = "No thanks, maybe later";
                    okAction = mSignupClickListener;
                    break;
                }
                case Finished: {
                    iconName = "Main/cloud_backup_main";
                    caption = "Album backed up";

                    text = "You can now access your photos from any device and restore them in case of loss.";

                    ok = null;
                    cancel = "Close";

                    break;
                }
                case Shared: {
                    iconName = "Main/cloud_shared_main";
                    caption = "Shared album";

                    // The owner name fills the %@ placeholder of the localized text.
                    text = StringsLocalizer.localize("This is a view-only copy of the album. Currently, only the person who created this album (%@) can make changes to it.", getOwnerName());

                    ok = null;
                    cancel = "Close";

                    break;
                }
                default: {
                    return;
                }
            }

            mStatePopupController = PopupMessageController.show((BaseActivity) getContext(), iconName, caption, text, ok, cancel, okAction);
            // Clears the field when this popup goes away by any route, but only if a newer popup
            // has not replaced it.
            mStatePopupController.addLifecycleListener(new Controller.SimpleLifecycleListener() {
                @Override
                public void onDidDisappear(@NonNull Controller controller) {
                    if (mStatePopupController == controller) {
                        mStatePopupController = null;
                    }
                }
            });
        }
    }

    // Returns true if we were able to close it
    public boolean hideStatePopup() {
        // Pops the controller stack down to the entry just below the popup, so the popup and
        // anything pushed above it close; a popup at index 3 gives popTo(2). The field is cleared
        // later by the disappear listener, not here. With no popup tracked, the method returns
        // false.
        boolean res = false;

        if (mStatePopupController != null) {
            final ControllerStack stack = mStatePopupController.getControllerStack();
            res = !stack.popTo(stack.indexOf(mStatePopupController) - 1).isFailure();
        }

        return res;
    }

    public boolean getStatePopupVisible() {
        return mStatePopupController != null;
    }

    public SubscribeCallback getSubscribeCallback() {
        return mSubscribeCallback;
    }

    public void setSubscribeCallback(SubscribeCallback subscribeCallback) {
        mSubscribeCallback = subscribeCallback;
    }

    @Override
    public boolean performClick() {
        if (getState() == State.None) {
            return super.performClick();
        } else {
            if (getStatePopupVisible()) {
                hideStatePopup();
            } else {
                showStatePopup();
            }
            super.performClick();
            return true;
        }
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    public void setOwnerName(String ownerName) {
        mOwnerName = ownerName;
    }
}
