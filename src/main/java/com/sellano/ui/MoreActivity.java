/*
 * A settings screen whose single click listener tells views apart by identity. Clicks open the
 * account, recharge, account-switch, dial-mode and about screens, open WebViewActivity with a
 * title and URL, or place phone calls. Update checks and app exit are delegated to the
 * MotherActivity held by LXApplication. Two checkboxes persist preferences: the notification flag
 * goes into the base configuration and is also passed to LXService, while the show-number flag
 * goes into the current user's record. The area-code dialog edits that same user record. Per-user
 * records are looked up by LXService.getService().getUsername(), and each change rereads its
 * record before writing so other fields are kept.
 */
package com.sellano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellano.LXApplication;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.configure.Configure.BaseInfo;
import com.sellano.configure.Configure.UserInfo;
import com.sellano.service.LXService;
import com.sellano.ui.account.AccountDetail;
import com.sellano.ui.account.SwitchAccount;
import com.sellano.ui.recharge.CardFormActivity;

public class MoreActivity extends Activity{
	private LinearLayout mBtnAccountInfo;
	private LinearLayout mBtnRecharge;
	private LinearLayout mSwitchAccount;
	private TextView mTXVersion;
	private LinearLayout mBtnDialMode;
	private LinearLayout mBtnSettingArea;
	private TextView mKefuhotline;
	private TextView mBusiness;
	private TextView mWebsite;
	private LinearLayout mBtnShownumber;
	private LinearLayout mBtnHelp;
	private LinearLayout mBtnUpdate,mBtnAboutus,mBtnNotification;
	private Button mBtnExit;
	/**
	 * Holds the most recently created area dialog; onDestroy dismisses it if one exists.
	 */
	private Dialog areaDialog;
	private CheckBox mShownumchecker,mCBNotification;
	private EditText areaNumber;
	/**
	 * Stays null if the package lookup fails, and the version label then shows no text.
	 */
	private String versionName;
	
