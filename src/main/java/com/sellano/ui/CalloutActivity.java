/*
 * Runs one outgoing call screen: it reads the callee from the launching intent, shows the contact
 * name and area, then either places a network call through LXService or requests a callback over
 * HTTP. The choice depends on network type, the user's settings and, for netType -1 with wifidial
 * 0, a packet-loss test. onCreate must create mHandler, register the phone-state receiver and load
 * userInfo before toDialAndCheckNetwork runs, because every later path reads them. In direct mode
 * the activity binds LXService, registers mHandler with it and reacts to its ringing, connected,
 * cleared and registration messages, redialing with a '0' prefix for several failure codes. In
 * callback mode it plays a waiting tone and posts the request, and the PHONE_STATE receiver
 * auto-answers the incoming call, shows an overlay and finishes when the line goes idle. Flags
 * such as mHaveClear, mReceiveEvent and mWaitRegister are shared by the listeners, the handler and
 * the receiver, which all run on the main thread.
 */
package com.sellano.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellano.CallRecorderManager;
import com.sellano.ContactItemData;
import com.sellano.ContactManager;
import com.sellano.R;
import com.sellano.configure.Configure;
import com.sellano.http.TaskCallback;
import com.sellano.http.Transaction;
import com.sellano.http.XMLPost;
import com.sellano.network.NetWorkUtil;
import com.sellano.security.MD5;
import com.sellano.sensor.HHTProxSensor;
import com.sellano.service.Endpoint;
import com.sellano.service.LXService;
import com.sellano.service.PhoneUtil;
import com.sellano.service.Speed;
import com.sellano.service.audio.RTPAudioProcess;
import com.sellano.service.audio.RingThread;
import com.sellano.ui.phoneshow.OverLayView;
import com.sellano.util.Validate;

public class CalloutActivity extends Activity implements HHTProxSensor.onSensorChanged {

	private TextView mName, mPhone, mArea, mScreen;
	/**
	 * Raw callee string from the "callee" intent extra; every number-building path starts from it,
	 * and the charAt(0) checks assume it is non-empty.
	 */
	private String mCalleeNum;

	private Handler mHandler;

	private ImageButton mBtn0, mBtn1, mBtn2, mBtn3, mBtn4, mBtn5, mBtn6, mBtn7,
			mBtn8, mBtn9, mBtnStar, mBtnPound;
	private CheckBox mBtnSpeaker, mBtndialpad, mBtnMicMute;
	private Button mBtnClear, btnreturn;

	private PowerManager.WakeLock mwakeLock = null;

	private LinearLayout mbtnframe;

	private LinearLayout mDialFrame = null;

	private LinearLayout mCoverLayer = null;

	// 距离传感器
	private HHTProxSensor mProxSensor;

	// 是否已挂断
	private boolean mHaveClear = false;

	// 是否绑定成功
	private boolean mBinded = false;

	// 是否主叫挂断
	private boolean mClearByhere = false;

	// 通话计时
	private long mConnectedTime = 0;

	// 是否是内部网络
	private boolean mInner = false;

	// 是否接受拨号盘事件
	private boolean mReceiveEvent = true;

	private ContactItemData contact;
	
	//网络测试类
	private Speed mSpeed;
	
	// 是否呼出显号
	private boolean mShowCaller = false;

	// 是否开启回拨　
	private boolean mIsHuibo = false;

	/**
	 * Copied from userInfo.hbAutoanswer == 1; in callback mode the receiver auto-answers the first
	 * incoming ring only when this is set.
	 */
	private boolean mHBAutoAnswer = false;

	// 是否等待重新注册
	private boolean mWaitRegister = false;

	// 回拨来电是否已到达(振铃或已接听)
	private boolean mHaveAnswerd = false;
	
	//HTTP请求异步任务
	private XMLPost xmlhttp;
	private Transaction mtransaction;
	
