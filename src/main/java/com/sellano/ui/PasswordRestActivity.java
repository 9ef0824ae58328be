/*
 * Drives a password reset by phone number. The number field is prefilled from the SIM's line
 * number, and submitMobile posts the number encrypted to a reset endpoint; on success it opens a
 * dialog that waits for a code. The code can arrive by SMS, parsed in onSms_Receiver, or by a
 * ringing call whose number carries it after a fixed six-character prefix, or it can be typed into
 * the dialog. Each route stores the code in mAccountPassword and calls submitPassword. A verified
 * code opens ModifyPasswordActivity with the number and code and finishes this screen.
 * mMobileNumber must be set by submitMobile before any code route runs, because each request and
 * the SMS match use it.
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
import android.view.View;
import android.view.WindowManager;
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

public class PasswordRestActivity extends Activity  implements SmsReceiver.Callback {
	
	/**
	 * Raw action string for phone state broadcasts; PhoneCallEvent is registered for it from
	 * onCreate until onDestroy.
	 */
	private static final String PHONE_STATE="android.intent.action.PHONE_STATE";
	private EditText mMobile;
	private Button mBtnSubmitMobile;
	/**
	 * Created with this activity as its callback, but it only listens from showInputDialog until a
	 * dialog button press or onDestroy.
	 */
	private SmsReceiver mSmsReceiver = new SmsReceiver(this);
	private ProgressDialog mProgressDialog;
	private String mMobileNumber;
	private String mAccountPassword;
	private Dialog inputDialog;
	private EditText inputBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_reset);
		mMobile = (EditText)findViewById(R.id.username);
		mBtnSubmitMobile = (Button)findViewById(R.id.btn_submit_mobile);
		mBtnSubmitMobile.setOnClickListener(btnonclick);		
		setLine1Number();	
		registerReceiver();
	}

	@Override
	protected void onDestroy() {
		// The dialog buttons also unregister the SMS receiver, so this call can come after that
		// has already happened.
		mSmsReceiver.unregisterReceiver(this);
		unregisterReceiver(PhoneCallEvent);
		if(inputDialog!=null)
			inputDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		Intent intent=new Intent(this, LoginActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(intent);
		super.onBackPressed();
	}
	
	private void  registerReceiver(){
	    IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction(PHONE_STATE);  
	    registerReceiver(PhoneCallEvent, intentFilter);
	}
	
	
	/**
	 * Prefills the mobile field from the SIM's line number. A null number becomes empty and a
	 * leading +86 is cut, so +8612345678901 shows as 12345678901.
	 */
	private void setLine1Number(){
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		String telnum=tm.getLine1Number();
		if(telnum==null)
			telnum="";
		if(telnum.startsWith("+86"))
			telnum=telnum.substring(3);
		mMobile.setText(telnum);	
	}
	
	private View.OnClickListener btnonclick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==mBtnSubmitMobile)
				submitMobile();		
		}
	};
	
	private void submitMobile() {
		// Resets the retry counter used by submitPassword's failure path, so each new reset
		// attempt gets a fresh ten retries.
		mSubmitPasswordTimes=0;
		mProgressDialog=ProgressDialog.show(this, null, "操作中,请稍候...",true);
		mMobileNumber=mMobile.getText().toString();
		// The normalized number is kept in mMobileNumber; the SMS match, the verify request and
		// the extras sent to ModifyPasswordActivity all use this value.
		mMobileNumber=Validate.formatNumber(mMobileNumber);
    	if(Validate.isMobileNum(mMobileNumber)){
			// The query is encrypted by RSAHttpParams and sent as the single Params argument.
			String params=RSAHttpParams.encryptParams("mobile="+mMobileNumber);
			String urlstr=Configure.WEBURL + "member/AndroidPasswordReset.jsp?Params="+params;
			XMLHttp xmlhttp=new XMLHttp(new TaskCallback() {
				@Override
				public void OnCallback(boolean successed, Object o) {
					mProgressDialog.dismiss();
					if(successed)
					{
						// The result is read as rows of string columns: row 0 column 0 is the
						// success flag and column 1 is the server's message.
						String[][] result=(String[][]) o;
						if(result.length>0)
						{
							// A true flag, or a false flag whose message starts with the server's
							// SMS-sent text, opens the code dialog; any other message is only
							// shown. An empty result shows nothing once the progress dialog is
							// gone.
							if(result[0][0].equals("true"))	
							{
								showInputDialog();															
								Toast.makeText(PasswordRestActivity.this, "已发送短信,或者发送语音密码,请接听电话", Toast.LENGTH_LONG).show();
							}
							else if(result[0][1].startsWith("亲,短信已发送"))
							{
								showInputDialog();
								Toast.makeText(PasswordRestActivity.this, result[0][1], Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(PasswordRestActivity.this, result[0][1], Toast.LENGTH_LONG).show();	
						}
					}
					else
					{
						Toast.makeText(PasswordRestActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();	
					}
				}
			});
			xmlhttp.execute(urlstr);   		
    	}	
    	else
    	{
    		// For an invalid number, the progress dialog opened above is closed again and no
    		// request is sent.
    		mProgressDialog.dismiss();
    		Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_LONG).show();
    	}
	}

	
	/**
	 * Reacts to a ringing call from a number that starts with the six-character prefix. The call
	 * is hung up and passed to CallRecorderManager, and the digits after the prefix become the
	 * code: that prefix followed by 123456 yields 123456. The code is echoed into the dialog if
	 * one was built, then verified. This runs for any ringing call, even before a number was
	 * submitted.
	 */
	private BroadcastReceiver PhoneCallEvent=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			switch (tm.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:
					String caller=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					if(caller!=null)
					{
						if(caller.startsWith("031140"))
						{
							PhoneUtil.hungupPSTNCall(PasswordRestActivity.this);
							CallRecorderManager.deleteResendCallRecorder(PasswordRestActivity.this, caller);
							mAccountPassword=caller.substring(6);
							if(inputBox!=null)
								inputBox.setText(mAccountPassword);
							submitPassword();
						}
						
					}
					break;
				}
			}		
	};
	
	/**
	 * Hands the number and the verified code to ModifyPasswordActivity and finishes, so this
	 * screen is not left in the back stack.
	 */
	private void gotoModifyPassword(){
		Intent intent=new Intent();
		intent.setClass(PasswordRestActivity.this, ModifyPasswordActivity.class);
		intent.putExtra("username", mMobileNumber);
		intent.putExtra("password", mAccountPassword);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Counts retries after transport failures in submitPassword; it is reset only in submitMobile.
	 */
	private int mSubmitPasswordTimes=0;
	/**
	 * Sends the number and code to the verify endpoint. A transport failure schedules the same
	 * call again after one second, up to ten times, so at most eleven requests go out before a
	 * connection failure is reported. A false server reply shows its message and does not retry.
	 */
	private void submitPassword() {
		mProgressDialog=ProgressDialog.show(PasswordRestActivity.this, null, "操作中,请稍候...",true);
		String params=RSAHttpParams.encryptParams("mobile="+mMobileNumber+"&password="+mAccountPassword);
		String urlstr=Configure.WEBURL + "member/AndroidPasswordResetVerify.jsp"+"?Params="+params;		
		XMLHttp xmlhttp=new XMLHttp(new TaskCallback() {	
			@Override
			public void OnCallback(boolean successed, Object o) {
				mProgressDialog.dismiss();
				if(successed)
        		{
	        		String[][] result=(String[][]) o;
	        		if(result.length>0)
	        		{
	        			if(result[0][0].equals("true"))
	    				{
	    					Toast.makeText(PasswordRestActivity.this, "密码已重置为随机数,请重设密码", Toast.LENGTH_LONG).show();
	    					gotoModifyPassword();
	    				}
	    				else
	    					Toast.makeText(PasswordRestActivity.this, result[0][1], Toast.LENGTH_LONG).show();
	        		}
        		}
        		else
        		{
        			if(mSubmitPasswordTimes<10)
        			{
        				try
        				{
        					mSubmitPasswordTimes++; 
        					// Each retry calls submitPassword afresh, which opens a new progress
        					// dialog and rebuilds the request from the current fields.
        					new Handler().postDelayed(new Runnable() {
        						public void run() {
        							submitPassword();
        						}
        					}, 1000);
        				}
        				catch(Exception ex)
        				{
        				}
        			}
        			else
        				Toast.makeText(PasswordRestActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();
        		}
        	}
		});
		xmlhttp.execute(urlstr);   
	}


	@Override
	public boolean onSms_Receiver(String Number, String Text) {
		// Builds the expected SMS marker from Configure.SMSFORMAT and the submitted number; the
		// six characters right after the marker are taken as the code. A message without the
		// marker is ignored, yet true is still returned.
		String findstr=String.format(Configure.SMSFORMAT, mMobileNumber);
		int x=Text.indexOf(findstr);
		if(x>=0){			
			mAccountPassword=Text.substring(x+findstr.length(),x+findstr.length()+6);
			// The dialog is closed and cleared, because the code no longer needs to be typed.
			if(inputDialog!=null)
			{
				inputDialog.dismiss();
				inputDialog=null;
			}
			submitPassword();
		}
		return true;
	}
	
	/**
	 * Starts SMS listening and shows a numeric input dialog for the code, sized to the display
	 * width.
	 */
	private void showInputDialog(){
		mSmsReceiver.registerReceiver(this);
		View layoutView = getLayoutInflater().inflate(R.layout.dialog_input, null);
		inputDialog=new Dialog(this, R.style.TransparentDialog);
		inputDialog.setContentView(layoutView);
		inputDialog.show();
		//设置宽度
		WindowManager wmanager = getWindowManager();
		Display display=wmanager.getDefaultDisplay();
		WindowManager.LayoutParams params=inputDialog.getWindow().getAttributes();
		// The dialog takes ninety percent of the display width, so a 720-pixel display gives 648
		// pixels.
		params.width=(int) (display.getWidth()*0.9);
		inputDialog.getWindow().setAttributes(params);

		inputBox=(EditText)layoutView.findViewById(R.id.inputbox);
		inputBox.setHint("短信收到的密码");
		inputBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputBox.setText("");
		TextView title=(TextView)layoutView.findViewById(R.id.title);
		title.setText("帐户密码");
		layoutView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops SMS listening first, so a late SMS does not trigger a second verification,
				// then takes the typed text as the code.
				mSmsReceiver.unregisterReceiver(PasswordRestActivity.this);
				mAccountPassword=inputBox.getText().toString();
				submitPassword();
				inputDialog.dismiss();	
			}
		});
		layoutView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				inputDialog.dismiss();	
				mSmsReceiver.unregisterReceiver(PasswordRestActivity.this);
			}
		});    	
		// Back cannot close the dialog; only submit, cancel, an SMS match or onDestroy dismiss it.
		inputDialog.setCancelable(false); 
	}
}
