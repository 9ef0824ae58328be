/*
 * Incoming-call screen for calls carried by LXService. It shows the caller number, contact name
 * and an area looked up in local database files, plays a looping ringtone, holds a wake lock and
 * lifts the keyguard. The slide button answers (sensor, call controls, per-second timer) or
 * rejects; the clear button hangs up. LXService messages 4, 9 and 12 sent to mHandler end the
 * screen through clearcall, which releases the locks, stops the sensor, writes a call-log entry
 * and finishes. The service is bound in onCreate and, once connected, gets mHandler only while a
 * call is in progress.
 */
package com.sellano.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.CallLog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.R;
import com.sellano.sensor.HHTProxSensor;
import com.sellano.service.Endpoint;
import com.sellano.service.LXService;
import com.sellano.service.audio.RTPAudioProcess;
import com.sellano.ui.util.SlipAnswerButton;

public class IncomingCallActivity extends Activity implements
							HHTProxSensor.onSensorChanged{

	/**
	 * Overlay shown while the proximity sensor reports false, hiding the controls.
	 */
	private LinearLayout mCoverLayer = null;
	
	private LinearLayout mDialFrame;
	
	private LinearLayout mBtnFrame;
	
	private CheckBox mBtnSpeaker;
	private CheckBox mBtnMicMute;
	private CheckBox mBtndialpad;
	
	private Button mClearButton;
	
	private SlipAnswerButton mBtnAnswer;
	
	private String mCaller;
	private TextView mScreen;
	
	private Handler mHandler;
	
	private PowerManager.WakeLock mwakeLock = null;
	
	private MediaPlayer mMediaPlayer;
    private Ringtone mRingtone;
    
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Records whether acquireWakeLock disabled the keyguard, so releaseWakeLock re-enables it only
     * in that case.
     */
    private boolean isScreenLock;
	
	// 来电方信息
	private TextView mName;
	private TextView mPhone;
	private TextView mArea;
	
	private ContactItemData contact;

	
	//是否已经绑定
	private boolean mBinded = false;
	
	private HHTProxSensor mProxSensor;
	
	/**
	 * Set by clearcall; until then Back is ignored.
	 */
	private boolean mHaveCleared = false;
	
	
	@Override
	public void onBackPressed() {
		if(mHaveCleared)
			 finish();
	}
	
	/**
	 * False while the sensor reports false, which makes btnonclick ignore the clear button.
	 */
	private boolean mReceiveEvent = true;
	/**
	 * On true the cover is hidden and fullscreen and no-limits layout are cleared; on false the
	 * cover is shown and both flags set.
	 */
	@Override
	public void onSensorChanged(boolean happened){
		WindowManager.LayoutParams lp = getWindow().getAttributes();		
		if (happened == true) {
			mCoverLayer.setVisibility(View.GONE); 
			
			lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);                   
		} else {
			mCoverLayer.setVisibility(View.VISIBLE);
			
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		mReceiveEvent = happened;
	}
	
	/**
	 * Fills the caller panel: the contact name or a fallback text, and the area.
	 */
	private void initBaseControls(){
		contact = ContactManager.findItemByPhone(this.mCaller);

				
		mScreen = (TextView) findViewById(R.id.callstatusshow);
		
		mName = (TextView) findViewById(R.id.name);
		mPhone = (TextView) findViewById(R.id.phone);		
		mArea = (TextView) findViewById(R.id.area);				

		
		mPhone.setText(mCaller);
		
		if(contact!=null){
			mName.setText(contact.name);
		}else{
			mName.setText("未知");
		}

		String phonePath = this.getFilesDir().getPath() +"/phone.db";
		String areaPath = this.getFilesDir().getPath() +"/areaName.db";
		
		
		String location = "";
		// Area lookup uses the first seven digits, e.g. "13912345678" gives "1391234"; shorter
		// numbers leave the area empty.
		if(mCaller.length()>=7){
			location = Endpoint.getMobileLocation(phonePath, areaPath, mCaller.substring(0,7));
		}
		mArea.setText(location);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_incomingcall);
		
		// The "caller" extra must be present; initBaseControls calls length() on it.
		mCaller = this.getIntent().getStringExtra("caller");
				
		mBtnAnswer = (SlipAnswerButton)findViewById(R.id.CallButton);
		mBtnAnswer.setOnSelectedListener(mAnswerBtnListener);
		
		mBtnSpeaker = (CheckBox)findViewById(R.id.speaker);
		mBtnSpeaker.setOnCheckedChangeListener(ckbChecked);

		mBtndialpad = (CheckBox)findViewById(R.id.dialpad);
		mBtndialpad.setOnCheckedChangeListener(ckbChecked);
		
		mBtnMicMute = (CheckBox)findViewById(R.id.mute);
		mBtnMicMute.setOnCheckedChangeListener(ckbChecked);
		
		mClearButton = (Button)findViewById(R.id.clear);
		mClearButton.setOnClickListener(btnonclick);
		
		
		mDialFrame = (LinearLayout)findViewById(R.id.dialLayout);
		mBtnFrame = (LinearLayout) findViewById(R.id.btnframe);
		
		mScreen = (TextView) findViewById(R.id.callstatusshow);
		
		mCoverLayer = (LinearLayout) findViewById(R.id.coverlayer);
		
		initBaseControls();
		mScreen.setText("中信通免费电话来电");
		
		initHandler();
		
		this.mProxSensor = new HHTProxSensor(this,this);
		
		// The bind result is kept so onDestroy unbinds only a successful binding.
		this.mBinded = this.bindService(new Intent(this,LXService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		acquireWakeLock();
		
		startRing();
		
	}
	
	/**
	 * The player from MediaPlayer.create is already prepared, so it is stopped and prepared again
	 * after the stream type is set to ring; any exception is swallowed and the screen works
	 * without sound.
	 */
	private void startRing(){
		try{
            mMediaPlayer = MediaPlayer.create(this, R.raw.lxring);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.stop();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mMediaPlayer.prepare();
            mMediaPlayer.start();

		}catch(Exception e){			
		}

	}
	
	private void stopRing(){
		if(this.mRingtone !=null)this.mRingtone.stop();
		
		if(mMediaPlayer != null ){
			mMediaPlayer.release();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		this.stopRing();
		
		super.onDestroy();
		
		// mHandler is removed from the service so no further call events reach this closing
		// activity.
		LXService lxservice = LXService.getService();
		if(lxservice!=null)lxservice.removeHandler(mHandler);
		if(this.mBinded)this.unbindService(mConnection);
	}
	
	private void initHandler(){
		mHandler=new Handler(){
				@Override
	            public void handleMessage(Message msg) {
					// 4、9、12：通话结束或失败
					if (msg.what== 4
							||msg.what== 9
							||msg.what== 12){
						clearcall();
						mHandler.removeCallbacks(mCallTimer);						
					}else if(msg.what== 11){
						// Code 11 returns the audio mode to normal.
						AudioManager audioMan = (AudioManager)IncomingCallActivity.this.getSystemService(Context.AUDIO_SERVICE);
						audioMan.setMode(AudioManager.MODE_NORMAL);
					}
	            }		  
		   };
	}
	
	/**
	 * When binding completes, an active call gets mHandler registered for events; with no call in
	 * progress the screen closes at once.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LXService lxservice = LXService.getService();	
			if(lxservice!=null){
				if(lxservice.isCalling())
				{
					lxservice.addHandler(mHandler);
				}else{
					clearcall();
				}
			}
		}
		public void onServiceDisconnected(ComponentName name)
		{
			
		}
	};
	
	
	private long mConnectedTime =0;

	
	private void clearcall(){

		releaseWakeLock();

		this.mProxSensor.stop();
		
		LXService.getService();
		// 接听或拒接的记为来电(接听的记通话时长)，否则记为未接来电
		long duration = mConnectedTime > 0 ? (System.currentTimeMillis() - mConnectedTime)/1000 : 0;
		// A hidden answer button means it was answered or rejected and logs type 1 (incoming);
		// otherwise type 3 (missed), marked not new.
		insertCallLog(mCaller,String.valueOf(duration),mBtnAnswer.getVisibility() == View.GONE ? "1" : "3","0",0);
		
		mHaveCleared = true;
		
		finish();
	}

	
	private SlipAnswerButton.OnSelectedListener mAnswerBtnListener = new SlipAnswerButton.OnSelectedListener()
	{
		@Override
		public void OnSelected(View view, boolean selected) {
			// The answer button is hidden in both cases; clearcall reads this to choose the log
			// type.
			mBtnAnswer.setVisibility(View.GONE);
			if (selected){
				stopRing();
				
				//接通
				LXService lxservice = LXService.getService();
				// Answering also starts the proximity sensor, reveals the control frame and starts
				// the timer one second later.
				if(lxservice!=null)lxservice.answer();
				
				mProxSensor.start();
				
				
				mBtnFrame.setVisibility(View.VISIBLE);
				
				mConnectedTime  = System.currentTimeMillis();
				
				mHandler.postDelayed(mCallTimer, 1000);
				
				mScreen.setText("免费通话中...\n" + "00:00");
			}else{
				//挂机
				stopRing();
				LXService lxservice = LXService.getService();
				// Rejecting only asks the service to clear; the screen closes when its end message
				// arrives.
				if(lxservice!=null)lxservice.clear();
			}
		}
	};
	
	private View.OnClickListener btnonclick = new View.OnClickListener() {			
		
		@Override
		public void onClick(View v) {
			// Clicks are ignored while the cover layer is up.
			if(!mReceiveEvent)return;
			
			if (mClearButton == v){
				LXService lxservice = LXService.getService();
				if(lxservice!=null)lxservice.clear();
			}
		}		
	};
		
	
	/**
	 * Speaker toggles the audio output, dialpad toggles the dial frame's visibility, mute sets the
	 * microphone mute.
	 */
	private CompoundButton.OnCheckedChangeListener ckbChecked =
		new CompoundButton.OnCheckedChangeListener() {			
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView == mBtnSpeaker)
			{
				if(isChecked){
					RTPAudioProcess.openSpeaker();	
				}
				else{
					RTPAudioProcess.closeSpeaker();
				}
			}else if(buttonView == mBtndialpad)
			{
				if( !isChecked){
					mDialFrame.setVisibility(View.INVISIBLE);
				}
				else{
					mDialFrame.setVisibility(View.VISIBLE);
				}
			}else if(buttonView == mBtnMicMute)
			{
				RTPAudioProcess.setMute(isChecked);
			}
		}
	}; 
	
	/**
	 * Shows elapsed time as hours:minutes:seconds without zero padding, e.g. 3725 s gives "1:2:5",
	 * and reposts itself every second until the end message removes it.
	 */
	private Runnable mCallTimer = new Runnable()
	{
		public  void run(){
			long time = (System.currentTimeMillis() - mConnectedTime)/(1000);
			int hour = (int) time /3600;
			int minutes = ((int) (time % 3600))/60;
			int second = ((int) time %3600)%60;
			StringBuffer mbuffer = new StringBuffer();
			mbuffer.append("中信通免费通话中\n");
			mbuffer.append(String.valueOf(hour) + ":"
                       + String.valueOf(minutes) + ":"
                       + String.valueOf(second) + "\n");
			mScreen.setText(mbuffer.toString());

			mHandler.postDelayed(mCallTimer, 1000);
		}
	};
	
	/**
	 * Writes one CallLog row; offset is added to the current time for the date, and duration is in
	 * seconds.
	 */
	private void insertCallLog(String caller,String duration,String type,String isview,long offset){
		ContentValues values=new ContentValues();  
		 values.put(CallLog.Calls.NUMBER, caller);	  
		 values.put(CallLog.Calls.DATE, System.currentTimeMillis()+offset);	 
		 values.put(CallLog.Calls.DURATION, duration);	
		 values.put(CallLog.Calls.TYPE, type);
		 values.put(CallLog.Calls.NEW, isview);	
		 
		 getContentResolver().insert(CallLog.Calls.CONTENT_URI, values); 
	}
	
	/*                         唤醒锁处理部分                                                    */
	/**
	 * 请求唤醒锁点亮屏幕，并在锁屏时解除键盘锁
	 * */
	private void acquireWakeLock(){
		// Runs only when no lock is held; the dim screen lock wakes the screen, and
		// ON_AFTER_RELEASE keeps it lit briefly after release.
		if(mwakeLock==null ){
			//请求Power系统
			PowerManager powermanager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);					
			    mwakeLock = powermanager.newWakeLock(
			    		PowerManager.SCREEN_DIM_WAKE_LOCK |PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
			    		, this.getClass().getCanonicalName());
			
			//唤醒
			mwakeLock.acquire();			
		    
			//关 闭屏 幕锁 定
		    KeyguardManager km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = km.newKeyguardLock("sellano") ;
		    
		    // The keyguard is disabled only when it is currently restricting input.
		    if(km.inKeyguardRestrictedInputMode()){
		        mKeyguardLock.disableKeyguard();//解锁
		    	this.isScreenLock = true;
		    }else{
		    	this.isScreenLock = false;
		    }  
		}
	}
	
	private void releaseWakeLock(){
		// The lock is released and nulled only if still held, so repeated calls do nothing.
		if(mwakeLock != null && mwakeLock.isHeld()){
			mwakeLock.release();
			mwakeLock=null;
		}	
		
		if(this.isScreenLock){
			mKeyguardLock.reenableKeyguard();//重新启用键盘锁
			this.isScreenLock = false;
			
		}
	}
}