	/**
	 * Loaded in initBaseControls, which onCreate calls before toDialAndCheckNetwork, so the
	 * dial-mode settings are read from it there.
	 */
	private Configure.UserInfo userInfo = null;

	/**
	 * Non-null only while the waiting tone is active; startRing uses the null check to avoid
	 * creating a second player, and stopRing resets it to null so the tone can start again.
	 */
	private MediaPlayer mMediaPlayer = null;

	/**
	 * Action string of the system phone-state broadcast that mReceiver listens for.
	 */
	private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callout);
		initHandler();
		registerPhoneEventReceiver();
		initBaseControls();
		toDialAndCheckNetwork();
	}

	private void startRing() {

		try {

			// Any exception while creating or starting the player is swallowed below, so a failed
			// tone leaves the callback request running without sound.
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(this, R.raw.waiting123);
				// 不循环播放
				mMediaPlayer.setLooping(false);
				mMediaPlayer.stop();
				// 使用通话音频流
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				// 播放前先完成准备
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}

		} catch (Exception e) {

		}

	}

	private void stopRing() {

		// Calling this with no player is a no-op, so onCallClear, the receiver and onDestroy can
		// all call it without checking.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private View.OnClickListener btnonclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// While the proximity cover is shown, mReceiveEvent is false and every click,
			// including hang-up, is ignored.
			if (mReceiveEvent) {
				if (v == mBtn1) {
					sendDtmf('1');
				} else if (v == mBtn2) {
					sendDtmf('2');
				} else if (v == mBtn3) {
					sendDtmf('3');
				} else if (v == mBtn4) {
					sendDtmf('4');
				} else if (v == mBtn5) {
					sendDtmf('5');
				} else if (v == mBtn6) {
					sendDtmf('6');
				} else if (v == mBtn7) {
					sendDtmf('7');
				} else if (v == mBtn8) {
					sendDtmf('8');
				} else if (v == mBtn9) {
					sendDtmf('9');
				} else if (v == mBtn0) {
					sendDtmf('0');
				} else if (v == mBtnStar) {
					sendDtmf('*');
				} else if (v == mBtnPound) {
					sendDtmf('#');
				} else if (v == mBtnClear) {
					// The service is told to clear the call only once; mClearByhere makes the
					// later cleared message (what 9) show the caller-hung-up text instead of a
					// status-specific one.
					if (!mHaveClear) {
						LXService s = LXService.getService();
						if (s != null) {
							s.clear();
						}
						mClearByhere = true;
					}
					onCallClear();
					clearAll();
				} else if (v == btnreturn) {
					// mtransaction is non-null only while a Transaction request is pending,
					// because its callback sets it back to null.
					if (mtransaction != null)
						mtransaction.cancel(true);
					clearAll();
				}
			}

		}
	};

	private CompoundButton.OnCheckedChangeListener ckbChecked = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView == mBtnSpeaker) {
				if (isChecked) {
					RTPAudioProcess.openSpeaker();
				} else {
					RTPAudioProcess.closeSpeaker();
				}
			} else if (buttonView == mBtndialpad) {

				if (!isChecked) {
					mDialFrame.setVisibility(View.GONE);
				} else {
					mDialFrame.setVisibility(View.VISIBLE);
				}
			} else if (buttonView == mBtnMicMute) {
				RTPAudioProcess.setMute(isChecked);
			}

		}
	};

	@Override
	public void onSensorChanged(boolean happened) {

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// When happened is false, the cover, fullscreen and no-limits flags are applied only
		// before hang-up. After hang-up only the true branch can change the window, which is why
		// onCallClear calls this with true to restore the screen and re-enable clicks.
		if (happened) {
			mReceiveEvent = happened;
			mCoverLayer.setVisibility(View.GONE);
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {

			if (!mHaveClear) {
				mReceiveEvent = happened;
				mCoverLayer.setVisibility(View.VISIBLE);
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getWindow().setAttributes(attrs);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
		}
	}

	/**
	 * 呼叫方法
	 * 
	 * @param service
	 * @param callee
	 */
	private void callto(LXService service, String callee) {

		// A return of 2 sets mWaitRegister so that the handler's what 1 (registration result)
		// branch redials later. A return of 0 shows that no account data exists, and any other
		// value changes nothing here.
		int ret = service.callto(callee, mShowCaller);
		if (ret == 2) {
			mWaitRegister = true;
		} else if (ret == 0) {
			mScreen.setText("账号信息不存在,无法对外呼叫");
		}

	}

	private void sendDtmf(char dtmf) {
		LXService service = LXService.getService();
		if (service != null) {
			service.sendDtmf(dtmf);
		}
	}

	/**
	 * 初始化拨号盘按键
	 */
	private void initDialpadBtn() {
		mBtn1 = (ImageButton) findViewById(R.id.DigitOneButton);
		mBtn1.setOnClickListener(btnonclick);

		mBtn2 = (ImageButton) findViewById(R.id.DigitTwoButton);
		mBtn2.setOnClickListener(btnonclick);

		mBtn3 = (ImageButton) findViewById(R.id.DigitThreeButton);
		mBtn3.setOnClickListener(btnonclick);

		mBtn4 = (ImageButton) findViewById(R.id.DigitFourButton);
		mBtn4.setOnClickListener(btnonclick);

		mBtn5 = (ImageButton) findViewById(R.id.DigitFiveButton);
		mBtn5.setOnClickListener(btnonclick);

		mBtn6 = (ImageButton) findViewById(R.id.DigitSixButton);
		mBtn6.setOnClickListener(btnonclick);

		mBtn7 = (ImageButton) findViewById(R.id.DigitSevenButton);
		mBtn7.setOnClickListener(btnonclick);

		mBtn8 = (ImageButton) findViewById(R.id.DigitEightButton);
		mBtn8.setOnClickListener(btnonclick);

		mBtn9 = (ImageButton) findViewById(R.id.DigitNineButton);
		mBtn9.setOnClickListener(btnonclick);

		mBtn0 = (ImageButton) findViewById(R.id.DigitZeroButton);
		mBtn0.setOnClickListener(btnonclick);

		mBtnStar = (ImageButton) findViewById(R.id.DigitFlagButton);
		mBtnStar.setOnClickListener(btnonclick);

		mBtnPound = (ImageButton) findViewById(R.id.DigitJingButton);
		mBtnPound.setOnClickListener(btnonclick);

		mbtnframe = (LinearLayout) findViewById(R.id.btnframe);
		mbtnframe.setVisibility(View.VISIBLE);

		mBtnSpeaker = (CheckBox) findViewById(R.id.speaker);
		mBtnSpeaker.setOnCheckedChangeListener(ckbChecked);

		mBtndialpad = (CheckBox) findViewById(R.id.dialpad);
		mBtndialpad.setOnCheckedChangeListener(ckbChecked);

		mBtnMicMute = (CheckBox) findViewById(R.id.mute);
		mBtnMicMute.setOnCheckedChangeListener(ckbChecked);

		mDialFrame = (LinearLayout) findViewById(R.id.dialLayout);

	}


	/**
	 * The listener below posts message 1005 to mHandler, so the switch to direct or callback mode
	 * happens on the main thread. Example: send 20 and lost 2 gives 0.1 > 0.05, so arg1 is 0 and
	 * callback mode follows. lost 1 gives exactly 0.05, which is not greater, so direct mode
	 * follows. With send 0 and lost 0 the ratio is NaN, the comparison is false, and direct mode
	 * is chosen.
	 */
	private void checkWifi(String to)
	{
		mSpeed = new Speed();
		mSpeed.setOnSpeedTestOver(new Speed.OnSpeedTestOver() {		
			@Override
			public void OnTestOver(Speed speed, int send, int lost, int max, int min,
					int avg) {
				// 丢包率超过5%时改用回拨
				if(((double)lost / (double)send )> 0.05)
				{
					Message msg = new Message();
					msg.what = 1005;
					msg.arg1 = 0;
					mHandler.sendMessage(msg);
				}else
				{
					Message msg = new Message();
					msg.what = 1005;
					msg.arg1 = 1;
					mHandler.sendMessage(msg);
				}
			}
		});
		
		mSpeed.startTest(to,20,200);
	}	
	/**
	 * 根据网络情况和设置呼叫
	 */
	private void toDialAndCheckNetwork() {

		// Assumes the service already exists, since s is dereferenced without a null check.
		LXService s = LXService.getService();
		s.getUsername();
		if (userInfo.hbAutoanswer == 1) {
			mHBAutoAnswer = true;
		}
		int netType = NetWorkUtil.getNetworkInfo(this);

		// With no network the call is marked cleared at once, so both the return button and the
		// back key can close the screen.
		if (netType == 0) {
			mScreen.setText("无网络,请检测网络设置");

			
			btnreturn = (Button) findViewById(R.id.btnreturn);
			btnreturn.setOnClickListener(btnonclick);
			btnreturn.setVisibility(View.VISIBLE);
			mHaveClear = true;
		} else if (netType == -1) {
			// Any wifidial value other than 0, 1 or 2 starts neither mode, and the screen stays
			// idle.
			if (userInfo.wifidial == 0) {
				mScreen.setText("网络环境质量检测中...");
				checkWifi(s.getServerIP());
			} else if (userInfo.wifidial == 1) {
				initZhibo();
			} else if (userInfo.wifidial == 2) {
				initHuibo();
			}
		} else if (netType < 3) {
			// 2G
			initHuibo();
		} else if (netType >= 3) {

			// A G3Dial value other than 0 or 1 starts nothing.
			if (userInfo.G3Dial == 0) {
				initZhibo();
			} else if (userInfo.G3Dial == 1) {
				initHuibo();
			}

		}

	}

	/**
	 * 初始化直拨方式(网络拨号)
	 */
	private void initZhibo() {
		// The hang-up button is wired only in direct mode, which is also the only mode that
		// creates mProxSensor; onCallClear depends on that pairing.
		mBtnClear = (Button) findViewById(R.id.clear);
		mBtnClear.setOnClickListener(btnonclick);
		initDialpadBtn();
		// mInner controls whether the ring thread starts on message 7 and which label the call
		// timer shows.
		if (Validate.isMobileNum(mCalleeNum)) {
			mScreen.setText("星讯免费电话呼叫中...");
			mInner = true;
		} else {
			mScreen.setText("星讯网络电话呼叫中...");
		}
		mCoverLayer = (LinearLayout) findViewById(R.id.coverlayer);
		mProxSensor = new HHTProxSensor(this, this);
		// mBinded records whether bindService succeeded, so onDestroy unbinds only a connection
		// that exists. The call itself is placed in onServiceConnected.
		mBinded = bindService(new Intent(this, LXService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		acquireWakeLock();
		mProxSensor.start();

	}

	/**
	 * 回拨流程
	 */
	private void initHuibo() {

		mIsHuibo = true;
		mScreen.setText("回拨呼叫,请接听电话.");
		
		btnreturn = (Button) findViewById(R.id.btnreturn);
		btnreturn.setOnClickListener(btnonclick);
		btnreturn.setVisibility(View.VISIBLE);
		
		String submitCallee;

		// Normalizes the callee in the same way as onServiceConnected. For example, "+441234"
		// becomes "00441234". A number that does not start with 0 or + and that
		// Validate.isMobileNum rejects gets userInfo.area in front of it.
		if (mCalleeNum.charAt(0) == '0') {
			submitCallee = mCalleeNum;
		} else if (mCalleeNum.charAt(0) == '+') {
			submitCallee = "00" + mCalleeNum.substring(1);
		} else {
			if (!Validate.isMobileNum(mCalleeNum)) {
				if (null != userInfo) {
					submitCallee = userInfo.area + mCalleeNum;
				} else {
					submitCallee = mCalleeNum;
				}
			} else {
				submitCallee = mCalleeNum;
			}
		}

		// The country prefix changes when caller display is enabled and is then applied to the
		// normalized number. If Validate.isFixNum accepts "0101234567", it becomes the prefix plus
		// "101234567". A mobile number gets the prefix added in front. A number already starting
		// with "0086" has those four digits replaced by the prefix.
		String prefix = "0086";
		if (mShowCaller) {
			prefix = "1186";
		}
		if (Validate.isFixNum(submitCallee)) {
			submitCallee = prefix + submitCallee.substring(1);
		} else if (Validate.isMobileNum(submitCallee)) {
			submitCallee = prefix + submitCallee;
		} else if (submitCallee.startsWith("0086")) {
			submitCallee = prefix + submitCallee.substring(4);
		}
		// The waiting tone starts before the request is sent; the receiver stops it when the
		// callback call rings.
		startRing();
		httpCallback(submitCallee);
	}

	/**
	 * 异步httpget请求回调函数
	 * 
	 * @param submitCallee
	 */
	private void transactionCallback(final String submitCallee) {
		mtransaction = new Transaction(new TaskCallback() {

			@Override
			public void OnCallback(boolean successed, Object obj) {
				if (successed) {
					int status = Integer.parseInt((String) obj);
					if (status == 200) {
						mScreen.setText("请接听电话");
					} else if (status == 402) {
						mScreen.setText("余额已不足此次呼叫");
					} else if (status == 486) {
						mScreen.setText("被叫忙");
					} else {
						mScreen.setText("服务器忙，请稍候再试");
					}

				} else {
					mScreen.setText("连接回拨服务器失败,请稍候再试.");
				}
				mtransaction = null;
			}

		});

		LXService service = LXService.getService();

		String[] params = {
				"1",
				service.getUsername() + "|"
						+ new MD5().getMD5ofStr(service.getPassword()).toUpperCase() + "|"
						+ submitCallee + "|"             
						+ false
						+ "" };
		mtransaction.execute(params);
	}

	/**
	 * 异步POST回调函数
	 * 
	 * @param submitCallee
	 */
	private void httpCallback(final String submitCallee) {

		xmlhttp = new XMLPost(new TaskCallback() {
			@Override
			public void OnCallback(boolean successed, Object obj) {

				if (successed) {

					String[][] result = (String[][]) obj;

					// An empty result shows nothing and schedules no timeout, so the screen stays
					// open until the user leaves.
					if (result.length > 0) {

						// The screen closes after 5 s when the server refuses, or 30 s after it
						// accepts, unless the receiver has seen the callback ring by then
						// (mHaveAnswerd) or the activity is already finishing.
						int second = 5000;
						if (result[0][0].equals("true")) {
							mScreen.setText("请接听电话");
							second = 30000;
						} else {
							mScreen.setText(result[0][1]);
						}

						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (!mHaveAnswerd && !isFinishing()) {
									clearAll();
								}
							}
						}, second);
					}

				} else {
					mScreen.setText("网络繁忙,请检查网络!");
				}
			}
		});

		LXService service = LXService.getService();
		// The password is sent as an upper-case MD5 hex string. The sign is computed by
		// Endpoint.getEncryptString over username, hashed password and callee joined in that
		// order, so changing any field or the order changes the sign.
		String password = new MD5().getMD5ofStr(service.getPassword())
				.toUpperCase();

		String sign = Endpoint.getEncryptString(service.getUsername() + password
				+ submitCallee);

		String urlparam = String.format(
				"mobile=%s&password=%s&callee=%s&sign=%s",
				service.getUsername(), password, submitCallee, sign
				);

		String urlstr = Configure.WEBURL + "call/CallXMLV2.jsp";

		String[] param = { urlstr, urlparam };

		// The two array entries are the URL and the form body, in the order XMLPost expects its
		// parameters.
		xmlhttp.execute(param);
	}

	/**
	 * 初始化来电显示
	 */
	private void initBaseControls() {

		mCalleeNum = getIntent().getStringExtra("callee");
		LXService s = LXService.getService();
		// userInfo is read for the current service username; later branches read its isShowNum,
		// wifidial, G3Dial, hbAutoanswer and area fields.
		userInfo = Configure.readUserInfo(this, s.getUsername());
		mShowCaller = userInfo.isShowNum == 1;
		contact = ContactManager.findItemByPhone(mCalleeNum);
		mScreen = (TextView) findViewById(R.id.callstatusshow);
		mName = (TextView) findViewById(R.id.name);
		mPhone = (TextView) findViewById(R.id.phone);
		mArea = (TextView) findViewById(R.id.area);
		mPhone.setText(mCalleeNum);
		if (contact != null) {
			mName.setText(contact.name);
		} else {
			// A callee that has no contact entry and starts with a fixed prefix gets a fixed
			// service label; any other unknown callee is shown as unknown.
			if (mCalleeNum.startsWith("4000000000")) {
				mName.setText("星讯客服");
			} else {
				mName.setText("未知");
			}
		}

		// The area lookup uses the first seven characters of the callee and two database files in
		// the app's files directory; shorter numbers leave the area view empty.
		if (mCalleeNum.length() >= 7) {
			String phonePath = getFilesDir().getPath() + "/phone.db";
			String areaPath = getFilesDir().getPath() + "/areaName.db";
			String location = "";
			if (mCalleeNum.length() >= 7) {
				location = Endpoint.getMobileLocation(phonePath, areaPath,
						mCalleeNum.substring(0, 7));
			}

			mArea.setText(location);

		}

	}

	/**
	 * 初始化Service连接
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			LXService s = LXService.getService();
			if (s != null) {
				// Registering mHandler here is what lets the service deliver the ringing,
				// connected and cleared messages; onDestroy removes it again.
				s.addHandler(mHandler);
				String submitCallee;

				if (mCalleeNum.charAt(0) == '0') {
					submitCallee = mCalleeNum;
				} else if (mCalleeNum.charAt(0) == '+') {
					submitCallee = "00" + mCalleeNum.substring(1);
				} else {
					if (!Validate.isMobileNum(mCalleeNum)) {
						if (null != userInfo) {
							submitCallee = userInfo.area + mCalleeNum;
						} else {
							submitCallee = mCalleeNum;
						}
					} else {
						submitCallee = mCalleeNum;
					}
				}

				// Unlike initHuibo, the direct call gets no country prefix.
				callto(s, submitCallee);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Toast.makeText(CalloutActivity.this, "与服务断开连接", Toast.LENGTH_SHORT)
					.show();
		}

	};

	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				// Message 7 only updates the text here; the local ring thread runs only for calls
				// with mInner set, and message 8 stops it.
				if (msg.what == 7) {
					mScreen.setText("对方已振铃");

					if (mInner) {
						// 仅限内部网络电话
						RingThread.startRingThread();
					}
				} else if (msg.what == 9) {

					// A hang-up from this side takes priority over any status code in arg1.
					if (mClearByhere) {
						mScreen.setText("主叫挂断");
					} else if (msg.arg1 == 401) {
						mWaitRegister = true;
						mHaveClear = true;
						LXService s = LXService.getService();
						s.autoRegister();
					} else if (msg.arg1 == 404) {
						// Codes 404, 408, 415, 406 and 405 keep the screen open and retry through
						// Callout. Codes 402, 486, 409, 487, 423 and unknown codes end the call
						// with onCallClear. 503 and the hang-up-from-here case only change the
						// text.
						mScreen.setText("被叫不在线\n转星讯网络电话...");
						Callout();
					} else if (msg.arg1 == 402) {
						mScreen.setText("余额不足");
						onCallClear();
					} else if (msg.arg1 == 486) {
						mScreen.setText("被叫忙");
						onCallClear();
					} else if (msg.arg1 == 408) {
						mScreen.setText("免费电话暂时无法接通\n转星讯网络电话...");
						Callout();
					} else if (msg.arg1 == 409) {
						mScreen.setText("对方无应答");
						onCallClear();
					} else if (msg.arg1 == 415) {
						mScreen.setText("媒体编码不支持\n转星讯网络电话...");
						Callout();
					} else if (msg.arg1 == 406) {
						mScreen.setText("被叫呼入限制\n转星讯网络电话...");
						Callout();
					} else if (msg.arg1 == 405) {
						mScreen.setText("被叫不支持呼入\n转星讯网络电话...");
						Callout();
					} else if (msg.arg1 == 487) {
						mScreen.setText("被叫挂断");
						onCallClear();
					} else if (msg.arg1 == 423) {	
						mScreen.setText("呼叫过于频繁,请休息" + msg.obj + "秒后再拨");
						onCallClear();
					} else if (msg.arg1 == 503) {
						mScreen.setText("服务端清除该呼叫");
					} else {
						mScreen.setText("异常挂断");
						onCallClear();
					}

				} else if (msg.what == 1 && mWaitRegister) {

					if (msg.arg1 == 200) {// 注册成功
						// 重新呼叫
						mWaitRegister = false;
						mHaveClear = false;
						LXService s = LXService.getService();
						if (s != null) {
							callto(s, mCalleeNum);
						}

					} else if (msg.arg1 == 401) {
						mScreen.setText("身份认证失败");

						onCallClear();
					}

				} else if (msg.what == 4) {// 强制退出
					mScreen.setText("强制退出");
					clearAll();

				} else if (msg.what == 8) {
					mScreen.setText("正在通话");
					// mConnectedTime becomes non-zero only here; writeCallLog uses that to record
					// a zero duration for calls that never connected.
					mConnectedTime = System.currentTimeMillis();
					// 开始计时
					mHandler.postDelayed(mCallTimer, 1000);
					RingThread.stopRingThread();
				} else if (msg.what == 11) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				} else if (msg.what == 1005){
					// Message 1005 comes only from the packet-loss test in checkWifi; arg1 0 means
					// loss above 5%.
					if(msg.arg1 == 0)
					{
						initHuibo();
					}else
					{
						initZhibo();
					}
				}

			}
		};
	}
	
	// 拨打网络电话
	private void Callout() {
		// Clearing mInner makes the timer show the plain in-call label and stops later ring
		// messages from starting the ring thread. Example: "13800000000" is dialed as
		// "013800000000".
		mInner = false;
		String phone = "0" + mCalleeNum;
		LXService s = LXService.getService();
		if (s != null) {
			callto(s, phone);
		}
	}

	private void onCallClear() {
		// Stops everything a live call holds: the timer, both tones, the wake lock and the sensor.
		// Setting mHaveClear also stops any timer tick still pending and lets the back key finish
		// the activity.
		mHandler.removeCallbacks(mCallTimer);
		RingThread.stopRingThread(); // 停止提示音线程
		stopRing();
		releaseWakeLock();
		mProxSensor.stop();
		mHaveClear = true;
		onSensorChanged(true);

	}

	@Override
	public void onBackPressed() {
		// The back key is ignored during a live call, so the only ways to leave are the hang-up or
		// return buttons and the callback timeout.
		if (mHaveClear) {
			finish();
		}

	}

	private void showWindow(String number) {
		String name = mName.getText().toString();
		String area = mArea.getText().toString();
		// The overlay takes the displayed name and area together with mCalleeNum.
		OverLayView.show(this, name, mCalleeNum, area);
	}

	/**
	 * 接收电话接通状态广播
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The call state is read from TelephonyManager rather than from the intent. In
			// callback mode the first ring sets mHaveAnswerd, which both limits auto-answer to one
			// attempt and cancels the timeout set in httpCallback.
			if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				stopRing();
				if (mIsHuibo) {
					final String number = intent
							.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showWindow(number);
						}
					}, 1000);

					if (mHBAutoAnswer && !mHaveAnswerd) {
						PhoneUtil.answerPhone(CalloutActivity.this);

					}
					mHaveAnswerd = true;

				} else {

					// In direct mode, an incoming cellular call that rings while this call is live
					// is hung up.
					if (!mHaveClear) {
						// 挂断
						PhoneUtil.hungupPSTNCall(CalloutActivity.this);
					}
				}
			} else if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				// 写回拨通话记录
				if (mIsHuibo) {
					writeCallLog();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							OverLayView.hide(CalloutActivity.this);
							CallRecorderManager
									.deleteResendCallRecorder(CalloutActivity.this);
						}
					}, 1000);
					finish();

				}
			}
		}
	};

	private void registerPhoneEventReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PHONE_STATE);
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
		// long as the activity.
		this.registerReceiver(mReceiver, filter);
	}

	private Runnable mCallTimer = new Runnable() {

		@Override
		public void run() {
			if (!mHaveClear) {
				// Elapsed seconds are split without zero padding; 3725 s gives hour 1, minutes 2
				// and seconds 5, shown as "1:2:5".
				long duration = (System.currentTimeMillis() - mConnectedTime) / 1000;

				int hour = (int) duration / 3600;

				int minutes = (int) (duration % 3600 / 60);

				int seconds = (int) duration % 60;

				StringBuffer mbuffer = new StringBuffer();
				if (mInner) {
					mbuffer.append("免费通话中\n");
				} else {
					mbuffer.append("通话中\n");
				}
				mbuffer.append(hour + ":" + minutes + ":" + seconds);
				mScreen.setText(mbuffer.toString());

				// The timer re-posts itself every second until mHaveClear is set, and
				// removeCallbacks in onCallClear and onDestroy cancels any tick still pending.
				mHandler.postDelayed(mCallTimer, 1000);
			}

		}
	};

	private void clearAll() {
		// The log is written before finish so that it also covers calls the user ends by hand.
		writeCallLog();
		finish();
	}

	private void writeCallLog() {
		// 未接通时通话时长记为0
		long duration = mConnectedTime > 0 ? (System.currentTimeMillis() - mConnectedTime) / 1000 : 0;
		String name = "";
		if (contact != null) {
			name = contact.name;
		}

		CallRecorderManager.addCallrecorder(this, name, mCalleeNum,
				String.valueOf(duration), "2", "0");
	}

	@Override
	protected void onDestroy() {

		stopRing();
		mHandler.removeCallbacks(mCallTimer);
		releaseWakeLock();
		if (mProxSensor != null)
			mProxSensor.stop();
		this.unregisterReceiver(mReceiver);
		LXService s = LXService.getService();
		
		if (s != null) {
			s.removeHandler(mHandler);
		}
		// unbindService is called only when bindService returned true; bindService runs only in
		// direct mode.
		if (mBinded)
			unbindService(mConnection);
		super.onDestroy();

	}

	/**
	 * 打开屏幕常亮
	 * */
	private void acquireWakeLock() {

		// The null check keeps at most one wake lock; the lock wakes the screen when it is
		// acquired.
		if (mwakeLock == null) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			mwakeLock = pm
					.newWakeLock(
							PowerManager.SCREEN_DIM_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP, this
									.getClass().getCanonicalName());

			mwakeLock.acquire();

		}
	}

	/**
	 * 释放屏幕常亮
	 * */
	private void releaseWakeLock() {

		// The isHeld check prevents releasing a lock twice when both onCallClear and onDestroy
		// run.
		if (mwakeLock != null && mwakeLock.isHeld()) {

			mwakeLock.release();

			mwakeLock = null;
		}
	}

}
