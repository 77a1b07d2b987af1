/*
 * Keeps the device's Firebase Cloud Messaging token in the default user preferences and mirrors it
 * to the server through CloudUploader commands. When Firebase refreshes the token, updateToken
 * stores the new value, registers it unless push is disabled, and unregisters the previous token
 * if it changed or push is disabled. setPushDisabled records the flag that getPushDisabled and
 * updateToken read, and it runs the resulting server calls on a background runnable through
 * Promise.runAsync.
 */
package com.dordanor.PushMessages;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.Promise;

import java.util.Objects;

public class InstanceIDService extends FirebaseInstanceIdService {

    private static final String TOKEN_KEY = "FCMToken";
    private static final String PUSH_DISABLED_KEY = "PushDisabled";

    @Override
    public void onTokenRefresh() {
        // The token can be null when Firebase has none yet; updateToken then stores null and skips
        // registration.
        String token = FirebaseInstanceId.getInstance().getToken();

        updateToken(token);
    }

    public static void updateToken(String newToken) {
        Algo.loadDependenciesIfNeeded();

        UserPrefs prefs = Library.getDefaultUserPrefs();

        // Read before the put below, so the old token can still be compared and unregistered.
        String prevToken = prefs.getString(TOKEN_KEY);

        prefs.put(TOKEN_KEY, newToken);
        // The new token is saved before any server call, so it is stored even if registration
        // throws.
        prefs.flush();

        Log.d("PushLog", "Push token: " + newToken);

        boolean disabled = getPushDisabled();

        // Only a non-empty token is registered, and only while push is enabled.
        if (newToken != null && newToken.length() > 0 && !disabled) {
            try {
                CloudUploader.executeCommand("RegisterFCMToken", "Token", newToken);
            } catch (Exception e) {
                Log.d("PushLog", "Error registering push token: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Example: previous token A and new token B with push enabled registers B and then
        // unregisters A; with push disabled, nothing is registered and the previous token is
        // unregistered.
        if (disabled
            ||
                (prevToken != null && prevToken.length() > 0 && !Objects.equals(prevToken, newToken))) {
            try {
                CloudUploader.executeCommand("UnregisterFCMToken", "Token", prevToken);
            } catch (Exception e) {
                Log.d("PushLog", "Error unregistering push token: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }

    public static void setPushDisabled(boolean disabled) {

        UserPrefs prefs = Library.getDefaultUserPrefs();

        prefs.put(PUSH_DISABLED_KEY, disabled);

        Log.d("PushLog", "Push token disabled: " + disabled);

        if (disabled) {
            // The token saved by updateToken is the one removed from the server.
            final String token = prefs.getString(TOKEN_KEY);
            if (token != null && token.length() > 0) {
                Promise.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudUploader.executeCommand("UnregisterFCMToken", "Token", token);
                        } catch (Exception e) {
                            Log.d("PushLog", "Error unregistering push token: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            Promise.runAsync(new Runnable() {
                @Override
                public void run() {
                    // Re-enabling fetches the current token and sends it through updateToken,
                    // which registers it now that the disabled flag is false.
                    String token = FirebaseInstanceId.getInstance().getToken();

                    updateToken(token);
                }
            });
        }

        EventLogger.logEvent("TOGGLE_PUSH", "Value", disabled);

    }

    public static boolean getPushDisabled() {
        UserPrefs prefs = Library.getDefaultUserPrefs();

        return prefs.getBoolean(PUSH_DISABLED_KEY);
    }

}
