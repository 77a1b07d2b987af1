/*
 * Builds the app's single window. onCreate records the first launch date once and creates one
 * CloudUploader and one Facebook CallbackManager, which the Account and onboarding screens share.
 * It then adds three tabs and a side-menu button, and makes either onboarding or My Albums the
 * stack's root. Each tab replaces the whole controller stack with its root screen, or scrolls that
 * root to the top when tapped again. Static helpers open the store page and a support mail, while
 * the instance methods gate paid features on the uploader's login state, offer the upgrade and
 * copy extracted photos into the public Pictures folder.
 */
package com.dordanor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.dordanor.Account.AccountController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.Discover.DiscoverController;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.SideMenu.SideMenuController;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.TabBar;
import com.facebook.CallbackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one activity: the tab screens are the roots of its stack, switched by the window's
 * tab bar.
 */
public class MainActivity extends BaseActivity {

    /**
     * This build locks the paid features until the cloud plan is active.
     */
    private static final boolean IS_LITE_VER = true;

    /**
     * Passed to isFeatureLocked, which gives the same answer for every value.
     */
    public enum Feature { ApplyFilter, SaveExtracted }

    /**
     * Shared by the Account tab, onboarding, the albums list and feature locking; its login state
     * decides isFeatureLocked.
     */
    private CloudUploader mCloudUploader;
    /**
     * Handed to both the Account and onboarding controllers, and fed every activity result in
     * onActivityResult.
     */
    private CallbackManager mCallbackManager;
    private AccountController mAccountController;
    private MyAlbumsController mMyAlbumsController;
    /**
     * Kept so backToAccountController can mark the Account tab selected without a tap.
     */
    private TabBar.ItemView mAccountTab;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Texts are localized while views are built, so the strings load first.
        StringsLocalizer.Init(this);
        super.onCreate(savedInstanceState);

        UserPrefs prefs = Library.getDefaultUserPrefs();
        // Written only when absent, so the key keeps the time of the very first launch; flush
        // persists it at once.
        if (!prefs.hasKey("FirstLaunchDate")) {
            prefs.put("FirstLaunchDate", iOSTime.getTimestampDouble());
            prefs.flush();
        }

        mCloudUploader = new CloudUploader();
        mCallbackManager = CallbackManager.Factory.create();
        mAccountController = new AccountController(this, mCloudUploader, mCallbackManager, IS_LITE_VER);

        mMyAlbumsController = new MyAlbumsController(this);

        // Tab order sets the item indexes: My Albums is item 0, which is selected below.
        addTab("My Albums", "Main/albums_tab_main", mMyAlbumsController);
        addTab("Discover", "Main/discover_tab_main", new DiscoverController(this));
        mAccountTab = addTab("Account", "Main/user_main", mAccountController);

