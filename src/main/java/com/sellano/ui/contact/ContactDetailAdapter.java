/*
 * Lists phone numbers with their areas, each row carrying a call button that starts
 * CalloutActivity for that number. The settings of the LXService user are read once in the
 * constructor and set the button label on every row. Each row's holder keeps its own
 * ButtonClickListener, whose data is swapped when the row is recycled.
 */
package com.sellano.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.service.LXService;
import com.sellano.ui.CalloutActivity;

import java.util.List;

public class ContactDetailAdapter extends BaseAdapter {

	List<PhoneDetail> mPhones;
	Context mContext;
	private Configure.UserInfo userInfo;
	private String phonePath;
	private String areaPath;
	public ContactDetailAdapter(Context context,List<PhoneDetail> datas)
	{
		mContext = context;
		mPhones = datas;
		phonePath = context.getFilesDir().getPath() + "/phone.db";
		areaPath = context.getFilesDir().getPath() + "/areaName.db";
		// Because the settings are read only here, a later change to isShowNum is seen only by a
		// newly built adapter.
		userInfo = Configure.readUserInfo(context, LXService.getService().getUsername());
	}
	
	@Override
	public int getCount() {
		return mPhones.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItemView civ = null;
		PhoneDetail entityObj =(PhoneDetail)getItem(position);
		if(convertView == null)
		{
			civ = new ContactItemView();
			convertView = LayoutInflater.from(mContext).inflate(
							R.layout.phone_item, null);
			civ.area = (TextView)convertView.findViewById(R.id.area);
			civ.mobile = (TextView)convertView.findViewById(R.id.mobile);
			
			civ.mCallBtn = (Button)convertView.findViewById(R.id.callbtn1);
			// The listener is built once per new row view, with showno fixed to true; later
			// bindings only change its PhoneDetail.
			civ.callListener = new ButtonClickListener(entityObj,true);
			civ.mCallBtn.setOnClickListener(civ.callListener);		    																	
			convertView.setTag(civ);
		}
		else
		{
			civ = (ContactItemView)convertView.getTag();
			// Without this, a recycled row would still call the number it showed before.
			civ.callListener.setData(entityObj);
		}

		if(userInfo.isShowNum == 1)
			civ.mCallBtn.setText("显号呼叫");
		else
			civ.mCallBtn.setText("隐叫呼叫");

		civ.area.setText(entityObj.area);
		civ.mobile.setText(entityObj.phone);
		return convertView;
	}

	/**
	 * This is the holder for this adapter's rows; inside this class it is used in place of the
	 * package-level ContactItemView.
	 */
	final class ContactItemView {
		public TextView area;
		public TextView mobile;
		public Button mCallBtn;
		public ButtonClickListener callListener;
		
	}

	public static final class PhoneDetail{
		public String phone;
		public String area;
		
		public PhoneDetail(String phone,String area){
				this.phone=phone;
				this.area=area;
		}
	
	}
	  private class ButtonClickListener implements View.OnClickListener {
			private boolean showno;
			private PhoneDetail mdata;
			public void setData(PhoneDetail phone) {
				this.mdata = phone;
			}

			public ButtonClickListener(PhoneDetail data,boolean show){
				setData(data);
				showno = show;
			}
	        /**
	         * Passes the number as callee and showno as showCaller, starting CalloutActivity from
	         * the adapter's context.
	         */
	        public void onClick(View v) {
		    	Intent intent=new Intent();
				intent.putExtra("callee", mdata.phone);
				intent.putExtra("showCaller", showno);
		    	intent.setClass(mContext,CalloutActivity.class);
		 		mContext.startActivity(intent);
		    }
	  }
	 
}
