package com.sellano;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host parts, set for all tests in robolectric.properties.
 *
 * Robolectric's own shadows of TabActivity, TabHost and TabSpec stand in for the tabs
 * with a detached TabHost that starts no tab activity, so MotherActivity's tabs would never show.
 * These shadows implement nothing, so the platform's classes run as they are, and the tab
 * activities start through LocalActivityManager as on a phone; that start asks whether the intent
 * is an SDK sandbox activity, which Robolectric's package manager can't answer: it is not.
 */
public class HostShadows {
	/**
	 * Extends the parent class's shadow so Robolectric's shadow chain stays whole while adding no
	 * behaviour.
	 */
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * The class is hidden from the SDK, so it is named by string and marked as not in the SDK.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// False for every intent: no test starts an SDK sandbox activity.
			return false;
		}
	}

	/** The phone's own calls: counts the ringing calls the app answers and ends through the platform. */
	@Implements(TelecomManager.class)
	public static class Telecom {
		/**
		 * Static and never reset here: the counts carry over between tests, so tests reset them or
		 * compare before and after.
		 */
		public static int answered, ended;

		@Implementation
		protected void acceptRingingCall() {
			answered++;
		}

		@Implementation
		protected boolean endCall() {
			ended++;
			// Reports the call as ended, as the platform does when it succeeds.
			return true;
		}
	}
}
