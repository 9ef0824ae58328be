package com.sellano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sellano.Host;
import com.sellano.configure.Configure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

/** J22, registration: LXService registers through libFeiyun's stand-in with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LXServiceTest {
	private Application app;
	private LXService service;

	@Before
	public void setUp() throws Exception {
		Server.get();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(LXService.class).create().get();
	}

	@Test
	public void registersAndStoresTheUser() throws Exception {
		service.register("13800138000", "abc123");
		Host.waitFor(() -> service.getStatus() == 1);
		assertTrue(Configure.readCurrentUser(app).sessionid.startsWith("sid"));
		assertEquals("13800138000", Configure.readBaseConf(app).lastUser);
		assertTrue(Server.get().voip.isRegistered("13800138000"));
	}

	@Test
	public void refusedUserGets401() throws Exception {
		Server.get().voip.refuse("13900000001");
		service.register("13900000001", "abc123");
		Host.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.map(Intent::getAction).anyMatch(LXService.ACTION_INTENT_REG_401::equals));
		assertEquals(0, service.getStatus());
	}

	@Test
	public void userRowGetsTheAreaCodeOfItsNumber() {
		Host.copyAreaData();
		Configure.UserInfo info = new Configure.UserInfo();
		info.user = "13800138000";
		Configure.writeUserInfo(app, info);
		assertEquals("010", Configure.readUserInfo(app, "13800138000").area);
	}
}
