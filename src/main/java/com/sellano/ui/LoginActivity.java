/*
 * Checks the typed mobile number and password, shows per-field error prompts, and sends the
 * credentials to the server through XMLHttp, with the query string passed through
 * RSAHttpParams.encryptParams. In the callback, a first result row whose first cell is "true"
 * counts as success: the username and password are saved through Configure and MotherActivity is
 * started with both as extras. Any other first row has its message toasted instead. The register
 * and forgot-password links open their screens and close this one. On creation the username field
 * is first filled from the device's line number, then overwritten by any "username" or "password"
 * extras.
 */
package com.sellano.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.configure.Configure.BaseInfo;
import com.sellano.configure.Configure.UserInfo;
import com.sellano.http.TaskCallback;
import com.sellano.http.XMLHttp;
import com.sellano.security.RSAHttpParams;
import com.sellano.util.Validate;

public class LoginActivity extends Activity{
	private TextView mForget_password_btn;
	private Button mRegisterBtn,mLoginBtn;
	private EditText mUsername,mPassword;
	private TextView mUsername_error_prompt,mPassword_error_prompt;
	private ProgressDialog mProgressDialog;
	/**
	 * Read from the "Welcome" extra; when true, pressing back relaunches WelcomeActivity before
	 * this screen closes.
	 */
	private Boolean mBackToWelcome = false;
	
