package com.dordanor;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordanor.Account.AccountController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Discover.DiscoverController;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.TabBar;
import com.facebook.CallbackManager;

/**
 * The app's one activity: the tab screens are the roots of its stack, switched by the window's
 * tab bar.
 */
public class MainActivity extends BaseActivity {

    /**
     * This build locks the paid features until the cloud plan is active.
     */
    private static final boolean IS_LITE_VER = true;

    private CloudUploader mCloudUploader;
    private CallbackManager mCallbackManager;
    private AccountController mAccountController;
    private TabBar.ItemView mAccountTab;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Texts are localized while views are built, so the strings load first.
        StringsLocalizer.Init(this);
        super.onCreate(savedInstanceState);

        UserPrefs prefs = Library.getDefaultUserPrefs();
        if (!prefs.hasKey("FirstLaunchDate")) {
            prefs.put("FirstLaunchDate", iOSTime.getTimestampDouble());
            prefs.flush();
        }

        mCloudUploader = new CloudUploader();
        mCallbackManager = CallbackManager.Factory.create();
        mAccountController = new AccountController(this, mCloudUploader, mCallbackManager, IS_LITE_VER);

        Controller discover = new DiscoverController(this);
        addTab("Discover", "Main/discover_tab_main", discover);
        mAccountTab = addTab("Account", "Main/user_main", mAccountController);

        getWindowLayout().getTabs().getItem(0).select();
        getControllerStack().replaceAll(discover, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        mAccountController.onActivityResult(requestCode, resultCode, data);
    }

    public CloudUploader getCloudUploader() {
        return mCloudUploader;
    }

    public AccountController getAccountController() {
        return mAccountController;
    }

    /**
     * Shows the Account tab, where origin led the user; with startWithBenefits it opens on the
     * plan's benefits.
     */
    public void backToAccountController(String origin, boolean startWithBenefits) {
        mAccountTab.select();
        getControllerStack().replaceAll(mAccountController, ControllerStack.fadeTransition());
        mAccountController.setOrigin(origin, startWithBenefits);
    }

    private TabBar.ItemView addTab(@NonNull String title, @NonNull String icon, @NonNull final Controller root) {
        return getWindowLayout().getTabs().addItem(StringsLocalizer.Localize(title), IconFactory.getIconDrawable(icon))
                .setSelectionCallback(new TabBar.ItemView.SelectionCallback() {
                    @Override
                    public void onTabSelected(TabBar.ItemView item, boolean selectedBeforeClick) {
                        if (selectedBeforeClick) {
                            root.scrollToTop();
                        } else {
                            getControllerStack().replaceAll(root, ControllerStack.fadeTransition());
                        }
                    }
                });
    }
}
