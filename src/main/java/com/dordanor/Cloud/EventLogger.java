package com.dordanor.Cloud;

import android.support.annotation.Nullable;
import android.util.Log;

import com.dordanor.AppseeWrapper;
import com.dordanor.BaseActivity;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the screens and events the app logs. Events are queued as they come and handed to the log
 * by flush(), which the activity calls on resume and pause.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    private static final List<String> sPending = new ArrayList<>();
    private static WeakReference<BaseActivity> sContext = new WeakReference<>(null);

    public static void setContext(BaseActivity activity) {
        sContext = new WeakReference<>(activity);
    }

    public static void debugLog(String message) {
        Log.d(TAG, message);
    }

    public static void startScreen(String name) {
        AppseeWrapper.startScreen(name);
        logEvent("SCREEN", "Name", name);
    }

    /**
     * The name is followed by key and value pairs, for example ("SHOW_URL", "URL", url).
     */
    public static void logEvent(String name, Object... keysAndValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            args.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        AppseeWrapper.addEvent(name, args);

        synchronized (sPending) {
            sPending.add(args.isEmpty() ? name : name + " " + args);
        }
    }

    public static void flush() {
        synchronized (sPending) {
            for (String event : sPending) {
                Log.i(TAG, event);
            }
            sPending.clear();
        }
    }

    /**
     * The Facebook SDK's logger for the current activity, or null before there is one.
     */
    @Nullable
    public static AppEventsLogger getFBLogger() {
        BaseActivity activity = sContext.get();
        return activity != null ? AppEventsLogger.newLogger(activity) : null;
    }
}
