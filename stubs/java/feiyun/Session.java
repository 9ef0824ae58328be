// Part of the stand-in for libFeiyun (see Library): one Endpoint's link with the server.
package feiyun;

import com.sellano.service.Endpoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Registration, calls and messages go over TCP to the server; a call's media frames go over UDP
 * to the server's port of the same number. Server frames become the Endpoint's On* callbacks,
 * called from the reading thread as the native library calls them from its own.
 */
class Session {
	private final Endpoint mEndpoint;
	private Socket mSocket;
	private DataOutputStream mOut;
	private DatagramSocket mMedia;
	private String mUser, mPassword, mHost, mSid = "";
	private int mPort;
	int netType;
	String netName;

	Session(Endpoint endpoint) {
		mEndpoint = endpoint;
	}

	synchronized void register(String user, String password, String host, int port, String sid) {
		mUser = user;
		mPassword = password;
		mHost = host;
		mPort = port;
		final String session = sid;
		new Thread("feiyun-register") {
			public void run() {
				connect(session);
			}
		}.start();
	}

	private void connect(String sid) {
		Socket socket = new Socket();
		DataOutputStream out;
		try {
			socket.connect(new InetSocketAddress(mHost, mPort), 5000);
			out = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			mEndpoint.OnRegResp(503, "server unreachable");
			return;
		}
		synchronized (this) {
			close();
			mSocket = socket;
			mOut = out;
		}
		try {
			Frames.write(out, "REG", mUser, mPassword, sid);
			read(socket);
		} catch (IOException e) {
			// the link dropped: the next keep-alive registers again
		}
	}

	private void read(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		try {
			while (true)
				handle(Frames.read(in));
		} finally {
			synchronized (this) {
				if (mSocket == socket)
					close();
			}
		}
	}

	private void handle(String[] f) throws IOException {
		String what = f[0];
		if (what.equals("REG")) {
			if (f[1].equals("200"))
				mSid = f[2];
			mEndpoint.OnRegResp(Integer.parseInt(f[1]), f[2]);
		} else if (what.equals("OUT")) {
			close();
			mEndpoint.OnLogout();
		} else if (what.equals("FORCEOUT")) {
			close();
			mEndpoint.OnOut(f[1]);
		} else if (what.equals("RING")) {
			mEndpoint.OnIncomingCall(f[1]);
		} else if (what.equals("ALERT")) {
			mEndpoint.OnCallAlerting();
		} else if (what.equals("ANSWER")) {
			mEndpoint.OnCallAnswer();
			synchronized (this) {
				mMedia = new DatagramSocket();
				mMedia.connect(new InetSocketAddress(mHost, mPort));
				mMedia.setSoTimeout(1);
			}
			mEndpoint.OnAudioChannelOpen(18);
		} else if (what.equals("CLEAR")) {
			if (closeMedia())
				mEndpoint.OnAudioChannelClose();
			mEndpoint.OnCallCleared(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		} else if (what.equals("MSG")) {
			mEndpoint.OnMessage(f[1], f[2], f[3], f[4], f[5]);
		}
	}

	private synchronized boolean closeMedia() {
		if (mMedia == null)
			return false;
		mMedia.close();
		mMedia = null;
		return true;
	}

	/**
	 * Sends a frame; a dropped link is closed and reconnected by the next keep-alive.
	 */
	synchronized void send(String... fields) {
		if (mOut == null)
			return;
		try {
			Frames.write(mOut, fields);
		} catch (IOException e) {
			close();
		}
	}

	/**
	 * Refreshes the registration, registering again with the session id over a new link when the
	 * old one has dropped.
	 */
	synchronized void keepAlive() {
		if (mSocket != null)
			send("ALIVE");
		if (mSocket == null && mUser != null)
			register(mUser, mPassword, mHost, mPort, mSid);
	}

	synchronized void regOut() {
		if (mOut != null)
			send("OUT");
		else
			mEndpoint.OnLogout();
	}

	int sendMedia(byte[] bytes, int length, int offset) {
		DatagramSocket media = mMedia;
		if (media == null)
			return 0;
		try {
			media.send(new DatagramPacket(bytes, offset, length));
			return length;
		} catch (IOException e) {
			return 0;
		}
	}

	int readMedia(byte[] bytes) {
		DatagramSocket media = mMedia;
		if (media == null)
			return 0;
		DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
		try {
			media.receive(packet);
			return packet.getLength();
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		}
	}

	synchronized void close() {
		closeMedia();
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
			mOut = null;
		}
	}
}
