package com.sellano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sellano.service.Endpoint;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The host's part in the tests: runs the main looper while the library and servers answer. */
public class Host {
	/**
	 * Each test has a new files folder, but the JVM keeps Endpoint's once-a-process flag: put the
	 * area data in place again as the app's start does in a new process.
	 */
	public static void copyAreaData() {
		Endpoint.HaveCheckMobileLocation = false;
		Endpoint.CheckMobileLocationFile(RuntimeEnvironment.getApplication());
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
