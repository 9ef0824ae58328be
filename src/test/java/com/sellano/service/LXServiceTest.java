/*
 * Tests LXService, built directly with Robolectric, against the server's voip and web parts from
 * Server.get(). Results come from the service's status, stored Configure data, the server's record
 * of registrations and Robolectric's shadows. broadcast scans the intents sent so far, and alarm
 * finds the scheduled alarm aimed at a receiver class. Robolectric only records started services
 * and alarms. The tests therefore fire alarm operations themselves and build the service from a
 * recorded start intent.
 */
package com.sellano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sellano.Host;
import com.sellano.configure.Configure;
import com.sellano.configure.DatabaseHelper;
import com.sellano.util.AlarmReceiver;
import com.sellano.util.AutoRegister;
import com.sellano.util.NetwokAlermReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import standin.Server;
import standin.VoipServer;

/** J22, J23 and J25: LXService's registration paths and timers, boot and alarm starts, server groups and friends. */
@RunWith(RobolectricTestRunner.class)
public class LXServiceTest {
	private Application app;
	private VoipServer voip;

	@Before
	public void setUp() throws Exception {
		voip = Server.get().voip;
		app = RuntimeEnvironment.getApplication();
	}

	private LXService service() {
		// create runs onCreate only. onStartCommand runs only where a test adds startCommand.
		return Robolectric.buildService(LXService.class).create().get();
	}

