/*
 * Runs the camera screen by tying a CameraLiveView, a SnapshotTaker that owns the device camera,
 * and an AlbumProcessor bound to one album folder. setAlbumFile must be called before the
 * controller is used, since the processor and every picture file come from it. The camera opens
 * only once the permission is granted and the preview surface exists, whichever comes second.
 * mRunning keeps resume and pause paired across appearing, disappearing and activity pause. Each
 * saved shot calls fixAlbum on the processor; onDone pushes a loading screen and terminates the
 * processor, whose onTerminated callback then moves to the album screen.
 */
package com.dordanor.Camera;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.dordanor.Album.AlbumController;
import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.io.File;

/**
 * The camera screen: a live preview that shoots into an album's folder, where each shot is
 * processed into its photos while the user goes on; Done opens the album.
 */
public class CameraController extends Controller implements CameraLiveView.Callback, SnapshotTaker.Callbacks {

    /**
     * The folder that shots are written into; null until setAlbumFile.
     */
    private File mAlbumFile;
    private SnapshotTaker mSnapshotTaker;
    /**
     * Created in setAlbumFile; beforePop and onDone call terminate on it, so it must exist before
     * the controller is popped.
     */
    private AlbumProcessor mAlbumProcessor;
    private LoadingController mLoadingController;
    /**
     * Set once the camera permission is granted; startCamera waits for it.
     */
    private boolean mGranted;
    /**
     * True between resuming and pausing the taker, so neither is sent twice in a row.
     */
    private boolean mRunning;
    /**
     * Set by onDone; from then on the camera stays closed, and onTerminated opens the album.
     */
    private boolean mDone;

    public CameraController(@NonNull BaseActivity activity) {
        super(activity);
        setToolbarVisible(false);
        setTabsVisible(false);
        setStatusBarColor(Color.BLACK);
        setNavigationBarColor(Color.BLACK);
    }

    public void setAlbumFile(File albumFile) {
        mAlbumFile = albumFile;
        mAlbumProcessor = new AlbumProcessor(albumFile.getAbsolutePath(), ((MainActivity) getActivity()).getCloudUploader(), new AlbumProcessor.Callbacks() {
            @Override
            public void onProgress(@NonNull String progress) {
                // Progress can arrive before onDone has created the loading screen; it is then
                // dropped.
                if (mLoadingController != null) mLoadingController.setText(progress);
            }

            @Override
            public void onTerminated(@NonNull Album album) {
                // A termination that did not follow Done opens nothing.
                if (mDone) {
                    // The camera and the wait over it give way to the album; opened from the
                    // album's own screen, they go back to it, which reads the album again.
                    ControllerStack stack = getControllerStack();
                    int camera = stack.indexOf(CameraController.this);
                    // Example: stack [Album, Camera, Loading] gives camera = 1, whose predecessor
                    // is an AlbumController, so the stack pops back to index 0. From [X, Camera,
                    // Loading], where X is not an album screen, it instead replaces the 3 - 1 = 2
                    // top controllers with a new album screen.
                    if (camera > 0 && stack.getController(camera - 1) instanceof AlbumController) stack.popTo(camera - 1, ControllerStack.fadeTransition());
                    else stack.replaceN(stack.size() - camera, new AlbumController(getActivity(), album), ControllerStack.fadeTransition());
                }
            }
        });
    }

    public CameraLiveView getLiveView() {
        return (CameraLiveView) getView();
    }

