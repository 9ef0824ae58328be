/*
 * Sets a new password in one of two modes, chosen by whether a "password" extra arrives. With it
 * (flow mode) the user may skip, back is ignored, and success continues to MotherActivity. Without
 * it (standalone mode) the old password comes from LXService, skip is hidden, back works, and
 * success just closes the screen. Submitting checks the new password and its confirmation, then
 * sends mobile, old and new passwords, passed through RSAHttpParams.encryptParams, via XMLHttp. On
 * success saveUserInfo records the last user and newPassword through Configure. The activity
 * registers with LXApplication in onCreate and unregisters in onDestroy.
 */
package com.sellano.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sellano.LXApplication;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.configure.Configure.BaseInfo;
import com.sellano.configure.Configure.UserInfo;
import com.sellano.http.TaskCallback;
import com.sellano.http.XMLHttp;
import com.sellano.security.RSAHttpParams;
import com.sellano.service.LXService;
import com.sellano.util.Validate;

public class ModifyPasswordActivity extends Activity{
	private Button mSkipButton,mSubmit;
    private EditText mNewPassword,mConfirmPassword;
    private ProgressDialog mProgressDialog;
    private String mMobileNumber;
    /**
     * newPassword is the value saveUserInfo stores; it starts as the incoming password so skipping
     * saves the unchanged one.
     */
    private String mAccountPassword,newPassword;
    private boolean mOnlyModifyPassword = false;
    
    private OnClickListener btnonclick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v == mSkipButton)
			{
				skipToMain();
			}
			else if(v == mSubmit)
			{
				
				String p1 = mNewPassword.getText().toString();
				String p2 = mConfirmPassword.getText().toString();

				if(mOnlyModifyPassword)
				{
					// In standalone mode the old password from the service is checked first (at
					// least 6 characters, passing isAlphaOrNameOrDot); on failure nothing is sent.
					if(mAccountPassword.length() < 6 || !(Validate.isAlphaOrNameOrDot(mAccountPassword)))
					{
						Toast.makeText(ModifyPasswordActivity.this, "老的密码输入错误,只能大于6位的字母和数字", Toast.LENGTH_LONG).show();
						return ;
					}
				}
				
				// E.g. "abc12" (5 chars) is rejected; "abc123" passes if it is alphanumeric and
				// the confirmation matches exactly.
				if(p1.length() < 6 || !(Validate.isAlphaOrNum(p1)))
				{
					Toast.makeText(ModifyPasswordActivity.this, "密码只能为大于6位的字母和数字", Toast.LENGTH_LONG).show();
					return ;
				}
				else if(!p1.equals(p2))
				{
					Toast.makeText(ModifyPasswordActivity.this, "两次密码输入不一致", Toast.LENGTH_LONG).show();
					return ;
				}
				else
				{
					modifyPassword(p1);
				}
				
			}
		}
     };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate and paired with removeActivity in onDestroy.
		LXApplication applicaton = (LXApplication) getApplication();
		applicaton.addActivity(this);
		
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypassword);
		
		mSkipButton = (Button) findViewById(R.id.btnskip);
		mSkipButton.setOnClickListener(btnonclick);
		
		mSubmit = (Button) findViewById(R.id.btnsubmit);
		mSubmit.setOnClickListener(btnonclick);
		
		mMobileNumber = getIntent().getStringExtra("username");
		mAccountPassword = getIntent().getStringExtra("password");
		
		mNewPassword = (EditText) findViewById(R.id.newpassword);
		mConfirmPassword = (EditText) findViewById(R.id.confirmpassword);
		
		 // In standalone mode this is still null here, but skip is hidden, so the only save comes
		 // after modifyPassword has set it.
		 newPassword = mAccountPassword;
		
		if(mAccountPassword == null)
		{
			mOnlyModifyPassword = true;
			mAccountPassword = LXService.getService().getPassword();
			mSkipButton.setVisibility(View.GONE);
		}
	}
	
    @Override
	protected void onDestroy() {
		LXApplication applicaton = (LXApplication) getApplication();
		applicaton.removeActivity(this);
		super.onDestroy();
	}

    
	/**
	 * Saves the unchanged password and continues to the main screen, passing the original
	 * credentials.
	 */
	private void skipToMain(){
    	saveUserInfo();
		Intent intent = new Intent(this, MotherActivity.class);
		intent.putExtra("username", mMobileNumber);
		intent.putExtra("password", mAccountPassword);
		startActivity(intent);
		finish();
   }

	@Override
	public void onBackPressed() {
		// In flow mode back is swallowed, so the user must submit or skip.
		if(mOnlyModifyPassword == true)
		{
			super.onBackPressed();
		}
	}

	private void modifyPassword(final String newPassword){
		// The parameter shadows the field, so it is copied out for the callback's intent and
		// saveUserInfo.
		this.newPassword = newPassword;
		mProgressDialog = ProgressDialog.show(ModifyPasswordActivity.this, null,"操作中,请稍候...",true);
		String params = RSAHttpParams.encryptParams("mobile="+mMobileNumber+"&oldpassword="+mAccountPassword+"&newpassword="+newPassword);
		String urlstr = Configure.WEBURL + "member/AndroidModifyPasswordXML.jsp?Params=" + params;
		
		XMLHttp xmlhttp = new XMLHttp(new TaskCallback(){

			@Override
			public void OnCallback(boolean successed , Object o) {
				mProgressDialog.dismiss();
				if(successed)
				{
					String[][] result = (String[][]) o;
					if(result.length > 0)
					{
						
						// Same result convention as login: row 0 cell 0 "true" means success,
						// otherwise cell 1 is the message.
						if(result[0][0].equals("true"))
						{
							
							saveUserInfo();
							
							// Flow mode continues to the main screen with the new password;
							// standalone mode toasts and finishes, returning to the caller.
							if(mOnlyModifyPassword == false)
							{
								Intent intent = new Intent(ModifyPasswordActivity.this, MotherActivity.class);
								intent.putExtra("username", mMobileNumber);
								intent.putExtra("password", ModifyPasswordActivity.this.newPassword);
								startActivity(intent);
								finish();
							}
							else
							{
								Toast.makeText(ModifyPasswordActivity.this, "修改已完成", Toast.LENGTH_LONG).show();
								finish();
							}
						}
						else
						{
							Toast.makeText(ModifyPasswordActivity.this, result[0][1], Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(ModifyPasswordActivity.this, "连接注册服务器失败", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		xmlhttp.execute(urlstr);
	}
	
    /**
     * Rereads both configs before writing, so only lastUser and the user's password change.
     */
    private void saveUserInfo(){
    	//已存储的记录
		BaseInfo base = Configure.readBaseConf(this);
		base.lastUser = mMobileNumber;
		
		Configure.writeBaseConf(this, base);
 
		
		//更新密码
		UserInfo userInfo = Configure.readUserInfo(this, mMobileNumber);
		userInfo.password = newPassword;
		Configure.writeUserInfo(this, userInfo);
    }
}
