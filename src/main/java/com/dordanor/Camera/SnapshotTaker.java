package com.dordanor.Camera;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;

import java.io.File;

/**
 * Base class for taking pictures using an Android camera.
 */
public abstract class SnapshotTaker {
    /**
     * The values returned match the camera facing constants in the comments, and the switch is
     * written so that BACK falls to the default branch.
     */
    public enum CameraPosition {
        FRONT,
        BACK,
        EXTERNAL;

        public int getFacing() {
            switch (this) {
                case FRONT: return 0; // FACING_FRONT
                default: return 1; // FACING_BACK
                case EXTERNAL: return 2; // FACING_EXTERNAL
            }
        }
    }

    public enum CameraError {
        /** There is a problem with the camera hardware or OS layer. */
        DEVICE,

        /** An error occurred when saving the picture to a storage. */
        SAVE
    }

    public interface Callbacks {
        /** Called when the user presses the shutter button. */
        void onShutterClick();

        /** Called when the camera preview is resized. */
        void onPreviewSizeChanged(int previewWidth, int previewHeight, int previewFps);

        /** Called when a new picture will be taken and a file is needed to store it. */
        @NonNull
        File newPictureFile();

        /** Called when image capture is triggered. */
        void onCaptureStarted();

        /** Called when the capture has ended. */
        void onCaptureEnded();

        /** Called when snapshot taking has ended. */
        void onSnapshotTaken(@NonNull File snapshot);

        /** Called when an error has occurred. */
        void onError(@NonNull CameraError e);
    }

    protected Handler mHandler = new Handler();
    protected Callbacks mCallbacks;
    /**
     * Starts at 1, so the camera is closed until the first resume() brings the count to 0.
     */
    private int mPauseCount = 1;
    private int mScreenRotation = 0;
    private boolean mFlashOn;
    protected int mDesiredPreviewWidth;
    protected int mDesiredPreviewHeight;

    @NonNull
    public static SnapshotTaker newSnapshotTaker(@NonNull TextureView textureView,
                                                 @NonNull Callbacks callbacks) {
        // The only concrete implementation returned is SnapshotTaker1.
        return new SnapshotTaker1(textureView, callbacks);
    }

    /**
     * textureView is not stored here; subclasses that need it must keep it themselves.
     */
    protected SnapshotTaker(@NonNull TextureView textureView, @NonNull Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract boolean open(int desiredWidth,
                                    int desiredHeight,
                                    CameraPosition cameraPosition);

    protected abstract void close(@Nullable CameraError error);

    public abstract boolean prepareCapture();
    public abstract boolean abortCapture();
    public abstract void takePicture();

    /** Calls to pause and resume nest; the camera is opened when the pause count drops to zero. */
    public void resume(int desiredWidth, int desiredHeight, CameraPosition position) {
        mDesiredPreviewWidth = desiredWidth;
        mDesiredPreviewHeight = desiredHeight;

        mPauseCount--;
        if (mPauseCount < 0) {
            // More resume() calls than pause() calls is a programming error, so it throws rather
            // than being ignored.
            throw new RuntimeException("Negative pause count: " + mPauseCount);
        } else if (mPauseCount == 0) {
            // The return value of open() is ignored. Failures are expected to be reported through
            // Callbacks.onError.
            open(desiredWidth, desiredHeight, position);
        }
    }

    public void pause() {
        // Only the first pause after a running state closes the camera. Nested pauses just
        // increase the count.
        if (1 == ++mPauseCount) {
            close(null);
        }
    }

    public int getScreenRotation() {
        return mScreenRotation;
    }

    public void setScreenRotation(int screenRotation) {
        mScreenRotation = screenRotation;
    }

    public boolean isFlashOn() {
        return mFlashOn;
    }

    public void setFlashOn(boolean flashOn) {
        mFlashOn = flashOn;
    }

}
