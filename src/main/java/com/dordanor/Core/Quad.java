package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

/**
 * A photo's four corners on its shot, in pixels of the upright shot thumbnail: x1,y1 top-left,
 * x2,y2 top-right, x3,y3 bottom-right, x4,y4 bottom-left.
 */
public class Quad implements Cloneable
{
    /**
     * The long edge of a shot thumbnail; a smaller shot keeps its size.
     */
    public static final int SHOT_THUMB_SIZE = 1024;
    public static final int THUMB_SIZE = 512;
    public static final int THUMB2_SIZE = 256;
    public static final int JPEG_QUALITY = 90;

    public static final class Size
    {
        public float width;
        public float height;

        public Size(float width, float height)
        {
            this.width = width;
            this.height = height;
        }
    }

    public int x1, y1, x2, y2, x3, y3, x4, y4;

    public Quad()
    {
    }

    /**
     * Reads the corners as the quads file stores them: X1,Y1 X2,Y2 _X2,_Y2 _X1,_Y1.
     */
    public void setNSDictionary(@NonNull NSDictionary dic)
    {
        x1 = ((NSNumber)dic.get("X1")).intValue();
        y1 = ((NSNumber)dic.get("Y1")).intValue();
        x2 = ((NSNumber)dic.get("X2")).intValue();
        y2 = ((NSNumber)dic.get("Y2")).intValue();
        x3 = ((NSNumber)dic.get("_X2")).intValue();
        y3 = ((NSNumber)dic.get("_Y2")).intValue();
        x4 = ((NSNumber)dic.get("_X1")).intValue();
        y4 = ((NSNumber)dic.get("_Y1")).intValue();
    }

    /**
     * Names the photo's files after its corners, so they keep their names when another photo of
     * the same shot is deleted and its index changes.
     */
    @NonNull
    public String getExtractedShotSuffix()
    {
        return String.format("_%d_%d_%d_%d", x1, y1, x3, y3);
    }

    private float[] points(float scale)
    {
        return new float[] { x1 * scale, y1 * scale, x2 * scale, y2 * scale, x3 * scale, y3 * scale, x4 * scale, y4 * scale };
    }

    /**
     * The photo's size once its perspective is undone, in the units of the quad, for a shot of
     * width x height; a rotation of 90 or 270 swaps the sides.
     */
    @NonNull
    public Size perspectiveCorrectedSize(int width, int height, int rotation)
    {
        return correctedSize(points(1), width, height, rotation);
    }

    private static Size correctedSize(float[] p, int width, int height, int rotation)
    {
        double[] points = new double[p.length];
        for(int i = 0; i < p.length; i++)
            points[i] = p[i];

        float w = Math.max((float)Math.hypot(p[2] - p[0], p[3] - p[1]), (float)Math.hypot(p[4] - p[6], p[5] - p[7]));
        double ratio = OpenCV.perspectiveCorrectedRatio(points, 4, width / 2.0, height / 2.0);
        float h = ratio > 0 ? (float)(w / ratio) : Math.max((float)Math.hypot(p[6] - p[0], p[7] - p[1]), (float)Math.hypot(p[4] - p[2], p[5] - p[3]));

        return isSideways(rotation) ? new Size(h, w) : new Size(w, h);
    }

    private static boolean isSideways(int rotation)
    {
        return ((rotation % 360 + 360) % 360) % 180 == 90;
    }

    /**
     * Cuts the photo out of an upright shot whose pixels are scale times the quad's units, undoes
     * its perspective and turns it by rotation degrees.
     */
    private Bitmap warp(@NonNull Bitmap shot, float scale, int rotation)
    {
        float[] p = points(scale);
        Size size = correctedSize(p, shot.getWidth(), shot.getHeight(), 0);
        int w = Math.max(1, Math.round(size.width));
        int h = Math.max(1, Math.round(size.height));

        Matrix m = new Matrix();
        m.setPolyToPoly(new float[] { 0, 0, w, 0, w, h, 0, h }, 0, p, 0, 4);
        float[] values = new float[9];
        m.getValues(values);

        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        OpenCV.wrapPerspective(shot, photo, values);

        if(rotation % 360 == 0)
            return photo;

        Matrix r = new Matrix();
        r.setRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(photo, 0, 0, w, h, r, true);
        photo.recycle();
        return turned;
    }

