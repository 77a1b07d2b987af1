package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;

/**
 * The app's image algorithms and the native libraries they run on.
 */
public class Algo
{
    private static final String[] LIBRARIES = { "jpeg-turbo", "algo" };

    private static boolean sLoaded = false;

    /**
     * Loads the native libraries once; true on this and every later call once they are usable.
     */
    public static synchronized boolean loadDependenciesIfNeeded()
    {
        if(!sLoaded)
        {
            try
            {
                for(String lib : LIBRARIES)
                    System.loadLibrary(lib);

                sLoaded = true;
            }
            catch(UnsatisfiedLinkError e)
            {
                Log.e("Algo", "native libraries missing", e);
            }
        }

        return sLoaded;
    }

    /**
     * Finds the photos on an upright shot thumbnail: eight corners for each (top-left, top-right,
     * bottom-right, bottom-left, in its pixels), and the page's colour deviation from grey (R, G, B,
     * A) in outColorDeviation.
     */
    @NonNull
    public static native int[] findPhotos(@NonNull Bitmap shotThumb, @NonNull double[] outColorDeviation);

    @Nullable
    public static Bitmap loadBitmap(@NonNull String path)
    {
        return loadBitmap(new File(path));
    }

    @Nullable
    public static Bitmap loadBitmap(@NonNull File file)
    {
        try
        {
            return TurboJpeg.decodeFile(file);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Turns the bitmap upright by its EXIF orientation and scales it, keeping its aspect ratio, to
     * cover width x height: for a square size its short axis gets that length.
     */
    public static Bitmap createScaledBitmap(@NonNull Bitmap bitmap, int width, int height, int exifOrientation, boolean filter)
    {
        Matrix m = new Matrix();
        boolean swap = false;

        switch(exifOrientation)
        {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); swap = true; break;
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); swap = true; break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); swap = true; break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); swap = true; break;
            default: break;
        }

        int srcW = swap ? bitmap.getHeight() : bitmap.getWidth();
        int srcH = swap ? bitmap.getWidth() : bitmap.getHeight();

        float scale = Math.max((float)width / srcW, (float)height / srcH);

        if(m.isIdentity() && scale == 1)
            return bitmap;

        m.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, filter);
    }
}
