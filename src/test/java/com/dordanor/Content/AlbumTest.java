/*
 * Robolectric tests of albums. A made-up shot of two dark rectangles on a light page goes through
 * AlbumProcessor and must come back as two photos whose corners and sizes match the rectangles. A
 * quads file must read back the corners and shot it was saved with, and ColorAdjuster's white
 * balance must warm a grey bitmap. albumWithShot and process are public static so other test
 * classes can build an album with processed photos.
 */
package com.dordanor.Content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.dordanor.Camera.AlbumProcessor;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.ColorAdjuster;

import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /** left, top, right, bottom of the two photos on the test page */
    static final int[][] PHOTOS = { { 100, 100, 350, 300 }, { 450, 250, 700, 500 } };

    @Before
    public void startApp() {
        // Each test runs with the app started past onboarding.
        MainActivityTest.startAfterOnboarding();
    }

    /**
     * A new album holding one shot: two dark photos on a light page.
     */
    public static File albumWithShot() throws Exception {
        // A fresh, empty album folder from the default library.
        File album = Library.getDefault().newAlbumFile();
        // The 800×600 page holds both rectangles, which reach x 700 and y 500, with a margin on
        // every side.
        Bitmap page = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        // A light page with dark rectangles, the two regions the processing checks below expect to
        // be found.
        canvas.drawColor(0xFFF0EEE8);
        Paint paint = new Paint();
        paint.setColor(0xFF203040);
        canvas.drawRect(PHOTOS[0][0], PHOTOS[0][1], PHOTOS[0][2], PHOTOS[0][3], paint);
        paint.setColor(0xFF602020);
        canvas.drawRect(PHOTOS[1][0], PHOTOS[1][1], PHOTOS[1][2], PHOTOS[1][3], paint);
        // A shot file is named with digits plus .jpg; processing later writes 1000_thumb.jpg
        // beside it.
        try (OutputStream os = new FileOutputStream(new File(album, "1000.jpg"))) {
            page.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        return album;
    }

    /**
     * Runs the album through AlbumProcessor as the camera screen does and returns what it ends with.
     */
    public static Album process(File albumDir) throws Exception {
        // A one-element array lets the anonymous callback store its result, since captured locals
        // must be effectively final.
        final Album[] result = new Album[1];
        final List<String> progress = new ArrayList<>();
        AlbumProcessor processor = new AlbumProcessor(albumDir.getAbsolutePath(), new CloudUploader(), new AlbumProcessor.Callbacks() {
            @Override
            public void onProgress(String text) {
                progress.add(text);
            }

            @Override
            public void onTerminated(Album album) {
                result[0] = album;
            }
        });
        // Requests made before its worker is ready are dropped.
        for (int i = 0; i < 200 && !processor.hasPendingFixes(); i++) {
            processor.fixAlbum();
            Thread.sleep(5);
        }
        // Terminating after the fix is queued; onTerminated then delivers the resulting album.
        processor.terminate();
        // Up to 2000 rounds of 10 ms, about 20 s, idling the main looper each round so callbacks
        // posted there can run.
        for (int i = 0; i < 2000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result[0]);
        // The collected progress text is the failure message, so a failed check shows which stages
        // were reported.
        assertTrue(progress.toString(), progress.toString().contains("Detecting"));
        assertTrue(progress.toString(), progress.toString().contains("Cropping"));
        return result[0];
    }

    private static void assertNear(int expected, int actual) {
        // Allows 6 pixels either way: an expected 100 accepts 94 to 106.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 6);
    }

    @Test
    public void processingTurnsAShotIntoItsPhotos() throws Exception {
        File dir = albumWithShot();
        process(dir);

        Album album = Album.parseDirectory(dir);
        assertEquals(2, album.getQuads().size());
        for (int i = 0; i < 2; i++) {
            AnnotatedQuad q = album.getQuads().get(i);
            int[] r = PHOTOS[i];
            // Corners run top-left, top-right, bottom-right, bottom-left, so corner 2 takes the
            // right edge with the top and corner 4 the left edge with the bottom.
            assertNear(r[0], q.x1); assertNear(r[1], q.y1);
            assertNear(r[2], q.x2); assertNear(r[1], q.y2);
            assertNear(r[2], q.x3); assertNear(r[3], q.y3);
            assertNear(r[0], q.x4); assertNear(r[3], q.y4);
            assertTrue(new File(q.getExtractedFile()).exists());
            assertTrue(new File(q.getExtractedThumbFile()).exists());
            assertTrue(new File(q.getExtractedThumb2File()).exists());
            Bitmap photo = BitmapFactory.decodeFile(q.getExtractedFile());
            // The extracted photo matches its rectangle: 250×200 for the first, 250×250 for the
            // second.
            assertNear(r[2] - r[0], photo.getWidth());
            assertNear(r[3] - r[1], photo.getHeight());
        }
        // The shot's own thumbnail sits beside it in the album folder.
        assertTrue(new File(dir, "1000_thumb.jpg").exists());
    }

    @Test
    public void quadsFileKeepsEachCornerInItsSlot() throws Exception {
        File shot = new File(Library.getDefault().newAlbumFile(), "1.jpg");
        AnnotatedQuad q = new AnnotatedQuad();
        // Every coordinate differs, so swapping any two slots, or x with y, changes the string
        // checked below.
        q.x1 = 1; q.y1 = 2; q.x2 = 30; q.y2 = 4; q.x3 = 31; q.y3 = 40; q.x4 = 3; q.y4 = 41;
        q.setShotFile(shot);
        List<AnnotatedQuad> quads = new ArrayList<>();
        quads.add(q);
        // The quads file path is taken from the quad, after its shot file is set.
        File quadsFile = new File(q.getQuadFile());
        AnnotatedQuad.saveQuadsToFile(quadsFile, quads);

        List<AnnotatedQuad> read = new ArrayList<>();
        assertTrue(AnnotatedQuad.quadsFromFile(quadsFile, read, null));
        AnnotatedQuad r = read.get(0);
        assertEquals("1,2 30,4 31,40 3,41", r.x1 + "," + r.y1 + " " + r.x2 + "," + r.y2 + " " + r.x3 + "," + r.y3 + " " + r.x4 + "," + r.y4);
        assertEquals(shot, r.getShotFile());
    }

    @Test
    public void filterChangesPixels() {
        Bitmap grey = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);
        ColorAdjuster warm = new ColorAdjuster();
        // With white balance 0.25 the grey pixel is expected to gain red above 0x80 and lose blue
        // below it.
        warm.WhiteBalance = 0.25;
        // lockBitmap returns a handle that apply and unlockBitmap take; the pixel is read only
        // after unlocking.
        long data = warm.lockBitmap(grey);
        assertTrue(warm.apply(data));
        warm.unlockBitmap(data);

        int c = grey.getPixel(4, 4);
        // The pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(c), Color.red(c) > 0x80 && Color.blue(c) < 0x80);
        assertFalse(c == 0xFF808080);
    }
}
