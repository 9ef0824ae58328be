/*
 * Parses and writes a text header made of a first line held as Method, then name:value lines. The
 * CL line becomes ContentLen, which sets how many body bytes follow; every other line goes into a
 * map. LXMessage relies on parseStream to read incoming headers and on getNetStream to write
 * outgoing ones.
 */
package com.sellano.im;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 消息头
 *
 */
public class LXMessageHeader {
	private String Method;
	private int ResponseCode;
	private int ContentLen;
	private HashMap<String,String> keyValues = new HashMap<String,String>();
	
	public static LXMessageHeader parseStream(byte[] stream,int start,int length) throws Exception {
		LXMessageHeader header = new LXMessageHeader();
		// Decodes with the platform default charset, the same one getNetStream encodes with.
		String headerStr = new String(stream,start,length);
		BufferedReader reqbuf = new BufferedReader(new StringReader(headerStr));
		header.putMethod(reqbuf.readLine());
		String line = reqbuf.readLine();
		int colon_index;
		while( line != null ) {
			colon_index = line.indexOf(":");
			// A line with no colon, or one that starts with it, rejects the whole header, and an
			// empty line is rejected too.
			if(colon_index > 0) {
				String hname = line.substring(0,colon_index).trim();
				String hvalue = line.substring(colon_index+1).trim();
				if(hname.equals("CL")){
					// A non-numeric CL throws NumberFormatException; a header without CL keeps
					// ContentLen at 0, meaning no body.
					header.putContentLen(Integer.parseInt(hvalue));
				}else {
					// Names and values are trimmed, and a repeated name keeps its last value.
					header.putKeyValue(hname, hvalue);
				}
			}else {
				throw new Exception(line + "havn't found :");
			}
			line = reqbuf.readLine();
		}
		return header;
	}
	
	public void putMethod(String method) {
		this.Method = method;
	}
	
	public String getMethod() {
		return Method;
	}
	
	public int getResponseCode() {
		return ResponseCode;
	}
	
	public void putContentLen(int len) {
		ContentLen = len;
	}
	
	public int getContentLen() {
		System.out.println("getContentLen="+ContentLen);
		return ContentLen;
	}
	
	public void putKeyValue(String key,String value) {
		keyValues.put(key, value);
	}
	
	public String getValue(String key) {
		return keyValues.get(key);
	}
	
	public byte[] getNetStream() {
		if(Method != null ) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(Method);
			buffer.append("\r\n");
			// Lines follow HashMap order, not the received order; CL is always written last,
			// followed by the blank line that ends the header.
			Set<Map.Entry<String,String>> sets = keyValues.entrySet();
			Iterator<Map.Entry<String,String>> it = sets.iterator();
			Map.Entry<String,String> entry;
			while(it.hasNext()){
				entry = it.next();
				buffer.append(entry.getKey());
				buffer.append(":");
				buffer.append(entry.getValue());
				buffer.append("\r\n");
			}
			buffer.append("CL:");
			buffer.append(ContentLen);
			buffer.append("\r\n");
			buffer.append("\r\n");
			return buffer.toString().getBytes();
		}else {
			return null;
		}
		
		
	}
	

	@Override
	public String toString() {
		return "LXMessageHeader [Method=" + Method + ", ResponseCode="
				+ ResponseCode + ", ContentLen=" + ContentLen + ", keyValues="
				+ keyValues + "]";
	}

}
