/*
 * Wraps a Bitmap with a manual reference count. increment hands out the bitmap and adds a holder,
 * and decrement drops one and recycles the bitmap when the count reaches zero. set swaps in a new
 * bitmap, resets the count to one and returns the old one without recycling it.
 */
package com.dordanor.Utilities;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public class BitmapRef {
    private Bitmap mBitmap;
    private int mRefCount = 1;

    public BitmapRef(@Nullable Bitmap bitmap) {
        set(bitmap);
    }

    // The caller now owns the previous bmp, and needs to recycle it when it is no longer being used.
    @Nullable
    public Bitmap set(@Nullable Bitmap bmp) {
        Bitmap returnMap = mBitmap;
        if(mBitmap != bmp) {
            mBitmap = bmp;
            // A replaced bitmap starts over with one holder; setting the same bitmap again keeps
            // the current count.
            mRefCount = 1;
        }
        return returnMap;
    }

    public Bitmap increment() {
        // Once decrement has recycled the bitmap the count is 0, so both increment and decrement
        // throw from then on.
        if(mRefCount <= 0) {
            throw new RuntimeException("Attempting to modify a dead bitmap");
        }
        if(mBitmap != null) {
            ++mRefCount;
        }
        return mBitmap;
    }

    public void decrement() {
        if(mRefCount <= 0) {
            throw new RuntimeException("Attempting to modify a dead bitmap");
        }
        // With a null bitmap the count is left alone, so only a real bitmap reaches zero; e.g.
        // after one increment the count is 2, and two decrements recycle it.
        if((mBitmap != null) && (--mRefCount == 0)){
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Nullable
    public Bitmap get() {
        return mBitmap;
    }

    public boolean isValid() {
        return (mBitmap != null) && !mBitmap.isRecycled();
    }
}
