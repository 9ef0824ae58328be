/*
 * Holds one conversation row for the message overview: the remote as userID, a display name, the
 * latest message body as Title and its send time as a string.
 */
package com.sellano.ui.message;

public class MessageMainData {
	public long id;
	public String userID;
	public String name;
	public String Title;
	public String picName;
	public String lastTime;
	public MessageMainData(long id,String userID, String name, String title,
			String picName,String lastTime) {
		super();
		this.id = id;
		this.userID = userID;
		this.name = name;
		Title = title;
		this.picName = picName;
		this.lastTime=lastTime;
	}
	
}
