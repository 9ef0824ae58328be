/*
 * Shared coordinator for media transfers. addSender and addGetter wrap their arguments in
 * SenderInfo or GetterInfo and hand them to a new MMSSender or MMSGetter, which runs on its own
 * thread, so both methods return at once. Each worker calls back OnSenderResult or OnGetterResult
 * when it ends.
 */
package com.sellano.im;

import android.content.Context;

import com.sellano.service.LXService;
import com.sellano.ui.message.MessageDatabase;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class MMSManager {
	
	/**
	 * Carries everything one download needs over to the worker thread; remote and MTG later locate
	 * the database row.
	 */
	public static class GetterInfo{
		public Context context;
		public String MTG;//消息ID
		public String remote;
		public String filename;
		public String mediaServer;

		public GetterInfo(Context context, String mTG, String remote,
				String filename, String mediaServer) {
			super();
			this.context = context;
			MTG = mTG;
			this.remote = remote;
			this.filename = filename;
			this.mediaServer = mediaServer;
		}
		
		
	}
	
	/**
	 * Carries one upload: length is sent as CL, and the stream is read to its end and then closed
	 * by the sender.
	 */
	public static class SenderInfo{
		public Context context;
		public String remote;
		public String MTG;
		public String mType;
		public String filemd5;
		public int length;
		public InputStream is;
		
		public SenderInfo(Context context, String MTG,String remote,String mType,String filemd5,int length,InputStream is) {
			this.MTG=MTG;
		    this.context = context;
			this.remote=remote;
			this.mType=mType;
			this.filemd5 = filemd5;
			this.length = length;
			this.is = is;
		}
	}
	
	/**
	 * Ignores the reply and marks the row for remote and MTG as loaded, in the database opened for
	 * the current user.
	 */
	public void OnSenderResult(SenderInfo info,LXMessage repmessage) {
		MessageDatabase database = new MessageDatabase(info.context,LXService.getService().getUsername());
		database.updateMessageMMSLoaded(info.remote,info.MTG);
	}
	
	public void OnGetterResult(GetterInfo info,LXMessage repmessage) {
		MessageDatabase database = new MessageDatabase(info.context,LXService.getService().getUsername());
		database.updateMessageMMSLoaded(info.remote,info.MTG);
	}
	
	
	private static AtomicBoolean isInit = new AtomicBoolean(false);
	private static  MMSManager shared;
	public static  MMSManager getManager() {
		// Only the call that wins compareAndSet creates the instance.
		if(isInit.compareAndSet(false, true)) {
			shared = new MMSManager();
		}
		return shared;
	}
	
	private MMSManager() {}
	
	
	

	public void addSender(Context context,String MTG,String remote,String mType,String filemd5,int length,InputStream fis) {
		System.out.println("MMSManager.addSender进入");
		new MMSSender(new SenderInfo(context ,MTG,remote,mType,filemd5,length,fis));
		System.out.println("MMSManager.addSender退出");
	}
	
	public synchronized void addGetter(Context context,String MTG,String remote,String filename,String mediaServer) {
		new MMSGetter(new GetterInfo(context ,MTG,remote,filename,mediaServer));
	}
	

}
