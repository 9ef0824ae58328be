// The VoIP and IM server stand-in (the product's servers are not available here): TCP 188 for
// registration, calls and messages in the framing of feiyun.Frames, and the UDP echo on the
// same port that plays the far party of a call and answers the speed test's probes.
package standin;

import feiyun.Frames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Registers any user with a password, unless told to refuse it; an outgoing call rings and is
 * answered as a person does, after answerDelayMs or when a test answers it, unless a clear code
 * was set for the next call. A test can also call a user, send one a message, hang up or force
 * one out, and read what each user sent. ACCEPT and CLEAR are answered only for a call that
 * rings or runs, once.
 */
public class VoipServer {
	public static final int PORT = 188;
	public long answerDelayMs = 3000;
	private final DatagramSocket mEcho;
	private final Map<String, Client> mClients = new ConcurrentHashMap<String, Client>();
	private final Set<String> mRefused = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Map<String, List<String>> mDtmf = new ConcurrentHashMap<String, List<String>>();
	private final AtomicInteger mIds = new AtomicInteger();
	private volatile int[] mNextClear;
	private volatile int mNextRegister;
	private final Map<String, AtomicInteger> mAlive = new ConcurrentHashMap<String, AtomicInteger>();
	/** How many media frames the far party has echoed. */
	public final AtomicInteger mediaFrames = new AtomicInteger();

	public VoipServer(String host) throws IOException {
		listen(host, PORT, socket -> new Client(socket).serve());
		mEcho = new DatagramSocket(new InetSocketAddress(host, PORT));
		daemon(this::echo);
	}

	static void daemon(Runnable work) {
		Thread thread = new Thread(work, "stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** Accepts connections on host:port, each served on a thread of its own. */
	static void listen(String host, int port, Consumer<Socket> serve) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		daemon(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(() -> serve.accept(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private void echo() {
		byte[] buffer = new byte[2048];
		while (!mEcho.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				mEcho.receive(packet);
				mEcho.send(packet);
				mediaFrames.incrementAndGet();
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---- what a test asks of the server

	public void refuse(String user) {
		mRefused.add(user);
	}

	/** The next outgoing call is cleared with this code (and slp seconds) instead of answered. */
	public void clearNextCall(int code, int slp) {
		mNextClear = new int[] { code, slp };
	}

	/** The next registration is answered with this code (409, 503 ...) instead. */
	public void answerNextRegister(int code) {
		mNextRegister = code;
	}

	/** How many keep-alives the user has sent. */
	public int alive(String user) {
		return mAlive.computeIfAbsent(user, k -> new AtomicInteger()).get();
	}

	public boolean isRegistered(String user) {
		return mClients.containsKey(user);
	}

	public Set<String> registeredUsers() {
		return mClients.keySet();
	}

	/** Calls a registered user from the number "from". */
	public void call(String user, String from) throws IOException {
		Client client = mClients.get(user);
		client.mCall = new Call(false);
		client.send("RING", from);
	}

	/** The far party answers the user's ringing outgoing call now. */
	public void answer(String user) throws IOException {
		Client client = mClients.get(user);
		client.answer(client.mCall, true);
	}

	/** The far party hangs up the user's call. */
	public void hangUp(String user) throws IOException {
		Client client = mClients.get(user);
		client.mCall = null;
		client.send("CLEAR", "487", "0");
	}

	public void forceOut(String user) throws IOException {
		Client client = mClients.remove(user);
		client.send("FORCEOUT", "logged in elsewhere");
		client.mSocket.close();
	}

	/** Delivers a message to a user as the IM part does, from "from"'s own id. */
	public void sendMessage(String user, String from, String type, String body) throws IOException {
		deliver(user, from, String.valueOf(System.currentTimeMillis()) + mIds.incrementAndGet(), type, body);
	}

	void deliver(String user, String from, String tag, String type, String body) throws IOException {
		Client client = mClients.get(user);
		if (client != null)
			client.send("MSG", from + "@Pri", tag, String.valueOf(System.currentTimeMillis()), type, body);
	}

	public List<String> dtmf(String user) {
		List<String> keys = mDtmf.get(user);
		return keys == null ? new ArrayList<String>() : keys;
	}

	/** A call of one user: outgoing or incoming, ringing until answered. */
	private static class Call {
		final boolean mOutgoing;
		volatile boolean mAnswered;

		Call(boolean outgoing) {
			mOutgoing = outgoing;
		}
	}

	private class Client {
		final Socket mSocket;
		final DataOutputStream mOut;
		String mUser;
		volatile Call mCall;

		Client(Socket socket) {
			mSocket = socket;
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
			}
			mOut = out;
		}

		void send(String... fields) throws IOException {
			Frames.write(mOut, fields);
		}

		/** This call is answered (by the far party if outgoing, by the user if not), if it still rings. */
		synchronized void answer(Call call, boolean outgoing) throws IOException {
			if (call != null && call == mCall && call.mOutgoing == outgoing && !call.mAnswered) {
				call.mAnswered = true;
				send("ANSWER");
			}
		}

		void serve() {
			try {
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				while (true)
					handle(Frames.read(in));
			} catch (IOException e) {
				if (mUser != null)
					mClients.remove(mUser, this);
			}
		}

		private synchronized void handle(String[] f) throws IOException {
			String what = f[0];
			int code = mNextRegister;
			if (what.equals("REG") && code != 0) {
				mNextRegister = 0;
				send("REG", String.valueOf(code), "busy");
			} else if (what.equals("REG")) {
				if (f[2].length() == 0 || mRefused.contains(f[1])) {
					send("REG", "401", "认证失败");
				} else {
					mUser = f[1];
					mClients.put(mUser, this);
					send("REG", "200", "sid" + mIds.incrementAndGet());
				}
			} else if (what.equals("ALIVE")) {
				mAlive.computeIfAbsent(mUser, k -> new AtomicInteger()).incrementAndGet();
			} else if (what.equals("OUT")) {
				mClients.remove(mUser, this);
				send("OUT");
				mSocket.close();
			} else if (what.equals("CALL")) {
				int[] clear = mNextClear;
				mNextClear = null;
				if (clear != null) {
					send("CLEAR", String.valueOf(clear[0]), String.valueOf(clear[1]));
					return;
				}
				Call call = new Call(true);
				mCall = call;
				send("ALERT");
				daemon(new Runnable() {
					public void run() {
						try {
							Thread.sleep(answerDelayMs);
							answer(call, true);
						} catch (Exception e) {
						}
					}
				});
			} else if (what.equals("ACCEPT")) {
				answer(mCall, false);
			} else if (what.equals("CLEAR")) {
				if (mCall != null) {
					mCall = null;
					send("CLEAR", "200", "0");
				}
			} else if (what.equals("DTMF")) {
				mDtmf.computeIfAbsent(mUser, k -> new CopyOnWriteArrayList<String>()).add(f[1]);
			} else if (what.equals("TEXT")) {
				sendMessage(f[1].split("@")[0], mUser, "txt", f[2]);
			}
		}
	}
}
