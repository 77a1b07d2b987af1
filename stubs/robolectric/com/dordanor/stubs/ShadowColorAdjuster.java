/*
 * Stand-in for the colour natives of Core/ColorAdjuster, done in Java on the bitmap's pixels: the
 * neutral reset, auto exposure and contrast from the luminance histogram (its darkest and brightest
 * percent), and the apply of every adjustment, channel values running from 0 to 1.
 */
package com.dordanor.stubs;

import android.graphics.Bitmap;

import com.dordanor.Core.ColorAdjuster;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashMap;
import java.util.Map;

@Implements(ColorAdjuster.class)
public class ShadowColorAdjuster {
    private static final Map<Long, Bitmap> sLocked = new HashMap<>();
    private static long sNextHandle = 1;

    @RealObject
    private ColorAdjuster mReal;

    @Implementation
    protected static void _setupNative() {
    }

    @Implementation
    public static int getMaxCurvesControlPoints() {
        return 16;
    }

    @Implementation
    public long lockBitmap(Bitmap bitmap) {
        synchronized (sLocked) {
            sLocked.put(sNextHandle, bitmap);
            return sNextHandle++;
        }
    }

    @Implementation
    public boolean unlockBitmap(long bitmapData) {
        synchronized (sLocked) {
            return sLocked.remove(bitmapData) != null;
        }
    }

    private static Bitmap locked(long bitmapData) {
        synchronized (sLocked) {
            return sLocked.get(bitmapData);
        }
    }

    @Implementation
    public void reset() {
        ColorAdjuster a = mReal;
        a.Contrast = 0; a.Brightness = 0; a.RangeStart = 0; a.RangeEnd = 1; a.Gamma = 1;
        a.Highlights = 0; a.Shadows = 0; a.Saturation = 1; a.WhiteBalance = 0; a.Tint = 0; a.Vibrance = 0;
        a.AutoBrightness = 0; a.AutoContrast = 0; a.AutoLevel = 0; a.AutoTintLevel = 0;
        a.AutoTint = new ColorAdjuster.RGBAColor();
        a.OffsetRed = 0; a.OffsetGreen = 0; a.OffsetBlue = 0;
        a.CurvesControlPoints.setSize(0);
        for (ColorAdjuster.CurvesControlPoints c : a.CurvesControlPointsRGB) c.setSize(0);
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    /**
     * AutoBrightness gets the darkest percent's level and AutoContrast the headroom above the
     * brightest percent.
     */
    @Implementation
    public boolean calcAutoExposureAndContrast(long bitmapData) {
        Bitmap b = locked(bitmapData);
        if (b == null) return false;
        int[] histogram = new int[256];
        int[] p = pixels(b);
        for (int c : p) {
            histogram[(((c >> 16) & 0xFF) * 30 + ((c >> 8) & 0xFF) * 59 + (c & 0xFF) * 11) / 100]++;
        }
        int cut = p.length / 100, lo = 0, hi = 255;
        for (int n = 0; lo < 255 && (n += histogram[lo]) <= cut; lo++) ;
        for (int n = 0; hi > 0 && (n += histogram[hi]) <= cut; hi--) ;
        mReal.AutoBrightness = lo / 255.0;
        mReal.AutoContrast = hi > lo ? 1 - hi / 255.0 : 0;
        return true;
    }

    private static double curve(ColorAdjuster.CurvesControlPoints points, double v) {
        if (points.size() < 2) return v;
        for (int i = 1; i < points.size(); i++) {
            ColorAdjuster.Point a = points.get(i - 1), b = points.get(i);
            if (v <= b.x || i == points.size() - 1) {
                return b.x > a.x ? a.y + (v - a.x) * (b.y - a.y) / (b.x - a.x) : b.y;
            }
        }
        return v;
    }

    @Implementation
    protected boolean apply(long bitmapData, boolean localThumb) {
        Bitmap b = locked(bitmapData);
        if (b == null) return false;
        ColorAdjuster a = mReal;
        int[] p = pixels(b);
        double lo = a.AutoLevel * a.AutoBrightness;
        double span = Math.max(0.01, 1 - a.AutoLevel * (a.AutoBrightness + a.AutoContrast));
        double[] tint = { a.AutoTint.r, a.AutoTint.g, a.AutoTint.b };
        double[] offset = { a.OffsetRed, a.OffsetGreen, a.OffsetBlue };
        double[] balance = { 1 + a.WhiteBalance, 1 - a.Tint, 1 - a.WhiteBalance };
        double[] c = new double[3];
        for (int i = 0; i < p.length; i++) {
            for (int k = 0; k < 3; k++) {
                double v = ((p[i] >> (16 - 8 * k)) & 0xFF) / 255.0;
                v -= a.AutoTintLevel * tint[k];
                v = (v - lo) / span;
                v = a.RangeStart + v * (a.RangeEnd - a.RangeStart);
                v = (v - 0.5) * (1 + a.Contrast) + 0.5 + a.Brightness;
                v += a.Shadows * (1 - v) * (1 - v) * v - a.Highlights * v * v * (1 - v);
                v = Math.pow(Math.max(0, v), 1 / Math.max(0.01, a.Gamma));
                v = curve(a.CurvesControlPointsRGB[k], curve(a.CurvesControlPoints, v));
                c[k] = v * balance[k] + offset[k];
            }
            double l = c[0] * 0.3 + c[1] * 0.59 + c[2] * 0.11;
            double chroma = Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]));
            double saturation = a.Saturation + a.Vibrance * (1 - Math.min(1, chroma));
            int argb = p[i] & 0xFF000000;
            for (int k = 0; k < 3; k++) {
                double v = l + (c[k] - l) * saturation;
                argb |= (int) Math.round(Math.max(0, Math.min(1, v)) * 255) << (16 - 8 * k);
            }
            p[i] = argb;
        }
        b.setPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return true;
    }
}