    private OnClickListener btnOnClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// One listener serves three views, so the clicked view is told apart by identity.
			if(v == mLoginBtn)
			{
				// Checks run in order and only the first failing field's prompt is shown; the
				// other prompt is left as it was.
				if(!Validate.isMobileNum(mUsername.getText().toString()))
				{
					mUsername_error_prompt.setVisibility(View.VISIBLE);
				}
				else if(!Validate.isAlphaOrNum(mPassword.getText().toString()))
				{
					mPassword_error_prompt.setVisibility(View.VISIBLE);
				}
				else
				{
					mUsername_error_prompt.setVisibility(View.GONE);
					mPassword_error_prompt.setVisibility(View.GONE);
					submitPassword();
				}
				
			}
			else if(v == mRegisterBtn)
			{
				// finish() after startActivity removes this screen from the back stack, so leaving
				// registration does not return here.
				Intent intent = new Intent(LoginActivity.this,FastRegisterActivity.class);
				startActivity(intent);
				finish();
			}
			else if(v == mForget_password_btn)
			{
				Intent intent = new Intent(LoginActivity.this,PasswordRestActivity.class);
				startActivity(intent);
				finish();
			}
		}	
    };

    private OnFocusChangeListener focusListener = new OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(mUsername == v)
			{
				// Validation runs only when a field loses focus; gaining focus leaves the prompts
				// unchanged.
				if(hasFocus == false)
				{
					if(!Validate.isMobileNum(mUsername.getText().toString()))
					{
						mUsername_error_prompt.setVisibility(View.VISIBLE);
					}
					else
					{
						mUsername_error_prompt.setVisibility(View.GONE);
					}
				}
			}
			else if(mPassword == v)
			{
				if(hasFocus == false)
				{
					if(!Validate.isAlphaOrNum(mPassword.getText().toString()))
					{
						mPassword_error_prompt.setVisibility(View.VISIBLE);
					}
					else
					{
						mPassword_error_prompt.setVisibility(View.GONE);
					}
				}
			}
		}
    	
    };

	/**
	 * Called only after the server accepts the login. The per-user record is keyed by the typed
	 * mobile number, and each config is read first so fields written elsewhere are kept.
	 */
	private void saveUserInfo(){
    	//已存储的记录
		BaseInfo base = Configure.readBaseConf(this);
		base.lastUser = mUsername.getText().toString();
		
		Configure.writeBaseConf(this, base);
 
		
		//原有密码
		UserInfo userInfo = Configure.readUserInfo(this, mUsername.getText().toString());
		userInfo.password = mPassword.getText().toString();
		Configure.writeUserInfo(this, userInfo);
    }
    
	private void submitPassword(){
		// Indeterminate dialog; the callback dismisses it before looking at the outcome.
		mProgressDialog = ProgressDialog.show(LoginActivity.this, null,"操作中,请稍候...",true);
		// For mobile "123" and password "abc" the plain text is "mobile=123&password=abc"; only
		// the encrypted result goes into the URL as the Params value.
		String params = RSAHttpParams.encryptParams("mobile="+mUsername.getText().toString()+"&password="+mPassword.getText().toString());
		String urlstr = Configure.WEBURL + "member/AndroidVerifyPasswordXML.jsp?Params=" + params;
		
		XMLHttp xmlhttp = new XMLHttp(new TaskCallback(){
			@Override
			public void OnCallback(boolean successed , Object o) {
				mProgressDialog.dismiss();
				if(successed)
				{
					// An empty result table does nothing beyond closing the dialog, so no message
					// is shown.
					String[][] result = (String[][]) o;
					if(result.length > 0)
					{
						// Row 0, cell 0 holds the outcome; on any value but "true", cell 1 holds
						// the message to show.
						if(result[0][0].equals("true"))
						{
							saveUserInfo();
							Intent intent = new Intent(LoginActivity.this, MotherActivity.class);
							intent.putExtra("username", mUsername.getText().toString());
							intent.putExtra("password", mPassword.getText().toString());
							startActivity(intent);
							finish();
						}
						else
						{
							Toast.makeText(LoginActivity.this, result[0][1], Toast.LENGTH_LONG).show();
						}
					}
					
				}
				else
				{
					// Reached when XMLHttp reports failure rather than a server answer.
					Toast.makeText(LoginActivity.this, "连接服务器失败", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		xmlhttp.execute(urlstr);
		
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mRegisterBtn = (Button) findViewById(R.id.btnregister);
		mRegisterBtn.setOnClickListener(btnOnClick);
		
		mLoginBtn = (Button) findViewById(R.id.btnlogin);
		mLoginBtn.setOnClickListener(btnOnClick);
        
		mUsername = (EditText) findViewById(R.id.username);
		mUsername.setOnFocusChangeListener(focusListener);

		mPassword = (EditText) findViewById(R.id.password);
		mPassword.setOnFocusChangeListener(focusListener);

		mForget_password_btn = (TextView) findViewById(R.id.forget_password_btn);
		mForget_password_btn.setOnClickListener(btnOnClick);
		
		mUsername_error_prompt = (TextView) findViewById(R.id.username_err_show);
		mPassword_error_prompt = (TextView) findViewById(R.id.password_err_show);
		
		// Runs before the extras are read, so a passed "username" replaces the device number.
		setLine1Number();
		
		Intent intent = getIntent();
		mBackToWelcome = intent.getBooleanExtra("Welcome", false);
		
		String username = intent.getStringExtra("username");
		String password = intent.getStringExtra("password");
		
		if(username != null)
		{
			mUsername.setText(username);
		}
		if(password != null)
		{
			mPassword.setText(password);
		}
	}
    
	private void setLine1Number(){
		TelephonyManager tm = (TelephonyManager) getSystemService(LoginActivity.TELEPHONY_SERVICE);//取得相关系统服务
		String telnum = tm.getLine1Number();   //获取本机号码
		// getLine1Number may return null when the number is unavailable; it becomes "" so the
		// checks below work.
		if(telnum == null)
		{
			telnum = "";
		}
		// Drops the country prefix, e.g. "+86123" becomes "123", which leaves a plain number for
		// Validate.isMobileNum.
		if(telnum.startsWith("+86"))
		{
			telnum = telnum.substring(3);
		}
		mUsername.setText(telnum);
	}
	
	@Override
	public void onBackPressed() {
		// Relaunches the welcome screen as a launcher entry; super.onBackPressed below still
		// finishes this activity in both cases.
		if(mBackToWelcome == true)
		{
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(intent);
		}
		
		super.onBackPressed();
	}
	
}
