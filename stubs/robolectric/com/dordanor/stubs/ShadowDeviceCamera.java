/*
 * Stand-in for the camera device, which does not exist here: on top of Robolectric's ShadowCamera it
 * has one back camera, its autofocus succeeds, and takePicture hands over the bytes of the JPEG named
 * by the system property dordanor.camera.picture (the pom points it at stubs/camera/page.jpg, a
 * page with two photos on it). Callbacks come on the main looper, after the call, as a device's do.
 */
package com.dordanor.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    @RealObject
    private Camera mCamera;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus()) invokeAutoFocusCallback(true, mCamera);
            }
        });
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        final byte[] picture;
        try {
            picture = Files.readAllBytes(Paths.get(System.getProperty("dordanor.camera.picture")));
        } catch (IOException e) {
            throw new RuntimeException("takePicture failed", e);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (jpeg != null) jpeg.onPictureTaken(picture, mCamera);
            }
        });
    }
}
