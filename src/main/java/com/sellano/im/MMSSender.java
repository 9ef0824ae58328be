/*
 * Uploads one media stream on its own thread. It sends an SMS header describing the file, then the
 * stream's bytes. It then waits for one reply message parsed with LXMessageFactory before
 * reporting to MMSManager.
 */
package com.sellano.im;

import com.sellano.security.MD5;
import com.sellano.service.LXService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import com.sellano.configure.Configure;

public class MMSSender implements Runnable{
	

	private MMSManager.SenderInfo info;
	private Socket s;
	public MMSSender(MMSManager.SenderInfo info) {
		System.out.println("MMSSender创建");
		this.info = info;
		new Thread(this).start();

	}
	
	public void run() {
		System.out.println("MMSSender.doInBackground进入");
		LXMessage message = null;
		try {
			LXService service = LXService.getService();
			StringBuffer header = new StringBuffer();
			header.append("SMS");
			header.append("\r\nTo:"+info.remote);
			header.append("\r\nTS:"+service.getUsername()+"@Pri");
			// Au is the MD5 of the password followed by MTG.
			header.append("\r\nAu:"+new MD5().getMD5ofStr(service.getPassword()+info.MTG));
			header.append("\r\nTp:"+info.mType);
			// Dt is the current time in milliseconds since the epoch.
			header.append("\r\nDt:"+new Date().getTime());
			header.append("\r\nMTG:"+info.MTG);
			header.append("\r\nFile:"+info.filemd5);
			// CL tells the server how many body bytes follow; it comes from info.length, not from
			// counting the stream.
			header.append("\r\nCL:"+info.length);
			header.append("\r\n\r\n");
			s = new Socket();
			s.connect(new InetSocketAddress(Configure.MMSADDRESS, 65432), 15000);
			s.setKeepAlive(true);   
			s.setSoLinger(true, 30);
			s.setTcpNoDelay(true);   
			DataOutputStream output = new DataOutputStream(s.getOutputStream());
			output.write(header.toString().getBytes());
			byte[] buffer = new byte[1024];
			int numRead;
			// Body bytes are written right after the header in 1024-byte chunks until read returns
			// no bytes.
			while((numRead = info.is.read(buffer)) > 0) {
				output.write(buffer, 0, numRead);
			}
			LXMessageFactory factory = new LXMessageFactory();
			DataInputStream input = new DataInputStream(s.getInputStream());
			while((numRead = input.read(buffer))>0){
				if(factory.putMessageStream(buffer, numRead) == 1) {
					message = factory.getMessage();
					 break;
				}
			}
			s.close();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				// The caller's stream is closed here whether or not the upload worked.
				info.is.close();
				if (s != null) s.close();
			} catch (Exception e) {
			}
		}
		
		System.out.println("MMSSender.doInBackground退出"+message);
		// only an upload that the media server answered counts as done
		if (message != null)
			MMSManager.getManager().OnSenderResult(info,message);
	}
}
