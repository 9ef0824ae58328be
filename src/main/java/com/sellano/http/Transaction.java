/*
 * Sends one command over a TCP socket to port 8181 of Configure.TransactionAddress on a background
 * thread and delivers the text reply to a TaskCallback. The request is the byte 1, the command
 * byte, a two-byte length, the GBK body and then the string from Endpoint.getEncryptString; the
 * reply is a two-byte length followed by that many GBK bytes.
 */
package com.sellano.http;

import android.os.AsyncTask;

import com.sellano.service.Endpoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import com.sellano.configure.Configure;

public class Transaction extends AsyncTask { // 继承自AsyncTask
	private Socket s; // 定义Socket
	private TaskCallback mCallback;
	private boolean mSuccess = false;

	public Transaction(TaskCallback callback) {
		mCallback = callback;
	}

	/**
	 * Closing the socket here makes a blocked connect or read in doInBackground throw, so the task
	 * ends early.
	 */
	@Override
	protected void onCancelled() {
		try {
			if (s != null){
				s.close();
			}
		} catch (Exception e) {
		}
		super.onCancelled();
	}

	@Override
	protected Object doInBackground(Object... parameter) {
		String Result = null;
		try { // 创建套接字连接
			// parameter[0] is the command as a decimal string and parameter[1] the body; only the
			// low 8 bits of the command are sent, so "300" goes out as 44.
			int command = Integer.parseInt((String) parameter[0]);
			String msgBody = (String) parameter[1];

			s = new Socket(); // 实例化Socket
			s.connect(
					new InetSocketAddress(Configure.TransactionAddress,
							8181), 15000); // 连接到服务器端
			s.setKeepAlive(true);
			s.setSoLinger(true, 30);
			s.setTcpNoDelay(true);
			s.setSoTimeout(30000);
			DataInputStream input = new DataInputStream(s.getInputStream()); // 获取输入流
			DataOutputStream output = new DataOutputStream(s.getOutputStream()); // 获取输出流

			byte[] b = { 1, (byte) command };
			output.write(b);
			byte[] tmsgbody = msgBody.getBytes("GBK");
			short bodyLength = (short) tmsgbody.length;
			output.writeShort(bodyLength);
			output.write(tmsgbody);
			output.write(Endpoint.getEncryptString(msgBody).getBytes("GBK"));

			// The mask reads the length as unsigned, so the bytes 0x80 0x00 give 32768 rather than
			// -32768.
			int retLen = input.readShort() & 0xffff;
			byte[] tbuf = new byte[retLen];
			// 一次read可能读不全，循环读到retLen字节或流结束
			int ret = 0;
			while (ret < retLen) {
				int n = input.read(tbuf, ret, retLen - ret);
				if (n == -1) {
					break;
				}
				ret += n;
			}
			if (retLen == ret) {
				Result = new String(tbuf, "GBK"); // 接受字符串
				s.close(); // 关闭联接
				mSuccess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (s != null) s.close();
			} catch (Exception e) {
			}
		}
		return Result;
	}

	@Override
	protected void onPostExecute(Object result) {
		mCallback.OnCallback(mSuccess, result);
	}
}
