// Stand-in for the native library libFeiyun, which is not available here: the JNI layer of
// stubs/native/feiyun.c hands each native method of Endpoint, Speed and KAdaptureDelay to the
// static method of the same name here. It talks to the server stand-in of stubs/server.
package feiyun;

import com.sellano.service.Endpoint;
import com.sellano.service.KAdaptureDelay;
import com.sellano.service.Speed;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Library {
	/** The port of the server's UDP echo, which also carries a call's media. */
	public static final int ECHO_PORT = 188;
	private static final Map<Endpoint, Session> sSessions = new ConcurrentHashMap<Endpoint, Session>();
	private static final Map<Integer, Thread> sTests = new ConcurrentHashMap<Integer, Thread>();
	private static final Map<Long, long[]> sDelays = new ConcurrentHashMap<Long, long[]>();
	private static final AtomicInteger sIds = new AtomicInteger();

	private static Session session(Endpoint endpoint) {
		return sSessions.get(endpoint);
	}

	public static void initEndpoint(Endpoint endpoint) {
		sSessions.put(endpoint, new Session(endpoint));
	}

	public static void destroyEndpoint(Endpoint endpoint) {
		Session session = sSessions.remove(endpoint);
		if (session != null)
			session.close();
	}

	public static void register(Endpoint endpoint, String user, String password, String proxy, int port, String sid) {
		session(endpoint).register(user, password, proxy, port, sid);
	}

	public static void setNetType(Endpoint endpoint, int type, String name) {
		session(endpoint).netType = type;
		session(endpoint).netName = name;
	}

	public static void keepAlive(Endpoint endpoint) {
		session(endpoint).keepAlive();
	}

	public static void keepNetwork(Endpoint endpoint) {
		session(endpoint).keepAlive();
	}

	public static void regOut(Endpoint endpoint) {
		session(endpoint).regOut();
	}

	public static void callTo(Endpoint endpoint, String number, boolean video) {
		session(endpoint).send("CALL", number);
	}

	public static void AcceptCall(Endpoint endpoint) {
		session(endpoint).send("ACCEPT");
	}

	public static void clearCall(Endpoint endpoint) {
		session(endpoint).send("CLEAR");
	}

	public static void sendDTMF(Endpoint endpoint, char digit) {
		session(endpoint).send("DTMF", String.valueOf(digit));
	}

	public static void sendText(Endpoint endpoint, String peer, String text) {
		session(endpoint).send("TEXT", peer, text);
	}

	/** The callers pass (frame, its length, offset 0). */
	public static int SendRTPMedia(Endpoint endpoint, byte[] bytes, int length, int offset) {
		return session(endpoint).sendMedia(bytes, length, offset);
	}

	public static int ReadRTPMedia(Endpoint endpoint, byte[] bytes) {
		return session(endpoint).readMedia(bytes);
	}

	/**
	 * The area name of a number's first seven digits: phone.db maps them to an area code and
	 * areaName.db the code to its name, a "key,value" pair a line; "" when unknown.
	 */
	public static String getMobileLocation(String phoneDb, String areaDb, String prefix) {
		String code = getMobileLocationCode(phoneDb, areaDb, prefix);
		return code.length() == 0 ? "" : lookup(areaDb, code);
	}

	public static String getMobileLocationCode(String phoneDb, String areaDb, String prefix) {
		return lookup(phoneDb, prefix);
	}

	private static String lookup(String file, String key) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null;) {
				int comma = line.indexOf(',');
				if (comma > 0 && line.substring(0, comma).equals(key))
					return line.substring(comma + 1);
			}
		} catch (IOException e) {
		}
		return "";
	}

	/** The signature of s that the servers check: SHA-1 of the library's key and s, in hex. */
	public static String getEncryptString(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(("feiyun-stand-in:" + s).getBytes("UTF-8"));
			return String.format("%040x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends count probes to the server's UDP echo, each waited for up to timeout ms, then calls
	 * OnTestOver from the test's own thread, unless stopTest came first.
	 */
	public static int testTo(final Speed speed, final String host, final int count, final int timeout) {
		final int id = sIds.incrementAndGet();
		Thread test = new Thread("feiyun-speed") {
			public void run() {
				int lost = 0, max = 0, min = Integer.MAX_VALUE, sum = 0;
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.connect(new InetSocketAddress(host, ECHO_PORT));
					socket.setSoTimeout(timeout);
					for (int i = 0; i < count && sTests.containsKey(id); i++) {
						byte[] probe = ("PROBE " + id + " " + i).getBytes();
						long start = System.currentTimeMillis();
						try {
							socket.send(new DatagramPacket(probe, probe.length));
							socket.receive(new DatagramPacket(new byte[64], 64));
							int time = (int) (System.currentTimeMillis() - start);
							max = Math.max(max, time);
							min = Math.min(min, time);
							sum += time;
						} catch (IOException e) {
							lost++;
						}
					}
				} catch (IOException e) {
					lost = count;
				}
				if (sTests.remove(id) != null) {
					int got = count - lost;
					speed.OnTestOver(id, count, lost, max, got > 0 ? min : 0, got > 0 ? sum / got : 0);
				}
			}
		};
		sTests.put(id, test);
		test.start();
		return id;
	}

	public static void stopTest(Speed speed, int id) {
		sTests.remove(id);
	}

	public static long init(KAdaptureDelay delay) {
		long id = sIds.incrementAndGet();
		sDelays.put(id, new long[] { 0 });
		return id;
	}

	public static void destroy(KAdaptureDelay delay, long id) {
		sDelays.remove(id);
	}

	/**
	 * Sleeps so that successive calls come every ms; after a late call the next ones do not sleep
	 * until the cadence has caught up. Returns the time slept.
	 */
	public static int delay(KAdaptureDelay delay, long id, long ms) {
		long[] next = sDelays.get(id);
		long now = System.currentTimeMillis();
		next[0] = (next[0] == 0 ? now : next[0]) + ms;
		long sleep = next[0] - now;
		if (sleep <= 0)
			return 0;
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return (int) sleep;
	}

	public static void clear(KAdaptureDelay delay, long id) {
		sDelays.get(id)[0] = 0;
	}
}
