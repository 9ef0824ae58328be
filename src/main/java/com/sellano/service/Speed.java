/*
 * Wraps a native speed test loaded from a JNI library. startTest keeps the id returned by testTo,
 * stopTest cancels that id, and OnTestOver clears it and forwards the send, loss and timing
 * figures to the listener.
 */
package com.sellano.service;

public class Speed {
	static {
		System.loadLibrary("Feiyun");
	}

	public interface OnSpeedTestOver {
		public void OnTestOver(Speed speedtest, int send, int lost,
				int maxtime, int mintime, int averagetime);
	}

	private OnSpeedTestOver onOver;
	private int testid = 0;

	public void setOnSpeedTestOver(OnSpeedTestOver over) {
		onOver = over;
	}

	public void startTest(String to, int count, int timeout) {
		// Allows one test at a time: a nonzero testid blocks new starts until stopTest or
		// OnTestOver resets it to zero.
		if (testid == 0) {
			testid = testTo(to, count, timeout);
		}
	}

	public void stopTest() {
		if (testid > 0)
			this.stopTest(testid);
		testid = 0;
	}

	private native int testTo(String host, int msgcount, int timeout);

	private native void stopTest(int testid);

	public void OnTestOver(int testid, int send, int lost, int maxtime,
			int mintime, int averagetime) {
		this.testid = 0;
		System.out.println("Send=" + send + ",lost=" + lost + ",maxTime="
				+ maxtime + ",minTime=" + mintime + ",avgTime=" + averagetime);

		if (onOver != null)
			onOver.OnTestOver(this, send, lost, maxtime, mintime, averagetime);
	}
}
