/*
 * Lets the user pick one of three Wi-Fi dial modes, one of two 3G dial modes, and set a HuiBo
 * auto-answer switch, each shown as a checkbox inside a tappable row. The settings are read from
 * Configure for the service's current username when the screen is created, and they are written
 * back in onDestroy. Tapping a row toggles its checkbox. A shared checked-change listener keeps at
 * most one box checked per mode group and stops the user from clearing the last one, while
 * auto-answer toggles on its own.
 */
package com.sellano.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.service.LXService;

public class DialModeActivity extends Activity {

	private LinearLayout mLLWifiSmartmode;
	private LinearLayout mLLWifiZhiBomode;
	private LinearLayout mLLWifiHuiBomode;

	private LinearLayout mLLG3ZhiBomode;
	private LinearLayout mLLG3HuiBomode;

	private LinearLayout mLLHuiBoAutoAnswer;
	
	private CheckBox mWifiSmartmode;
	private CheckBox mWifiZhibomode;
	private CheckBox mWifiHuiBomode;
	private CheckBox mG3Zhibomode;
	private CheckBox mG3Huibomode;
	private CheckBox mHuiBoAutoAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialmod);
		mLLWifiSmartmode = (LinearLayout)findViewById(R.id.ll_Wifi_smartmode);
		mLLWifiSmartmode.setOnClickListener(btnonclick);
		
		mLLWifiZhiBomode = (LinearLayout)findViewById(R.id.ll_Wifi_zhibomode);
		mLLWifiZhiBomode.setOnClickListener(btnonclick);

		mLLWifiHuiBomode = (LinearLayout)findViewById(R.id.ll_Wifi_huibomode);
		mLLWifiHuiBomode.setOnClickListener(btnonclick);
		
		mLLG3ZhiBomode = (LinearLayout)findViewById(R.id.ll_3g_zhibomode);
		mLLG3ZhiBomode.setOnClickListener(btnonclick);

		mLLG3HuiBomode = (LinearLayout)findViewById(R.id.ll_3g_huibomode);
		mLLG3HuiBomode.setOnClickListener(btnonclick);
		
		mLLHuiBoAutoAnswer = (LinearLayout)findViewById(R.id.ll_huibo_autoanswer);
		mLLHuiBoAutoAnswer.setOnClickListener(btnonclick);
		
		mWifiSmartmode = (CheckBox)findViewById(R.id.smartmode);
		mWifiSmartmode.setOnCheckedChangeListener(ckbChecked);
		
		mWifiZhibomode = (CheckBox)findViewById(R.id.zhibomode);
		mWifiZhibomode.setOnCheckedChangeListener(ckbChecked);

		mWifiHuiBomode = (CheckBox)findViewById(R.id.huibomode);
		mWifiHuiBomode.setOnCheckedChangeListener(ckbChecked);

		mG3Zhibomode = (CheckBox)findViewById(R.id.G3zhibomode);
		mG3Zhibomode.setOnCheckedChangeListener(ckbChecked);

		mG3Huibomode = (CheckBox)findViewById(R.id.G3huibomode);
		mG3Huibomode.setOnCheckedChangeListener(ckbChecked);
		
		mHuiBoAutoAnswer = (CheckBox)findViewById(R.id.AutoAnswer);
		mHuiBoAutoAnswer.setOnCheckedChangeListener(ckbChecked);
		
		initUserData();
	}

	/**
	 * Maps stored values onto checkboxes: wifidial 0, 1 and 2 select smart, ZhiBo and HuiBo;
	 * G3Dial 0 and 1 select ZhiBo and HuiBo; any other value leaves that group unchecked. Each
	 * setChecked here also runs ckbChecked, which clears the group's other boxes.
	 */
	private void initUserData(){
		String u = LXService.getService().getUsername();
		Configure.UserInfo user = Configure.readUserInfo(DialModeActivity.this, u);
		if (user.wifidial == 0) {
			mWifiSmartmode.setChecked(true);
		}else if (user.wifidial == 1) {
			mWifiZhibomode.setChecked(true);
		}else if (user.wifidial == 2) {
			mWifiHuiBomode.setChecked(true);
		}
		
		if (user.G3Dial == 0) {
			mG3Zhibomode.setChecked(true);
		}else if(user.G3Dial == 1){//回拨
			mG3Huibomode.setChecked(true);
		}
		if(user.hbAutoanswer == 1)
			mHuiBoAutoAnswer.setChecked(true);
		else
			mHuiBoAutoAnswer.setChecked(false);
	}
	@Override
	protected void onDestroy() {
		// Reads the stored record again and changes only the three dial fields, so other stored
		// fields keep their values. If a group has nothing checked, its stored value stays as
		// read.
		String u = LXService.getService().getUsername();
		Configure.UserInfo user = Configure.readUserInfo(DialModeActivity.this, u);
		if (mWifiSmartmode.isChecked()) {
			user.wifidial = 0;
		}else if (mWifiZhibomode.isChecked()) {
			user.wifidial = 1;
		}else if (mWifiHuiBomode.isChecked()) {
			user.wifidial = 2;
		}
		if(mG3Zhibomode.isChecked()){
			user.G3Dial = 0;
		}else if(mG3Huibomode.isChecked()){
			user.G3Dial = 1;
		}
		if(mHuiBoAutoAnswer.isChecked())
			user.hbAutoanswer = 1;
		else
			user.hbAutoanswer = 0;
		
		Configure.writeUserInfo(this, user);
		super.onDestroy();
	}

	/**
	 * Makes the whole row a tap target by flipping the matching checkbox. The flip then passes
	 * through ckbChecked, so unchecking the selected mode is undone there.
	 */
	private View.OnClickListener btnonclick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (v == mLLWifiSmartmode) {
				mWifiSmartmode.setChecked(mWifiSmartmode.isChecked()?false:true);
			}else if (v == mLLWifiZhiBomode) {
				mWifiZhibomode.setChecked(mWifiZhibomode.isChecked()?false:true);
			}
			else if (v == mLLWifiHuiBomode) {
				mWifiHuiBomode.setChecked(mWifiHuiBomode.isChecked()?false:true);
			}
			else if (v == mLLG3ZhiBomode) {
				mG3Zhibomode.setChecked(mG3Zhibomode.isChecked()?false:true);
			}
			else if (v == mLLG3HuiBomode) {
				mG3Huibomode.setChecked(mG3Huibomode.isChecked()?false:true);
			}
			else if (v == mLLHuiBoAutoAnswer) {
				mHuiBoAutoAnswer.setChecked(mHuiBoAutoAnswer.isChecked()?false:true);
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener ckbChecked = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Checking a mode unchecks its siblings in the same group. setChecked on a box that is
			// already false fires no callback. A sibling that does change lands in the else
			// branch, where the newly checked box keeps it off.
			if (isChecked) {
				if (buttonView == mWifiSmartmode) {
					mWifiZhibomode.setChecked(false);
					mWifiHuiBomode.setChecked(false);
				}else if (buttonView == mWifiZhibomode) {
					mWifiHuiBomode.setChecked(false);
					mWifiSmartmode.setChecked(false);
				}else if (buttonView == mWifiHuiBomode) {
					mWifiSmartmode.setChecked(false);
					mWifiZhibomode.setChecked(false);
				}else if (buttonView == mG3Zhibomode) {
					mG3Huibomode.setChecked(false);
				}else if (buttonView == mG3Huibomode) {
					mG3Zhibomode.setChecked(false);
				}
			}else{
				// A box being unchecked re-checks itself when no sibling is checked, so the group
				// cannot end up empty. For example, smart mode is checked alone and the user taps
				// its row: it turns off, neither ZhiBo nor HuiBo is on, so it is checked again.
				// Auto-answer has no branch here and toggles freely.
				if (buttonView == mWifiSmartmode) {
					mWifiSmartmode.setChecked((mWifiZhibomode.isChecked() || mWifiHuiBomode.isChecked())?false:true);
				}else if (buttonView == mWifiZhibomode) {
					mWifiZhibomode.setChecked((mWifiSmartmode.isChecked() || mWifiHuiBomode.isChecked())?false:true);
				}else if (buttonView == mWifiHuiBomode) {
					mWifiHuiBomode.setChecked((mWifiSmartmode.isChecked() || mWifiZhibomode.isChecked())?false:true);
				}else if (buttonView == mG3Zhibomode) {
					mG3Zhibomode.setChecked(mG3Huibomode.isChecked()?false:true);
				}else if (buttonView == mG3Huibomode) {
					mG3Huibomode.setChecked(mG3Zhibomode.isChecked()?false:true);
				}
			}			
		}
		
	};
}
