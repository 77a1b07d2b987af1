/*
 * Plays a bundled onboarding video full-screen behind a logo and a Quick start button, which fade
 * in once playback starts. Quick start pushes the permissions controller on top of this one. The
 * video pauses and resumes with both controller appearance and activity lifecycle, and is torn
 * down when the controller is popped.
 */
package com.dordanor.OnBoarding;

import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;

public class OnBoardingVideoController extends Controller {

    /**
     * Created in createView; every lifecycle override dereferences it, so they assume the view was
     * built first.
     */
    private VideoView mVideoView;

    public OnBoardingVideoController(@NonNull BaseActivity activity) {
        super(activity);

        setStatusBarColor(Color.TRANSPARENT);
        setToolbarVisible(false);
        setTabsVisible(false);
    }

    @Override
    protected View createView() {
        FrameLayout view = new FrameLayout(getActivity());
        view.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
        mVideoView = new VideoView(getActivity());
        mVideoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Playback waits 700 ms after resume before starting.
        mVideoView.setStartDelay(700L);

        final Point displaySize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
        // The preview bitmap, decoded at full display size and aspect-filled, covers the screen
        // until playback starts.
        mVideoView.getPreviewView().setBitmap(UIUtils.decodeSampledBitmapFromResource(getActivity(), R.drawable.onboarding_frame, displaySize.x, displaySize.y));
        mVideoView.getPreviewView().setScaleType(UIUtils.ScaleType.AspectFill);
        // On tablets a black foreground at alpha 127 of 255, about half opacity, dims the video.
        if(UIUtils.isTablet(getActivity())) {
            View overlay = new View(getActivity());
            overlay.setBackgroundColor(Color.argb(127, 0, 0, 0));
            mVideoView.setForegroundView(overlay);
        }
        view.addView(mVideoView);

        String path = FileUtils.pathForAsset("onboarding.mp4", getActivity());
        // The asset path becomes a file URI; resume starts the delayed playback.
        mVideoView.setup(Uri.parse("file://" + path), true);
        mVideoView.resume();

        // Scroll is empty, so the memo shows only spacers around the Quick start button.
        final String memo = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : []," +
                "\"Bottom\" : [{ \"Type\" : \"BigSpace\" }," +
                "{ \"Type\" : \"ActionButton\", \"Text\" : \"Quick start\", \"Tag\" : \"CONTINUE\" }," +
                "{ \"Type\" : \"BigSpace\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"BigSpace\" }], \"BottomBg\" : \"TRANSPARENT\" }";

        // Pushing keeps this controller underneath, so willDisappear pauses the video instead of
        // tearing it down.
        final NataliTaliMemo memoView = new NataliTaliMemo(getActivity(), memo, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(final String tag) {
                ControllerStack stack = getControllerStack();
                stack.push(new OnBoardingPermissionsController(getActivity()), ControllerStack.wizardScreenTransition());
            }
        });
        memoView.setBackground(null);
        memoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden until the start runnable fades it in.
        memoView.setAlpha(0.f);
        view.addView(memoView);

        String icon;
        if(UIUtils.isTablet(getActivity())) {
            icon = "Elements/onboarding_tablet_elements";
        } else {
            icon = "Elements/onboarding1_elements";
        }

        final DrawableView logoView = DrawableView.createWithIcon(getActivity(), icon, Color.WHITE);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Logo sits 200 dp from the top on tablets and 100 dp on phones, starting invisible at 90%
        // scale.
        logoParams.topMargin = UIUtils.dpToPxi(UIUtils.isTablet(getActivity()) ? 200.f : 100.f, getActivity());
        logoView.setLayoutParams(logoParams);
        logoView.setAlpha(0.f);
        logoView.setScaleX(0.9f);
        logoView.setScaleY(0.9f);
        view.addView(logoView);

        // Timeline from playback start: the logo fades in 500 ms later over 1000 ms, and the memo
        // begins 500 ms after the logo, reaching full opacity 2000 ms after start.
        mVideoView.setStartRunnable(new Runnable() {
            @Override
            public void run() {
                Promise.runLater(500L, new Runnable() {
                    @Override
                    public void run() {
                        logoView.animate().alpha(1.f).setDuration(1000L);
                        memoView.animate().alpha(1.f).setDuration(1000L).setStartDelay(500L);
                    }
                });
            }
        });

        return view;
    }

    /**
     * Records the FinishedOnBoarding preference, clears the screen overlay and uses replace, not
     * replaceAll, to show the albums controller with a fade.
     */
    private void endOnBoarding() {
        Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
        setScreenOverlay(false);
        getControllerStack().replace(((MainActivity)getActivity()).getMyAlbumsController(), ControllerStack.fadeTransition());
    }

    /**
     * Popping releases the video entirely, unlike the pauses below.
     */
    @Override
    public void beforePop() {
        super.beforePop();

        mVideoView.teardown();
    }

    /**
     * Paused while another controller covers this one and resumed in didAppear on return.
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
     * Activity pause and resume are handled the same way, so the video never plays in the
     * background.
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
}
