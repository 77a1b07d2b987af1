/*
 * Static helpers for Android views: placing a rect, drawable or measured view inside a bounding
 * box, dp conversion, sampled and EXIF-aware bitmap decoding, color blending, system-bar window
 * flags and sizes, breadth-first view search, and rasterizing or downloading images. scaleInRect
 * does all the placement arithmetic. The Drawable overload and rasterizeDrawable borrow scratch
 * Rect objects from one static pool and hand them back before returning. Decoding runs in two
 * passes through calculateInSampleSize, and createScaledBitmapFromPath also reads the EXIF
 * orientation before passing the sampled bitmap to Algo.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dordanor.BaseActivity;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.ObjectPool;
import com.dordanor.Utilities.Promise;
import com.dordanor.base.R;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public final class UIUtils {

    // *********************************************************************************************
    // public static final declarations
    // *********************************************************************************************

    public static final int BARS_TRANSPARENT = 0x1 << 2;

    /**
     * Scratch Rect instances for the Drawable overload of scaleInRect and for rasterizeDrawable;
     * each rect acquired in those methods is released before the method returns.
     */
    private static ObjectPool<Rect> sRectObjectPool = new ObjectPool<>(new ObjectPool.SimpleConstructor<>(Rect.class));

    public static final int STATUS_OPAQUE = 0;
    /**
     * The OPAQUE values are zero, so ORing them in has no effect; the TRANSLUCENT bits map to the
     * window's translucent status and navigation flags.
     */
    public static final int STATUS_TRANSLUCENT = 0x1 << 0;
    public static final int NAV_OPAQUE = 0;
    public static final int NAV_TRANSLUCENT = 0x1 << 1;


    // *********************************************************************************************
    // public declarations
    // *********************************************************************************************

    public interface BFSCondition {
        /**
         * BFS calls this on each visited view, and first with the root even when that root is
         * null, so implementations must accept null.
         */
        boolean matches(@Nullable View v);
    }

    public enum ScaleType {
        Center, // keep rect size and center it inside the view
        AspectFill, // keep aspect ratio and fill the complete view; center it the view
        AspectFit, // keep aspect ratio but ensure to fit in the view completely;  center it the view
        TopLeft, // keep rect size and place it at the one side of the view's edges
        /**
         * TopRight, BottomLeft and BottomRight keep the rect size and pin it to the named corner
         * of the bounds.
         */
        TopRight,
        BottomLeft,
        BottomRight,
        Fill // resize rect, can destroy rect's dimensions ratio
    }


    // *********************************************************************************************
    // public static methods
    // *********************************************************************************************

    public static void scaleInRect(int l, int t, int r, int b, @NonNull Drawable d, @NonNull ScaleType type) {
        // Fits the drawable's intrinsic size into the bounds l,t,r,b and writes the result to its
        // bounds. setBounds copies the values out of the pooled Rect, so the rect can go back to
        // the pool straight after.
        Rect rect = sRectObjectPool.acquire();
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        scaleInRect(l, t, r, b, rect, type);
        d.setBounds(rect);
        sRectObjectPool.release(rect);
    }

    /**
     * Rewrites rect in place to the placement of a box of its size inside the bounds l,t,r,b. The
     * aspect cases divide by the rect's width and height, so those should be non-zero. Results may
     * extend past the bounds, as with AspectFill or any unscaled rect larger than the bounds,
     * giving negative offsets.
     */
    public static void scaleInRect(int l, int t, int r, int b, @NonNull Rect rect, @NonNull ScaleType type) {
        int w = rect.width(), h = rect.height();
        float ratio;
        int x, y, dw, dh;
        boolean center;
        switch (type) {

            case AspectFill:
                // For a wider-than-tall target, first match the width; if the scaled height then
                // falls short, match the height instead so both sides are covered. Example: bounds
                // 200x100, rect 100x100: ratio 2, height 200 is not below 100, so the result is
                // 200x200 centered at (0,-50,200,150).
                if (r-l > b-t) { // landscape
                    ratio = (float)(r-l)/w;
                    if (Math.round(ratio * h) < b-t)
                        ratio = (float)(b-t)/h;
                } else { // portrait or square
                    ratio = (float)(b-t)/h;
                    if (Math.round(ratio * w) < r-l)
                        ratio = (float)(r-l)/w;
                }
                dw =  Math.round(w * ratio);
                dh = Math.round(h * ratio);
                x = l; y = t;
                center = true;
                break;

            case AspectFit:
                // Mirror of AspectFill: match the shorter target side, then shrink to the other
                // side if the scaled size would overflow. Example: bounds 200x100, rect 100x100:
                // ratio 1, width 100 fits in 200, so the result is 100x100 at (50,0,150,100).
                if (r-l > b-t) { // landscape
                    ratio = (float)(b-t)/h;
                    if (Math.round(ratio * w) > r-l)
                        ratio = (float)(r-l)/w;
                } else { // portrait or square
                    ratio = (float)(r-l)/w;
                    if (Math.round(ratio * h) > b-t)
                        ratio = (float)(b-t)/h;
                }
                dw =  Math.round(w * ratio);
                dh = Math.round(h * ratio);
                x = l; y = t;
                center = true;
                break;

            case TopLeft:
                dw = w; dh = h;
                x = l; y = t;
                center = false;
                break;

            case TopRight:
                dw = w; dh = h;
                x = r - dw; y = t;
                center = false;
                break;

            case BottomLeft:
                dw = w; dh = h;
                x = l; y = b - dh;
                center = false;
                break;

            case BottomRight:
                dw = w; dh = h;
                x = r - dw; y = b - dh;
                center = false;
                break;

            case Fill:
                dw = r-l; dh = b-t;
                x = l; y = t;
                center = false;
                break;

            // Center and any other value keep the rect size and go on to the centering step.
            default: // center
                x = l; y = t;
                dw = w; dh = h;
                center = true;
                break;
        }

        // Integer halving truncates, so an odd leftover puts the extra pixel on the right or
        // bottom; a box larger than the bounds gets a negative offset.
        if (center) {
            x = l + (r - l - dw) / 2;
            y = t + (b - t - dh) / 2;
        }

        rect.set(x, y, x + dw, y + dh);
    }

    /**
     * Uses the measured size, so the view must have been measured first. Example: bounds
     * 0,0,300,200 and a 100x50 measured view lay it out at (100,75,200,125).
     */
    public static void layoutCenterInRect(int l, int t, int r, int b, @NonNull View v) {
        int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
        int x, y;
        x = l + (r - l - w) / 2;
        y = t + (b - t - h) / 2;
        v.layout(x, y, x + w, y + h);
    }

    /**
     * Centers the view within the parent's current width and height, in the parent's own
     * coordinates; the parent must already be laid out and be a View.
     */
    public static void layoutCenterInParent(@NonNull View v) {
        View parent = (View)v.getParent();
        layoutCenterInRect(0, 0, parent.getWidth(), parent.getHeight(), v);
    }

    public static float dpToPx(float dpValue, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Rounded to the nearest whole pixel, e.g. 24dp at density 1.5 gives 36.
     */
    public static int dpToPxi(float dpValue, Context context) {
        return Math.round(dpToPx(dpValue, context));
    }

    /**
     * Counts both the large and xlarge screen-size classes as tablets, because the masked size
     * value is compared with >=.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The first decode only fills outWidth and outHeight; the second decodes pixels at the
     * power-of-two sample size chosen from them. Returns null when the file can't be decoded.
     */
    @Nullable
    public static Bitmap decodeSampledBitmapFromPath(@NonNull String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Nullable
    public static Bitmap decodeSampledBitmapFromResource(@NonNull Context context, int r, int reqWidth, int reqHeight) {
        Resources res = context.getResources();
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, r, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, r, options);
    }

    /**
     * Returns 1 when the image already fits. Otherwise it doubles the factor while both
     * half-dimensions divided by it stay above the request. Example: a 4000x3000 image with
     * request 1000x750 has halves 2000x1500; factor 1 passes, so it becomes 2; 2000/2 is not above
     * 1000, so 2 is returned and the decode is 2000x1500, never smaller than the request.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight)
                    && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Nullable
    public static Bitmap createScaledBitmapFromPath(@NonNull String imagePath, int dstWidth, int dstHeight) {
        Bitmap bm, result = null;
        Matrix m = new Matrix();

        // An unreadable or missing EXIF header leaves the orientation as normal instead of failing
        // the load.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {}

        bm = decodeSampledBitmapFromPath(imagePath, dstWidth, dstHeight);
        if (bm != null) {
            result = Algo.createScaledBitmap(bm, dstWidth, dstHeight, orientation, false);
            // Algo.createScaledBitmap may return its input, so the sampled bitmap is recycled only
            // when a distinct bitmap came back.
            if (result != bm)
                bm.recycle();
        }
        return result;
    }

    @Nullable
    public static Bitmap createScaledBitmapFromPath(@NonNull String imagePath, int edgeSize) {
        return createScaledBitmapFromPath(imagePath, edgeSize, edgeSize);
    }

    @Nullable
    public static Drawable getTintedDrawable(int resId, Context context, @ColorInt int color) {
        // mutate gives this drawable its own state, so the tint doesn't change other drawables
        // loaded from the same resource.
        Drawable d = context.getResources().getDrawable(resId, null).mutate();
        d.setTint(color);
        return d;
    }

    @ColorInt
    public static int blendColors(@ColorInt int color1, @ColorInt int color2, float ratio) {
        // ratio weighs color1 and 1 - ratio weighs color2 in each channel, and the cast truncates.
        // Example: red 255 against red 0 at ratio 0.25 gives 63.75, stored as 63.
        int a = (int)(Color.alpha(color1) * ratio + Color.alpha(color2) * (1 - ratio));
        int r = (int)(Color.red(color1) * ratio + Color.red(color2) * (1 - ratio));
        int g = (int)(Color.green(color1) * ratio + Color.green(color2) * (1 - ratio));
        int b = (int)(Color.blue(color1) * ratio + Color.blue(color2) * (1 - ratio));
        return Color.argb(a, r, g, b);
    }

    /**
     * Create a view to used as gradient item
     *
     * @param context The Android context (for instantiation)
     * @param gradientDirection Gradient direction (vertical, horizontal) and order
     * @param gradientColors Start and ending colors of the gradient
     * @return Gradient view
     */
    public static View createLinearGradientView(@NonNull Context context, @NonNull GradientDrawable.Orientation gradientDirection, @NonNull @ColorInt  int[] gradientColors) {
        View v = new View(context);
        final GradientDrawable grad = new GradientDrawable(gradientDirection, gradientColors);
        v.setBackground(grad);
        v.setWillNotDraw(true);
        return v;
    }

    /**
     * Returns 0 when the activity reports no soft navigation or the system dimension isn't found.
     * In landscape, tablets read the landscape height resource, while other devices read
     * navigation_bar_width.
     */
    public static int getNavBarHeight(BaseActivity activity)
    {
        int result = 0;
        if(activity.getHasSoftNav())
        {
            Resources resources = activity.getResources();
            int orientation = resources.getConfiguration().orientation;
            int resourceId;
            if (isTablet(activity)) {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            }
            else {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }

        }
        return result;
    }

    @Nullable
    public static Window getWindowForView(@Nullable View v) {
        // Null when the view is null or its context is not itself an Activity, such as a context
        // wrapper.
        Window w = null;
        if (v != null) {
            Context c = v.getContext();
            if (c != null && c instanceof Activity)
                w = ((Activity)c).getWindow();
        }
        return w;
    }

    /**
     * Returns 0 when the view is null or its background is not a ColorDrawable, e.g. a gradient.
     */
    public static int getBackgroundColor(@Nullable View v) {
        int color = 0;
        if (v != null) {
            Drawable d = v.getBackground();
            if (d != null && d instanceof ColorDrawable)
                color = ((ColorDrawable)d).getColor();
        }
        return color;
    }

    /**
     * opts combines the STATUS_, NAV_ and BARS_ flags. setFlags with the two translucent flags as
     * its mask clears whichever is not requested and sets the requested ones. Example:
     * BARS_TRANSPARENT alone adds the no-limits and bar-background flags and clears both
     * translucent flags.
     */
    public static void setBarsAppearance(@NonNull Window w, int opts) {
        int set = 0, clear = 0;
        if ((opts & STATUS_TRANSLUCENT) != 0)
            set |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if ((opts & NAV_TRANSLUCENT) != 0)
            set |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        if ((opts & BARS_TRANSPARENT) != 0)
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        else
            w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setFlags(set, clear | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

    }

    public static void makeClickable(View v) {
        // Resolves the theme's selectable item background. If the attribute doesn't resolve, the
        // id is 0 and setBackgroundResource(0) removes the background. The TypedArray is recycled
        // only after its value has been read.
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = v.getContext().obtainStyledAttributes(attrs);

        int backgroundResource = typedArray.getResourceId(0, 0);

        v.setBackgroundResource(backgroundResource);
        v.setClickable(true);

        typedArray.recycle();
    }

    /**
     * Views are tested level by level, children in index order, so the shallowest match is
     * returned, or null if none matches. Only ViewGroup children are expanded.
     */
    public static View BFS(@Nullable View root, @NonNull UIUtils.BFSCondition condition) {
        if (condition == null)
            return null;

        if (condition.matches(root))
            return root;

        Queue<View> q = new LinkedList<>();
        q.add(root);
        while (!q.isEmpty()) {
            View v = q.remove();
            if (condition.matches(v))
                return v;

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); ++i) {
                    View sv = vg.getChildAt(i);
                    q.add(sv);
                }
            }
        }
        return null;
    }

    public static void retainAnimatorTarget(@NonNull ObjectAnimator animator) {
        animator.addListener(new Animator.AnimatorListener() {

            // Captured when the listener is created and held strongly until the animation ends or
            // is cancelled, so the target stays reachable while it runs.
            private Object strongRef = animator.getTarget();

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) { strongRef = null; }

            @Override
            public void onAnimationCancel(Animator animation) { strongRef = null; }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    /**
     * Returns null unless w and h are both positive. The drawable is temporarily rebounded with
     * scaleInRect to draw into a new ARGB_8888 bitmap, and its previous bounds are then restored,
     * so callers see no change.
     */
    @Nullable
    public static Bitmap rasterizeDrawable(@NonNull Drawable d, int w, int h, @NonNull UIUtils.ScaleType scaleType) {
        Bitmap bmp = null;
        if (d != null && w > 0 && h > 0) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmp);
            Rect origBounds = sRectObjectPool.acquire();
            origBounds.set(d.getBounds());
            scaleInRect(0, 0, w, h, d, scaleType);
            d.draw(canvas);
            d.setBounds(origBounds);
            sRectObjectPool.release(origBounds);
        }
        return bmp;
    }

    /**
     * Blocks on the network read. Any failure, including a malformed URL or undecodable data,
     * returns null.
     */
    public static Bitmap getBitmapFromURL(String src)  {
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            InputStream in = url.openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (Exception ignored) {}
        return bitmap;
    }
    
    /**
     * Converts the HTML with Html.fromHtml inside a Promise and returns what waitResult gives.
     * Each img source is fetched as a URL; a failed fetch is logged and yields a null drawable for
     * that image.
     */
    public static Spanned htmlToSpanned(final String html) {
        
        return new Promise<Spanned>() {
            @Override
            protected Spanned execute() {
                return Html.fromHtml(html, new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        BitmapDrawable drawable = null;
                        try {
                            URL url = new URL(source);
                            Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
                            drawable = new BitmapDrawable(bmp);
                            // An image span takes its size from the bounds.
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        return drawable;
                    }
                }, null);
            }
        }.waitResult();
    }
}
