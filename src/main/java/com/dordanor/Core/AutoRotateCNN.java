/*
 * Unpacks a compressed orientation network from the app assets into the cache directory, tells
 * native code whether that worked, then loads it natively so bitmaps can be classified by
 * rotation. loadNetworkIfNeeded runs the copy first and calls loadNetwork only when a path came
 * back; a null path gives false.
 */
package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Semaphore;

public final class AutoRotateCNN
{
    public static native boolean loadNetwork(@NonNull String xzPath);
    public static native void unloadNetwork();
    private static native void setNetworkCopied(boolean status);
    public static native int detectOrientation(@NonNull Bitmap bmp);
    
    private static final Semaphore gCopyLock = new Semaphore(1);

    public static boolean loadNetworkIfNeeded(@NonNull Context context)
    {
        String xzPath = copyNetworkFileIfNeeded(context);

        if(xzPath==null)
            return false;

        return loadNetwork(xzPath);
    }

    @Nullable
    public static String copyNetworkFileIfNeeded(@NonNull Context context) // serializes concurrent callers so only one copies the asset at a time
    {
        gCopyLock.acquireUninterruptibly();

        String assetName = "PhotomyRotNet6.bin.xz";
        String res = FileUtils.pathForAsset(assetName, context);

        // Set while the semaphore is still held, so the native flag is updated in the same order
        // as the copies.
        setNetworkCopied((res!=null));

        gCopyLock.release();

        return res;
    }
}
