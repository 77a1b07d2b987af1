/*
 * Stand-in for the libjpeg-turbo natives of Core/TurboJpeg, done with Android's own JPEG codec
 * (real pixels under graphicsMode=NATIVE); the static library load is dropped.
 */
package com.dordanor.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.dordanor.Core.TurboJpeg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * open decodes the whole JPEG into a Bitmap kept until close and sets the real object's width,
 * height and a fixed handle of 1 by reflection; decodeNative only draws that Bitmap unscaled at
 * the origin.
 */
@Implements(TurboJpeg.class)
public class ShadowTurboJpeg {
    @RealObject
    private TurboJpeg mReal;
    private Bitmap mDecoded;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static boolean encodeFile(Bitmap bitmap, String path, int quality) {
        try (OutputStream os = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    public boolean open(String path) {
        mDecoded = BitmapFactory.decodeFile(path);
        if (mDecoded == null) {
            return false;
        }
        ReflectionHelpers.setField(mReal, "mWidth", mDecoded.getWidth());
        ReflectionHelpers.setField(mReal, "mHeight", mDecoded.getHeight());
        ReflectionHelpers.setField(mReal, "mHandle", 1L);
        return true;
    }

    @Implementation
    protected boolean decodeNative(Bitmap bitmap) {
        if (mDecoded == null) {
            return false;
        }
        new Canvas(bitmap).drawBitmap(mDecoded, 0, 0, null);
        return true;
    }

    @Implementation
    public void close() {
        if (mDecoded != null) {
            mDecoded.recycle();
            mDecoded = null;
        }
        ReflectionHelpers.setField(mReal, "mHandle", 0L);
    }
}
