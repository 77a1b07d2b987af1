/*
 * Stand-in for the OpenCV natives of Core/OpenCV, done with Android's own graphics (real pixels under
 * graphicsMode=NATIVE): scaling, the perspective warp by its 3x3 matrix, the perspective-corrected
 * ratio of a quad and an unsharp mask.
 */
package com.dordanor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dordanor.Core.OpenCV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OpenCV.class)
public class ShadowOpenCV {
    private static Paint paint(int interpolation) {
        return new Paint(interpolation == OpenCV.Interpolation.NEAREST.ordinal() ? 0 : Paint.FILTER_BITMAP_FLAG);
    }

    @Implementation
    protected static void createScaledBitmap(Bitmap src, Bitmap dst, int interpolation) {
        Matrix m = new Matrix();
        m.setScale((float) dst.getWidth() / src.getWidth(), (float) dst.getHeight() / src.getHeight());
        new Canvas(dst).drawBitmap(src, m, paint(interpolation));
    }

    /**
     * The matrix maps a pixel of dst to its place in src, row by row.
     */
    @Implementation
    protected static boolean wrapPerspective(Bitmap src, Bitmap dst, float[] matrix, int interpolation) {
        Matrix dstToSrc = new Matrix();
        dstToSrc.setValues(matrix);
        Matrix srcToDst = new Matrix();
        if (!dstToSrc.invert(srcToDst)) {
            return false;
        }
        new Canvas(dst).drawBitmap(src, srcToDst, paint(interpolation));
        return true;
    }

    /**
     * Width over height of the rectangle whose picture the quad is (points x,y top-left, top-right,
     * bottom-right, bottom-left): the mean of its opposite sides.
     */
    @Implementation
    public static double perspectiveCorrectedRatio(double[] points, int sx, double dx, double dy) {
        double top = Math.hypot(points[2] - points[0], points[3] - points[1]);
        double bottom = Math.hypot(points[4] - points[6], points[5] - points[7]);
        double left = Math.hypot(points[6] - points[0], points[7] - points[1]);
        double right = Math.hypot(points[4] - points[2], points[5] - points[3]);
        return left + right > 0 ? (top + bottom) / (left + right) : 0;
    }

    /**
     * Adds sigmaPercents percent of the difference to a 3x3 blur.
     */
    @Implementation
    public static void unsharpMask(Bitmap src, int sigmaPercents) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = in[y * w + x];
                int result = c & 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int sum = 0, n = 0;
                    for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
                        for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                            sum += (in[yy * w + xx] >> shift) & 0xFF;
                            n++;
                        }
                    }
                    int v = (c >> shift) & 0xFF;
                    v += (v - sum / n) * sigmaPercents / 100;
                    result |= Math.max(0, Math.min(255, v)) << shift;
                }
                out[y * w + x] = result;
            }
        }
        src.setPixels(out, 0, w, 0, 0, w, h);
    }
}
