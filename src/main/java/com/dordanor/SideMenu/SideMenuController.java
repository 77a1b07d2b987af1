/*
 * Builds the side drawer's content and its pop-up screens as JSON layout strings given to
 * NataliTaliMemo, whose listener receives the Tag of a pressed element. createContentView fills
 * the main menu and picks app deep links for the social pages when those apps are installed. Its
 * HELP, SETTINGS, FEEDBACK and LICENSE tags open help, settings, feedback and license screens. The
 * settings screen is kept in mSettingsMemo, so the push and cellular-data confirmation dialogs can
 * rebuild its text from getSettingsGui after changing the stored values.
 */
package com.dordanor.SideMenu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.FileUtils;
import com.dordanor.DrawerController;
import com.dordanor.MainActivity;
import com.dordanor.PushMessages.InstanceIDService;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuController extends DrawerController {

    /**
     * Web addresses used when the matching app is absent; the Facebook page URL is also embedded
     * inside the app deep link.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/PicKeeper";
    public static String FACEBOOK_CHAT_URL = "https://m.me/pickeeper";
    public static String TWITTER_URL = "https://twitter.com/pickeeper";
    public static String TWITTER_ID = "0000000000";

    /**
     * Assigned by showSettings and refreshed by the click handlers of both toggle dialogs, which
     * are only opened from that screen.
     */
    NataliTaliMemo mSettingsMemo;

    public SideMenuController(@NonNull BaseActivity activity) {
        super(activity);
    }

    /**
     * Returns the page URL wrapped in the facewebmodal scheme when the Facebook app is installed
     * with a version code at or above the threshold; otherwise it returns the plain web URL.
     */
    public String getFacebookPageURL(Context context) {
        final String facebookUrl = FACEBOOK_URL;

        String result = facebookUrl;

        final PackageManager packageManager = context.getPackageManager();

        // getPackageInfo throws when the package is not installed, and the empty catch keeps the
        // web URL as the result.
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                result = "fb://facewebmodal/f?href=" + facebookUrl;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Any installed version of the Twitter app switches the link to its user-id scheme; if the
     * lookup throws because the app is absent, the web URL is kept.
     */
    public String getTwitterPageURL(Context context) {
        final String twitterUrl = TWITTER_URL;

        String result = twitterUrl;

        try {
            final PackageManager packageManager = context.getPackageManager();

            packageManager.getPackageInfo("com.twitter.android", 0);

            result = "twitter://user?user_id=" + TWITTER_ID;
        } catch (Exception e) {
        }

        return result;
    }

    void fbChat() {
        // ACTION_VIEW with the chat URL lets the system choose the handler, whether an app or a
        // browser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(FACEBOOK_CHAT_URL));
        getActivity().startActivity(intent);
    }

    void giveUsFeedback() {
        MainActivity.giveUsFeedback(getActivity(), "Menu");
    }

    /**
     * Scroll buttons carry a Link and open pages directly, while the two Bottom buttons carry the
     * MAIL and CHAT tags that the listener below handles.
     */
    void showHelpAndSupport() {
        String guiStr = "" +
                "{ " +
                "\"Title\" : { \"Text\" : \"Help & Support\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"NO\" }, " +
                "\"Scroll\" : [" +
                "{ \"Type\" : \"SmallSpace\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Save photos to your device\", \"Icon\" : \"Menu/share_menu\", \"Link\" : \"https://medium.com/@PicKeeper/a-pickeeper-app-tutorial-6-86d26000d486#.spkrt88yq\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Use the app on other devices\", \"Icon\" : \"Menu/device_menu\", \"Link\" : \"https://medium.com/@PicKeeper/pickeeper-app-using-an-ipad-4f141b0237a1#.nq2fgotk9\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Best scanning tips\", \"Icon\" : \"Menu/scan_menu\", \"Link\" : \"https://medium.com/@PicKeeper/how-to-scan-for-best-results-8e2abd25a040#.spziu47l4\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"View more topics >\", \"Style\" : \"b\", \"Color\" : \"PRIMARY\", \"Link\" : \"https://pickeeper.example/faq\" }," +
                "], " +
                "" +
                "\"Bottom\" : [" +
                "{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Seperator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [" +
                "{ \"Type\" : \"Button\", \"Text\" : \"Chat with us on Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"Menu/chat_menu\", \"Tag\" : \"CHAT\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Contact us for support\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"Menu/mail_menu\", \"Tag\" : \"MAIL\" }" +
                " ] }," +
                "{ \"Type\" : \"BigSpace\" }" +
                " ] " +
                "}";

        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), guiStr, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {

                // The stack is popped before the tag is checked, so any action from this screen,
                // matched or not, closes it first.
                getActivity().getControllerStack().pop();

                if (action.equalsIgnoreCase("MAIL")) {
                    //mailTo
                    MainActivity.sendMailToSupport((MainActivity) getActivity());
                }

                if (action.equalsIgnoreCase("CHAT")) {
                    //fb chat
                    fbChat();
                }

            }
        });

        PopupMessageController.showFullScreen(getActivity(), memo);

    }

    /**
     * Fills the two %s slots in row order: push shows On when it is not disabled, and cellular
     * backup shows On when getBackupOnCell is true. Because the text is rebuilt from stored state,
     * calling this again after a toggle reflects the new values.
     */
    String getSettingsGui() {
        String guiStr = String.format("" +
                "{ " +
                "\"Title\" : { \"Text\" : \"Settings\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"NO\" }, " +
                "\"Scroll\" : [ " +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Push notifications\", \"Action\" : \"%s\", \"Tag\" : \"PUSH\" }, " +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }, " +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Use cellular data to backup photos\", \"Action\" : \"%s\", \"Tag\" : \"CELL_DATA\" }, " +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\" }, " +
                "] " +
                "}",
                (!InstanceIDService.getPushDisabled() ? "On" : "Off"),
                (CloudUploader.getBackupOnCell()? "On" : "Off"));
        return guiStr;
    }

    /**
     * On confirm, the current on state is passed as the new disabled flag, which inverts it.
     * Example: with push on, pushOn is true, the button reads Turn off notifications, and clicking
     * it calls setPushDisabled(true).
     */
    void switchPushOnOff() {

        String onText = "Turn on notifications";
        String offText = "Turn off notifications";

        boolean pushOn = !InstanceIDService.getPushDisabled();

        final boolean pushOnFinal = pushOn;

        PopupMessageController.show(
                getActivity(),
                "Main/megaphone_main",
                "PicKeeper notifications",
                "Get instant tips, updates and special offers for the best PicKeeper experience.",
                pushOn ?
                        "Turn off notifications"
                        :
                        (pushOn ? offText : onText),
                "Cancel",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        InstanceIDService.setPushDisabled(pushOnFinal);
                        // Rebuilds the open settings memo from the stored values;
                        // setPushDisabled's server work runs in the background, so the refresh
                        // does not wait for it.
                        mSettingsMemo.refreshContent(getSettingsGui());
                    }
                });


    }

    void switchCellDataOnOff() {
        // Read once when the dialog opens; confirming stores the inverse, and the button label
        // names that action.
        final boolean cellDataOn = CloudUploader.getBackupOnCell();

        PopupMessageController.show(
                getActivity(),
                "Main/device_main",
                "Cellular data backup",
                "Use cellular data to back up your photos.",
                cellDataOn ?
                    "Turn off cellular data"
                    :
                    "Turn on cellular data",
                "Cancel",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CloudUploader.setBackupOnCell(!cellDataOn);
                        mSettingsMemo.refreshContent(getSettingsGui());
                    }
                });

    }
    
    /**
     * Only the PUSH and CELL_DATA tags keep this screen open, each opening a confirmation dialog;
     * any other tag pops the controller stack.
     */
    void showSettings() {

        mSettingsMemo = new NataliTaliMemo(getActivity(), getSettingsGui(), new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {

                if (action.equalsIgnoreCase("PUSH")) {
                    switchPushOnOff();
                }
                else if (action.equalsIgnoreCase("CELL_DATA")) {
                    switchCellDataOnOff();
                }
                else {
                    getActivity().getControllerStack().pop();
                }
            }
        });

        PopupMessageController.showFullScreen(getActivity(), mSettingsMemo);
    }

    /**
     * Reads licenses.json as an array and turns each entry into a Button whose text is the
     * underlined name and whose Link is its project_url.
     */
    void showLicense() {
        String str = FileUtils.loadStringAsset("licenses.json", getActivity());
        try {
            JSONArray jsonArray = new JSONArray(str);
            String guiStr = "" +
                    "{ " +
                        "\"Title\" : { \"Text\" : \"Licenses\", \"ShowClose\" : \"YES\", \"PrimaryColor\" : \"NO\" }, " +
                        "\"Scroll\" : [ " +
                            "{ \"Type\" : \"MidSpace\" }, " +
                            "{\"Type\" : \"Text\", \"Align\" : \"Left\", \"Text\" : \"We couldn’t have made PicKeeper awesome without these open-source projects:\", \"Style\" : \"h2\" }, " +
                            "{ \"Type\" : \"MidSpace\" }," ;
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("name");

                name = String.format("<u>%s</u>", name);

                if (!jsonObject.isNull("copyright")) {
                    name += " - ";
                    name += jsonObject.getString("copyright");
                }

                String url = jsonObject.getString("project_url");

                // Each pass reformats the accumulated string and appends one Button element
                // followed by a comma; name and url are inserted as they are.
                guiStr = String.format("%s { \"Type\" : \"Button\", \"Text\" : \"%s\", \"Link\" : \"%s\" },", guiStr, name, url);
            }

            // Closes the Scroll array and the outer object opened above.
            guiStr += "] }";

            NataliTaliMemo memo = new NataliTaliMemo(getActivity(), guiStr, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String action) {
                    getActivity().getControllerStack().pop();
                }
            });

            PopupMessageController.showFullScreen(getActivity(), memo);

        } catch (Exception ex) {
            Log.d("MenuLog", ex.toString());
        }


    }

    @Override
    @NonNull
    protected View createContentView() {

        FrameLayout me = new FrameLayout(getActivity());

        // Stays empty if the package lookup fails, which leaves the bottom text blank.
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
            // The <br> and <f> markup goes into a Text element tagged LICENSE, so tapping the
            // version line opens the license list.
            versionName = String.format("PicKeeper %s<br><f>Licenses</f>", versionName);
        }
        catch (Exception ex) {

        }

        String json = ""+
                "{ " +
                " \"Top\" : [ { \"Type\" : \"Button\", \"Text\" : \"MENU\", \"InverseColors\" : \"YES\", \"ExtraHigh\" : \"NO\" } ], " +
                "\"Scroll\" : [" +
                "{ \"Type\" : \"SmallSpace\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Help & Support\", \"Icon\" : \"Menu/help_support_sidemenu\", \"Tag\" : \"HELP\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Settings\", \"Icon\" : \"Menu/settings_sidemenu\", \"Tag\" : \"SETTINGS\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Give us feedback\", \"Icon\" : \"Menu/feedback_sidemenu\", \"IconColor\" : \"PRIMARY\", \"Tag\" : \"FEEDBACK\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Get updates on Facebook\", \"Icon\" : \"Menu/facebook_sidemenu\", \"Link\" : \"%s\" }," +
                "{ \"Type\" : \"Seperator\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Privacy Policy\", \"Icon\" : \"Menu/privacy_sidemenu\", \"Link\" : \"http://www.pickeeper.example/privacy-policy/\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"Terms of Use\", \"Icon\" : \"Menu/terms_of_us_sidemenu\", \"Link\" : \"http://www.pickeeper.example/terms-of-use/\" }" +
                " ]," +
                "\"Bottom\" : [ " +
                "{ \"Type\" : \"MidSpace\" }, " +
                "{ \"Type\" : \"ButtonsTable\", \"Buttons\" : [" +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/fb_social_menu\", \"Link\" : \"%s\" }," +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/tw_social_menu\", \"Link\" : \"%s\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/youtube_social_menu\", \"Link\" : \"https://www.youtube.com/channel/CHANNEL_ID\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/instagram_social_menu\", \"Link\" : \"https://www.instagram.com/pickeeper/\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/pinterest_social_menu\", \"Link\" : \"https://www.pinterest.com/pickeeper/\" }, " +
                "{ \"Type\" : \"Button\", \"Color\" : \"ELEMENT\", \"Icon\" : \"Menu/medium_social_menu\", \"Link\" : \"https://medium.com/@PicKeeper\" } " +
                "] }," +
                "{ \"Type\" : \"MidSpace\" }, " +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Tag\" : \"LICENSE\" }," +
                "{ \"Type\" : \"BigSpace\" }" +
                " ], \"BottomBg\" : \"BACKGROUND_TRANSPARENT\" }";

        // The four %s slots are filled in order: the Facebook link for the Scroll button, the same
        // link for the first social icon, the Twitter link, and the version text.
        json = String.format(json, getFacebookPageURL(getActivity()), getFacebookPageURL(getActivity()), getTwitterPageURL(getActivity()), versionName);

        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {

                // Each tag is tested on its own rather than with else-if, and since the tags
                // differ, at most one branch runs per action.
                if (action.equalsIgnoreCase("HELP")) {
                    showHelpAndSupport();
                }

                if (action.equalsIgnoreCase("MAIL")) {
                    //mailTo
                    MainActivity.sendMailToSupport((MainActivity) getActivity());
                }

                if (action.equalsIgnoreCase("FEEDBACK")) {
                    //public feedback
                    giveUsFeedback();
                }

                if (action.equalsIgnoreCase("SETTINGS")) {
                    showSettings();
                }

                if (action.equalsIgnoreCase("LICENSE")) {
                    showLicense();
                }

            }
        });

        // The content view wraps the memo in a FrameLayout and gives it the light background
        // color.
        memo.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        me.addView(memo);

        return me;
    }
}
