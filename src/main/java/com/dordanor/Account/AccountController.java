/*
 * Wraps an AccountView as a screen controller. The constructor stores the cloud uploader, Facebook
 * callback manager and lite flag, then shows the toolbar and tabs, and createView hands those
 * values to a new AccountView. Activity results, origin changes, back presses and appearance are
 * forwarded to that view by casting getView(), so each forwarding method relies on the view being
 * the AccountView built by createView.
 */
package com.dordanor.Account;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.facebook.CallbackManager;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Controller;

public class AccountController extends Controller {

    CloudUploader mCloudUploader;
    CallbackManager mFBCallbackManager;
    boolean mIsLiteVer;

    public AccountController(@NonNull BaseActivity activity, CloudUploader cloudUploader, CallbackManager callbackManager, boolean isLiteVer)
    {
        super(activity);


        this.mCloudUploader = cloudUploader;
        this.mFBCallbackManager = callbackManager;
        this.mIsLiteVer = isLiteVer;

        this.setToolbarVisible(true);
        this.setTabsVisible(true);
    }

    @Nullable
    @Override
    protected View createView()
    {
        // The controller passes itself in, so the view can reach back to it; the other values are
        // the ones captured in the constructor.
        return new AccountView(getActivity(), mCloudUploader, mFBCallbackManager, this, mIsLiteVer, false);

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((AccountView)getView()).onActivityResult(requestCode, resultCode, data);
    }


    public void setOrigin(String origin, boolean startWithBenefits) {
        ((AccountView)getView()).setOrigin(origin, startWithBenefits);
    }

    @Override
    public boolean onBack()
    {
        return ((AccountView)getView()).onBack();
    }

    @Override
    public void willAppear() {
        // The parent's appearance handling runs first; then the user stats are refreshed on every
        // appearance, and the view's current origin is logged.
        super.willAppear();

        ((AccountView)getView()).refreshUserStats();
        Log.d("devlog", "account appear with origin: " +((AccountView)getView()).getOrigin());
    }


}
