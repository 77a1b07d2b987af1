/*
 * Drives an account and subscription flow as a small state machine inside one FrameLayout.
 * changeState turns each States value into a JSON layout description and builds a NataliTaliMemo
 * from it, then animates the new memo in over the old one. Tags tapped in the memo come back
 * through doAction, which starts login, Facebook login, signup, purchase, password reset, profile
 * editing or logout. Calls to CloudUploader run on worker threads and post their results back
 * through mMainThreadHandler, with showProgress and closeProgress around each call. Shared fields
 * carry the flow from one screen to the next: the email, pending credentials, the Facebook token
 * and any subscription purchase found when the billing service connects.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.dordanor.Views.StyleGuide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends FrameLayout so each screen's memo and its back-button strip can be stacked as children
 * and animated against the previous pair. init makes the view clickable so touches don't reach
 * views underneath it.
 */
public class AccountView extends FrameLayout {
    CloudUploader mCloudUploader;
    Controller mParentController;
    LoadingController mProgressController;
    /**
     * When true, the flow starts at SHOW_BENEFITS and setOrigin never changes state. Every screen
     * then has no back icon, hidden tabs and toolbar, and a transparent memo background.
     */
    boolean mOnBoardMode;
    /**
     * Created in init with the no-argument Handler constructor, so it is bound to the looper of
     * the thread that builds the view. Worker threads post all UI work through it.
     */
    Handler mMainThreadHandler;
    /**
     * Starts as "UNKNOWN", or "ONBOARD" in onboard mode. It is replaced by setOrigin, or by
     * "ONBOARD_COMPLETE" in completeSignupAfterPay, and is attached to most analytics events as
     * "Origin".
     */
    String mOrigin;
    /**
     * Credentials the user entered before doLoginNoCloud offered to rejoin. afterPurchaseOk uses
     * them to retry the login once a purchase succeeds.
     */
    String mPendingLoginMail;
    String mPendingLoginPassword;
    /**
     * token_for_business from a Facebook login that did not match a usable account.
     * completeSignupAfterPay sends it as FBBusinessToken, and entering INIT clears it.
     */
    String mFBToken;
    /**
     * Facebook token kept when the user accepts the rejoin popup after a NO_CLOUD result.
     * afterPurchaseOk passes it to doLogin.
     */
    String mPendingFBToken;
    /**
     * Picture URL read from the Graph response. It becomes the user photo after a Facebook login
     * succeeds or a Facebook signup completes, and entering INIT clears it.
     */
    String mFBPhoto;
    /**
     * Adds the "Unlock all paid features" bullet to the benefits list and picks a different
     * onboarding heading.
     */
    boolean mIsLiteVer;
    /**
     * Back-button strip paired with mCurView; both are swapped together when a transition ends.
     */
    FrameLayout mCurBackBtn;




    /**
     * Each value selects one JSON layout in changeState. SHOW_BENEFITS and UNSUBSCRIBE both come
     * from fillBenefitsMemo, and onBack maps most values to a parent state.
     */
    enum States {
        SHOW_BENEFITS,
        INIT,
        USER_DETAILS,
        GIVE_PASSWORD,
        FORGOT_PASSWORD,
        AFTER_RESET_PASSWORD,
        AFTER_GENERATE_PASSWORD,
        AFTER_SIGNUP,
        SHOW_ACCOUNT,
        EDIT_USER_DETAILS,
        UNSUBSCRIBE
    }
    /**
     * Email the flow is working with, pre-filled into the email fields. It is loaded from
     * CloudUploader in init, setOrigin and EDIT_USER_DETAILS, set by gotMailAddress, and cleared
     * on logout.
     */
    String mMail;
    /**
     * Assigned by changeState before the layout is built. onBack, doAction's SAVE branch and
     * refreshUserStats read it to decide what to do.
     */
    States mCurState;
    CallbackManager mFBCallbackManager;
    /**
     * Null only until the first changeState. After that it is the memo on screen; during an
     * animated transition it still points at the outgoing memo until the end action swaps it.
     */
    NataliTaliMemo mCurView;
    /**
     * Volatile because the main thread writes it while the logout worker thread polls it. It also
     * keeps refreshUserStats from starting a second scan while one is running.
     */
    volatile boolean mRefreshingStats;
    /**
     * JSON array of two cells inserted as the Texts of the SHOW_ACCOUNT table. It holds "-"
     * placeholders until the first scan in refreshUserStats finishes.
     */
    String mUserStats;


    /**
     * How changeState replaces the old memo: an immediate swap, a cross-fade, a slide in from the
     * right, or a slide back out to the right.
     */
    enum TransitionAnim {
        FADE,
        PUSH_IN,
        POP_OUT,
        NONE
    }

    /**
     * All fields init reads (mCloudUploader, mParentController, mOnBoardMode) must be assigned
     * before the init call at the end. In onboard mode the origin becomes "ONBOARD" instead of
     * "UNKNOWN".
     */
    public AccountView(Context context, CloudUploader cloudUploader, CallbackManager fbCallbackManager, Controller parentController, boolean isLiteVer, boolean onBoardMode) {

        super(context);

        mCloudUploader = cloudUploader;
        mParentController = parentController;
        mFBCallbackManager = fbCallbackManager;
        mOrigin = "UNKNOWN";

        mIsLiteVer = isLiteVer;
        mOnBoardMode = onBoardMode;
        if (mOnBoardMode) {
            mOrigin = "ONBOARD";
        }

        init();
    }

    /**
     * Records the origin, refreshes mMail and chooses a screen in priority order. In onboard mode
     * nothing more happens. "ONBOARD_COMPLETE" with a logged-in user goes to INIT.
     * startWithBenefits with a logged-out user goes to SHOW_BENEFITS. Otherwise only SHOW_BENEFITS
     * and INIT are re-rendered as INIT, and deeper screens such as GIVE_PASSWORD or SHOW_ACCOUNT
     * stay as they are. Example: origin "PROMO" with startWithBenefits true while logged out shows
     * SHOW_BENEFITS.
     */
    public void setOrigin(String origin, boolean startWithBenefits) {
        mOrigin = origin;

        // Refreshed before any state change so a re-rendered INIT pre-fills the current account
        // email.
        mMail = mCloudUploader.getUserMail();

        if (mOnBoardMode) {
            return;
        }

        if (origin.equalsIgnoreCase("ONBOARD_COMPLETE") && mCloudUploader.isLoggedIn()) {
            changeState(States.INIT, TransitionAnim.NONE);
            return;
        }

        if (startWithBenefits && !mCloudUploader.isLoggedIn()) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
            return;
        }

