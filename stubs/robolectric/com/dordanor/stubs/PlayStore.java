/*
 * Stands in for the Play store's billing service, which can't be had here: it holds no purchase and
 * a buy ends without one (the store's page answers "cancelled"). Only tests may set it to paid; then
 * it holds the subscription and a buy succeeds. bind() hands a store to the app where AccountView
 * binds it.
 */
package com.dordanor.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Shadows;

import java.util.ArrayList;

public class PlayStore extends IInAppBillingService.Stub {
    public static final String PURCHASE = "{\"productId\":\"cloud_monthly_5_usd\",\"autoRenewing\":true}";

    /**
     * Never paid here; a test's own store may answer otherwise.
     */
    protected boolean isPaid() {
        return false;
    }

    public static <T extends PlayStore> T bind(Application application, T store) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * What the store's page hands back to the app for a buy.
     */
    public int buyResultCode() {
        return isPaid() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    public Intent buyResult() {
        Intent data = new Intent().putExtra("RESPONSE_CODE", isPaid() ? 0 : 1);
        if (isPaid()) data.putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "");
        return data;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if (isPaid()) {
            items.add("cloud_monthly_5_usd");
            data.add(PURCHASE);
            signatures.add("");
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }
}
