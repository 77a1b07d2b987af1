/*
 * Root layout for an activity window that draws its own status-bar and navigation-bar backgrounds,
 * a toolbar, a bottom tab bar and a floating action button over any content children added to it.
 * On attach it makes the system bars transparent. onSizeChanged places the bar views at the edges,
 * using dp sizes and the reported navigation-bar height, and stretches every other child to full
 * size. The toolbar and tabs are hidden by translating them off-screen and shown by translating
 * them back to zero, and their visibility is read from that translation. A flag lets the layout
 * keep touches from reaching its children.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dordanor.BaseActivity;

public class WindowLayout extends AbsoluteLayout {

    // *********************************************************************************************
    // public static final declarations
    // *********************************************************************************************

    public static final float DP_TABS_HEIGHT = 50.0f;

    /**
     * Generated once when the class loads, so every instance shares these ids.
     */
    @IdRes
    public static final int ID_WINDOW_LAYOUT = View.generateViewId();
    @IdRes
    public static final int ID_TOOLBAR = View.generateViewId();
    @IdRes
    public static final int ID_BOTTOM_NAV = View.generateViewId();


    // *********************************************************************************************
    // private/protected declarations
    // *********************************************************************************************

    private static final float TABS_SHADOW_DP = 4.0f;

    /**
     * When true, onInterceptTouchEvent claims every event, so children don't receive it.
     */
    private boolean mTouchesDisabled = false;

    // item views
    private View mStatusBackground;
    private View mNavigationBackground;
    private Toolbar mToolbar;
    private TabBar mBottomTabs;
    private ActionButton mFloatingActionButton;


    // *********************************************************************************************
    // public methods
    // *********************************************************************************************

    public WindowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // setup
        this.setId(ID_WINDOW_LAYOUT);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.setWillNotDraw(true);
        this.setBackground(null);

        // status bar bg
        mStatusBackground = new View(context);
        mStatusBackground.setWillNotDraw(true);
        mStatusBackground.setBackgroundColor(Color.BLACK);
        // A 26dp Z lifts the bar backgrounds above children with lower Z, and a null outline
        // provider keeps them from casting a shadow. The navigation background copies this Z.
        mStatusBackground.setZ(UIUtils.dpToPx(26.0f, context));
        mStatusBackground.setOutlineProvider(null);
        this.addView(mStatusBackground);

        // navigation bar bg
        mNavigationBackground = new View(context);
        mNavigationBackground.setWillNotDraw(true);
        mNavigationBackground.setBackgroundColor(Color.BLACK);
        mNavigationBackground.setZ(mStatusBackground.getZ());
        mNavigationBackground.setOutlineProvider(null);
        this.addView(mNavigationBackground);

        // toolbar
        mToolbar = new Toolbar(context);
        mToolbar.setId(ID_TOOLBAR);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        mToolbar.setElevation(0);
        addView(mToolbar);

        // bottom navigation
        mBottomTabs = new TabBar(context);
        mBottomTabs.setId(ID_BOTTOM_NAV);
        mBottomTabs.setElevation(0);
        mBottomTabs.setOutlineProvider(null);
        addView(mBottomTabs);

        // floating action button
        mFloatingActionButton = new ActionButton(context);
        // Resting and pressed elevations for the floating button: 5dp and 12dp, converted to
        // pixels.
        mFloatingActionButton.setElevationRest(UIUtils.dpToPx(5.0f, context));
        mFloatingActionButton.setElevationPressed(UIUtils.dpToPx(12.0f, context));
        mFloatingActionButton.getBackgroundPaint().setColor(StyleGuide.COLOR.PRIMARY);
        addView(mFloatingActionButton);
    }

    public WindowLayout(Context context) {
        this(context, null);
    }

    public WindowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this (context, attrs, defStyleAttr, 0);
    }

    /**
     * One unit below the bar backgrounds, so a view at this Z draws under the status and
     * navigation backgrounds. Example: at density 2 the backgrounds sit at 52 and the overlay at
     * 51.
     */
    public float getOverlayZ() {
        return mStatusBackground.getZ() - 1.0f;
    }

    @ColorInt
    public int getStatusBarColor() {
        return UIUtils.getBackgroundColor(mStatusBackground);
    }

    public void setStatusBarColor(@ColorInt int color, boolean animated) {
        setBackgroundColorForView(mStatusBackground, color, animated);
    }

    @ColorInt
    public int getNavigationColor() {
        return UIUtils.getBackgroundColor(mNavigationBackground);
    }

    public void setNavigationColor(@ColorInt int color, boolean animated) {
        setBackgroundColorForView(mNavigationBackground, color, animated);
    }

    /**
     * The animated path starts the animator from backgroundColorAnimation. The direct path first
     * cancels any animator that getBackgroundColorAnimation reports, so an animation in progress
     * stops before the color is set.
     */
    private void setBackgroundColorForView(@NonNull View v, @ColorInt int color, boolean animated) {
        if (animated)
            backgroundColorAnimation(v, color).start();
        else {
            ObjectAnimator anim = getBackgroundColorAnimation(v);
            if (anim != null)
                anim.cancel();
            v.setBackgroundColor(color);
        }
    }

    /**
     * Any non-zero translation reports hidden, including one caught mid-animation.
     */
    public boolean getToolbarVisible() {
        return mToolbar.getTranslationY() == 0.0f;
    }

    /**
     * Hiding moves the toolbar up by getBarsTranslationMaxY. Showing also brings it to the front
     * of the child order, so it draws over content added after it.
     */
    public void setToolbarVisible(boolean visible, boolean animated) {
        float ty = visible ? 0.0f : -getBarsTranslationMaxY();

        if (visible)
            bringChildToFront(mToolbar);

        if (animated)
            transformAnimation(mToolbar, 0.0f, ty, 1.0f, 1.0f, 1.0f).start();
        else {
            ObjectAnimator anim = getTransformAnimation(mToolbar);
            if (anim != null)
                anim.cancel();
            mToolbar.setTranslationY(ty);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public boolean getTabsVisible() {
        return mBottomTabs.getTranslationY() == 0.0f;
    }

    /**
     * Same pattern as the toolbar but moving downward, and animated through the view's property
     * animator, which the direct path cancels first.
     */
    public void setTabsVisible(boolean visible, boolean animated) {
        float ty = visible ? 0.0f : getBarsTranslationMaxY();

        if (visible)
            bringChildToFront(mBottomTabs);

        if (animated)
            mBottomTabs.animate().translationY(ty);
        else {
            mBottomTabs.animate().cancel();
            mBottomTabs.setTranslationY(ty);
        }
    }

    public TabBar getTabs() {
        return mBottomTabs;
    }

    /**
     * The larger of the tabs height plus the navigation-bar height and the tabs height plus 24dp;
     * the context must be a BaseActivity. Example at density 2 with a 96px navigation bar: 100 +
     * 96 = 196 against 100 + 48 = 148, so 196.
     */
    private float getBarsTranslationMaxY() {
        Context c = getContext();
        return Math.max(UIUtils.dpToPx(DP_TABS_HEIGHT, c) + UIUtils.getNavBarHeight((BaseActivity) c), UIUtils.dpToPxi(DP_TABS_HEIGHT, c) + UIUtils.dpToPxi(24.0f, c));
    }

    /**
     * These report the heights set in onSizeChanged, so they are 0 before the first size change.
     * The navigation one is also 0 when getNavBarHeight returns 0.
     */
    public int getStatusBarHeight() {
        return mStatusBackground.getHeight();
    }

    public int getNavigationHeight() {
        return mNavigationBackground.getHeight();
    }

    public ActionButton getFloatingActionButton() {
        return mFloatingActionButton;
    }


    // *********************************************************************************************
    // overriden superclasses' methods
    // *********************************************************************************************

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        Context ctx = getContext();

        // status bar
        int statusH = UIUtils.dpToPxi(24.0f, ctx);
        setFrame(mStatusBackground, 0, 0, w, statusH);

        // navigation
        int navH = UIUtils.getNavBarHeight((BaseActivity) ctx);
        setFrame(mNavigationBackground, 0, h - navH, w, h);

        // toolbar
        setFrame(mToolbar, 0, 0, w, statusH + UIUtils.dpToPxi(Toolbar.HEIGHT_PORTRAIT_DP, ctx));
        mToolbar.setDefaultPadding();
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop() + statusH, mToolbar.getPaddingRight(), mToolbar.getPaddingBottom());

        // tabs bar
        int bottom = h - UIUtils.getNavBarHeight((BaseActivity) ctx);
        setFrame(mBottomTabs, 0, bottom - UIUtils.dpToPxi(DP_TABS_HEIGHT, ctx), w, bottom);
        int navTop = mBottomTabs.getTop();

        // all other views
        View v;
        // Every child that isn't one of the five bar views is stretched to fill the layout; the
        // floating button is not framed here.
        for (int i = 0; i < this.getChildCount(); ++i) {
            v = getChildAt(i);
            if (v != mStatusBackground && v != mNavigationBackground && v != mToolbar && v != mBottomTabs && v != mFloatingActionButton)
                setFrame(v, 0, 0, w, h);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // BARS_TRANSPARENT lets the window draw under the system bars with both translucent flags
        // cleared. Together with the transparent navigation color, this lets the layout's own
        // background views show behind the bars. The context must be an Activity for a window to
        // be found.
        Window w = UIUtils.getWindowForView(this);
        UIUtils.setBarsAppearance(w, UIUtils.BARS_TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Each child, including the bar views, gets a full-size frame when it is added. Before the
        // first layout the width and height are 0, and onSizeChanged later replaces the bar
        // frames.
        setFrame(child, 0, 0, getWidth(), getHeight());
    }

    public boolean isTouchesDisabled() {
        return mTouchesDisabled;
    }

    public void setTouchesDisabled(boolean touchesDisabled) {
        mTouchesDisabled = touchesDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting sends the rest of the gesture to this layout instead of its children.
        return mTouchesDisabled || super.onInterceptTouchEvent(ev);
    }

}
