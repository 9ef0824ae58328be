/*
 * Shows one contact's name, status text and phone numbers, each with an area found from its first
 * seven digits in phone.db and areaName.db. onCreate finds the contact from intent extras before
 * the layout is set, so mPhones and contact are filled when initControls builds the adapter and
 * texts. Both buttons act on the first listed number: one opens the free message screen, the other
 * opens the SMS app with an invitation text.
 */
package com.sellano.ui.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.R;
import com.sellano.service.Endpoint;
import com.sellano.ui.contact.ContactDetailAdapter.PhoneDetail;
import com.sellano.ui.message.PRIMessageShowActivity;

import java.util.ArrayList;

public class ContactDetail extends Activity{

	private TextView mName; 
	private TextView mShuoshuo; 
	
	private Button freemsgbtn = null;
	private Button invitebtn = null;
	
	private ArrayList<PhoneDetail> mPhones = new ArrayList<PhoneDetail>();
	 private ListView mlistView;
	private ImageView mHeadpic;
	private ContactItemData contact = null;
	private String phonePath;
	private String areaPath;
	
	public final static String ACTION_INTENT_READCONTACTOVER = "com.sellano.contacts.over";

	
 

	/**
	 * Adds every number of the matching contact; if none matches, mPhones stays empty. Numbers
	 * shorter than seven characters get an empty area.
	 */
	private void initPhonesById(long id){
		contact = ContactManager.findItemById(id);
			if (contact != null)
			{
		    	for(String no : contact.phones){
					String area = "";
					if(no.length()>=7)
						area = Endpoint.getMobileLocation(phonePath,areaPath,no.substring(0, 7));
					PhoneDetail detail = new PhoneDetail(no,area);
		    		mPhones.add(detail);
		    	}
			}
	}
	private void initPhonesByName(String name){
		contact = ContactManager.findItemByName(name);
			if (contact != null)
			{
		    	for(String no : contact.phones){
					String area = "";
					if(no.length()>=7)
						area = Endpoint.getMobileLocation(phonePath,areaPath,no.substring(0, 7));
					PhoneDetail detail = new PhoneDetail(no,area);
		    		mPhones.add(detail);
		    	}
			} 
	}
	/**
	 * Unlike the id and name lookups, a phone number with no matching contact is still listed on
	 * its own.
	 */
	private void initPhonesByPhone(String phone){
		contact = ContactManager.findItemByPhone(phone);
		if (contact != null)
		{
	    	for(String no : contact.phones){
				String area = "";
				if(no.length()>=7)
					area = Endpoint.getMobileLocation(phonePath,areaPath,no.substring(0, 7));
				PhoneDetail detail = new PhoneDetail(no,area);
	    		mPhones.add(detail);
	    	}
		}
		else{
			String area = "";
			if(phone.length()>=7)
			area = Endpoint.getMobileLocation(phonePath,areaPath,phone.substring(0, 7));
			PhoneDetail detail = new PhoneDetail(phone,area);
    		mPhones.add(detail);
		}
	}
	
 
	/**
	 * The extras are tried in the order name, id, phone, and the first one present wins; an id of
	 * -1 means the id is absent. With none present, nothing is added.
	 */
	private void  searchContact(){
		String name = getIntent().getStringExtra("name");
		long id = getIntent().getLongExtra("id", -1);
		String phone = getIntent().getStringExtra("phone");
		if(name!=null){
			initPhonesByName(name);
		}else if(id!=-1){
			initPhonesById(id);
		}else if(phone!=null){
			initPhonesByPhone(phone);
		}
		
	}
	
	
	
	
	private void initControls() {
		mName = (TextView)this.findViewById(R.id.name);
		mShuoshuo = (TextView)this.findViewById(R.id.shuoshuo);
		freemsgbtn = (Button)this.findViewById(R.id.freemsgbtn);
		freemsgbtn.setOnClickListener(listener);
		invitebtn = (Button)this.findViewById(R.id.invitebtn);
		invitebtn.setOnClickListener(listener);
		mlistView = (ListView) this.findViewById(android.R.id.list);
		ContactDetailAdapter adapter = new ContactDetailAdapter(this, mPhones);
		mlistView.setAdapter(adapter);
		
		// contact is null when no lookup matched, including the unknown-phone case, so a fixed
		// placeholder name and an empty status are shown.
		if(contact!=null){
		mName.setText(contact.name);
		mShuoshuo.setText(contact.shuoshuo);
		}else{
			mName.setText("未知");
			mShuoshuo.setText("");
		}
		
	}
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both actions need a number, so clicks do nothing while the list is empty.
			if(mPhones.isEmpty())
				return;
			if(freemsgbtn==v){
				Intent intent = new Intent();
				intent.putExtra("remote", mPhones.get(0).phone);
				intent.setClass(ContactDetail.this, PRIMessageShowActivity.class);//跳到免费短信页面
				startActivity(intent);
			}else if(invitebtn==v){
				// 短信邀请
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mPhones.get(0).phone));
				intent.putExtra("sms_body", getString(R.string.invitejoin));
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These paths must be set before searchContact, which uses them for every area lookup.
		phonePath = getFilesDir().getPath() + "/phone.db";
		areaPath = getFilesDir().getPath() + "/areaName.db";
		
		searchContact();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		initControls();
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
}
