/*
 * Turns accelerometer samples into one of four screen orientations: 0, 90, 180 or 270. Each sample
 * is rotated by the display rotation read at construction and folded into a running average. After
 * attach, a Timer task reads that average every 300 ms, picks the axis carrying most of gravity
 * and, on a change, posts the new angle to the listener through a Handler. The averaged array is
 * written by sensor callbacks and read on the Timer's thread, and a second attach before detach
 * throws.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class OrientationCalculator implements SensorEventListener {
	
	private static final float G = 9.81f;
	/**
	 * Each sample moves the average a tenth of the way. From 0, a steady 9.81 reads 0.981, then
	 * 1.86, and only passes G/2 on the seventh sample.
	 */
	private static final float AVG_FACTOR = .1f;
	private static final long SAMPLE_MS = 300;
	private SensorManager mSensorManager;
	private final float [] mAccelerometerReading = new float[3];
	private Timer mUpdateTimer;
	private int mOrientation = 0;
	private TimerTask mUpdateTask;
	private OrientationListener mOrientationListener;
	/**
	 * Bound to the looper of the thread that constructs the object, so listener calls arrive on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	private final int mNativeOrientation;

	public OrientationCalculator(@NonNull Activity activity) {
		// Read once, so a later rotation change does not alter the remapping in onSensorChanged.
		mNativeOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	private static final float expAvg(float old, float _new, float factor) {
		return factor * _new + (1 - factor) * old;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// Remaps into the frame of rotation 0. For ROTATION_90, a raw (9.8, 0) becomes x = 0,
			// y = 9.8, which later yields orientation 0. ROTATION_0 passes through unchanged.
			switch(mNativeOrientation) {
				// 90 degrees
				case Surface.ROTATION_90:
					float temp = x;
					x = -y;
					y = temp;
					break;

				// 180 degrees
				case Surface.ROTATION_180:
					x = -x;
					y = -y;
					break;

				// 270 degrees
				case Surface.ROTATION_270:
					float temp1 = x;
					x = y;
					y = -temp1;
					break;
			}

			mAccelerometerReading[0] = expAvg(mAccelerometerReading[0], x, AVG_FACTOR);
			mAccelerometerReading[1] = expAvg(mAccelerometerReading[1], y, AVG_FACTOR);
			mAccelerometerReading[2] = expAvg(mAccelerometerReading[2], z, AVG_FACTOR);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void attach(@NonNull SensorManager sensorManager) {
		if (mSensorManager != null) {
			throw new RuntimeException(getClass().getName() + " is already attached");
		}
		mSensorManager = sensorManager;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		mUpdateTask = new TimerTask() {
			@Override
			public void run() {
				updateOrientationAngles();
			}
		};
		// The task runs on the Timer's thread, not the main thread; listener calls are posted back
		// through mHandler. Each attach starts a Timer and detach ends it with its thread.
		mUpdateTimer = new Timer();
		mUpdateTimer.scheduleAtFixedRate(mUpdateTask, 0, SAMPLE_MS);
	}

	public void detach() {
		if (mSensorManager != null) {
			mUpdateTask.cancel();
			mUpdateTask = null;
			mUpdateTimer.cancel();
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
	}

	private void updateOrientationAngles() {

		float xAbs = Math.abs(mAccelerometerReading[0]);
		float yAbs = Math.abs(mAccelerometerReading[1]);
		float zAbs = Math.abs(mAccelerometerReading[2]);

		float max = Math.max(xAbs, Math.max(yAbs, zAbs));

		// Skips the update when the strongest axis lies outside 4.905 to 14.715, such as while the
		// average is still rising from zero.
		if (max < G / 2 || max > G * 1.5f) {
			return;
		}

		// Starts from the current angle, so a dominant z axis (the device lying flat) leaves the
		// orientation unchanged.
		int orientation = getOrientation();

		if (max == xAbs) {
			orientation = mAccelerometerReading[0] > 0 ? 270 : 90;
		} else if (max == yAbs) {
			orientation = mAccelerometerReading[1] > 0 ? 0 : 180;
		}

		setOrientation(orientation);
	}
	
	public int getOrientation() {
		return mOrientation;
	}
	
	private void setOrientation(int i) {
		// Only a real change posts, and the posted Runnable reads mOrientation when it runs, so it
		// reports the latest angle.
		if (mOrientation != i) {
			mOrientation = i;
			
			if (mOrientationListener != null) {
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener may have been cleared since the post.
						if (mOrientationListener != null) mOrientationListener.onOrientationChanged(mOrientation);
					}
				});
			}
			
			
		}
	}
	
	public OrientationListener getOrientationListener() {
		return mOrientationListener;
	}
	
	public void setOrientationListener(OrientationListener orientationListener) {
		this.mOrientationListener = orientationListener;
	}

	public interface OrientationListener {
		public void onOrientationChanged(int orientation);
	}
}
