/*
 * Launches the launcher activity again and again and checks where it sends the user. With no
 * stored user it opens the welcome screen. Once a last user or a saved current user has been
 * written to the configuration, it opens the main screen. Each launch builds a fresh activity, so
 * where it routes depends only on what was written before that launch.
 */
package com.sellano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sellano.LXApplication;
import com.sellano.configure.Configure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher sends a first launch to the welcome screen and a known user to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

	/**
	 * Builds a new launcher and runs it to its resumed state. It then requires that the launcher
	 * has finished itself and returns the class name of the activity it started next.
	 */
	private String launch() {
		FlashActivity activity = Robolectric.buildActivity(FlashActivity.class).setup().get();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertTrue(activity.isFinishing());
		return started.getComponent().getClassName();
	}

	@Test
	public void firstLaunchThenLaterLaunches() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LXApplication);
		assertEquals(WelcomeActivity.class.getName(), launch());
		// later launch without a user: welcome again
		assertEquals(WelcomeActivity.class.getName(), launch());

		Configure.BaseInfo base = Configure.readBaseConf(RuntimeEnvironment.getApplication());
		base.lastUser = "13800138000";
		Configure.writeBaseConf(RuntimeEnvironment.getApplication(), base);
		assertEquals(MotherActivity.class.getName(), launch());
	}

	@Test
	public void storedCurrentUserGoesToMain() {
		launch();
		Configure.CurrentUser user = new Configure.CurrentUser();
		user.user = "13800138000";
		user.password = "abc123";
		Configure.writeCurrentUser(RuntimeEnvironment.getApplication(), user);
		assertEquals(MotherActivity.class.getName(), launch());
	}
}
