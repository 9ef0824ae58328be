/*
 * Java side of a native calling and messaging engine whose library is loaded when the class is
 * first used. The constructor stores itself in the static endpoint field and initializes the
 * native side. Java code then drives the engine through native methods such as register, callTo
 * and sendText. The native side reports events back through the On* methods, and each of them
 * sends a Message to every Handler added with AddHandler. Changes to the handler list and the
 * broadcasts are synchronized on the instance.
 */
package com.sellano.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Endpoint {
	/**
	 * Static, so the database check below runs at most once per process whatever the number of
	 * instances.
	 */
	public static boolean HaveCheckMobileLocation = false;
	private List<Handler> mHandlers;
	/**
	 * Set by each constructor, so it refers to the most recently created instance.
	 */
	public static  Endpoint endpoint;
	private boolean mExiting = false;

	static {
		System.loadLibrary("Feiyun");
	}

	public Endpoint(Context context) {
		endpoint = this;
		mHandlers = new ArrayList<Handler>();
		initEndpoint();
	}

	// 添加Handler
	public synchronized void AddHandler(Handler h) {
		mHandlers.add(h);
	}

	// 移除Handler
	public synchronized void RemoveHandler(Handler h) {
		mHandlers.remove(h);
	}

	public static void CheckMobileLocationFile(Context context) {

		// The flag is set before copying, so a failed copy is not retried for the life of the
		// process; copy errors are ignored here.
		if (HaveCheckMobileLocation == false) {
			HaveCheckMobileLocation = true;

			String phonepath = context.getFilesDir().getPath() + "/phone.db";
			String areapath = context.getFilesDir().getPath() + "/areaName.db";
			try {
				File phonedb = new File(phonepath);
				// An existing file is a whole copy: a copy cut short is deleted.
				if (!phonedb.exists())
					copyAssetToFile(context, "phone.db", phonepath);

				File areadb = new File(areapath);
				if (!areadb.exists())
					copyAssetToFile(context, "areaName.db", areapath);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Copies an asset to a file in 1 KB chunks. The streams are closed on every path, and a copy
	 * that throws leaves no file behind.
	 */
	private static void copyAssetToFile(Context context, String strFileName,
			String strOutFileName) throws IOException {
		OutputStream myOutput = new FileOutputStream(strOutFileName);
		InputStream myInput = null;
		try {
			myInput = context.getAssets().open(strFileName);

			// Copies until read returns 0 or -1. A 2500-byte asset takes reads of 1024, 1024 and
			// 452 bytes.
			byte[] buffer = new byte[1024];
			int length = myInput.read(buffer);
			while (length > 0) {
				myOutput.write(buffer, 0, length);
				length = myInput.read(buffer);
			}

			myOutput.flush();
		} catch (IOException e) {
			myOutput.close();
			new File(strOutFileName).delete();
			throw e;
		} finally {
			if (myInput != null)
				myInput.close();
			myOutput.close();
		}
	}

	// 初始化
	public native void initEndpoint();

	public native static String getMobileLocation(String phoneDbPath,
			String areaDbPath, String numberPrefix);

	public native static String getMobileLocationCode(String phoneDbPath,
			String areaDbPath, String numberPrefix);

	public native static String getEncryptString(String strIN);

	/*
	 * 注册函数
	 */
	public native void register(String userId, String pwd, String proxy,
			int port, String deviceId);

	public native void callTo(String telnumber, boolean hasVideo);

	public native void sendText(String peerId, String text);

	public native void sendDTMF(char digit);

	public native void setNetType(int netType, String netName);

	public native void keepNetwork();

	public native void clearCall();

	/**
	 * 接通呼入电话
	 */
	public native void AcceptCall();

	// 登出
	public void logOut() {
		// Marks the logout as requested here before the native side is asked to unregister.
		mExiting = true;
		regOut();
	}

	private native void regOut();
	
	public native void destroyEndpoint();

	public native int SendRTPMedia(byte bytes[], int length, int offset);

	public native int ReadRTPMedia(byte bytes[]);

	// 广播消息;
	private synchronized void BroadcastMessage(int what, int arg1, Object obj) {
		Message m = new Message();
		m.what = what;
		m.arg1 = arg1;
		m.obj = obj;

		// Each handler gets its own copy because one Message instance can be queued only once.
		// Across the On* callbacks, the what codes are 1 to 11 and 13.
		for (int i = 0; i < mHandlers.size(); i++) {
			Message copy = new Message();
			copy.copyFrom(m);

			mHandlers.get(i).sendMessage(copy);
		}
	}

	public void OnRegResp(int reason, String reasonText) {
		BroadcastMessage(1, reason, reasonText);
	}

	public void OnRespTimeout(int code) {
		BroadcastMessage(2, code, null);
	}

	public void OnLogout() {
		BroadcastMessage(3, 0, null);
	}

	public void OnOut(String reason) {
		BroadcastMessage(4, 0, reason);
	}

	public void OnIncomingCall(String from) {
		BroadcastMessage(5, 0, from);
	}

	public void OnCallRep(int code, String reasonText) {
		BroadcastMessage(6, code, reasonText);
	}

	public void OnCallAlerting() {
		BroadcastMessage(7, 0, null);
	}

	public void OnCallAnswer() {
		BroadcastMessage(8, 0, null);
	}

	public void OnCallCleared(int code, int slp) {
		// The code goes in arg1 and the second value travels in obj as its decimal string.
		BroadcastMessage(9, code, String.valueOf(slp));
	}

	public void OnAudioChannelOpen(int payload) {
		BroadcastMessage(10, payload, null);
	}

	public void OnAudioChannelClose() {
		BroadcastMessage(11, 0, null);
	}

	public void OnMessage(String fromAddress,String Tag,String sendTime,String messageType,String messageText) {
		// The constructor takes Tag first and the sender second, the reverse of this method's
		// parameter order.
		LXMessage message = new LXMessage(Tag, fromAddress,sendTime,messageType,messageText);
		BroadcastMessage(13, 0, message);
	}

	private native void keepAlive();

	public void keepAliveTimer() {
		keepAlive();
	}

	/**
	 * Plain holder for one received text message, delivered as the obj of a what 13 message.
	 */
	public class LXMessage
	{
		public String Tag,from,sendTime,messageType,body;

		public LXMessage(String Tag, String from, String sendTime,
				String messageType, String body) {
			super();
			this.Tag = Tag;
			this.from = from;
			this.sendTime = sendTime;
			this.messageType = messageType;
			this.body = body;
		}

		@Override
		public String toString() {
			return "LXMessage [Tag=" + Tag + ", from=" + from + ", sendTime="
					+ sendTime + ", messageType=" + messageType + ", body="
					+ body + "]";
		}
	}
}
