/*
 * Binds a list of CallLogData rows to call-log item views for a ListView, showing the name, the
 * number with its call count, a direction icon and a short date. Each row view carries a
 * CallLogView holder with two TextOnClickListener instances. These are created once per inflated
 * view and re-pointed at the current row when the view is reused. Tapping the main frame hands the
 * number to the application's mother activity, and tapping the more-info area opens ContactDetail
 * for it; the numbers "-1", "-2" and "-3" show placeholder text and ignore taps.
 */
package com.sellano.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellano.LXApplication;
import com.sellano.R;
import com.sellano.ui.contact.ContactDetail;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class CallLogAdapter extends BaseAdapter {

	List<CallLogData> mCallLogs;
	Context mContext;
	String rDateFormat = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Formats dial times as an unpadded month, a two-digit day and 24-hour time; for example, 5
	 * March at 14:07 becomes "3/05 14:07".
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("M/dd HH:mm");
	private java.sql.Date date;
	
	private class TextOnClickListener implements View.OnClickListener{
		private CallLogData mdata;
		private boolean mMore = false;
		public void setData(CallLogData data) {
			this.mdata = data;
		}
		
		public TextOnClickListener(CallLogData data,boolean more){			
			this.mdata = data;
			this.mMore = more;
		}

		@Override
		public void onClick(View v) {
			// These three values mark calls without a usable number, so the tap does nothing.
			if (mdata.calleeNum.equals("-1") || mdata.calleeNum.equals("-2") || mdata.calleeNum.equals("-3")) {
				return;
			}
			
			if (!mMore) {
				LXApplication app = (LXApplication)mContext.getApplicationContext();
				app.getMotherActivity().OnPhoneNumberClick(mdata.calleeNum);
			}else{
				// Passes the number under "phone" and marks the source as "CallLog" under
				// "dataType".
				Intent intent = new Intent();
				intent.putExtra("phone", mdata.calleeNum);
				intent.putExtra("dataType", "CallLog");
				intent.setClass(mContext, ContactDetail.class);
				mContext.startActivity(intent);
			}
		}
		
	}
	
	public CallLogAdapter(Context context,List<CallLogData> datas){
		this.mContext = context;
		this.mCallLogs = datas;
	}

	@Override
	public int getCount() {
		return mCallLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return mCallLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the caller's data; DialpadActivity numbers them by cursor row, so they
		// differ within one load.
		return mCallLogs.get(position).id;
	}

	/**
	 * Replaces the backing list and redraws; passing the same list object only triggers a refresh.
	 */
	public void setData(List<CallLogData> datas) {
		mCallLogs = datas;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CallLogView holder = null;
		final CallLogData data = (CallLogData)getItem(position);

		// For a fresh view, children are looked up once and the listeners attached here stay with
		// the view for its lifetime.
		if (convertView == null) {
			holder = new CallLogView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.calllog_item, null);
			holder.name = (TextView)convertView.findViewById(R.id.txname);
			holder.number = (TextView)convertView.findViewById(R.id.txnumber);
			holder.datetime = (TextView)convertView.findViewById(R.id.txdatetime);
			holder.callFlag = (ImageView)convertView.findViewById(R.id.callFlag);

			LinearLayout morelayout = (LinearLayout)convertView.findViewById(R.id.btnmoreinfo);
			holder.moreListener = new TextOnClickListener(data,true);
			morelayout.setOnClickListener(holder.moreListener);
			
			LinearLayout textlayout = (LinearLayout)convertView.findViewById(R.id.btnframe);
			holder.textListener = new TextOnClickListener(data,false);
			textlayout.setOnClickListener(holder.textListener);
			
			convertView.setTag(holder);
		}else{
			// For a recycled view, the existing listeners are kept but pointed at this position's
			// data; otherwise taps would act on the row the view showed last.
			holder = (CallLogView)convertView.getTag();
			holder.textListener.setData(data);
			holder.moreListener.setData(data);

		}
		

		holder.name.setText(data.name);
		if (data.calleeNum.equals("-1") || data.calleeNum.equals("-2") || data.calleeNum.equals("-3")) {
			holder.number.setText("未知号码");
		}else{
			// Shows the number with how many log rows were merged into it, for example
			// "5551234(3)".
			holder.number.setText(data.calleeNum+"("+data.times+")");
		}
		// Types 1 and 2 get the incoming and outgoing icons; any other value, including 3, falls
		// to the missed-call icon.
		if (data.type == 1) {
			holder.callFlag.setImageResource(R.drawable.imgcallin);
		}else if (data.type == 2) {
			holder.callFlag.setImageResource(R.drawable.imgcallout);
		}else{
			holder.callFlag.setImageResource(R.drawable.imgcallmiss);
		}
		// dialTime holds epoch milliseconds as text; a non-numeric value throws
		// NumberFormatException here.
		date = new Date(Long.parseLong(data.dialTime));
		holder.datetime.setText(formatter.format(date));				
		
		return convertView;
	}
	
	
	private final class CallLogView{
		public TextView name;
		public TextView number;
		public TextView datetime;
		public ImageView callFlag;
		public TextOnClickListener textListener;
		public TextOnClickListener moreListener;
	}
}
