/*
 * Downloads one media file on its own thread. It sends a GMMS request for info.filename to
 * info.mediaServer and parses the reply with LXMessageFactory. When the status line is Status 200
 * it saves the body through FileHelper, then reports to MMSManager.
 */
package com.sellano.im;

import com.sellano.configure.FileHelper;
import com.sellano.security.MD5;
import com.sellano.service.LXService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MMSGetter implements Runnable {
	private MMSManager.GetterInfo info;
	public MMSGetter(MMSManager.GetterInfo info) {
		this.info = info;
		// The thread starts inside the constructor, so run begins as soon as the object exists.
		new Thread(this).start();
	}
	 public void run() {
		 LXMessage message = null;
		 Socket s = null;
		 try {
			 LXService service = LXService.getService();
			 StringBuffer header = new StringBuffer();
			 header.append("GMMS");
			 header.append("\r\nTS:"+service.getUsername()+"@Pri");
			 // Au is the MD5 of the password followed by the file name.
			 header.append("\r\nAu:"+new MD5().getMD5ofStr(service.getPassword()+info.filename));
			 header.append("\r\nFile:"+info.filename);
			 header.append("\r\n\r\n");
			 s = new Socket();
			 s.connect(new InetSocketAddress(info.mediaServer,65432), 15000);
			 s.setKeepAlive(true);
			 s.setSoLinger(true, 30);
			 s.setTcpNoDelay(true);
			 DataOutputStream output = new DataOutputStream(s.getOutputStream());
			 output.write(header.toString().getBytes());
			 DataInputStream input = new DataInputStream(s.getInputStream());
			 byte[] buffer = new byte[1024];
			 int numRead;
			 LXMessageFactory mFactory = new LXMessageFactory();
			 while((numRead = input.read(buffer))> 0) {
				 int ret = mFactory.putMessageStream(buffer, numRead);
				 // Acts only when exactly one finished message is queued; reading stops at the
				 // first such reply.
				 if(ret == 1){
					 message = mFactory.getMessage();
					 LXMessageHeader repHeader = message.getHeader();
					 if(repHeader.getMethod().equals("Status 200")){
						 LXMessageBody body = message.getBody();
						 if(body != null){
							 ByteArrayInputStream inputStream = new ByteArrayInputStream(body.getMessageBody());
							 FileHelper.saveImageFile(info.context, info.filename, inputStream);
							 System.out.println("已成功获取到媒体资源");
						 }
					 }else {
						 System.out.println("获取多媒体资源返回值:"+repHeader.getMethod());
					 }
					 break;
				 }
			 }
			 System.out.println("获取多媒体资源完毕");
			 s.close(); 
		 }catch(Exception e) {
			 e.printStackTrace();
		 }finally {
			 try {
				 if (s != null) s.close();
			 } catch (Exception e) {
			 }
		 }
		 // Runs after every attempt, with message null when no reply was parsed, so the database
		 // row is updated even when the download failed.
		 MMSManager.getManager().OnGetterResult(info,message);
	 }
}
