/*
 * Stores chat messages in one SQLite table named message, with one database file per name given to
 * the constructor, and announces changes with the ACTION_INTENT_MESSAGE broadcast carrying the
 * remote as an extra. saveMessage inserts a row only when no row has the same remote and tag.
 * updateMessageMMSLoaded sets the loaded flag for such a row, and readMessage returns every row of
 * one remote as MessageItem objects. Each of these three methods opens the database and closes it
 * before returning.
 */
package com.sellano.ui.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MessageDatabase extends SQLiteOpenHelper {
	private static final int VERSION = 1;
	private Context mContext;
	public static final String ACTION_INTENT_MESSAGE = "com.sellano.service.message";
	/**
	 * One message row in memory; readMessage sets isSender and isMMSLoaded true only when the
	 * stored integer is exactly 1.
	 */
	public static class MessageItem {
		
		public int id;
		public String remote;
		public String nickname;
		public boolean isSender;
		public int stat;
		public String Tag;
		public long sendTime;
		public String messageType;
		public String body;
		public boolean isMMSLoaded;
		public MessageItem(int id, String remote, String nickname,
				boolean isSender, int stat, String tag, long sendTime,
				String messageType, String body,boolean isMMSLoaded) {
			super();
			this.id = id;
			this.remote = remote;
			this.nickname = nickname;
			this.isSender = isSender;
			this.stat = stat;
			Tag = tag;
			this.sendTime = sendTime;
			this.messageType = messageType;
			this.body = body;
			this.isMMSLoaded=isMMSLoaded;
		}

	}

	public MessageDatabase(Context context, String name) {
		super(context, name, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// isMMSLoaded starts at 0 on every insert and becomes 1 only through
		// updateMessageMMSLoaded; sendtime is the column MessageMainActivity uses to pick each
		// remote's latest row.
		db.execSQL("create table message(id INTEGER primary key AUTOINCREMENT,"
				+ "remote text,nickname text,issender INTEGER,stat INTEGER,tag text,type text,sendtime INTEGER,message text,isMMSLoaded INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void saveMessage(String remote, String nickname, int isSender,
			int stat, String tag, String type, long sendtime, String message,boolean isBroadcase) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Remote plus tag acts as a duplicate key: saving the same pair again inserts nothing and
		// leaves the stored row unchanged. String.valueOf turns a null argument into the text
		// null, so nulls are stored and matched as that string.
		Cursor c=db.rawQuery("select * from message where remote=? and tag=?",
				new String[] { String.valueOf(remote), String.valueOf(tag) });
		if(!c.moveToNext()){
			String sql = "insert into message("
					+ "remote,nickname,issender,stat,tag,type,sendtime,message,isMMSLoaded) values(?,?,?,?,?,?,?,?,?)";
			try {
				db.execSQL(sql, new Object[] { String.valueOf(remote),
						String.valueOf(nickname), isSender, stat,
						String.valueOf(tag), String.valueOf(type), sendtime,
						String.valueOf(message), 0 });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		c.close();
		db.close();
		// The broadcast goes out whether or not a row was inserted, so listeners reload even for a
		// duplicate.
		if(isBroadcase){
			Intent intent=new Intent(ACTION_INTENT_MESSAGE);
			intent.putExtra("remote", remote);
			mContext.sendBroadcast(intent);
		}
	}
	
	public void updateMessageMMSLoaded(String remote,String tag){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql="update message set isMMSLoaded=1 where remote=? and tag=?";
		try{
			db.execSQL(sql, new Object[] { String.valueOf(remote), String.valueOf(tag) });
		}catch(Exception e){
			e.printStackTrace();
		}
		db.close();
		// Sent even when no row matched, so any open view of that remote reloads.
		Intent intent=new Intent(ACTION_INTENT_MESSAGE);
		intent.putExtra("remote", remote);
		mContext.sendBroadcast(intent);
	}

	public ArrayList<MessageItem> readMessage(String remote) {
		ArrayList<MessageItem> messages=new ArrayList<MessageItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db
				.rawQuery(
						"select id,remote,nickname,issender,stat,sendtime,message,isMMSLoaded from message "
								+ "where remote=?",
						new String[] { String.valueOf(remote) });
		try{
		while (c.moveToNext()) {
			boolean isSender;
			if(c.getInt(3)==1){
				isSender=true;
			}else{
				isSender=false;
			}
			boolean isMMSLoaded;
			if(c.getInt(7)==1){
				isMMSLoaded=true;
			}else{
				isMMSLoaded=false;
			}
			// Column indexes follow the select list: 3 is issender, 4 stat, 5 sendtime, 6 message,
			// 7 isMMSLoaded. Tag and type are not selected, so each item gets empty strings for
			// them.
			MessageItem data = new MessageItem(c.getInt(0), c.getString(1),
					c.getString(2), isSender, c
							.getInt(4), "", c.getLong(5),"", c.getString(6),isMMSLoaded);
			messages.add(data);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		c.close();
		db.close();
		return messages;
	}
}
