/*
 * Runs a six-page full-screen onboarding flow as a controller, building each page's views on
 * demand rather than keeping them all alive. createView fills the page-to-image list and shows
 * page 0. Each later page change goes through switchToPage, which cross-fades the background,
 * slides the new content in and records the new page in mActivePage and mPageView. Page buttons
 * call onNextTapped, onBack, askForPermissions, onScanNow or close, which in turn call
 * switchToPage or replace the controller stack. The video created on page 0 is paused and resumed
 * with the controller's visibility and the activity lifecycle.
 */
package com.dordanor.OnBoarding;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.dordanor.Account.AccountView;
import com.dordanor.BaseActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.WebViewController;

import java.io.InputStream;
import java.util.ArrayList;

public class OnBoardingController extends Controller {
    /**
     * Asset path of the background image for each page, indexed by page number; filled in
     * createView before the first switchToPage call reads it.
     */
    ArrayList<String> mPages;
    /**
     * Content layer of the page now shown; the next switchToPage slides it out and removes it.
     */
    FrameLayout mPageView;
    /**
     * Background layer now shown; it is only replaced once the cross-fade to a new background
     * ends.
     */
    FrameLayout mBgImg;
    /**
     * Index of the page now shown, from 0 to 5, or -1 before the first page is built.
     */
    int mActivePage;
    /**
     * Set once the system permission dialog has been requested, so page 1 can show its reduced
     * text after a denial.
     */
    boolean mAskedForPermissions;
    /**
     * Becomes true after page 0's intro animation has been scheduled once; returning to page 0
     * then shows its end state at once.
     */
    boolean mVideoAlreadyPlayed;
    private VideoView mVideoView;
    CloudUploader mCloud;
    CallbackManager mFbCallbackManager;
    boolean mIsLiteVer;
    /**
     * When true, onNextTapped closes the flow instead of advancing from page 1 onward.
     */
    boolean mCloseSoon;
    /**
     * Kept in a field so page 4's action listener can read the email field of this same memo.
     */
    NataliTaliMemo mPage4Memo;

    /**
     * Makes the controller full-screen: transparent status bar, with toolbar and tabs hidden.
     */
    public OnBoardingController(@NonNull BaseActivity activity, CloudUploader cloud, CallbackManager fbCallbackManager, boolean isLiteVer) {
        super(activity);
        setStatusBarColor(Color.TRANSPARENT);
        setToolbarVisible(false);
        setTabsVisible(false);
        mCloud = cloud;
        mFbCallbackManager = fbCallbackManager;
        mIsLiteVer = isLiteVer;
    }

    /**
     * Records that onboarding is done and flushes at once, so the flag persists even if the app
     * stops right after.
     */
    void markTutorialShown() {
        Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
        Library.getDefaultUserPrefs().flush();
    }

    /**
     * Replaces the whole stack with the albums controller without a transition, then pushes a
     * camera for a new album on top with a fade. Back from the camera therefore lands on the
     * albums list, not on onboarding.
     */
    void onScanNow() {
        setScreenOverlay(false);
        getControllerStack().replaceAll(((MainActivity) getActivity()).getMyAlbumsController(), null);
        EventLogger.logEvent("SCAN_NOW");
        CameraController cc = new CameraController(getActivity());
        cc.setAlbumFile(Library.getDefault().newAlbumFile());
        getControllerStack().push(cc, ControllerStack.fadeTransition());
    }

    /**
     * Ends onboarding by making the albums controller the only one on the stack, dropping this
     * controller.
     */
    void close() {
        setScreenOverlay(false);
        getControllerStack().replaceAll(((MainActivity) getActivity()).getMyAlbumsController(), ControllerStack.fadeTransition());
    }

