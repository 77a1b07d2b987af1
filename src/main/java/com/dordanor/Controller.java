/*
 * One screen hosted in a BaseActivity's ControllerStack, with its own view created lazily by
 * createView. Each controller keeps its preferred window chrome (status and navigation bar colors,
 * toolbar, tabs, full screen, keep-screen-on, light status bar); setters store the value and touch
 * the shared WindowLayout or window only while this controller is on top, and willAppear reapplies
 * all of them when it comes to the top. The stack drives willAppear, didAppear, willDisappear and
 * didDisappear around transitions and the push and pop hooks around stack changes, and each is
 * forwarded to the registered LifecycleListeners in registration order.
 */
package com.dordanor;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.ActionButton;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.util.ArrayList;
import java.util.List;

public class Controller implements PermissionsRequester {
    public interface LifecycleListener {
        void onWillAppear(@NonNull Controller controller);
        void onDidAppear(@NonNull Controller controller);

        void onWillDisappear(@NonNull Controller controller);
        void onDidDisappear(@NonNull Controller controller);

        void onBeforePush(@NonNull Controller controller);
        void onAfterPush(@NonNull Controller controller);

        void onBeforePop(@NonNull Controller controller);
        void onAfterPop(@NonNull Controller controller);
    }

    /**
     * Empty implementations so a listener can override only the callbacks it needs.
     */
    public static class SimpleLifecycleListener implements LifecycleListener {
        public void onWillAppear(@NonNull Controller controller) {
        }

        public void onDidAppear(@NonNull Controller controller) {
        }

        public void onWillDisappear(@NonNull Controller controller) {
        }

        public void onDidDisappear(@NonNull Controller controller) {
        }

        public void onBeforePush(@NonNull Controller controller) {
        }

        public void onAfterPush(@NonNull Controller controller) {
        }

        public void onBeforePop(@NonNull Controller controller) {
        }

        public void onAfterPop(@NonNull Controller controller) {
        }
    }

    private BaseActivity mActivity;
    private View mView;
    /**
     * Set by the stack through the package-private setter; while null, isTopController,
     * isRootController and isVisible all return false.
     */
    private ControllerStack mControllerStack;

    /**
     * When true, willAppear raises the view to the layout's overlay Z so it draws above other
     * controllers.
     */
    private boolean mScreenOverlay;
    private boolean mToolbarVisible = false;
    private boolean mTabsVisible = false;
    private int mNavigationBarColor = Color.BLACK;
    private int mStatusBarColor = Color.BLACK;
    private boolean mFullScreen = false;
    /**
     * False until the first didDisappear and cleared again by didAppear; combined with
     * isRootController it keeps the root's first showing unanimated.
     */
    private boolean mIsReappearing = false;
    private boolean mKeepScreenOn = false;
    private boolean mDrawsStatusBar = true;
    /**
     * True from willAppear or willDisappear until the matching did call.
     */
    private boolean mIsTransitioning = false;
    /**
     * Refreshed from the orientation calculator in willAppear and from the activity's orientation
     * listener through setOrientation.
     */
    private int mOrientation = 0;
    private boolean mLightStatusBar = false;

    private List<LifecycleListener> mLifecycleListeners = new ArrayList<>();

