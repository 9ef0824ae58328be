/*
 * Splits a TCP byte stream into complete messages. putMessageStream either feeds a message still
 * waiting for its body or, through loopParser, finds each blank-line header terminator and lets
 * _parse build a message. Finished messages queue in order for getMessage. An unfinished header is
 * kept in mCache and joined with the next chunk.
 */
package com.sellano.im;

import com.sellano.util.ByteUtil;

import java.util.ArrayList;

/**
 * 
 * 消息工厂，传入消息的流数据，解析后生成的
 * 消息。
 * 注意！消息的序列化的工作由每一个消息单独完成。
 * 所以LXMessageFactory应该只做解析而不做构建。
 *
 */
public class LXMessageFactory {

	private static final int BADSTREAM = -1;
	private byte[] mCache = new byte[1024];
	private int mCachedLen = 0;
	private LXMessage message;
	private ArrayList<LXMessage> mMessages = new ArrayList<LXMessage>();
	
	public LXMessageFactory() {}
	
	/**
	 * Returns -1 when parsing fails, otherwise how many finished messages are queued and not yet
	 * taken.
	 */
	public int putMessageStream(byte[] stream,int len) {
		int count = BADSTREAM;
		if(message == null) {
			if(mCachedLen > 0 ) {
				int sumlen = mCachedLen+len;
				if(sumlen > 1024){
					// Joined data larger than the 1024-byte cache goes into a fresh array instead.
					byte[] tmp = new byte[sumlen];
					System.arraycopy(mCache, 0,tmp, 0,mCachedLen);
					System.arraycopy(stream, 0 ,tmp, mCachedLen, len);
					if(!loopParser(tmp,0,sumlen))return count;
				}else {
					System.arraycopy(stream, 0, mCache, mCachedLen, len);
					if(!loopParser(mCache, 0, sumlen))return count;
				}
			}else {
				if(!loopParser(stream, 0, len))return count;
			}
		}else {
			 int remain = message.putBodyStream(stream, 0, len);
			 System.out.println("remain="+remain);
			 if(remain>=0) {
				 mMessages.add(message);
				 message = null;
				 // Bytes after the finished body, from index len-remain, may start the next
				 // message.
				 if(!loopParser(stream,len-remain,len)) return count;
			 }
		}
		count = mMessages.size();
		return count;
	}
	
	private boolean loopParser(byte[] stream,int begin,int end) {
		boolean result = false;
		byte[] tail = new byte[] {0x0d,0x0a,0x0d,0x0a};
		int start = begin;
		int remain = end - begin;
		while(true){
			int headerendpos = ByteUtil.byteIndexOf(tail, stream, start, end);
			if(headerendpos > -1) {
				try {
					remain = _parse(stream, start, end,headerendpos);
					// 0 means the data ended exactly with this message, and -1 means its body
					// needs later chunks; either way nothing is cached.
					if(remain <= 0) {
						remain=0;
						break;
					}else {
						start = end - remain;
						continue ;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// a header that fails to parse leaves no message waiting for a body
					message = null;
					return result;
				}
			}else {
				if(remain > 256){
					// an incomplete header this long is treated as a bad stream
					return result;
				}else {
					// keep the incomplete header at the front of the cache unless it is already there
					if(stream != mCache||start>0) System.arraycopy(stream, start, mCache, 0, remain);
				}
				break;
			}
		}
		mCachedLen = remain;
		return true;
	}
	
	
	public int _parse(byte[] stream,int start,int length,int HeaderEnd) throws Exception {
			// A message whose body is still incomplete stays in this field, so the next
			// putMessageStream call feeds it instead of looking for a header.
			message = new LXMessage();
			int remainlen = message.parseStream(stream, start, length, HeaderEnd);
			if(remainlen >= 0){
				mMessages.add(message);
				message = null;
			}
			return remainlen;
	}
	
	
	
	public LXMessage getMessage() {
		// With nothing queued, returns the message whose body is still arriving, or null.
		return  mMessages.size() > 0 ? mMessages.remove(0): message ;
	}

}
