/*
 * Builds drawables from SVG icon assets: getIconDrawable parses an asset under the icons folder
 * into a Picture and wraps it in IconDrawable. IconDrawable rasterises that Picture into a cached
 * bitmap fitted to its bounds and scale type, then draws the bitmap through a paint carrying
 * alpha, colour filter or tint. When loading throws, a NotFoundDrawable that fills its bounds with
 * a solid colour is returned instead, so a load failure still yields a drawable.
 */
package com.dordanor.Utilities;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.dordanor.Application;
import com.dordanor.Views.UIUtils;

public class IconFactory {

    public static IconDrawable getIconDrawable(@NonNull String name) {
        String origName;
        // A null name raises an exception rather than getting the not-found fallback.
        if (name == null) throw new RuntimeException("Missing icon name");

        // The name is kept before the extension is added, so "star" and "star.svg" load the same
        // asset but report different icon names.
        origName = name;

        if(!name.endsWith(".svg")) {
            name = name + ".svg";
        }

        AssetManager am = Application.get().getAssets();
        IconDrawable drawable;
        try {
            SVG svg = SVG.getFromAsset(am, "icons/" + name);
            Picture picture = svg.renderToPicture();
            drawable = new IconDrawable(picture, origName);
            // The scale factor enlarges the intrinsic size computed from the Picture's own
            // dimensions in getIntrinsicWidth and getIntrinsicHeight.
            drawable.setScaleFactor(1.8700001f);
        } catch (Exception e) {
            Log.e("IconFactory", "Failed loading icon: " + name);
            e.printStackTrace();
            drawable = new NotFoundDrawable();
        }
        return drawable;
    }

    public static IconDrawable getIconDrawable(@NonNull String name, @ColorInt int tintColor) {
        IconDrawable d = getIconDrawable(name);
        d.setTint(tintColor);
        return d;
    }

    public static class IconDrawable extends Drawable {
        private final static boolean SHOW_BOUNDS = false;
        private final Picture mPicture;
        private final String mIconName;
        /**
         * mMaskPaint carries the alpha, colour filter and tint applied when the cached bitmap is
         * drawn.
         */
        private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG), mBoundsPaint;
        private float mScaleFactor = 1;
        /**
         * Raster copy of mPicture at the size last fitted by rebuildCacheIfNeeded, reused across
         * draws until that size changes.
         */
        private Bitmap mBitmap;
        private final Rect mDrawingRect = new Rect();
        private final Canvas mCanvas = new Canvas();
        private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.Fill;

        public IconDrawable(@Nullable Picture picture, @Nullable String name) {
            mPicture = picture;
            mIconName = name;
            mBoundsPaint = null;
        }

        @Override
        public void draw(Canvas canvas) {
            if (mPicture == null) return;

            // The cache is brought up to date with the current bounds before the bitmap is placed.
            rebuildCacheIfNeeded();

            if (mBitmap != null) {
                Rect bounds = getBounds();
                // The bitmap's own size is fitted into the bounds again to get its on-screen
                // position and size under the scale type.
                mDrawingRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                UIUtils.scaleInRect(bounds.left, bounds.top, bounds.right, bounds.bottom, mDrawingRect, getScaleType());
                canvas.drawBitmap(mBitmap, null, mDrawingRect, mMaskPaint);
            }
        }

        @Override
        public void setAlpha(int i) {
            mMaskPaint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mMaskPaint.setColorFilter(colorFilter);
        }

        @Override
        public void setTint(@ColorInt int tintColor) {
            // LightingColorFilter multiplies each colour channel by 0 and adds the tint, so every
            // drawn pixel takes the tint colour while keeping its alpha, giving a one-colour
            // silhouette.
            mMaskPaint.setColorFilter(new LightingColorFilter(0, tintColor));
            invalidateSelf();
        }

        public void clearTint() {
            mMaskPaint.setColorFilter(null);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Fits the intrinsic size into the bounds with the scale type and redraws the Picture into
         * a new bitmap only when that fitted size differs from the cached one; a zero fitted size
         * leaves the cache untouched.
         */
        private void rebuildCacheIfNeeded() {
            if (mPicture == null) return;

            Rect bounds = getBounds();
            mDrawingRect.set(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
            UIUtils.scaleInRect(0, 0, bounds.width(), bounds.height(), mDrawingRect, getScaleType());
            int w = mDrawingRect.width(),
                    h = mDrawingRect.height();

            if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
                if (w > 0 && h > 0) {
                    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    mCanvas.setBitmap(mBitmap);
                    mCanvas.save();
                    // Scales the Picture's native size to the bitmap size, so the vector is
                    // rendered at final resolution instead of being stretched from a small raster.
                    mCanvas.scale((float) w / mPicture.getWidth(), (float) h / mPicture.getHeight());
                    mPicture.draw(mCanvas);
                    mCanvas.restore();
                }
            }
        }

        @Override
        public int getIntrinsicWidth() {
            // Picture width times the scale factor is rounded up, converted with UIUtils.dpToPx
            // and rounded up again; a picture 24 units wide gives ceil(44.88) = 45 before
            // conversion.
            return mPicture != null ? (int) Math.ceil(UIUtils.dpToPx((float) Math.ceil(mPicture.getWidth() * mScaleFactor), Application.get())) : 0;
        }

        @Override
        public int getIntrinsicHeight() {
            return mPicture != null ? (int) Math.ceil(UIUtils.dpToPx((float) Math.ceil(mPicture.getHeight() * mScaleFactor), Application.get())) : 0;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // Only invalidates; the bitmap is rebuilt lazily on the next draw.
            invalidateSelf();
        }

        public float getScaleFactor() {
            return mScaleFactor;
        }

        /**
         * Does not invalidate; the new factor is used when the intrinsic size is next read.
         */
        public void setScaleFactor(float scaleFactor) {
            mScaleFactor = scaleFactor;
        }

        public String getIconName() {
            return mIconName;
        }

        public UIUtils.ScaleType getScaleType() {
            return mScaleType;
        }

        public void setScaleType(UIUtils.ScaleType scaleType) {
            if (mScaleType != scaleType) {
                mScaleType = scaleType;
                invalidateSelf();
            }
        }
    }

    /**
     * Placeholder with no Picture that draws a plain filled rectangle with its own paint instead
     * of a cached bitmap.
     */
    private final static class NotFoundDrawable extends IconDrawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public NotFoundDrawable() {
            super(null, null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xff00ffff);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRect(getBounds(), mPaint);
        }

        @Override
        public void setAlpha(int i) {
            mPaint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // A 36 dp square, since the height returns the same value.
            return UIUtils.dpToPxi(36, Application.get());
        }

        @Override
        public int getIntrinsicHeight() {
            return getIntrinsicWidth();
        }
    }
}
