/*
 * Tests calls end to end. In setUp, LXService registers USER against the server. Each test opens
 * CalloutActivity for an outgoing call or IncomingCallActivity for a server-sent one. It then
 * drives the call by clicks, a simulated slide or phone-state broadcasts while the server answers,
 * clears or forces the user out. Results are read from the status text, the server's media-frame
 * count and DTMF record, and call-log rows. Wi-Fi with dialModes(1, 1) gives direct calls, and
 * GPRS mobile data gives call-backs. idleFor advances main-looper time where timers must run.
 */
package com.sellano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sellano.ContactManager;
import com.sellano.Host;
import com.sellano.HostShadows;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.service.LXService;
import com.sellano.service.audio.RTPAudioProcess;
import com.sellano.service.audio.RingThread;
import com.sellano.ui.util.SlipAnswerButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CallLogProvider;
import standin.ContactsProvider;
import standin.Server;
import standin.VoipServer;

/** J11–J13: VoIP calls, call-back calls and incoming calls through LXService and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private static final String USER = "13700000002";
	private Application app;
	private LXService service;
	private VoipServer voip;

	@Before
	public void setUp() throws Exception {
		voip = Server.get().voip;
		app = RuntimeEnvironment.getApplication();
		// Area data, both providers and one contact must exist before contacts are read, so call
		// screens can show that number's name and area.
		Host.copyAreaData();
		CallLogProvider.register();
		ContactsProvider.register();
		ContactsProvider.add(app, 1, "张三", "13800138000");
		ContactManager.startReadContacts(app);
		// The service from Host.service() must reach status 1 before any test dials.
		service = Host.service();
		service.register(USER, "abc123");
		Host.waitFor(() -> service.getStatus() == 1);
	}

	private void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network at all, which the offline case uses.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Stores the per-user wifidial and G3Dial values. Direct-call tests pass 1, 1 and the
	 * smart-mode test passes 0 for wifidial.
	 */
	private void dialModes(int wifi, int g3) {
		Configure.UserInfo info = Configure.readUserInfo(app, USER);
		info.wifidial = wifi;
		info.G3Dial = g3;
		Configure.writeUserInfo(app, info);
	}

	private CalloutActivity call(String callee) {
		// The callee extra is the number to dial. setup takes the screen through onCreate, onStart
		// and onResume.
		return Robolectric.buildActivity(CalloutActivity.class, new Intent(app, CalloutActivity.class).putExtra("callee", callee))
				.setup().get();
	}

	private static void waitForText(Activity screen, int id, String text) throws Exception {
		TextView view = (TextView) screen.findViewById(id);
		try {
			// startsWith lets the check match a status that goes on, such as the call timer. On
			// timeout, the AssertionError is replaced by one showing the actual text.
			Host.waitFor(() -> view.getText().toString().startsWith(text));
		} catch (AssertionError e) {
			throw new AssertionError("shows " + view.getText() + " instead of " + text);
		}
	}

	private int callLogRows(String number, int type) {
		// Counts call-log rows with this number and type, such as Calls.OUTGOING_TYPE.
		Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, null, Calls.NUMBER + "=? and " + Calls.TYPE + "=?",
				new String[] { number, String.valueOf(type) }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private void phoneState(Activity screen, int state, String number) {
		// Both are set, so a receiver of the broadcast that asks TelephonyManager sees the same
		// state.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		screen.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	@Test
	public void directCallRingsTalksSendsKeysAndHangsUp() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0);
		dialModes(1, 1);
		CalloutActivity call = call("13800138000");
		// The name comes from the contact added in setUp.
		assertEquals("张三", ((TextView) call.findViewById(R.id.name)).getText().toString());
		waitForText(call, R.id.callstatusshow, "对方已振铃");
		// a mobile callee: the app plays its own ring tone until the far party answers
		Host.waitFor(() -> {
			// RingThread keeps its running instance in a static field. The test waits until that
			// thread's AudioTrack is playing.
			RingThread ring = ReflectionHelpers.getStaticField(RingThread.class, "mRingThread");
			AudioTrack tone = ring == null ? null : ReflectionHelpers.getField(ring, "mAudioTrack");
			return tone != null && tone.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		});
		// The thread is taken before the answer so it can be checked afterwards, whatever the
		// static field holds then.
		RingThread ring = ReflectionHelpers.getStaticField(RingThread.class, "mRingThread");
		voip.answer(USER);
		waitForText(call, R.id.callstatusshow, "正在通话");
		assertFalse(ring.isAlive());
		// A second of main-looper time lets the call timer tick, so the status begins with the
		// talk text and 0:0:.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForText(call, R.id.callstatusshow, "免费通话中\n0:0:");

		// More than 5 new frames at the server show that audio reaches it during the call.
		int frames = voip.mediaFrames.get();
		Host.waitFor(() -> voip.mediaFrames.get() > frames + 5);

		call.findViewById(R.id.DigitFiveButton).performClick();
		Host.waitFor(() -> voip.dtmf(USER).contains("5"));
		// Turning the speaker on sets mSpeakerStatus to 2. Mute and the dial pad are then switched
		// on.
		call.findViewById(R.id.speaker).performClick();
		assertEquals(2, RTPAudioProcess.mSpeakerStatus);
		call.findViewById(R.id.mute).performClick();
		assertTrue(RTPAudioProcess.mute);
		call.findViewById(R.id.dialpad).performClick();
		assertEquals(View.VISIBLE, call.findViewById(R.id.dialLayout).getVisibility());

		// Clear finishes the screen at once. The caller-hangup status and one outgoing call-log
		// row follow.
		call.findViewById(R.id.clear).performClick();
		assertTrue(call.isFinishing());
		waitForText(call, R.id.callstatusshow, "主叫挂断");
		assertEquals(1, callLogRows("13800138000", Calls.OUTGOING_TYPE));
	}

	@Test
	public void directCallClearCodesAndNoNetwork() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0);
		dialModes(1, 1);
		// Each clearNextCall sets how the following call ends. 486 shows the busy text, and 423
		// with 30 shows a 30-second wait in the text.
		voip.clearNextCall(486, 0);
		waitForText(call("13912345678"), R.id.callstatusshow, "被叫忙");
		voip.clearNextCall(423, 30);
		waitForText(call("13912345678"), R.id.callstatusshow, "呼叫过于频繁,请休息30秒后再拨");

		// With no active network, the screen shows the no-network text and a return button that
		// closes it.
		network(-1, 0);
		CalloutActivity offline = call("13912345678");
		waitForText(offline, R.id.callstatusshow, "无网络,请检测网络设置");
		assertEquals(View.VISIBLE, offline.findViewById(R.id.btnreturn).getVisibility());
		offline.findViewById(R.id.btnreturn).performClick();
		assertTrue(offline.isFinishing());
	}

	@Test
	public void callBackOn2gIsAnsweredShowsTheCardAndCleansTheLog() throws Exception {
		// On GPRS the call goes as a call-back. The app sends the web server a CallXMLV2.jsp
		// request for USER, and the screen asks the user to answer.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
		CalloutActivity call = call("13800138000");
		waitForText(call, R.id.callstatusshow, "请接听电话");
		assertTrue(Server.get().web.requests.stream().anyMatch(r -> r.startsWith("/call/CallXMLV2.jsp?mobile=" + USER)));

		// The answered counter in HostShadows.Telecom must grow by exactly one once the phone
		// rings.
		int answered = HostShadows.Telecom.answered;
		// the call-back arrives as the phone's own incoming call, which its call log records
		android.content.ContentValues leg = new android.content.ContentValues();
		leg.put(Calls.NUMBER, "075512345678");
		leg.put(Calls.DATE, System.currentTimeMillis());
		leg.put(Calls.TYPE, Calls.INCOMING_TYPE);
		app.getContentResolver().insert(Calls.CONTENT_URI, leg);
		// Ringing from the call-back number brings up a card in its own window, the last view
		// added to the window manager. The card shows the callee's name, number and area.
		phoneState(call, TelephonyManager.CALL_STATE_RINGING, "075512345678");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(answered + 1, HostShadows.Telecom.answered);
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		View card = windows.getViews().get(windows.getViews().size() - 1);
		assertNotSame(call.getWindow().getDecorView(), card);
		assertEquals("张三", ((TextView) card.findViewById(R.id.name)).getText().toString());
		assertEquals("13800138000", ((TextView) card.findViewById(R.id.phone)).getText().toString());
		assertEquals("北京", ((TextView) card.findViewById(R.id.area)).getText().toString());

		// Going idle ends the call-back. The screen finishes, one outgoing row stays for the
		// callee, the incoming row inserted above is removed, and the card's window goes.
		phoneState(call, TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(call.isFinishing());
		assertEquals(1, callLogRows("13800138000", Calls.OUTGOING_TYPE));
		assertEquals("the call-back's own row", 0, callLogRows("075512345678", Calls.INCOMING_TYPE));
		assertFalse(windows.getViews().contains(card));
	}

	@Test
	public void smartModeOnWifiTestsTheLineThenDialsDirect() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0);
		// With wifidial 0 on Wi-Fi, a line test runs first. Its 20 probes count among the server's
		// media frames before ringing.
		dialModes(0, 1);
		int probes = voip.mediaFrames.get();
		CalloutActivity call = call("01062345678");
		waitForText(call, R.id.callstatusshow, "对方已振铃");
		assertTrue("the speed test's 20 probes", voip.mediaFrames.get() >= probes + 20);
		voip.answer(USER);
		waitForText(call, R.id.callstatusshow, "正在通话");
		call.findViewById(R.id.clear).performClick();
	}

	@Test
	public void incomingCallIsShownAnsweredAndHungUp() throws Exception {
		// The server calls USER. The service starts IncomingCallActivity, which Robolectric only
		// records, so the test builds it from that intent.
		voip.call(USER, "13800138000");
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent ringing = shadowOf(app).getNextStartedActivity();
		assertEquals(IncomingCallActivity.class.getName(), ringing.getComponent().getClassName());
		ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing).setup();
		IncomingCallActivity incoming = screen.get();
		assertEquals("张三", ((TextView) incoming.findViewById(R.id.name)).getText().toString());
		assertEquals("13800138000", ((TextView) incoming.findViewById(R.id.phone)).getText().toString());
		assertEquals("北京", ((TextView) incoming.findViewById(R.id.area)).getText().toString());

		// Sliding right answers, and the button frame is shown while talking.
		slide(incoming, +1);
		waitForText(incoming, R.id.callstatusshow, "免费通话中");
		int frames = voip.mediaFrames.get();
		Host.waitFor(() -> voip.mediaFrames.get() > frames + 5);
		assertEquals(View.VISIBLE, incoming.findViewById(R.id.btnframe).getVisibility());
		incoming.findViewById(R.id.clear).performClick();
		Host.waitFor(incoming::isFinishing);
		assertEquals(1, callLogRows("13800138000", Calls.INCOMING_TYPE));
		// The first screen is taken through its end before the second call arrives.
		screen.pause().stop().destroy();

		voip.call(USER, "13800138000");
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		incoming = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Sliding left refuses the call. The 300 ms sleep and the idle let the refused call's row
		// be written, making two incoming rows.
		slide(incoming, -1);
		Host.waitFor(incoming::isFinishing);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("one row for the refused call", 2, callLogRows("13800138000", Calls.INCOMING_TYPE));
	}

	@Test
	public void forcedOutOfADirectCallReleasesTheScreenLockAndTimer() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0);
		dialModes(1, 1);
		ActivityController<CalloutActivity> screen = Robolectric.buildActivity(CalloutActivity.class,
				new Intent(app, CalloutActivity.class).putExtra("callee", "13800138000")).setup();
		CalloutActivity call = screen.get();
		waitForText(call, R.id.callstatusshow, "对方已振铃");
		voip.answer(USER);
		waitForText(call, R.id.callstatusshow, "正在通话");
		// The wake lock is read through reflection while talking, so its release can be checked
		// after destroy.
		PowerManager.WakeLock lock = ReflectionHelpers.getField(call, "mwakeLock");
		voip.forceOut(USER);
		waitForText(call, R.id.callstatusshow, "强制退出");
		screen.pause().stop().destroy();
		assertFalse(lock.isHeld());
		// Two seconds of looper time must leave the forced-out text as it is, which a still
		// running call timer would overwrite.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("no timer runs on", "强制退出", ((TextView) call.findViewById(R.id.callstatusshow)).getText().toString());
	}

	@Test
	public void callBackAnsweredByHandIsNotClosedAndLogsOnce() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
		Configure.UserInfo info = Configure.readUserInfo(app, USER);
		// With hbAutoanswer at 0 and the phone left ringing, 31 s of looper time must not close
		// the screen. Only the call going idle closes it.
		info.hbAutoanswer = 0;
		Configure.writeUserInfo(app, info);
		CalloutActivity call = call("13800138000");
		waitForText(call, R.id.callstatusshow, "请接听电话");
		phoneState(call, TelephonyManager.CALL_STATE_RINGING, "075512345678");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse("the call-back rang: its end closes the screen", call.isFinishing());
		phoneState(call, TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(call.isFinishing());

		CalloutActivity back = call("13800138000");
		waitForText(back, R.id.callstatusshow, "请接听电话");
		// Leaving the second call-back with the return button still logs it, giving two outgoing
		// rows, one for each call.
		back.findViewById(R.id.btnreturn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(2, callLogRows("13800138000", Calls.OUTGOING_TYPE));
	}

	@Test
	public void incomingCallLogKeepsTheDurationAndMissedCalls() throws Exception {
		voip.call(USER, "13800138000");
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		slide(incoming, +1);
		waitForText(incoming, R.id.callstatusshow, "免费通话中");
		// Talking for over a second makes the stored duration at least 1.
		Thread.sleep(1100);
		incoming.findViewById(R.id.clear).performClick();
		Host.waitFor(incoming::isFinishing);
		Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, new String[] { Calls.DURATION }, Calls.TYPE + "=?",
				new String[] { String.valueOf(Calls.INCOMING_TYPE) }, null);
		assertTrue(c.moveToFirst() && c.getLong(0) >= 1);
		c.close();

		voip.call(USER, "13800138000");
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		incoming = Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// a knob dragged past its end and on picks once
		List<Boolean> picks = new ArrayList<>();
		((SlipAnswerButton) incoming.findViewById(R.id.CallButton)).setOnSelectedListener((v, answer) -> picks.add(answer));
		// The listener added above records each selection. Two moves past the end must give a
		// single true.
		slide(incoming, +1);
		assertEquals(Arrays.asList(true), picks);
		// An unanswered call that the server hangs up is logged as missed.
		voip.hangUp(USER);
		Host.waitFor(incoming::isFinishing);
		assertEquals(1, callLogRows("13800138000", Calls.MISSED_TYPE));
	}

	@Test
	public void ringToneStoppedAsSoonAsItStarts() {
		RingThread.startRingThread();
		RingThread ring = ReflectionHelpers.getStaticField(RingThread.class, "mRingThread");
		// The thread must be dead by the time stopRingThread returns, even right after the start.
		RingThread.stopRingThread();
		assertFalse(ring.isAlive());
	}

	@Test
	public void directCallOutlivesAMicrophoneErrorAndLocksTheKeyguardAgainAtItsEnd() throws Exception {
		int[] reads = new int[1];
		// The microphone source fails its first read and succeeds afterwards. More than 5 frames
		// at the server show the call kept sending.
		org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
				return reads[0]++ == 0 ? android.media.AudioRecord.ERROR : size;
			}
		});
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		android.hardware.Sensor proximity = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY);
		// A proximity sensor with range 5 is added. A reading of 5, its maximum, means nothing is
		// near.
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensors).addSensor(proximity);
		network(ConnectivityManager.TYPE_WIFI, 0);
		dialModes(1, 1);
		int frames = voip.mediaFrames.get();
		// the far party answers by itself
		CalloutActivity call = call("01062345678");
		Host.waitFor(() -> voip.mediaFrames.get() > frames + 5);
		org.robolectric.shadows.ShadowAudioRecord.clearSource();

		// held away from the ear: the keyguard is off until the call ends
		shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(proximity).setValues(new float[] { 5 }).build());
		// The keyguard lock is reached through the screen's mProxSensor field. It is off while the
		// phone is away from the ear and on again once the call is cleared.
		org.robolectric.shadows.ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(
				ReflectionHelpers.getField(ReflectionHelpers.getField(call, "mProxSensor"), "mKeyguardLock"));
		assertFalse(keyguard.isEnabled());
		call.findViewById(R.id.clear).performClick();
		assertTrue(keyguard.isEnabled());
	}

	/** Drags the answer button's knob past the right end (answer) or the left end (refuse), as a finger does. */
	private static void slide(Activity screen, int direction) {
		// Measured and laid out at 480×120, so the touch positions below fall at known points of
		// the button.
		View button = screen.findViewById(R.id.CallButton);
		button.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
		button.layout(0, 0, 480, 120);
		// The finger presses at x 240, the middle. It then moves to 640 and 660 for +1, past the
		// right end at 480, or to -160 and -180 for -1, past the left end at 0, and lifts there.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 40, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 240 + direction * 400, 40, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_MOVE, 240 + direction * 420, 40, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 240 + direction * 420, 40, 0));
	}
}
