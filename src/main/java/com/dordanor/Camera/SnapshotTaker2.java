package com.dordanor.Camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SnapshotTaker2 extends SnapshotTaker {

    /**
     * Max number of buffered capture images
     */
    private static final int CAPTURE_BUF_COUNT = 2;

    /**
     * The maximal difference between the full-res aspect ratio and a preview size's aspect ratio
     * for that preview size to be considered.
     */
    private static final float PREVIEW_RATIO_DIFF = 0.1F;

    /**
     * Context of the texture view
     */
    private Context mContext;

    /**
     * Dedicated thread(s) pool for taking pictures from the camera
     */
    private ExecutorService mCaptureExecutor;

    /**
     * The current {@link android.hardware.camera2.CameraDevice}.
     */
    private CameraDevice mCameraDevice;


    /**
     * The device preview's size
     */
    private Size mPreviewSize;

    /**
     * The device full-res size (for taking picture)
     */
    private Size mFullResSize;

    /**
     * The current camera preview request builder
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * The preview request to run when trying to capture an image
     */
    private CaptureRequest mPrecaptureRequest;

    /**
     * Boolean whether we're currently in the middle of a capture sequence
     */
    private boolean mPrecaptureStarted;

    /**
     * Whether the precapture has been locked in
     */
    private boolean mPrecaptureLocked;

    /**
     * Whether a capture was requested
     */
    private boolean mCaptureTriggered;

    /**
     * The current capture session
     */
    private CameraCaptureSession mCaptureSession;

    /**
     * The {@link android.media.ImageReader}
     */
    private ImageReader mImageReader;

    /**
     * Callbacks for {@link #mCameraDevice}
     */
    private CameraCallbacks mCameraCallbacks = new CameraCallbacks();

    /**
     * Capture session state callbacks
     */
    private SessionStateCallbacks mSessionStateCallbacks = new SessionStateCallbacks();

    /**
     * Callbacks for the camera capture session, handling the repeating preview request.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CaptureCallback();

    /**
     * The surface to be used for the camera outputs of the viewfinder
     */
    private Surface mPreviewSurface;

    /**
     * Whether the preview dimensions were already swapped after a failed session configuration
     */
    private boolean mSwappedDimensions;


    protected SnapshotTaker2(@NonNull TextureView textureView, @NonNull Callbacks callbacks) {
        super(textureView, callbacks);
        mContext = textureView.getContext();
        mPreviewSurface = new Surface(textureView.getSurfaceTexture());
    }

    @Override
    public void takePicture() {
        mCaptureTriggered = true;
        // if precapture locked and not captured already, take the picture.
        executeCapture();
    }

    /**
     * If {@link #mPrecaptureLocked} and {@link #mCaptureTriggered} are true, issue a still capture request
     */
    private void executeCapture() {
        // Capture runs only once both conditions hold, whichever comes first: takePicture sets the
        // trigger, and onCaptureCompleted sets the lock once AF and AE settle. Calling it from
        // both places lets either event finish the sequence.
        if (mPrecaptureLocked && mCaptureTriggered) {
            try {
                CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                CameraCharacteristics cameraCharacteristics  = getCameraManager().getCameraCharacteristics(mCameraDevice.getId());
                captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                captureBuilder.addTarget(mImageReader.getSurface());
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(cameraCharacteristics, getScreenRotation()));
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                // Completion of this request goes through onCaptureCompleted, which sees the
                // still-capture intent and restarts the preview, clearing all three flags.
                mCaptureSession.capture(captureBuilder.build(), mCaptureCallback, mHandler);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean prepareCapture() {

        boolean ok = true;
        try {
            // The flags are set before the request is sent, so the first result with locked AF and
            // AE can move the state to locked.
            mPrecaptureStarted = true;
            mPrecaptureLocked = false;

            // Create the capture request
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureBuilder.addTarget(mPreviewSurface);
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // Starts the AE precapture metering and an AF scan together. onCaptureCompleted waits
            // for both to settle before capturing.
            captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mPrecaptureRequest = captureBuilder.build();

            // trigger the capture sequence
            mCaptureSession.capture(mPrecaptureRequest, mCaptureCallback, mHandler);
        }
        catch (Exception e) {
            ok = false;
        }

        return ok;
    }

    @Override
    public boolean abortCapture() {
        try {
            // Create the capture request
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureBuilder.addTarget(mPreviewSurface);
            // Cancels any pending AE and AF triggers. Failures are ignored and the method always
            // returns true.
            captureBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

            // trigger the capture sequence
            mCaptureSession.capture(captureBuilder.build(), mCaptureCallback, mHandler);
        }
        catch (Exception e) {
        }

        return true;
    }

    @Override
    protected boolean open(int width, int height, CameraPosition position) {

        String cameraId = findBestCamera(position);
        // One worker per buffered image, so up to CAPTURE_BUF_COUNT JPEGs can be written at once.
        mCaptureExecutor = Executors.newFixedThreadPool(CAPTURE_BUF_COUNT);
        mSwappedDimensions = false;
        // A null id is only reported here. calculatePreviewSize then receives null, fails, and
        // reports the error a second time.
        if (cameraId == null) {
            reportError(CameraError.DEVICE);
        }

        boolean ok = false;
        try {
            mDesiredPreviewWidth = width;
            mDesiredPreviewHeight = height;

            // Choose the size for the camera preview
            if (calculatePreviewSize(cameraId)) {
                // Success here only means the open was requested; the camera arrives later in
                // CameraCallbacks.onOpened on mHandler.
                getCameraManager().openCamera(cameraId, mCameraCallbacks, mHandler);
                ok = true;
            }
            else {
                reportError(CameraError.DEVICE);
            }
        }
        catch (SecurityException e) {
            reportError(CameraError.DEVICE);
        }
        catch (Exception e) {
            reportError(CameraError.DEVICE);
        }

        return ok;
    }

    private void reportError(final CameraError err) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onError(err);
            }
        });
    }

    private boolean calculatePreviewSize(@NonNull String cameraId) {

        boolean ok = false;
        if (updateFullResSize(cameraId)) {
            Size previewSize = calculatePreviewSizeByRatio(cameraId);
            if (previewSize != null) {
                // Stays 0 when the characteristics lookup fails, so the listener still gets a size
                // with a default orientation.
                int orientation = 0;
                try {
                    CameraCharacteristics cameraCharacteristics  = getCameraManager().getCameraCharacteristics(cameraId);
                    orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                }
                catch (Exception e) {

                }
                mPreviewSize = previewSize;
                // The posted Runnable needs an effectively final copy of orientation.
                final int orientationCopy = orientation;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onPreviewSizeChanged(mPreviewSize.getWidth(), mPreviewSize.getHeight(), orientationCopy);
                    }
                });
                ok = true;
            }
        }

        return ok;
    }

    private Size calculatePreviewSizeByRatio(@NonNull String cameraId) {
        Size previewSize = null;
        try {
            CameraCharacteristics cameraCharacteristics  = getCameraManager().getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);

            // find full-res aspect ratio
            int fullResWidth = mFullResSize.getWidth();
            int fullResHeight = mFullResSize.getHeight();
            float fullResAspectRatio = (float) fullResWidth / (float) fullResHeight;


            ArrayList<Size> matchingPreviewSizes = new ArrayList<Size>();

            // match full-res aspect ratio
            for (Size size : previewSizes) {
                int previewWidth = size.getWidth();
                int previewHeight = size.getHeight();

                float previewAspectRatio = (float) previewWidth / (float) previewHeight;
                float diff = Math.abs(fullResAspectRatio - previewAspectRatio);
                // Keeps sizes whose width/height ratio is within 0.1 of the full-res ratio.
                // Example: full-res 4000x3000 gives 1.333; 1920x1080 gives 1.778 and is rejected,
                // 1440x1080 gives 1.333 and is kept.
                if (diff <= PREVIEW_RATIO_DIFF) {
                    matchingPreviewSizes.add(size);
                }
            }

            // Sorts largest area first, so the first size at or below the desired area is the
            // biggest one that still fits.
            Collections.sort(matchingPreviewSizes, new CompareSizesByArea(false));

            final int desiredArea = mDesiredPreviewWidth * mDesiredPreviewHeight;
            for(Size size : matchingPreviewSizes) {
                // Example: desired 1080x1920 gives 2,073,600; 1440x1080 is 1,555,200 and wins over
                // any larger matching size.
                if( (size.getWidth() * size.getHeight() ) <= desiredArea ) {
                    previewSize = size;
                    break;
                }
            }

            //If there is no size with the request aspect ratio & lower dimensions - search for any size with the aspect ratio.
            if (previewSize == null) {
                //Choose the smallest size - last size.
                previewSize = matchingPreviewSizes.get(matchingPreviewSizes.size() - 1);
            }
        }
        catch (Exception e) {
            // NOOP
        }

        return previewSize;
    }

    private String findBestCamera(CameraPosition position) {

        String best = null;
        try {
            CameraManager cameraManager = getCameraManager();
            String[] cameraIds = cameraManager.getCameraIdList();

            long maxSensorArea = 0;
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera with no reported facing is treated as matching any requested position.
                if (lensFacing == null || lensFacing == position.getFacing()) {

                    Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    // Both dimensions are int, so the product is computed in int before being
                    // widened to long.
                    long sensorArea = sensor.width() * sensor.height();
                    if (sensorArea > maxSensorArea) {
                        maxSensorArea = sensorArea;
                        best = cameraId;
                    }
                }
            }
        }
        catch (Exception e) {
            best = null;
        }

        return best;
    }

    private CameraManager getCameraManager() {
        return (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Call to ensure the full-res size is verified
     * @param cameraId Camera ID to use
     * @return true iff successful
     */
    private boolean updateFullResSize(@NonNull String cameraId) {
        boolean ok;

        try {
            CameraCharacteristics cameraCharacteristics  = getCameraManager().getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = cameraCharacteristics .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Find max picture size
            Size[] pictureSizes = map.getOutputSizes(ImageFormat.JPEG);
            Size fullResSize = null;

            long maxArea = 0L;
            for (Size size : pictureSizes) {
                // The int product is widened to long only after the multiply. A null fullResSize
                // when no JPEG sizes exist throws here and yields false.
                final long area = size.getHeight() * size.getWidth();
                if (area > maxArea) {
                    maxArea = area;
                    fullResSize = size;
                }
            }
            mFullResSize = new Size(fullResSize.getWidth(), fullResSize.getHeight());

            ok = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    private boolean setupImageReader(@NonNull String cameraId) {

        // Fixes the capture resolution at the full-res JPEG size and holds at most
        // CAPTURE_BUF_COUNT images at once.
        mImageReader = ImageReader.newInstance(mFullResSize.getWidth(), mFullResSize.getHeight(), ImageFormat.JPEG, CAPTURE_BUF_COUNT);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader reader) {

                // The target file is requested on the handler thread before the write is queued to
                // the capture executor.
                final File targetFile = mCallbacks.newPictureFile();
                // Each image is taken here, in turn, so two quick ones each keep their own. The
                // finally block closes the image so its buffer slot goes back to the reader.
                final Image img = reader.acquireNextImage();
                Promise<File> p = new Promise<File>() {
                    @Override
                    protected File execute() {
                        try {

                            targetFile.getParentFile().mkdirs();
                            // JPEG output has a single plane holding the whole compressed file.
                            ByteBuffer buffer = img.getPlanes()[0].getBuffer();
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            FileUtils.atomicWriteFile(bytes, targetFile);
                        }
                        catch (Exception e) {
                            throw e;
                        }
                        finally {
                            img.close();
                        }
                        return targetFile;
                    }
                }.onSuccess(new Promise.SuccessCallback<File>() {
                    @Override
                    public void onSuccess(File resultFile) {
                        // Both callbacks run only after the file was written successfully.
                        mCallbacks.onShutterClick();
                        mCallbacks.onSnapshotTaken(targetFile);
                    }
                }).onError(new Promise.Callback<File>() {
                    @Override
                    public void run() {
                        getPromise().getError().printStackTrace();
                    }
                });

                // execute the process on our thread from group
                mCaptureExecutor.submit(p);
            }
        }, mHandler);

        return true;
    }

    /**
     * Calculate the JPEG orientation for a snapshot
     *
     * @param c                 Camera characteristics
     * @param deviceOrientation Sensor device orientation
     * @return JPEG orientation to be set on the capture request
     */
    private int getJpegOrientation(CameraCharacteristics c, int deviceOrientation) {
        if (deviceOrientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN)
            return 0;
        int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // Reverse device orientation for front-facing cameras
        boolean facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        // Negating the angle for the front camera handles its mirrored sensor direction. The + 360
        // below keeps the sum non-negative before the modulo.
        if (facingFront) deviceOrientation = -deviceOrientation;

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;

        return jpegOrientation;
    }

    private boolean setupCaptureRequests(CameraDevice cameraDevice) {
        boolean ok;
        try {
            // Set up the builder for the preview request
            mPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            ok = true;
        }
        catch (Exception e) {
            ok = false;
        }

        return ok;

    }

    private void setupCaptureSession() {

        try {
            List<Surface> surfaces = new ArrayList<>();

            // Here, we create a CameraCaptureSession for camera preview.
            surfaces.add(mImageReader.getSurface());
            // The session must list every surface any request will target, including the
            // ImageReader used by still captures.
            surfaces.add(mPreviewSurface);
            mCameraDevice.createCaptureSession(surfaces, mSessionStateCallbacks, mHandler);
        }
        catch (Exception e) {
           close(CameraError.DEVICE);
        }
    }

    @Override
    protected void close(@Nullable CameraError error) {
        // The executor is shut down, not stopped immediately, so queued JPEG writes can still
        // finish.
        if (mCaptureExecutor != null) {
            mCaptureExecutor.shutdown();
            mCaptureExecutor = null;
        }

        // A camera that was already open ends with onCaptureEnded; the error callback fires only
        // when no device was ever set.
        if (mCameraDevice != null) {
            mCallbacks.onCaptureEnded();
        }
        else if (error != null) {
            mCallbacks.onError(error);
        }

        // Each close is wrapped separately so a null or already-closed object does not skip the
        // cleanup after it.
        try { mCaptureSession.close();  }
        catch (Exception e) { }
        mCaptureSession = null;

        try { mImageReader.close(); }
        catch (Exception e) {}
        mImageReader = null;

        try { mCameraDevice.close(); }
        catch (Exception e) {}
        mCameraDevice = null;
    }

    /////////////////////////////////////////////////////////////
    // CameraDevice state callbacks
    private class CameraCallbacks extends CameraDevice.StateCallback {

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // raised when the camera is no longer available
            close(CameraError.DEVICE);
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // raised when errors occurred when opening or using an open camera; the field is
            // cleared so close reports the error, and the device is closed here.
            camera.close();
            mCameraDevice = null;
            close(CameraError.DEVICE);
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            String cameraId = camera.getId();
            // Short-circuit order: preview size is recomputed only if the reader was created, and
            // requests only if that succeeded.
            boolean outputsSetup = setupImageReader(cameraId) &&
                    calculatePreviewSize(cameraId) &&
                    setupCaptureRequests(camera);
            if (outputsSetup) {
                // The device field is set only after all outputs exist, so close() before this
                // point reports an error instead of an ended capture.
                mCameraDevice = camera;
                setupCaptureSession();
            }
            else {
                // The device was never stored, so close() cannot release it.
                camera.close();
                close(CameraError.DEVICE);
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            // raised when camera becomes inactive, also after our own close, which is no error
            close(null);
        }
    }

    private void activatePreview() {
        try {
            // trigger the repeating preview request
            mPrecaptureLocked = false;
            mCaptureTriggered = false;
            mPrecaptureStarted = false;
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mHandler);
        }
        catch (Exception e) {
            close(CameraError.DEVICE);
        }
    }

    private class SessionStateCallbacks extends CameraCaptureSession.StateCallback {

        @Override
        public void onActive(CameraCaptureSession session) {
            mCallbacks.onCaptureStarted();
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
                // Stores the session before activatePreview, which uses it.
                mCaptureSession = session;
                activatePreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // 1. Try to use swapped dimensions (in case of some camera+screen rotation combination)
            // 2. if swapping not helping - close camera and return error

            if (!mSwappedDimensions) {
                mSwappedDimensions = true;
                mPreviewSize = new Size(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                // Posting defers the session rebuild until after this callback returns, on the
                // looper of the current thread.
                new Handler(/*current looper*/).post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onPreviewSizeChanged(mPreviewSize.getWidth(), mPreviewSize.getHeight(), 0);
                        setupCaptureSession();
                    }
                });
            }
            else {
                // The failed session is stored so close() can release it.
                mCaptureSession = session;
                close(CameraError.DEVICE); // signal the cleanup is needed
            }
        }
    };

    /**
     * A {@link CameraCaptureSession.CaptureCallback} that handles events related to JPEG capture.
     */
    private class CaptureCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // if the still capture is completed - restart the preview
            if (request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) ==
                    CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                activatePreview();
            }
            // if we're running pre-capture sequence - check the AF+AE status
            else {
                // Unboxing throws if the result has no AF state, and that exception is not caught
                // here.
                int afState = result.get(CaptureResult.CONTROL_AF_STATE);

                // may fail if AE not yet initialized
                int aeState;
                try {
                    aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                }
                catch (Exception e) {
                    aeState = CameraMetadata.CONTROL_AE_STATE_CONVERGED; // treat missing AE state as converged
                }

                // A locked AF state, whether focused or not, together with a settled AE state is
                // enough to take the picture.
                if ((afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) &&
                        (aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED ||
                                aeState == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED ||
                                aeState == CameraMetadata.CONTROL_AE_STATE_LOCKED
                        )) {
                    // Locks at most once per sequence, so later matching results do not trigger a
                    // second capture.
                    if (mPrecaptureStarted && !mPrecaptureLocked) {
                        mPrecaptureLocked = true;
                        executeCapture();
                    }
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            // Any failed request, including a still capture, falls back to a fresh preview and
            // clears the capture flags.
            activatePreview();
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    private static class CompareSizesByArea implements Comparator<Size> {

        private boolean mAscending;

        public CompareSizesByArea(boolean ascending) {
            mAscending = ascending;
        }

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            int signum = Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
            // With false the order is reversed, so the largest area comes first.
            return (mAscending ? 1 : -1) * signum;
        }

    }
}
