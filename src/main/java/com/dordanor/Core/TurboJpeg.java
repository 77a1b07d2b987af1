/*
 * Decodes JPEG files into bitmaps through native code and encodes bitmaps back to files. An
 * instance goes through open, then decode, then close; only native code sets mHandle and the
 * dimensions, which Java reads. decodeFile wraps that sequence for one file.
 */
package com.dordanor.Core;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.File;

public class TurboJpeg
{
    static
    {
        System.loadLibrary("jpeg-turbo");
    }

    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }

    private volatile long mHandle = 0;
    private volatile int mWidth;
    private volatile int mHeight;

    public static native boolean encodeFile(@NonNull Bitmap bitmap, @NonNull String path, int quality);

    public static Bitmap decodeFile(@NonNull String path)
    {
        return decodeFile(new File(path));
    }

    public static Bitmap decodeFile(@NonNull File file)
    {
        Bitmap res = null;

        if(file!=null && file.exists())
        {
            TurboJpeg jpg = new TurboJpeg();

            // close is called only after a successful open.
            if(jpg.open(file.getAbsolutePath()))
            {
                res = jpg.decode();
                jpg.close();
            }
        }

        return res;
    }

    public native boolean open(@NonNull String path);
    private native boolean decodeNative(@NonNull Bitmap bitmap);

    /**
     * A zero handle means nothing is open, so null comes back. Otherwise the bitmap is sized from
     * the dimensions recorded by open and marked premultiplied before the native fill.
     */
    public Bitmap decode()
    {
        if(mHandle==0)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPremultiplied(true);
        decodeNative(bitmap);
        return bitmap;
    }

    public native void close();
}