    private static void adjustColors(@NonNull Bitmap bitmap, @Nullable ColorAdjuster adjuster)
    {
        if(adjuster == null)
            return;

        long data = adjuster.lockBitmap(bitmap);
        adjuster.calcAutoExposureAndContrast(data);
        adjuster.apply(data);
        adjuster.unlockBitmap(data);
    }

    private static Bitmap upright(@NonNull Bitmap shot, int exifOrientation)
    {
        boolean sideways = exifOrientation >= 5 && exifOrientation <= 8;
        return Algo.createScaledBitmap(shot, sideways ? shot.getHeight() : shot.getWidth(),
                sideways ? shot.getWidth() : shot.getHeight(), exifOrientation, true);
    }

    private static Bitmap fit(@NonNull Bitmap bitmap, int longEdge)
    {
        float scale = (float)longEdge / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if(scale >= 1)
            return bitmap;

        return OpenCV.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), OpenCV.Interpolation.AREA);
    }

    /**
     * A small preview of the photo from its shot thumbnail (the quad's own units), turned upright
     * first by its EXIF orientation, filtered and at most size pixels on its long edge; a positive
     * sharpen unsharp-masks it by that percentage.
     */
    public Bitmap cropFromBitmap(@NonNull Bitmap shotThumb, int exifOrientation, @Nullable ColorAdjuster adjuster, int rotation, int size, int sharpen)
    {
        Bitmap photo = fit(warp(upright(shotThumb, exifOrientation), 1, rotation), size);
        adjustColors(photo, adjuster);
        if(sharpen > 0)
            OpenCV.unsharpMask(photo, sharpen);

        return photo;
    }

    /**
     * Cuts the photo out of the full-size shot and writes its three files: thumbPath names the
     * "_thumb.jpg" one, the full size and "_thumb2.jpg" lie beside it. The full-size photo is
     * returned when asked, else recycled.
     */
    @Nullable
    public Bitmap cropAndSaveAllSizes(@NonNull Bitmap shot, int exifOrientation, @Nullable ColorAdjuster adjuster, int rotation, @NonNull String thumbPath, boolean returnBitmap)
    {
        Bitmap upright = upright(shot, exifOrientation);

        // The quad's units are those of the shot's thumbnail.
        int longEdge = Math.max(upright.getWidth(), upright.getHeight());
        float scale = (float)longEdge / Math.min(SHOT_THUMB_SIZE, longEdge);

        Bitmap photo = warp(upright, scale, rotation);
        if(upright != shot)
            upright.recycle();
        adjustColors(photo, adjuster);

        String base = thumbPath.substring(0, thumbPath.lastIndexOf("_thumb.jpg"));
        TurboJpeg.encodeFile(photo, base + ".jpg", JPEG_QUALITY);

        Bitmap thumb = fit(photo, THUMB_SIZE);
        TurboJpeg.encodeFile(thumb, base + "_thumb.jpg", JPEG_QUALITY);
        Bitmap thumb2 = fit(thumb, THUMB2_SIZE);
        TurboJpeg.encodeFile(thumb2, base + "_thumb2.jpg", JPEG_QUALITY);

        if(thumb2 != thumb)
            thumb2.recycle();
        if(thumb != photo)
            thumb.recycle();

        if(returnBitmap)
            return photo;

        photo.recycle();
        return null;
    }

    @Override
    public Quad clone() throws CloneNotSupportedException
    {
        return (Quad)super.clone();
    }
}