        View menuButton = DrawableView.createWithIcon(this, "Navigation/menu_navigation");
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new side menu is built on every tap and pushed over the current screen with
                // its own transition.
                SideMenuController menu = new SideMenuController(MainActivity.this);
                getControllerStack().push(menu, menu.getTransition());
            }
        });
        getWindowLayout().getToolbar().setLeftView(menuButton);

        // Highlights My Albums in the bar; the replaceAll below sets the actual root, so the
        // onboarding path also starts with this tab marked.
        getWindowLayout().getTabs().getItem(0).select();
        // The first run shows onboarding, which leads to My Albums.
        if (prefs.getBoolean("FinishedOnBoarding")) {
            getControllerStack().replaceAll(mMyAlbumsController, null);
        } else {
            getControllerStack().replaceAll(new OnBoardingController(this, mCloudUploader, mCallbackManager, IS_LITE_VER), null);
        }
    }

    /**
     * Opens the app's page in the store, or on the web without a store app.
     */
    public static void giveUsFeedback(@NonNull BaseActivity activity, String origin) {
        // Logged before leaving the app, with origin naming where the user asked.
        EventLogger.logEvent("GIVE_FEEDBACK", "Origin", origin);
        String id = activity.getPackageName();
        try {
            // The store's own scheme is tried first; when no app handles it,
            // ActivityNotFoundException sends the same package id to the web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public static void sendMailToSupport(@NonNull MainActivity activity) {
        // A SENDTO intent with a mailto address reaches mail apps; the chooser lets the user pick
        // one.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@dordanor.com"));
        // The localized word "Support" is followed by the build's version name in parentheses, so
        // each mail names the build it came from.
        mail.putExtra(Intent.EXTRA_SUBJECT, StringsLocalizer.Localize("Support") + " (" + BuildConfig.VERSION_NAME + ")");
        activity.startActivity(Intent.createChooser(mail, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callback manager sees the result first, then the account controller, so a
        // login result reaches both.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        mAccountController.onActivityResult(requestCode, resultCode, data);
    }

    public CloudUploader getCloudUploader() {
        return mCloudUploader;
    }

    public MyAlbumsController getMyAlbumsController() {
        return mMyAlbumsController;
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
        // Replaces the whole stack, so any screens above the current tab root are dropped with a
        // fade.
        getControllerStack().replaceAll(mAccountController, ControllerStack.fadeTransition());
        // Origin and the benefits flag reach the controller after it has already become the root.
        mAccountController.setOrigin(origin, startWithBenefits);
    }

    /**
     * A paid feature stays locked until the cloud plan (the subscription) is active.
     */
    public boolean isFeatureLocked(@NonNull Feature feature) {
        // Locked means the lite build with no login on the uploader; the feature argument is not
        // read, so ApplyFilter and SaveExtracted lock and unlock together.
        return IS_LITE_VER && !mCloudUploader.isLoggedIn();
    }

    /**
     * Offers the subscription; its button leads to the account's benefits, with origin logged.
     */
    public void showUpgradePopup(final String origin) {
        // Logs each showing with its origin; the same origin goes on to backToAccountController if
        // the user taps the first button.
        EventLogger.logEvent("SHOW_UPGRADE_POPUP", "Origin", origin);
        PopupMessageController.show(this, "Item/cloud_in_circle_item", StringsLocalizer.Localize("Unlock all paid features"),
                StringsLocalizer.Localize("Get filters, saving to your device and more with a Dordanor account."),
                StringsLocalizer.Localize("Learn more"), StringsLocalizer.Localize("Not now"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToAccountController(origin, true);
                    }
                });
    }

    /**
     * Copies the photos into the device's Pictures, where the gallery shows them, and says so.
     */
    public void saveQuads(@NonNull Album album, @NonNull List<AnnotatedQuad> quads) {
        // A "Dordanor" folder inside the shared Pictures directory; mkdirs creates it on the first
        // save and does nothing once it exists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dordanor");
        dir.mkdirs();
        List<String> paths = new ArrayList<>();
        for (AnnotatedQuad q : quads) {
            File src = new File(q.getExtractedFile());
            // Names join the album file's name and the extracted file's name, e.g. album "trip"
            // and photo "q1.jpg" give "trip_q1.jpg", so photos from different albums get distinct
            // names.
            File dst = new File(dir, album.getFile().getName() + "_" + src.getName());
            // Only copies that report success are collected, so the scan and the logged count
            // below skip the failed ones.
            if (FileUtils.copyFile(src, dst)) {
                paths.add(dst.getAbsolutePath());
            }
        }
        // Asks the media scanner to index the new files so gallery apps list them.
        MediaScannerConnection.scanFile(this, paths.toArray(new String[0]), null, null);
        EventLogger.logEvent("SAVE_EXTRACTED", "Count", paths.size());
        // Success is claimed only when every copy worked: 3 of 4 copied shows "Saving failed"
        // though 3 files were saved, and an empty list gives 0 == 0 and shows "Saved to your
        // photos".
        Toast.makeText(this, StringsLocalizer.Localize(paths.size() == quads.size() ? "Saved to your photos" : "Saving failed"), Toast.LENGTH_SHORT).show();
    }

    /**
     * A share target was chosen.
     */
    public void onSuccessfulShare() {
        EventLogger.logEvent("SHARE_DONE");
    }

    /**
     * Returns the bar item so a caller can keep it, as with the Account tab, and select it later.
     */
    private TabBar.ItemView addTab(@NonNull String title, @NonNull String icon, @NonNull final Controller root) {
        return getWindowLayout().getTabs().addItem(StringsLocalizer.Localize(title), IconFactory.getIconDrawable(icon))
                .setSelectionCallback(new TabBar.ItemView.SelectionCallback() {
                    @Override
                    public void onTabSelected(TabBar.ItemView item, boolean selectedBeforeClick) {
                        // A second tap on the tab already shown scrolls its root to the top
                        // instead of rebuilding the stack; a tap on another tab replaces every
                        // controller with that tab's root.
                        if (selectedBeforeClick) {
                            root.scrollToTop();
                        } else {
                            getControllerStack().replaceAll(root, ControllerStack.fadeTransition());
                        }
                    }
                });
    }
}
