/*
 * Shows an account menu whose rows open either the password-change screen or a server page in
 * WebViewActivity. One shared click listener tells the four rows apart by view identity. The three
 * web rows go through webbrowser, which builds a credential string for the LXService user,
 * RSA-encrypts it with the configured public key and hands the resulting jump URL to
 * showWebbrowser.
 */
package com.sellano.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.sellano.LXApplication;
import com.sellano.R;
import com.sellano.security.RSA;
import com.sellano.service.Endpoint;
import com.sellano.service.LXService;
import com.sellano.ui.ModifyPasswordActivity;
import com.sellano.ui.WebViewActivity;

import java.net.URLEncoder;
import java.util.Random;
import com.sellano.configure.Configure;

public class AccountDetail extends Activity{

	private LinearLayout btnbalance; 
	private LinearLayout btnmodifypassword; 
	private LinearLayout btnrechargedetail;
	private LinearLayout btncdrquery;
	/**
	 * All three web rows load the same Jump.jsp and differ only in title and target. The balance
	 * row passes a full URL as its target, while the recharge and call-record rows pass bare page
	 * names.
	 */
	private OnClickListener btnonclick = new OnClickListener(){
		public void onClick(View v) {
			if(v == btnbalance)
			{
				String url = Configure.WEBURL + "/account/Jump.jsp";
				String urlto = Configure.WEBURL + "/account/Balance.jsp";
				webbrowser("账户余额",url,urlto);
			}
			else if(v == btnmodifypassword)
			{
				gotoModifyPassword();
			}
			else if(v == btnrechargedetail)
			{
				String url = Configure.WEBURL + "/account/Jump.jsp";
				String urlto = "RechargeDetail.jsp";
				webbrowser("充值记录",url,urlto);
			}
			else if(v == btncdrquery)
			{
				String url = Configure.WEBURL + "/account/Jump.jsp";
				String urlto = "CDRQuery.jsp";
				webbrowser("话单查询",url,urlto);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This registration is paired with removeActivity in onDestroy, so each instance stays
		// tracked by the application until it is destroyed.
		LXApplication myApp=(LXApplication)this.getApplication();
	    myApp.addActivity(this);
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_account_detail);	    
	    
	    this.btnbalance = (LinearLayout)this.findViewById(R.id.btnbalance);
	    this.btnbalance.setOnClickListener(this.btnonclick);

	    this.btnmodifypassword = (LinearLayout)this.findViewById(R.id.btnmodifypassword);
	    this.btnmodifypassword.setOnClickListener(this.btnonclick);
	    
	    this.btnrechargedetail = (LinearLayout)this.findViewById(R.id.btnrechargedetail);
	    this.btnrechargedetail.setOnClickListener(this.btnonclick);
	    
	    this.btncdrquery = (LinearLayout)this.findViewById(R.id.btncdrquery);
	    this.btncdrquery.setOnClickListener(this.btnonclick);
	}

	@Override
	protected void onDestroy() {
		LXApplication myApp=(LXApplication)this.getApplication();
		myApp.removeActivity(this);
		super.onDestroy();
	}
	
	private void gotoModifyPassword()
	{
    	Intent intent=new Intent();
		intent.putExtra("username", LXService.getService().getUsername());
    	intent.setClass(this,ModifyPasswordActivity.class);
 		startActivity(intent);
	}
	private void webbrowser(final String title,final String jumpurl,final String urlto)
	{
		LXService service = LXService.getService();
		if(service == null)
		{
			return;
		}
		// nextInt(9999) yields 0 to 9998, and taking that modulo 9000 and adding 1000 always gives
		// four digits; for example, 9500 becomes 500 and then 1500.
		Random rand = new Random();
		int t = rand.nextInt(9999);
		t = (t % 9000) + 1000;
		// The four digits are sent in the clear ahead of the encrypted string of themselves plus
		// the password. For example, t=1500 gives "1500" followed by
		// getEncryptString("1500"+password).
		String paw = String.valueOf(t)+Endpoint.getEncryptString(String.valueOf(t)+service.getPassword());
		// Only urlto is URL-encoded inside the plain string; the whole string is then encrypted,
		// Base64-encoded and URL-encoded again, so it travels as one query value.
		String combstr = "User="+service.getUsername()+"&Password="+paw+"&urlto="+URLEncoder.encode(urlto);
		// Any exception from encryption or encoding ends the method without opening a page.
		try {
			String params = URLEncoder.encode(com.sellano.util.Base64.encode(RSA.encryptByPublicKey(combstr.getBytes(), Configure.RSAPUBKEY)));
			String url = jumpurl+"?Params="+params;
			showWebbrowser(title,url);
		} catch (Exception e) {
		}		
	}

	private void showWebbrowser(String title,String url)
	{
    	Intent intent=new Intent();
		intent.putExtra("title", title);
		intent.putExtra("url", url);
    	intent.setClass(this,WebViewActivity.class);
 		startActivity(intent);		
	}
}
