/*
 * Stand-in for the rotation network of Core/AutoRotateCNN: no network can run here, so every photo is
 * reported upright (0 degrees).
 */
package com.dordanor.stubs;

import android.graphics.Bitmap;

import com.dordanor.Core.AutoRotateCNN;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AutoRotateCNN.class)
public class ShadowAutoRotateCNN {
    @Implementation
    public static boolean loadNetwork(String xzPath) {
        return true;
    }

    @Implementation
    public static void unloadNetwork() {
    }

    @Implementation
    protected static void setNetworkCopied(boolean status) {
    }

    @Implementation
    public static int detectOrientation(Bitmap bmp) {
        return 0;
    }
}
