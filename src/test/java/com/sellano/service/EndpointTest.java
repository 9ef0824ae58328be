package com.sellano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellano.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Server;
import standin.VoipServer;

/** The library's stand-in as Endpoint, Speed and KAdaptureDelay use it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EndpointTest {
	/**
	 * Copy-on-write, because handlers add to the list on the main looper while await iterates it.
	 */
	private final List<Message> messages = new CopyOnWriteArrayList<Message>();

	private Endpoint recorded() {
		Endpoint endpoint = new Endpoint(RuntimeEnvironment.getApplication());
		endpoint.AddHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// once handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		});
		return endpoint;
	}

	/**
	 * Waits for what 1 with arg1 200, then clears the list so that message cannot satisfy a later
	 * await.
	 */
	private Endpoint registered(String user) throws Exception {
		Server.get();
		Endpoint endpoint = recorded();
		endpoint.register(user, "abc123", "127.0.0.1", VoipServer.PORT, "");
		await(1, 200);
		messages.clear();
		return endpoint;
	}

	/**
	 * A negative arg1 matches any arg1. Of several matches, the last one in the list is returned.
	 * The one-element array lets the lambda hand the result out.
	 */
	private Message await(int what, int arg1) throws Exception {
		Message[] found = new Message[1];
		Host.waitFor(() -> {
			for (Message m : messages)
				if (m.what == what && (arg1 < 0 || m.arg1 == arg1))
					found[0] = m;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void callRingsIsAnsweredCarriesMediaAndClears() throws Exception {
		Endpoint endpoint = registered("13800000001");
		endpoint.callTo("13912345678", false);
		// 7 is also the code OnCallAlerting posts in the handler test below. After the server
		// answers, the call must reach 8 and then 10 with arg1 18.
		await(7, -1);
		Server.get().voip.answer("13800000001");
		await(8, -1);
		await(10, 18);
		endpoint.sendDTMF('5');
		Host.waitFor(() -> Server.get().voip.dtmf("13800000001").contains("5"));

		// Ten bytes sent come back as ten bytes ending in 10. A second read right after must
		// return 0.
		byte[] frame = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		assertEquals(10, endpoint.SendRTPMedia(frame, 10, 0));
		byte[] back = new byte[64];
		Host.waitFor(() -> endpoint.ReadRTPMedia(back) == 10);
		assertEquals(10, back[9]);
		assertEquals(0, endpoint.ReadRTPMedia(back));

		endpoint.clearCall();
		await(11, -1);
		await(9, 200);
	}

	@Test
	public void serverClearCodesIncomingCallsMessagesAndForcedOut() throws Exception {
		VoipServer voip = Server.get().voip;
		Endpoint endpoint = registered("13800000002");
		// The code and the second value given to clearNextCall come back as arg1 and the string
		// obj of message 9, here 423 and "30".
		voip.clearNextCall(423, 30);
		endpoint.callTo("13912345678", false);
		assertEquals("30", await(9, 423).obj);

		// A call from the server posts 5 with the caller in obj. After AcceptCall and a server
		// hang-up, 9 arrives with 487.
		voip.call("13800000002", "13700000000");
		assertEquals("13700000000", await(5, -1).obj);
		endpoint.AcceptCall();
		await(10, 18);
		voip.hangUp("13800000002");
		await(9, 487);

		Endpoint peer = registered("13800000003");
		peer.sendText("13800000002@Pri", "{\"T\":2,\"C\":\"hi\"}");
		Endpoint.LXMessage received = (Endpoint.LXMessage) await(13, -1).obj;
		assertEquals("13800000003@Pri", received.from);
		assertEquals("{\"T\":2,\"C\":\"hi\"}", received.body);
		assertTrue(Long.parseLong(received.sendTime) > 0);

		voip.forceOut("13800000002");
		await(4, -1);
		peer.logOut();
		await(3, -1);
	}

	@Test
	public void unreachableServerGivesACodeAbove400() throws Exception {
		Endpoint endpoint = recorded();
		// Nothing listens on port 1 of the local host, so registration must fail with an arg1
		// above 400.
		endpoint.register("13800000004", "abc123", "127.0.0.1", 1, "");
		assertTrue(await(1, -1).arg1 > 400);
	}

	@Test
	public void speedTestAndAudioPacing() throws Exception {
		Server.get();
		int[] result = new int[2];
		Speed speed = new Speed();
		speed.setOnSpeedTestOver((s, send, lost, max, min, avg) -> {
			result[0] = send;
			// lost + 1 keeps result[1] above zero even with no loss, so it doubles as a done flag.
			// A value of 1 then means none of the 5 probes was lost.
			result[1] = lost + 1;
		});
		speed.startTest("127.0.0.1", 5, 200);
		Host.waitFor(() -> result[1] > 0);
		assertEquals(5, result[0]);
		assertEquals(1, result[1]);

		KAdaptureDelay delay = new KAdaptureDelay();
		// Five calls 20 ms apart span at least four intervals, 80 ms.
		long start = System.currentTimeMillis();
		for (int i = 0; i < 5; i++)
			delay.delay(20);
		assertTrue(System.currentTimeMillis() - start >= 80);
		// After a 100 ms sleep the schedule lags behind, so the next call must return within 10 ms
		// instead of waiting 20.
		Thread.sleep(100);
		start = System.currentTimeMillis();
		delay.delay(20);
		assertTrue("a late call catches up", System.currentTimeMillis() - start < 10);
		// clear restarts the schedule, so two calls take one interval. It is checked as at least
		// 15 ms to allow for timer slack.
		delay.clear();
		start = System.currentTimeMillis();
		delay.delay(20);
		delay.delay(20);
		assertTrue(System.currentTimeMillis() - start >= 15);
		delay.destroy();
	}

	@Test
	public void aHandlerRemovedDuringABroadcastCostsTheNextOneNothing() throws Exception {
		Endpoint endpoint = new Endpoint(RuntimeEnvironment.getApplication());
		endpoint.AddHandler(new Handler(Looper.getMainLooper()) {
			// its screen removes it on another thread while the library's message goes out
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// The join is bounded at 300 ms, so the broadcast goes on even if RemoveHandler
				// cannot finish meanwhile. The second handler must still receive 7.
				Thread screen = new Thread(() -> endpoint.RemoveHandler(this));
				screen.start();
				try {
					screen.join(300);
				} catch (InterruptedException e) {
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		});
		endpoint.AddHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		});
		endpoint.OnCallAlerting();
		await(7, -1);
	}

	@Test
	public void speedTestsAgainAfterOneEndedOrWasStopped() throws Exception {
		Server.get();
		int[] over = new int[1];
		Speed speed = new Speed();
		speed.setOnSpeedTestOver((s, send, lost, max, min, avg) -> over[0]++);
		speed.startTest("127.0.0.1", 2, 200);
		Host.waitFor(() -> over[0] == 1);
		speed.startTest("127.0.0.1", 2, 200);
		Host.waitFor(() -> over[0] == 2);
		// A 20-probe test stopped at once must not keep the next start from running and reporting
		// the third completion.
		speed.startTest("127.0.0.1", 20, 200);
		speed.stopTest();
		speed.startTest("127.0.0.1", 2, 200);
		Host.waitFor(() -> over[0] == 3);
	}
}
