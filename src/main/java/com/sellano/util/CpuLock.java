package com.sellano.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running (partial wake lock) while a registration is in progress. Repeated
 * acquires hold a single lock, and one release frees it.
 */
public class CpuLock {
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;

	public CpuLock(Context context) {
		mContext = context;
	}

	public synchronized void acquireWakeLock() {
		// Only the first acquire creates and takes a lock; it has no timeout, so it is held until
		// releaseWakeLock.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"sellano:CpuLock");
			mWakeLock.acquire();
		}
	}

	public synchronized void releaseWakeLock() {
		if (mWakeLock != null) {
			// Releasing a lock that is not held throws, hence the check.
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			// Dropped so the next acquire takes a new lock.
			mWakeLock = null;
		}
	}
}
