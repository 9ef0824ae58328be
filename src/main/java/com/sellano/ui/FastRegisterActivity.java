/*
 * Registers an account for a phone number. It pre-fills the device's own number, sends the entered
 * number encrypted to the registration server and, once the server reports a message was sent,
 * opens a dialog asking for the password. The password can arrive three ways: an incoming call
 * whose number starts with a fixed prefix (the rest of the number is the password), an SMS matched
 * against Configure.SMSFORMAT, or typing it into the dialog. Each way sets mAccountPassword and
 * calls submitPassword, which on success opens ModifyPasswordActivity and finishes. The call
 * receiver lives from onCreate to onDestroy; the SMS receiver is registered only when the dialog
 * opens.
 */
package com.sellano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellano.CallRecorderManager;
import com.sellano.R;
import com.sellano.http.TaskCallback;
import com.sellano.http.XMLHttp;
import com.sellano.receiver.SmsReceiver;
import com.sellano.security.RSAHttpParams;
import com.sellano.service.PhoneUtil;
import com.sellano.util.Validate;
import com.sellano.configure.Configure;

public class FastRegisterActivity extends Activity  implements SmsReceiver.Callback{

	private   EditText 	mMobile;
	private   Button    mBtnSubmitMobile;			
	/**
	 * Normalized number set by submitMobile; submitPassword and onSms_Receiver read it, so
	 * submitMobile must have run before any password is submitted.
	 */
	private   String    mMobileNumber;
	
	/**
	 * Filled from the call, the SMS or the dialog, then sent by submitPassword and passed on to
	 * ModifyPasswordActivity.
	 */
	private String mAccountPassword;

	private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
	/**
	 * Built at field initialization with this activity as its callback, so matching SMS reach
	 * onSms_Receiver.
	 */
	private SmsReceiver mSmsReceiver = new SmsReceiver(this);

	/**
	 * Replaced on every submit; each HTTP callback dismisses whichever dialog is current at that
	 * moment.
	 */
	private ProgressDialog mProgressDialog;

	
	/**
	 * Back opens WelcomeActivity with a launcher-style intent before this screen closes.
	 */
	@Override
	public void onBackPressed() {
		Intent registerintent = new Intent(this,WelcomeActivity.class);
		registerintent.setAction(Intent.ACTION_MAIN);
		registerintent.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(registerintent);		
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fastregister);
		
		mMobile   = (EditText)findViewById(R.id.mobile);
		mBtnSubmitMobile = (Button)findViewById(R.id.btn_submit_mobile);		
		mBtnSubmitMobile.setOnClickListener(btnonclick);
		
		setLine1Number();//取得本机号码
		