    /**
     * The flag is set before the request so that a re-render of page 1 after a denial shows the
     * reduced permission text.
     */
    private void askForPermissions() {
        mAskedForPermissions = true;
        getActivity().requestPermissions(new BaseActivity.PermissionRequestCallback()  {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                // One denied permission is enough to go back. If grantResults is empty, the loop
                // does not run and the flow advances as if all were granted.
                for (int result : grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        // Any denial brings the user back to the permissions page
                        switchToPage(1, (FrameLayout)getView());
                        return;
                    }
                }
                // On full grant the flow advances first and then records completion; the Continue
                // path on page 1 does the same two steps in the other order.
                onNextTapped();
                markTutorialShown();
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    /**
     * Example: with mCloseSoon false and page 3 active, this builds page 4; with mCloseSoon true
     * and page 1 active, it closes instead.
     */
    void onNextTapped() {
        if (mCloseSoon && mActivePage >= 1) {
            close();
        } else {
            int nextPage = mActivePage + 1;
            switchToPage(nextPage, (FrameLayout) getView());
        }
    }

    void onTerms() {
        WebViewController.showUrl(getActivity(), "https://www.app-vendor.example/privacy-policy/");
    }

    /**
     * Returning false on page 0 lets the stack handle back itself. Page 5 closes the flow because
     * its email step is already done; the other pages step back one page.
     */
    @Override
    public boolean onBack() {
        if (mActivePage == 0)
            return false;

        if (mActivePage == 5) {
            close();
        } else {
            int backToPage = mActivePage - 1;
            switchToPage(backToPage, (FrameLayout) getView());
        }
        return true;
    }

    /**
     * Builds the views for the given page from scratch, animates from the previous page and
     * updates mActivePage and mPageView last. The direction of the slide is decided by comparing
     * page with the old mActivePage, so those fields must not change earlier.
     */
    void switchToPage(int page, final FrameLayout view) {
        int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        float screenDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity turns these sizes into pixels; at density 3, textMargin is 45 px and
        // topMargin 120 px.
        final int textMargin = (int)(15 * screenDensity);
        final int topMargin = (int)(40 * screenDensity);
        // Text starts 24% down the view and buttons fill the bottom 30%. Example: a 2000 px high
        // view gives textSectionY 480 and buttonsSectionY 600, so button memos are padded 1400 px
        // from the top.
        final int textSectionY = (int)(view.getHeight() * 0.24);
        final int buttonsSectionY = (int)((view.getHeight() * 0.3f));
        final int animLength = 300;
        final FrameLayout pageContent;
        String imgName = mPages.get(page);
        Bitmap img = null;
        // If the asset cannot be opened or decoded, the exception is swallowed and img stays null.
        // The ImageView then shows only its primary-color background.
        try
        {
            InputStream ins = getActivity().getAssets().open(imgName);
            img = BitmapFactory.decodeStream(ins);
            ins.close();
        }
        catch (Exception e) {
        }
        final FrameLayout bgView = new FrameLayout(getActivity());
        bgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView bgImg = new ImageView(getActivity());
        bgImg.setImageBitmap(img);
        bgImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgImg.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bgImg.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        bgView.addView(bgImg);
        // On the first call the view is empty, so the background goes in as its first child with
        // no fade.
        if (mBgImg == null) {
            view.addView(bgView);
            mBgImg = bgView;
        }
        else
        {
            // Cross-fade the new background over the old one
            view.addView(bgView, 1);
            // Inserted at index 1, above the first child and below page content added later. The
            // old background is removed and mBgImg updated only when the fade ends.
            bgView.setAlpha(0);
            bgView.animate().setDuration(animLength).alpha(1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.removeView(mBgImg);
                    mBgImg = bgView;
                }
            }).start();
        }

        pageContent = new FrameLayout(getActivity());
        pageContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Page 0 plays the intro video inside the background layer and shows a logo and a Quick
        // start button that advance to page 1.
        if (page == 0) {
            mVideoView = new VideoView(getActivity());
            bgView.addView(mVideoView);
            mVideoView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            // The video starts hidden; it fades in from the start runnable set below, once
            // playback begins.
            mVideoView.setStartDelay(700);
            mVideoView.setAlpha(0);
            String path = FileUtils.pathForAsset("onboarding.mp4", getActivity());
            mVideoView.setup(Uri.parse("file://" + path), true);
            String memo = "{ \"Scroll\" : [ { \"Type\" : \"ActionButton\", \"Text\" : \"Quick start\", \"Tag\" : \"CONTINUE\" } ] }";
            final NataliTaliMemo memoView = new NataliTaliMemo(getActivity(), memo, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    onNextTapped();
                }
            });
            // On the call from createView the view has not been laid out yet, so its height may be
            // 0. The padding is computed again before the button fades in.
            memoView.setPadding(0, view.getHeight() - buttonsSectionY, 0, 0);
            memoView.setBackgroundColor(Color.TRANSPARENT);
            memoView.setAlpha(0);
            pageContent.addView(memoView);
            String s = UIUtils.isTablet(getActivity()) ? "Elements/onboarding_tablet_elements" : "Elements/onboarding1_elements";
            final DrawableView logoView = DrawableView.createWithIcon(getActivity(), s, Color.WHITE);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            // Example: a 1920 px high screen moves the logo up by 480 px from its centered
            // position.
            final int logoTopMargin = screenHeight / 4;

