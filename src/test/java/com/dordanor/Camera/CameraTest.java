/*
 * Robolectric tests of the camera screen opened from My Albums: a shot saved and turned into
 * photos on the album screen, a failed write, and the flash mode kept across pause and resume.
 * Setup grants the camera permission, starts the app past onboarding, lets frames draw so the
 * album list lays out, and touches the list's camera tile; each test then drives the
 * CameraController on top of the stack. Results are checked only after settle or the polling in
 * done, which let the main looper and other threads run.
 */
package com.dordanor.Camera;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.dordanor.Album.AlbumController;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.MyAlbums.ViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * android.hardware.Camera, read in the flash test, is the deprecated camera API.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private MainActivity mActivity;
    private CameraController mCamera;

    @Before
    public void openCameraForNewAlbum() throws Exception {
        // Granted on the application before start; the tests never answer a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mActivity = MainActivityTest.startAfterOnboarding();
        // Five drawn frames let the RecyclerView lay out; before layout it may have no child views
        // for the loop to find.
        MainActivityTest.frames(mActivity, 5);
        RecyclerView list = (RecyclerView) mActivity.getMyAlbumsController().getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child whose view type is TYPE_CAMERA is touched; the rest are passed over.
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == ViewHolder.TYPE_CAMERA)
                MainActivityTest.touch(mActivity, list.getChildAt(i));
        }
        settle();
        mCamera = (CameraController) mActivity.getControllerStack().getTopController();
        // Fails early when setup never reached a camera screen with a ready texture for its
        // preview.
        assertTrue(mCamera.getLiveView().getTextureView().isAvailable());
    }

    /**
     * Forty rounds of 50 ms looper time plus a 10 ms real sleep: 2 s of posted work.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * The up event's time is the uptime after settle, so the shutter sees a held press lasting as
     * long as settle took, not a quick tap.
     */
    private void pressAndHoldShutter() throws InterruptedException {
        ShutterButton shutter = mCamera.getLiveView().getBottomStrip().getCaptureButton();
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    private File[] shots(File album) {
        return album.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only names made of digits plus .jpg count, so thumbnails such as 1000_thumb.jpg
                // and the .tmp entry are left out.
                return name.matches("\\d+\\.jpg");
            }
        });
    }

    private AlbumController done() throws InterruptedException {
        MainActivityTest.touch(mActivity, mCamera.getLiveView().getDoneButton());
        // Polls up to 20 settle rounds, about 40 s of looper time, and stops as soon as the album
        // screen is on top.
        for (int i = 0; i < 20 && !(mActivity.getControllerStack().getTopController() instanceof AlbumController); i++)
            settle();
        // If the album screen never came up this cast throws.
        return (AlbumController) mActivity.getControllerStack().getTopController();
    }

    @Test
    public void aShotEndsAsPhotosInTheAlbumScreenWhichAddsMore() throws Exception {
        pressAndHoldShutter();
        File album = ReflectionHelpers.<File>getField(mCamera, "mAlbumFile");
        assertEquals(1, shots(album).length);
        assertNotNull(ReflectionHelpers.getField(mCamera.getLiveView().getBottomStrip().getSavedPictureView(), "mPicture"));

        AlbumController screen = done();
        assertEquals(album, screen.getAlbum().getFile());
        // The single shot yields two quads.
        assertEquals(2, screen.getAlbum().getQuads().size());
        assertTrue(new File(screen.getAlbum().getQuads().get(0).getExtractedFile()).exists());

        // The grid's camera tile, after the photos, adds a shot; Done leads back to this screen.
        MainActivityTest.touch(mActivity, screen.getAlbumView().getGridView().getItemViewAtPosition(2));
        mCamera = (CameraController) mActivity.getControllerStack().getTopController();
        settle();
        pressAndHoldShutter();
        assertSame(screen, done());
        // The second shot adds two more quads to the same album.
        assertEquals(4, screen.getAlbum().getQuads().size());
        MainActivityTest.touch(mActivity, screen.getAlbumView().getHeaderView().getBackButton());
        assertSame(mActivity.getMyAlbumsController(), mActivity.getControllerStack().getTopController());
    }

    @Test
    public void aFailedWriteReportsAnError() throws Exception {
        File album = ReflectionHelpers.<File>getField(mCamera, "mAlbumFile");
        // The temporary folder the picture is first written into cannot be made.
        assertTrue(new File(album, ".tmp").createNewFile());
        pressAndHoldShutter();
        assertEquals(0, shots(album).length);
        assertEquals("The picture could not be saved", ShadowToast.getTextOfLatestToast());
        // With no shot saved, Done stays disabled.
        assertFalse(mCamera.getLiveView().getDoneButton().isEnabled());
    }

    @Test
    public void flashStaysOnWhenTheCameraReopens() throws Exception {
        mCamera.getLiveView().getBottomStrip().getFlashButton().performClick();
        mCamera.onPause();
        mCamera.onResume();
        settle();
        // Reads the Camera held inside the private mSnapshotTaker, so the mode checked is the one
        // on the reopened camera.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(mCamera, "mSnapshotTaker"), "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }
}