	private OnClickListener btnonclick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v == mBtnAccountInfo)
			{
				startAccountActivity();
			}
			else if(v == mBtnRecharge)
			{
				startRechargeActivity();
			}
			else if(v == mSwitchAccount)
			{
				startSwitchAccount();
			}
			else if(v == mBtnDialMode)
			{
				startDialModeActivity();
			}
			else if(v == mBtnSettingArea)
			{
				showAreaDialog();
			}
			else if(v == mKefuhotline)
			{
				// ACTION_CALL places the call directly rather than opening the dialer.
				Uri uri = Uri.parse("tel:4000000000");   
				Intent intent= new Intent(Intent.ACTION_CALL,uri);  
				startActivity(intent); 
			}
			else if(v == mBusiness)
			{
				Uri uri = Uri.parse("tel:01000000000");   
				Intent intent= new Intent(Intent.ACTION_CALL,uri);
				startActivity(intent);
			}
			else if(v == mWebsite)
			{
				showWebbrowser("示例官网", "http://www.website.example");
			}
			
			else if(v == mBtnUpdate)
			{
		
				LXApplication applicaton = (LXApplication) getApplication();
				// Both update and exit depend on LXApplication still holding the MotherActivity
				// instance.
				applicaton.getMotherActivity().checkUpdate(true);
			}
			else if(v == mBtnExit)
			{
				LXApplication applicaton = (LXApplication) getApplication();
				applicaton.getMotherActivity().exitApp();
			}
			else if(v == mBtnHelp)
			{
				showWebbrowser("帮助中心", Configure.WEBURL + "/help.jsp");
			}
			else if(v == mBtnAboutus)
			{
				startAboutus();
			}
			else if(v == mBtnShownumber)
			{
				// Clicking the row toggles the checkbox, whose listener then saves it, so row and
				// checkbox share one save path.
				mShownumchecker.setChecked(!mShownumchecker.isChecked());
			}
			else if(v == mBtnNotification)
			{
				mCBNotification.setChecked(!mCBNotification.isChecked());
			}
		}
     };

    private void startAccountActivity(){
		Intent intent = new Intent();
		intent.setClass(this, AccountDetail.class);
		startActivity(intent);
    }
	
	private void startRechargeActivity(){
		Intent intent = new Intent();
		intent.setClass(this, CardFormActivity.class);
		startActivity(intent);
	}
	
	private void startSwitchAccount(){
		Intent intent = new Intent();
		intent.setClass(this, SwitchAccount.class);
		startActivity(intent);
	}
	
	private void startDialModeActivity(){
		Intent intent = new Intent();
		intent.setClass(this, DialModeActivity.class);
		startActivity(intent);
	}
		
	private void startAboutus(){
		Intent intent = new Intent();
		intent.setClass(this, AboutUsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The target screen receives its title and address as the "title" and "url" extras.
	 */
	private void showWebbrowser(String title,String url){
		Intent intent = new Intent();
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		intent.setClass(this, WebViewActivity.class);
		startActivity(intent);
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        
        // getPackageInfo throws when the package name is not found; the catch leaves versionName
        // null.
        try{
        	 versionName = getPackageManager().getPackageInfo("com.sellano", 0).versionName;
        }
        catch(Exception e)
        {
        	//取不到版本号时不显示
        }
        
        mBtnAccountInfo = (LinearLayout) findViewById(R.id.btnaccount);
        mBtnAccountInfo.setOnClickListener(btnonclick);
        
        mBtnRecharge = (LinearLayout) findViewById(R.id.btnrecharge);
        mBtnRecharge.setOnClickListener(btnonclick);
        
        mSwitchAccount = (LinearLayout) findViewById(R.id.btnswitchaccount);
        mSwitchAccount.setOnClickListener(btnonclick);
        
        mBtnDialMode = (LinearLayout) findViewById(R.id.btndialmode);
        mBtnDialMode.setOnClickListener(btnonclick);
        
        mBtnUpdate = (LinearLayout) findViewById(R.id.layout_update);
        mBtnUpdate.setOnClickListener(btnonclick);
        
        mBtnSettingArea = (LinearLayout) findViewById(R.id.layout_area_setting);
        mBtnSettingArea.setOnClickListener(btnonclick);
        
        mBtnExit = (Button) findViewById(R.id.btnexit);
        mBtnExit.setOnClickListener(btnonclick);
        
        mBtnHelp = (LinearLayout) findViewById(R.id.layout_help);
        mBtnHelp.setOnClickListener(btnonclick);
        
        mBtnAboutus = (LinearLayout) findViewById(R.id.layout_aboutus);
        mBtnAboutus.setOnClickListener(btnonclick);
        
        mBtnNotification = (LinearLayout) findViewById(R.id.layout_notify_switch);
        mBtnNotification.setOnClickListener(btnonclick);
        
        mKefuhotline = (TextView) findViewById(R.id.kefuhotline);
        mKefuhotline.setOnClickListener(btnonclick);
        
        mBusiness = (TextView) findViewById(R.id.business);
        mBusiness.setOnClickListener(btnonclick);
        
        mWebsite = (TextView) findViewById(R.id.website);
        mWebsite.setOnClickListener(btnonclick);
        
        mCBNotification = (CheckBox) findViewById(R.id.cb_notification_switch);
        BaseInfo base = Configure.readBaseConf(this);
        // Set before the listener is attached, so restoring the saved state neither rewrites the
        // config nor calls the service.
        mCBNotification.setChecked(base.notification);
        mCBNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				//写配置
				BaseInfo base = Configure.readBaseConf(MoreActivity.this);
				// The new state is saved in the base config first, then passed to the running
				// service.
				base.notification = isChecked;
				Configure.writeBaseConf(MoreActivity.this, base);
				
				//调用服务
				LXService.getService().switchNotification(isChecked);
				
			}
		});
        
        
        mBtnShownumber = (LinearLayout) findViewById(R.id.shownumbtn);
        mBtnShownumber.setOnClickListener(btnonclick);
        
       
        
        UserInfo userInfo = Configure.readUserInfo(this,LXService.getService().getUsername());
        mShownumchecker = (CheckBox) findViewById(R.id.shownumchecker);
        // Stored inverted as an int: 0 means checked and any other value unchecked; the listener
        // writes 0 for checked and 1 for unchecked.
        mShownumchecker.setChecked(userInfo.isShowNum==0?true:false);
        mShownumchecker.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UserInfo userInfo = Configure.readUserInfo(MoreActivity.this,LXService.getService().getUsername());
				userInfo.isShowNum = isChecked? 0:1;
				
				Configure.writeUserInfo(MoreActivity.this, userInfo);
			}
        });
        
        mTXVersion = (TextView) findViewById(R.id.txversion);
        // Runs after the lookup above, so a failed lookup leaves this label empty.
        mTXVersion.setText(versionName);
    }
    
    @Override
	protected void onDestroy() {
		// Dismissing here keeps an open dialog from outliving its activity window.
		if(areaDialog != null)
			areaDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Each call inflates and shows a new dialog and replaces areaDialog, so only the latest one is
	 * dismissed in onDestroy.
	 */
	private void showAreaDialog(){
		
    	
	    final LayoutInflater inflater = getLayoutInflater();
	    View layout = inflater.inflate(R.layout.dialog_input,null);

	    areaDialog = new Dialog(this,R.style.TransparentDialog);
	    areaDialog.setContentView(layout);
	    areaDialog.show();
	    
	    WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
	    LayoutParams lp = areaDialog.getWindow().getAttributes();
		// The dialog is resized after show(): for a 720-pixel-wide display, 720 × 0.9 gives 648
		// pixels.
		lp.width = (int)(display.getWidth() * 0.9); 				//设置宽度

		areaDialog.getWindow().setAttributes(lp);
	    
		UserInfo userInfo = Configure.readUserInfo(this,LXService.getService().getUsername());
		
		areaNumber = (EditText) layout.findViewById(R.id.inputbox);
		areaNumber.setHint("区号代码:如北京010");
		// Limits the keyboard to digits for the area code.
		areaNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Prefilled with the user's currently saved area.
		areaNumber.setText(userInfo.area);
	    
		TextView txTitle = (TextView) layout.findViewById(R.id.title);
		txTitle.setText("区号设置");
		View submit = layout.findViewById(R.id.btnsubmit);
		submit.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The record is reread on submit and the field text saved as is, so empty input is
				// stored too.
				areaDialog.dismiss();
				UserInfo userInfo = Configure.readUserInfo(MoreActivity.this,LXService.getService().getUsername());
				userInfo.area = areaNumber.getText().toString();
				
				Configure.writeUserInfo(MoreActivity.this, userInfo);
			}
		});
		
		View cancel =  layout.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog without saving.
				areaDialog.dismiss();
			}
		});
	}
    
}
