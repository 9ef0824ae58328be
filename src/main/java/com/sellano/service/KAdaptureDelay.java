/*
 * Wraps a native delay object held through a numeric handle created in the constructor. delay and
 * clear pass that handle through, and destroy frees it only when the handle is positive.
 */
package com.sellano.service;

public class KAdaptureDelay {
	
	private long delayId = 0;
	
	public KAdaptureDelay(){
		delayId = init();
	}
	
	public void destroy(){
		if( delayId > 0 ){
			destroy( delayId );
		}
	}
	
	public int delay( long msTime ){
		return delay( delayId, msTime );
	}
	
	public void clear(){
		clear( delayId );
	}
	
	private native long init();
	private native void destroy( long id );
	private native int delay( long id, long msTime );
	private native void clear( long id );
}
