/*
 * Watches the proximity sensor for an Activity and turns each reading into a near/far flag for a
 * listener. start registers for the default proximity sensor. Each reading is reported, and the
 * keyguard is disabled on a far reading and re-enabled on a near one. stop unregisters and
 * restores the keyguard. The enabled flag keeps disable and re-enable calls paired.
 */
package com.sellano.sensor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.WindowManager;

public class HHTProxSensor implements SensorEventListener
{
	private final SensorManager mSensorManager;
	private Sensor mSensor;
	private float mMaxRange;
	static final float PROXIMITY_THRESHOLD = 5.0f;
	private onSensorChanged mListener;
	private Activity mActivity;
	private float mLastScreenBrightness = 0.0f;
	public  interface onSensorChanged
	{
		public void onSensorChanged(boolean active);
	}
	// 初始化
	public HHTProxSensor(Activity activity, onSensorChanged listener)
	{
		mListener = listener;
		mActivity = activity;
		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		mLastScreenBrightness = lp.screenBrightness;
	}

	// 启动
	public void start()
	{
		// Can be null if the sensor hardware is disabled
		if (mSensorManager == null)
			return;
		// A second start while registered returns here, so the listener is never registered twice.
		if (mSensor != null)
			return;
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if(mSensor == null)
			return ;
		mMaxRange = mSensor.getMaximumRange();
		// Caps the far threshold at 5: a sensor reporting a maximum range of 8 uses 5, while one
		// reporting 1 keeps 1.
		if (mMaxRange >= PROXIMITY_THRESHOLD)
			mMaxRange = PROXIMITY_THRESHOLD;
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop()
	{
		if (mSensorManager == null)
			return;
		if (mSensor == null)
			return;
		mSensorManager.unregisterListener(this);
		mSensor = null;
		// The keyguard a far reading disabled comes back with the end of monitoring.
		reenableKeyguard();
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		final float distance = event.values[0];
		// A reading at or beyond the capped range counts as far. With a range of 5, a reading of
		// 5.0 gives true and 0.0 gives false.
		boolean active = (distance >= mMaxRange);

		System.out.println("distance:" + distance + "mMaxRange:" + mMaxRange + "active:" + active);
		mListener.onSensorChanged(active);
		if (active)
		{
			disableKeyguard();
		}
		else
		{
			reenableKeyguard();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	// 屏幕背景光
	void setScreenBacklight(boolean bOpen)
	{
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		if (!bOpen)
		{
			lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		else
		{
			lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mActivity.getWindow().setAttributes(lp);
	}

	KeyguardManager mKeyguardManager;
	KeyguardManager.KeyguardLock mKeyguardLock;
	long enabletime;
	boolean enabled;

	void disableKeyguard()
	{
		if (mKeyguardManager == null)
		{
			mKeyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock("Sipdroid");
			// The manager and lock are created once; enabled starts true so that the first far
			// reading actually disables the keyguard.
			enabled = true;
		}
		if (enabled)
		{
			mKeyguardLock.disableKeyguard();
			enabled = false;
			enabletime = SystemClock.elapsedRealtime();
		}
	}

	void reenableKeyguard()
	{
		// Re-enables only after a matching disable, so repeated near readings reach the lock at
		// most once per disable.
		if (!enabled)
		{
			if (mKeyguardLock != null)
				mKeyguardLock.reenableKeyguard();
			enabled = true;
		}
	}
}
