/*
 * Runs the first-start choice between login and quick registration. Registration reads the SIM's
 * line number and posts it encrypted to the quick-register endpoint. On success it waits up to 30
 * seconds for the account code, either by SMS or by a ringing call from a number that starts with
 * a fixed six-character prefix. Either code route sets mHaveCreated, stops the wait and sends the
 * number and code to the create-account endpoint; success there saves them through Configure and
 * opens ModifyPasswordActivity. No line number, an invalid number, an unrecognized server refusal
 * or a wait that runs out each fall back to FastRegisterActivity.
 */
package com.sellano.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sellano.CallRecorderManager;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.http.TaskCallback;
import com.sellano.http.XMLHttp;
import com.sellano.receiver.SmsReceiver;
import com.sellano.security.RSAHttpParams;
import com.sellano.service.PhoneUtil;
import com.sellano.util.Validate;

public class WelcomeActivity extends Activity implements SmsReceiver.Callback {
	private final static String PHONE_STATE = "android.intent.action.PHONE_STATE";
	private ProgressDialog mProgressDialog;
	private String mMobileNumber;
	private String mAccountPassword;
	private Button mBtnLogin, mBtnRegister;
	private SmsReceiver mSmsReceiver = new SmsReceiver(this);
	/**
	 * Seconds left in the SMS wait. It is above zero only while waiting, which also gates the call
	 * route.
	 */
	private int mTick = 0;
	private Handler mTimerHandler = new Handler();
	/**
	 * Set once a code has arrived. CancelWaitSms checks it, so a timeout opens manual registration
	 * but a received code does not.
	 */
	private boolean mHaveCreated=false;

	/**
	 * Counts down once per second and updates the progress text. Starting from 30, the dialog
	 * reads 29 after the first second, and the thirtieth tick ends the wait through CancelWaitSms.
	 */
	private Runnable mTimer = new Runnable() {

		@Override
		public void run() {
			mTick--;
			if (mTick > 0) {
				mTimerHandler.postDelayed(this, 1000);
				mProgressDialog.setMessage("请稍候(" + mTick + ")...");
			} else {
				CancelWaitSms();
			}
		}
	};