	private boolean broadcast(String action) {
		// True if any broadcast sent so far in this test's application had the action.
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).anyMatch(action::equals);
	}

	/** The alarm set to fire that receiver, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Matches on the component of the intent saved in each alarm's PendingIntent. The first
		// match is returned.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				return alarm;
		}
		return null;
	}

	@Test
	public void registersAndStoresTheUser() throws Exception {
		LXService service = service();
		service.register("13800138000", "abc123");
		Host.waitFor(() -> service.getStatus() == 1);
		assertTrue(Configure.readCurrentUser(app).sessionid.startsWith("sid"));
		assertEquals("13800138000", Configure.readBaseConf(app).lastUser);
		assertTrue(voip.isRegistered("13800138000"));
	}

	@Test
	public void refusedUserGets401() throws Exception {
		// After refuse, the server turns this user down. The service must broadcast the 401 action
		// and stay at status 0.
		voip.refuse("13900000001");
		LXService service = service();
		service.register("13900000001", "abc123");
		Host.waitFor(() -> broadcast(LXService.ACTION_INTENT_REG_401));
		assertEquals(0, service.getStatus());
	}

	@Test
	public void userRowGetsTheAreaCodeOfItsNumber() {
		// The area data must be copied in before writeUserInfo, which sets area from the number.
		Host.copyAreaData();
		Configure.UserInfo info = new Configure.UserInfo();
		info.user = "13800138000";
		Configure.writeUserInfo(app, info);
		assertEquals("010", Configure.readUserInfo(app, "13800138000").area);
	}

	@Test
	public void busyAndFailedRegistrationsRetryByAlarm() throws Exception {
		LXService service = service();
		// A 409 answer leaves a repeating AutoRegister alarm at 5000 ms. Sending its PendingIntent
		// plays the alarm going off, and the retry registers and removes the alarm.
		voip.answerNextRegister(409);
		service.register("13800138101", "abc123");
		Host.waitFor(() -> alarm(AutoRegister.class) != null);
		ShadowAlarmManager.ScheduledAlarm retry = alarm(AutoRegister.class);
		assertEquals(5000, retry.interval);
		retry.operation.send();
		Host.waitFor(() -> service.getStatus() == 1 && voip.isRegistered("13800138101"));
		assertNull("freed after the 200", alarm(AutoRegister.class));

		service.regOut(false);
		Host.waitFor(() -> service.getStatus() == 0);
		// A 503 gives the same alarm a 5-minute interval, 300000 ms, instead of 5000.
		voip.answerNextRegister(503);
		service.register("13800138101", "abc123");
		Host.waitFor(() -> alarm(AutoRegister.class) != null);
		assertEquals(5 * 60 * 1000, alarm(AutoRegister.class).interval);
	}

	@Test
	public void keepAliveNetworkChangeForcedOutAndNotification() throws Exception {
		Configure.BaseInfo base = Configure.readBaseConf(app);
		// The option is stored before create, because the first notification check comes right
		// after create.
		base.notification = true;
		Configure.writeBaseConf(app, base);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LXService service = service();
		assertEquals("未登录...", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		service.register("13800138102", "abc123");
		Host.waitFor(() -> service.getStatus() == 1);
		assertEquals("正在为您服务...", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// While registered, AlarmReceiver repeats every 5 minutes and NetwokAlermReceiver every 20
		// s. Firing each by hand adds one keep-alive at the server, so the count goes to 1 and
		// then 2.
		assertEquals(5 * 60 * 1000, alarm(AlarmReceiver.class).interval);
		assertEquals(20 * 1000, alarm(NetwokAlermReceiver.class).interval);
		alarm(AlarmReceiver.class).operation.send();
		Host.waitFor(() -> voip.alive("13800138102") == 1);
		alarm(NetwokAlermReceiver.class).operation.send();
		Host.waitFor(() -> voip.alive("13800138102") == 2);

		// regOut(false) leaves the service running, so a connectivity broadcast alone registers
		// the same user again.
		service.regOut(false);
		Host.waitFor(() -> service.getStatus() == 0 && !voip.isRegistered("13800138102"));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitFor(() -> service.getStatus() == 1 && voip.isRegistered("13800138102"));

		// A forced logout gives status 2, unlike the 0 of a normal logout, and deletes the stored
		// current user.
		voip.forceOut("13800138102");
		Host.waitFor(() -> broadcast(LXService.ACTION_INTENT_FORCEOUT));
		assertEquals(2, service.getStatus());
		assertNull(Configure.readCurrentUser(app));
	}

	@Test
	public void regOutForRealStopsTheService() throws Exception {
		LXService service = service();
		service.register("13800138103", "abc123");
		Host.waitFor(() -> service.getStatus() == 1);
		// regOut(true) also stops the service itself and sends the logout broadcast.
		service.regOut(true);
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(broadcast(LXService.ACTION_INTENT_REGISTEROUT));
		assertFalse(voip.isRegistered("13800138103"));
	}

	@Test
	public void bootStartsTheServiceForTheLastUserWhenAsked() throws Exception {
		// Three boots are tried: no stored last user, a last user with bootStart off, then on.
		// Only the last records a service start.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.waitFor(() -> true);
		assertNull("no last user", shadowOf(app).getNextStartedService());

		Configure.BaseInfo base = Configure.readBaseConf(app);
		base.lastUser = "13800138104";
		base.bootStart = false;
		Configure.writeBaseConf(app, base);
		// The stored password is what the boot-started service registers with, since nothing else
		// supplies it.
		Configure.UserInfo user = Configure.readUserInfo(app, "13800138104");
		user.password = "abc123";
		Configure.writeUserInfo(app, user);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.waitFor(() -> true);
		assertNull("boot start off", shadowOf(app).getNextStartedService());

		base.bootStart = true;
		Configure.writeBaseConf(app, base);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// peek leaves the intent in place for the get that follows.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertTrue(start.getBooleanExtra("bootStart", false));
		// The recorded intent, with its bootStart extra, is delivered by hand through
		// startCommand.
		LXService service = Robolectric.buildService(LXService.class, start).create().startCommand(0, 1).get();
		Host.waitFor(() -> service.getStatus() == 1 && voip.isRegistered("13800138104"));
	}

	@Test
	public void networkAlarmRestartsAMissingServiceForTheCurrentUser() throws Exception {
		// Creating and destroying a service leaves getService returning null, so the receiver sees
		// no service.
		Robolectric.buildService(LXService.class).create().destroy();
		assertNull(LXService.getService());
		Configure.CurrentUser current = new Configure.CurrentUser();
		current.user = "13800138105";
		current.password = "abc123";
		current.server = "127.0.0.1";
		// Only the stored current user is given. The restart intent the receiver records carries
		// the Interrupted extra.
		current.sessionid = "sid-old";
		Configure.writeCurrentUser(app, current);
		app.sendBroadcast(new Intent(app, NetwokAlermReceiver.class));
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertTrue(start.getBooleanExtra("Interrupted", false));
		LXService service = Robolectric.buildService(LXService.class, start).create().startCommand(0, 1).get();
		Host.waitFor(() -> service.getStatus() == 1 && voip.isRegistered("13800138105"));
	}

	@Test
	public void serverGroupsAndFriendsAtStart() throws Exception {
		Endpoint friend = new Endpoint(app);
		// A second endpoint registers as the friend, and its signature is set at the web server
		// before the service starts.
		friend.register("13800138106", "abc123", "127.0.0.1", VoipServer.PORT, "");
		Host.waitFor(() -> voip.isRegistered("13800138106"));
		Server.get().web.setSignature("13800138106", "天天开心");
		// Counts the group-list requests already made, so the service's start must add exactly
		// one.
		long groups = Server.get().web.requests.stream().filter(r -> r.startsWith("/AndroidServerGroup.jsp")).count();
		service();
		Host.waitFor(() -> {
			// Each poll opens and closes its own database handle, so none stays open between
			// attempts.
			SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
			Cursor c = db.rawQuery("select signature from friends where user=?", new String[] { "13800138106" });
			boolean found = c.moveToNext() && "天天开心".equals(c.getString(0));
			c.close();
			db.close();
			return found;
		});
		// Six seconds of main-looper time pass without a second group request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Host.waitFor(() -> true);
		assertEquals("an empty list is no failure: no retry", groups + 1,
				Server.get().web.requests.stream().filter(r -> r.startsWith("/AndroidServerGroup.jsp")).count());
	}

	@Test
	public void wifiStaysOnWhileTheServiceRunsOnAnotherNetwork() throws Exception {
		LXService service = service();
		// Robolectric's active network is mobile here, so Wi-Fi being enabled is not due to a
		// Wi-Fi connection.
		assertEquals(ConnectivityManager.TYPE_MOBILE,
				((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType());
		assertTrue(((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
	}
}
