package com.sellano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.sellano.service.Endpoint;
import com.sellano.service.LXService;
import com.sellano.ui.MotherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/** The host's part in the tests: the main looper, the phone's SMS and calls, the screens started. */
public class Host {
	/**
	 * Each test has a new files folder, but the JVM keeps Endpoint's once-a-process flag: put the
	 * area data in place again as the app's start does in a new process.
	 */
	public static void copyAreaData() {
		// The flag must be cleared first, or the copy is skipped as already done in this process.
		Endpoint.HaveCheckMobileLocation = false;
		Endpoint.CheckMobileLocationFile(RuntimeEnvironment.getApplication());
	}

	/** LXService as the host builds it, handed to whoever binds it. */
	public static LXService service() {
		Application app = RuntimeEnvironment.getApplication();
		LXService service = Robolectric.buildService(LXService.class).create().get();
		// Every bindService to LXService from the app gets this instance's binder, so the test and
		// the screens share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LXService.class), service.onBind(null));
		return service;
	}

	/** The main screen as the app opens it after login, once its service has registered the user. */
	public static MotherActivity openMain(String user, String password) throws Exception {
		LXService service = service();
		Intent login = new Intent(RuntimeEnvironment.getApplication(), MotherActivity.class)
				.putExtra("username", user).putExtra("password", password);
		MotherActivity main = Robolectric.buildActivity(MotherActivity.class, login).setup().get();
		// Waits on the service, not the screen: setup returns before registration is done.
		waitFor(() -> service.getStatus() == 1);
		return main;
	}

	/** Runs the main looper while the library and servers answer, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs the tasks queued on the paused main looper; the sleep below lets
			// background threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// Checked after the condition, so a condition that holds at the last pass still
			// succeeds.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** The next screen the activity starts, once it has started one. */
	public static Intent started(Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Peek leaves the intent in place; get removes it, so the next call waits for the screen
		// started after it.
		return shadowOf(activity).getNextStartedActivity();
	}

	public static void waitForToast(String text) throws Exception {
		try {
			waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			// Reports the toast actually shown instead of a bare timeout.
			throw new AssertionError("toast " + ShadowToast.getTextOfLatestToast() + " instead of " + text);
		}
	}

	/** An SMS arriving from the network: a GSM SMS-DELIVER pdu in UCS-2. */
	public static void receiveSms(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// SMSC length 0, the first octet, the sender's digit count and its address type.
		pdu.write(new byte[] { 0x00, 0x04, (byte) from.length(), (byte) 0x81 });
		// Digits go in swapped pairs with F padding an odd count: "12345" becomes 0x21, 0x43,
		// 0xF5.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// Protocol identifier, data coding 0x08 for UCS-2, then the seven timestamp octets.
		pdu.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x21, 0x21, 0x21, 0x21, 0x00 });
		byte[] body = text.getBytes("UTF-16BE");
		// The length is in octets and held in one byte, so text is limited to 140 bytes, 70 UCS-2
		// characters.
		pdu.write(body.length);
		pdu.write(body);
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// getMessagesFromIntent reads these two extras.
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/**
	 * The phone's cellular line rings from that number: the call state, as the screen's own
	 * TelephonyManager reads it, and the PHONE_STATE broadcast.
	 */
	public static void ring(Context screen, String from) {
		// Set on the given screen's own TelephonyManager, the one the app reads the state from.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, from);
		screen.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, from));
	}

	/** The phone's own number, as the screen's TelephonyManager reads it. */
	public static void setOwnNumber(Context screen, String number) {
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}
}
