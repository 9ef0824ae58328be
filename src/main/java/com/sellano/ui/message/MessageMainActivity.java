/*
 * Shows one row per conversation partner with that partner's latest message, read from the
 * per-user message database named after the service's username. initDatas runs the query, builds
 * MessageMainData rows and installs a fresh MessageMainItemAdapter. The broadcast receiver reruns
 * it whenever MessageDatabase announces a change, from registration in onCreate until removal in
 * onDestroy. Tapping a row whose remote ends in @Pri opens PRIMessageShowActivity for that remote.
 */
package com.sellano.ui.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.R;
import com.sellano.service.LXService;

import java.util.ArrayList;
import java.util.List;

public class MessageMainActivity extends Activity {

	private ListView mlistView;
	private List<MessageMainData> mDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_msg_main);
		super.onCreate(savedInstanceState);
		mlistView = (ListView) this.findViewById(android.R.id.list);
		mDatas = new ArrayList<MessageMainData>();

		initDatas();
		registerReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void initDatas() {
		
		MessageDatabase database = new MessageDatabase(MessageMainActivity.this, LXService.getService().getUsername());
		SQLiteDatabase db = database.getWritableDatabase();
		this.mDatas.clear();
		// The subquery finds the newest sendtime per remote and the join keeps the rows carrying
		// it; two messages of one remote sharing that newest sendtime both match, giving the
		// remote two rows.
		String sql="select t1.id,t1.remote,t1.nickname,t1.tag,t1.sendtime,t1.message "
				+ "from message as t1,(select remote,max(sendtime) as date from message group by remote) as t2 "
				+ "where t1.remote=t2.remote and t1.sendtime=t2.date";
		Cursor c=db.rawQuery(sql, null);
		while(c.moveToNext()){
			String nickname=c.getString(2);
			String remote=c.getString(1);
			System.out.println("nickname1="+nickname);
			// An empty nickname on a @Pri remote is replaced by the text before the first @, so
			// alice@Pri gives alice, and then by the contact's name if ContactManager finds a
			// contact for that text.
			if(nickname.length()==0 && remote.endsWith("@Pri")){
				//专用消息,获取昵称
				nickname=remote.substring(0, remote.indexOf('@'));
				System.out.println("nickname2="+nickname);
				ContactItemData item=ContactManager.findItemByPhone(nickname);
				if(item!=null){
					System.out.println(item);
					nickname=item.name;
				}
			}
			// Column 5, the message body, becomes the title for the adapter to parse as JSON;
			// column 4, the sendtime, is kept as a string the adapter parses back to a long.
			MessageMainData data=new MessageMainData(c.getLong(0),c.getString(1),nickname,
					c.getString(5), "", c.getString(4));
			mDatas.add(data);
		}
		c.close();
		db.close();
		MessageMainItemAdapter adapter=new MessageMainItemAdapter(this, mDatas);
		mlistView.setAdapter(adapter);
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mDatas directly, which holds because the adapter shows mDatas
				// in the same order.
				String remote=mDatas.get(position).userID;
				if(remote.endsWith("@Pri")){
					//私有消息,进入专用消息页面
					Intent intent=new Intent();
					intent.putExtra("remote", remote);
					intent.putExtra("nickname", mDatas.get(position).name);
					intent.setClass(MessageMainActivity.this, PRIMessageShowActivity.class);
					startActivity(intent);
				}else if(remote.endsWith("@Pub")){
					//公共消息,暂不处理
				}				
			}
		});
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MessageDatabase.ACTION_INTENT_MESSAGE)) {
				initDatas();
			}
		}
	};
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MessageDatabase.ACTION_INTENT_MESSAGE);
		this.registerReceiver(receiver, intentFilter);
	}
}
