/*
 * Shows a full-screen set of scanning tips. createView supplies a FrameLayout with a light
 * background, and didAppear fills it with a ViewPager of three tip pages, a row of dots along the
 * bottom and a close icon in the top-right corner. Each page is a NataliTaliMemo built from a JSON
 * layout string that holds a numbered title, the localized tip text and a matching image. A
 * page-change listener copies the selected index into the dots view and redraws it. The close icon
 * hands control to the activity's back handling.
 */
package com.dordanor.Camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;

public class CameraTipsController extends Controller {


    public CameraTipsController(@NonNull BaseActivity activity) {
        super(activity);

        setNavigationBarColor(Color.BLACK);
        setStatusBarColor(Color.TRANSPARENT);
        setLightStatusBar(true);
    }

    /**
     * Loads an icon by resource name and tints it unless the tint is Color.TRANSPARENT, which
     * keeps the icon's own colours. It then sets the bounds to the intrinsic width and height so
     * the icon can be drawn directly.
     */
    Drawable getTintedDrawable(String resName,int tint) {
        Drawable icon = IconFactory.getIconDrawable(resName);
        if (tint != Color.TRANSPARENT) {
            icon.setTint(tint);
        }
        // We need to setBounds() on the drawable, or it won't be drawn.
        int h = icon.getIntrinsicHeight();
        int w = icon.getIntrinsicWidth();
        icon.setBounds(0, 0, w, h);
        return icon;
    }

    /**
     * Pixels per dp, set in didAppear before the dots view exists; DotsView reads this outer field
     * in onDraw to size its dots.
     */
    float mScreenDensity;

    @CallSuper
    @Override
    public void didAppear() {
        super.didAppear();

        // The cast works only because createView returns a FrameLayout.
        final FrameLayout me = (FrameLayout) getView();

        // Usable height leaves out the navigation bar and sizes the dots row: 1920 px minus a 96
        // px bar gives 1824, so the row is 182 px tall.
        int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels - UIUtils.getNavBarHeight(getActivity());

        mScreenDensity = getActivity().getResources().getDisplayMetrics().density;

        // Tips in page order, each localized when its page is built; the list size sets both the
        // page count and the dot count.
        final ArrayList<String> pages = new ArrayList<>();
        pages.add("Hold your device close to the photo - so it takes up the maximum space inside the frame, with little margins.");
        pages.add("Place photos on a smooth, even-colored surface (clean background)");
        pages.add("Position the camera directly above the photos rather that in an angle");


        ViewPager pager = new ViewPager(getActivity());
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup collection, int position) {

                // Titles and images count from 1, so position 0 becomes tip #1 and uses
                // Images/tip_1.
                String title = StringsLocalizer.localize("Scanning tip #%d",position+1);
                String pageJson = String.format("{ \"CenterVertically\" : \"YES\", \"Top\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"BigSpace\" }, { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h>%s</h>%s\" }, { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Seperator\", \"Small\" : \"YES\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Image\", \"Image\" : \"Images/tip_%d\", \"KeepRatio\" : \"YES\", \"MaxHeight\" : 0.5 } ], \"Scroll\" : [] }",title,StringsLocalizer.localize(pages.get(position)),position+1);
                NataliTaliMemo page = new NataliTaliMemo(getActivity(), pageJson, new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String s) {

                    }
                });

                ((ViewPager)collection).addView(page,0);

                // The page view is itself the key object, which is why isViewFromObject compares
                // by identity and destroyItem casts the key back to a View.
                return page;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                ((ViewPager) collection).removeView((View) view);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == ((View)object);
            }

        });

        final DotsView dotsView = new DotsView(getActivity(),pages.size());
        // Row aligned to the bottom, a tenth of the usable height tall, raised by the navigation
        // bar height so it sits above the bar.
        FrameLayout.LayoutParams paramsForTabs = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int)(((float)screenHeight)*0.1), Gravity.BOTTOM);
        paramsForTabs.setMargins(0,0,0, UIUtils.getNavBarHeight(getActivity()));
        dotsView.setLayoutParams(paramsForTabs);

        FrameLayout.LayoutParams paramsForPages = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        pager.setLayoutParams(paramsForPages);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // invalidate is needed because onDraw reads mSelectedDot only when the view
                // redraws.
                dotsView.mSelectedDot = position;
                dotsView.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Views are added in drawing order, so the dots and the close icon draw over the pager.
        me.addView(pager);
        me.addView(dotsView);


        Drawable icon = getTintedDrawable("Item/close_item",StyleGuide.COLOR.TEXT_SECONDARY);
        int iconSize = (int)(50*mScreenDensity);
        // Touch area 50 dp wide and twice as tall, pinned top-right; at density 3 that is 150 by
        // 300 px, and the CENTER scale type draws the icon unscaled in its middle.
        FrameLayout.LayoutParams paramsForIcon = new FrameLayout.LayoutParams(iconSize,iconSize+(int)(50*mScreenDensity), Gravity.TOP|Gravity.RIGHT);

        ImageView closeBtn = new ImageView(getActivity());
        closeBtn.setImageDrawable(icon);
        closeBtn.setScaleType(ImageView.ScaleType.CENTER);
        closeBtn.setLayoutParams(paramsForIcon);
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        me.addView(closeBtn);

    }


    /**
     * Draws one circle per page, with the primary-colour paint for the selected index and the
     * secondary paint for the others.
     */
    private class DotsView extends View {

        Paint mSelectedDotPaint;
        Paint mDotPaint;

        int mDotsCount;
        int mSelectedDot;

        DotsView(@NonNull BaseActivity activity, int dotsCount) {
            super(activity);




            mDotsCount = dotsCount;
            mSelectedDotPaint = new Paint();
            mSelectedDotPaint.setColor(StyleGuide.COLOR.PRIMARY);

            mDotPaint = new Paint();
            mDotPaint.setColor(StyleGuide.COLOR.TEXT_SECONDARY);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            int centerX = getWidth()/2;
            // Each circle has radius dotSize/2, centres sit 2*dotSize apart, and the row is
            // centred across the width. At width 1080 and density 2, dotSize is 16; three dots
            // give startPos (1080-64)/2 = 508, so centres fall at x 508, 540 and 572, each 16 px
            // above the vertical middle.
            float dotSize = 8*mScreenDensity;
            float startPos = (getWidth()-(dotSize*2*(mDotsCount-1)))/2;
            float drawIndex = startPos+dotSize;
            float drawY = getHeight()/2;

            for(int i=0;i<mDotsCount;i++) {
                canvas.drawCircle(drawIndex-dotSize,drawY-dotSize,dotSize/2,(i==mSelectedDot)? mSelectedDotPaint:mDotPaint);

                drawIndex+= (dotSize*2);
            }
        }

    }

    @Nullable
    @Override
    protected View createView() {
        final FrameLayout me = new FrameLayout(getActivity());
        me.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);


        return me;
    }
}