            logoView.setLayoutParams(layout);
            logoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            pageContent.addView(logoView);

            // Runs 300 ms later so that the video and the animations start after the page is in
            // place.
            Promise.runLater(300, new Runnable() {
                @Override
                public void run() {
                    mVideoView.resume();
                    if (mVideoAlreadyPlayed) {
                        // Returning to the first page: show the final state without animating
                        memoView.animate().alpha(1).setDuration(0).setStartDelay(0);
                        mVideoView.setAlpha(1);
                        logoView.setScaleX(0.9f);
                        logoView.setScaleY(0.9f);
                        logoView.setTranslationY(-logoTopMargin);
                    }
                    else {
                        logoView.animate().
                                scaleX(0.9f).
                                scaleY(0.9f).
                                translationY(-logoTopMargin).
                                setDuration(1000).start();
                        mVideoView.setStartRunnable(new Runnable() {
                            @Override
                            public void run() {
                                mVideoView.animate().alpha(1).setDuration(300).start();
                                Promise.runLater(500, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Height is read again here because by now the view has
                                        // normally been laid out; the value read when the page was
                                        // built may be stale.
                                        int _buttonsSectionY = (int)((view.getHeight() * 0.3f));
                                        memoView.setPadding(0, view.getHeight() - _buttonsSectionY, 0, 0);
                                        memoView.animate().alpha(1).setDuration(1000).setStartDelay(500);
                                    }
                                });
                            }
                        });
                    }
                    // Set after the first run, so any later visit to page 0 takes the no-animation
                    // branch.
                    mVideoAlreadyPlayed = true;
                }
            });
        }

        // Page 1 welcomes the user and asks for storage access, with a Continue button and a terms
        // link.
        if (page == 1) {
            String permissionsText = StringsLocalizer.localize("<h>Before you start...</h><br>Please grant the app permission to access your device’s storage - it’s for saving your scanned photos.");
            // Keep only the body text, without the header
            if (permissionsText.contains("<br>"))
                permissionsText = permissionsText.split("<br>")[1];
            // The body text found after the first break is placed into the welcome memo through
            // the %s slot.
            String memoJson1 = String.format("{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"Welcome!\", \"Color\" : \"WHITE\", \"Style\" : \"h\" }, { \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Turn any number of paper photos into vivid digital memories.<br>The Dordanor magic awaits...\", \"Color\" : \"WHITE\" },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Color\" : \"WHITE\" } ] }", permissionsText);
            boolean granted;
            // All three permissions must be granted for the page to skip the permission request.
            if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
                granted = true;
            else
                granted = false;

            // After a denial, the welcome text is replaced with the permission notice alone,
            // header included.
            if (!granted && mAskedForPermissions) {
                memoJson1 = "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"<h>Before you start...</h><br>Please grant the app permission to access your device’s storage - it’s for saving your scanned photos.\", \"Color\" : \"WHITE\" } ] }";
            }

            String memoJson2 = "{ \"Scroll\" : [ { \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"CONTINUE\" }], " +
                    "\"Bottom\" : [{ \"Type\" : \"Button\", \"Text\" : \"By entering I agree to the <u>terms of use</u> and acknowledge the use of some diagnostic information anonymously\", \"Tag\" : \"TERMS\", \"Align\" : \"Center\", \"Style\" : \"s\", \"Color\" : \"WHITE\" },{ \"Type\" : \"SmallSpace\" } ], " +
                    "\"BottomBg\" : \"TRANSPARENT\" }";

            final NataliTaliMemo memo1 = new NataliTaliMemo(getActivity(), memoJson1, null);
            // Captured when the page is built. After a grant from the dialog the page is not
            // rebuilt; the request callback advances directly.
            final boolean hasPermissions = granted;
            final NataliTaliMemo memo2 = new NataliTaliMemo(getActivity(), memoJson2, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    if (tag.equalsIgnoreCase("CONTINUE")) {
                        if (!hasPermissions)
                            askForPermissions();
                        else {
                            markTutorialShown();
                            onNextTapped();
                        }
                    }
                    else if (tag.equalsIgnoreCase("TERMS"))
                        onTerms();
                }
            });
            memo1.setBackgroundColor(Color.TRANSPARENT);
            memo2.setBackgroundColor(Color.TRANSPARENT);
            memo1.setPadding(0, textSectionY, 0, buttonsSectionY);
            memo2.setPadding(0, view.getHeight() - buttonsSectionY, 0, 0);
            pageContent.addView(memo1);
            pageContent.addView(memo2);
        }

        // Page 2 shows the account view, with a Skip button that logs an event and advances.
        if (page == 2) {
            // The Skip button's height, also used as bottom padding so the account view does not
            // run under it.
            int skipMargin = (int) (60 * screenDensity);
            Button skipBtn = new Button(getActivity());
            skipBtn.setAllCaps(false);
            skipBtn.setBackgroundColor(Color.TRANSPARENT);
            skipBtn.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Skip"), "u", Color.WHITE));
            skipBtn.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, skipMargin, Gravity.BOTTOM));
            skipBtn.setGravity(Gravity.CENTER);
            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_SKIP");
                    onNextTapped();
                }
            });
            pageContent.addView(skipBtn);
            AccountView accountView = new AccountView(getActivity(), mCloud, mFbCallbackManager, this, mIsLiteVer, true);
            accountView.setOrigin("ONBOARD", true);
            accountView.setPadding(0, textSectionY, 0, skipMargin);
            pageContent.addView(accountView);
        }

        // Page 3 asks whether to scan now, which opens the camera, or later, which logs an event
        // and advances.
        if (page == 3) {
            String memoJson = "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"Ready to scan?\", \"Color\" : \"WHITE\", \"Style\" : \"h\" }, " +
                    "{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Have paper photos or an album close by? Great. You can start scanning now.<br><br>Not ready just yet? You can scan later.\", \"Color\" : \"WHITE\" } ] }";
            String memoJson2 = "{ \"Scroll\" : [ { \"Type\" : \"ButtonsTable\", \"WithSpaces\" : \"YES\", \"Buttons\" : [" +
                    "{ \"Type\" : \"Button\", \"BgColor\" : \"PRIMARY\", \"Color\" : \"WHITE\", \"Text\" : \"Scan now\", \"Tag\" : \"SCAN_NOW\" }," +
                    "{ \"Type\" : \"Button\", \"BgColor\" : \"WHITE\", \"Color\" : \"PRIMARY\", \"Text\" : \"Scan later\", \"Tag\" : \"SCAN_LATER\" }" +
                    "] } ] }";

            final NataliTaliMemo memo1 = new NataliTaliMemo(getActivity(), memoJson, null);
            NataliTaliMemo memo2 = new NataliTaliMemo(getActivity(), memoJson2, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    if (tag.equalsIgnoreCase("SCAN_NOW"))
                        onScanNow();
                    if (tag.equalsIgnoreCase("SCAN_LATER")) {
                        EventLogger.logEvent("SCAN_LATER");
                        onNextTapped();
                    }
                }
            });
            memo1.setBackgroundColor(Color.TRANSPARENT);
            memo2.setBackgroundColor(Color.TRANSPARENT);
            memo1.setPadding(0, textSectionY, 0, buttonsSectionY);
            memo2.setPadding(0, view.getHeight() - buttonsSectionY, 0, 0);
            pageContent.addView(memo1);
            pageContent.addView(memo2);
        }

        // Page 4 offers a reminder by email, with the field prefilled from the cloud uploader's
        // stored address.
        if (page == 4) {
            String memoJson = String.format("{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"Need a reminder?\", \"Color\" : \"WHITE\", \"Style\" : \"h\" }, " +
                    " { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"We’ll be happy to send you a reminder next weekend.\", \"Color\" : \"WHITE\" }, { \"Type\" : \"BigSpace\" }, " +
                    "{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"EmailField\", \"Icon\" : \"Navigation/continue\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" }," +
                    "{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Button\", \"Text\" : \"Skip\", \"Tag\" : \"SKIP\", \"Style\" : \"u\", \"Color\" : \"WHITE\", \"Align\" : \"Center\" } ] }", mCloud.getUserMail());


            mPage4Memo = new NataliTaliMemo(getActivity(), memoJson, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    // The MAIL tag comes from the email field. The new address goes through the
                    // account controller's view, and the page advances only in its completion
                    // callback.
                    if (tag.equalsIgnoreCase("MAIL")) {
                        String newMail = mPage4Memo.getTextFromTextField("MAIL");
                        ((AccountView)((MainActivity)getActivity()).getAccountController().getView()).changeUserMail(newMail, new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.logEvent("REQUESTED_REMINDER");
                                onNextTapped();
                            }
                        });
                    }
                    else
                        close();
                }
            });
            mPage4Memo.setBackgroundColor(Color.TRANSPARENT);
            mPage4Memo.setPadding(0, textSectionY, 0, buttonsSectionY);
            pageContent.addView(mPage4Memo);
        }

        // Page 5 confirms the reminder; its Done button and back both close the flow.
        if (page == 5) {
            String memoJson = "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"Need a reminder?\", \"Color\" : \"WHITE\", \"Style\" : \"h\" }, " +
                    " { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Got it! Expect a reminder next weekend.<br>See you then!\", \"Color\" : \"WHITE\" } ] }";
            String memoJson2 = "{ \"Scroll\" : [ { \"Type\" : \"ActionButton\", \"Text\" : \"Done\", \"Tag\" : \"DONE\" } ] }";

            final NataliTaliMemo memo1 = new NataliTaliMemo(getActivity(), memoJson, null);
            NataliTaliMemo memo2 = new NataliTaliMemo(getActivity(), memoJson2, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    close();
                }
            });
            memo1.setBackgroundColor(Color.TRANSPARENT);
            memo2.setBackgroundColor(Color.TRANSPARENT);
            memo1.setPadding(0, textSectionY, 0, buttonsSectionY);
            memo2.setPadding(0, view.getHeight() - buttonsSectionY, 0, 0);
            pageContent.addView(memo1);
            pageContent.addView(memo2);
        }

        // Pages 1 to 4 get an on-screen back arrow that behaves like the system back button.
        if (page > 0 && page < 5) {
            ImageView backIconView = new ImageView(getActivity());
            Drawable backIcon = IconFactory.getIconDrawable("Navigation/back_navigation", Color.WHITE);
            backIconView.setImageDrawable(backIcon);
            backIconView.setPadding(textMargin, topMargin, textMargin, textMargin);
            backIconView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            backIconView.setScaleType(ImageView.ScaleType.CENTER);
            backIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            pageContent.addView(backIconView);
        }

        // The new content is added above the backgrounds. The first page is shown without
        // animation because no previous page view exists.
        view.addView(pageContent);
        if (mPageView != null) {
            // Slide the new page in from the side matching the navigation direction
            pageContent.setTranslationX(page >= mActivePage ? view.getWidth() : -view.getWidth());
            pageContent.setAlpha(0);
            final FrameLayout oldPage = mPageView;
            // The old page is removed only when its slide ends, so both pages are visible during
            // the 300 ms transition.
            oldPage.animate().translationX(page >= mActivePage ? -view.getWidth() : view.getWidth()).setDuration(animLength).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.removeView(oldPage);
                }
            }).start();
            pageContent.animate().translationX(0).alpha(1).setDuration(animLength).start();

        }

        mActivePage = page;
        mPageView = pageContent;
    }

    /**
     * Bottom padding keeps content clear of the navigation bar. Pages 4 and 5 share one image.
     * mActivePage starts at -1 so no real page counts as the current one when page 0 is built.
     */
    @Override
    protected View createView() {
        FrameLayout view = new FrameLayout(getActivity());
        view.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
        mPages = new ArrayList<String>();
        mPages.add("");
        mPages.add("Images/permission_welcome.jpg");
        mPages.add("Images/onboard_benefits.jpg");
        mPages.add("Images/ready_to_scan.jpg");
        mPages.add("Images/need_a_remainder.jpg");
        mPages.add("Images/need_a_remainder.jpg");
        mActivePage = -1;
        switchToPage(0, view);

        return view;
    }

    /**
     * The video is torn down before the controller leaves the stack. It exists from the first
     * switchToPage in createView onward.
     */
    @Override
    public void beforePop() {
        super.beforePop();
        mVideoView.teardown();
    }

    /**
     * Playback is paused while another controller covers this one and resumed below when it
     * returns.
     */
    @Override
    public void willDisappear() {
        super.willDisappear();
        mVideoView.pause();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        mVideoView.resume();
    }

    /**
     * Activity-level pause and resume follow the same rule for the video as controller visibility
     * does.
     */
    @Override
    public void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.resume();
    }

    /**
     * Every way off the stack records onboarding as done, including back on page 0 and close.
     */
    @Override
    public void afterPop() {
        super.afterPop();
        markTutorialShown();
    }

    public boolean isCloseSoon() {
        return mCloseSoon;
    }

    /**
     * Set by callers that want the flow to end after the next step from page 1 onward; see
     * onNextTapped.
     */
    public void setCloseSoon(boolean closeSoon) {
        mCloseSoon = closeSoon;
    }

}