		registerReceiver();
	}
	
	@Override
	protected void onDestroy() {	
		// Both receivers are released here, and the password dialog is dismissed so its window
		// does not outlive the activity.
		mSmsReceiver.unregisterReceiver(this);
		unregisterReceiver(PhoneCallEvent);
		if(inputDialog!=null)
			inputDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * While the phone is ringing, a caller number starting with the six-character prefix is
	 * treated as a password delivery: the call is hung up, its call record removed, and the
	 * remaining digits become the password, e.g. "031140123456" gives "123456".
	 */
	private BroadcastReceiver PhoneCallEvent = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			android.telephony.TelephonyManager tm=(android.telephony.TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm.getCallState() == TelephonyManager.CALL_STATE_RINGING){				
				String caller = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				if(null!=caller && caller.startsWith("031140")){
					PhoneUtil.hungupPSTNCall(FastRegisterActivity.this);
					CallRecorderManager.deleteResendCallRecorder(FastRegisterActivity.this,caller);	
					mAccountPassword = caller.substring(6);
					
					// inputBox is null until showInputDialog has run, so the typed field is only
					// updated when the dialog exists.
					if(inputBox!=null)inputBox.setText(mAccountPassword);
										
					submitPassword();
				}
			}
		}
	};	
	
	
	/*
	 * 注册电话处理模块，看是否有密码电话
	 */
	private void registerReceiver()
	{
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(PHONE_STATE);
		this.registerReceiver(PhoneCallEvent, iFilter);
	}
	
	
	private void setLine1Number(){
		TelephonyManager tm = (TelephonyManager) this .getSystemService(Context.TELEPHONY_SERVICE);  
		String telnum = tm.getLine1Number();  
		// A null line number becomes empty so the prefix check below cannot fail.
		if(null==telnum)telnum="";
		// Drops the +86 country prefix, e.g. "+8613912345678" shows as "13912345678".
		if(telnum.startsWith("+86"))telnum=telnum.substring(3);
		mMobile.setText(telnum);
	}
	
	private View.OnClickListener btnonclick = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			if ( v == mBtnSubmitMobile)submitMobile();
		}		
	};
	
	
	private void submitMobile(){
		
		// Resets the retry counter so a fresh number gets the full set of submitPassword retries.
		mSubmitPasswordTimes = 0;
		mMobileNumber = mMobile.getText().toString();
		mMobileNumber = Validate.formatNumber(mMobileNumber);		
		
		if(!Validate.isMobileNum(mMobileNumber))
		{
			Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_LONG).show();
			return;
		}

		// The progress dialog stays up until the server callback dismisses it.
		mProgressDialog = ProgressDialog.show(this, null, "操作中,请稍候...", true);			
		//服务器交互
		String params = RSAHttpParams.encryptParams("mobile="+mMobileNumber);
		String urlstr= Configure.WEBURL + "member/AndroidFastRegister.jsp?Params="+params;
		XMLHttp xmlhttp = new XMLHttp(new TaskCallback()
		{
			public void OnCallback(boolean successed, Object result)
			{
				mProgressDialog.dismiss();
				if(successed)
				{
					// Only the first row is read: column 0 is compared with "true", column 1
					// carries the server message; an empty result shows nothing further.
					String  value[][] = (String[][]) result;
					if(value.length>0){

						if(value[0][0].equals("true")){
							showInputDialog();
							Toast.makeText(FastRegisterActivity.this, "已发送注册短信", Toast.LENGTH_LONG).show();
						}else if(value[0][1].startsWith("亲,短信已发送")){
							showInputDialog();
							Toast.makeText(FastRegisterActivity.this,value[0][1], Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(FastRegisterActivity.this,value[0][1], Toast.LENGTH_LONG).show();
						}
					}
				}else{
					Toast.makeText(FastRegisterActivity.this, "连接注册服务器失败", Toast.LENGTH_LONG).show();
				}
			}
		});
		xmlhttp.execute(urlstr);	
	}
	
	
	/**
	 * Hands the number and password to ModifyPasswordActivity and finishes, so Back does not
	 * return to registration.
	 */
	private void gotoModifyPassword(){
		Intent intent = new Intent();
		intent.setClass(FastRegisterActivity.this , ModifyPasswordActivity.class);
		intent.putExtra("username", mMobileNumber);
		intent.putExtra("password", mAccountPassword);
		FastRegisterActivity.this.startActivity(intent);
		FastRegisterActivity.this.finish();
	}
	
	/**
	 * Counts automatic retries after connection failures; reset by submitMobile.
	 */
	private int mSubmitPasswordTimes = 0;
	private void submitPassword(){
		//服务器交互
		mProgressDialog = ProgressDialog.show(this, null, "操作中,请稍候...", true);			
		// Sends number and password together, encrypted as one Params value.
		String params = RSAHttpParams.encryptParams("mobile="+mMobileNumber +"&password=" + mAccountPassword);
		String urlstr= Configure.WEBURL + "member/AndroidCreateAccount.jsp?Params="+params;
		XMLHttp xmlhttp = new XMLHttp(new TaskCallback()
		{
			public void OnCallback(boolean successed, Object result)
			{
				mProgressDialog.dismiss();
				if(successed)
				{
					String  value[][] = (String[][]) result;
					if(value.length>0){

						// Only a "true" first column counts as success; any other answer shows the
						// server's message and does not retry.
						if(value[0][0].equals("true")){ // 已经激活						
							Toast.makeText(FastRegisterActivity.this, "帐号已激活成功", Toast.LENGTH_LONG).show();
							gotoModifyPassword();
						}else{
							Toast.makeText(FastRegisterActivity.this,value[0][1], Toast.LENGTH_LONG).show();
						}
					}
				}else{
					
					// With the count at 0 through 9 another attempt is scheduled, so one
					// submission makes at most 11 attempts, 1 second apart, before the failure
					// toast.
					if(mSubmitPasswordTimes < 10)
					{
						try{
							mSubmitPasswordTimes ++;
							new Handler().postDelayed(new Runnable() {
								public void run() {
									submitPassword();
								}
							}, 1L*1000L);
						}catch(Exception e){
						}
					}
					else
					{
						Toast.makeText(FastRegisterActivity.this, "连接注册服务器失败", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		xmlhttp.execute(urlstr);	

	}

	
	/**
	 * The expected lead-in text is Configure.SMSFORMAT filled with the mobile number; the six
	 * characters right after it become the password, e.g. a 10-character lead-in at index 5 yields
	 * characters 15 to 20. At least six characters must follow the match.
	 */
	@Override
	public boolean onSms_Receiver(String number, String content) {
		
		String tip = String.format(Configure.SMSFORMAT, mMobileNumber);
		int index = content.indexOf(tip);
		if(index>=0)
		{
			mAccountPassword = content.substring(index+tip.length(), index+tip.length()+6);
			// The dialog is closed because the password came in automatically.
			if(inputDialog!=null){
				inputDialog.dismiss();
				inputDialog = null;
			}
			submitPassword();
		}
		
		return true;
	}
	
	
	private EditText inputBox;
	private Dialog 	 inputDialog;
	/**
	 * Registers the SMS receiver first, so a password SMS can complete registration while the
	 * dialog is open.
	 */
	private void showInputDialog(){

		mSmsReceiver.registerReceiver(this);
		
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_input,null);
		
		inputDialog = new Dialog(this, R.style.TransparentDialog);
		inputDialog.setContentView(layout);
		inputDialog.show();
        Display d = getWindowManager().getDefaultDisplay();                 //获取屏幕宽、高用 
        android.view.WindowManager.LayoutParams p = inputDialog.getWindow().getAttributes();  //获取对话框当前的参数值 
        // Dialog width is 90 percent of the screen, e.g. 720 pixels gives 648.
        p.width = (int) (d.getWidth() * 0.9); 						//宽度设置为屏幕的0.9 
        inputDialog.getWindow().setAttributes(p);    //设置生效 
        
		// 设置提示框内容
		inputBox = (EditText) layout.findViewById(R.id.inputbox);
		inputBox.setHint("短信收到的密码");
		// Number-only input matches the digit passwords delivered by call or SMS.
		inputBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputBox.setText("");
								
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText("帐户密码");
		
		View okButton = layout.findViewById(R.id.btnsubmit);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				
		    	// The receiver is released before submitting, so a late SMS cannot trigger a
		    	// second submission.
		    	mSmsReceiver.unregisterReceiver(FastRegisterActivity.this);
				
				mAccountPassword = inputBox.getText().toString();
				submitPassword();
				inputDialog.dismiss();
			}
		});
		
		View cancelButton = layout.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				inputDialog.dismiss();
				
		    	mSmsReceiver.unregisterReceiver(FastRegisterActivity.this);
			
			}
		}); 
		
		// Touches outside no longer close the dialog, so the OK and cancel buttons are the ways
		// out.
		inputDialog.setCancelable(false);// 设置为false后，点击对话框之外的地方时，不会隐藏对话框

	}
}