	private View.OnClickListener btnOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mBtnLogin) {
				Intent intent = new Intent(WelcomeActivity.this,
						LoginActivity.class);
				// LoginActivity is opened with a Welcome flag set to true, and this screen
				// finishes.
				intent.putExtra("Welcome", true);
				startActivity(intent);
				finish();
			} else if (v == mBtnRegister) {
				CheckLocalNumber();
			}
		}
	};

	private void showManualRegister() {

		Intent intent = new Intent(WelcomeActivity.this,
				FastRegisterActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Before leaving, saves the number as the last user in the base config and stores the code as
	 * that user's password. It then passes both to ModifyPasswordActivity.
	 */
	private void gotoModifyPassword() {
		Configure.BaseInfo baseinfo = Configure.readBaseConf(WelcomeActivity.this);
		baseinfo.lastUser = mMobileNumber;
		Configure.writeBaseConf(WelcomeActivity.this, baseinfo);

		Configure.UserInfo userinfo = Configure.readUserInfo(WelcomeActivity.this,
				mMobileNumber);
		userinfo.password = mAccountPassword;
		Configure.writeUserInfo(WelcomeActivity.this, userinfo);

		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, ModifyPasswordActivity.class);
		intent.putExtra("username", mMobileNumber);
		intent.putExtra("password", mAccountPassword);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the countdown dialog, starts the one-second timer and begins listening for SMS;
	 * CancelWaitSms releases all three.
	 */
	private void WaitingSms() {
		mProgressDialog = ProgressDialog
				.show(WelcomeActivity.this, null, "请稍候(30)...", true);
		mTick = 30;
		mTimerHandler.postDelayed(mTimer, 1000);
		mSmsReceiver.registerReceiver(this);
	}

	/**
	 * Ends the wait, whether by timeout or by a received code. It zeroes mTick so later calls are
	 * ignored, closes the dialog, and stops the timer and SMS listening.
	 */
	private void CancelWaitSms() {
		mTick = 0;
		mProgressDialog.dismiss();
		mTimerHandler.removeCallbacks(mTimer);
		mSmsReceiver.unregisterReceiver(this);
		if(!mHaveCreated)
			showManualRegister();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mBtnRegister = (Button) findViewById(R.id.btn_fastregister);
		mBtnRegister.setOnClickListener(btnOnClick);
		mBtnLogin = (Button) findViewById(R.id.btnlogin);
		mBtnLogin.setOnClickListener(btnOnClick);
		registerReceiver();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending countdown, so the timer does not run after the activity is gone.
		mTimerHandler.removeCallbacks(mTimer);
		mSmsReceiver.unregisterReceiver(this);
		unregisterReceiver(PhoneCallEvent);
		super.onDestroy();
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PHONE_STATE);
		registerReceiver(PhoneCallEvent, intentFilter);
	}

	private BroadcastReceiver PhoneCallEvent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				String caller = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				if (caller != null) {
					// Accepted only while the SMS wait runs (mTick > 0). The call is hung up and
					// passed to CallRecorderManager, and the digits after the prefix become the
					// code. mHaveCreated is set before CancelWaitSms, so the wait ends without
					// opening manual registration.
					if (caller.startsWith("031140") && mTick > 0) {
						PhoneUtil.hungupPSTNCall(WelcomeActivity.this);
						CallRecorderManager.deleteResendCallRecorder(
								WelcomeActivity.this, caller);
						mHaveCreated=true;
						CancelWaitSms();
						mAccountPassword = caller.substring(6);
						submitPassword();	
					}

				}
				break;
			}
		}
	};

	private int mSubmitPasswordTimes = 0;

	private void submitMobile() {
		// Gives submitPassword's failure path a fresh retry count.
		mSubmitPasswordTimes = 0;
		mProgressDialog = ProgressDialog
				.show(this, null, "操作中,请稍候...", true);
		// mMobileNumber already holds the line number from CheckLocalNumber; it is normalized in
		// place before validation.
		mMobileNumber = Validate.formatNumber(mMobileNumber);
		if (Validate.isMobileNum(mMobileNumber)) {
			String params = RSAHttpParams.encryptParams("mobile="
					+ mMobileNumber);
			String urlstr = Configure.WEBURL
					+ "member/AndroidFastRegister.jsp" + "?Params=" + params;
			XMLHttp xmlhttp = new XMLHttp(new TaskCallback() {

				@Override
				public void OnCallback(boolean successed, Object o) {
					mProgressDialog.dismiss();
					if (successed) {
						String[][] result = (String[][]) o;
						if (result.length > 0) {
							// Success starts the SMS wait, and an already-registered message sends
							// the user to LoginActivity. Any other message is shown before manual
							// registration opens. A network failure only shows a toast and stays
							// on this screen.
							if (result[0][0].equals("true")) {
								WaitingSms();
								Toast.makeText(WelcomeActivity.this,
										"已发送注册短信", Toast.LENGTH_LONG).show();
							} else if (result[0][1].startsWith("该帐号已注册")) {						
								Toast.makeText(WelcomeActivity.this,
										"该帐号已注册,请登录.", Toast.LENGTH_LONG).show();
								Intent intent = new Intent(
										WelcomeActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}else{						
								Toast.makeText(WelcomeActivity.this,
										result[0][1], Toast.LENGTH_LONG).show();
								showManualRegister();
							}
						}
					} else {
						Toast.makeText(WelcomeActivity.this,
								"连接注册服务器失败,请检查网络", Toast.LENGTH_LONG).show();
					}
				}
			});
			xmlhttp.execute(urlstr);
		} else {
			mProgressDialog.dismiss();
			showManualRegister();
		}
	}

	@Override
	public boolean onSms_Receiver(String Number, String Text) {
		// The code is the six characters after the marker built from Configure.SMSFORMAT and the
		// number. Messages without the marker are ignored but still answered with true.
		// mHaveCreated is set before CancelWaitSms, so no manual registration screen opens.
		String findstr = String.format(Configure.SMSFORMAT, mMobileNumber);
		int x = Text.indexOf(findstr);
		if (x >= 0) {
			mHaveCreated=true;
			CancelWaitSms();
			mAccountPassword = Text.substring(x + findstr.length(), x
					+ findstr.length() + 6);
			submitPassword();
		}
		return true;
	}

	/**
	 * Takes the SIM's line number, strips a +86 or 0086 prefix and submits it; for example,
	 * 008612345678901 becomes 12345678901. With no line number it goes straight to manual
	 * registration, while an empty number is still passed to submitMobile.
	 */
	private void CheckLocalNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mMobileNumber = tm.getLine1Number();
		if (mMobileNumber == null)
			showManualRegister();
		else {
			if (mMobileNumber.startsWith("+86"))
				mMobileNumber = mMobileNumber.substring(3);
			else if (mMobileNumber.startsWith("0086"))
				mMobileNumber = mMobileNumber.substring(4);
			submitMobile();
		}
	}

	/**
	 * Sends the number and code to the create-account endpoint. Transport failures retry through
	 * mTimerHandler after one second, up to ten retries for eleven requests in total. A false
	 * reply only shows the server's message.
	 */
	private void submitPassword() {
		mProgressDialog = ProgressDialog.show(WelcomeActivity.this, null,
				"激活中请稍候...", true);
		String params = RSAHttpParams.encryptParams("mobile=" + mMobileNumber
				+ "&password=" + mAccountPassword);
		String urlstr = Configure.WEBURL
				+ "member/AndroidCreateAccount.jsp?Params=" + params;
		XMLHttp xmlhttp = new XMLHttp(new TaskCallback() {
			@Override
			public void OnCallback(boolean successed, Object o) {
				mProgressDialog.dismiss();
				if (successed) {
					String[][] result = (String[][]) o;
					if (result.length > 0) {
						if (result[0][0].equals("true")) {
							Toast.makeText(WelcomeActivity.this, "帐号已激活成功",
									Toast.LENGTH_LONG).show();
							mHaveCreated=true;
							gotoModifyPassword();
						} else
							Toast.makeText(WelcomeActivity.this, result[0][1],
									Toast.LENGTH_LONG).show();
					}
				} else {
					if (mSubmitPasswordTimes < 10) {
						try {
							mSubmitPasswordTimes++;
							mTimerHandler.postDelayed(new Runnable() {
								public void run() {
									submitPassword();
								}
							}, 1000);
						} catch (Exception ex) {
						}
					} else
						Toast.makeText(WelcomeActivity.this, "连接注册服务器失败",
								Toast.LENGTH_LONG).show();
				}
			}
		});
		xmlhttp.execute(urlstr);
	}

}
