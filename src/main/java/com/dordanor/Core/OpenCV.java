/*
 * Java front end to native image operations: scaling, perspective warping, a perspective-corrected
 * ratio and in-place unsharp masking. Public overloads turn the Interpolation enum into its
 * ordinal before calling the private native methods.
 */
package com.dordanor.Core;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

public final class OpenCV
{
    /**
     * Native code receives ordinal(), so NEAREST is 0 and LANCZOS4 is 4; reordering these
     * constants changes which mode is used.
     */
    public static enum Interpolation
    {
        NEAREST, LINEAR,  AREA,  CUBIC,  LANCZOS4
    }

    private static native void createScaledBitmap(@NonNull Bitmap src,@NonNull Bitmap dst,int interpolation);

    public static Bitmap createScaledBitmap(@NonNull Bitmap src,int newWidth,int newHeight,Interpolation interp)
    {
        // The destination is always a new ARGB_8888 bitmap of the requested size, whatever the
        // source's config.
        Bitmap res = Bitmap.createBitmap(newWidth,newHeight, Bitmap.Config.ARGB_8888);
        createScaledBitmap(src,res,interp.ordinal());
        return res;
    }

    public static boolean wrapPerspective(@NonNull Bitmap src,@NonNull Bitmap dst,@NonNull float matrix[])
    {
        return wrapPerspective(src,dst,matrix,Interpolation.CUBIC);
    }

    private static native boolean wrapPerspective(@NonNull Bitmap src,@NonNull Bitmap dst,@NonNull float matrix[],int interpolation);

    public static boolean wrapPerspective(@NonNull Bitmap src,@NonNull Bitmap dst,@NonNull float proj[], @NonNull Interpolation interp)
    {
        return wrapPerspective(src,dst,proj,interp.ordinal());
    }

    public static native double perspectiveCorrectedRatio(double points[],int sx,double dx,double dy);
    public static native void unsharpMask(@NonNull Bitmap src,int sigmaPercents);

}