        // Re-entering INIT picks up the new mMail and logs SUBSCRIBE_INIT with the new origin.
        if (mCurState == States.SHOW_BENEFITS || mCurState == States.INIT) {
            changeState(States.INIT, TransitionAnim.NONE);
        }

    }

    public String getOrigin() {
        return mOrigin;
    }

    /**
     * Returns false only on the root screens INIT and SHOW_ACCOUNT, so the caller can handle back
     * itself there. Every other state returns true. Most of them move to a parent state; the
     * AFTER_* result screens have no branch, so back does nothing there. The back icon in
     * changeState calls this and ignores the result.
     */
    public boolean onBack() {
        boolean handled = true;

        if (mCurState == States.INIT) {
            handled = false;
        }

        if (mCurState == States.SHOW_ACCOUNT) {
            handled = false;
        }

        if (mCurState == States.FORGOT_PASSWORD) {
            changeState(States.GIVE_PASSWORD, TransitionAnim.POP_OUT);
            return handled;
        }

        // FADE rather than POP_OUT, matching the FADE that gotMailAddress uses to enter
        // GIVE_PASSWORD from INIT.
        if (mCurState == States.GIVE_PASSWORD) {
            changeState(States.INIT, TransitionAnim.FADE);
            return handled;
        }

        // USER_DETAILS has a back icon, but leaving it goes to the account screen rather than to
        // the benefits screen.
        if (mCurState == States.USER_DETAILS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            return handled;
        }

        if (mCurState == States.SHOW_BENEFITS) {
            changeState(States.INIT, TransitionAnim.POP_OUT);
            return handled;
        }

        if (mCurState == States.UNSUBSCRIBE) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            return handled;
        }

        if (mCurState == States.EDIT_USER_DETAILS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            return handled;
        }

        return handled;
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Posted so the worker threads' catch blocks can call it. closeProgress runs first so the
     * loading overlay is taken down before the dialog opens. A null message, such as from an
     * exception without one, becomes a generic text, and every message goes through
     * StringsLocalizer.
     */
    void showErrorMessage(final String msg) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                closeProgress();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage(StringsLocalizer.Localize(msg != null ? msg : "Something went wrong"));
                alertDialogBuilder.setCancelable(true)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Sends only fields that differ from the stored profile. Empty strings mean "leave unchanged",
     * names are compared case-insensitively, and any non-empty password is sent. With nothing to
     * send and no forced confirmation, onBack returns to SHOW_ACCOUNT without a request. Example:
     * first name "ann" with "Ann" stored, and empty last name and password, gives an empty object,
     * so the screen just goes back.
     */
    void performChangeUserDetails(String firstName, String lastName, String password, boolean forceShowConfirmation) {
        try {
            JSONObject newDetails = new JSONObject();
            if (firstName.length() > 0 && !firstName.equalsIgnoreCase(mCloudUploader.getUserFirstName())) {
                newDetails.put("FirstName", firstName);
            }
            if (lastName.length() > 0 && !lastName.equalsIgnoreCase(mCloudUploader.getUserLastName())) {
                newDetails.put("LastName", lastName);
            }
            if (password.length() > 0) {
                newDetails.put("Password", password);
            }
            // forceShowConfirmation is true after tryChangeUserMail has already saved a new email.
            // The "Saved" message then appears even when no other field changed.
            if (newDetails.length() == 0 && !forceShowConfirmation) {
                onBack();
            } else {
                // The update is asynchronous and the screen changes at once, so the confirmation
                // shows without waiting for the server.
                mCloudUploader.updateUserDetailsAsync(newDetails);
                changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);

                // Posted so the message appears after changeState has added the account screen.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageController.showAutoDisappearingMessage((BaseActivity) getContext(), "Main/done_main", "Saved");
                    }
                });
            }
        } catch (Exception e) {
            Log.d("dana", e.toString());
        }
    }

    /**
     * Case-insensitive equality with mMail skips the email change entirely. A different address is
     * validated, then tryChangeUserMail runs on a worker thread. Only an OK result continues to
     * the profile update, with the confirmation forced; any other result shows the "already
     * registered" message.
     */
    void afterChangeUserDetails(final String mail, final String firstName, final String lastName, final String password) {
        if (mail.equalsIgnoreCase(mMail)) {
            performChangeUserDetails(firstName, lastName, password, false);
            return;
        }

        if (!isValidEmail(mail)) {
            showErrorMessage("Looks like the email you entered isn\u2019t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CloudUploader.ChangeMailResult changeOk = mCloudUploader.tryChangeUserMail(mail);

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();

                            if (changeOk == CloudUploader.ChangeMailResult.OK) {
                                performChangeUserDetails(firstName, lastName, password, true);
                            } else {
                                showErrorMessage("The e-mail address you provided is already registered. If it's your account you can try to sign-in with this address.");
                            }
                        }
                    });
                } catch (Exception e) {
                    // This error path does not post closeProgress itself; showErrorMessage takes
                    // the overlay down inside its posted runnable.
                    showErrorMessage(e.getLocalizedMessage());
                }
            }
        }).start();

    }

    /**
     * The terms checkbox is checked first and blocks everything else. All three fields are then
     * sent as given and the screen moves to AFTER_SIGNUP without waiting for the asynchronous
     * update.
     */
    void afterFillUserDetails(String mail, String firstName, String lastName, String password, boolean termsChecked) {
        if (!termsChecked) {
            showErrorMessage("Please check that you agree to the terms of service to proceed");
            return;
        }
        try {
            JSONObject newDetails = new JSONObject();
            newDetails.put("FirstName", firstName);
            newDetails.put("LastName", lastName);
            newDetails.put("Password", password);
            mCloudUploader.updateUserDetailsAsync(newDetails);

            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        } catch (Exception e) {
            Log.d("dana", e.toString());
        }
    }

    /**
     * Shown when the email belongs to an account without a password or one linked to Facebook. The
     * button wired to the listener requests a reset with hadPassword false, which lands on
     * AFTER_GENERATE_PASSWORD.
     */
    void showNoPasswordPopup(final String mail) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PopupMessageController.show((BaseActivity) getContext(), "Main/cloud_backup_main", "Join Dordanor",
                        "Your email is associated with Dordanor on another device.<br><br>Please open the app on that other device to join Dordanor and continue.",
                        "OK. Got it.",
                        "I can\u2019t access my other device",
                        null,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doResetPassword(mail, false);
                            }
                        });

            }
        });
    }

    /**
     * Entry point for the email typed on INIT. After validation the address is kept in mMail so
     * later screens pre-fill it. tryChangeUserMail then decides the branch: OK finishes signup if
     * already logged in, or shows benefits to buy; an existing account with a password asks for
     * it; an account without a password, or one linked to Facebook, opens the no-password popup.
     * Other results only close the progress overlay.
     */
    void gotMailAddress(String mail) {
        if (!isValidEmail(mail)) {
            showErrorMessage("Looks like the email you entered isn\u2019t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        mMail = mail;

        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the field set just above, which holds the same address as the mail
                    // parameter.
                    final CloudUploader.ChangeMailResult changeRes = mCloudUploader.tryChangeUserMail(mMail);

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if (changeRes == CloudUploader.ChangeMailResult.OK) {
                                if (mCloudUploader.isLoggedIn()) {
                                    completeSignupAfterPay();
                                } else {
                                    changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                                }
                            } else if (changeRes == CloudUploader.ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD) {
                                changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                            } else if (changeRes == CloudUploader.ChangeMailResult.MAIL_EXISTS_NO_PASSWORD) {
                                showNoPasswordPopup(mail);
                            } else if (changeRes == CloudUploader.ChangeMailResult.MAIL_ASSOCIATED_WITH_FB) {
                                showNoPasswordPopup(mail);
                            }
                        }
                    });
                } catch (Exception e) {
                    showErrorMessage(e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Builds the benefits layout JSON. contents is a run of check-icon bullet lines; in the lite
     * version "Unlock all paid features" comes first. Onboarding layouts put a heading in white on
     * a transparent bottom area, with the buy button in Bottom. The regular layout shows an image
     * header, a title and the bullets inside a Button element. Unsubscribe mode keeps the regular
     * layout, titles it "Your account includes:" and drops the buy button.
     */
    String fillBenefitsMemo(boolean unsubscribeMode, boolean onBoardingMode) {
        // The trailing comma separates this element from whatever follows, both in the "%s %s"
        // slots and in the regular Bottom array.
        String actionBtn = "{ \"Type\" : \"ActionButton\", \"Text\" : \"Start your free trial\", \"Tag\" : \"DO_BUY\" },";

        String contents = "";

        if (mIsLiteVer) {
            contents += "<icon=Elements/check_elements /><tab> " + StringsLocalizer.Localize("Unlock all paid features") + "<br>";
        }

        contents += "<br><icon=Elements/check_elements /><tab> " + StringsLocalizer.Localize("Access photos online from your PC")
                + "<br><br><icon=Elements/check_elements /><tab> " + StringsLocalizer.Localize("Sync photos between devices")
                + "<br><br><icon=Elements/check_elements /><tab> " + StringsLocalizer.Localize("Backup your scans - unlimited cloud space")
                + "<br><br><icon=Elements/check_elements /><tab> " + StringsLocalizer.Localize("Scan away - free up space on your device");

        String memoDetails;
        if (onBoardingMode) {
            // Despite its name this holds only a SmallSpace element, placed after the action
            // button.
            String termsLine = String.format("{ \"Type\" : \"SmallSpace\" }");
            // Onboarding uses the bullet_elements icon and replaces every double break with the
            // <brs> tag.
            contents = contents.replace("check_elements", "bullet_elements");
            contents = contents.replace("<br><br>", "<brs>");

            if (mIsLiteVer) {
                // Lite onboarding places the bullets under the heading and reserves 35 for
                // BottomPrec.
                memoDetails = String.format("{ "
                        + "\"Scroll\" : ["
                        + "{ \"Type\" : \"Text\", \"Text\" : \"Ready to start your free trial?\", \"Style\" : \"h\", \"Color\" : \"WHITE\" }, { \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"Text\", \"Align\" : \"Center\", \"Color\" : \"WHITE\", \"Text\" : \"" + contents + "\" }], "
                        + "\"BottomBg\" : \"TRANSPARENT\", "
                        + "\"Bottom\" : [{ \"Type\" : \"SmallSpace\" }, %s %s ], "
                        + "\"BottomPrec\" : 35 }", actionBtn, termsLine);
            } else {
                // Non-lite onboarding shows a fixed welcome paragraph instead of the bullets and
                // reserves 40 for BottomPrec.
                memoDetails = String.format("{ "
                        + "\"Scroll\" : ["
                        + "{ \"Type\" : \"Text\", \"Text\" : \"Want a taste of all the premium extras?\", \"Style\" : \"h\", \"Color\" : \"WHITE\" }, { \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"Text\", \"TextColor\" : \"WHITE\", \"Text\" : \"Thank you for downloading the app that offers the full utility power of Dordanor - so exciting! <br><br>Want to try premium Dordanor features for free, like photo access on other devices and your PC?\" }], "
                        + "\"Bottom\" : [ "
                        + "{ \"Type\" : \"SmallSpace\" }, %s %s ], "
                        + "\"BottomBg\" : \"TRANSPARENT\", "
                        + "\"BottomPrec\" : 40 }", actionBtn, termsLine);
            }
        } else {
            // With actionBtn empty, the Bottom array stays well formed because BigSpace's own
            // trailing comma now precedes SmallSpace.
            if (unsubscribeMode) {
                actionBtn = "";
            }
            // The single %s is the title; the bullet text is concatenated in directly rather than
            // formatted.
            memoDetails = String.format("{ "
                    + "\"Scroll\" : ["
                    + "{ \"Type\" : \"Image\", \"Image\" : \"Images/benefits\", \"Icon\" : \"Item/cloud_in_circle_item\", \"MaxHeight\" : 0.26 },"
                    + "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h2\" },"
                    + "{ \"Type\" : \"Button\", \"Align\" : \"Center\", \"Text\" : \"" + contents + "\" } "
                    + "],"
                    + "\"Bottom\" : ["
                    + "{ \"Type\" : \"BigSpace\" },"
                    + actionBtn
                    + "{ \"Type\" : \"SmallSpace\" },"
                    + "{ \"Type\" : \"BigSpace\" }"
                    + "], "
                    + "\"BottomBg\" : \"BACKGROUND_TRANSPARENT\" }", unsubscribeMode ? "Your account includes:" : "Join Dordanor");
        }

        return memoDetails;
    }

    /**
     * Pushes a full-screen LoadingController on the activity's controller stack with a fade. The
     * overlay copies the current top controller's toolbar visibility, shows tabs, and disables
     * back so the user cannot pop it. It is skipped when mProgressController is already set, and
     * the field is assigned only when the posted runnable runs.
     */
    void showProgress() {
        if (mProgressController == null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingController loadingController = new LoadingController(mParentController.getActivity());
                    loadingController.setToolbarVisible(mParentController.getActivity().getControllerStack().getTopController().getToolbarVisible());
                    loadingController.setTabsVisible(true);
                    loadingController.setBackDisabled(true);
                    loadingController.setScreenOverlay(true);

                    mParentController.getActivity().getControllerStack().push(
                            loadingController, ControllerStack.fadeTransition());
                    mProgressController = loadingController;

                }
            });
        }
    }

    /**
     * Pops only when the loading controller is still on top, so a screen pushed meanwhile is not
     * removed. The field is cleared either way. When no overlay is recorded, nothing is posted.
     */
    void closeProgress() {
        if (mProgressController != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mParentController.getActivity().getControllerStack().getTopController() == mProgressController) {
                        mParentController.getActivity().getControllerStack().pop();
                    }
                    mProgressController = null;
                }
            });
        }
    }

    /**
     * Shows progress, then a worker thread polls every 100 ms until refreshUserStats has finished.
     * The album scan is therefore not walking the library while logout runs. Back on the main
     * thread, stats are recomputed, mMail is cleared and the flow returns to INIT.
     */
    void doLogout() {
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait for pending stats to finish
                try {
                    while (mRefreshingStats) {
                        Thread.sleep(100);
                    }

                    mCloudUploader.logout();
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            // Called before the switch to INIT, so the new counts are stored but
                            // no re-render happens, because the state is no longer SHOW_ACCOUNT
                            // when the scan ends.
                            refreshUserStats();

                            mMail = "";
                            changeState(States.INIT, TransitionAnim.FADE);
                        }
                    });

                } catch (Exception e) {
                    Log.d("dana", e.toString());
                }
            }
        }).start();

    }

    /**
     * Logging out of Facebook first makes LoginManager start a fresh login instead of reusing the
     * previous session. Only public_profile is requested. The result arrives in the callback
     * registered by initFBCallbacks, which closes the progress overlay on success, cancel and
     * error.
     */
    void doLoginFB() {
        showProgress();

        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(
                (Activity) getContext(),
                Arrays.asList("public_profile"));
    }

    /**
     * Offers to rejoin when login found an account that is no longer active. Accepting stores the
     * credentials or Facebook token as pending and shows benefits, so the purchase in
     * afterPurchaseOk can retry the login with them.
     */
    void doLoginNoCloud(final String mail, final String password, final String fbBusinessToken) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PopupMessageController.show((BaseActivity) getContext(), "Main/cloud_backup_main", "Join Dordanor",
                        "Looks like you had a Dordanor account in the past, but it's no longer active. Please join Dordanor to access your photos and to enjoy all the extra perks.",
                        "Join Dordanor",
                        "No thanks, maybe later",
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPendingLoginMail = mail;
                                mPendingLoginPassword = password;
                                mPendingFBToken = fbBusinessToken;
                                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                            }
                        });
            }
        });

    }

    /**
     * tryLogin runs on a worker thread with any purchase info attached. LOGIN_OK shows the account
     * and refreshes stats, a bad password shows an error, and NO_CLOUD opens the rejoin popup. Any
     * other result only closes the progress overlay.
     */
    void doLogin(final String mail, final String password, final String fbBusinessToken, final String purchaseInfo) {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CloudUploader.LoginResult loginResult = mCloudUploader.tryLogin(mail, password, fbBusinessToken, purchaseInfo);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if (loginResult == CloudUploader.LoginResult.LOGIN_OK) {
                                // The state is set before refreshUserStats so the finished scan
                                // re-renders SHOW_ACCOUNT with real counts.
                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                refreshUserStats();
                            } else if (loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BAD_PASSWORD) {
                                showErrorMessage("Incorrect password");
                            } else if (loginResult == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                                doLoginNoCloud(mail, password, fbBusinessToken);
                            }
                        }
                    });
                } catch (Exception e) {
                    showErrorMessage(e.getLocalizedMessage());
                }
            }
        }).start();

    }

    /**
     * Warns before logout. org.json's isNull is true for a missing or JSON-null "BytesLeft",
     * meaning no upload is pending, and a plain confirmation is shown. Otherwise the
     * backup-in-progress warning puts waiting on the first button and ties logout to "Log me out
     * anyway".
     */
    void logout() {
        JSONObject uploadStatus = mCloudUploader.getUploadStatus();
        OnClickListener logoutListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        };

        if (uploadStatus.isNull("BytesLeft")) {

            PopupMessageController.show((BaseActivity) getContext(), "Main/log_out_main", "Log out?",
                    "If you log out all Dordanor photos on your device will be cleared.<br><br><b>But don\u2019t worry:</b> your photos are secure. You\u2019ll be able to restore them next time you log in to Dordanor.",
                    "OK, log me out",
                    "Close",
                    logoutListener);
        } else {
            PopupMessageController.show((BaseActivity) getContext(), "Main/log_out_main", "Log out?",
                    "Backup is still in progress. If you log out now you may lose all your Dordanor photos for good.<br><br>Since logging out clears all Dordanor photos from your device, we recommend waiting until backup is complete.",
                    "Wait until backup is complete",
                    "Log me out anyway",
                    null,
                    logoutListener);
        }
    }

    /**
     * Confirms cloud-only backup. After activation SHOW_ACCOUNT is rebuilt so its On/Off label
     * reads the new getCloudOnly value.
     */
    void cloudOnly() {
        PopupMessageController.show((BaseActivity) getContext(), "Main/cloud_freespace_main", "Cloud-only photo backup",
                "Choose this option if you want to free up space on your device while keeping photos backed up. Photos will still be accessible in the app.",
                "Activate cloud-only backup",
                "Close",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCloudUploader.activateCloudOnly();
                        changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                    }
                });
    }

    /**
     * hadPassword picks the result screen. From FORGOT_PASSWORD it is true and leads to
     * AFTER_RESET_PASSWORD; from the no-password popup it is false and leads to
     * AFTER_GENERATE_PASSWORD. Both screens continue to GIVE_PASSWORD.
     */
    void doResetPassword(final String mail, final boolean hadPassword) {
        if (!isValidEmail(mail)) {
            showErrorMessage("Looks like the email you entered isn\u2019t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCloudUploader.resetPassword(mail);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if (hadPassword) {
                                changeState(States.AFTER_RESET_PASSWORD, TransitionAnim.PUSH_IN);
                            } else {
                                changeState(States.AFTER_GENERATE_PASSWORD, TransitionAnim.PUSH_IN);
                            }
                        }
                    });
                } catch (Exception e) {
                    showErrorMessage(e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Runs after a purchase or an email check while logged in. If the parent controller is not on
     * the activity's stack, the whole stack is replaced with it and the origin becomes
     * "ONBOARD_COMPLETE", so the following screens appear there. A pending Facebook token then
     * finishes signup directly. A known email goes to USER_DETAILS to collect password and names,
     * and anything else returns to INIT.
     */
    void completeSignupAfterPay() {
        if (!mParentController.getActivity().getControllerStack().contains(mParentController)) {
            mOrigin = "ONBOARD_COMPLETE";
            mParentController.getActivity().getControllerStack().replaceAll(mParentController, ControllerStack.fadeTransition());
        }

        if (mFBToken != null) {
            JSONObject newUserDetails = new JSONObject();
            // JSONObject.put declares JSONException, hence the try; the key here is a fixed
            // non-null string.
            try {
                newUserDetails.put("FBBusinessToken", mFBToken);
            } catch (Exception e) {
            }
            if (mFBPhoto != null) {
                mCloudUploader.setUserPhoto(mFBPhoto);
            }

            mCloudUploader.updateUserDetailsAsync(newUserDetails);

            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);

            return;
        }

        // An account email without a Facebook token means a password and names are still needed.
        if (mCloudUploader.getUserMail().length() > 0) {
            changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
            return;
        }
        changeState(States.INIT, TransitionAnim.PUSH_IN);
    }

    /**
     * Chooses how to finish after a purchase, in this order: pending email and password retry the
     * login; a pending Facebook token retries with it; otherwise the plan is stored and signup
     * completes. Example: a user who typed a password, accepted the rejoin popup and then bought
     * gets doLogin(mail, password, null, purchaseInfo).
     */
    void afterPurchaseOk(String purchaseInfo) {
        if (mPendingLoginMail != null && mPendingLoginPassword != null) {
            doLogin(mPendingLoginMail, mPendingLoginPassword, null, purchaseInfo);
            return;
        }
        if (mPendingFBToken != null) {
            doLogin(mPendingLoginMail, null, mPendingFBToken, purchaseInfo);
            return;
        }
        mCloudUploader.updateUserPlan(purchaseInfo);
        completeSignupAfterPay();
    }

    /**
     * Null until the billing service connects, and again after a disconnect. doBuy and
     * checkExistingInapps call through it.
     */
    IInAppBillingService mService;
    /**
     * Bound in init. On connect the binder is wrapped with Stub.asInterface and existing
     * subscriptions are read at once, so doBuy can restore one instead of buying again.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            checkExistingInapps();
        }
    };
    /**
     * Passed to startIntentSenderForResult; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PURCHASE_REQ_CODE=0xDEAD;
    /**
     * Purchase JSON of an auto-renewing subscription found by checkExistingInapps. When it is set,
     * doBuy restores it instead of buying, and password and Facebook logins send it along.
     */
    String mSubscriptionPurchaseInfo;

    /**
     * A restorable subscription goes straight to afterPurchaseOk. Otherwise a subscription buy
     * intent is requested from billing API version 3 with type "subs" and a developer payload, and
     * its BUY_INTENT is launched from the hosting activity. The result returns through
     * onActivityResult. Any exception here, including mService still being null before the service
     * connects, ends in the error dialog.
     */
    void doBuy() {
        try {
            if (mSubscriptionPurchaseInfo != null) {
                EventLogger.logEvent("SUBSCRIBE_RESTORE_PURCHASE", "Origin", mOrigin);
                afterPurchaseOk(mSubscriptionPurchaseInfo);
                return;
            }

            String subscriptionSKU = "cloud_monthly_5_usd";
            EventLogger.logEvent("SUBSCRIPTION_START_PURCHASE", "Origin", mOrigin, "ProductSKU", subscriptionSKU);
            Bundle buyIntentBundle = mService.getBuyIntent(3, getContext().getPackageName(),
                    subscriptionSKU, "subs", "dana");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            ((Activity) getContext()).startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PURCHASE_REQ_CODE, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (Exception e) {
            showErrorMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Opens this package's store page through a market: URI; DO_UNSUBSCRIBE sends users here. If
     * no activity handles the intent, the exception is logged and nothing else happens.
     */
    void goToPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getContext().startActivity(myAppLinkToMarket);
        } catch (Exception e) {
            Log.d("dana", e.toString());
        }
    }

    /**
     * Tags come from the current memo's onAction and are compared case-insensitively. Each tag
     * matches one branch only. Branches that read fields by tag ("MAIL", "PASSWORD", "FIRST_NAME",
     * "LAST_NAME") need the current memo to contain those fields.
     */
    void doAction(String action) {
        Log.d("dana", "action:" + action);

        // SAVE is honoured only in EDIT_USER_DETAILS, the one layout whose title sets ShowSave.
        if (action.equalsIgnoreCase("SAVE") && mCurState == States.EDIT_USER_DETAILS) {
            afterChangeUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD"));
        }

        if (action.equalsIgnoreCase("DO_UNSUBSCRIBE")) {
            goToPlayStore();
        }
        if (action.equalsIgnoreCase("DO_BUY")) {
            doBuy();
        }
        if (action.equalsIgnoreCase("MAIL")) {
            gotMailAddress(mCurView.getTextFromTextField("MAIL"));
        }
        if (action.equalsIgnoreCase("DO_FORGOT_PASSWORD")) {
            changeState(States.FORGOT_PASSWORD, TransitionAnim.PUSH_IN);
        }
        if (action.equalsIgnoreCase("DO_SEND_PASSWORD")) {
            doResetPassword(mCurView.getTextFromTextField("MAIL"), true);
        }
        if (action.equalsIgnoreCase("RESET_PASSWORD_CONTINUE")) {
            changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
        }
        if (action.equalsIgnoreCase("GO_SHOW_ACCOUNT")) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
        }
        if (action.equalsIgnoreCase("DO_VIEW_SUBSCRIPTION")) {
            changeState(States.UNSUBSCRIBE, TransitionAnim.PUSH_IN);
        }
        if (action.equalsIgnoreCase("DO_LOGIN")) {
            // Attaches any subscription found at startup so the server can link it to this
            // account.
            doLogin(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("PASSWORD"), null, mSubscriptionPurchaseInfo);
        }
        if (action.equalsIgnoreCase("DO_LOGIN_FB")) {
            doLoginFB();
        }
        if (action.equalsIgnoreCase("DO_SUBSCRIBE")) {
            // The email read here is the read-only field pre-filled with mMail on USER_DETAILS.
            afterFillUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD"), mCurView.getCheckboxState());
        }
        if (action.equalsIgnoreCase("DO_LOG_OUT")) {
            logout();
        }
        if (action.equalsIgnoreCase("DO_VIEW_CLOUDONLY")) {
            cloudOnly();
        }
        if (action.equalsIgnoreCase("DO_EDIT_PROFILE")) {
            changeState(States.EDIT_USER_DETAILS, TransitionAnim.PUSH_IN);
        }
    }

    /**
     * Builds the screen for state and swaps it in. It decides on a back icon and builds the back
     * strip, records the state, and builds the JSON for that state. Then it creates the memo with
     * doAction as listener, sets tab, toolbar and padding rules, and animates it against the
     * previous memo. Any exception is caught and printed, so a failed build leaves mCurState
     * already updated.
     */
    void changeState(States state, TransitionAnim anim) {
        try {
            String backIconName = "Navigation/back_navigation";

            boolean onBoardingMode = mOnBoardMode;

            // States with no back icon: INIT, SHOW_ACCOUNT, the three AFTER_* result screens, and
            // every state in onboard mode.
            if (state == States.INIT
                    || state == States.AFTER_RESET_PASSWORD
                    || state == States.AFTER_GENERATE_PASSWORD
                    || state == States.AFTER_SIGNUP
            || state == States.SHOW_ACCOUNT || mOnBoardMode) {
                backIconName = null;
            }


            // Created even without an icon, so each transition always has a strip to swap for
            // mCurBackBtn.
            FrameLayout backBtn = new FrameLayout(getContext());
            float screenDensity = (getContext().getResources().getDisplayMetrics().density);

            if (mCurView != null) {
                mCurView.setHiding();
            }

            if (backIconName != null) {
                ImageView backIconView = new ImageView(getContext());
                // White only on EDIT_USER_DETAILS; every other screen uses the style guide's title
                // color.
                Drawable backIcon = IconFactory.getIconDrawable(backIconName, state == States.EDIT_USER_DETAILS ? Color.WHITE : StyleGuide.COLOR.TITLE);
                backIconView.setImageDrawable(backIcon);
                // Padding is given in dp and scaled by density; at density 2.0 it becomes 30 px
                // left and 48 px top.
                backIconView.setPadding((int) (screenDensity * 15), (int) (screenDensity * 24), 0, 0);
                backIconView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
                backIconView.setScaleType(ImageView.ScaleType.CENTER);

                backBtn.addView(backIconView);

                View sepLine = new View(getContext());
                // One dp tall, scaled by density like the padding.
                sepLine.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (1 * screenDensity), Gravity.BOTTOM));
                sepLine.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
                backBtn.addView(sepLine);

                backIconView.setClickable(true);
                backIconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBack();
                    }
                });
            }

            // Sized to the parent's toolbar height so the strip lies where the toolbar would be.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    mParentController.getWindowLayout().getToolbar().getHeight());
            backBtn.setLayoutParams(params);

            // Set before the JSON is built; onBack, doAction and a finishing stats scan all read
            // it.
            mCurState = state;

            // Heading block used by GIVE_PASSWORD and INIT. INIT swaps it for an "Almost done..."
            // block when the user is already logged in.
            String initItems = "{ \"Type\" : \"BigSpace\" },"
                    + "{ \"Type\" : \"Text\", \"Text\" : \"Join Dordanor\", \"Style\" : \"h\"},"
                    + " { \"Type\" : \"SmallSpace\" },"
                    + "{ \"Type\" : \"Text\", \"Text\" : \"Join or log in below\"},"
                    + "{ \"Type\" : \"BigSpace\"},"
                    + " { \"Type\" : \"SmallSpace\" }";


            // Each of the eleven States values has a branch below that fills this.
            String memoDetails = "";

            if (state == States.SHOW_BENEFITS) {
                EventLogger.logEvent("SUBSCRIBE_SHOW_BENEFITS", "Origin", mOrigin);
                memoDetails = fillBenefitsMemo(false, mOnBoardMode);
            }

            if (state == States.UNSUBSCRIBE) {
                memoDetails = fillBenefitsMemo(true, mOnBoardMode);
            }

            if (state == States.AFTER_SIGNUP) {
                // Logged as FACEBOOK when a Facebook token is pending, otherwise as MAIL.
                EventLogger.logEvent("SUBSCRIBE_COMPLETE_WITH_ORIGIN", "Origin", mOrigin, "Type", mFBToken != null ? "FACEBOOK" : "MAIL");
                memoDetails = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : ["

                        + "{ \"Type\" : \"Icon\", \"Icon\" : \"Main/done_main\", \"Color\" : \"PRIMARY\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"Text\", \"Text\" : \"<h>Woo-hoo!</h><br>Thanks for joining Dordanor. You are now an official Photomyner :)\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"GO_SHOW_ACCOUNT\" }"
                        + "] }";
            }

            // Shown after a reset requested for an account that had no password. Continue leads to
            // GIVE_PASSWORD.
            if (state == States.AFTER_GENERATE_PASSWORD) {

                memoDetails = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : ["

                        + "{ \"Type\" : \"Icon\", \"Icon\" : \"Main/sent_mail_main\", \"Color\" : \"PRIMARY\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"Text\", \"Text\" : \"Activate account\", \"Style\" : \"h\"}, { \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"Text\", \"Text\" : \"We\u2019ve just emailed you a special signup link. Please open it and follow the instructions there.\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }"
                        + "] }";
            }
            // Shown after a reset requested from FORGOT_PASSWORD; Continue also leads to
            // GIVE_PASSWORD.
            if (state == States.AFTER_RESET_PASSWORD) {
                memoDetails = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : ["

                        + "{ \"Type\" : \"Icon\", \"Icon\" : \"Main/sent_mail_main\", \"Color\" : \"PRIMARY\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"Text\", \"Text\" : \"<h>Email sent</h><br>Check your mailbox\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }"
                        + "] }";
            }

            if (state == States.FORGOT_PASSWORD) {
                // The email field is pre-filled with mMail, and DO_SEND_PASSWORD reads it back by
                // its MAIL tag.
                memoDetails = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : ["

                        + "{ \"Type\" : \"Icon\", \"Icon\" : \"Main/sent_mail_main\", \"Color\" : \"PRIMARY\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"Text\", \"Text\" : \"<h>Reset password</h><br>Enter your email address and we will send you a new password.\"},"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Text\" : \"%s\", \"Placeholder\" : \"Enter your email\", \"Tag\" : \"MAIL\" },"
                        + "{ \"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Send me a new password\", \"Tag\" : \"DO_SEND_PASSWORD\"  },"
                        + "] }", mMail);
            }

            if (state == States.EDIT_USER_DETAILS) {
                // Reloaded from CloudUploader so the form shows the stored address, not whatever
                // the flow last typed.
                mMail = mCloudUploader.getUserMail();
                // The password field starts empty; performChangeUserDetails treats an empty value
                // as "keep the current password".
                memoDetails = String.format("{ "
                        + "\"Title\" : { \"Text\" : \"EDIT PROFILE\", \"ShowClose\" : \"NO\", \"ShowSave\" : \"YES\" }, "
                        + "\"Scroll\" : ["
                        + "{ \"Type\" : \"MidSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },"
                        + "{ \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"New password\", \"Tag\" : \"PASSWORD\" },"
                        + "{ \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"First Name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" },"
                        + "{ \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Last Name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" }"
                        + "] }", mMail, mCloudUploader.getUserFirstName(), mCloudUploader.getUserLastName());
            }

            if (state == States.USER_DETAILS) {
                // The bold markers of the localized sentence become link markup, so the link
                // survives translation of the surrounding words.
                String termsLink = StringsLocalizer.Localize("I agree to the <b>terms of use</b>");
                termsLink = termsLink.replace("<b>", "<href=www.app.example/terms-of-use>");
                termsLink = termsLink.replace("</b>", "</href>");

                EventLogger.logEvent("SUBSCRIBE_GIVE_USER_DETAILS", "Origin", mOrigin);

                // The email field is read-only with mMail; password and names are asked for here,
                // and DO_SUBSCRIBE sends them.
                memoDetails = String.format("{ \"Scroll\" : [ "
                        + "{\"Type\" : \"BigSpace\" },"
                        + "{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h\"}, {\"Type\" : \"BigSpace\"},"
                        + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Subscribe\", \"Tag\" : \"DO_SUBSCRIBE\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\"   },"
                        + "{ \"Type\" : \"MidSpace\" },"
                        + "{ \"Type\" : \"Checkbox\", \"Text\" : \"%s\" },"
                        + "{ \"Type\" : \"MidSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },"
                        + "{ \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },"
                        + "{ \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"First Name\", \"Tag\" : \"FIRST_NAME\" },"
                        + "{ \"Type\" : \"SmallSpace\" },"
                        + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Last Name\", \"Tag\" : \"LAST_NAME\" },"
                        + "{ \"Type\" : \"BigSpace\" }"
                        + "] }", termsLink, mMail);
            }



            if (state == States.GIVE_PASSWORD) {
                // The email is shown read-only. DO_LOGIN reads it with the typed password, and
                // DO_FORGOT_PASSWORD leads to FORGOT_PASSWORD.
                memoDetails = String.format("{ " +
                        " \"Scroll\" : [" +
                        "%s," +
                        "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },"
                        + " { \"Type\" : \"SmallSpace\" },"
                        + " { \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },"
                        + " { \"Type\" : \"MidSpace\" },"
                        + " { \"Type\" : \"Text\", \"Text\" : \"Forgot your password?\", \"Style\" : \"u\", \"Color\" : \"TITLE\", \"Tag\" : \"DO_FORGOT_PASSWORD\"   },"
                        + " { \"Type\" : \"BigSpace\" },"
                        + " { \"Type\" : \"SmallSpace\" },"
                        + " { \"Type\" : \"ActionButton\", \"Text\" : \"Log in\", \"Tag\" : \"DO_LOGIN\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\" }"
                        + "] }", initItems, mMail);
            }

            if (state == States.INIT) {
                // Cleared so a previous Facebook attempt cannot carry its token or photo into
                // completeSignupAfterPay.
                mFBToken = null;
                mFBPhoto = null;

                EventLogger.logEvent("SUBSCRIBE_INIT", "Origin", mOrigin);

                if (mCloudUploader.isLoggedIn()) {
                    initItems = "{ \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"Almost done...\", \"Style\" : \"h\"}," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"\"}," +
                            "{ \"Type\" : \"BigSpace\" }";
                }

                // The email field pre-fills mMail and reports the MAIL tag handled by
                // gotMailAddress; the Facebook button reports DO_LOGIN_FB.
                memoDetails = String.format(
                        "{ "
                                + " \"Scroll\" : ["
                                + "%s,"
                                + "{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"Navigation/continue\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },"
                                + "{ \"Type\" : \"BigSpace\" },{  \"Type\" : \"Seperator\", \"Text\" : \"OR\" }, { \"Type\" : \"BigSpace\" },"
                                + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Join / log in with Facebook\", \"Icon\" : \"Actions/facebook_button_action\", \"Tag\" : \"DO_LOGIN_FB\", \"Color\" : \"FACEBOOK\", \"FullWidth\" : \"YES\"}"
                                + "] }", initItems, mMail);
            }

            if (state == States.SHOW_ACCOUNT) {
                DateFormat dateFormat = android.text.format.DateFormat
                        .getLongDateFormat(this.getContext());
                Date backupStart = mCloudUploader.getBackupPlanStart();
                // Falls back to the localized "Unknown" when no backup start date is stored.
                String member = StringsLocalizer.localize("Photomyner since %@", backupStart == null ? StringsLocalizer.Localize("Unknown") : dateFormat.format(mCloudUploader.getBackupPlanStart()) );
                // Double quotes are escaped because the name is put inside a JSON string, e.g. Ann
                // "A" becomes Ann \"A\".
                String username = mCloudUploader.getUserDisplayName().replace("\"", "\\\"");
                String accountString = String.format("<b>%s</b><br>%s<br><u>%s</u>", username, member, StringsLocalizer.localize("Edit profile"));
                // Shown as the action text beside the cloud-only button.
                String s =(  mCloudUploader.getCloudOnly() ? "On" : "Off" );
                // mUserStats is inserted unquoted because it is already a JSON array.
                memoDetails = String.format("{ \"Scroll\" : [" +
                        "{ \"Type\" : \"Button\", \"Icon\" : \"Main/user_main\", \"WebImage\" : \"%s\", \"Text\" : \"%s\", \"InverseColors\" : \"YES\", \"Tag\" : \"DO_EDIT_PROFILE\" }," +
                        "{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"YOUR DORDANOR STATS:\", \"Align\" : \"Left\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Table\", \"Texts\" : %s }," +
                        "{ \"Type\" : \"Seperator\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Dordanor account\", \"Action\" : \"View details\", \"Tag\" : \"DO_VIEW_SUBSCRIPTION\" }," +
                        "{ \"Type\" : \"Seperator\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"%s\", \"Action\" : \"%s\", \"Tag\" : \"DO_VIEW_CLOUDONLY\" }," +
                        "{ \"Type\" : \"Seperator\" }, " +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Log out\", \"Tag\" : \"DO_LOG_OUT\", \"Style\" : \"b\" }" +
                        "] }", mCloudUploader.getUserPhoto(), accountString, mUserStats,
                        String.format("<h3>%s</h3>%s", StringsLocalizer.Localize("Cloud-only photo backup"),
                                StringsLocalizer.Localize("Learn more")), s );
            }

            // Every tag the memo reports goes through doAction.
            NataliTaliMemo memo = new NataliTaliMemo(getContext(), memoDetails, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    doAction(tag);
                }
            });

            memo.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

            // Tabs and toolbar show only on the two root screens, and never in onboard mode, where
            // the memo background is also transparent.
            boolean tabsVisible = (state == States.INIT || state == States.SHOW_ACCOUNT);


            if (onBoardingMode) {
                tabsVisible = false;
                memo.setBackgroundColor(0x0);
            }


            mParentController.setTabsVisible(tabsVisible);
            mParentController.setToolbarVisible(tabsVisible);
            // With tabs, the memo is inset below the toolbar and above tabs plus navigation.
            // Without tabs but with a back icon, it is inset below the toolbar and above
            // navigation. Otherwise the memo keeps its default padding.
            if (tabsVisible) {
                memo.setPadding(0, mParentController.getWindowLayout().getToolbar().getHeight(), 0, mParentController.getWindowLayout().getTabs().getHeight() + mParentController.getWindowLayout().getNavigationHeight());
            } else {
                if (backIconName != null)
                    memo.setPadding(0, mParentController.getWindowLayout().getToolbar().getHeight(), 0, mParentController.getWindowLayout().getNavigationHeight());
            }

            // Centered layouts and the edit screen override the padding above with only the
            // navigation inset at the bottom.
            if (memoDetails.contains("CenterVertically") || state == States.EDIT_USER_DETAILS) {
                memo.setPadding(0,0,0, mParentController.getWindowLayout().getNavigationHeight());
            }

            // First screen: the memo is added before the strip so the strip sits on top, and no
            // animation runs.
            if (mCurView == null) {
                addView(memo);
                addView(backBtn);
                mCurView = memo;
                mCurBackBtn = backBtn;
            } else {
                // The old strip is removed and added again after the new memo so both strips stay
                // above it. They then cross-fade over 250 ms.
                removeView(mCurBackBtn);

                // move back icon to top

                int animDuration = 250;
                backBtn.setAlpha(0);
                mCurBackBtn.animate().alpha(0).setDuration(animDuration);
                backBtn.animate().alpha(1).setDuration(animDuration);

                // NONE swaps immediately: the old memo and strip are removed as soon as the new
                // pair is added.
                if (anim == TransitionAnim.NONE) {
                    addView(memo);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    removeView(mCurView);
                    removeView(mCurBackBtn);
                    mCurView = memo;
                    mCurBackBtn = backBtn;

                } else if (anim == TransitionAnim.FADE) {
                    // The cross-fade runs for 400 ms. The new memo fades in over the old one,
                    // which is removed with its strip in the end action.
                    animDuration = 400;
                    addView(memo);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    memo.setAlpha(0);
                    memo.animate().alpha(1).setDuration(animDuration).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            removeView(mCurView);
                            removeView(mCurBackBtn);
                            mCurView = memo;
                            mCurBackBtn = backBtn;
                        }
                    });

                } else if (anim == TransitionAnim.PUSH_IN) {
                    // The new memo starts one view width to the right while the old one slides a
                    // quarter width left. At a width of 1080 the new memo moves from 1080 to 0 and
                    // the old one to -270.
                    addView(memo);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    memo.setTranslationX(mCurView.getWidth());
                    mCurView.animate().translationX(-mCurView.getWidth() / 4).setDuration(animDuration);

                    memo.animate().translationX(0).setDuration(animDuration).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            removeView(mCurView);
                            removeView(mCurBackBtn);
                            mCurView = memo;
                            mCurBackBtn = backBtn;
                        }
                    });
                } else if (anim == TransitionAnim.POP_OUT) {
                    // Index 0 places the new memo behind the old one. It starts a quarter width
                    // left while the old memo slides a full width right and uncovers it.
                    addView(memo, 0);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    memo.setTranslationX(-mCurView.getWidth() / 4);

                    memo.animate().translationX(0).setDuration(animDuration);
                    mCurView.animate().translationX(mCurView.getWidth()).setDuration(animDuration).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            removeView(mCurView);
                            removeView(mCurBackBtn);
                            mCurView = memo;
                            mCurBackBtn = backBtn;
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans at most one at a time, guarded by mRefreshingStats. A worker thread counts the albums
     * and sums each album's getQuads size. The main thread then formats two table cells,
     * re-renders SHOW_ACCOUNT if it is showing, and only then clears the flag. Example: albums
     * with 10, 5 and 0 photos give ["<h>3</h>Albums<br>scanned", "<h>15</h>Photos<br>scanned"].
     */
    public void refreshUserStats(){
        if (mRefreshingStats)
            return;

        mRefreshingStats = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int _albumsScanned = 0;
                int _photosScanned = 0;

                File[] albums = Library.getDefault().listAlbums();
                for (int i = 0; i < albums.length; i++) {
                    _albumsScanned++;
                    Album album = Album.parseDirectory(albums[i]);
                    int photosCount = album.getQuads().size();
                    _photosScanned += photosCount;

                }

                final int albumsScanned = _albumsScanned;
                final int photosScanned = _photosScanned;

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUserStats = String.format("[\"<h>%d</h>%s\", \"<h>%d</h>%s\"]",
                                albumsScanned, StringsLocalizer.Localize("Albums<br>scanned"),
                                photosScanned, StringsLocalizer.Localize("Photos<br>scanned"));
                        // Other screens don't show the stats, so they are left as they are.
                        if (mCurState == States.SHOW_ACCOUNT) {
                            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                        }
                        // Cleared last, so doLogout's wait covers the re-render as well as the
                        // scan.
                        mRefreshingStats = false;
                    }
                });

            }
        }).start();

    }

    /**
     * Registered once from init. On success a Graph /me request fetches id, name,
     * token_for_business, email and picture. A worker thread then tries to log in with the token
     * and any email. LOGIN_OK shows the account, NO_CLOUD offers to rejoin with the token, and any
     * other result keeps the token in mFBToken. In that last case a logged-in user finishes signup
     * and a logged-out user goes to benefits to buy.
     */
    void initFBCallbacks() {
        LoginManager.getInstance().registerCallback(mFBCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("dana", "fb login:" + loginResult.getAccessToken().toString());

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        final JSONObject jsonRes = response.getJSONObject();
                                        // the response carries the business token used to log in, so it is not logged
                                        Log.d("dana", "fb profile received");
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // A missing token throws JSONException, and a failed
                                                    // request that yields no JSON object throws as well;
                                                    // both end in the catch below, which shows an error.
                                                    final String tokenForBusiness = jsonRes.getString("token_for_business");
                                                    String fbMail = null;
                                                    // Only public_profile is requested in doLoginFB, so
                                                    // email may be absent from the response.
                                                    if (!jsonRes.isNull("email")) {
                                                        fbMail = jsonRes.getString("email");
                                                    }
                                                    final CloudUploader.LoginResult loginRes = mCloudUploader.tryLogin(fbMail, null, tokenForBusiness, mSubscriptionPurchaseInfo);

                                                    final JSONObject newUserDetails = new JSONObject();
                                                    // FBName is always sent, as "" when the name is
                                                    // missing. UserMail is added only when the server
                                                    // did not know this Facebook id and an email was
                                                    // returned.
                                                    newUserDetails.put("FBName", jsonRes.optString("name", ""));
                                                    if (fbMail != null && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID) {
                                                        newUserDetails.put("UserMail", jsonRes.getString("email"));
                                                    }

                                                    try {
                                                        // The photo URL sits at picture.data.url; if any
                                                        // level is missing, mFBPhoto keeps its earlier
                                                        // value.
                                                        mFBPhoto = jsonRes.getJSONObject("picture").getJSONObject("data").getString("url");
                                                    } catch (Exception e) {
                                                    }

                                                    mMainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            closeProgress();
                                                            // Sent before the branch, so the details go out
                                                            // whichever result the login had.
                                                            mCloudUploader.updateUserDetailsAsync(newUserDetails);
                                                            if (loginRes == CloudUploader.LoginResult.LOGIN_OK) {
                                                                if (mFBPhoto != null) {
                                                                    mCloudUploader.setUserPhoto(mFBPhoto);
                                                                }
                                                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                                            } else if (loginRes == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                                                                // No email or password is passed, so a later
                                                                // purchase retries through the pending Facebook
                                                                // token.
                                                                doLoginNoCloud(null, null, tokenForBusiness);
                                                            } else {
                                                                mFBToken = tokenForBusiness;
                                                                if (mCloudUploader.isLoggedIn()) {
                                                                    completeSignupAfterPay();
                                                                } else {
                                                                    changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                                                                }
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    showErrorMessage(e.getLocalizedMessage());
                                                }
                                            }
                                        }).start();

                                    }

                                });
                        Bundle parameters = new Bundle();
                        // These fields decide what onCompleted can read; removing one makes the
                        // matching lookup above fail or fall back.
                        parameters.putString("fields", "id,name,token_for_business,email,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only removes the overlay; the current screen stays.
                        closeProgress();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d("dana", "fb login error:" + error.toString());
                        showErrorMessage(error.getLocalizedMessage());
                    }
                });
    }

    void checkExistingInapps() {
        try {
            // Asks billing API version 3 for owned subscriptions with no continuation token, so
            // only the first page is read. Response code 0 means success in that API.
            Bundle ownedItems = mService.getPurchases(3, getContext().getPackageName(), "subs", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.d("dana", "getPurchases code: " + response);


            if (response == 0) {
                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The last auto-renewing entry wins; subscriptions that no longer renew are not
                // stored.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = (String) purchaseDataList.get(i);
                    JSONObject jo = new JSONObject(purchaseData);

                    if (jo.getBoolean("autoRenewing")) {
                        mSubscriptionPurchaseInfo = purchaseData;
                    }
                    Log.d("dana", "purchaseData found");
                }
            }

        } catch (Exception e) {
            Log.d("dana", e.toString());
        }
    }

    /**
     * Handles only results with PURCHASE_REQ_CODE and non-null data. RESULT_OK continues the flow
     * through afterPurchaseOk with INAPP_PURCHASE_DATA and logs the purchase events.
     * RESULT_CANCELED logs a cancel for billing response code 1, the user-cancel code, and a
     * failure with the code otherwise. A missing code reads as 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        if (requestCode==PURCHASE_REQ_CODE && data != null){
            int responseCode=data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData=data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.d("dana", "activity result:" + responseCode);



            if (resultCode == Activity.RESULT_OK){
                EventLogger.logEvent("SUBSCRIPTION_PURCHASED");
                // Called before the analytics calls, so the login or signup starts even if logging
                // fails.
                afterPurchaseOk(purchaseData);

                try {
                    if (EventLogger.getFBLogger() != null) {
                        EventLogger.getFBLogger().logPurchase(new BigDecimal(1), Currency.getInstance("USD"));
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }

                EventLogger.logEvent("SUBSCRIBE_PURCHASE_DONE", "Origin", mOrigin);

            }
            else if (resultCode == Activity.RESULT_CANCELED){
                if (responseCode == 1) {
                    EventLogger.logEvent("SUBSCRIPTION_CANCEL");
                } else {
                    EventLogger.logEvent("SUBSCRIPTION_FAILED","Code", responseCode);
                }
            }
        }
    }

    /**
     * The handler must exist before anything else because every following step may post to it. The
     * Facebook callbacks are registered, and the billing service is bound with an explicit package
     * as bindService requires. The stored email is loaded, "-" placeholder stats give the first
     * account screen a valid table, and a stats scan starts. The starting screen is SHOW_BENEFITS
     * in onboard mode, otherwise SHOW_ACCOUNT or INIT depending on login.
     */
    void init(){
        mMainThreadHandler = new Handler();

        initFBCallbacks();

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);


        mMail = mCloudUploader.getUserMail();

        // A clickable FrameLayout consumes touches, so taps on empty areas don't reach views
        // underneath.
        super.setClickable(true);

        mUserStats = String.format("[\"<h>-</h>%s\", \"<h>-</h>%s\"]",
                    StringsLocalizer.Localize("Albums<br>scanned"),
                    StringsLocalizer.Localize("Photos<br>scanned"));

        refreshUserStats();
        if (mOnBoardMode) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        } else {
            if (mCloudUploader.isLoggedIn()) {
                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
            } else {
                changeState(States.INIT, TransitionAnim.FADE);
            }
        }
    }
    /**
     * True while the offer popup is on screen; the popup's onAfterPop listener resets it.
     */
    private static boolean gLimitedOfferOn = false;
    private static boolean checkHalfPrice() {
            return false;

    }

    public static boolean shouldShowLimitedOfferPopup(CloudUploader cloudUploader) {
        return false;
    }

    /**
     * Picks one of three cards at random and fills its placeholders from the time since first
     * launch. The difference is divided by 86400 for days and by 3600 for hours, treating it as
     * seconds. The card is shown as a full-screen popup whose JOIN tag reopens the account flow
     * with origin "PROMO" and benefits first; any other tag goes back.
     */
    public static void showLimitedOfferPopup(final MainActivity activity, CloudUploader cloudUploader) {
        if (shouldShowLimitedOfferPopup(cloudUploader)) {
            try {
                String json = "[{ \"Text\" : \"<h3>Save your entire scanned photo collection straight to your PC</h3>Grab this and many more perks with this special Dordanor account offer. 40% off. Next [HOURS] hours only.\", \"Image\" : \"Images/splash3\" }, { \"Text\" : \"<h3>Access photos from other devices and your PC - It's like magic!</h3>Get access now along with many other extras with a Dordanor account. 40% off. [DAYS]\" , \"Image\" : \"Images/splash1\" },{ \"Text\" : \"<h3>Scan away without worrying about device storage space</h3>With a Dordanor account you\u2019ll always have room for more scans. Join now with this early bird 40% off offer.\", \"Image\" : \"Images/splash2\" } ]";
                double startDate = Library.getDefaultUserPrefs().getDouble("FirstLaunchDate");
                int daysSinceFirstLaunch = (int) ((iOSTime.getTimestamp() - startDate) / 86400.0);
                int hoursSinceFirstLaunch = (int) ((iOSTime.getTimestamp() - startDate) / 3600.0);
                JSONArray cards = new JSONArray(json);
                int cardIndex = ThreadLocalRandom.current().nextInt(cards.length());
                // The default countdown is 72 minus 24 per full day, e.g. day 1 gives 48.
                String hoursToShow = String.format("%d", new Object[]{Integer.valueOf(72 - (daysSinceFirstLaunch * 24))});
                String daysToShow = "";
                // On day 2 the exact hours are used instead, e.g. 55 hours since launch gives 17.
                if (daysSinceFirstLaunch == 2) {
                    hoursToShow = String.format("%d", new Object[]{Integer.valueOf(72 - hoursSinceFirstLaunch)});
                }
                // Day 0 reads "Next 3 days only.", day 1 "Next 2 days only." and day 2 "Today
                // only."; from day 3 on the text is empty.
                if (daysSinceFirstLaunch == 0) {
                    daysToShow = String.format("<b>%s</b>", new Object[]{StringsLocalizer.localize("Next 3 days only.")});
                } else if (daysSinceFirstLaunch == 1) {
                    daysToShow = String.format("<b>%s</b>", new Object[]{StringsLocalizer.localize("Next 2 days only.")});
                } else if (daysSinceFirstLaunch == 2) {
                    daysToShow = String.format("<b>%s</b>", new Object[]{StringsLocalizer.localize("Today only.")});
                }
                // The card text is localized before [HOURS] and [DAYS] are replaced, so
                // translations must keep those tokens. h3 tags are raised to h2.
                String text = StringsLocalizer.localize(cards.getJSONObject(cardIndex).getString("Text")).replace("[HOURS]", hoursToShow).replace("[DAYS]", daysToShow).replace("</h3>", "</h2>").replace("<h3>", "<h2>");
                String img = cards.getJSONObject(cardIndex).getString("Image");
                Library.getDefault();
                String memoJson = String.format("{ \"Title\" : { \"Text\" : \"\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"NO\" }, \"Scroll\" : [" +
                        "{ \"Type\" : \"Image\", \"Image\" : \"%s\", \"Icon\" : \"Item/cloud_in_circle_item\", \"MaxHeight\" : 0.26 }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\" },{ \"Type\" : \"SmallSpace\" }" +
                        "], \"Bottom\" : [" +
                        "{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Learn more\", \"Tag\" : \"JOIN\" }," +
                        "{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"BigSpace\" }], \"BottomBg\" : \"BACKGROUND_TRANSPARENT\" }", new Object[]{img, text});
                NataliTaliMemo.OnActionListener onAction = new NataliTaliMemo.OnActionListener() {
                    public void onAction(String tag) {
                        if (tag.equalsIgnoreCase("JOIN")) {
                            activity.backToAccountController("PROMO", true);
                            return;
                        }
                        activity.onBackPressed();
                    }
                };
                NataliTaliMemo memo = new NataliTaliMemo(activity, memoJson, onAction);
                // Set before the popup is shown; onAfterPop clears it when the popup leaves the
                // stack.
                gLimitedOfferOn = true;
                PopupMessageController controller = PopupMessageController.buildFullScreen(activity, memo);
                controller.addLifecycleListener(new Controller.SimpleLifecycleListener() {
                    public void onAfterPop(@NonNull Controller controller) {
                        gLimitedOfferOn = false;
                    }
                });
                controller.setLightStatusBar(true);
                controller.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
                controller.setDrawsStatusBar(true);
                controller.show();
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.d("dana", e.toString());
            }
        }
    }

    /**
     * Public form of the email change. After validation, tryChangeUserMail runs on a worker
     * thread, and afterSuccessBlock runs on the main thread only for OK. Every other result shows
     * the "already registered" message. Exceptions post both closeProgress and the error to the
     * handler.
     */
    public void changeUserMail(final String newMail, final Runnable afterSuccessBlock) {
        if (!isValidEmail(newMail)) {
            showErrorMessage("Looks like the email you entered isn\u2019t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CloudUploader.ChangeMailResult changeOk = mCloudUploader.tryChangeUserMail(newMail);

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();

                            if (changeOk == CloudUploader.ChangeMailResult.OK) {
                                afterSuccessBlock.run();
                            } else {
                                showErrorMessage("The e-mail address you provided is already registered. If it's your account you can try to sign-in with this address.");
                            }
                        }
                    });
                } catch (final Exception e) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            showErrorMessage(e.getLocalizedMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
