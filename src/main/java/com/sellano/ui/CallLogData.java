/*
 * Holds one merged call-log entry; times starts at 1 and counts further calls to the same number.
 */
package com.sellano.ui;

public class CallLogData {
	public long id;
	public String name;
	public String calleeNum;
	public String dialTime;
	public String duration;
	public int times = 1;
	public int type; //1:呼入 2：呼出 3：未接

	public CallLogData(long id,String name,String calleeNum,String dialTime,String duration ,int type){
		this.id = id;
		this.name = name;
		this.calleeNum = calleeNum;
		this.dialTime = dialTime;

		this.duration = duration;
		this.type = type;		
	}
}