    @Nullable
    @Override
    protected View createView() {
        final CameraLiveView v = new CameraLiveView(getActivity());
        v.setCallback(this);
        v.getDoneButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDone();
            }
        });
        v.getBottomStrip().getFlashButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flash toggles only once the taker exists, and the icon follows the new
                // state.
                if (mSnapshotTaker == null) return;
                boolean on = !mSnapshotTaker.isFlashOn();
                mSnapshotTaker.setFlashOn(on);
                v.getBottomStrip().getFlashButton().setDrawable(IconFactory.getIconDrawable(on ? "Actions/flash_on_camera_action" : "Actions/flash_off_camera_action", StyleGuide.COLOR.TEXT_BODY));
            }
        });
        v.getTextureView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface may come before or after the permission; startCamera checks both, so
                // either event can start it.
                startCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the texture view release the surface itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        return v;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { Manifest.permission.CAMERA };
    }

    @Override
    public void onGrantedPermissions(boolean hadAction) {
        super.onGrantedPermissions(hadAction);
        // The flag is set before the call, since startCamera returns early without it.
        mGranted = true;
        startCamera();
    }

    /**
     * Once the camera may be used and the preview has its surface, the taker opens it.
     */
    private void startCamera() {
        // Returns while the permission or the preview surface is missing, or after Done; a later
        // event calls it again.
        if (!mGranted || !getLiveView().getTextureView().isAvailable() || mDone) return;
        // The taker is built once and kept across pauses; later calls only resume it.
        if (mSnapshotTaker == null) {
            mSnapshotTaker = SnapshotTaker.newSnapshotTaker(getLiveView().getTextureView(), this);
            mSnapshotTaker.setScreenRotation(getOrientation());
        }
        resumeCamera();
    }

    private void resumeCamera() {
        // Only the top controller holds the camera, so a screen pushed over it, like the loading
        // screen, keeps it closed.
        if (mSnapshotTaker != null && !mRunning && isTopController()) {
            mRunning = true;
            View v = getLiveView().getTextureView();
            // The preview's current pixel size is passed along with the back camera, the only
            // position used here.
            mSnapshotTaker.resume(v.getWidth(), v.getHeight(), SnapshotTaker.CameraPosition.BACK);
        }
    }

    private void pauseCamera() {
        if (mSnapshotTaker != null && mRunning) {
            mRunning = false;
            mSnapshotTaker.pause();
        }
    }

    @Override
    public void willAppear() {
        super.willAppear();
        resumeCamera();
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        pauseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseCamera();
    }

    @Override
    public void beforePop() {
        super.beforePop();
        // Popping the camera also ends the album's processing.
        mAlbumProcessor.terminate();
    }

    @Override
    public void onOrientationChanged(int old, int deg) {
        // The view may not exist yet when the orientation changes; the taker is told the new angle
        // too.
        if (getView() != null) getLiveView().setRotation(deg, true);
        if (mSnapshotTaker != null) mSnapshotTaker.setScreenRotation(deg);
    }

    /**
     * Waits for the album's processing with its progress shown, then opens the album.
     */
    void onDone() {
        // Repeated taps are ignored once Done has started.
        if (mDone) return;
        mDone = true;
        pauseCamera();
        mLoadingController = new LoadingController(getActivity());
        mLoadingController.setText(StringsLocalizer.Localize("Processing..."));
        // Back is disabled so the wait cannot be left before onTerminated moves on.
        mLoadingController.setBackDisabled(true);
        getControllerStack().push(mLoadingController, ControllerStack.fadeTransition());
        // The loading screen is pushed first, so onTerminated counts it among the controllers
        // above the camera that it replaces.
        mAlbumProcessor.terminate();
    }

    // CameraLiveView.Callback

    @Override
    public void changedFullScreen() {
        boolean full = getLiveView().isFullScreen();
        // Full screen gives the preview transparent system bars; otherwise they are black as set
        // in the constructor.
        setStatusBarColor(full ? Color.TRANSPARENT : Color.BLACK);
        setNavigationBarColor(full ? Color.TRANSPARENT : Color.BLACK);
    }

    @Override
    public boolean prepareCapture() {
        // Without a taker no capture can be prepared, so the live view gets false.
        return mSnapshotTaker != null && mSnapshotTaker.prepareCapture();
    }

    @Override
    public void takePicture() {
        if (mSnapshotTaker != null) mSnapshotTaker.takePicture();
    }

    @Override
    public boolean abortCapture() {
        return mSnapshotTaker != null && mSnapshotTaker.abortCapture();
    }

    // SnapshotTaker.Callbacks

    @Override
    public void onShutterClick() {
    }

    @Override
    public void onPreviewSizeChanged(int previewWidth, int previewHeight, int previewFps) {
        getLiveView().getTextureView().setTextureSize(previewWidth, previewHeight);
    }

    @NonNull
    @Override
    public File newPictureFile() {
        File file;
        // Names the file after the current time in milliseconds, stepping up by one while a file
        // exists: if 1000.jpg is taken, 1001.jpg is used.
        for (long name = System.currentTimeMillis(); (file = new File(mAlbumFile, name + ".jpg")).exists(); name++) ;
        return file;
    }

    @Override
    public void onCaptureStarted() {
    }

    @Override
    public void onCaptureEnded() {
    }

    @Override
    public void onSnapshotTaken(@NonNull File snapshot) {
        CameraLiveView v = getLiveView();
        v.onSnapshotTaken();
        SavedPictureView saved = v.getBottomStrip().getSavedPictureView();
        // The thumbnail is scaled to the saved-picture view's width, at least 1 pixel, so a view
        // not yet laid out still gets a bitmap.
        Bitmap picture = UIUtils.createScaledBitmapFromPath(snapshot.getAbsolutePath(), Math.max(1, saved.getWidth()));
        saved.setPicture(picture);
        // The Done button shows from the first shot on.
        v.showDoneButton();
        mAlbumProcessor.fixAlbum();
    }

    @Override
    public void onError(@NonNull SnapshotTaker.CameraError e) {
        // SAVE errors get the save message; every other error is reported as the camera being
        // unavailable.
        Toast.makeText(getActivity(), StringsLocalizer.Localize(e == SnapshotTaker.CameraError.SAVE ? "The picture could not be saved" : "The camera is not available"), Toast.LENGTH_LONG).show();
    }
}
