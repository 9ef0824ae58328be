/*
 * Shows the phone's call log grouped by number, plus a contact list filtered by text passed in
 * through setContactsFilter. readCallLog queries the system call log and keeps rows whose number
 * passes Validate.isPostiveInteger. It merges repeats into one CallLogData per number and hands
 * the list to CallLogAdapter. The log is reloaded on every onResume and whenever the call-log
 * update broadcast arrives; the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.sellano.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListView;

import com.sellano.CallRecorderManager;
import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.LXApplication;
import com.sellano.R;
import com.sellano.ui.contact.SearchAdapter;
import com.sellano.util.Validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialpadActivity extends Activity {

    private ListView mlistView;
    
	private ArrayList<CallLogData> mCallLogs = new ArrayList<CallLogData>();
	private CallLogAdapter callLogadapter = null;
	/**
	 * Reloads the call log whenever the "com.sellano.calllog.update" broadcast arrives.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(CallRecorderManager.ACTION_INTENT_CALLLOG_UPDATE)) {
				readCallLog();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_main);
		
		((LXApplication)getApplication()).setDialpadActivity(this);
		
		super.onCreate(savedInstanceState);
		
		mlistView = (ListView)findViewById(android.R.id.list);
		// The contact list view must be found before ReadContactData sets its adapter, and
		// setContactsFilter relies on the adapter created there.
		mContactLV = (ListView)findViewById(R.id.contact_listview);
		ReadContactData();
 		registerReceiver();
	}

	@Override
	protected void onResume() {
		readCallLog();
		super.onResume();
	}
	
	private SearchAdapter adapter;
	private List<ContactItemData> mContacts;
	private ListView mContactLV;
	/**
	 * Non-empty text shows the contact list and empty text hides it; the filter string goes to
	 * SearchAdapter either way.
	 */
	public void setContactsFilter(String str) {
		if (str.length() > 0) {
			mContactLV.setVisibility(View.VISIBLE);
		}else
			mContactLV.setVisibility(View.GONE);
		adapter.SetFilterStr(str);
	}
	
	
	@Override
	protected void onDestroy() {

		unregisterReceiver(receiver);
		super.onDestroy();
	}


	private void ReadContactData() {

		mContacts = ContactManager.getContacts();
		adapter =  new SearchAdapter(this, mContacts);
		mContactLV.setAdapter(adapter);

	}

    
    private void readCallLog(){

    	// mCallLogs is the same list object the adapter holds, so clearing it empties the
    	// displayed data until the adapter is notified below.
    	mCallLogs.clear();
    	Cursor c_call = null;
        try{
        	Map<String, CallLogData> mCallLogData = new HashMap<String, CallLogData>();
		    ContentResolver resolver = getContentResolver();
		    // DEFAULT_SORT_ORDER is newest first, so the first row seen for a number is its latest
		    // call and becomes the entry shown.
		    c_call =resolver.query(CallLog.Calls.CONTENT_URI, 
		    		new String[]{Calls.NUMBER,Calls.CACHED_NAME,Calls.DATE,Calls.DURATION,Calls.TYPE},
		    		null,null,Calls.DEFAULT_SORT_ORDER);
		    
			// An empty call log leaves the list cleared and tells the adapter so.
			if (c_call.moveToFirst()) {
				// id counts every cursor row, skipped ones included, so each entry's id is the
				// 1-based row of its latest call.
				long id = 1;
				int numberColumnIndex = c_call.getColumnIndex(Calls.NUMBER);
				int nameColumnIndex = c_call.getColumnIndex(Calls.CACHED_NAME);
				int dateColumnIndex = c_call.getColumnIndex(Calls.DATE);
				int durationColumnIndex = c_call.getColumnIndex(Calls.DURATION);
				int typeColumnIndex = c_call.getColumnIndex(Calls.TYPE);
				
				do{
					String number = c_call.getString(numberColumnIndex);
					if (Validate.isPostiveInteger(number)) {//去掉非电话的呼叫记录
						// Merges rows by the exact number string. For example, rows A, B, A give
						// two entries: A with id 1 and times 2, and B with id 2 and times 1.
						CallLogData data = mCallLogData.get(number);
						if (data == null) {
							
							data = new CallLogData(id, 
									c_call.getString(nameColumnIndex),  
					    			c_call.getString(numberColumnIndex), 
					    			c_call.getString(dateColumnIndex), 
					    			c_call.getString(durationColumnIndex), 
					    			c_call.getInt(typeColumnIndex));
							mCallLogData.put(number, data);
							mCallLogs.add(data);
						}else{
							data.times ++;
						}
					}
					
					id++;
				}while(c_call.moveToNext());
				
				// The first load creates and attaches the adapter; later loads reuse it and only
				// refresh.
				if (callLogadapter == null) {
					callLogadapter = new CallLogAdapter(this, mCallLogs);
					mlistView.setAdapter(callLogadapter);
				}else{
					callLogadapter.setData(mCallLogs);
				}
				
			}else if (callLogadapter != null) {
				callLogadapter.notifyDataSetChanged();
			}
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	// Closes the cursor on every path, including when the query or a column read throws.
        	if (c_call != null) c_call.close();
        }
	}
	
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(CallRecorderManager.ACTION_INTENT_CALLLOG_UPDATE);
		registerReceiver(receiver, filter);
	}
}
