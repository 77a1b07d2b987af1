package com.dordanor;

import android.content.Context;

import com.facebook.FacebookSdk;

/**
 * The process-wide application; get() serves code that has no context of its own once onCreate ran.
 */
public class Application extends android.app.Application {
    private static Application sInstance;

    public static Context get() {
        return sInstance;
    }

    /**
     * Hints the VM to release the memory of dropped bitmaps and views.
     */
    public static void gc() {
        System.gc();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        FacebookSdk.sdkInitialize(this);
    }
}