    public Controller(@NonNull BaseActivity activity) {
        mActivity = activity;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseActivity> T getActivity() {
        return (T)mActivity;
    }

    public View getView() {
        // The view is created on first request and cached; if createView returns null, it is
        // called again on the next request.
        return mView == null ? (mView = createView()) : mView;
    }

    @CallSuper
    public void setView(View view) {
        mView = view;
    }

    @Nullable
    protected View createView() {
        return null;
    }

    @Nullable
    @Override
    public String[] requiredPermissions() {
        return null;
    }

    @CallSuper
    @Override
    public void onGrantedPermissions(boolean hadAction) {
        if(hadAction) EventLogger.debugLog(this.getClass().getName() + ": Permissions granted");
    }

    @CallSuper
    @Override
    public void onDeniedPermissions(boolean hadAction) {
        if(hadAction) EventLogger.debugLog(this.getClass().getName() + ": Permissions denied");
    }

    @ColorInt
    public int getNavigationBarColor() {
        return mNavigationBarColor;
    }

    public void setNavigationBarColor(@ColorInt int navigationBarColor) {
        setNavigationBarColor(navigationBarColor, false);
    }

    @CallSuper
    public void setNavigationBarColor(@ColorInt int navigationBarColor, boolean animated) {
        mNavigationBarColor = navigationBarColor;
        // The color is always stored; a controller not on top gets it applied at its next
        // willAppear.
        if(isTopController()) getWindowLayout().setNavigationColor(mNavigationBarColor, animated);
    }

    @ColorInt
    public int getStatusBarColor() {
        return mStatusBarColor;
    }

    public void setStatusBarColor(@ColorInt int statusBarColor) {
        setStatusBarColor(statusBarColor, false);
    }

    @CallSuper
    public void setStatusBarColor(@ColorInt int statusBarColor, boolean animated) {
        mStatusBarColor = statusBarColor;
        // Also skipped while the controller does not draw the status bar.
        if(isTopController() && getDrawsStatusBar()) getWindowLayout().setStatusBarColor(statusBarColor, animated);
    }

    public boolean getToolbarVisible() {
        return mToolbarVisible;
    }

    public void setToolbarVisible(boolean toolbarVisible) {
        setToolbarVisible(toolbarVisible, false);
    }

    @CallSuper
    public void setToolbarVisible(boolean toolbarVisible, boolean animated) {
        // An unchanged value returns early, so the animated flag then has no effect.
        if(mToolbarVisible == toolbarVisible) return;

        mToolbarVisible = toolbarVisible;
        if(isTopController()) getWindowLayout().setToolbarVisible(mToolbarVisible, animated);
    }

    public boolean getTabsVisible() {
        return mTabsVisible;
    }

    public void setTabsVisible(boolean visible) {
        setTabsVisible(visible, false);
    }

    @CallSuper
    public void setTabsVisible(boolean tabsVisible, boolean animated) {
        if(mTabsVisible == tabsVisible) return;

        mTabsVisible = tabsVisible;
        if(isTopController()) getWindowLayout().setTabsVisible(mTabsVisible, animated);
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        // Either value of fullScreen resets the navigation color to fully transparent; the
        // full-screen window flag itself changes only at the next willAppear.
        setNavigationBarColor(Color.TRANSPARENT);
    }

    public boolean getLightStatusBar() {
        return mLightStatusBar;
    }

    public void setLightStatusBar(boolean lightStatusBar) {
        if(mLightStatusBar == lightStatusBar) return;

        mLightStatusBar = lightStatusBar;
        if(isTopController()) {
            // This replaces all system UI visibility flags with just the light status bar flag or
            // none.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
    }

    /**
     * Pushes every stored chrome setting onto the shared window so the previous top controller's
     * settings do not linger.
     */
    @CallSuper
    public void willAppear() {
        mIsTransitioning = true;

        View v = getView();
        // The view is shown again because didDisappear may have set it to GONE.
        if(v != null) v.setVisibility(View.VISIBLE);

        BaseActivity a = getActivity();
        mOrientation = a.getOrientationCalculator().getOrientation();

        WindowLayout wl = getWindowLayout();
        Window window = getActivity().getWindow();

        // The mask limits the change to the full-screen bit; other window flags are kept.
        window.setFlags(mFullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The root controller appears without animation on its first showing
        boolean animate = !(isRootController() && !isReappearing());

        if(getDrawsStatusBar()) {
            // Full-screen controllers get a transparent status bar whatever color is stored.
            int sb = mFullScreen ? Color.TRANSPARENT : getStatusBarColor();
            // Before Android M dark status bar icons cannot be requested, so a light status bar is
            // drawn black instead.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if(mLightStatusBar) sb = Color.BLACK;
            } else {
                window.getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            }
            wl.setStatusBarColor(sb, animate);
        }
        wl.setNavigationColor(getNavigationBarColor(), animate);
        wl.setTabsVisible(mTabsVisible, animate);
        wl.setToolbarVisible(mToolbarVisible, animate);

        layoutFloatingActionButton();

        getActivity().getWindow().setFlags(
            mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // Non-overlay views are reset to Z 0, undoing any earlier raise.
        if(v != null) v.setZ(mScreenOverlay? wl.getOverlayZ() : 0.f);

        for(LifecycleListener l : mLifecycleListeners) l.onWillAppear(this);
    }

    @CallSuper
    public void didAppear() {
        // Clearing mIsReappearing here means the next isReappearing is false until this controller
        // disappears again.
        mIsTransitioning = false;
        mIsReappearing = false;

        mActivity.requestPermissionsIfNeeded(this);

        // The logged name drops a trailing Controller, so GalleryController is logged as Gallery;
        // other names are logged unchanged.
        String name = getClass().getSimpleName();
        if(name.endsWith("Controller")) {
            name = name.substring(0, name.length() - "Controller".length());
        }
        EventLogger.startScreen(name);

        for(LifecycleListener l : mLifecycleListeners) l.onDidAppear(this);

        // A collection is requested 500 ms after the screen settles.
        Promise.runLater(500, new Runnable() {
            @Override
            public void run() {
                Application.gc();
            }
        });
    }

    @CallSuper
    public void willDisappear() {
        mIsTransitioning = true;
        for(LifecycleListener l : mLifecycleListeners) l.onWillDisappear(this);
    }

    @CallSuper
    public void didDisappear() {
        // The view is hidden only when another controller is on top and that one is opaque; under
        // a non-opaque top it stays visible.
        mIsTransitioning = false;
        View v = getView();
        ControllerStack stack = getControllerStack();
        if(v != null && stack != null) {
            Controller top = stack.getTopController();
            if(top != this && top.isOpaque()) v.setVisibility(View.GONE);
        }
        // Set after hiding so the next willAppear animates even for the root controller.
        mIsReappearing = true;
        for(LifecycleListener l : mLifecycleListeners) l.onDidDisappear(this);
    }

    /**
     * Top padding is the status bar height and bottom is the navigation height plus the tab bar
     * when tabs show; for example 48 plus 56 gives 104. Left and right are set to zero.
     */
    public void applyDefaultViewPadding(@NonNull View v) {
        WindowLayout wl = getWindowLayout();
        int b = wl.getNavigationHeight();
        if(getTabsVisible()) b += wl.getTabs().getHeight();

        v.setPadding(0, wl.getStatusBarHeight(), 0, b);
    }

    /**
     * Return true to consume back; false lets the activity pop the stack.
     */
    public boolean onBack() {
        return false;
    }

    /**
     * Called by the activity only on the top controller, when the activity pauses.
     */
    @SuppressWarnings("EmptyMethod")
    @CallSuper
    public void onPause() {
    }

    @SuppressWarnings("EmptyMethod")
    @CallSuper
    public void onResume() {
    }

    @CallSuper
    public void beforePush() {
        for(LifecycleListener l : mLifecycleListeners) l.onBeforePush(this);
    }

    @CallSuper
    public void afterPush() {
        for(LifecycleListener l : mLifecycleListeners) l.onAfterPush(this);
    }

    @CallSuper
    public void beforePop() {
        for(LifecycleListener l : mLifecycleListeners) l.onBeforePop(this);
    }

    @CallSuper
    public void afterPop() {
        for(LifecycleListener l : mLifecycleListeners) l.onAfterPop(this);
    }

    public WindowLayout getWindowLayout() {
        return mActivity.getWindowLayout();
    }

    public ControllerStack getControllerStack() {
        return mControllerStack;
    }

    /**
     * Package-private so that assignment stays with stack code in this package.
     */
    void setControllerStack(ControllerStack controllerStack) {
        mControllerStack = controllerStack;
    }

    public boolean isTopController() {
        ControllerStack stack = getControllerStack();
        return stack != null && stack.getTopController() == this;
    }

    public boolean isRootController() {
        ControllerStack stack = getControllerStack();
        // Index 0 is the bottom of the stack.
        return stack != null && stack.getController(0) == this;
    }

    public boolean isReappearing() {
        return mIsReappearing && isTopController();
    }

    protected void layoutFloatingActionButton() {
        WindowLayout wl = getWindowLayout();
        ActionButton btn = wl.getFloatingActionButton();
        // On the root's first showing the floating button is snapped to invisible at zero scale
        // and offset; otherwise transformAnimation with all-zero arguments runs with a
        // decelerating curve.
        if(isRootController() && !isReappearing()) {
            btn.setAlpha(0);
            btn.setScaleY(0);
            btn.setScaleX(0);
            btn.setTranslationX(0);
            btn.setTranslationY(0);
        } else {
            ObjectAnimator anim = wl.transformAnimation(btn, 0, 0, 0, 0, 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    }

    protected void onFloatingActionClicked() {}

    /**
     * Returns true after scrolling the first RecyclerView or ScrollView found breadth-first under
     * the view, false when none exists.
     */
    public boolean scrollToTop() {
        View v = UIUtils.BFS(getView(), new UIUtils.BFSCondition() {
            @Override
            public boolean matches(@Nullable View v) {
                return  (v instanceof RecyclerView) ||
                        (v instanceof ScrollView);
            }
        });

        if(v != null) {
            if (v instanceof RecyclerView) {
                ((RecyclerView) v).smoothScrollToPosition(0);
            } else if (v instanceof ScrollView) {
                ((ScrollView) v).smoothScrollTo(0, 0);
            } else {
                v.scrollTo(0, 0);
            }
            return true;
        }

        return false;
    }

    /**
     * Blocks back presses and touches together; both must be re-enabled with false.
     */
    public void setInteractionDisabled(boolean disabled) {
        getActivity().setBackDisabled(disabled);
        getWindowLayout().setTouchesDisabled(disabled);
    }

    /**
     * Override to return false to keep controllers below visible, as didDisappear and isVisible
     * consult this.
     */
    public boolean isOpaque() {
        return true;
    }

    public boolean getDrawsStatusBar() {
        return mDrawsStatusBar;
    }

    public void setDrawsStatusBar(boolean drawsStatusBar) {
        this.mDrawsStatusBar = drawsStatusBar;
    }

    public boolean isKeepScreenOn() {
        return mKeepScreenOn;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.mKeepScreenOn = keepScreenOn;
        if(isTopController()) {
            // Applied immediately only on top; otherwise willAppear applies it later.
            getActivity().getWindow().setFlags(
                mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
    }

    /**
     * Called by setOrientation with the previous and new angle, only when they differ.
     */
    public void onOrientationChanged(int old, int deg) {
    }

    public final int getOrientation() {
        return mOrientation;
    }

    /**
     * For example 0 then 90 calls onOrientationChanged(0, 90); a second 90 calls nothing.
     */
    public final void setOrientation(int orientation) {
        if (this.mOrientation == orientation) return;

        int old = mOrientation;
        this.mOrientation = orientation;
        this.onOrientationChanged(old, mOrientation);
    }

    public boolean isScreenOverlay() {
        return mScreenOverlay;
    }

    public void setScreenOverlay(boolean screenOverlay) {
        this.mScreenOverlay = screenOverlay;
    }

    /**
     * Scans from the top; this controller is visible if it is reached before any opaque one. With
     * stack A, B, C and only A opaque, A is visible; if B were opaque, A would not be.
     */
    public boolean isVisible() {
        ControllerStack stack = getControllerStack();
        if(stack == null) return false;

        for(int i = stack.size() - 1; i >= 0; --i) {
            Controller c = stack.getController(i);
            if(c == this) {
                return true;
            }
            if(c.isOpaque()) {
                return false;
            }
        }

        return false;
    }

    public boolean isTransitioning() {
        return mIsTransitioning;
    }

    /**
     * Goes through the activity's back handling, so the disabled flag and onBack still apply;
     * nothing happens outside a stack.
     */
    public void performBack() {
        if(getControllerStack() == null) return;

        getActivity().onBackPressed();
    }

    /**
     * Unchecked cast: asking for the wrong type fails with ClassCastException where the result is
     * used.
     */
    @SuppressWarnings("unchecked")
    public <T extends Controller> T getController() {
        return (T)this;
    }

    public void addLifecycleListener(@NonNull LifecycleListener listener) {
        // Null and an already-registered listener are ignored, so each listener is notified at
        // most once per event.
        if(listener == null || mLifecycleListeners.contains(listener)) return;
        mLifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(@NonNull LifecycleListener listener) {
        mLifecycleListeners.remove(listener);
    }
}
