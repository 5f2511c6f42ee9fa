/*
 * Tracks landscape orientation from accelerometer events and tells native code when it changes.
 * The constructor stores itself as the shared instance and registers the listener. onPause and
 * onResume unregister and re-register it, with mRegistered stopping either from acting twice. On
 * each sensor event the display rotation is read, and a change to 90 or 270 degrees sets
 * mOrientation and posts WTCJNIBridge.onScreenOrientationChanged to the GL thread.
 */
package com.ralrilia.cooking.madness;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.prilevio.BaseMain;
import com.prilevio.jni.WTCJNIBridge;

public class OrientationHelper  {
	private static OrientationHelper mInstance = null;
	private static final int Portrait = 1;
	private static final int PortraitUpsideDown = 2;
	private static final int LandscapeRight = 3;    // Landscape with Home button on the right side
	private static final int LandscapeLeft  = 4;    // Landscape with Home button on the left side
	/**
	 * Stays -1 until the first landscape rotation; portrait rotations never change it, so
	 * afterwards it keeps the last landscape value.
	 */
	private int mOrientation = -1;
	private int mRotation = -1;
	private SensorEventListener mSensorEventListener;
	private boolean mRegistered = false;
	
	/**
	 * Returns the most recently constructed helper, or null before any exists.
	 */
	public static OrientationHelper getInstance() {
		return mInstance;
	}
	
	public OrientationHelper(Activity activity) {
		mInstance = this;
		
	    mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	    
	    mSensorEventListener = new SensorEventListener() {
	    	@Override
	        public void onSensorChanged(SensorEvent event) {
	    		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
	    		int newRotation = windowManager.getDefaultDisplay().getRotation();
	    		// Rotation 0 or 180 still updates mRotation, so 90, then 0, then 90 fires the
	    		// callback twice, both times with LandscapeRight.
	    		if (newRotation != mRotation) {
	    			mRotation = newRotation;
	    			if (mRotation == Surface.ROTATION_90) {
	    				mOrientation = LandscapeRight;
	    				onScreenOrientationChanged();
	    			} else if (mRotation == Surface.ROTATION_270) {
	    				mOrientation = LandscapeLeft;
	    				onScreenOrientationChanged();
	    			}
	    		}
	        }

	        @Override
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {

	        }
	    };
	    
	    mSensorManager.registerListener(mSensorEventListener, 
	    		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	    		SensorManager.SENSOR_DELAY_GAME);
	    mRegistered = true;
	}
	
	public void onPause() {
		if (!mRegistered) {
			return;
		}
		
		if (mSensorManager != null) {
	        mSensorManager.unregisterListener(mSensorEventListener);
			mRegistered = false;
		}
	}
	
	public void onResume() {
		if (mRegistered) {
			return;
		}
		
		if (mSensorManager != null) {
	        mSensorManager.registerListener(mSensorEventListener, 
	        		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	        		SensorManager.SENSOR_DELAY_GAME);
			mRegistered = true;
		}
	}
	
	public void onScreenOrientationChanged() {
		BaseMain activity = BaseMain.getInstance();
		// Without a running BaseMain the new orientation is still recorded, but native code is not
		// told.
		if (activity == null) {
			return;
		}
		
		activity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				WTCJNIBridge.onScreenOrientationChanged();
			}
		});
	}
	
	SensorManager mSensorManager;
	
	public int getOrientation() {
		return mOrientation;
	}
}
