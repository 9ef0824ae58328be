/*
 * Lets the user log in as a different account: the typed mobile number and password are encrypted
 * and checked by a server page, and only a "true" reply switches accounts. If LXService reports
 * status 1, it is logged out first and the switch completes in logoutReceiver when the logout
 * broadcast arrives; otherwise the switch happens at once. Both paths dismiss the dialog opened in
 * submitPassword, save the credentials, register them with LXService and close the activity.
 */
package com.sellano.ui.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.configure.Configure.BaseInfo;
import com.sellano.configure.Configure.UserInfo;
import com.sellano.http.TaskCallback;
import com.sellano.http.XMLHttp;
import com.sellano.security.RSAHttpParams;
import com.sellano.service.LXService;

public class SwitchAccount extends Activity{
	private static final String PHONE_STATE="android.intent.action.PHONE_STATE";   
    private Button mLoginBtn = null;
    private EditText mUsername = null;
    private EditText mPassword = null;
    private ProgressDialog mProgressDialog;

    private OnClickListener btnonclick = new OnClickListener(){
		public void onClick(View v) {
			if(v == mLoginBtn)
			{							
				submitPassword();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_switch_account);

	    mUsername = (EditText)this.findViewById(R.id.mobile);
	    mPassword = (EditText)this.findViewById(R.id.password);
	    
	    mLoginBtn = (Button)this.findViewById(R.id.btnlogin);
	    mLoginBtn.setOnClickListener(this.btnonclick);
	    
	    // The receiver is registered here and unregistered in onDestroy, so it only reacts while
	    // this screen exists.
	    registerReceiver();
	}

	@Override
	protected void onDestroy() {		
		unregisterReceiver(this.logoutReceiver);
		super.onDestroy();
	}
	
	private void registerReceiver()
	{
		IntentFilter filter=new IntentFilter();
		filter.addAction(LXService.ACTION_INTENT_REGISTEROUT);
		this.registerReceiver(logoutReceiver,filter);		
	}
	private void logoutAndLogin()
	{
		// status 1: currently registered, log out first and log in again once the logout broadcast arrives
		if(LXService.getService().getStatus() == 1)
		{
			LXService.getService().regOut(false);
		}
		else
		{
			mProgressDialog.dismiss();
			// The credentials are saved before register is called, so the stored last user and
			// password match the account being registered.
			saveUserInfo();
			LXService.getService().register(mUsername.getText().toString(), mPassword.getText().toString());
			finish();
		}
	}
	
	private void saveUserInfo()
	{
		BaseInfo base = Configure.readBaseConf(this);
		base.lastUser = mUsername.getText().toString();
		Configure.writeBaseConf(this,base);
		UserInfo userInfo = Configure.readUserInfo(this, mUsername.getText().toString());
		userInfo.password = mPassword.getText().toString();
		Configure.writeUserInfo(this,userInfo);
	}
	
	private void submitPassword()
	{
		
		
		mProgressDialog = ProgressDialog.show(this, null, "请稍候...", true);
		
		// The values are joined unencoded into mobile=...&password=... before encryption, and
		// encryptParams produces the single Params value for the query.
		String params = "mobile="+mUsername.getText().toString()+"&password="+mPassword.getText().toString();
		params = RSAHttpParams.encryptParams(params);
		String urlstr = Configure.WEBURL + "member/"+"AndroidVerifyPasswordXML.jsp"+"?Params="+params;
		XMLHttp xmlhttp = new XMLHttp(new TaskCallback() {
			@Override
			public void OnCallback(boolean b, Object o) {
				if (b) {
					// The reply is read as rows of strings: ret[0][0] is the verdict, and
					// ret[0][1] is the message toasted when that verdict is not "true". An empty
					// reply only closes the dialog.
					String[][] ret =  (String[][])o;
					if (ret.length > 0 )
					{
						if(ret[0][0].equals("true"))
							logoutAndLogin();
						else
						{
							mProgressDialog.dismiss();
							Toast.makeText(SwitchAccount.this,ret[0][1], Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						mProgressDialog.dismiss();
					}
				}
				else 
				{
					mProgressDialog.dismiss();
					Toast.makeText(SwitchAccount.this,"连接服务器失败", Toast.LENGTH_LONG).show();
				}
			}
		});
		xmlhttp.execute(urlstr);		
	}
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent) {
			mProgressDialog.dismiss();
			saveUserInfo();
			LXService.getService().register(mUsername.getText().toString(), mPassword.getText().toString());
			finish();
		}
    };
    
}
