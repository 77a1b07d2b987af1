/*
 * Drives the legacy android.hardware.Camera API to show a preview on a TextureView and take
 * full-resolution JPEG snapshots. open picks a camera by facing, takes the largest picture size
 * and a preview size near its aspect ratio, then starts continuous-focus preview. A shot needs two
 * calls in either order: prepareCapture runs autofocus and sets mFocusLocked, and takePicture sets
 * mRequestedCapture; executeCapture fires only once both are set. The JPEG is written to a temp
 * file off the main thread, tagged with an EXIF orientation and renamed into place, while
 * resetCamera clears the flags and restarts preview.
 */
package com.dordanor.Camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class SnapshotTaker1 extends SnapshotTaker
{
	/**
	 * Largest allowed gap between width/height ratios; for a 4000x3000 picture (1.333), 1440x1080
	 * passes but 1920x1080 (1.778) does not.
	 */
	private static final float PREVIEW_RATIO_DIFF = 0.1f; //ratio difference for consideration
	private int mCameraId;
	private Camera mCamera;
	private SurfaceTexture mPreviewSurface;
	private int mSensorOrientation;
	/**
	 * Set once from the display rotation at construction, so later rotations are not seen by
	 * applyScreenRotation or getExifRotation.
	 */
	private final int mDisplayOrientation;
	private Camera.Size mFullResSize;
	/**
	 * mCaptureInProgress makes abortCapture refuse; the next two flags together gate
	 * executeCapture.
	 */
	private boolean mCaptureInProgress;
	private boolean mRequestedCapture;
	private boolean mFocusLocked;
	/**
	 * Bound to the looper of the thread that builds this object, where all posted camera events
	 * run.
	 */
	private Handler mHandler = new Handler();

	protected SnapshotTaker1(@NonNull TextureView textureView, @NonNull Callbacks callbacks)
	{
		super(textureView, callbacks);

		//get the surface and screen orientation from the texture view
		mPreviewSurface = textureView.getSurfaceTexture();
		// The view's context must be an Activity, or this cast throws from the constructor.
		Activity activity = (Activity)textureView.getContext();
		switch(activity.getWindowManager().getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90:
				mDisplayOrientation = 90;
				break;
			case Surface.ROTATION_180:
				mDisplayOrientation = 180;
				break;
			case Surface.ROTATION_270:
				mDisplayOrientation = 270;
				break;
			default:
				mDisplayOrientation = 0;
		}
	}

	@Override
	public boolean open(int desiredWidth, int desiredHeight, CameraPosition position)
	{
		boolean result = false;
		try
		{
			// Cleared so a reopened camera does not inherit a half-finished capture.
			mCaptureInProgress = false;
			mFocusLocked = false;
			mRequestedCapture = false;

			mCameraId = findBestCameraId(position == CameraPosition.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
			mCamera = Camera.open(mCameraId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);
			mSensorOrientation = info.orientation;

			// mFullResSize must be set before the preview ratio is computed from it.
			updateFullResSize();

			Camera.Size prevSize = calculatePreviewSizeByRatio(mCamera);

			mCamera.setPreviewTexture(mPreviewSurface);
			Camera.Parameters params = mCamera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			params.setPictureSize(mFullResSize.width, mFullResSize.height);
			params.setPreviewSize(prevSize.width, prevSize.height);
			params.setFlashMode(isFlashOn() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			// A landscape size is reported swapped when a portrait area was asked for; preview
			// 1280x720 with desired 720x1280 reports 720x1280.
			if (prevSize.width > prevSize.height && mDesiredPreviewHeight > mDesiredPreviewWidth)
				mCallbacks.onPreviewSizeChanged(prevSize.height, prevSize.width, 0);
			else
			 	mCallbacks.onPreviewSizeChanged(prevSize.width, prevSize.height, 0);
			mCamera.setParameters(params);


			mCamera.startPreview();
			// Display orientation is set after preview has started.
			applyScreenRotation(mCameraId, mCamera);

			mCamera.enableShutterSound(false);
			// Posted, so when open runs on the handler's thread the caller sees the true result
			// before onCaptureStarted.
			mHandler.post(new Runnable()
			{
				@Override public void run()
				{
					mCallbacks.onCaptureStarted();
				}
			});

			result = true;
		}
		catch(Exception e)
		{
			// A camera in use or refusing its settings is released and reported.
			close(CameraError.DEVICE);
			mCallbacks.onError(CameraError.DEVICE);
		}

		return result;
	}

	private boolean updateFullResSize()
	{
		boolean result;
		try
		{
			Camera.Parameters params = mCamera.getParameters();
			List<Camera.Size> picSizes = params.getSupportedPictureSizes();
			Camera.Size fullResSize = null;
			long totalSize = 0;
			// Keeps the largest area; with the strict comparison the first of equal-area sizes
			// wins, and an empty list leaves null.
			for (Camera.Size size : picSizes)
			{
				long thisSize = size.width * size.height;
				if (thisSize > totalSize)
				{
					totalSize = thisSize;
					fullResSize = size;
				}
			}

			mFullResSize = fullResSize;
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	private Camera.Size calculatePreviewSizeByRatio(@NonNull Camera camera)
	{
		Camera.Size result = null;
		try
		{
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

			float desiredRatio = (float)mFullResSize.width / (float)mFullResSize.height;
			ArrayList<Camera.Size> matchingSizes = new ArrayList<>();
			for (Camera.Size size : previewSizes)
			{
				float thisRatio = (float)size.width / (float)size.height;
				if (Math.abs(desiredRatio - thisRatio) <= PREVIEW_RATIO_DIFF)
				{
					matchingSizes.add(size);
				}
			}

			// With no size near the picture's ratio, any preview size will do.
			if (matchingSizes.isEmpty())
				matchingSizes.addAll(previewSizes);
			// Sorted largest first, so the first size within the desired area is the largest that
			// fits; desired 1080x1920 (2,073,600) skips 1920x1440 (2,764,800) and takes 1440x1080.
			Collections.sort(matchingSizes, new CompareSizesByArea(false));
			int desiredSize = mDesiredPreviewWidth * mDesiredPreviewHeight;
			for(Camera.Size size : matchingSizes)
			{
				if ((size.width * size.height) <= desiredSize)
				{
					result = size;
					break;
				}
			}

			//didn't find a closer resolution, returning the smallest.
			if (result == null)
				result = matchingSizes.get(matchingSizes.size() - 1);
		}
		catch(Exception e)
		{
		}

		return result;
	}

	private int findBestCameraId(int facing)
	{
		// If no camera with this facing is found, camera 0 is used.
		int id = 0;
		int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
			{
				id = i;
				break;
			}
		}

		return id;
	}

	/**
	 * Each step has its own try so a failed cancel or stop still reaches release.
	 */
	@Override
	protected void close(@Nullable CameraError reason)
	{
		try
		{
			mCamera.cancelAutoFocus();
		}
		catch(Exception e)
		{
		}
		try
		{
			mCamera.stopPreview();
		}
		catch(Exception e)
		{
		}
		try
		{
			mCamera.release();
		}
		catch(Exception e)
		{
		}
		mCamera = null;
	}

	/**
	 * The focus result is ignored: even a failed focus sets mFocusLocked, and the flag and capture
	 * run on mHandler's thread.
	 */
	@Override public boolean prepareCapture()
	{
		boolean result = false;
		try
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(params);
			mCamera.autoFocus(new Camera.AutoFocusCallback()
			{
				@Override public void onAutoFocus(boolean success, Camera camera)
				{
					mHandler.post(new Runnable()
					{
						@Override public void run()
						{
							mFocusLocked = true;
							executeCapture();
						}
					});
				}
			});

			result = true;
		}
		catch(Exception e)
		{
		}

		return result;
	}

	@Override public void takePicture()
	{
		// With focus already locked this shoots at once; otherwise the autofocus callback shoots
		// later.
		mRequestedCapture = true;
		executeCapture();
	}

	/**
	 * Refused while a picture is being taken; otherwise a pending request is dropped and preview
	 * restarts.
	 */
	@Override public boolean abortCapture()
	{
		if (mCaptureInProgress)
			return false;

		resetCamera();

		return true;
	}

	private void executeCapture()
	{
		// Whichever of the focus callback or takePicture comes second triggers the shot.
		if (!mFocusLocked || !mRequestedCapture)
			return;

		mCaptureInProgress = true;
		try
		{
			Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
			{

				@Override public void onShutter()
				{
					mHandler.post(new Runnable()
					{
						@Override public void run()
						{
							mCallbacks.onShutterClick();
						}
					});
				}
			};
			// Screen rotation is fixed now, at the shutter, for the EXIF tag; no raw or postview
			// callbacks are asked for.
			mCamera.takePicture(shutterCallback, null, new JPEGCallback(getScreenRotation()));
		}
		catch(Exception e)
		{
			// A failed start returns to preview with flags cleared and no error reported.
			resetCamera();
		}
	}

	/**
	 * Needed after each picture, since the legacy API stops preview once takePicture runs; it also
	 * restores continuous focus and reapplies flash.
	 */
	private void resetCamera()
	{
		mCaptureInProgress = false;
		mFocusLocked = false;
		mRequestedCapture = false;

		try
		{
			mCamera.cancelAutoFocus();
		}
		catch (Exception e)
		{
		}

		try
		{
			Camera.Parameters params = mCamera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			params.setFlashMode(isFlashOn() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(params);
		}
		catch(Exception e)
		{
		}

		try
		{
			mCamera.startPreview();
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void setFlashOn(boolean flashOn)
	{

		// Only a real change restarts preview.
		if (isFlashOn() != flashOn)
		{
			super.setFlashOn(flashOn);
			resetCamera();
		}
	}

	private class JPEGCallback implements Camera.PictureCallback
	{
		private int mOrientation;

		public JPEGCallback(int screenOrientation)
		{
			mOrientation = screenOrientation;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			mHandler.post(new Runnable()
			{
				@Override public void run()
				{
					// Writing to a temp file and renaming means the target appears only once
					// complete.
					final File file = mCallbacks.newPictureFile();
					Promise.runAsync(new Runnable()
					{
						@Override public void run()
						{
							try
							{
								File tmpFile = FileUtils.tempForFile(file);
								FileOutputStream fos = new FileOutputStream(tmpFile);
								fos.write(data);
								fos.close();

								//plugin the EXIF data in the file itself.
								try
								{
									ExifInterface exif = new ExifInterface(tmpFile.getAbsolutePath());
									exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getExifRotation()));
									exif.saveAttributes();
								}
								catch (Exception e)
								{
									// A failed EXIF update is logged and the file is still saved,
									// just without the orientation tag.
									Log.d("EXIF", "Failed updating EXIF");
									e.printStackTrace();
								}
								if (!tmpFile.renameTo(file))
									throw new IOException("Failed saving " + file);
							}
							catch(Exception e)
							{
								// The failure reaches onError(SAVE) instead of a snapshot of a
								// file that does not exist.
								throw new RuntimeException(e);
							}
						}
					}).onSuccess(new Promise.SuccessCallback<Object>()
					{
						@Override
						public void onSuccess(Object value)
						{
							mCallbacks.onSnapshotTaken(file);
						}
					}).onError(new Promise.Callback<Object>()
					{
						@Override public void run()
						{
							mCallbacks.onError(CameraError.SAVE);
						}
					});
				}
			});

			// Preview resumes right away, while the file is still being written in the background.
			resetCamera();
		}

		private int getExifRotation()
		{
			// Sensor 90, display 0, screen 0 gives 90 and ROTATE_90; sensor 90, display 90, screen
			// 90 gives (90+270+90)%360=90. Values not a multiple of 90 fall to NORMAL.
			int originalRotation = (mSensorOrientation + (360 - mDisplayOrientation) + mOrientation) % 360;
			int exifOrientation;
			switch(originalRotation)
			{
				case 90:
					exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
					break;
				case 180:
					exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
					break;
				case 270:
					exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
					break;
				default:
					exifOrientation = ExifInterface.ORIENTATION_NORMAL;
					break;
			}

			return exifOrientation;
		}
	}

	private static class CompareSizesByArea implements Comparator<Camera.Size>
	{

		private boolean mAscending;
		public CompareSizesByArea(boolean ascending)
		{
			mAscending = ascending;
		}
		/**
		 * Sign of the area difference, negated for descending order.
		 */
		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs)
		{
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height) * (mAscending ? 1 : -1);
		}
	}

	/**
	 * Front cameras are mirrored: orientation 270 with display 90 gives (270+90)%360=0, then 0. A
	 * back camera at 90 with display 0 gives 90.
	 */
	private void applyScreenRotation(int cameraId, Camera camera)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int rotation = mDisplayOrientation;
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + rotation) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			result = (info.orientation - rotation + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
}
