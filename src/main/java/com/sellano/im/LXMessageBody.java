/*
 * Accumulates a body of known length from chunks that may split it or run past its end, growing
 * the array as bytes arrive so that it holds exactly length bytes once full.
 */
package com.sellano.im;

import java.util.Arrays;

public class LXMessageBody {
	private byte[] mMessageBody;
	private int mCached;
	private int length;
	
	public LXMessageBody(int length) {
		this.length = length;
		mMessageBody = new byte[0];
		mCached = 0;
	}
	
	public LXMessageBody(byte[] body) {
		length = body.length;
		mCached = length;
		mMessageBody = body;
	}
	
	/**
	 * Copies at most the bytes still missing. Returns the unused tail count, which is 0 on an
	 * exact fill, or -1 when the body is still short. Example: length 50, 0 cached, 56 offered: 50
	 * are copied and 6 returned.
	 */
	public int put(byte[] stream,int start,int length) {
		int needLength =  this.length - mCached;
		if(needLength <= length) {
			needLength = length - needLength;
			ensureCapacity(this.length);
			System.arraycopy(stream, start, mMessageBody, mCached, length-needLength);
			mCached=this.length;
		}else {
			ensureCapacity(mCached + length);
			System.arraycopy(stream, start, mMessageBody, mCached, length);
			mCached+=length;
			System.out.println("length="+this.length+",mCached"+mCached);
			needLength = -1;
		}
		return needLength;
		
	}
	
	private void ensureCapacity(int needed) {
		if(needed > mMessageBody.length) {
			// Doubles the array but never past length and never below what is needed; from an
			// empty array the first growth is exactly needed.
			int capacity = Math.max(needed, Math.min(this.length, mMessageBody.length * 2));
			mMessageBody = Arrays.copyOf(mMessageBody, capacity);
		}
	}
	
	
	public byte[] getMessageBody() {
		return mMessageBody;
	}

	public void putBody(byte[] body) {
		mMessageBody = body;
	}
	
	public int getCached() {
		return mCached;
	}

	public void setCached(int cached) {
		mCached = cached;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public String toString() {
		return "LXMessageBody [mMessageBody=" + Arrays.toString(mMessageBody)
				+ ", mCached=" + mCached + ", length=" + length + "]";
	}

}
