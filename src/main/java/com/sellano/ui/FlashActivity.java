/*
 * Launch screen with no layout of its own: it picks the next activity and finishes. On the first
 * run, recorded by a preference flag, it sets the flag and opens WelcomeActivity; later it opens
 * MotherActivity when a current user record exists or the base configuration names a last user,
 * otherwise WelcomeActivity.
 */
package com.sellano.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.sellano.configure.Configure;

public class FlashActivity extends Activity {
		
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		panduan();
	}
	/**
	 * 检查是否要进引导页面
	 */
	private void panduan(){
		SharedPreferences isf = PreferenceManager.getDefaultSharedPreferences(this);  
		// A missing key reads as 0, so a fresh install counts as the first load.
		int isFirst = isf.getInt("com.feiyun.isfirstload",0); 
		if(isFirst == 0){
			//第一次加载
			isf.edit().putInt("com.feiyun.isfirstload",1).commit(); 
			// Finish runs in both branches so this screen never stays on the back stack.
			startWelcome();
			this.finish();			
		}else{
			Configure.CurrentUser rec = Configure.readCurrentUser(this);
			if(rec != null){
				startMother();
			}else{
				Configure.BaseInfo info = Configure.readBaseConf(this);
				// Falls back to the last stored user name when no current user record exists.
				if(info.lastUser.length()>0){
					startMother();
				}else{
					startWelcome();	
				}
			}
			this.finish();
		}
	}
	/**
	 * Both launch helpers use a launcher-style intent for the target activity.
	 */
	private void startMother(){
		Intent intent = new Intent(this , MotherActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		this.startActivity(intent);
	}
	private void startWelcome(){
		Intent intent = new Intent(this , WelcomeActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		this.startActivity(intent);		
	}
	private void initaHandler(){

		mHandler=new Handler(){
			 @Override 
	         public void handleMessage(Message msg) {
	        	 FlashActivity.this.finish();
	         }			
		};
	}
}
