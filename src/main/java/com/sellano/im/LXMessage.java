/*
 * Holds one protocol message as a text header plus an optional byte body. parseStream decodes a
 * header and the body bytes after it, putBodyStream feeds later chunks until the body holds the
 * header's CL length, and getNetStream joins both back into wire form.
 */
package com.sellano.im;

/**
 * 消息内容
 *
 */
public class LXMessage {
	private LXMessageHeader mHeader = null;
	private LXMessageBody mBody = null;
	
	private boolean mCompleted = false;
	
	
	public LXMessage() {
		
	}
	
	public LXMessage(LXMessageHeader header) {
		mHeader = header;
	}
	
	public LXMessage(LXMessageHeader header,byte[] body ){
		mHeader = header;
		mBody = new LXMessageBody(body);
	}
	
	/**
	 * Treats length as the end index of the data in stream, not a count. Returns -1 while the body
	 * needs more bytes, otherwise the number of bytes left past this message. Example: end 100,
	 * terminator at 40, so 56 bytes follow it; with CL 50 the body takes 50 and 6 are returned.
	 */
	public int parseStream(byte[] stream,int start,int length,int HeaderEnd) throws Exception {
		int headLength = HeaderEnd - start;
		if(headLength == 0 ) {
			throw  new Exception("Header length is zero");
		}
		mHeader = LXMessageHeader.parseStream(stream, start, headLength);
		int contentlen = mHeader.getContentLen();
		// The 4 skips the blank-line terminator that starts at HeaderEnd.
		int remainlen = length - HeaderEnd - 4;
		if(contentlen > 0) {
			mBody = new LXMessageBody(contentlen);
			if(remainlen > 0 ){
				remainlen = mBody.put(stream, HeaderEnd + 4,remainlen);
				if(remainlen > -1) mCompleted = true;
			}else{
				remainlen = -1;
			}
		
		}else {
			mCompleted = true;
		}
		return remainlen;
	}
	
	public int putBodyStream(byte[] stream,int start,int length) {
		int ret =  mBody.put(stream, start, length);
		if(ret > -1) mCompleted = true;
		return ret;
	}

	
	public void setBody(byte[] stream,int start,int length) {
		mBody = new LXMessageBody(length);
		mBody.put(stream, start, length);
	}
	
	
	@Override
	public String toString() {
		return "LXMessage [mHeader=" + mHeader + ", mBody=" + mBody + "]";
	}

	public LXMessageBody getBody() {
		return mBody;
	}
	
	public LXMessageHeader getHeader() {
		return mHeader;
	}

	public boolean isCompleted() {
		return mCompleted;
	}
	
	public byte[] getNetStream() {
		byte[] finalstream;
		if(mHeader == null){
			finalstream = null;
		}else if(mBody == null || mBody.getLength()==0){
			finalstream = mHeader.getNetStream();
		}else {
			byte[] header = mHeader.getNetStream();
			byte[] body = mBody.getMessageBody();
			finalstream = new byte[header.length+body.length];
			System.arraycopy(header,0, finalstream, 0, header.length);
			System.arraycopy(body,0, finalstream, header.length, body.length);
			
		}
		return finalstream;
	}

}
