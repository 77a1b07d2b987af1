/*
 * Shows an onboarding step: a downsampled full-screen image under a memo view with a Continue
 * button and a terms link. Continue requests storage and internet permissions through the
 * activity. If every result is granted, it records the FinishedOnBoarding preference and swaps the
 * whole controller stack for the albums controller. Otherwise it shows a dialog whose OK button
 * asks again, so the step repeats until all are granted.
 */
package com.dordanor.OnBoarding;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.UIUtils;

public class OnBoardingPermissionsController extends Controller {

    /**
     * Transparent status bar with no toolbar or tabs lets the image fill the screen.
     */
    public OnBoardingPermissionsController(@NonNull BaseActivity activity) {
        super(activity);

        setStatusBarColor(Color.TRANSPARENT);
        setToolbarVisible(false);
        setTabsVisible(false);
    }

    @Override
    protected View createView() {
        final FrameLayout view = new FrameLayout(getActivity());
        // Padding the frame by the nav bar height keeps the memo's bottom buttons above the
        // navigation bar.
        view.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
        final ImageView backgroundView = new ImageView(getActivity());
        final Point displaySize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
        // Requests a quarter of the display size in each dimension to save memory, e.g. a
        // 1080x1920 screen asks for 270x480, and CENTER_CROP scales it back up to fill.
        backgroundView.setImageBitmap(UIUtils.decodeSampledBitmapFromResource(getActivity(), R.drawable.onboarding_pic, displaySize.x / 4, displaySize.y / 4));
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(backgroundView);
        String body = "<h>Before you start...</h><br>" +
                "Please grant the app permission to access your device’s storage - it’s for saving your scanned photos.";

        // The memo is JSON built by concatenation with body inserted raw, so body must contain no
        // unescaped double quotes or backslashes.
        final String memo = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Text\", \"Text\" : \"" + body + "\", \"Color\" : \"WHITE\" }]," +
                "\"Bottom\" : [{ \"Type\" : \"BigSpace\" }," +
                "{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"CONTINUE\" }," +
                "{ \"Type\" : \"BigSpace\" }," +
                "{ \"Type\" : \"Button\", \"Style\": \"s\", \"Align\" : \"Center\", \"Color\" : \"WHITE\", \"Link\": \"http://www.scanapp.example/terms-of-use/\", \"Text\" : \"By entering I agree to the <u>terms of use</u> and acknowledge the use of some diagnostic information anonymously\" }," +
                "{ \"Type\" : \"BigSpace\" }], \"BottomBg\" : \"TRANSPARENT\" }";

        // The tag is ignored, so any action the memo reports leads to the permission request.
        final NataliTaliMemo memoView = new NataliTaliMemo(getActivity(), memo, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(final String tag) {
                askForPermissions();
            }
        });
        // A null background lets the image show through the memo.
        memoView.setBackground(null);
        memoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final int pad = UIUtils.dpToPxi(14.f, getActivity());
        memoView.setPadding(pad, 0, pad, 0);
        view.addView(memoView);
        return view;
    }

    private void askForPermissions() {


        getActivity().requestPermissions(new BaseActivity.PermissionRequestCallback() {
             public void onRequestPermissionsResult(String permissions[], int[] grantResults) {
                 // An empty result array leaves all_g true and counts as granted.
                 boolean all_g = true;

                 // Stops at the first non-granted result; BaseActivity hands an interrupted
                 // request over as all denied.
                 for(int r : grantResults) { if(r != PackageManager.PERMISSION_GRANTED) { all_g = false; break; } }

                 if(all_g) {
                     // The flag is written before navigating away.
                     Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
                     // The cast requires the hosting activity to be MainActivity; replaceAll swaps
                     // the whole stack for the albums controller with a fade.
                     getControllerStack().replaceAll(((MainActivity)getActivity()).getMyAlbumsController(), ControllerStack.fadeTransition());
                 } else {
                     showDeniedPermissionsError();
                 }
             }
        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    /**
     * Builds a cancelable dialog; only the message passes through StringsLocalizer.
     */
    private void showDeniedPermissionsError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("Permission is Necessary");
        alertDialogBuilder
                .setMessage(StringsLocalizer.Localize("The app won't work without access to your device's storage. It's strictly for saving your scans - nothing else.\n\nNeed help?\nContact us at support@dordanor.com"))
                .setCancelable(true)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    // OK re-requests at once, so repeated denials cycle through this dialog;
                    // cancelling closes it without asking, leaving Continue to retry.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        askForPermissions();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
