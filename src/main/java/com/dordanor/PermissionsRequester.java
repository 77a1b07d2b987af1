package com.dordanor;

import android.support.annotation.Nullable;

/**
 * Anything that needs runtime permissions before it can work: BaseActivity.requestPermissionsIfNeeded
 * asks for requiredPermissions and reports the outcome; hadAction is true when the user was asked.
 */
public interface PermissionsRequester {
    @Nullable
    String[] requiredPermissions();

    void onGrantedPermissions(boolean hadAction);

    void onDeniedPermissions(boolean hadAction);
}
