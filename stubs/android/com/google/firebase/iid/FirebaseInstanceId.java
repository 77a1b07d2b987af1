/*
 * Stand-in for Firebase's instance id (no package here): the install's push token, made once and
 * kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.dordanor.Application;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = Application.get().getSharedPreferences("firebase_iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
